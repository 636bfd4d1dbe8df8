/*
 * Runs the login screen: it reads the saved session from the default shared preferences, sends an
 * OAuth 2.0 password-grant request to the configured authority, and opens HomeActivity on success.
 * The preferences act as shared state: the settings screen supplies the authority URL, the login
 * task writes the token and user claims, and onResume checks for a token or a "without login" flag
 * to skip this screen. Network work runs in an AsyncTask whose result is handled back on the UI
 * thread.
 */
package seldavia.tsd.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import seldavia.tsd.R;
import seldavia.tsd.activities.home.HomeActivity;
import seldavia.tsd.shared.models.ConnectTokenResponse;
import seldavia.tsd.shared.models.Result;
import seldavia.tsd.shared.utils.HttpURLConnectionUtils;

public class MainActivity extends AppCompatActivity {

    ImageButton settingsButton;
    MaterialButton loginButton;
    MaterialButton withoutLogin;
    EditText usernameEditText;
    EditText passwordEditText;
    ProgressDialog progressDialog;
    /**
     * Default shared preferences act as the session store, read by onResume and the login task and
     * written by both button handlers.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsButton = findViewById(R.id.settings);
        loginButton = findViewById(R.id.login);
        withoutLogin = findViewById(R.id.withoutLogin);
        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Пожалуйста подождите...");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(v.getContext(), SettingsActivity.class);
                startActivity(settings);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens before the task starts, and onPostExecute hides it on both
                // success and error.
                progressDialog.show();
                // The username goes in index 0 and the password in index 1, which is the order
                // doInBackground reads them.
                new LoginAsyncTask(MainActivity.this).execute(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        withoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // Only the key's presence matters, because onResume checks it with contains and
                // never reads the stored value.
                editor.putBoolean("withoutLogin", true);
                editor.apply();

                Intent homeIntent = new Intent(MainActivity.this, HomeActivity.class);
                // Clearing the task removes this screen from the back stack.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Either key being present is enough to leave, and token_expires_in is not consulted. The
        // check also runs when returning from the settings screen.
        if (prefs.contains("access_token") || prefs.contains("withoutLogin")) {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    /**
     * Posts the credentials off the UI thread and wraps the outcome in a Result, so onPostExecute
     * only branches on Success or Error.
     */
    class LoginAsyncTask extends AsyncTask<String, Void, Result<ConnectTokenResponse>> {

        Context context;

        private LoginAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Result<ConnectTokenResponse> doInBackground(String... strings) {
            try {
                // Each value is URL-encoded so that an '&' or '=' in a credential cannot split the
                // form fields. For example, "a&b" is sent as "a%26b".
                String postRequestParams = String.format("client_id=seldavia_tsd_app&grant_type=password&username=%s&password=%s",
                        URLEncoder.encode(strings[0], "UTF-8"), URLEncoder.encode(strings[1], "UTF-8"));
                byte[] postData = postRequestParams.getBytes(StandardCharsets.UTF_8);
                // If authorityUrl is not set, the empty default gives "/connect/token", which new
                // URL rejects as malformed. That exception is caught below and returned as Error.
                HttpURLConnection postReq = (HttpURLConnection) new URL(prefs.getString("authorityUrl", "") + "/connect/token").openConnection();
                postReq.setDoOutput(true);
                postReq.setRequestMethod("POST");
                postReq.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                postReq.setRequestProperty("charset", "utf-8");
                // The length is taken from the encoded bytes, so it matches exactly what the
                // stream writes next.
                postReq.setRequestProperty("Content-Length", Integer.toString(postData.length));
                try (OutputStream os = postReq.getOutputStream()) {
                    os.write(postData);
                }
                // The body is read before the status is checked, so on failure the server's text
                // becomes the exception message and appears in the toast.
                String resultStr = HttpURLConnectionUtils.getContentString(postReq);
                // Any status other than 200 counts as failure, including other 2xx codes.
                if (postReq.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Exception(resultStr);
                ConnectTokenResponse connectTokenResponse = new Gson().fromJson(resultStr, ConnectTokenResponse.class);
                return new Result.Success<>(connectTokenResponse);
            } catch (Exception ex) {
                // Every failure here ends up as a Error instead of escaping the background thread,
                // whether it is encoding, a malformed URL, I/O, a non-200 status or a Gson parse
                // error.
                return new Result.Error(ex);
            }
        }

        @Override
        protected void onPostExecute(Result<ConnectTokenResponse> result) {
            super.onPostExecute(result);

            progressDialog.hide();
            if (result instanceof Result.Error) {
                // The toast shows the exception's toString, which is its class name followed by
                // the message.
                Toast.makeText(MainActivity.this, String.format("Ошибка входа: '%s'", ((Result.Error) result).getError().toString()), Toast.LENGTH_LONG).show();
            } else {
                ConnectTokenResponse data = ((Result.Success<ConnectTokenResponse>) result).getData();

                // The token is decoded locally without a network call, so that its username, sub
                // and ogrn claims can be copied into preferences.
                JWT jwt = new JWT(data.getAccessToken());

                Claim usernameClaim = jwt.getClaim("username");
                Claim userIdClaim = jwt.getClaim("sub");
                Claim ogrnClaim = jwt.getClaim("ogrn");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("username", usernameClaim.asString());
                editor.putString("userId", userIdClaim.asString());
                editor.putString("organizationOgrn", ogrnClaim.asString());
                // All keys are written in one apply. The access_token key is the one onResume
                // looks for on the next launch.
                editor.putString("access_token", data.getAccessToken());
                // expires_in is stored as received and is not converted into an absolute time.
                editor.putLong("token_expires_in", data.getExpiresIn());
                editor.apply();

                Intent homeIntent = new Intent(context, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                // context is MainActivity.this, so the Activity cast holds, and finish removes the
                // login screen.
                context.startActivity(homeIntent);
                ((Activity) context).finish();
            }
        }
    }
}
