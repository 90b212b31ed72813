/*
 * Shows the photos of a chat message in a swipeable full-screen pager and lets the user save the
 * visible one to the device's camera folder. A static message set through setMessage before the
 * view is built seeds the pager adapter. Each page change replaces that static message, so the
 * titles, the save icon and saving all follow the visible photo. A plain file is copied directly;
 * an encrypted one is decrypted on a background thread behind a progress dialog. Either way the
 * result is registered with the media scanner, and the message id is recorded in the view model so
 * the check icon survives recreation.
 */
package dorreren.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import toasty.Toasty;

import dorreren.me.db.ChatMessage;
import dorreren.me.db.PhotoViewPagerAdapter;
import dorreren.me.db.PhotoViewerInterface;
import dorreren.me.files.FileInfo;

/**
 * This class displays an image in FullScreen
 */
public class PhotoFragment extends BaseFragment implements PhotoViewerInterface, ViewPager.OnPageChangeListener{

    @BindView(R.id.viewPager)
    ViewPager viewPager;

    /**
     * Shared by every instance. It is set by setMessage and by onPageSelected, and read by
     * onCreateView, onResume, the menu code and saving.
     */
    private static ChatMessage msg;
    /**
     * Static, so it outlives a single fragment. It is handed to the adapter, and cleanUp deletes
     * the file path stored in each value before replacing it with an empty map.
     */
    private static Map cache = new HashMap();

    private PhotoViewPagerAdapter adapter;
    private MenuItem saveMenuBtn;

    /**
     * Scoped to this fragment through ViewModelProvider, so its set of saved ids is kept across
     * configuration changes.
     */
    private PhotoFragmentModel model;
    /**
     * Kept so the dialog's cancel button can interrupt the running decryption.
     */
    private Thread fileDecryptor;
    private RsaUtils rsaUtils = RsaUtils.getInstance(Application.getContext());
    private Handler handler = Application.getHandler();

    /**
     * Index of the visible page, written to the saved state and restored in onCreateView.
     */
    private int selectedItem;
    private String SELECTED_ITEM = "selectedItem";


    public PhotoFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        model = new ViewModelProvider(PhotoFragment.this).get(PhotoFragmentModel.class);
        final MainActivity activity = (MainActivity)getActivity();
        activity.setFragment(this);

        final View view = inflater.inflate(R.layout.frg_photo, container, false);
        unbinder = ButterKnife.bind(this, view);

        setHasOptionsMenu(true);

        // Without a message there is nothing to page through, so the fragment removes itself at
        // once.
        if(msg == null){
            getFragmentManager().popBackStack();
            return view;
        }

        adapter = new PhotoViewPagerAdapter(msg, this, cache);
        // With an empty adapter the fragment pops itself, shows a toast and returns no view.
        if(adapter.getCount() == 0){
            getParentFragmentManager().popBackStack();
            Toasty.info(requireActivity(), R.string.no_photo_to_display).show();
            return null;
        }
        if(savedInstanceState != null) {
            // -1 is the default when no index was saved, so it means "nothing to restore".
            int selectedItem = savedInstanceState.getInt(SELECTED_ITEM, -1);
            if(selectedItem != -1){
                PhotoFragment.this.selectedItem = selectedItem;
                adapter.setSelected(selectedItem);
            }
        }
        viewPager.setAdapter(adapter);
        // Posted so the page jump and titles run after the pager has its adapter. viewPager may be
        // null by then because unbinding clears it.
        handler.post(() -> {
            if(viewPager != null) {
                viewPager.setCurrentItem(adapter.getSelected(), false);
            }
            setTitles(activity, adapter.getChatMessage(adapter.getSelected()));
        });

        viewPager.addOnPageChangeListener(this);

