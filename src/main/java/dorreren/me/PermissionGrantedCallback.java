/*
 * Callback contract holding one no-argument notification method, onPermissionGranted.
 */
package dorreren.me;

public interface PermissionGrantedCallback {
    void onPermissionGranted();
}
