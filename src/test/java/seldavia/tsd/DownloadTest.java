/*
 * Drives the download screens against the test document service, whose data folder a test may
 * extend before the screens open. groups() signs in, opens the group list and waits for its
 * adapter, because the groups arrive from a background request. QR scans, a hardware barcode
 * broadcast and taps on group items each end with a file in the app's documents folder. The tests
 * check that file's name, the toast and the return to the documents list. Name clashes, an unknown
 * host and requests that finish after their screen was left are covered too.
 */
package seldavia.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import seldavia.tsd.activities.home.DocumentDownloadGroupItemFragment;
import seldavia.tsd.activities.home.DocumentsFragment;
import seldavia.tsd.shared.AtolService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DownloadTest extends AppTest {

    private FragmentActivity groups() throws Exception {
        FragmentActivity home = home();
        nav(home).navigate(R.id.documentDownloadGroupFragment);
        idle();
        ListView groups = home.findViewById(R.id.groupsView);
        // Until the background request's result is posted, the list has no adapter.
        waitFor(() -> groups.getAdapter() != null);
        return home;
    }

    @Test
    public void groupsAreListedAndQrCodesDownloadTheirDocument() throws Exception {
        FragmentActivity home = groups();
        ListView groups = laidOut(home, R.id.groupsView);
        // The first two groups, in the order the list shows them.
        assertEquals("Приёмка", groups.getAdapter().getItem(0));
        assertEquals("Инвентаризация", groups.getAdapter().getItem(1));

        home.findViewById(R.id.scanButton).performClick();
        // A code with "documentGroup" instead of "documentGroupId" and no item id is rejected with
        // the wrong-format toast.
        cameraAnswers(home, "hostName=sklad-1|documentGroup=1");
        assertEquals("Неправильный формат qr-кода", toast());

        // A full code holds the host, the group id and the item id, separated by "|". Item a2 of
        // group 1 must be saved as "Приёмка №16.json".
        String qr = "hostName=sklad-1|documentGroupId=1|documentGroupItemId=a2";
        home.findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, qr);
        waitFor(() -> current(home) instanceof DocumentsFragment);
        assertEquals("Документ успешно загружен", toast());
        assertTrue(documentFile("Приёмка №16.json").exists());

        nav(home).navigate(R.id.documentDownloadGroupFragment);
        waitFor(() -> ((ListView) home.findViewById(R.id.groupsView)).getAdapter() != null);
        // Scanning the same code again must not overwrite the file; the request-error toast must
        // say a file with that name is already downloaded.
        home.findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, qr);
        waitFor(() -> toast().startsWith("Ошибка запроса"));
        assertTrue(toast().contains("Файл с таким именем уже загружен"));
    }

    @Test
    public void aHardwareScannerBroadcastDownloadsToo() throws Exception {
        // The brand is set before the group screen opens. The broadcast alone, with no camera
        // result, must fetch item b1 of group 2 as inventory-a.json.
        ShadowBuild.setBrand("ATOL");
        FragmentActivity home = groups();
        app.sendBroadcast(new Intent(AtolService.ACTION_BARCODE_DATA)
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "hostName=sklad-1|documentGroupId=2|documentGroupItemId=b1"));
        waitFor(() -> documentFile("inventory-a.json").exists());
    }

    @Test
    public void anUnknownHostShowsTheRequestError() throws Exception {
        FragmentActivity home = home();
        // The saved host is changed after sign-in, so the group request names sklad-9 and must
        // fail with a not-found message in the toast.
        prefs().edit().putString("hostName", "sklad-9").commit();
        nav(home).navigate(R.id.documentDownloadGroupFragment);
        waitFor(() -> toast().startsWith("Ошибка запроса"));
        assertTrue(toast().contains("Хост sklad-9 не найден"));
    }

    @Test
    public void groupItemsAreSearchedAndATappedOneIsSavedUnderAFreeName() throws Exception {
        FragmentActivity home = groups();
        ((ListView) laidOut(home, R.id.groupsView)).performItemClick(null, 0, 0);
        // Tapping the first group opens its items screen, with the group name as the title.
        assertTrue(current(home) instanceof DocumentDownloadGroupItemFragment);
        assertEquals("Приёмка", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        ListView items = home.findViewById(R.id.documentGroupItemsView);
        // Group 1 has three items; the list fills asynchronously, so the count is waited for.
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 3);
        assertEquals("Приёмка №16 от 12.12.2026", items.getAdapter().getItem(0));
        assertEquals("Delivery 2811", items.getAdapter().getItem(2));

        SearchView search = home.findViewById(R.id.searchView);
        // The search filters as the query changes: "deliv" matches only the Latin item, and the
        // uppercase query still matches item 15, so matching ignores case.
        search.setQuery("deliv", false);
        waitFor(() -> items.getAdapter().getCount() == 1);
        search.setQuery("ПРИЁМКА №15", false);
        waitFor(() -> items.getAdapter().getCount() == 1 && items.getAdapter().getItem(0).equals("Приёмка №15 от 10.12.2026"));

        // An empty priemka-15.json already in the folder forces the tapped item to be saved as
        // priemka-15_1.json, with the suffix before the extension.
        documentFile("priemka-15.json").getParentFile().mkdirs();
        documentFile("priemka-15.json").createNewFile();
        ((ListView) laidOut(home, R.id.documentGroupItemsView)).performItemClick(null, 0, 0);
        waitFor(() -> current(home) instanceof DocumentsFragment);
        assertEquals("Успешно сохранено", toast());
        assertTrue(documentFile("priemka-15_1.json").length() > 0);
    }

    @Test
    public void aNameWithoutJsonIsNumberedToo() throws Exception {
        // Adds a fourth item to group 1 whose file name has no extension, and places a local file
        // of that name, so the numbered name must become nakladnaya_1.
        Files.writeString(documentsData.resolve("sklad-1/1/items.tsv"), "a4\t2026-12-13T10:00:00\tНакладная\tnakladnaya\n", StandardOpenOption.APPEND);
        Files.copy(documentsData.resolve("sklad-1/1/priemka-15.json"), documentsData.resolve("sklad-1/1/nakladnaya"));
        documentFile("nakladnaya").getParentFile().mkdirs();
        documentFile("nakladnaya").createNewFile();
        FragmentActivity home = groups();
        ((ListView) laidOut(home, R.id.groupsView)).performItemClick(null, 0, 0);
        idle();
        ListView items = home.findViewById(R.id.documentGroupItemsView);
        // The list must show four items with the new one first, because position 0 is tapped next.
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 4);
        ((ListView) laidOut(home, R.id.documentGroupItemsView)).performItemClick(null, 0, 0);
        waitFor(() -> current(home) instanceof DocumentsFragment);
        // With no extension, the suffix goes at the end of the name.
        assertTrue(documentFile("nakladnaya_1").length() > 0);
    }

    @Test
    public void requestsThatEndAfterTheirScreenWasLeftAreStillHandled() throws Exception {
        FragmentActivity home = home();
        // open and leave run the fragment transactions without idling the main looper, so each
        // request below finishes after its screen is gone.
        open(home, R.id.documentDownloadGroupFragment, null);
        ListView groups = home.findViewById(R.id.groupsView);
        leave(home);
        // The adapter still reaches the list of the screen that was left, which shows that the
        // late result is handled without failing.
        waitFor(() -> groups.getAdapter() != null);

        open(home, R.id.documentDownloadGroupFragment, null);
        waitFor(() -> ((ListView) home.findViewById(R.id.groupsView)).getAdapter() != null);
        home.findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, "hostName=sklad-1|documentGroupId=1|documentGroupItemId=a2");
        // The screen is left right after the scan; the download must still complete, show its
        // toast and save the file.
        leave(home);
        waitFor(() -> toast().equals("Документ успешно загружен"));
        assertTrue(documentFile("Приёмка №16.json").exists());

        Bundle group = new Bundle();
        // The arguments the items screen takes when it is opened directly: the group id and the
        // toolbar title.
        group.putInt("documentGroupId", 1);
        group.putString("title", "Приёмка");
        open(home, R.id.documentDownloadGroupItemFragment, group);
        ListView items = home.findViewById(R.id.documentGroupItemsView);
        leave(home);
        waitFor(() -> items.getAdapter() != null);

        open(home, R.id.documentDownloadGroupItemFragment, group);
        ListView shown = home.findViewById(R.id.documentGroupItemsView);
        waitFor(() -> shown.getAdapter() != null);
        ((ListView) laidOut(home, R.id.documentGroupItemsView)).performItemClick(null, 2, 0);
        // The screen is left right after tapping the third item; the save must still finish, show
        // its toast and end on the documents list.
        leave(home);
        waitFor(() -> toast().equals("Успешно сохранено"));
        assertTrue(documentFile("delivery-2811.json").exists());
        assertTrue(current(home) instanceof DocumentsFragment);
    }
}
