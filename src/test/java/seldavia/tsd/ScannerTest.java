/*
 * Checks that the item screen drives each supported brand's hardware scanner. A scan click sends
 * the brand's trigger broadcast, the brand's data broadcast adds a pack, and the screen's receiver
 * exists only while it is shown. Brands outside the table are refused.
 */
package seldavia.tsd;

import android.content.Intent;
import android.device.ScanManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import seldavia.tsd.shared.AtolService;
import seldavia.tsd.shared.HoneywellService;
import seldavia.tsd.shared.ScannerByDeviceService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTest {

    /**
     * A one-item argument with a single piece pattern and no packs, so one matching scan gives
     * exactly one pack.
     */
    private static final String ITEM = "{\"key\":\"1\",\"name\":\"Молоко\",\"requestCount\":1,"
            + "\"patterns\":[{\"type\":\"Штука\",\"value\":\"^46\\\\d{11}$\"}],\"packs\":[]}";

    private int packs(FragmentActivity home) {
        return ((RecyclerView) home.findViewById(R.id.packsView)).getAdapter().getItemCount();
    }

    @Test
    public void eachBrandsScannerIsTriggeredAndItsBroadcastAddsThePack() throws Exception {
        // Each row holds the brand, the trigger action that a scan click must broadcast (null
        // where none is checked), the data action, and the extra that carries the barcode.
        String[][] brands = {
                {"Honeywell", HoneywellService.ACTION_CONTROL_SCANNER, HoneywellService.ACTION_BARCODE_DATA, "data"},
                {"ATOL", AtolService.ACTION_OPEN_SCAN, AtolService.ACTION_BARCODE_DATA, "EXTRA_BARCODE_DECODING_DATA"},
                {"UROVO", null, ScanManager.ACTION_DECODE_DATA, "barcode_string"}};
        FragmentActivity home = home();
        Bundle args = new Bundle();
        args.putString("fillDocumentItem", ITEM);
        for (String[] brand : brands) {
            ShadowBuild.setBrand(brand[0]);
            // Each row opens a fresh item screen from the same argument, so the pack count starts
            // from zero again.
            nav(home).navigate(R.id.fillDocumentItemFragment, args);
            idle();
            home.findViewById(R.id.scanButton).performClick();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            if (brand[1] != null)
                assertEquals(brand[1], sent.get(sent.size() - 1).getAction());
            app.sendBroadcast(new Intent(brand[2]).putExtra(brand[3], "4600000000011"));
            idle();
            assertEquals(brand[0], 1, packs(home));
            assertEquals(1, itemScreenReceivers());
            nav(home).popBackStack();
            idle();
            assertEquals("once the screen has left, its receiver is gone", 0, itemScreenReceivers());
        }
    }

    /**
     * Counts registered receivers whose class name contains the item screen's name, which also
     * matches its inner and anonymous classes.
     */
    private long itemScreenReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getName().contains("FillDocumentItemFragment")).count();
    }

    @Test
    public void otherBrandsRefuseBroadcasts() {
        ShadowBuild.setBrand("Samsung");
        // getData rejects a brand it does not know, naming the brand in lower case and the action.
        Exception error = assertThrows(Exception.class, () -> ScannerByDeviceService.getData(new Intent("some.action")));
        assertEquals("Brand: samsung; Action: some.action", error.getMessage());
    }
}
