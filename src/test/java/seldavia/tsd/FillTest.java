/*
 * Drives the fill-document screens through the app's own navigation. Each test opens priemka-15
 * from the document server's data with fill(), scans by camera answers or broadcasts, then reads
 * list rows, totals, saved and uploaded files and toasts. It also covers the item screen handing
 * an edited item back to the list, rotation, and requests that end after their screen has gone.
 */
package seldavia.tsd;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import seldavia.tsd.activities.home.DocumentsFragment;
import seldavia.tsd.activities.home.FillDocumentItemFragment;
import seldavia.tsd.shared.HoneywellService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FillTest extends AppTest {

    /** priemka-15: item 1 "Молоко" (no packs), item 2 "Кефир" (one box); boxes ^02\d{12}$, pieces ^46\d{11}$. */
    private FragmentActivity fill() throws Exception {
        return openDocument("sklad-1/1/priemka-15.json", R.id.documentFillFragment);
    }

    /**
     * Answers the camera request that the row's scan button made, then idles so the result is
     * handled before the caller reads toasts or counts.
     */
    private void scanItem(FragmentActivity home, int position, String barcode) {
        row(home, R.id.itemsView, position).findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, barcode);
        idle();
    }

    private String text(FragmentActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private JsonObject saved(String fileName) throws Exception {
        return JsonParser.parseString(Files.readString(documentFile(fileName).toPath())).getAsJsonObject();
    }

    /**
     * Base64 of the UTF-8 bytes, the form in which the saved and uploaded files hold a pack's
     * value.
     */
    private static String base64(String barcode) {
        return Base64.getEncoder().encodeToString(barcode.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void scannedPacksAreTypedByTheFirstMatchingPatternThenSavedAndUploaded() throws Exception {
        FragmentActivity home = fill();
        // On row 0 the scans go: a box, then a piece, then the same box again, which is refused as
        // a duplicate, then 123, which matches no pattern.
        scanItem(home, 0, "02000000000011");
        assertEquals("Упаковка добавлена", toast());
        scanItem(home, 0, "4600000000011");
        scanItem(home, 0, "02000000000011");
        assertEquals("Упаковка отсканирована ранее", toast());
        scanItem(home, 0, "123");
        assertEquals("Не удалось распознать штрихкод", toast());
        // Row 0 ends with one box and one piece. The total adds item 2's box, giving 2 boxes, and
        // requests 24,00 + 12,00 = 36,00.
        String molokoCounts = ((TextView) row(home, R.id.itemsView, 0).findViewById(R.id.countView)).getText().toString();
        assertTrue(molokoCounts, molokoCounts.startsWith("Затребовано 24,00 уп.\n"));
        assertTrue(molokoCounts.contains("Коробка, Отсканировано 1") && molokoCounts.contains("Штука, Отсканировано 1"));
        assertTrue(text(home, R.id.totalView).contains("Коробка, Отсканировано 2"));
        assertTrue(text(home, R.id.totalView).startsWith("Затребовано 36,00 уп."));

        home.findViewById(R.id.saveButton).performClick();
        JsonObject saved = saved("priemka-15.json");
        assertEquals("fill", saved.get("type").getAsString());
        // Packs keep scan order, so index 1 is the piece, saved with its type name and Base64
        // value.
        JsonObject pack = saved.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("packs").get(1).getAsJsonObject();
        assertEquals("Штука", pack.get("type").getAsString());
        assertEquals(base64("4600000000011"), pack.get("value").getAsString());

        // The upload runs in the background. Once the app is back on the documents list, the
        // server's copy must hold the piece.
        home.findViewById(R.id.unloadButton).performClick();
        waitFor(() -> current(home) instanceof DocumentsFragment);
        assertEquals("Успешно выгружено", toast());
        String uploaded = Files.readString(documentsData.resolve("sklad-1/1/priemka-15.json"));
        assertTrue(uploaded, uploaded.contains(base64("4600000000011")));
    }

    @Test
    public void clearScansEmptiesEveryItem() throws Exception {
        FragmentActivity home = fill();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.clear_scan, 0);
        // Clearing also removes the box that item 2 came with, leaving only the requested line.
        assertEquals("", text(home, R.id.totalView).replace("Затребовано 36,00 уп.\n", ""));
    }

    @Test
    public void withoutLoginUploadIsHidden() throws Exception {
        // The flag is committed before fill(), whose home() writes only other keys.
        prefs().edit().putBoolean("withoutLogin", true).commit();
        assertEquals(View.INVISIBLE, fill().findViewById(R.id.unloadButton).getVisibility());
    }

    @Test
    public void theItemScreenAddsDeletesRenamesAndHandsTheItemBack() throws Exception {
        FragmentActivity home = fill();
        row(home, R.id.itemsView, 1).performClick();
        assertTrue(current(home) instanceof FillDocumentItemFragment);
        assertEquals("Кефир 1% 0,9 л", text(home, R.id.itemNameTextView));
        home.findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, "4600000000012");
        idle();
        // The piece joins the box that item 2 already had, so there are two packs. Row 0 is that
        // box, shown as barcode text.
        assertEquals(2, ((RecyclerView) laidOut(home, R.id.packsView)).getAdapter().getItemCount());
        assertEquals("02000000000021", ((TextView) row(home, R.id.packsView, 0).findViewById(R.id.packValueView)).getText().toString());
        row(home, R.id.packsView, 0).findViewById(R.id.deleteButton).performClick();
        ((EditText) home.findViewById(R.id.itemNameTextView)).setText("Кефир 2,5%");

        // Back hands the item to the list. With the box deleted and the name changed, row 1 shows
        // the new name and the piece alone.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        TextView name = row(home, R.id.itemsView, 1).findViewById(R.id.itemNameView);
        assertEquals("Кефир 2,5%", name.getText().toString());
        assertEquals("Затребовано 12,00 уп.\nШтука, Отсканировано 1",
                ((TextView) row(home, R.id.itemsView, 1).findViewById(R.id.countView)).getText().toString());

        // the toolbar's up button hands the item back too
        row(home, R.id.itemsView, 1).performClick();
        idle();
        // Clearing scans and then clicking the toolbar's image button (its up button) must also
        // hand the cleared item back.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.clear_scan, 0);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        idle();
        assertEquals("Затребовано 12,00 уп.\n", ((TextView) row(home, R.id.itemsView, 1).findViewById(R.id.countView)).getText().toString());
    }

    @Test
    public void theItemScreenKeepsItsScansThroughARotation() throws Exception {
        FragmentActivity home = fill();
        row(home, R.id.itemsView, 1).performClick();
        idle();
        home.findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, "4600000000012");
        idle();
        // rotate() recreates the home activity from saved state, and the item screen must still
        // list both packs.
        assertEquals(2, ((RecyclerView) laidOut(rotate(), R.id.packsView)).getAdapter().getItemCount());
    }

    @Test
    public void aHandedBackItemIsAppliedOnceSoLaterScansStay() throws Exception {
        FragmentActivity home = fill();
        row(home, R.id.itemsView, 1).performClick();
        idle();
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The item was handed back unchanged. A piece scanned afterwards on the list must survive
        // the list being rebuilt after a trip to settings and back.
        scanItem(home, 1, "4600000000012");
        nav(home).navigate(R.id.settingsFragment);
        idle();
        nav(home).popBackStack();
        idle();
        String counts = ((TextView) row(home, R.id.itemsView, 1).findViewById(R.id.countView)).getText().toString();
        assertTrue(counts, counts.contains("Штука, Отсканировано 1"));
    }

    @Test
    public void anUploadThatEndsAfterTheScreenWasLeftIsStillReported() throws Exception {
        FragmentActivity home = fill();
        home.findViewById(R.id.unloadButton).performClick();
        // leave() pops the fill screen before the main looper runs what the upload posts, yet its
        // success toast must still appear.
        leave(home);
        waitFor(() -> toast().equals("Успешно выгружено"));
        assertTrue(current(home) instanceof DocumentsFragment);
    }

    @Test
    public void aHardwareScanNeedsAnItemChosenFirst() throws Exception {
        // The brand is set before fill() so the screen listens for this brand's barcode
        // broadcasts. A broadcast that arrives while only the list is shown asks for an item to be
        // opened instead of adding a pack.
        ShadowBuild.setBrand("Honeywell");
        FragmentActivity home = fill();
        app.sendBroadcast(new Intent(HoneywellService.ACTION_BARCODE_DATA).putExtra("data", "02000000000011"));
        idle();
        assertEquals("Перейдите в позицию для сканирования упаковок", toast());
    }
}
