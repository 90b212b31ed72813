/*
 * Looks up the main activity's layout views by id, such as the toolbar, drawer and navigation
 * views, and stores them in the activity's fields. unbind() sets the same fields back to null. No
 * click handlers are attached here, so unbinding only clears references.
 */
package dorreren.me;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so the activity layout
    // must contain all nine ids.
    target.historyLoading = Utils.findRequiredViewAsType(source, R.id.historyLoading, "field 'historyLoading'", ProgressBar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    // Both nav_view and nav_view_root must be NavigationView instances.
    target.navigationViewRoot = Utils.findRequiredViewAsType(source, R.id.nav_view_root, "field 'navigationViewRoot'", NavigationView.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
    target.version = Utils.findRequiredViewAsType(source, R.id.version, "field 'version'", TextView.class);
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind() throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.historyLoading = null;
    target.toolbar = null;
    target.container = null;
    target.drawerLayout = null;
    target.navigationView = null;
    target.navigationViewRoot = null;
    target.appBarLayout = null;
    target.version = null;
    target.coordinator = null;
  }
}
