/*
 * Lists the documents of one group, whose id comes from the navigation arguments, and saves a
 * chosen document to local storage. GetDocumentGroupItemsAsyncTask runs once with an empty filter
 * when the view is created and again on every search text change. Each run replaces both the list
 * rows and the documentGroupItems array. A row tap starts GetDocumentGroupItemFileAsyncTask with
 * that row's item id, and a successful save navigates to the documents list.
 */
package seldavia.tsd.activities.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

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
import seldavia.tsd.shared.models.DocumentGroupItem;
import seldavia.tsd.shared.models.MetaData;
import seldavia.tsd.shared.models.Result;
import seldavia.tsd.shared.utils.HttpURLConnectionUtils;

public class DocumentDownloadGroupItemFragment extends Fragment {

    /**
     * Read from the arguments in onCreate and used by both tasks as the group segment of the
     * request path.
     */
    int documentGroupId;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present; DocumentDownloadGroupFragment supplies them under
        // "documentGroupId" when navigating here.
        documentGroupId = getArguments().getInt("documentGroupId");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    SearchView searchView;
    ListView documentGroupItemsView;
    /**
     * Parallel to the list rows and replaced by each completed search, so row index i maps to
     * entry i.
     */
    DocumentGroupItem[] documentGroupItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_document_download_group_item, container, false);

        searchView = view.findViewById(R.id.searchView);
        documentGroupItemsView = view.findViewById(R.id.documentGroupItemsView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change starts its own request with the current text. Returning false
                // leaves the default SearchView behaviour in place.
                new GetDocumentGroupItemsAsyncTask(getActivity()).execute(s);
                return false;
            }
        });

        documentGroupItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the item by position, which relies on the adapter having been built
                // from this same array.
                final String id = documentGroupItems[i].getId();
                new GetDocumentGroupItemFileAsyncTask(getActivity()).execute(id);
            }
        });

        // The first load uses an empty name filter.
        new GetDocumentGroupItemsAsyncTask(getActivity()).execute("");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(view);

        AppBarConfiguration config = new AppBarConfiguration.Builder(navController.getGraph())
                .setOpenableLayout(drawerLayout)
                .build();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, config);
    }

    class GetDocumentGroupItemsAsyncTask extends AsyncTask<String, Void, Result<MetaData<DocumentGroupItem>>> {

        Context context;

        private GetDocumentGroupItemsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<MetaData<DocumentGroupItem>> doInBackground(String ... query) {
            try
            {
                // Only the first page of 50 items, newest first, is requested. The filter text is
                // percent-encoded, so "ab c" is sent as "ab%20c".
                String toUrl = (
                        prefs.getString("tsdDocumentApi", "")
                                + String.format(
                                "/hosts/%s/documentGroups/%d/items?name=%s&pageIndex=0&pageSize=50&sortBy=date desc",
                                prefs.getString("hostName", ""),
                                documentGroupId,
                                Uri.encode(query[0])));
                URL url = new URL(toUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                String content = HttpURLConnectionUtils.getContentString(connection);
                int code = connection.getResponseCode();

                if(code != HttpURLConnection.HTTP_OK) {
                    throw new Exception(content);
                }

                // The date format lets Gson parse server timestamps written without a zone or
                // fraction into Date fields of DocumentGroupItem.
                Gson gson = new GsonBuilder()
                        .disableHtmlEscaping()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .create();
                // The anonymous TypeToken keeps the generic argument, so Gson builds
                // MetaData<DocumentGroupItem> rather than a raw type.
                Type metaDataListDocumentGroupItemType = new TypeToken<MetaData<DocumentGroupItem>>(){}.getType();
                MetaData<DocumentGroupItem> metaData = gson.fromJson(content, metaDataListDocumentGroupItemType);

                return new Result.Success<>(metaData);
            }
            catch (Exception ex) {
                return new Result.Error(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<MetaData<DocumentGroupItem>> result) {
            super.onPostExecute(result);

            // The task's own context: the user may have left this screen while the request ran.
            if(result instanceof Result.Error) {
                Toast
                        .makeText(
                                context,
                                String.format("Ошибка запроса: '%s'", ((Result.Error)result).getError().toString()),
                                Toast.LENGTH_LONG)
                        .show();
                return;
            }

            MetaData<DocumentGroupItem> metaData = ((Result.Success<MetaData<DocumentGroupItem>>)result).getData();

            documentGroupItems = metaData.getData();

            String[] groupItems = Arrays.stream(documentGroupItems)
                    .map(dg -> dg.getName())
                    .toArray(String[] ::new);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context,
                    android.R.layout.simple_list_item_1,
                    groupItems);
            documentGroupItemsView.setAdapter(adapter);
        }
    }

    class GetDocumentGroupItemFileAsyncTask extends AsyncTask<String, Void, Result<String>> {

        Context context;

        private GetDocumentGroupItemFileAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<String> doInBackground(String ... params) {
            try
            {
                // Unlike the scan path of the group screen, the host comes from preferences and
                // the group from this fragment; only the item id comes from the tapped row.
                String toUrl = (
                        prefs.getString("tsdDocumentApi", "")
                                + String.format(
                                "/hosts/%s/documentGroups/%d/items/%s/file",
                                prefs.getString("hostName", ""),
                                documentGroupId,
                                params[0]));
                URL url = new URL(toUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    String content = HttpURLConnectionUtils.getContentString(connection);
                    throw new Exception(content);
                }

                String contentDisposition = connection.getHeaderField("Content-Disposition");
                Pattern p = Pattern.compile("attachment; filename=\\\".*\\\"; filename[*]=UTF-8''(.*)$");
                Matcher m = p.matcher(contentDisposition);
                if (!m.matches()) {
                    throw new Exception("Не удалось распознать имя файла");
                }
                String fileName = Uri.decode(m.group(1)).replace("/", "_");

                // Same folder and name rules as the scan download: the decoded name has slashes
                // replaced with underscores, and a missing documents folder makes the write fail.
                String filePath =  context.getExternalFilesDir(null) + File.separator + "documents" + File.separator + fileName;
                File file = new File(filePath);

                // Pick a free name by numbering the original path: name_1.json, name_2.json, ...
                // (name_1, name_2, ... for a name without .json).
                for(int i=1;file.exists();i++) {
                    // Each attempt is built from filePath, not from the previous attempt, so a
                    // "a.txt" that is taken becomes "a.txt_1", then "a.txt_2".
                    String numberedPath = filePath.replaceFirst("(\\.json)?$", String.format("_%d$1", i));
                    file = new File(numberedPath);
                }

                // Both streams are closed by try-with-resources. The copy runs in 1 KB chunks
                // until the end of the stream.
                try (FileOutputStream outStream = new FileOutputStream(file);
                     InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;

                    while ((len1 = in.read(buffer)) > 0) {
                        outStream.write(buffer, 0, len1);
                    }
                }

                // The path of the saved file, which may be a numbered variant.
                return new Result.Success<>(file.getPath());
            }
            catch (Exception ex) {
                return new Result.Error(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<String> result) {
            super.onPostExecute(result);

            if(result instanceof Result.Error) {
                Toast.makeText(
                        context,
                        String.format("Ошибка запроса: '%s'", ((Result.Error)result).getError().toString()),
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(context, "Успешно сохранено", Toast.LENGTH_LONG).show();

            // After a successful save, the app moves to the documents list, unless the user has
            // left this screen.
            if (getView() == null)
                return;
            NavController nav = Navigation.findNavController(getView());
            nav.navigate(R.id.documentsFragment);
        }
    }
}
