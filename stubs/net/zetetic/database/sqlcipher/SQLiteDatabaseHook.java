// Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabaseHook (SQLCipher's, whose native library
// loads on Android only), written from ChatDB: called around keying when a database is opened.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
