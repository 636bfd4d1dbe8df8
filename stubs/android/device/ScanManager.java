package android.device;

/**
 * Stand-in for the Urovo terminal's platform scanner class (a device: no registry serves it), with just the
 * members the app calls. It has no scan engine: a barcode reaches the app as the broadcast whose action
 * getParameterString answers for the first parameter id, with the text in the extra "barcode_string".
 */
public class ScanManager {
    public static final int PARAMETER_BROADCAST_ACTION = 200000;
    public static final String ACTION_DECODE_DATA = "android.device.action.DECODE_DATA";

    private boolean opened;

    public boolean openScanner() {
        opened = true;
        return true;
    }

    public boolean closeScanner() {
        opened = false;
        return true;
    }

    /**
     * A real terminal starts its laser here; this stand-in only answers whether the scanner is open.
     */
    public boolean startDecode() {
        return opened;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            values[i] = ids[i] == PARAMETER_BROADCAST_ACTION ? ACTION_DECODE_DATA : "";
        return values;
    }
}
