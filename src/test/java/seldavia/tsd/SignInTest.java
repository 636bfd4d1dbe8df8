/*
 * Drives the launcher's sign-in screen against the authority server started by AppTest. The tests
 * cover the form's controls, the settings activity holding the sign-in address, a sign-in that
 * stores the token's claims, a refused password, and the two stored states that skip the form.
 */
package seldavia.tsd;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;

import seldavia.tsd.activities.MainActivity;
import seldavia.tsd.activities.SettingsActivity;
import seldavia.tsd.activities.home.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        for (int id : new int[]{R.id.username, R.id.password, R.id.login, R.id.withoutLogin, R.id.settings})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void settingsButtonOpensTheSignInServiceAddress() throws Exception {
        // The settings button starts SettingsActivity. Editing its address preference writes
        // authorityUrl, and up finishes the activity.
        launch().findViewById(R.id.settings).performClick();
        FragmentActivity settings = follow(SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        EditTextPreference address = fragment.findPreference("authorityUrl");
        address.setText(authorityUrl());
        assertEquals(authorityUrl(), prefs().getString("authorityUrl", null));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue("up returns to the sign-in screen", settings.isFinishing());
    }

    /**
     * Points authorityUrl at the local authority server before launching, since the screen signs
     * in against that address, then fills in and submits the form.
     */
    private Activity signIn(String username, String password) throws Exception {
        prefs().edit().putString("authorityUrl", authorityUrl()).commit();
        Activity main = launch();
        ((EditText) main.findViewById(R.id.username)).setText(username);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.login).performClick();
        return main;
    }

    @Test
    public void signInStoresTheTokenClaimsAndOpensHome() throws Exception {
        // ivanova is user 8 on the server. The claims are stored as strings, while the token
        // lifetime is stored as a long of 3600. Home must start and the sign-in activity must
        // finish.
        Activity main = signIn("ivanova", "пароль");
        waitFor(() -> prefs().contains("access_token"));
        assertEquals("ivanova", prefs().getString("username", null));
        assertEquals("8", prefs().getString("userId", null));
        assertEquals("1027700132195", prefs().getString("organizationOgrn", null));
        assertEquals(3600, prefs().getLong("token_expires_in", 0));
        follow(HomeActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        Activity main = signIn("kladovshik", "wrong");
        // The failure toast includes the server's message. Nothing is stored, no activity is
        // started, and the sign-in screen stays open.
        waitFor(() -> toast().startsWith("Ошибка входа"));
        assertTrue(toast().contains("Неверное имя пользователя или пароль"));
        assertFalse(prefs().contains("access_token"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutLoginOpensHomeAndIsRemembered() throws Exception {
        // The without-login button stores the flag before opening home, so the next launch goes
        // straight home.
        launch().findViewById(R.id.withoutLogin).performClick();
        assertTrue(prefs().getBoolean("withoutLogin", false));
        follow(HomeActivity.class);
        // on the next start the stored mode skips the sign-in screen
        launch();
        follow(HomeActivity.class);
    }

    @Test
    public void storedTokenSkipsTheSignInScreen() throws Exception {
        // An access token alone, without the user keys, is enough for the launcher to skip the
        // form.
        prefs().edit().putString("access_token", "token").commit();
        launch();
        follow(HomeActivity.class);
    }
}
