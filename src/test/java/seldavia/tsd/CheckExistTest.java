/*
 * Drives the check-exist screen end to end on inventory-a.json copied into the app's documents
 * folder. The tests scan pack codes through a camera result, mark packs by hand on the item
 * screen, then save, clear and upload to the test document service; the pack-tree rules are also
 * checked directly on a parsed tree. Each screen test starts from check(), which signs in, copies
 * the file and navigates straight to the check-exist destination. scan() clicks the scan button,
 * feeds the camera answer and then runs the main looper, so that toasts and rows are current
 * before the asserts.
 */
package seldavia.tsd;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;

import java.nio.file.Files;

import seldavia.tsd.activities.home.CheckExistDocumentItemFragment;
import seldavia.tsd.activities.home.DocumentsFragment;
import seldavia.tsd.shared.models.CheckExistDocumentItemPack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CheckExistTest extends AppTest {

    /** inventory-a: "Вода" pallets 1001 {box 2001 {2 pieces}, box 2002 {1 piece}}, 1002 {box 2003}; "Сок" boxes 3001, 3002. */
    private FragmentActivity check() throws Exception {
        return openDocument("sklad-1/2/inventory-a.json", R.id.documentCheckExistFragment);
    }

    private void scan(FragmentActivity home, String barcode) {
        home.findViewById(R.id.scanButton).performClick();
        cameraAnswers(home, barcode);
        // Runs whatever the scan handling posted to the main looper, so the caller reads an
        // updated toast and updated rows.
        idle();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedPackCodesAreMarkedThenSavedAndUploaded() throws Exception {
        FragmentActivity home = check();
        scan(home, "PAL1001");
        assertEquals("Упаковка добавлена", toast());
        // The same code a second time is reported as already scanned, and the later counts show it
        // was not counted twice.
        scan(home, "PAL1001");
        assertEquals("Упаковка отсканирована ранее", toast());
        // A code that matches no pack gives the not-found toast.
        scan(home, "BOX9999");
        assertEquals("Упаковка не найдена", toast());
        scan(home, "BOX3002");
        // Counts are per item: 1 of the 2 pallets of the first item (1001), and 1 of the 2 boxes
        // of the second (3002).
        assertEquals("Паллета, Отсканировано 1 из 2", text(row(home, R.id.itemsView, 0), R.id.isExistTextView));
        assertEquals("Коробка, Отсканировано 1 из 2", text(row(home, R.id.itemsView, 1), R.id.isExistTextView));

        home.findViewById(R.id.saveButton).performClick();
        String saved = Files.readString(documentFile("inventory-a.json").toPath());
        // The saved file keeps "type":"checkExist" so that it reopens in this screen. The next
        // check strips the three packs that should stay unmarked (pallet 1002, box 2003 and box
        // 3001) and expects no other "isExist":false; this relies on value and isExist being
        // written next to each other with no spaces.
        assertTrue(saved.contains("\"type\":\"checkExist\""));
        // the pallet's boxes and pieces are marked with it
        assertFalse(saved.replaceAll("\"value\":\"(1002|2003|3001)\",\"isExist\":false", "").contains("\"isExist\":false"));

        home.findViewById(R.id.unloadButton).performClick();
        // The upload ends on another thread, so waitFor keeps idling the looper until the
        // documents list is current again.
        waitFor(() -> current(home) instanceof DocumentsFragment);
        assertEquals("Успешно выгружено", toast());
        // The test expects the service's copy to be identical to the file saved locally.
        assertEquals(saved, Files.readString(documentsData.resolve("sklad-1/2/inventory-a.json")));
    }

    @Test
    public void clearResetsEveryMarkAndUploadIsHiddenWithoutLogin() throws Exception {
        // Set before check() so that the screen sees it when it opens; the upload button is
        // expected to be invisible, not gone.
        prefs().edit().putBoolean("withoutLogin", true).commit();
        FragmentActivity home = check();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.unloadButton).getVisibility());
        scan(home, "PAL1001");
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.clear_scan, 0);
        // The toolbar's clear item must take the pallet scanned just before back to zero.
        assertEquals("Паллета, Отсканировано 0 из 2", text(row(home, R.id.itemsView, 0), R.id.isExistTextView));
    }

    @Test
    public void theItemScreenMarksThePackTreeAndHandsTheItemBack() throws Exception {
        FragmentActivity home = check();
        // Tapping the first item (the pallets) opens the item screen for it.
        row(home, R.id.itemsView, 0).performClick();
        assertTrue(current(home) instanceof CheckExistDocumentItemFragment);
        RecyclerView packs = laidOut(home, R.id.packsView);
        // Eight rows, because the first item's tree is flattened: 2 pallets, 3 boxes and 3 pieces.
        assertEquals(8, packs.getAdapter().getItemCount());
        // A pallet row shows marked children out of all its children: 0 of its 2 boxes.
        assertEquals("0 из 2", text(packs.getChildAt(0), R.id.chidPackExistToAllView));
        // a row that showed a piece, reused for a pallet, shows the pallet's count
        RecyclerView.ViewHolder recycled = packs.findViewHolderForAdapterPosition(2);
        packs.getAdapter().bindViewHolder(recycled, 0);
        TextView count = recycled.itemView.findViewById(R.id.chidPackExistToAllView);
        // The rebound view is measured directly because no layout pass follows bindViewHolder;
        // isShown alone would not catch a view with zero height.
        count.measure(0, 0);
        assertTrue(count.isShown() && count.getMeasuredHeight() > 0);

        // The two piece codes of box 2001.
        scan(home, "4600000000011");
        scan(home, "4600000000012");
        // both pieces of box 2001 are marked, so the box is too
        assertTrue(((CheckBox) row(home, R.id.packsView, 1).findViewById(R.id.isExistCheckBox)).isChecked());
        // Pallet 1001 now has 1 of its 2 boxes marked, and stays unchecked until box 2002 is
        // marked too.
        assertEquals("1 из 2", text(row(home, R.id.packsView, 0), R.id.chidPackExistToAllView));
        ((CheckBox) row(home, R.id.packsView, 5).findViewById(R.id.isExistCheckBox)).setChecked(true);
        // Row 5, checked by hand, is the single piece of box 2002, so box 2002 and then pallet
        // 1001 become marked.
        assertTrue(((CheckBox) row(home, R.id.packsView, 0).findViewById(R.id.isExistCheckBox)).isChecked());
        // findViewById on a view matches the view itself, so this reads totalView's own text: 1 of
        // 2 pallets.
        assertEquals("Паллета, Отсканировано 1 из 2", text(home.findViewById(R.id.totalView), R.id.totalView));

        // Recreates the activity as a rotation does; the marks must survive through the saved
        // state.
        home = rotate();
        assertTrue(((CheckBox) row(home, R.id.packsView, 1).findViewById(R.id.isExistCheckBox)).isChecked());
        // Back hands the item to the document screen, whose first row must then show the same 1 of
        // 2.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Паллета, Отсканировано 1 из 2", text(row(home, R.id.itemsView, 0), R.id.isExistTextView));
    }

    @Test
    public void aHandedBackItemIsAppliedOnceSoLaterScansStay() throws Exception {
        FragmentActivity home = check();
        row(home, R.id.itemsView, 0).performClick();
        idle();
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        scan(home, "PAL1002");
        // Going to settings and back rebuilds the document screen's view. The test expects the
        // PAL1002 scan to remain, so the item handed back earlier must not be applied a second
        // time.
        nav(home).navigate(R.id.settingsFragment);
        idle();
        nav(home).popBackStack();
        idle();
        assertEquals("Паллета, Отсканировано 1 из 2", text(row(home, R.id.itemsView, 0), R.id.isExistTextView));
    }

    @Test
    public void anUploadThatEndsAfterTheScreenWasLeftIsStillReported() throws Exception {
        FragmentActivity home = check();
        // leave pops the screen before the main looper runs, so the upload finishes after the
        // screen is gone. Its success toast and the return to the list must still appear.
        home.findViewById(R.id.unloadButton).performClick();
        leave(home);
        waitFor(() -> toast().equals("Успешно выгружено"));
        assertTrue(current(home) instanceof DocumentsFragment);
    }

    @Test
    public void packTreeRules() {
        // A hand-built tree: pallet 1 holds box 2 (which holds piece 3) and box 4. Parent links
        // are set by hand before any update call.
        CheckExistDocumentItemPack[] tree = new Gson().fromJson("[{\"type\":\"P\",\"value\":\"1\",\"packs\":["
                + "{\"type\":\"B\",\"value\":\"2\",\"packs\":[{\"type\":\"S\",\"value\":\"3\"}]},{\"type\":\"B\",\"value\":\"4\"}]}]",
                CheckExistDocumentItemPack[].class);
        CheckExistDocumentItemPack pallet = tree[0], box = pallet.getPacks()[0], piece = box.getPacks()[0], other = pallet.getPacks()[1];
        box.setParentPack(pallet);
        piece.setParentPack(box);
        other.setParentPack(pallet);
        // The lookup by value searches every level, and a value that is not there gives null.
        assertSame(piece, CheckExistDocumentItemPack.getRecursiveCheckExistDocumentItemPack(tree, "3"));
        assertNull(CheckExistDocumentItemPack.getRecursiveCheckExistDocumentItemPack(tree, "5"));

        // Marking piece 3 completes box 2, whose only child it is, but pallet 1 still waits for
        // box 4.
        piece.updateRecursiveChecked(true);
        assertTrue(box.getIsExist());
        assertFalse("a parent waits for all its children", pallet.getIsExist());
        other.updateRecursiveChecked(true);
        assertTrue(pallet.getIsExist());
        // Unmarking a piece clears the whole chain above it.
        piece.updateRecursiveChecked(false);
        assertFalse(box.getIsExist());
        assertFalse("an unmarked piece unmarks every pack above it", pallet.getIsExist());
        // Marking a parent marks everything below it, down to piece 3.
        pallet.updateRecursiveChecked(true);
        assertTrue(piece.getIsExist());
    }
}
