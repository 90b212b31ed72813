/*
 * A debug settings screen hosted by MainActivity. It binds its views with ButterKnife and loads
 * each switch from the AppSettings shared preferences. All switch changes then go through
 * onCheckedChanged, which saves the value and, for some switches, applies it at once to
 * ChatService or the logger. Button handlers clear local data (logs, other accounts, stickers, RSA
 * keys, chat history), show table and service statistics, and back up or restore the database
 * through ChatDB. onResume marks the current screen and calls startService, and onStop detaches
 * the fragment from ChatService.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import toasty.Toasty;

import dorreren.me.db.AttachmentManager;
import dorreren.me.db.ChatDB;
import dorreren.me.sticker.StickerService;

public class DebugFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.logTextView) TextView logTextView;

    @BindView(R.id.removeAllHistory) Button removeAllHistory;
    @BindView(R.id.removeAll) Button removeAll;

    @BindView(R.id.clearRsaCache) Button clearRsaCache;

    @BindView(R.id.pingHost) SwitchCompat pingHost;
    @BindView(R.id.writeLogs) SwitchCompat writeLogs;
    @BindView(R.id.logUsers) SwitchCompat logUsers;
    @BindView(R.id.showMsgIds) SwitchCompat showMsgIds;

    @BindView(R.id.reconnectBackgr) SwitchCompat reconnectBackgr;
    @BindView(R.id.debugFiles) SwitchCompat debugFiles;

    @BindView(R.id.clearContactsCache) TextView clearContactsCache;

    @BindView(R.id.contactListTime) TextView contactListTime;
    @BindView(R.id.threadDebug) SwitchCompat threadDebug;
    @BindView(R.id.backupRestore) ViewGroup backupRestore;

    private SharedPreferences pref;
    private ChatDB db;
    /**
     * Preference keys for the debug switches, stored in the SharedPreferences that AppSettings
     * returns. They are public and not final.
     */
    public static String CFG_DEBUG_ENABLE_PINGER = "pinger";
    public static String CFG_DEBUG_THREAD_DUMP = "thread";
    public static String CFG_DEBUG_FILES = "file_transfer";
    public static String CFG_DEBUG_RECONNECT = "reconnect";
    private AppSettings appSettings;
    public static String CFG_DEBUG_SHOW_IDS = "showIdS";

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Assumes the host is MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.setFragment(this);
        activity.setTitle(R.string.app_name);
        activity.setSubTitle(getString(R.string.debug));

        View view = inflater.inflate(R.layout.frg_debug, container, false);
        unbinder = ButterKnife.bind(this, view);
        db = ChatDB.getInstance(activity.getApplicationContext());
        pref = (appSettings = AppSettings.getInstance()).getSharedPreferences();
        // These checked states are set before the listeners are attached, so loading them does not
        // fire onCheckedChanged and write the values back.
        pingHost.setChecked(pref.getBoolean(CFG_DEBUG_ENABLE_PINGER, false));

            showMsgIds.setChecked(pref.getBoolean(CFG_DEBUG_SHOW_IDS, false));
            threadDebug.setChecked(pref.getBoolean(CFG_DEBUG_THREAD_DUMP, false));
            reconnectBackgr.setChecked(pref.getBoolean(CFG_DEBUG_RECONNECT, false));
            debugFiles.setChecked(pref.getBoolean(CFG_DEBUG_FILES, false));

        debugFiles.setOnCheckedChangeListener(this);
        showMsgIds.setOnCheckedChangeListener(this);
        reconnectBackgr.setOnCheckedChangeListener(this);
        pingHost.setOnCheckedChangeListener(this);
        threadDebug.setOnCheckedChangeListener(this);

        writeLogs.setChecked(appSettings.areLogsEnabled());
        writeLogs.setOnCheckedChangeListener(this);
        // Here the listener is attached before setChecked, so a stored true fires onCheckedChanged
        // and is passed back to enableLogContacts.
        logUsers.setOnCheckedChangeListener(this);
        logUsers.setChecked(appSettings.logContacts());
        // Logging contacts only matters while logging is on. The writeLogs case in
        // onCheckedChanged keeps this enabled state in step.
        this.logUsers.setEnabled(appSettings.areLogsEnabled());
        logTextView.setMovementMethod(new ScrollingMovementMethod());
        backupRestore.setVisibility(View.GONE);
        // Together with onCreateOptionsMenu clearing the menu, this leaves no options menu items
        // on this screen.
        setHasOptionsMenu(true);
        return view;
    }

    @OnClick(R.id.removeLogs) public void removeLogs() {
        log.clearLogsAndStop();
        Toasty.success(requireActivity(), "\u0412\u0441\u0435 \u043b\u043e\u0433\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u044b, \u043d\u0443\u0436\u0435\u043d \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f", Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.removeAll) public void removeAll() {
        final Context context = requireContext();
        List<String> logins = new LinkedList<>();
        // Each XML file in the app's shared_prefs directory is taken as a per-login preferences
        // file; for example, alice.xml gives the login alice. listFiles returns null when the
        // directory is missing, which leads to the "There are no other accounts" error.
        File sharedPrefDir = new File(requireContext().getFilesDir().getParent(), "shared_prefs");
        File[] files = sharedPrefDir.listFiles();
        if(files != null )
            for (File file : files) {
                String login = file.getName().replace(".xml", "");
                final SharedPreferences pref = context.getSharedPreferences(login, Context.MODE_MULTI_PROCESS);
                // A file counts as an account only if it holds both privateKey and username. The
                // logged-in account is left out of the list.
                if(pref.contains("privateKey") && pref.contains("username") &&!ChatService.getInstance().getLogin().equals(login))
                    logins.add(login);
            }

        StringBuilder list = new StringBuilder("All accounts (except this one) will be removed:\n");

        if(logins.isEmpty()) {
            Toasty.error(requireActivity(), "There are no other accounts").show();
            return;
        }

        for (String login : logins) {
            list.append("\n").append(login);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Are you sure?")
                .setNegativeButton(R.string.no, null)
                .setMessage(list)
                .setPositiveButton(R.string.yes, (dialog, i)-> {
                    // For each login it removes files/<login> and, if present, the external
                    // files/<login>. A failure there is only logged, and the user settings and
                    // databases/<login>.db are still removed.
                    for (String login : logins) {
                        try {
                            File dir = new File(context.getFilesDir(), login);
                            log.d("Clearing %s ...", dir);
                            Utils.delete(dir);
                            File extDataDir = new File(context.getExternalFilesDir(null), login);
                            log.d("Clearing %s ...", extDataDir);
                            if(extDataDir.exists())
                                Utils.delete(extDataDir);
                        } catch (Exception e) {
                            log.e("Can't clear user data " + login, e);
                        }

                        AppSettings.getInstance().deleteUser(login);
                        final File f = context.getDatabasePath(login + ".db");
                        if(f.exists()) f.delete();
                    }
                    Toasty.success(requireActivity(), "Done").show();
                });
        b.show();
    }

    @OnClick(R.id.showDbStats) public void showDbStats() {
        StringBuffer sb = new StringBuffer();

        Map<String, Integer> tableStats = db.getTableStats();
        for (String tableName : tableStats.keySet()) {
            int size = tableStats.get(tableName);
            // Names are left-aligned in 20 columns and the view uses a monospace font, so the
            // counts line up: messages is padded to 20 characters, then followed by ": 42".
            sb.append(String.format("%-20s: %d\n", tableName, size));
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        TextView view = new TextView(requireActivity());
        view.setText(sb.toString());
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextSize(12);
        // 19 dp, converted to pixels, pads the left, top and right; the bottom padding is zero.
        int dpToPx = Utils.dpToPx(requireActivity(), 19);
        view.setPadding(dpToPx, dpToPx, dpToPx, 0);
        b.setView(view);
        b.setTitle(R.string.dbStat)
                .setNegativeButton(R.string.close, null)
                .create()
                .show();
    }

    @OnClick(R.id.showStats) public void showStats() {

        new AlertDialog.Builder(getActivity())
                .setTitle("\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430")
                .setNegativeButton("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", null)
                .setMessage(ChatService.getInstance().getStatistics())
                .create().show();
    }


    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // One listener serves every switch, told apart by view id. Each preference write uses
        // commit, which writes synchronously.
        switch (button.getId()) {
            case R.id.pingHost:
                // The pinger is started or stopped right away as well as saved, so no restart is
                // needed.
                pref.edit().putBoolean(CFG_DEBUG_ENABLE_PINGER, isChecked).commit();
                if(isChecked) {
                    ChatService.getInstance().startPinger();
                } else {
                    ChatService.getInstance().stopPinger();
                }
                break;
            case R.id.showMsgIds:
                pref.edit().putBoolean(CFG_DEBUG_SHOW_IDS, isChecked).commit();
                break;
            case R.id.reconnectBackgr:
                pref.edit().putBoolean(CFG_DEBUG_RECONNECT, isChecked).commit();
                break;
            case R.id.writeLogs:
                // Logging is switched as a whole: the setting, file output and logcat output
                // change together, and the contact-logging switch follows.
                appSettings.enableLogs(isChecked);
                log.enableFileLogging(isChecked);
                log.enableLogCatLogging(isChecked);
                this.logUsers.setEnabled(isChecked);
                break;
            case R.id.logUsers:
                appSettings.enableLogContacts(isChecked);
                break;
            case R.id.threadDebug:
                // Saved and applied to ChatService at once. showMsgIds, reconnectBackgr and
                // debugFiles are only saved.
                pref.edit().putBoolean(CFG_DEBUG_THREAD_DUMP, isChecked).commit();
                ChatService.getInstance().setThreadLoggerState(isChecked);
                break;
            case R.id.debugFiles:
                pref.edit().putBoolean(CFG_DEBUG_FILES, isChecked).commit();
                break;
        }
    }

    @OnClick(R.id.removeStickers) public void removeStickers() {
        // Clears the two sticker flags, keyed by ChatService constants. It then deletes the stored
        // stickers, the sticker config file for the current login, and the sticker group data.
        pref.edit()
                .remove(ChatService.CFG_STICKERS_UPDATED)
                .remove(ChatService.CFG_STICKERS_CONFIGURED)
                .commit();
        db.removeAllStickers();
        StickerService.getInstance(ChatService.getInstance().getLogin()).deleteStickerConfigFile();
        StickerService.getInstance(ChatService.getInstance().getLogin());
        StickerService.deleteStickerGroup(null);
        Toast.makeText(getActivity(), "\u041a\u0435\u0448 \u0441\u0442\u0438\u043a\u0435\u0440\u043e\u0432 \u043e\u0447\u0438\u0449\u0435\u043d", Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.clearRsaCache) public void clearRsaCache() {
        db.removeAllRsaKeys(null);
        // The toast is skipped when the fragment is detached, since getActivity then returns null.
        if(getActivity() != null)
            Toast.makeText(getActivity(), "\u0412\u0441\u0451 \u0433\u043e\u0442\u043e\u0432\u043e. \u041d\u0443\u0436\u0435\u043d \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a.", Toast.LENGTH_LONG).show();
    }

    public void setOnline(boolean isOnline) {

    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    public void setLog(String string) {
        // Clears the text, then appends the whole string, so the view shows only the latest log.
        logTextView.setText(null);
        logTextView.append(string);
    }

    @OnClick(R.id.clearContactsCache) public void clearContactsCache() {
        // Runs off the main thread. The database is closed first, so its files are not in use
        // while /sdcard/111 is copied over the app's data directory. That directory is the parent
        // of filesDir and holds databases and shared_prefs. If the source folder had to be
        // created, it is empty and nothing is copied. An IOException is only printed, so the user
        // gets no feedback.
        new Thread(){
            @Override public void run() {
                db.closeDb();
                File dir = new File("/sdcard/111");
                if(!dir.exists()) {
                    dir.mkdir();
                }

                try {
                    FileUtils.copyDirectory(dir, Application.getContext().getFilesDir().getParentFile());
                    log.i("Ready!");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();


    }

    @OnClick(R.id.removeAllHistory) public void removeAllHistory() {
        // Steps run in this order: attachment files, attachment rows, the tables, then
        // files/<login>/chat_content. A failure while clearing that directory is only logged.
        AttachmentManager.getInstanse().deleteAllFiles();
        db.removeAttachments();
        db.dropTables();
        File dir = new File(new File(getContext().getFilesDir(), ChatService.getInstance().getLogin()), "chat_content");

        try {
            Utils.deleteDirContent(dir);
        } catch (Throwable throwable) {
            log.e("Can't remove files", throwable);
        }

        if(getActivity() != null)
            Toast.makeText(getActivity(), "\u0412\u0441\u0451 \u0433\u043e\u0442\u043e\u0432\u043e. \u041d\u0443\u0436\u0435\u043d \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a.", Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.miUiHack) public void miUiHack() {
        // Calls removeChatEvents with a fixed argument and shows the same toast text as
        // clearRsaCache.
        db.removeChatEvents(94757);
        if(getActivity() != null)
            Toast.makeText(getActivity(), "\u0412\u0441\u0451 \u0433\u043e\u0442\u043e\u0432\u043e. \u041d\u0443\u0436\u0435\u043d \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a.", Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.backup) public void backup() {
        // Backup asks for confirmation first, while restore below runs as soon as it is clicked.
        new AlertDialog.Builder(getActivity())
                .setMessage("\u0411\u0435\u043a\u0430\u043f\u0438\u043c?")
                .setPositiveButton("\u0414\u0430", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        db.backupDb();
                        if(getActivity() != null)
                            Toast.makeText(getActivity(), "\u0411\u0435\u043a\u0430\u043f \u0441\u0434\u0435\u043b\u0430\u043d. \u041d\u0443\u0436\u0435\u043d \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("\u041d\u0435\u0442", null)
                .create().show();


    }

    @OnClick(R.id.restore) public void restore() {
        db.restoreDb();
        if(getActivity() != null)
            Toast.makeText(getActivity(), "\u0411\u0430\u0437\u0430 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430. \u041d\u0443\u0436\u0435\u043d \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a!", Toast.LENGTH_LONG).show();
    }

    @Override public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setCurrenAppScreen(AppScreen.DEBUG);
        startService();
    }

    @Override public void onStop() {
        super.onStop();
        // The cast selects the registerFragment overload that takes a DebugFragment, so null is
        // passed to that overload when the fragment stops.
        ChatService.registerFragment((DebugFragment) null);
    }

}
