// Stand-in for com.kennyc.bottomsheet.BottomSheetListener (no registry serves it), written from the
// project's implementations (ContactsFragment, DevicesFragment). The Object is a tag the project never
// sets (always null).
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {

    void onSheetShown(BottomSheetMenuDialogFragment bottomSheet, Object object);

    void onSheetItemSelected(BottomSheetMenuDialogFragment bottomSheet, MenuItem item, Object object);

    /** dismissEvent: BottomSheetMenuDialogFragment.DISMISS_EVENT_ITEM_SELECTED or DISMISS_EVENT_CANCELLED. */
    void onSheetDismissed(BottomSheetMenuDialogFragment bottomSheet, Object object, int dismissEvent);
}
