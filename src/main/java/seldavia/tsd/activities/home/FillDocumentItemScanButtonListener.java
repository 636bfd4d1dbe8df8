/*
 * Callback contract for reacting to a scan-button press for a given document item.
 */
package seldavia.tsd.activities.home;

import seldavia.tsd.shared.models.FillDocumentItem;

interface FillDocumentItemScanButtonListener {
    void onScanButtonClick(FillDocumentItem fillDocumentItem);
}
