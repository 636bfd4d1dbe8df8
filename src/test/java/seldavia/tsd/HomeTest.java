/*
 * Covers the home activity's navigation: the drawer's destinations and sign-out, the documents
 * list that opens each saved file in the screen for its type and deletes it, and the return to the
 * list when a document file cannot be opened.
 */
package seldavia.tsd;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.io.File;

import seldavia.tsd.activities.MainActivity;
import seldavia.tsd.activities.home.CheckExistDocumentFragment;
import seldavia.tsd.activities.home.DocumentDownloadGroupFragment;
import seldavia.tsd.activities.home.DocumentsFragment;
import seldavia.tsd.activities.home.FillDocumentFragment;
import seldavia.tsd.activities.home.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {

    @Test
    public void drawerLeadsToEachScreenAndLogoutSignsOut() throws Exception {
        // home() writes a signed-in session, so the documents list is the first screen shown.
        FragmentActivity home = home();
        assertTrue(current(home) instanceof DocumentsFragment);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.settingsFragment, 0);
        assertTrue(current(home) instanceof SettingsFragment);
        drawer.getMenu().performIdentifierAction(R.id.documentDownloadGroupFragment, 0);
        assertTrue(current(home) instanceof DocumentDownloadGroupFragment);

        // Signing out removes the session keys and the without-login flag, then starts the sign-in
        // activity, whose login button must be shown.
        drawer.getMenu().performIdentifierAction(R.id.logoutButton, 0);
        for (String key : new String[]{"username", "userId", "access_token", "withoutLogin"})
            assertFalse(key, prefs().contains(key));
        assertTrue(follow(MainActivity.class).findViewById(R.id.login).isShown());
    }

    @Test
    public void documentsOpenByTypeAndAreDeleted() throws Exception {
        // a.json is a fill document, while b.json, from another group, opens in the check screen.
        // A file saved after the list was built appears only after the refresh action.
        download("sklad-1/1/priemka-15.json", "a.json");
        FragmentActivity home = home();
        assertEquals(1, ((RecyclerView) laidOut(home, R.id.documentsView)).getAdapter().getItemCount());
        File check = download("sklad-1/2/inventory-a.json", "b.json");
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        RecyclerView list = laidOut(home, R.id.documentsView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("a.json", ((TextView) list.getChildAt(0).findViewById(R.id.fileName)).getText().toString());

        // The fill screen titles itself with the document's name from inside the file, not with
        // the file name.
        list.getChildAt(0).performClick();
        assertTrue(current(home) instanceof FillDocumentFragment);
        assertEquals("Приёмка №15 от 10.12.2026", ((TextView) home.findViewById(R.id.fileNameView)).getText().toString());
        home.getOnBackPressedDispatcher().onBackPressed();
        ((RecyclerView) laidOut(home, R.id.documentsView)).getChildAt(1).performClick();
        assertTrue(current(home) instanceof CheckExistDocumentFragment);
        home.getOnBackPressedDispatcher().onBackPressed();

        ((RecyclerView) laidOut(home, R.id.documentsView)).getChildAt(1).findViewById(R.id.deleteButton).performClick();
        // The delete button removes the file from disk and its row from the list.
        assertFalse(check.exists());
        assertEquals(1, ((RecyclerView) laidOut(home, R.id.documentsView)).getAdapter().getItemCount());
    }

    @Test
    public void aMissingDocumentFileLeadsBackToTheList() throws Exception {
        FragmentActivity home = home();
        Bundle args = new Bundle();
        args.putString("fileName", "missing.json");
        // Each document screen given a missing file toasts the structure error and goes back,
        // leaving the documents list as the current destination.
        for (int screen : new int[]{R.id.documentFillFragment, R.id.documentCheckExistFragment}) {
            nav(home).navigate(screen, args);
            assertTrue(current(home) instanceof DocumentsFragment);
            assertEquals("Не удалось открыть документ. Неправильная структура файла", toast());
            assertEquals(R.id.documentsFragment, nav(home).getCurrentDestination().getId());
        }
    }
}
