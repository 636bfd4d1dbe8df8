/*
 * Shows the files of the app's external "documents" folder as a sorted list, each row naming a
 * file and carrying a delete button, and opens a tapped file in the fill or the check-exist screen
 * according to the "type" field of its JSON, passing the name as the "fileName" argument. onCreate
 * sets documentsDir before any view exists, and every later step relies on it. RefreshDocuments
 * rebuilds the adapter from a fresh listing of the folder at three points: when the view is made,
 * on the toolbar's refresh item, and after each delete. The download button and the drawer-linked
 * toolbar lead to the other screens.
 */
package seldavia.tsd.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;

import seldavia.tsd.R;

/**
 * Lists the downloaded documents and opens a tapped one in the screen of its type.
 */
public class DocumentsFragment extends Fragment {
    /**
     * Set once in onCreate, then read when listing, opening and deleting files.
     */
    File documentsDir;
    RecyclerView documentsView;
    MaterialButton downloadButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The download screens write into this folder, so it is made here.
        documentsDir = new File(getContext().getExternalFilesDir(null), "documents");
        // mkdirs returns false when the folder already exists, so its result is ignored.
        documentsDir.mkdirs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documents, container, false);

        documentsView = view.findViewById(R.id.documentsView);
        documentsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        documentsView.addItemDecoration(new DividerItemDecoration(documentsView.getContext(), DividerItemDecoration.VERTICAL));
        downloadButton = view.findViewById(R.id.downloadButton);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(v).navigate(R.id.action_documentsFragment_to_documentDownloadGroupFragment);
            }
        });

        // Runs on every view creation, so returning from another screen lists the folder again.
        RefreshDocuments();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The drawer belongs to the hosting activity's layout, so it is found from the root view
        // and not from this fragment's view.
        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(view);

        // Passing the drawer as the openable layout makes the graph's top-level destination show
        // the drawer icon instead of Up.
        AppBarConfiguration config = new AppBarConfiguration.Builder(navController.getGraph())
                .setOpenableLayout(drawerLayout)
                .build();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, config);

        // Only the refresh item is handled here; any other item falls back to the fragment's
        // default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_refresh) {
                RefreshDocuments();
                return true;
            }
            return super.onOptionsItemSelected(item);
        });
    }

    private void RefreshDocuments() {
        // list() returns null when the folder cannot be read, and an empty array is used then, so
        // the list shows no rows instead of failing.
        String[] fileNames = documentsDir.list();
        if (fileNames == null)
            fileNames = new String[0];
        // Names are ordered by String comparison, so uppercase names come before lowercase ones
        // and "a.json" comes before "b.json".
        Arrays.sort(fileNames);
        // Each refresh builds a new adapter around the new array, and the old list is never
        // changed in place.
        documentsView.setAdapter(new DocumentAdapter(getActivity(), fileNames));
    }

    /**
     * Opens the document in the fill or the check-exist screen, by its "type".
     */
    private void OpenDocument(String fileName) {
        String type;
        // Any failure leaves type empty and so ends in the error toast: an unreadable file,
        // malformed JSON, a root that is not an object, or a missing "type".
        try (Reader reader = new FileReader(new File(documentsDir, fileName))) {
            type = JsonParser.parseReader(reader).getAsJsonObject().get("type").getAsString();
        } catch (Exception ex) {
            type = "";
        }

        int action;
        // Only these two exact values open a screen: a file with "type":"fill" goes to the fill
        // screen, while "Fill" or any other value shows the toast.
        if (type.equals("fill"))
            action = R.id.action_documentsFragment_to_documentFillFragment;
        else if (type.equals("checkExist"))
            action = R.id.action_documentsFragment_to_documentCheckExistFragment;
        else {
            // The long toast says the document could not be opened because the file structure is
            // wrong, and the list stays shown.
            Toast.makeText(getActivity(), "Не удалось открыть документ. Неправильная структура файла", Toast.LENGTH_LONG).show();
            return;
        }

        Bundle args = new Bundle();
        // The target screens read the file by this bare name, which is relative to the same
        // documents folder.
        args.putString("fileName", fileName);
        Navigation.findNavController(getView()).navigate(action, args);
    }

    /**
     * A non-static inner class, so that its rows can reach documentsDir, OpenDocument and
     * RefreshDocuments.
     */
    class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {
        private LayoutInflater inflater;
        private String[] fileNames;

        DocumentAdapter(Context context, String[] fileNames) {
            this.inflater = LayoutInflater.from(context);
            this.fileNames = fileNames;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.document_row, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String fileName = fileNames[position];
            holder.fileNameView.setText(fileName);
            // fileName is captured at each bind, so a recycled row opens and deletes the file it
            // shows now.
            holder.itemView.setOnClickListener(v -> OpenDocument(fileName));
            holder.deleteButton.setOnClickListener(v -> {
                // The file is removed with no confirmation, then the list is rebuilt from the
                // folder, so the row goes away only if the file is really gone.
                new File(documentsDir, fileName).delete();
                RefreshDocuments();
            });
        }

        @Override
        public int getItemCount() {
            return fileNames.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView fileNameView;
            final MaterialButton deleteButton;

            ViewHolder(View view) {
                super(view);
                fileNameView = view.findViewById(R.id.fileName);
                deleteButton = view.findViewById(R.id.deleteButton);
            }
        }
    }
}
