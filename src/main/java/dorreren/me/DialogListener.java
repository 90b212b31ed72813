/*
 * Single-method callback that receives a changed name as a String.
 */
package dorreren.me;

interface DialogListener {
    void onNameChanged(String name);
}
