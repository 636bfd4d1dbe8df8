/*
 * Mirrors AtolService's constants and close-intent builder under a urovo name, while
 * ScannerByDeviceService drives urovo scanners directly through ScanManager.
 */
package seldavia.tsd.shared;

import android.content.Intent;

public class UrovoService {
    public static final String ACTION_OPEN_SCAN = "";
    public static final String ACTION_CLOSE_SCAN = "";
    public static final String ACTION_BARCODE_DATA = "";
    public static final String SCANKEY = "scankey";

    public static Intent getReleaseScanner() {
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE_SCAN);

        return intent;
    }
}
