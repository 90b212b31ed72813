// Stand-in for net.zetetic.database.DatabaseUtils (SQLCipher's, whose native library loads on Android
// only), written from ChatDB's call: hands on to android.database.DatabaseUtils.
package net.zetetic.database;

import android.database.Cursor;

public class DatabaseUtils {

    /** Prints every row of the cursor to System.out and leaves its position unchanged. */
    public static void dumpCursor(Cursor cursor) {
        android.database.DatabaseUtils.dumpCursor(cursor);
    }
}
