/*
 * Receives shared content from the incoming intent's ClipData and hosts the screen that sends it,
 * behind a PIN screen when the chat service has a PIN set. onCreate collects file, content and
 * android.resource URIs into uris and joins plain-text items into texts, and it finishes the task
 * when nothing usable remains. onResume then decides which fragment fills the container:
 * switchScreen(true) puts up ImportFilePincodeFragment, and switchScreen(false) puts up
 * ImportFileFragment with the collected data. dorrerenUnlocked records that the PIN was passed and
 * survives recreation through the saved state. On newer SDKs the root padding follows the window
 * insets, except while locked.
 */
package dorreren.me;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.LinkedList;
import java.util.List;

import toasty.Toasty;

public class ImportFileActivity extends AppCompatActivity {

    private Logger log = Logger.getInstanse();

    @BindView(R.id.container)
    FrameLayout container;

    @BindView(R.id.root)
    View root;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Unbinder unbinder;

    /**
     * True while the PIN fragment is shown; handleInsets then sets the root padding to zero, and
     * the PIN fragment pads its own top block instead.
     */
    private boolean isLocked;

    /**
     * Set once the content screen is shown and saved across recreation; onResume asks for the PIN
     * only while this is false.
     */
    private boolean dorrerenUnlocked;

    /**
     * True once ImportFileFragment has been put up; it stops onResume from replacing that fragment
     * again on later resumes.
     */
    private boolean contentShown;

    /**
     * URIs from the ClipData with a file, content or android.resource scheme, in item order; they
     * are handed to ImportFileFragment.
     */
    private List uris;
    /**
     * Text items from the ClipData joined with newlines, so items "a" and "b" give "a\nb".
     */
    private String texts = "";

    private FragmentManager fm;
    private ChatService service;

    /**
     * Most recent insets from the decor view listener, kept so switchScreen can re-apply the
     * padding when the lock state changes; null until the first dispatch.
     */
    private WindowInsetsCompat lastInsets;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        outState.putBoolean("dorreren_unlocked", dorrerenUnlocked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and night mode are set before super.onCreate so the layout inflated afterward uses
        // them; theme id 1 picks Theme2, any other value Theme1.
        int theme = AppSettings.getInstance().getThemeId();
        if (theme == 1) {
            setTheme(R.style.Theme2);
        } else {
            setTheme(R.style.Theme1);
        }
        getDelegate().setLocalNightMode(AppSettings.getInstance().getDarkMode());
        super.onCreate( savedInstanceState );

        // Only the unlocked flag is restored; uris and texts are rebuilt from the intent below.
        if (savedInstanceState != null) {
            dorrerenUnlocked = savedInstanceState.getBoolean("dorreren_unlocked");
        }

        setContentView(R.layout.activity_import_file);

        service = ChatService.getInstance();
        service.onCreate();

        // Binding has to follow setContentView, because it looks the views up in the inflated
        // layout.
        unbinder = ButterKnife.bind(this);
        fm = getSupportFragmentManager();
        toolbar.setTitle(R.string.sendFileTitle);
        toolbar.setSubtitle(R.string.sendFileSubTitle);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent == null) {
            log.e("Can't import file. Intent is null");
            smartFinish();
            return;
        }

        ClipData clipData = intent.getClipData();
        if (clipData == null || clipData.getItemCount() == 0) {
            log.e("Can't import file. ClipData is null or empty");
            smartFinish();
            return;
        }

        uris = new LinkedList();

        // Each item yields either a URI or text: an item without a URI contributes its text, and
        // an item with neither only raises a warning toast.
        for(int i = 0; i < clipData.getItemCount(); ++i) {
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            if (uri == null) {
                CharSequence text = item.getText();
                if (text == null) {
                    Toasty.warning(this, R.string.unsupportedContent, Toast.LENGTH_SHORT).show();
                } else {
                    if (!texts.isEmpty()) {
                        texts += "\n";
                    }
                    texts += text.toString();
                }
                continue;
            }

            String scheme = uri.getScheme();
            // Other schemes, for example http, are logged and skipped rather than aborting the
            // whole import.
            if (! "file".equals(scheme) && ! "content".equals(scheme) && ! "android.resource".equals(scheme)) {
                log.e("Unsupported scheme %s", scheme);
                continue;
            }

            uris.add(uri);
        }

