/*
 * Preference screen for the home area that loads the list of available hosts from the document
 * service into the hostName choice. GetHostsAsyncTask runs the load when the view is created with
 * an API address already stored, and again whenever the tsdDocumentApi preference changes. Both
 * paths show the shared progress dialog, and the task hides it when done. In the no-login mode the
 * remote settings category is hidden and no load starts at view creation. The change listener is
 * registered in onCreate and removed in onDestroy.
 */
package seldavia.tsd.activities.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.net.URL;

import seldavia.tsd.R;
import seldavia.tsd.shared.models.Host;
import seldavia.tsd.shared.models.MetaData;
import seldavia.tsd.shared.models.Result;
import seldavia.tsd.shared.utils.HttpURLConnectionUtils;

public class SettingsFragment extends PreferenceFragmentCompat {
    SharedPreferences prefs;
    PreferenceCategory tsdRemoteCategory;
    EditTextPreference tsdDocumentApi;
    ListPreference listPreference;
    ProgressDialog progressDialog;
    private  SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Only changes to the API address trigger a reload; the task then reads the new address
        // from the preferences.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("tsdDocumentApi")) {
                    progressDialog.setMessage("Пожалуйста подождите...");
                    progressDialog.show();
                    new GetHostsAsyncTask(getActivity()).execute();
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; a destroyed screen must not react to later changes.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.home_preferences, null);

        // The dialog is created here, before any load can start, because both the change listener
        // and onViewCreated show it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);

        tsdRemoteCategory = findPreference("tsd_remote_category");
        tsdDocumentApi = findPreference("tsdDocumentApi");

        listPreference = findPreference("hostName");
        // The host list starts empty and is filled only when the request succeeds.
        CharSequence[] entries = {};
        CharSequence[] valueEntries = {};
        listPreference.setEntries(entries);
        listPreference.setEntryValues(valueEntries);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DrawerLayout drawerLayout = view.getRootView().findViewById(R.id.drawer_layout);
        NavController navController = Navigation.findNavController(view);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph())
                .setOpenableLayout(drawerLayout)
                .build();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        // The presence of the withoutLogin key alone selects the no-login mode, whatever its
        // value.
        if (prefs.contains("withoutLogin")) {
            this.tsdRemoteCategory.setVisible(false);
        } else {
            // An empty address leaves nothing to ask, so no load starts and no dialog is shown.
            if (!prefs.getString("tsdDocumentApi", "").equals("")) {
                progressDialog.setMessage("Пожалуйста подождите...");
                progressDialog.show();
                new GetHostsAsyncTask(getActivity()).execute();
            }
        }

    }

    /**
     * Fetches the user's hosts off the main thread and returns either the parsed list or the
     * caught exception wrapped in a Result, so onPostExecute on the main thread can handle both.
     */
    class GetHostsAsyncTask extends AsyncTask<String, Void, Result<MetaData<Host>>> {
        Context context;

        private GetHostsAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<MetaData<Host>> doInBackground(String... params) {
            try {
                if (prefs.getString("tsdDocumentApi", "").equals(""))
                    throw new Exception("Не найдена настройка API-адреса сервиса документов терминала сбора данных");

                // The path is appended to the stored address: base B with userId 42 gives
                // B/users/42/hosts, and a missing userId gives B/users//hosts.
                URL url = new URL(prefs.getString("tsdDocumentApi", "") + String.format("/users/%s/hosts", prefs.getString("userId", "")));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The body is read before the status check, so on a non-200 reply the server's
                // text becomes the error message.
                String content = HttpURLConnectionUtils.getContentString(connection);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception(content);
                }

                MetaData<Host> hosts = new Gson().fromJson(content, new TypeToken<MetaData<Host>>() {
                }.getType());

                return new Result.Success<MetaData<Host>>(hosts);
            } catch (Exception ex) {
                return new Result.Error(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<MetaData<Host>> result) {
            super.onPostExecute(result);
            // The dialog is hidden on every outcome, before the result is inspected.
            progressDialog.hide();

            // The task's own context: the fragment may be detached by now.
            if (result instanceof Result.Error) {
                Toast.makeText(
                        context,
                        String.format("Ошибка запроса: '%s'", ((Result.Error)result).getError().toString()),
                        Toast.LENGTH_LONG
                ).show();

                return;
            }

            // The labels shown to the user are host descriptions, while the stored values are host
            // names, so the hostName preference keeps the name of the chosen host.
            Host[] hosts = ((Result.Success<MetaData<Host>>) result).getData().getData();
            CharSequence[] entries = new CharSequence[hosts.length];
            CharSequence[] valueEntries = new CharSequence[hosts.length];
            for (int i = 0; i < hosts.length; i++) {
                entries[i] = hosts[i].getDescription();
                valueEntries[i] = hosts[i].getName();
            }
            listPreference.setEntries(entries);
            listPreference.setEntryValues(valueEntries);
        }
    }

}
