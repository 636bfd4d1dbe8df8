/*
 * Builds the broadcast intents that claim and release the scanner on devices whose brand contains
 * "honeywell", and names the actions and extras they use. The claim intent asks the data
 * collection service to send decoded barcodes as broadcasts carrying ACTION_BARCODE_DATA. That is
 * the action ScannerByDeviceService registers its receiver for, and the release intent gives the
 * scanner back.
 */
package seldavia.tsd.shared;

import android.content.Intent;
import android.os.Bundle;

public class HoneywellService {
    public static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    public static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

    public static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    public static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    public static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    public static final String EXTRA_SCAN = "com.honeywell.aidc.extra.EXTRA_SCAN";
    public static final String ACTION_CONTROL_SCANNER = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";

    public static final String ACTION_BARCODE_DATA = "com.honeywell.sample.intentapisample.BARCODE";

    public static Intent getClaimScanner() {
        // Intent to claim the scanner and select a scanner and configuration profile.
        Bundle properties = new Bundle();
        // Asks for decoded data to arrive as a broadcast whose action is ACTION_BARCODE_DATA, the
        // action onActivityResume filters on.
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);

        Intent intentClaim = new Intent();
        intentClaim.setAction(ACTION_CLAIM_SCANNER);

        intentClaim.setPackage("com.intermec.datacollectionservice");

        intentClaim.putExtra(EXTRA_SCANNER, "dcs.scanner.imager");
        intentClaim.putExtra(EXTRA_PROFILE, "MyProfile1");
        intentClaim.putExtra(EXTRA_PROPERTIES, properties);

        return intentClaim;
    }

    /**
     * Unlike the claim intent, this one sets no package or extras.
     */
    public static Intent getReleaseScanner() {
        Intent intent = new Intent();
        intent.setAction(ACTION_RELEASE_SCANNER);

        return intent;
    }
}
