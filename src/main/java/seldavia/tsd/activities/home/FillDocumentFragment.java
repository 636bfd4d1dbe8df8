/*
 * Shows a fill document read from a JSON file in the app's external documents folder, lets the
 * user attach scanned packs to its items, and saves or uploads that file. onCreate loads the
 * document into fillDocument, which every other method reads and changes in place. onCreateView
 * builds the item list and totals, wires the save and upload buttons, and applies an edited item
 * returned from the item screen. Scans from the camera launcher or the device scanner broadcast
 * both go to HandleScanContent, which attaches a pack to the item whose scan button was last
 * pressed. RefreshItemsAndTotal rebuilds the list and totals after each change.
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
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import seldavia.tsd.R;
import seldavia.tsd.shared.ScannerByDeviceService;
import seldavia.tsd.shared.models.FillDocument;
import seldavia.tsd.shared.models.FillDocumentItem;
import seldavia.tsd.shared.models.FillDocumentItemPack;
import seldavia.tsd.shared.models.Result;
import seldavia.tsd.shared.utils.HttpURLConnectionUtils;

public class FillDocumentFragment extends Fragment implements FillDocumentItemScanButtonListener, FillDocumentItemClickListener {

    TextView fileNameView;
    Button saveButton;
    Button unloadButton;
    RecyclerView itemsView;
    TextView totalView;
    ProgressDialog progressDialog;
    ScanManager mScanManager;
    SharedPreferences prefs;
    /**
     * Stays null when the file could not be read; onCreateView then sets up no views or listeners.
     */
    FillDocument fillDocument;
    /**
     * Item whose scan button was pressed last; every later scan attaches to it until another row's
     * button is pressed.
     */
    FillDocumentItem scannedItem;
    /**
     * Set in onCreate; save, upload and the background upload task all use this same path.
     */
    String filePath;

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * Activity Result API requires. A result without contents reaches HandleScanContent as null,
     * which only refreshes the list.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher =
            registerForActivityResult(new ScanContract(),
                    result -> HandleScanContent(result.getContents()));

    /**
     * Registered in onResume and unregistered in onPause. A failure to read the barcode from the
     * intent is shown as a toast instead of being thrown.
     */
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                var barcode = ScannerByDeviceService.getData(intent);
                HandleScanContent(barcode);
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Only devices whose brand contains "urovo" get a ScanManager; elsewhere mScanManager
        // stays null and is passed on as null.
        if (Build.BRAND.toLowerCase().contains("urovo"))
            mScanManager = new ScanManager();

        try
        {
            // For the argument "fileName" = "a.json", this gives <external files
            // dir>/documents/a.json. The arguments must carry that key.
            filePath = getContext().getExternalFilesDir(null) + File.separator + "documents" + File.separator + getArguments().getString("fileName");
            try (var reader = new JsonReader(new FileReader(filePath))) {
                fillDocument = new Gson().fromJson(reader, FillDocument.class);
            }
        }
        catch (IOException e) {
            Toast.makeText(getActivity(), "Не удалось открыть документ. Неправильная структура файла", Toast.LENGTH_LONG).show();
            // The view does not exist yet: the fragment's own controller leads back to the list.
            NavHostFragment.findNavController(this).popBackStack(R.id.documentsFragment, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        var view = inflater.inflate(R.layout.fragment_fill_document, container, false);
        // No document was read: onCreate has already led back to the list.
        if (fillDocument == null)
            return view;

        // The edited item comes back through the saved state of this fragment's own back stack
        // entry, under the key "fillDocumentItem", as JSON.
        final NavController navController = NavHostFragment.findNavController(FillDocumentFragment.this);
        navController.getCurrentBackStackEntry().getSavedStateHandle()
                .<String>getLiveData("fillDocumentItem")
                .observe(getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public void onChanged(String fillDocumentItemString) {
                        var fillDocumentItem = new Gson().fromJson(fillDocumentItemString, FillDocumentItem.class);
                        // The returned item is a deserialized copy, so it is matched to the stored
                        // item by key, taking the first match.
                        var fillDocumentItemToUpdate = Arrays.stream(fillDocument.getItems()).filter(item -> item.getKey().equals(fillDocumentItem.getKey())).findFirst().orElse(null);
                        fillDocumentItemToUpdate.setName(fillDocumentItem.getName());
                        fillDocumentItemToUpdate.setPacks(fillDocumentItem.getPacks());
                        // Applied once: a view made anew later must not copy this older item over
                        // newer scans.
                        navController.getCurrentBackStackEntry().getSavedStateHandle().remove("fillDocumentItem");

                        RefreshItemsAndTotal();
                        // Also clears any saved back stack kept for the item screen's destination.
                        navController.clearBackStack(R.id.fillDocumentItemFragment);
                    }
                });

        fileNameView = view.findViewById(R.id.fileNameView);
        saveButton = view.findViewById(R.id.saveButton);
        unloadButton = view.findViewById(R.id.unloadButton);
        itemsView = view.findViewById(R.id.itemsView);
        var itemsDecorator = new DividerItemDecoration(itemsView.getContext(), DividerItemDecoration.VERTICAL);
        itemsView.addItemDecoration(itemsDecorator);
        totalView = view.findViewById(R.id.totalView);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);

        fileNameView.setText(fillDocument.getName());
        fileNameView.setTypeface(null, Typeface.BOLD);

        // With the "withoutLogin" preference set, uploading is hidden; INVISIBLE keeps the
        // button's space in the layout.
        if (prefs.contains("withoutLogin"))
            unloadButton.setVisibility(View.INVISIBLE);

        RefreshItemsAndTotal();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the document's file with the in-memory state. HTML escaping is off so
                // characters such as < and = are written literally, and dates use the given
                // pattern. A write failure is rethrown unchecked.
                try (var writer = new FileWriter(filePath)) {
                    new GsonBuilder()
                            .disableHtmlEscaping()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create()
                            .toJson(fillDocument, writer);
                    Toast.makeText(FillDocumentFragment.this.getActivity(), "Успешно сохранено", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        unloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the file first because the upload task reads it back from filePath and
                // sends those bytes.
                try (var writer = new FileWriter(filePath)) {
                    new GsonBuilder()
                            .disableHtmlEscaping()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create()
                            .toJson(fillDocument, writer);
                    // Flushed before the task starts, because the writer is closed only when this
                    // try block ends, and the task may read the file before then.
                    writer.flush();
                    // Hidden again in the task's onPostExecute, whether the upload succeeded or
                    // failed.
                    progressDialog.setMessage("Пожалуйста подождите...");
                    progressDialog.show();
                    new PostDocumentGroupItemFileAsyncTask(getActivity()).execute();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(view);

        AppBarConfiguration appBarConfiguration =
                new AppBarConfiguration.Builder(navController.getGraph())
                        .setOpenableLayout(drawerLayout)
                        .build();

        // The toolbar shows the navigation graph's up or drawer button through the drawer layout
        // found in the root view.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(
                toolbar, navController, appBarConfiguration);

        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            // Clearing empties the packs of every item in memory only; the file keeps the old
            // packs until the next save or upload.
            if (id == R.id.clear_scan) {
                for (var fillDocumentItem : fillDocument.getItems()){
                    fillDocumentItem.setPacks(new ArrayList<>());
                }
                RefreshItemsAndTotal();
                return true;
            }
            // Any other menu item is handed to the fragment's default menu handling.
            return super.onOptionsItemSelected(item);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means scanner broadcasts reach this
        // fragment only while it is in the foreground.
        ScannerByDeviceService.onActivityResume(getActivity(), barcodeDataReceiver, mScanManager);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScannerByDeviceService.onActivityPause(getActivity(), barcodeDataReceiver, mScanManager);
    }

    @Override
    public void onItemClick(FillDocumentItem item) {
        Bundle bundle = new Bundle();
        // The item is passed as JSON, so the item screen works on a copy; the edit is copied back
        // in the observer in onCreateView.
        bundle.putString("fillDocumentItem", new Gson().toJson(item));
        Navigation.findNavController(getView()).navigate(R.id.fillDocumentItemFragment, bundle);
    }

    @Override
    public void onScanButtonClick(FillDocumentItem item) {
        // Stored first so that the scan result, which arrives later through the launcher or the
        // broadcast, knows which item to attach to.
        scannedItem = item;
        ScannerByDeviceService.onScanButtonClick(getActivity(), barcodeLauncher, mScanManager);
    }

    /**
     * Builds a new adapter on every call over a new list of the same item objects, so changes to
     * packs show once this method runs again.
     */
    private void RefreshItemsAndTotal() {
        var adapter = new FillDocumentItemAdapter(getActivity(),
                R.layout.fill_document_item,
                new ArrayList<>(Arrays.asList(fillDocument.getItems())),
                new FillDocumentItemScanButtonListener() {
                    @Override
                    public void onScanButtonClick(FillDocumentItem item) {
                        FillDocumentFragment.this.onScanButtonClick(item);
                    }
                }, new FillDocumentItemClickListener() {
            @Override
            public void onItemClick(FillDocumentItem item) {
                FillDocumentFragment.this.onItemClick(item);
            }
        });

        itemsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemsView.setAdapter(adapter);

        var items = fillDocument.getItems();
        // Packs of all items are flattened and grouped by type. For packs of types A, A and B, the
        // labels are "A, Отсканировано 2" and "B, Отсканировано 1". The order of the labels
        // follows the map's key order and is not fixed.
        var packs = Arrays.stream(items).map(FillDocumentItem::getPacks).flatMap(List::stream).collect(Collectors.toList());
        var packsGroups = packs.stream().collect(Collectors.groupingBy(FillDocumentItemPack::getType));
        var packsLabels = new String[packsGroups.size()];
        // Starts at -1 because ++i increments before indexing, so the first label goes to index 0.
        var i = -1;
        for (var packType : packsGroups.keySet())
            packsLabels[++i] = String.format("%s, Отсканировано %d", packType, packsGroups.get(packType).stream().count());

        // The requested line appears only when the sum is above zero. Locale.FRANCE groups
        // thousands with a space and uses a decimal comma, so 1234.5 shows as "1 234,50".
        var totalCount = Arrays.stream(items).mapToDouble(item -> item.getRequestCount()).sum();
        totalView.setText((totalCount > 0 ? String.format(Locale.FRANCE,"Затребовано %,.2f уп.\n", totalCount) : "") + String.join("\n", packsLabels));
    }

    /**
     * Routes a scanned value. With null it only refreshes the list. A value that arrives with no
     * item chosen gets a toast asking the user to open an item. Otherwise the value is checked
     * against the chosen item's patterns and, if it is new, added as a pack.
     */
    private void HandleScanContent(String pack) {
        if (pack == null || scannedItem != null){
            if (pack != null) {
                // The first pattern whose regex matches the whole barcode decides the pack type;
                // matches() requires a full match, not a substring.
                var packPattern = Arrays.stream(scannedItem.getPatterns()).filter(p -> Pattern.compile(p.getValue()).matcher(pack).matches()).findFirst().orElse(null);
                if (packPattern == null) {
                    Toast.makeText(getActivity(), "Не удалось распознать штрихкод", Toast.LENGTH_LONG).show();
                } else {
                    // Pack values are stored Base64-encoded
                    var encodedPack = Base64.encodeToString(pack.getBytes(), Base64.NO_WRAP);
                    // Compared in encoded form because the stored values are encoded. Duplicates
                    // are checked only within the chosen item, so the same barcode can still be
                    // added under another item.
                    if (scannedItem.getPacks().stream().anyMatch(p -> p.getValue().equals(encodedPack))) {
                        Toast.makeText(getActivity(), "Упаковка отсканирована ранее", Toast.LENGTH_LONG).show();
                    } else {
                        var scannedPack = new FillDocumentItemPack();
                        scannedPack.setType(packPattern.getType());
                        scannedPack.setValue(encodedPack);
                        scannedItem.getPacks().add(scannedPack);
                        Toast.makeText(getActivity(), "Упаковка добавлена", Toast.LENGTH_LONG).show();
                        RefreshItemsAndTotal();
                    }
                }
            }
            else {
                RefreshItemsAndTotal();
            }
        }
        else {
            Toast.makeText(getActivity(), "Перейдите в позицию для сканирования упаковок", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the saved document file to the document API as multipart form data. The result reaches
     * onPostExecute on the main thread as a Result.
     */
    class PostDocumentGroupItemFileAsyncTask extends AsyncTask<String, Void, Result<String>> {
        Context context;

        private PostDocumentGroupItemFileAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<String> doInBackground(String... params) {
            try {
                // With base B from "tsdDocumentApi", host "x", group 5 and item "7", the URL is
                // B/hosts/x/documentGroups/5/items/7/file. A missing preference becomes an empty
                // string.
                var urlConnection = (HttpURLConnection) new URL(prefs.getString("tsdDocumentApi", "") + String.format("/hosts/%s/documentGroups/%d/items/%s/file", prefs.getString("hostName", ""), fillDocument.getDocumentGroupId(), fillDocument.getDocumentGroupItemId())).openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                // The body has one part named "file" with the filename "file.json". The part holds
                // the raw file bytes and is followed by the closing boundary "--*****--".
                var boundary = "*****";
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                var request = new DataOutputStream(urlConnection.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"file\";" + "filename=\"file.json\"" + "\r\n");
                request.writeBytes("\r\n");
                var sourceFile = new File(filePath);
                // The buffer is sized to the file's length on disk, which the upload handler has
                // just written.
                var bytes = new byte[(int)sourceFile.length()];

                try (var buf = new BufferedInputStream(new FileInputStream(sourceFile))) {
                    buf.read(bytes, 0, bytes.length);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                request.write(bytes);
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--" + "\r\n");
                request.flush();
                request.close();

                // Any status other than 200 turns the response body, read through
                // HttpURLConnectionUtils, into the exception message. It then reaches the user
                // through the catch below as Result.Error.
                var respCode = urlConnection.getResponseCode();

                if (respCode != HttpURLConnection.HTTP_OK) {
                    var errorResponse = HttpURLConnectionUtils.getContentString(urlConnection);
                    throw new Exception(errorResponse);
                }

                return new Result.Success<>("");
            }
            catch (Exception e) {
                // Every failure, including connection and I/O errors, is returned instead of
                // thrown, so onPostExecute can report it on the main thread.
                return new Result.Error(e);
            }
        }

        @Override
        protected void onPostExecute(Result<String> result) {
            super.onPostExecute(result);
            progressDialog.hide();
            // The task's own context: the user may have left this screen while the upload ran.
            if (result instanceof Result.Error) {
                Toast.makeText(context, String.format("Ошибка запроса: '%s'", ((Result.Error)result).getError().toString()), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(context, "Успешно выгружено", Toast.LENGTH_LONG).show();
                // After a successful upload, returns to the documents list if this screen is still
                // shown.
                if (FillDocumentFragment.this.getView() != null)
                    Navigation.findNavController(FillDocumentFragment.this.getView()).navigate(R.id.documentsFragment);
            }
        }
    }

    /**
     * Binds one row per document item: the name, the requested count and the scanned count per
     * pack type, in the same format as the total. Row taps go to the item listener and scan button
     * taps go to the scan listener.
     */
    class FillDocumentItemAdapter extends RecyclerView.Adapter<FillDocumentItemAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private int layout;
        private ArrayList<FillDocumentItem> items;
        private FillDocumentItemScanButtonListener fillDocumentItemScanButtonListener;
        private FillDocumentItemClickListener onFillDocumentItemClickListener;

        public FillDocumentItemAdapter(Context context, int resource, ArrayList<FillDocumentItem> items,
                                       FillDocumentItemScanButtonListener fillDocumentItemScanButtonListener,
                                       FillDocumentItemClickListener onFillDocumentItemClickListener) {
            this.items = items;
            this.layout = resource;
            this.inflater = LayoutInflater.from(context);
            this.fillDocumentItemScanButtonListener = fillDocumentItemScanButtonListener;
            this.onFillDocumentItemClickListener = onFillDocumentItemClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(this.layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final var item = items.get(position);
            holder.itemNameView.setText(item.getName());

            // Counts only this item's packs by type, unlike the document-wide totals in
            // RefreshItemsAndTotal.
            var packsGroups = item.getPacks().stream().collect(Collectors.groupingBy(FillDocumentItemPack::getType));
            var packsLabels = new String[packsGroups.size()];
            var i = -1;
            for (var packType : packsGroups.keySet())
                packsLabels[++i] = String.format("%s, Отсканировано %d", packType, packsGroups.get(packType).stream().count());

            holder.countView.setText((item.getRequestCount() > 0 ? String.format(Locale.FRANCE,"Затребовано %,.2f уп.\n", item.getRequestCount()) : "") + String.join("\n", packsLabels));

            // Listeners are set again on every bind because holders are reused across positions;
            // without this, a reused row would act on its previous item.
            holder.bind(items.get(position), onFillDocumentItemClickListener);

            holder.scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fillDocumentItemScanButtonListener.onScanButtonClick(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's three views once per inflated layout so that binding does not search
         * for them again.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            final TextView itemNameView;
            final TextView countView;
            final Button scanButton;
            ViewHolder(View view){
                super(view);
                itemNameView = view.findViewById(R.id.itemNameView);
                countView = view.findViewById(R.id.countView);
                scanButton = view.findViewById(R.id.scanButton);
            }

            public void bind(final FillDocumentItem item, final FillDocumentItemClickListener listener) {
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
