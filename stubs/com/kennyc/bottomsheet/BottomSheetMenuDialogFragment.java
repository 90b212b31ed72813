// Stand-in for com.kennyc.bottomsheet.BottomSheetMenuDialogFragment (no registry serves it), written
// from the project's calls: Material's bottom sheet listing the menu's visible items (icon + title rows
// built in code) and reporting the pick, show and dismiss to the BottomSheetListener.
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BottomSheetMenuDialogFragment extends BottomSheetDialogFragment {

    public static final int DISMISS_EVENT_ITEM_SELECTED = 0;
    public static final int DISMISS_EVENT_CANCELLED = 1;

    private Menu menu;
    private BottomSheetListener listener;
    private boolean dark;
    private boolean autoExpand;
    private int dismissEvent = DISMISS_EVENT_CANCELLED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu and listener are not saved: a sheet recreated by the system is closed.
        if (menu == null) dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (autoExpand) dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.setOnShowListener(d -> {
            if (listener != null) listener.onSheetShown(this, null);
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        list.setPadding(0, pad, 0, pad);
        TypedValue ripple = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (dark) row.setTextColor(Color.WHITE);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(dp(32));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setBackgroundResource(ripple.resourceId);
            row.setEnabled(item.isEnabled());
            row.setAlpha(item.isEnabled() ? 1f : 0.4f);
            row.setOnClickListener(v -> {
                if (listener != null) listener.onSheetItemSelected(this, item, null);
                dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                dismiss();
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        if (dark) scroll.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onSheetDismissed(this, null, dismissEvent);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private Menu menu;
        private BottomSheetListener listener;
        private boolean dark;
        private boolean autoExpand;

        /** The sheet takes its context from the FragmentManager's host. */
        public Builder(Context context) {
        }

        public Builder setMenu(Menu menu) {
            this.menu = menu;
            return this;
        }

        /** Light or dark after the app's theme. */
        public Builder dayNight() {
            dark = false;
            return this;
        }

        /** Light text on a dark sheet. */
        public Builder dark() {
            dark = true;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /** Opens the sheet fully instead of at its peek height. */
        public Builder setAutoExpand(boolean autoExpand) {
            this.autoExpand = autoExpand;
            return this;
        }

        public void show(FragmentManager manager, String tag) {
            BottomSheetMenuDialogFragment sheet = new BottomSheetMenuDialogFragment();
            sheet.menu = menu;
            sheet.listener = listener;
            sheet.dark = dark;
            sheet.autoExpand = autoExpand;
            sheet.show(manager, tag);
        }
    }
}
