/*
 * Routes barcode scanning to the device's built-in scanner, chosen by whether Build.BRAND contains
 * "honeywell", "atol" or "urovo". Other brands fall back to the camera scanner started through the
 * ScanOptions launcher. An activity calls onActivityResume to register its receiver and open or
 * claim the scanner, then onScanButtonClick to start a scan. In the receiver it calls getData for
 * the barcode text, and it calls onActivityPause to unregister and release. Each method re-reads
 * the brand, so all four take the same branch.
 */
package seldavia.tsd.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.journeyapps.barcodescanner.ScanOptions;

public class ScannerByDeviceService {

    /**
     * On the fallback brand the result comes back through launcher, not the broadcast receiver;
     * mScanner is dereferenced only in the urovo branch.
     */
    public static void onScanButtonClick(Context context, ActivityResultLauncher<ScanOptions> launcher, ScanManager mScanner) {
        // Lower-casing makes the checks below case-insensitive, e.g. BRAND "Honeywell" matches
        // "honeywell"; branches are tried in order, so a brand containing two names takes the
        // first.
        String devBrand = Build.BRAND.toLowerCase();

        if (devBrand.contains("honeywell")) {
            Intent startSwipe = new Intent(HoneywellService.ACTION_CONTROL_SCANNER)
            .setPackage("com.intermec.datacollectionservice")
            .putExtra(HoneywellService.EXTRA_SCAN, true);

            context.sendBroadcast(startSwipe);
        } else if (devBrand.contains("atol")) {
            Intent intent = new Intent();
            intent.setAction(AtolService.ACTION_OPEN_SCAN);
            intent.putExtra(AtolService.SCANKEY, 301);

            context.sendBroadcast(intent);
        } else if (devBrand.contains("urovo")) {
            mScanner.startDecode();
        } else {
            ScanOptions options = new ScanOptions();
            options.setOrientationLocked(false);

            launcher.launch(options);
        }
    }

    /**
     * Must run before scans arrive so dataReceiver is registered; on other brands nothing is
     * registered, matching onActivityPause doing nothing for them.
     */
    public static void onActivityResume(Context context, BroadcastReceiver dataReceiver, ScanManager mScanner) {
        String devBrand = Build.BRAND.toLowerCase();

        if (devBrand.contains("honeywell")) {
            context.registerReceiver(dataReceiver, new IntentFilter(HoneywellService.ACTION_BARCODE_DATA));
            context.sendBroadcast(HoneywellService.getClaimScanner());
        } else if (devBrand.contains("atol")) {
            context.registerReceiver(dataReceiver, new IntentFilter(AtolService.ACTION_BARCODE_DATA));
        } else if (devBrand.contains("urovo")) {
            mScanner.openScanner();

            IntentFilter filter = new IntentFilter();
            // The first requested parameter is the action under which the scanner broadcasts barcodes
            int[] idbuf = new int[]{200000, 200002, 200003};
            String[] value_buf = mScanner.getParameterString(idbuf);
            filter.addAction(value_buf[0]);
            context.registerReceiver(dataReceiver, filter);
        }
    }

    /**
     * Each branch unregisters the receiver onActivityResume registered, so calls must be paired;
     * unregistering a receiver that is not registered makes Android throw
     * IllegalArgumentException.
     */
    public static void onActivityPause(FragmentActivity context, BroadcastReceiver dataReceiver, ScanManager mScanner) {
        String devBrand = Build.BRAND.toLowerCase();

        if (devBrand.contains("honeywell")) {
            context.unregisterReceiver(dataReceiver);
            context.sendBroadcast(HoneywellService.getReleaseScanner());
        } else if (devBrand.contains("atol")) {
            context.unregisterReceiver(dataReceiver);
            context.sendBroadcast(AtolService.getReleaseScanner());
        } else if (devBrand.contains("urovo")) {
            context.unregisterReceiver(dataReceiver);
            mScanner.closeScanner();
        }
    }

    /**
     * Each brand puts the barcode text under its own extra key, and a missing key gives null; any
     * other brand throws, since its scans never arrive as broadcasts.
     */
    public static String getData(Intent intent) throws Exception {
        String devBrand = Build.BRAND.toLowerCase();

        if (devBrand.contains("honeywell"))
            return intent.getStringExtra("data");
        else if (devBrand.contains("atol"))
            return intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA");
        else if (devBrand.contains("urovo"))
            return intent.getStringExtra("barcode_string");
        else
            throw new Exception("Brand: " + devBrand + "; Action: " + intent.getAction());
    }
}
