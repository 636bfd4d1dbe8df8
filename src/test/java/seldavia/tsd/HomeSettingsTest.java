/*
 * Checks the home settings screen: the host list it loads for the signed-in user, the error for a
 * wrong document service address, the section hidden without sign-in, and a screen left before its
 * request ends.
 */
package seldavia.tsd;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeSettingsTest extends AppTest {

    /**
     * current() idles first, so the navigation has taken effect before the fragment is read.
     */
    private PreferenceFragmentCompat settings(FragmentActivity home) {
        nav(home).navigate(R.id.settingsFragment);
        return (PreferenceFragmentCompat) current(home);
    }

    @Test
    public void theUsersHostsAreLoadedAndOneIsChosen() throws Exception {
        PreferenceFragmentCompat settings = settings(home());
        ListPreference hosts = settings.findPreference("hostName");
        // Hosts come from a background request. Picking the second entry stores its value sklad-2
        // under hostName.
        waitFor(() -> hosts.getEntries().length == 2);
        assertArrayEquals(new String[]{"Основной склад", "Склад №2"}, Arrays.stream(hosts.getEntries()).map(String::valueOf).toArray());
        hosts.setValue(hosts.getEntryValues()[1].toString());
        assertEquals("sklad-2", prefs().getString("hostName", null));
    }

    @Test
    public void aWrongServiceAddressShowsTheRequestError() throws Exception {
        PreferenceFragmentCompat settings = settings(home());
        ListPreference hosts = settings.findPreference("hostName");
        waitFor(() -> hosts.getEntries().length == 2);
        ((EditTextPreference) settings.findPreference("tsdDocumentApi")).setText(documentsUrl() + "/missing");
        // Editing the address starts a new host request, whose failure toast carries the server's
        // not-found text.
        waitFor(() -> toast().startsWith("Ошибка запроса"));
        assertTrue(toast().contains("Не найдено"));
    }

    @Test
    public void withoutLoginTheRemoteSettingsAreHidden() throws Exception {
        prefs().edit().putBoolean("withoutLogin", true).putString("tsdDocumentApi", documentsUrl()).commit();
        launch();
        PreferenceFragmentCompat settings = settings(follow(seldavia.tsd.activities.home.HomeActivity.class));
        assertFalse(settings.findPreference("tsd_remote_category").isVisible());
    }

    @Test
    public void aLeftSettingsScreenReportsItsLastRequestThenStopsListening() throws Exception {
        FragmentActivity home = home();
        // The bad address is set before open() and leave(), which skip the main looper, so the
        // request fails after the screen is gone and must still be toasted. Restoring the address
        // afterwards must leave the latest dialog hidden.
        prefs().edit().putString("tsdDocumentApi", documentsUrl() + "/missing").commit();
        open(home, R.id.settingsFragment, null);
        leave(home);
        waitFor(() -> toast().startsWith("Ошибка запроса"));
        prefs().edit().putString("tsdDocumentApi", documentsUrl()).commit();
        assertFalse("the left screen loads hosts again", ShadowDialog.getLatestDialog().isShowing());
    }
}
