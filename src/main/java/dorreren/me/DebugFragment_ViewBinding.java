/*
 * Connects the debug screen's views to DebugFragment. The constructor looks up each view in
 * source, stores it in the matching fragment field and wires the action buttons to the fragment's
 * click methods. unbind later reverses both steps. Every view that gets a listener is also kept in
 * this object's own field, so unbind can reach it again. The constructor must run before unbind,
 * and unbind may run only once per binding.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the debug screen (frg_debug). Every id is the name of its field or click method, and all
 * views are required.
 */
public class DebugFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null, and that null is how a second unbind call is
   * detected.
   */
  private DebugFragment target;

  /**
   * These fields hold each view that has a click listener, whether or not the fragment also has a
   * field for it, because unbind must reach every one of them to remove its listener.
   */
  private View removeLogsView;

  private View removeAllView;

  private View showDbStatsView;

  private View showStatsView;

  private View removeStickersView;

  private View clearRsaCacheView;

  private View clearContactsCacheView;

  private View removeAllHistoryView;

  private View miUiHackView;

  private View backupView;

  private View restoreView;

  /**
   * Looks up the views in a fixed order. A missing id, or a view of another class, makes
   * ButterKnife throw, and the quoted description names the field or method that failed.
   */
  public DebugFragment_ViewBinding(DebugFragment target, View source) {
    this.target = target;

    // One variable, reused for each view that needs both a cast field and a click listener.
    View view;
    target.logTextView = Utils.findRequiredViewAsType(source, R.id.logTextView, "field 'logTextView'", TextView.class);
    // Uses findRequiredView and then castView, not findRequiredViewAsType, because the same
    // untyped view is also kept for its listener.
    view = Utils.findRequiredView(source, R.id.removeAllHistory, "field 'removeAllHistory' and method 'removeAllHistory'");
    target.removeAllHistory = Utils.castView(view, R.id.removeAllHistory, "field 'removeAllHistory'", Button.class);
    removeAllHistoryView = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier debounced click is
    // still pending, so a quick double tap calls the method only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The listener captures the constructor's target parameter, not this.target. It would
        // still call the fragment after unbind nulls the field, so only removing the listener
        // stops it.
        target.removeAllHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.removeAll, "field 'removeAll' and method 'removeAll'");
    target.removeAll = Utils.castView(view, R.id.removeAll, "field 'removeAll'", Button.class);
    removeAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.removeAll();
      }
    });
    view = Utils.findRequiredView(source, R.id.clearRsaCache, "field 'clearRsaCache' and method 'clearRsaCache'");
    target.clearRsaCache = Utils.castView(view, R.id.clearRsaCache, "field 'clearRsaCache'", Button.class);
    clearRsaCacheView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clearRsaCache();
      }
    });
    // The fragment only reads or sets these switches and labels, so they need no listener and no
    // field in this object.
    target.pingHost = Utils.findRequiredViewAsType(source, R.id.pingHost, "field 'pingHost'", SwitchCompat.class);
    target.writeLogs = Utils.findRequiredViewAsType(source, R.id.writeLogs, "field 'writeLogs'", SwitchCompat.class);
    target.logUsers = Utils.findRequiredViewAsType(source, R.id.logUsers, "field 'logUsers'", SwitchCompat.class);
    target.showMsgIds = Utils.findRequiredViewAsType(source, R.id.showMsgIds, "field 'showMsgIds'", SwitchCompat.class);
    target.reconnectBackgr = Utils.findRequiredViewAsType(source, R.id.reconnectBackgr, "field 'reconnectBackgr'", SwitchCompat.class);
    target.debugFiles = Utils.findRequiredViewAsType(source, R.id.debugFiles, "field 'debugFiles'", SwitchCompat.class);
    view = Utils.findRequiredView(source, R.id.clearContactsCache, "field 'clearContactsCache' and method 'clearContactsCache'");
    target.clearContactsCache = Utils.castView(view, R.id.clearContactsCache, "field 'clearContactsCache'", TextView.class);
    clearContactsCacheView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clearContactsCache();
      }
    });
    target.contactListTime = Utils.findRequiredViewAsType(source, R.id.contactListTime, "field 'contactListTime'", TextView.class);
    target.threadDebug = Utils.findRequiredViewAsType(source, R.id.threadDebug, "field 'threadDebug'", SwitchCompat.class);
    target.backupRestore = Utils.findRequiredViewAsType(source, R.id.backupRestore, "field 'backupRestore'", ViewGroup.class);
    // These buttons have no field in the fragment, so the binding's own field is the only handle
    // unbind has on them.
    view = Utils.findRequiredView(source, R.id.removeLogs, "method 'removeLogs'");
    removeLogsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.removeLogs();
      }
    });
    view = Utils.findRequiredView(source, R.id.showDbStats, "method 'showDbStats'");
    showDbStatsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showDbStats();
      }
    });
    view = Utils.findRequiredView(source, R.id.showStats, "method 'showStats'");
    showStatsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showStats();
      }
    });
    view = Utils.findRequiredView(source, R.id.removeStickers, "method 'removeStickers'");
    removeStickersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.removeStickers();
      }
    });
    view = Utils.findRequiredView(source, R.id.miUiHack, "method 'miUiHack'");
    miUiHackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.miUiHack();
      }
    });
    view = Utils.findRequiredView(source, R.id.backup, "method 'backup'");
    backupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.backup();
      }
    });
    view = Utils.findRequiredView(source, R.id.restore, "method 'restore'");
    restoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.restore();
      }
    });
  }

  /**
   * Nulls this.target before doing any clearing, so a repeated call throws instead of working on
   * fields that are already cleared.
   */
  @Override
  public void unbind() {
    DebugFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's view fields stops it from holding the destroyed view hierarchy while
    // the fragment object itself lives on.
    target.logTextView = null;
    target.removeAllHistory = null;
    target.removeAll = null;
    target.clearRsaCache = null;
    target.pingHost = null;
    target.writeLogs = null;
    target.logUsers = null;
    target.showMsgIds = null;
    target.reconnectBackgr = null;
    target.debugFiles = null;
    target.clearContactsCache = null;
    target.contactListTime = null;
    target.threadDebug = null;
    target.backupRestore = null;

    // Each listener is removed before its view is dropped, because the listener holds the fragment
    // and would still fire on a click.
    removeLogsView.setOnClickListener(null);
    removeLogsView = null;
    removeAllView.setOnClickListener(null);
    removeAllView = null;
    showDbStatsView.setOnClickListener(null);
    showDbStatsView = null;
    showStatsView.setOnClickListener(null);
    showStatsView = null;
    removeStickersView.setOnClickListener(null);
    removeStickersView = null;
    clearRsaCacheView.setOnClickListener(null);
    clearRsaCacheView = null;
    clearContactsCacheView.setOnClickListener(null);
    clearContactsCacheView = null;
    removeAllHistoryView.setOnClickListener(null);
    removeAllHistoryView = null;
    miUiHackView.setOnClickListener(null);
    miUiHackView = null;
    backupView.setOnClickListener(null);
    backupView = null;
    restoreView.setOnClickListener(null);
    restoreView = null;
  }
}
