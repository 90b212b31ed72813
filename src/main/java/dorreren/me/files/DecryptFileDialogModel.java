/*
 * Decrypts an encrypted chat file on a worker thread and exposes progress, a description text and
 * the outcome as LiveData for the dialog. startDecrypt runs once per model. It formats the
 * description from the message's file info, then starts a thread that streams the decrypted data
 * into the contact's chat content folder. On success the thread records the resulting path on the
 * message and in the database, and it posts a final state either way. cancel interrupts that
 * thread, which stops the copy loop and leads to the partial file being removed.
 */
package dorreren.me.files;

import android.app.DownloadManager;
import android.content.Context;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.Html;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.R;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;

public class DecryptFileDialogModel extends ViewModel
{
  private Logger log = Logger.getInstanse();
  private Thread fileDecryptor;
  /**
   * These are raw LiveData: progress holds an Integer percentage, progressText a String, and state
   * a DecryptState.
   */
  public final MutableLiveData progress = new MutableLiveData(0);
  public final MutableLiveData progressText = new MutableLiveData("N/A");
  public final MutableLiveData state = new MutableLiveData(DecryptState.NOT_STARTED);
  /**
   * Output file chosen by the worker; the dialog opens it once state reaches DONE.
   */
  public File decrfileName;

  public void startDecrypt(File fileName, ChatMessage msg)
  {
    // Any call after the first does nothing, so showing the dialog again never restarts a run.
    if(state.getValue() != DecryptState.NOT_STARTED)
    {
      return;
    }
    state.setValue(DecryptState.RUNNING);
    Application context = Application.getContext();
    try
    {
      final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      FileInfo fileInfo = new FileInfo(msg.getFileInfoJson(), null);
      String strSize = Utils.readableFileSize(fileInfo.SIZE);
      String text = context.getString(R.string.filedecryption, fileInfo.NAME, strSize);
      progressText.setValue(Html.fromHtml(text).toString());
      fileDecryptor = new Thread()
      {
        long read;
        long size;
        int prevProgress = -1;

        private void updateProgress()
        {
          // Gives the percentage of the known plaintext size read so far. For example, size 2000
          // and read 500 give 500 / 20.0 = 25.
          int progress = (int) (read / (size / 100f));
          // Posting only on change keeps the UI from receiving an update for every buffer.
          if(prevProgress != progress)
          {
            DecryptFileDialogModel.this.progress.postValue(progress);
            prevProgress = progress;
          }
        }

        @Override
        public void run()
        {
          try
          {
            size = fileInfo.SIZE;
            InputStream is = RsaUtils.getInstance(context).decryptFile(fileName, fileInfo.FILE_AES_KEY, fileInfo.VECTOR);
            // The output goes to the app's external files directory, under the login, then
            // "chat_content", then the contact id.
            File chatFileRoot = new File(new File(context.getExternalFilesDir(null), ChatService.getInstance().getLogin()), "chat_content");
            File loadDir = new File(chatFileRoot, msg.getContactId().toString());
            if (!loadDir.exists()) loadDir.mkdirs();
            File targetFile = new File(loadDir, fileInfo.NAME);
            // The file name comes from the message's file info, so its canonical path must stay
            // inside loadDir. A name such as "../x" resolves outside it and is rejected.
            if (!targetFile.getCanonicalPath().startsWith(loadDir.getCanonicalPath() + File.separator))
            {
              is.close();
              throw new SecurityException("File name points outside of the chat content folder");
            }
            decrfileName = Utils.getNonExistenFilename(targetFile);
            OutputStream os = new FileOutputStream(decrfileName);
            try
            {
              byte buff[] = new byte[10240];
              int r = is.read(buff);
              if(r != -1) read += r;
              updateProgress();
              // isInterrupted is checked before each write, so cancel stops the copy between
              // buffers.
              while ((r != -1) && !isInterrupted())
              {
                os.write(buff, 0, r);
                r = is.read(buff);
                if(r != -1) read += r;
                updateProgress();
              }
            }
            finally
            {
              // The nested finally closes the output stream even if closing the input throws.
              try
              {
                is.close();
              }
              finally
              {
                os.close();
              }
            }
            updateProgress();

            // A cancelled run leaves a partial file, so it is deleted and CANCELED is posted
            // instead of DONE.
            if(isInterrupted())
            {
              decrfileName.delete();
              DecryptFileDialogModel.this.state.postValue(DecryptState.CANCELED);
              return;
            }

            msg.setDecrFilePath(decrfileName.getAbsolutePath());
            // The in-memory message is updated at once, while the database write is posted to the
            // chat service's database handler.
            ChatService.getInstance().getDbHandler().post(() -> ChatDB.getInstance(context).setDecrFilePath(decrfileName.getAbsolutePath(), msg.getId()));
            Utils.scanFile(context, decrfileName.getAbsolutePath());
            DecryptFileDialogModel.this.state.postValue(DecryptState.DONE);
          }
          catch (Exception e)
          {
            log.e("Can't decrypt file", e);
            // Only an errno cause of ENOSPC maps to NO_FREE_SPACE, which the dialog reports as low
            // disk space. Every other failure becomes ERROR.
            if (e.getCause() instanceof ErrnoException)
            {
              if (((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC)
                DecryptFileDialogModel.this.state.postValue(DecryptState.NO_FREE_SPACE);
              else
                DecryptFileDialogModel.this.state.postValue(DecryptState.ERROR);
            }
            else
            {
              DecryptFileDialogModel.this.state.postValue(DecryptState.ERROR);
            }
            // Output file may not exist yet if decryption failed early
            if (decrfileName != null)
            {
              decrfileName.delete();
            }
          }
        }
      };
      fileDecryptor.start();
    }
    catch (Exception e)
    {
      // Failures before the thread starts, such as unreadable file info, end in ERROR.
      state.postValue(DecryptState.ERROR);
      log.e("Can't show dialog", e);
    }
  }

  public void cancel()
  {
    // Nulling the thread makes repeat calls do nothing; the worker posts the final state itself.
    if(fileDecryptor != null)
    {
      fileDecryptor.interrupt();
      fileDecryptor = null;
    }
  }

}
