/*
 * Deletes locally stored attachment files under two independent rules read from preferences: by
 * age alone, and by age combined with a size limit. For each enabled rule, start() computes a
 * cutoff time, asks ChatDB for the matching message ids and file paths, clears those messages'
 * local paths and then deletes the files. Both rules can run in one call, with the age-only rule
 * first.
 */
package dorreren.me.files;

import android.content.SharedPreferences;

import androidx.core.util.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.Logger;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;

public class StorageCleaner {

    private Logger log = Logger.getInstanse();
    /**
     * Shared instance, created lazily on the first getInstance call.
     */
    private static StorageCleaner instance = null;
    public static String CFG_SHOW_CLEANER_HINT = "show_cleaner_hint";
    private SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.US);

    public static StorageCleaner getInstance() {
        if (instance == null) {
            instance = new StorageCleaner();
        }
        return instance;
    }

    public void start() {

        ChatDB chatDB = ChatDB.getInstance(Application.getContext());

        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        boolean byDate = pref.getBoolean("cleaner_by_date", false);
        boolean byDateAndSize = pref.getBoolean("cleaner_by_date_and_size", false);
        long thresholdInMillis;

        Pair<Set<Long>, List<String>> execInfo;

        if (byDate) {
            log.d("StorageCleaner is running. Deleting by date...");

            int days = pref.getInt("cleaner_by_date_interval", 60);
            // The cutoff is now minus the configured number of days. The default of 60 days moves
            // it back 5,184,000,000 ms.
            thresholdInMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
            log.d("File older than %s will be removed", df.format(new Date(thresholdInMillis)));

            execInfo = chatDB.getFilesToBeDeleted(thresholdInMillis);
            // Local paths are cleared in the database before the files are removed, so a file
            // whose deletion fails is no longer referenced by any message.
            chatDB.clearLocalPath(execInfo.first);

            for (String uri : execInfo.second) {
                try {
                    File file = new File(uri);
                    // The boolean result of delete() is not checked, so the count logged below is
                    // the number of paths handled, not the number of files removed.
                    file.delete();
                } catch (Exception e) {
                    log.e("Can't remove file %s", uri, e);
                }
            }
            log.d("Deleted by date: %d", execInfo.second.size());
        }

        if (byDateAndSize) {
            log.d("StorageCleaner is running. Deleting by date and size...");

            int days = pref.getInt("cleaner_by_date_size_interval", 30);
            thresholdInMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
            // The stored value is in megabytes. Multiplying by 1024L keeps the arithmetic in long,
            // so the default 200 gives 209,715,200 bytes without int overflow.
            long fileSize = pref.getInt("cleaner_by_date_size_filesize", 200) * 1024L * 1024L;
            log.d("File older than %s  and more than %s will be removed", df.format(new Date(thresholdInMillis)), Utils.readableFileSize(fileSize));

            // This overload takes both the cutoff and the byte limit, and its result is handled
            // exactly like the age-only pass.
            execInfo = chatDB.getFilesToBeDeleted(thresholdInMillis, fileSize);
            chatDB.clearLocalPath(execInfo.first);

            for (String uri : execInfo.second) {
                try {
                    File file = new File(uri);
                    file.delete();
                } catch (Exception e) {
                    log.e("Can't remove file %s", uri, e);
                }
            }
            log.d("Deleted by date & time: %d", execInfo.second.size());
        }
    }
}
