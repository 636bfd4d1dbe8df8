/*
 * Callback contract for reacting when a CheckExistDocumentItem is picked.
 */
package seldavia.tsd.activities.home;

import seldavia.tsd.shared.models.CheckExistDocumentItem;

interface CheckExistItemClickListener {
    void onItemClick(CheckExistDocumentItem item);
}
