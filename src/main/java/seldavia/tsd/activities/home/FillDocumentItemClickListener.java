/*
 * Callback the item list calls when a document item row is tapped.
 */
package seldavia.tsd.activities.home;

import seldavia.tsd.shared.models.FillDocumentItem;

interface FillDocumentItemClickListener {
    void onItemClick(FillDocumentItem item);
}
