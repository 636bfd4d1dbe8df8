/*
 * Holds the broadcast action names and extra key used to drive the scanner on devices whose brand
 * contains "atol". It also builds the intent that closes that scanner.
 */
package seldavia.tsd.shared;

import android.content.Intent;

public class AtolService {
    public static final String ACTION_OPEN_SCAN = "com.xcheng.scanner.action.OPEN_SCAN_BROADCAST";
    public static final String ACTION_CLOSE_SCAN = "com.xcheng.scanner.action.CLOSE_SCAN_BROADCAST";
    public static final String ACTION_BARCODE_DATA = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    public static final String SCANKEY = "scankey";

    public static Intent getReleaseScanner() {
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE_SCAN);

        return intent;
    }
}
