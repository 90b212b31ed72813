// Stand-in for net.zetetic.database.sqlcipher.SQLiteConnection (SQLCipher's, whose native library loads
// on Android only), written from ChatDB: runs a statement on the database being opened (plain SQLite, see
// SQLiteDatabase).
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.os.CancellationSignal;

public class SQLiteConnection {

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The first column of the first row, or null when there is none. Arguments are bound as text. */
    public String executeForString(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        String[] args = null;
        if (bindArgs != null) {
            args = new String[bindArgs.length];
            for (int i = 0; i < bindArgs.length; i++) {
                args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
            }
        }
        try (Cursor cursor = db.rawQuery(sql, args, cancellationSignal)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
