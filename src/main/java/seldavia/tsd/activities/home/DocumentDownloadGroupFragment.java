/*
 * Shows the list of document groups fetched from the server and downloads a single document whose
 * location comes from a scanned QR code. On view creation a progress dialog opens and
 * GetDocumentGroupsAsyncTask loads the groups; its result fills both the list rows and the
 * documentGroups array. Tapping a row navigates to the group's item screen and passes the row's
 * group id. A scan arrives either from the camera launcher or from the device scanner's broadcast,
 * and both go through HandleScanContent. That method starts GetDocumentGroupItemFileAsyncTask,
 * which saves the file and then navigates to the documents list.
 */
package seldavia.tsd.activities.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import seldavia.tsd.R;
import seldavia.tsd.shared.ScannerByDeviceService;
import seldavia.tsd.shared.models.DocumentGroup;
import seldavia.tsd.shared.models.MetaData;
import seldavia.tsd.shared.models.Result;
import seldavia.tsd.shared.utils.HttpURLConnectionUtils;

public class DocumentDownloadGroupFragment extends Fragment {

    /**
     * Hardware scanner handle. It stays null unless the device brand is Urovo. The same value is
     * handed to every ScannerByDeviceService call below.
     */
    ScanManager mScanManager;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The brand is lower-cased first, so the match ignores case: "UROVO" and "Urovo" both
        // create the manager.
        if(Build.BRAND.toLowerCase().contains("urovo")) {
            mScanManager = new ScanManager();
        }
    }

    ListView groupsView;
    MaterialButton scanButton;
    /**
     * Filled by GetDocumentGroupsAsyncTask in the same order as the list rows, so a row position
     * can index this array directly.
     */
    DocumentGroup[] documentGroups;

    /**
     * Shared by both tasks. Each task's onPostExecute hides it, and HandleScanContent reuses it
     * with a new message.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_download_group, container, false);

        groupsView = view.findViewById(R.id.groupsView);
        scanButton = view.findViewById(R.id.scanButton);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Пожалуйста подождите...");
        // Shown before the request starts; GetDocumentGroupsAsyncTask hides it on both success and
        // failure.
        progressDialog.show();

        new GetDocumentGroupsAsyncTask(getActivity()).execute();

        groupsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String item = (String)parent.getItemAtPosition(position);
                Bundle args = new Bundle();
                args.putString("title", item);
                // The position is only valid because the adapter was built from documentGroups in
                // the same order. The id is read by the item screen as "documentGroupId".
                args.putInt("documentGroupId", documentGroups[position].getId());
                Navigation.findNavController(view).navigate(R.id.documentDownloadGroupItemFragment, args);
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                   
                // Chooses between the hardware scanner and the camera launcher; results come back
                // through barcodeDataReceiver or barcodeLauncher.
                ScannerByDeviceService.onScanButtonClick(getActivity(), barcodeLauncher, mScanManager);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call, using the same receiver and manager, so scanner broadcasts
        // reach this screen only while it is in the foreground.
        ScannerByDeviceService.onActivityResume(getActivity(), barcodeDataReceiver, mScanManager);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScannerByDeviceService.onActivityPause(getActivity(), barcodeDataReceiver, mScanManager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(view);

        // Builds the app bar from the navigation graph and hooks it to the drawer, so the toolbar
        // shows the drawer or back button as navigation requires.
        AppBarConfiguration config = new AppBarConfiguration.Builder(navController.getGraph())
                .setOpenableLayout(drawerLayout)
                .build();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, config);
    }


    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is started.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                HandleScanContent(result.getContents());
            });

    /**
     * Receives hardware scans. Any exception from reading the intent or handling the code is shown
     * as a toast, so it never escapes the receiver.
     */
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String barcode = ScannerByDeviceService.getData(intent);
                HandleScanContent(barcode);
            }
            catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void HandleScanContent(String content) {
        // A null content, such as a cancelled camera scan, is ignored with no message.
        if (content != null) {

            // The whole string must match. For example,
            // "hostName=H|documentGroupId=5|documentGroupItemId=x" gives the groups H, 5 and x,
            // which become the task's three parameters in that order.
            Pattern pattern = Pattern.compile("^hostName=(.*)[|]documentGroupId=(.*)[|]documentGroupItemId=(.*)$");
            Matcher matcher = pattern.matcher(content);
            if (!matcher.matches()) {
                Toast.makeText(getActivity(), "Неправильный формат qr-кода", Toast.LENGTH_LONG).show();
                return;
            }

            // Reuses the shared dialog. GetDocumentGroupItemFileAsyncTask hides it when it
            // finishes.
            progressDialog.setMessage("Загрузка документа...");
            progressDialog.show();

            new GetDocumentGroupItemFileAsyncTask(getActivity()).execute(
                    matcher.group(1),
                    matcher.group(2),
                    matcher.group(3)
            );
        }
    }

    /**
     * Runs off the UI thread and returns a Result instead of throwing. Success carries the parsed
     * groups; Error carries the exception. onPostExecute runs on the UI thread and branches on
     * that type.
     */
    class GetDocumentGroupsAsyncTask extends AsyncTask<String, Void, Result<MetaData<DocumentGroup>>> {

        Context context;

        private GetDocumentGroupsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<MetaData<DocumentGroup>> doInBackground(String ... query) {
            try
            {
                // The path is appended to the stored API base with no separator or encoding. For
                // example, base B and host H give "B/hosts/H/documentGroups".
                String toUrl = (
                        prefs.getString("tsdDocumentApi", "")
                                + String.format(
                                "/hosts/%s/documentGroups",
                                prefs.getString("hostName", "")));
                URL url = new URL(toUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                String content = HttpURLConnectionUtils.getContentString(connection);
                // The body is read before the status is checked, so for a non-200 reply it becomes
                // the message of the thrown exception.
                int code = connection.getResponseCode();

                if(code != HttpURLConnection.HTTP_OK) {
                    throw new Exception(content);
                }

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                // MetaData<DocumentGroup> rather than a raw type.
                Type metaDataListDocumentGroupType = new TypeToken<MetaData<DocumentGroup>>(){}.getType();
                MetaData<DocumentGroup> metaData = gson.fromJson(content, metaDataListDocumentGroupType);

                return new Result.Success<>(metaData);
            }
            catch (Exception ex) {
                return new Result.Error(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<MetaData<DocumentGroup>> result) {
            super.onPostExecute(result);

            // The dialog is hidden on both the success path and the error path. The task's own
            // context is used below: the user may have left this screen while the request ran.
            progressDialog.hide();

            if(result instanceof Result.Error) {
                Toast
                        .makeText(
                                context,
                                String.format("Ошибка запроса: '%s'", ((Result.Error)result).getError().toString()),
                                Toast.LENGTH_LONG)
                        .show();
                return;
            }

            MetaData<DocumentGroup> metaData = ((Result.Success<MetaData<DocumentGroup>>)result).getData();

            // Replaced before the adapter is set, so row clicks always index the array that
            // produced the current rows.
            documentGroups = metaData.getData();

            String[] groups = Arrays.stream(documentGroups)
                    .map(dg -> dg.getName())
                    .toArray(String[] ::new);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_list_item_1,
                    groups);
            groupsView.setAdapter(adapter);
        }
    }

    class GetDocumentGroupItemFileAsyncTask extends AsyncTask<String, Void, Result<String>> {

        Context context;

        private GetDocumentGroupItemFileAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<String> doInBackground(String ... query) {
            try
            {
                String host = query[0];
                String documentGroupId = query[1];
                String documentGroupItemId = query[2];

                String toUrl = (
                        prefs.getString("tsdDocumentApi", "")
                                + String.format(
                                "/hosts/%s/documentGroups/%s/items/%s/file",
                                host, documentGroupId, documentGroupItemId));
                URL url = new URL(toUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    String content = HttpURLConnectionUtils.getContentString(connection);
                    throw new Exception(content);
                }

                // If the header is absent, the matcher throws, and that exception is turned into
                // an Error result below.
                String contentDisposition = connection.getHeaderField("Content-Disposition");
                // The header must hold a quoted filename followed by an RFC 5987 filename*. Only
                // the percent-encoded UTF-8 name after the two quotes is captured.
                Pattern p = Pattern.compile("attachment; filename=\\\".*\\\"; filename[*]=UTF-8''(.*)$");
                Matcher m = p.matcher(contentDisposition);
                if (!m.matches()) {
                    throw new Exception("Не удалось распознать имя файла");
                }
                // For example, "my%20doc.json" decodes to "my doc.json". Slashes become
                // underscores, so a decoded "a/b.json" is saved as "a_b.json" inside the documents
                // folder.
                String fileName = Uri.decode(m.group(1)).replace("/", "_");

                // The file goes into the app-specific external folder under "documents". Opening
                // the output stream fails if that folder does not exist, and the failure is
                // returned as an Error.
                String filePath =  context.getExternalFilesDir(null) + File.separator + "documents" + File.separator + fileName;
                File file = new File(filePath);
                // A name that is already present fails the download with a message instead of
                // overwriting the stored file.
                if(file.exists()) {
                    throw new Exception("Файл с таким именем уже загружен");
                }

                for(int i=1;file.exists();i++) {
                    String numberedPath = filePath.replace(".json", String.format("_%d.json", i));
                    file = new File(numberedPath);
                }

                // Try-with-resources closes both streams even when a read or write throws.
                try (FileOutputStream outStream = new FileOutputStream(file);
                     InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((len1 = in.read(buffer)) > 0) {
                        outStream.write(buffer, 0, len1);
                    }
                }

                return new Result.Success<>("");
            }
            catch (Exception ex) {
                return new Result.Error(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<String> result) {
            super.onPostExecute(result);

            progressDialog.hide();

            if(result instanceof Result.Error) {
                Toast.makeText(
                        context,
                        String.format("Ошибка запроса: '%s'", ((Result.Error)result).getError().toString()),
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(context, "Документ успешно загружен", Toast.LENGTH_LONG).show();

            // After a successful download, the app moves to the documents list, unless the user
            // has left this screen.
            if (getView() == null)
                return;
            NavController nav = Navigation.findNavController(getView());
            nav.navigate(R.id.documentsFragment);
        }
    }
}