        return view;
    }

    private void setTitles(final MainActivity activity, final ChatMessage chatMessage) {
        // The title is the contact's user name, looked up by the message's contact id.
        activity.setTitle(ChatService.getContactListAdapter().getUserName(chatMessage.getChatContactId().intValue()));

        // The pattern "H:mm" has no leading zero on the hour, so 9:05 shows as "9:05" and 21:05 as
        // "21:05".
        final DateFormat df = new SimpleDateFormat("H:mm", Application.getContext().getLocale());
        activity.setSubTitle(
            getString(R.string.photoTime,
                Utils.getDateString(chatMessage.getTime()),
                df.format(new Date(chatMessage.getTime()))
            )
        );
        activity.makeToolbarTransparent();
    }

    @Override
    public void onResume() {
        super.onResume();

        final MainActivity activity = (MainActivity) getActivity();
        // Marks the current screen, then re-titles from the current page, because another screen
        // may have changed the toolbar in the meantime.
        activity.setCurrenAppScreen(AppScreen.PHOTO);

        if(msg == null){
            getFragmentManager().popBackStack();
            return;
        }

        final ChatMessage chatMessage = adapter.getChatMessage(viewPager.getCurrentItem());
        setTitles(activity, chatMessage);

        hideKeyboard(activity.getCurrentFocus());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches the click callback and the adapter before the base class tears down the view,
        // so the pager stops referring to this fragment.
        if(adapter != null){
            adapter.setOnClick(null);
        }
        if(viewPager != null){
            viewPager.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * @param saved true: currently photo is stored on device, false: not stored
     */
    private void setMenuItemIcon(final boolean saved){
        // The menu item exists only after onCreateOptionsMenu, so earlier calls do nothing.
        if(saveMenuBtn == null){
            return;
        }

        if(saved){
            saveMenuBtn.setIcon(R.drawable.ic_check_white_24dp);
        }else{
            saveMenuBtn.setIcon(R.drawable.ic_download_file);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // Clears items already in the menu so that only photo_menu's items show.
        menu.clear();
        menuInflater.inflate(R.menu.photo_menu, menu);
        saveMenuBtn = menu.findItem(R.id.save_photo);
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null){
            activity.makeToolbarTransparent();
        }
        if(msg != null) {
            setMenuItemIcon(model.savedImages.contains(msg.getId()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.save_photo) {
            // If this message id is already in savedImages, no second copy is made.
            if(msg != null && model.savedImages.contains(msg.getId())){
                //already saved to gallery
                return false;
            }

            // The id is recorded and the icon set once the save has succeeded.
            showSaveDialog();
            return false;
        }

        return false;
    }

    private void showSaveDialog() {
        final File localFile = new File(msg.getFilelocalPath());
        final Context context = getActivity();
        // Captures the message now because swiping can replace the static msg before an
        // asynchronous save finishes. The id recorded afterwards must be the photo that was
        // actually saved.
        final ChatMessage saving = msg;
        // Plain files are copied synchronously, with no dialog.
        if(!msg.isFileEncr()){
            try {
                final FileInfo fi = new FileInfo(msg.getFileInfoJson(), null);
                File sd = new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/");
                if (!sd.exists()) {
                    sd.mkdirs();
                }
                // fileInDir confines the name to the folder, and the helper picks a name not yet
                // taken there, so existing gallery files are not overwritten.
                File dest = Utils.getNonExistenFilename(fileInDir(sd, fi.NAME));
                FileUtils.copyFile(new File(msg.getFilelocalPath()), dest);

                final String mimeType = Utils.getMimeType(dest.getAbsolutePath());
                // Registers the copy with the media store so gallery apps can find it.
                MediaScannerConnection.scanFile(
                        getContext(),
                        new String[] { dest.getAbsolutePath() },
                        new String[] { mimeType },
                        new MediaScannerConnection.MediaScannerConnectionClient() {

                            @Override
                            public void onScanCompleted(String arg0, Uri arg1) {
                                log.d("Scan completed! %s added", mimeType);
                            }

                            @Override
                            public void onMediaScannerConnected() {
                            }

                        }
                );

                model.savedImages.add(saving.getId());
                setMenuItemIcon(true);
                // The toast is posted to the handler rather than shown inline.
                handler.post(() ->
                    Toasty.success(context, R.string.saved_to_gallery).show()
                );
            } catch (Throwable t) {
                // Any failure, including a rejected name, is only logged; the id is not recorded
                // and the icon stays unchanged.
                log.e("Can't save image", t);
            }
            return;
        }


        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_decrypt_file, null);

        final ProgressBar progressBar = layout.findViewById(R.id.progressBar);
        final TextView progressText = layout.findViewById(R.id.progressText);
        final Button cancelButton = layout.findViewById(R.id.cancel);

        builder.setView(layout).setTitle(R.string.fileDecryptionDlg);
        // Not cancelable, so back or an outside tap cannot close it; only the cancel button or the
        // thread itself dismisses it.
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // Decryption starts only once the dialog is on screen, so the progress views exist before
        // the first update.
        dialog.setOnShowListener(dialogInterface -> {
            try {
                final FileInfo fi = new FileInfo(msg.getFileInfoJson(), null);
                // Cancel dismisses the dialog and interrupts the thread. The copy loop then stops,
                // and the partial file is deleted after the streams are closed.
                cancelButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    if(fileDecryptor != null){
                        fileDecryptor.interrupt();
                        fileDecryptor = null;
                    }
                });
                final String size = Utils.readableFileSize(fi.SIZE);
                progressText.setText(
                        Html.fromHtml(
                                context.getString(R.string.filedecryption, fi.NAME, size)
                        )
                );


                // Streams the decrypted bytes into the gallery folder and reports progress as a
                // whole percentage of the size given in the file info.
                fileDecryptor = new Thread(){
                    long size, read;
                    int prevProgress = -1;
                    InputStream in;
                    OutputStream out;
                    File dest;
                    private void updateProgress(){
                        // Percentage is read divided by one hundredth of size; with size 2000 and
                        // read 500 that is 500 / 20 = 25.
                        final int progress = (int)(read / ((float)size/100f));
                        // Posts only when the percentage changes. prevProgress is written on the
                        // handler's thread, so a few duplicate posts can slip through between
                        // checks.
                        if(prevProgress != progress) {
                            handler.post(() -> {
                                progressBar.setProgress(progress);
                                prevProgress = progress;
                            });
                        }
                    }

                    @Override
                    public void run() {
                        try {
                            size = fi.SIZE;
                            in = RsaUtils.getInstance(context).decryptFile(localFile, fi.FILE_AES_KEY, fi.VECTOR);
                            File sd = new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/");
                            if (!sd.exists()) {
                                sd.mkdirs();
                            }
                            dest = Utils.getNonExistenFilename(fileInDir(sd, fi.NAME));
                            out = new FileOutputStream(dest);
                            // Reads in 10 KB chunks, counting each chunk before it is written.
                            byte buf[] = new byte[1024*10];
                            int len = in.read(buf);
                            if(len != -1){
                                read += len;
                            }
                            updateProgress();
                            // Checks for interruption before every write, so cancelling stops
                            // within one chunk.
                            while(len != -1 && !isInterrupted()){
                                out.write(buf, 0, len);
                                len = in.read(buf);
                                if(len != -1) {
                                    read += len;
                                }
                                updateProgress();
                            }
                            in.close();
                            out.close();
                            updateProgress();
                            // A cancelled run leaves no partial file in the gallery and shows no
                            // success message.
                            if(isInterrupted()){
                                dest.delete();
                                return;
                            }

                            final String mimeType = Utils.getMimeType(dest.getAbsolutePath());
                            MediaScannerConnection.scanFile(
                                    getContext(),
                                    new String[] { dest.getAbsolutePath() },
                                    new String[] { mimeType },
                                    new MediaScannerConnection.MediaScannerConnectionClient() {

                                        @Override
                                        public void onScanCompleted(String arg0, Uri arg1) {
                                            log.d("Scan completed! %s added", mimeType);
                                        }

                                        @Override
                                        public void onMediaScannerConnected() {
                                        }

                                    }
                            );

                            // The success toast, recording the saved id, updating the icon and
                            // closing the dialog are all posted together through the handler.
                            handler.post(() -> {
                                Toasty.success(context, R.string.saved_to_gallery).show();
                                model.savedImages.add(saving.getId());
                                setMenuItemIcon(true);
                                dialog.dismiss();
                            });

                        } catch (Exception e) {
                            log.e("Can't decrypt file", e);
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                            if(dest != null){
                                dest.delete();
                            }
                            dialog.dismiss();
                        }
                    }
                };
                fileDecryptor.start();
            } catch (Exception e) {
                log.e("Can't show dialog", e);
            }
        });


        dialog.show();
    }

    private static File fileInDir(final File dir, final String name) throws IOException {
        // Keeps only the last path element of the supplied name, so "a/../b.jpg" becomes "b.jpg".
        final File file = new File(dir, new File(name).getName());
        final String base = dir.getCanonicalPath() + File.separator;
        // Comparing canonical paths against the folder path plus a separator rejects any name that
        // still resolves outside the folder.
        if(!file.getCanonicalPath().startsWith(base)){
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public void cleanUp(){
        log.d(" >>>>>> Cleanup");
        // The deletions run on the worker handler, not on the calling thread.
        Application.getWorkerHandler().post(() -> {
            for(final String name: (Collection<String>)cache.values()){
                final File f = new File(name);
                f.delete();
            }
            cache = new HashMap();
        });
    }

    /**
     * Must be called before the view is created; otherwise onCreateView finds no message and pops
     * the fragment.
     */
    public void setMessage(final ChatMessage chatMessage, final Bitmap bitmap) {
        msg = chatMessage;
    }

    @Override
    public void onImageClick() {
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null){
            // Each tap switches between full-screen and normal mode.
            activity.setFullscreenMode(!activity.isFullScreen());
        }
    }

    @Override
    public void onSwipeDown() {
        // Deletes the cached files before navigating back.
        cleanUp();
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null){
            activity.goBack();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Updating the static message makes the save action and the menu icon refer to the newly
        // visible photo.
        PhotoFragment.msg = adapter.getChatMessage(position);
        setTitles((MainActivity)getActivity(), msg);
        selectedItem = position;
        setMenuItemIcon(model.savedImages.contains(msg.getId()));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);
        // Restored in onCreateView from the same key.
        out.putInt(SELECTED_ITEM, selectedItem);
    }
}