        // The activity stays only if at least one URI or one piece of text survived; a clip
        // holding a single http link ends here.
        if (uris.size() == 0 && texts.isEmpty()) {
            log.e("No uris. Exiting ...");
            smartFinish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // From this SDK level the activity pads the root view from the insets, while below it
        // switchScreen colours the status bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
                lastInsets = windowInsets;
                handleInsets(lastInsets);
                return windowInsets;
            });
        }
    }

    /**
     * Pads root by the combined system bar, display cutout and keyboard insets, so the content
     * sits inside them and above the keyboard; while locked the padding is zero.
     */
    private void handleInsets(WindowInsetsCompat windowInsets) {
        if (windowInsets == null) {
            log.e("Can't apply insets (lastInsets is null)");
            return;
        }

        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

        if (isLocked) {
            root.setPadding(0, 0, 0, 0);
            return;
        }

        root.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    /**
     *  Switches screen between full and lock in any case.
     */
    public void switchScreen(boolean isLocked) {
        log.d("set locked state: %b", isLocked);
        this.isLocked = isLocked;
        contentShown = !isLocked;
        log.printCaller();

        // Locking replaces whatever is in the container with a new PIN fragment and clears the
        // unlocked flag, so the next resume asks for the PIN again.
        if (isLocked){
            getSupportActionBar().hide();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.container, new ImportFilePincodeFragment(), ImportFilePincodeFragment.class.getSimpleName()).commit();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                setStatusBarColor(Utils.getColorFromAttr(this, R.attr.dorrerenGreen));
            }
            dorrerenUnlocked = false;
        }
        else {
            // Unlocking builds a fresh ImportFileFragment each time and hands it the URIs and the
            // joined text before committing it.
            getSupportActionBar().show();
            ImportFileFragment fragment = new ImportFileFragment();
            fragment.setData(uris);
            fragment.setData(texts);
            fm.beginTransaction().replace(R.id.container, fragment, ImportFileFragment.class.getSimpleName()).commit();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                setStatusBarColor(Utils.getColorFromAttr(this, R.attr.statusBarWhiteNew));
            }
            toolbar.setBackgroundColor(Utils.getColorFromAttr(this, R.attr.toolbarBackground));
            dorrerenUnlocked = true;
        }

        // Re-applies the stored insets, because the padding depends on the lock state that just
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            handleInsets(lastInsets);
        }
    }

    /**
     * Below the inset-handling SDK level, the status bar colour marks the lock state; the flag
     * lets the window draw its own status bar background.
     */
    private void setStatusBarColor(int color){
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatService.registerActivity(this);
        // With a PIN set and no unlock yet, every resume shows the PIN screen; otherwise the
        // content screen is put up only if it is not already showing.
        if (ChatService.getInstance().hasPin() && !dorrerenUnlocked) {
            switchScreen(true);
        } else if (!contentShown) {
            switchScreen(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes null to undo the registration made in onResume.
        ChatService.registerActivity((ImportFileActivity)null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    /**
     * Lets other code reach the PIN fragment by the tag switchScreen gave it; the lookup returns
     * null when that fragment is not in the container.
     */
    public ImportFilePincodeFragment getImportFilePincodeFragment() {
        return (ImportFilePincodeFragment)fm.findFragmentByTag(ImportFilePincodeFragment.class.getSimpleName());
    }


    /**
     * Finishes this activity and removes its task, then finishes the activities below it that
     * share its affinity.
     */
    public void smartFinish() {
            finishAndRemoveTask();
            finishAffinity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ImportFileFragment f = (ImportFileFragment)fm.findFragmentByTag(ImportFileFragment.class.getSimpleName());
        // The up button asks for confirmation only while ImportFileFragment reports a transfer in
        // progress. Confirming finishes just this activity; with no transfer running, the whole
        // task is finished.
        if (item.getItemId() == android.R.id.home) {
            if (f.isInProgress()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.interruptFileSharing)
                        .setTitle(R.string.exit)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.No, null);
                builder.show();
            } else {
                smartFinish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
