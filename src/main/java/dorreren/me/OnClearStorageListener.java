/*
 * Callback interface with a single method that takes an int source id.
 */
package dorreren.me;

interface OnClearStorageListener {
    void deleteData(int sourceId);
}
