/*
 * Shows a document read from a JSON file in the app's external "documents" folder and lets the
 * user confirm its packs by scanning, save it back to the same file, or save it and upload it to a
 * server. Scans come either from a camera scan launcher or from a device scanner broadcast, and
 * both feed HandleScanContent. HandleScanContent matches the barcode against each item's regex
 * patterns, marks the matching pack, and rebuilds the list and per-type totals through
 * RefreshItemsAndTotal. Tapping an item sends it as JSON to an item screen, whose edited item
 * returns through the back stack entry's SavedStateHandle and replaces the name and packs of the
 * item with the same key. The in-memory document, its file path and the preferences are shared by
 * every handler, so onCreate must load the document before the view is built.
 */
package seldavia.tsd.activities.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import seldavia.tsd.R;
import seldavia.tsd.shared.ScannerByDeviceService;
import seldavia.tsd.shared.models.CheckExistDocument;
import seldavia.tsd.shared.models.CheckExistDocumentItem;
import seldavia.tsd.shared.models.CheckExistDocumentItemPack;
import seldavia.tsd.shared.models.DocumentPatternPack;
import seldavia.tsd.shared.models.Result;
import seldavia.tsd.shared.utils.HttpURLConnectionUtils;

public class CheckExistDocumentFragment  extends Fragment implements CheckExistItemClickListener {
    TextView fileNameView;
    TextView totalView;
    MaterialButton scanButton;
    Button saveButton;
    Button unloadButton;
    RecyclerView itemsView;
    /**
     * The document read in onCreate; it stays null when reading failed, and then onCreateView
     * returns the bare layout without wiring anything.
     */
    CheckExistDocument checkExistDocument;
    /**
     * Absolute path of the document file: Save and Upload both rewrite it, and the upload task
     * reads it back to build the request body.
     */
    String filePath;
    SharedPreferences prefs;
    /**
     * Created only when the brand test in onCreate passes; otherwise it stays null and is passed
     * to ScannerByDeviceService as null.
     */
    ScanManager mScanManager;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // BRAND is lowercased first, so the brand test ignores case.
        if (Build.BRAND.toLowerCase().contains("urovo"))
            mScanManager = new ScanManager();
        try {
            // The file name comes from the fragment arguments under "fileName";
            // getExternalFilesDir(null) is the app-specific external directory.
            filePath = getContext().getExternalFilesDir(null) + File.separator + "documents" + File.separator + getArguments().getString("fileName");
            // try-with-resources closes the reader whether or not Gson succeeds.
            try (JsonReader jsonReader = new JsonReader(new FileReader(filePath))) {
                checkExistDocument = new Gson().fromJson(jsonReader, CheckExistDocument.class);
            }
        } catch (IOException e) {
            Toast.makeText(this.getActivity(),
                    "Не удалось открыть документ. Неправильная структура файла",
                    Toast.LENGTH_LONG).show();
            // The view does not exist yet: the fragment's own controller leads back to the list.
            NavHostFragment.findNavController(this).popBackStack(R.id.documentsFragment, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_exist_document, container, false);
        // No document was read: onCreate has already led back to the list.
        if (checkExistDocument == null)
            return view;

        // The item screen writes its result into this entry's SavedStateHandle under
        // "checkExistDocumentItem"; observing it with the view lifecycle applies the result once
        // this screen is active again.
        NavController navController = NavHostFragment.findNavController(this);
        NavBackStackEntry navBackStackEntry = navController.getCurrentBackStackEntry();
        SavedStateHandle savedStateHandle = navBackStackEntry.getSavedStateHandle();
        LiveData<String> liveData = savedStateHandle.getLiveData("checkExistDocumentItem");
        liveData.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String checkExistDocumentItemJson) {
                CheckExistDocumentItem newCheckExistDocumentItem = new Gson().fromJson(checkExistDocumentItemJson, CheckExistDocumentItem.class);
                // The item is matched by key so that the edit lands in the document's own item
                // object, which is the object that scanning, saving and uploading use.
                CheckExistDocumentItem existingCheckExistDocumentItem = Arrays.stream(checkExistDocument.getItems())
                        .filter(x -> x.getKey().equals(newCheckExistDocumentItem.getKey()))
                        .findFirst()
                        .orElse(null);
                // Only the name and packs are copied; the document keeps its own item object and
                // any other fields.
                existingCheckExistDocumentItem.setName(newCheckExistDocumentItem.getName());
                existingCheckExistDocumentItem.setPacks(newCheckExistDocumentItem.getPacks());
                // Applied once: a view made anew later must not copy this older item over newer scans.
                savedStateHandle.remove("checkExistDocumentItem");
                RefreshItemsAndTotal();

                // Drops any back stack state saved for the item screen once its result has been
                // taken.
                navController.clearBackStack(R.id.checkExistDocumentItemFragment);
            }
        });

        fileNameView = view.findViewById(R.id.fileNameView);
        totalView = view.findViewById(R.id.totalView);
        scanButton = view.findViewById(R.id.scanButton);
        saveButton = view.findViewById(R.id.saveButton);
        unloadButton = view.findViewById(R.id.unloadButton);
        itemsView = view.findViewById(R.id.itemsView);
        // Adds a vertical divider between rows.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(itemsView.getContext(), DividerItemDecoration.VERTICAL);
        itemsView.addItemDecoration(itemDecoration);

        // One dialog per view: Upload shows it, and the task's onPostExecute hides it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);

        // When the "withoutLogin" preference is present, whatever its value, Upload is hidden;
        // INVISIBLE keeps the button's space in the layout.
        if (prefs.contains("withoutLogin"))
            unloadButton.setVisibility(View.INVISIBLE);

        fileNameView.setText(checkExistDocument.getName());
        fileNameView.setTypeface(null, Typeface.BOLD);
        RefreshItemsAndTotal();

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ScannerByDeviceService chooses between the camera launcher and the device
                // scanner; camera results return through barcodeLauncher.
                ScannerByDeviceService.onScanButtonClick(getActivity(), barcodeLauncher, mScanManager);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FileWriter truncates the file and Gson writes the whole document; with HTML
                // escaping off, characters such as < and & are written literally, and dates follow
                // the given pattern.
                try (Writer writer = new FileWriter(filePath)) {
                        Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        gson.toJson(checkExistDocument, writer);
                        Toast.makeText(getActivity(), "Успешно сохранено", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    // A write failure is rethrown unchecked rather than reported in a toast.
                    throw new RuntimeException(e);
                }
            }
        });

        unloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same serialization as Save, so the upload always sends the current in-memory
                // state.
                try (Writer writer = new FileWriter(filePath)) {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    gson.toJson(checkExistDocument, writer);
                    // The writer is only closed after execute() returns, so flush pushes the JSON
                    // into the file before the background task reads it.
                    writer.flush();

                    progressDialog.setMessage("Пожалуйста подождите...");
                    progressDialog.show();
                    // doInBackground runs off the main thread; its Result is handled in
                    // onPostExecute.
                    new CheckExistDocumentFragment.PostDocumentGroupItemFileAsyncTask(getActivity()).execute();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The drawer lives in the activity layout, so it is looked up from the root view.
        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(view);
        AppBarConfiguration appBarConfiguration =
                new AppBarConfiguration.Builder(navController.getGraph())
                        .setOpenableLayout(drawerLayout)
                        .build();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
        // clear_scan unmarks every pack and redraws; any other menu id goes to
        // onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.clear_scan:
                    // Nothing is written to the file here; the cleared state persists only after
                    // Save or Upload.
                    for (CheckExistDocumentItem item : checkExistDocument.getItems()) {
                        for (CheckExistDocumentItemPack pack : item.getPacks()) {
                            pack.updateRecursiveChecked(false);
                        }
                    }
                    RefreshItemsAndTotal();
                    return true;
                default:
                    return super.onOptionsItemSelected(menuItem);
            }
        });
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. getContents() is null for a cancelled scan, and HandleScanContent
     * ignores null.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
        result -> {
            HandleScanContent(result.getContents());
        });

    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception from reading the intent or handling the code is shown as a toast
                // instead of leaving onReceive.
                String data = ScannerByDeviceService.getData(intent);
                HandleScanContent(data);
            }
            catch (Exception ex)
            {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, so the receiver and scanner are handed to ScannerByDeviceService
        // only while this fragment is resumed.
        ScannerByDeviceService.onActivityResume(getActivity(), barcodeDataReceiver, mScanManager);
    }

    @Override
    public void onPause() {
        super.onPause();

        ScannerByDeviceService.onActivityPause(getActivity(), barcodeDataReceiver, mScanManager);
    }

    @Override
    public void onItemClick(CheckExistDocumentItem checkExistDocumentItem) {
        // The item travels as a JSON copy; the item screen's changes reach the document only
        // through the SavedStateHandle observer in onCreateView.
        Bundle bundle = new Bundle();
        bundle.putString("checkExistDocumentItem", new Gson().toJson(checkExistDocumentItem));
        View view = getView();
        Navigation.findNavController(view).navigate(R.id.checkExistDocumentItemFragment, bundle);
    }

    /**
     * Makes a new adapter over a fresh copy of the items on every call instead of notifying the
     * old one, so any change to the document shows. Totals count the packs of all items by type;
     * e.g. three "Box" packs with one found give "Box, Отсканировано 1 из 3".
     */
    private void RefreshItemsAndTotal() {
        DocumentItemCheckExistAdapter adapter = new DocumentItemCheckExistAdapter(getActivity(),
                R.layout.check_exist_document_item,
                new ArrayList<>(Arrays.asList(checkExistDocument.getItems())),
                this);
        itemsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemsView.setAdapter(adapter);

        List<CheckExistDocumentItemPack> checkExistDocumentItemPacks = Arrays.stream(checkExistDocument.getItems())
                .map(i -> i.getPacks())
                .flatMap(x -> Arrays.stream(x))
                .collect(Collectors.toList());
        // groupingBy yields a map with no fixed key order, so the order of the type lines is not
        // fixed either.
        Map<String, List<CheckExistDocumentItemPack>> packsGroupedByType =
                checkExistDocumentItemPacks
                        .stream()
                        .collect(Collectors.groupingBy(i -> i.getType()));
        String[] lines = new String[packsGroupedByType.size()];
        // idx starts at -1 and is incremented before use, so the first line goes into slot 0.
        int idx = -1;
        for (String type : packsGroupedByType.keySet()) {
            idx++;
            List<CheckExistDocumentItemPack> packsWithSameType = packsGroupedByType.get(type);
            long totalPacksWithSameType = packsWithSameType.stream().count();
            long checkedPacksWithSameType = packsWithSameType
                    .stream()
                    .filter(i -> i.getIsExist())
                    .count();
            lines[idx] = String.format("%s, Отсканировано %d из %d", type, checkedPacksWithSameType, totalPacksWithSameType);
        }

        // A document with no packs gives an empty map and an empty total text.
        totalView.setText(String.join("\n", lines));
    }

    /**
     * Items are tried in document order. For each item, the first pattern that matches the whole
     * barcode (matches, not find) gives a pack value made by joining all its capture groups in
     * order; e.g. "(\d{3})-(\d{2})" on "123-45" gives "12345". The first pack with that value is
     * taken, and the search stops at the first item that has one.
     */
    private void HandleScanContent(String barcode) {
        if (barcode != null) {
            CheckExistDocumentItemPack checkExistDocumentItemPack = null;
            CheckExistDocumentItem checkExistDocumentItem = null;
            for (CheckExistDocumentItem item : checkExistDocument.getItems()) {
                String packValue = "";
                for (DocumentPatternPack pattern : item.getPatterns()) {
                    // Patterns are compiled on every scan. An invalid pattern throws
                    // PatternSyntaxException, which the device-scanner receiver turns into a
                    // toast.
                    Pattern r = Pattern.compile(pattern.getValue());
                    Matcher m = r.matcher(barcode);
                    if (m.matches()) {
                        for (int i = 1; i <= m.groupCount(); i++) {
                            packValue += m.group(i);
                        }
                        break;
                    }
                }

                // If no pattern matched, or the matching pattern has no groups, the value stays
                // empty and this item is skipped.
                if (packValue.equals(""))
                    continue;

                for (CheckExistDocumentItemPack pack : item.getPacks()) {
                    if (pack.getValue().equals(packValue))
                    {
                        checkExistDocumentItemPack = pack;
                        break;
                    }
                }

                // The pack variable is set only on a value match, so null here means this item has
                // no pack with the value, and the next item is tried.
                if (checkExistDocumentItemPack == null) {
                    continue;
                }

                checkExistDocumentItem = item;
                break;
            }

            if (checkExistDocumentItem == null) {
                Toast.makeText(getActivity(), "Упаковка не найдена", Toast.LENGTH_LONG).show();
                return;
            }

            // A pack found before is reported, not toggled, so scanning the same code twice leaves
            // the counts unchanged.
            if (checkExistDocumentItemPack.getIsExist()) {
                Toast.makeText(getActivity(), "Упаковка отсканирована ранее", Toast.LENGTH_LONG).show();
                return;
            }

            // The same call the clear-scan menu makes with false; the change stays in memory until
            // Save or Upload.
            checkExistDocumentItemPack.updateRecursiveChecked(true);
            RefreshItemsAndTotal();
            Toast.makeText(getActivity(), "Упаковка добавлена", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An inner class, so it reads prefs, checkExistDocument and filePath from the fragment while
     * it runs.
     */
    class PostDocumentGroupItemFileAsyncTask extends AsyncTask<String, Void, Result<String>> {
        Context context;

        private PostDocumentGroupItemFileAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<String> doInBackground(String... strings) {
            try {
                // The URL is the tsdDocumentApi preference followed by the path; e.g. base "B",
                // host "A", group 7 and item "x" give "B/hosts/A/documentGroups/7/items/x/file".
                URL url = new URL(
                        prefs.getString("tsdDocumentApi", "") + String.format(
                                "/hosts/%s/documentGroups/%d/items/%s/file",
                                prefs.getString("hostName", ""),
                                checkExistDocument.getDocumentGroupId(),
                                checkExistDocument.getDocumentGroupItemId()));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                // The multipart body is written by hand: a boundary line, one part named "file"
                // with filename "file.json" and no part Content-Type, a blank line, the raw file
                // bytes, CRLF, then the closing boundary with its trailing "--".
                String boundary = "*****";
                httpURLConnection.setRequestProperty(
                        "Content-Type", "multipart/form-data;boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(
                        httpURLConnection.getOutputStream());

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + "file" + "\";filename=\"" +
                        "file.json" + "\"" + "\r\n");
                request.writeBytes("\r\n");

                File file = new File(filePath);
                // The buffer is sized to the file length, which the Upload handler has just
                // written.
                byte[] data=new byte[(int)file.length()];
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                    buf.read(data, 0, data.length);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                request.write(data);

                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--" + "\r\n");

                request.flush();
                request.close();

                // Any status other than 200 is a failure; the response body read by
                // HttpURLConnectionUtils becomes the exception message. Every exception is turned
                // into Result.Error, so doInBackground never throws.
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String error = HttpURLConnectionUtils.getContentString(httpURLConnection);
                    throw new Exception(error);
                }
                return new Result.Success<>("");
            } catch (Exception e) {
                return new Result.Error(e);
            }
        }

        @Override
        protected void onPostExecute(Result<String> result) {
            super.onPostExecute(result);
            progressDialog.hide();
            // The task's own context: the user may have left this screen while the upload ran.
            if (result instanceof Result.Error) {
                Toast.makeText(context, String.format("Ошибка запроса: '%s'", ((Result.Error) result).getError().toString()), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(context, "Успешно выгружено", Toast.LENGTH_LONG).show();
            // Only a successful upload leaves this screen, if it is still shown; on error the user
            // stays and can retry.
            if (getView() != null)
                Navigation.findNavController(getView()).navigate(R.id.documentsFragment);
        }
    }

    /**
     * Shows one row per item: the item name and, for each pack type in that item, how many of its
     * packs were found, in the same format as the totals.
     */
    class DocumentItemCheckExistAdapter extends RecyclerView.Adapter<DocumentItemCheckExistAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<CheckExistDocumentItem> items;
        private int layout;
        private final CheckExistItemClickListener listener;

        @Override
        public int getItemCount() {
            return items.size();
        }

        public DocumentItemCheckExistAdapter(Context context, int resource,
                                             ArrayList<CheckExistDocumentItem> checkExistDocumentItemContainers,
                                             CheckExistItemClickListener listener) {
            // The list is kept as passed; RefreshItemsAndTotal hands in a new copy each time.
            this.items = checkExistDocumentItemContainers;
            this.layout = resource;
            this.inflater = LayoutInflater.from(context);
            this.listener = listener;
        }

        @Override
        public DocumentItemCheckExistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(this.layout, parent, false);
            return new DocumentItemCheckExistAdapter.ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(DocumentItemCheckExistAdapter.ViewHolder holder, int position) {
            CheckExistDocumentItem item = items.get(position);
            holder.itemNameView.setText(item.getName());
            // The click listener is rebound on every bind, so a recycled row opens the item it
            // currently shows.
            holder.bind(items.get(position), listener);

            // Unlike the totals, only this item's packs are grouped; line order again follows the
            // map.
            Map<String, List<CheckExistDocumentItemPack>> packsGroupedByType =
                    Arrays.stream(item.getPacks())
                            .collect(Collectors.groupingBy(i -> i.getType()));
            String[] lines = new String[packsGroupedByType.size()];
            int idx = -1;
            for (String type : packsGroupedByType.keySet()) {
                idx++;
                List<CheckExistDocumentItemPack> packsWithSameType = packsGroupedByType.get(type);
                long totalPacksWithSameType = packsWithSameType.stream().count();
                long checkedPacksWithSameType = packsWithSameType
                        .stream()
                        .filter(i -> i.getIsExist())
                        .count();
                lines[idx] = String.format("%s, Отсканировано %d из %d", type, checkedPacksWithSameType, totalPacksWithSameType);
            }
            holder.isExistTextView.setText(String.join("\n", lines));
        }

        /**
         * Holds a row's two text views, looked up once when the row is inflated.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            final TextView itemNameView;
            final TextView isExistTextView;
            public ViewHolder(View view){
                super(view);
                itemNameView = view.findViewById(R.id.itemNameView);
                isExistTextView = view.findViewById(R.id.isExistTextView);
            }

            public void bind(final CheckExistDocumentItem item, final CheckExistItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item);
                    }
                });
            }
        }

    }
}
