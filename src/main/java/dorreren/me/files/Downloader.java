/*
 * Downloads one chat attachment over HTTP or HTTPS and stores it under a per-login, per-contact
 * folder. For encrypted messages the bytes are stored as received; for plain ones they are
 * decrypted with AES while streaming. startLoading does the whole job on the calling thread: it
 * resumes a partial file with a Range request, reports progress in 10% steps, renames the finished
 * file and builds a scaled preview for images. It then posts the message and database update to
 * the handler. A failure is retried, up to four attempts in total with a 3 s pause, before ERROR
 * is set.
 */
package dorreren.me.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.core.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.DebugFragment;
import dorreren.me.MainActivity;
import dorreren.me.MessageType;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.historyLoader.HistoryLoader;

public class Downloader extends BaseLoader {

	/**
	 * Host and path prefix only; startLoading prepends the scheme and appends the file ID.
	 */
	private static String URL = "files.example/file-download/";
	/**
	 * Incremented before each retry; attempts 1 to 4 run, so a failure while this is 4 is final.
	 */
	private int currentAttempt = 1;
	private FileInfo fileInfo;
	/**
	 * When true, the file is written to app-private storage exactly as received and is decrypted
	 * only when it is read later.
	 */
	private boolean isEncr;
	private long localId;
	private ChatMessage msg;
	private boolean debug;
	private boolean bulkLoading = false;
	/**
	 * HTTPS is used only when the protocol-A preference is off; that preference defaults to on, so
	 * plain HTTP is the default.
	 */
	private boolean useHttps;



	public Downloader(FileInfo fileInfo, int loaderId, ChatListAdapter adapter, ChatMessage msg, boolean bulkLoading) {
		super();
		log.i("Downloader created. loaderId: %d FileID: %s isEncr: %b bulkLoading: %b serverID: %s msgHash %s",
				loaderId, fileInfo.ID, msg.isFileEncr(), bulkLoading, msg.getServerId(), Integer.toHexString(msg.hashCode()));
		this.bulkLoading = bulkLoading;
		this.fileInfo = fileInfo;
		this.loaderId = loaderId;
		this.adapter = adapter;
		this.localId = msg.getId();
		isEncr = msg.isFileEncr();
		this.msg = msg;
		// Preferences are read once here, so a change made after construction doesn't affect this
		// loader.
		debug = AppSettings.getInstance().getSharedPreferences().getBoolean(DebugFragment.CFG_DEBUG_FILES, false);
		useHttps = !AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_USE_PROTOCOL_A, true);
	}

	public Downloader(FileInfo fileInfo, int loaderId, ChatListAdapter adapter, ChatMessage msg) {
		this(fileInfo, loaderId, adapter, msg, false);
	}

	/**
	 * Keeps only the last path component, so a name containing separators still resolves inside
	 * the target folder. "." and ".." become empty, which makes the result-name step fall back to
	 * the file ID.
	 */
	private static String baseName(String name) {
		String n = new File(name).getName();
		return n.equals(".") || n.equals("..") ? "" : n;
	}

	@Override
	public void setState(LoadingState state) {
		this.state = state;
	}

	/**
	 * Rounds the percentage down to a multiple of ten and refreshes the UI only when that bucket
	 * changes; for example, 2,345 of 10,000 bytes gives 23.45, then 23, then 20.
	 */
	private void handleProgressChanges(long loaded, long total) {
		float p = loaded / (total / 100.0f);
		int intP = (int) p;
		intP = intP / 10 * 10;

		if (progress != intP) {
			progress = intP;
			updateUi();
		}
	}

	/**
	 * Blocks on network, disk and Thread.sleep, so it runs off the main thread; UI and database
	 * changes go through handler. Retries call this method again on the same instance, so
	 * currentAttempt carries over.
	 */
	public void startLoading() {
		final HistoryLoader historyLoader = ChatService.getInstance().getHistoryLoader();

		setState(LoadingState.IN_PROGRESS);
		File rootFolder;
		File previewFolder;
		if (isEncr) {
			rootFolder = new File(context.getFilesDir(), ChatService.getInstance().getLogin());
			rootFolder = new File(rootFolder, "chat_content");
			rootFolder = new File(rootFolder, msg.getContactId().toString());
			previewFolder = new File(rootFolder, "preview");
		}
		else {
			// Only plain files use external storage; if it isn't writable the load fails at once,
			// with no retries.
			if (!Utils.isExternalStorageWritable()) {
				setState(LoadingState.ERROR);
				return;
			}
			rootFolder = new File(context.getExternalFilesDir(null), ChatService.getInstance().getLogin());
			rootFolder = new File(rootFolder, "chat_content");
			rootFolder = new File(rootFolder, msg.getContactId().toString());
			previewFolder = new File(rootFolder, "preview");
		}

		if (!rootFolder.exists()) {
			rootFolder.mkdirs();
		}

		if (!previewFolder.exists()) {
			previewFolder.mkdirs();
		}

		// Server ID, or the local ID when there is none, plus the file ID's base name; each
		// message gets its own partial file that a later attempt can resume.
		String fileName = (msg.getServerId() != null ? msg.getServerId() : localId) + "-" + baseName(fileInfo.ID);
		File tmpFile = new File(rootFolder, fileName);
		Exception ex = null;
		try {
			long startTime = System.currentTimeMillis();

			byte[] vector = fileInfo.VECTOR;
			long total = getNear(fileInfo.SIZE);

			boolean resume = false;
			long sofarDownloaded = 0;

			// Encrypted files resume from any non-empty partial; plain files need at least 16
			// bytes, because a resumed request starts 16 bytes before the local length.
			if (isEncr) {
				sofarDownloaded = tmpFile.length();
				if (sofarDownloaded > 0)
					resume = true;
			}
			else {
				if (tmpFile.exists() && tmpFile.length() >= 16) {
					resume = true;
					sofarDownloaded = tmpFile.length();
				}
			}

			// Appends when resuming; otherwise any existing file is truncated.
			FileOutputStream fos = new FileOutputStream(tmpFile, resume);

			setState(LoadingState.IN_PROGRESS);

			String scheme = useHttps ? "https://" : "http://";
			String urlStr = scheme + URL + fileInfo.ID;
			HttpURLConnection urlConnection;
			if (useHttps) {
				urlConnection = (HttpsURLConnection) new URL(urlStr).openConnection();
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
			}
			else {
				urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
			}

			urlConnection.setReadTimeout(5000);
			urlConnection.setRequestMethod("GET");

			// A resume starts 16 bytes early; for example, a 32,000-byte partial asks for
			// bytes=31984-, and those 16 bytes are stripped from the first chunk before writing.
			String range = "bytes=" + sofarDownloaded + "-";
			if (resume) {
				range = "bytes=" + (sofarDownloaded - 16) + "-";
			}
			urlConnection.setRequestProperty("Range", range);

			log.d("File url %s size %d: attempt: %d Range: %s ", urlStr, fileInfo.SIZE, currentAttempt, range);
			urlConnection.setDoInput(true);

			final InputStream in = urlConnection.getInputStream();
			// 50 KiB buffer; after a resume, later reads go into a 51,184-byte copy instead.
			byte[] part0 = new byte[51200];
			int read, justRead = in.read(part0);

			byte[] part = part0;

			// On resume the first 16 bytes re-read from the server serve as the cipher IV
			if (resume) {
				vector = Arrays.copyOf(part0, 16);
				part = Arrays.copyOfRange(part0, 16, 51200);
				justRead -= 16;
			}
			sofarDownloaded += justRead;
			handleProgressChanges(sofarDownloaded, total);

			Cipher c = RsaUtils.getInstance(Application.getContext()).getAesDecryptor(fileInfo.FILE_AES_KEY, vector);
			// Only the chunk that reaches total goes through doFinal, so the cipher finishes once
			// at the end; earlier chunks use update.
			boolean notLast = sofarDownloaded < total;

			// Each pass writes the chunk counted in justRead, then reads the next; the loop ends
			// when read returns -1.
			while ((read = justRead) != -1) {
				if (isEncr) {
					fos.write(part, 0, read);
					fos.flush();
				}
				else {
					fos.write(notLast ? c.update(part, 0, read) : c.doFinal(part, 0, read));
					fos.flush();
				}

				justRead = in.read(part);

				if (justRead > 0) {
					sofarDownloaded += justRead;
					handleProgressChanges(sofarDownloaded, total);
					notLast = sofarDownloaded < total;
					if (debug)
						log.d("Part of %s has been loaded (size: %d)", fileInfo.ID, justRead);
				}
				// Checked after every read: the partial file is deleted and the method returns
				// without changing the state or retrying.
				if (canceled) {
					log.d("Downloading canceled! File %s removed %b", tmpFile.getAbsolutePath(), tmpFile.delete());
					fos.close();
					in.close();
					return;
				}
			}

			int respCode = urlConnection.getResponseCode();

			// Other codes are only logged; the file check below decides whether the attempt counts
			// as done.
			if (respCode != HttpURLConnection.HTTP_PARTIAL && respCode != HttpURLConnection.HTTP_OK) {
				log.e("Can't download file. Server response: %s", urlConnection.getResponseMessage());
			}
			fos.close();

			// Throwing here sends control to the retry path below.
			if (!tmpFile.exists() || tmpFile.length() == 0)
				throw new IOException("Downloaded file is empty or missing: " + tmpFile.getAbsolutePath());

			// Falls back to the file ID's base name when the display name reduces to nothing.
			String resFileName = baseName(fileInfo.NAME.replaceAll("", ""));
			if (resFileName.isEmpty()) resFileName = baseName(fileInfo.ID);

			// From here on the file returned by the helper is used, not tmpFile.
			File resultFile = Utils.moveToNonExistentFilename(tmpFile, new File(rootFolder, resFileName));

			String readableSize = "" + resultFile.length();
			long durationInSec = (System.currentTimeMillis() - startTime) / 1000;
			String speedInBytes;

			// Under one second the whole size is reported as the per-second speed, which avoids
			// dividing by zero.
			if (durationInSec == 0) speedInBytes = "" + Utils.readableFileSize(resultFile.length());
			else speedInBytes = Utils.readableFileSize(resultFile.length() / durationInSec);

			log.d("Loading is done. Saved to %s Size: %s Speed: %s/sec fileId: %s", resultFile, readableSize, speedInBytes, fileInfo.ID);

			chatService.addFileStat(String.format("", resultFile.getName(), readableSize, durationInSec, speedInBytes));
			if (!isEncr)
				Utils.scanFile(context, resultFile.getAbsolutePath());

			progress = 100;

			int finalHeight = 0;
			int finalWidth = 0;

			// Encrypted files are inspected through rsaUtils.decryptFile with the message key and
			// fileInfo.VECTOR.
			final boolean isImage = isEncr ?
					Utils.isImageFile(rsaUtils.decryptFile(resultFile, fileInfo.FILE_AES_KEY, fileInfo.VECTOR)) :
					Utils.isImageFile(resultFile);

			log.d("Is file image: %b", isImage);

			File previewFile = null;

			if (isImage) {
				Bitmap originalImageBmp;
				int rotateAngle = 0;

				// Throwable is caught so an undecodable or oversized image leaves originalImageBmp
				// null; the download still completes with no preview and zero dimensions.
				try {
					if (isEncr) {
						rotateAngle = Utils.getRotationAngle(rsaUtils.decryptFile(resultFile, fileInfo.FILE_AES_KEY, fileInfo.VECTOR));
						originalImageBmp = BitmapFactory.decodeStream(rsaUtils.decryptFile(resultFile, fileInfo.FILE_AES_KEY, fileInfo.VECTOR));
					}
					else {
						rotateAngle = Utils.getRotationAngle(resultFile);
						originalImageBmp = BitmapFactory.decodeFile(resultFile.getAbsolutePath());
					}
				}
				catch (Throwable e) {
					log.e("Can't read image", e);
					originalImageBmp = null;
				}

				if (originalImageBmp != null) {
					finalHeight = originalImageBmp.getHeight();
					finalWidth = originalImageBmp.getWidth();

					// Only images wider than the preview width get a scaled copy; a 1,600-pixel
					// image with a 400-pixel preview width uses scale 0.25. Narrower images use
					// the result file itself as the preview.
					if (finalWidth > ChatListAdapter.getImagePreviewWidth()) {
						previewFile = Utils.getNonExistenFilename(new File(previewFolder, resultFile.getName()));
						float scale = (float) ChatListAdapter.getImagePreviewWidth() / finalWidth;
						// When the original is stored encrypted, the preview is encrypted with the
						// same key and vector.
						OutputStream out = isEncr ?
								rsaUtils.encryptFile(previewFile.getAbsolutePath(), fileInfo.FILE_AES_KEY, fileInfo.VECTOR) :
								new FileOutputStream(previewFile);

						Pair<Integer, Integer> resizedBmpDimens = Utils.resizeAndSaveBitmap(originalImageBmp, scale, out, false, rotateAngle);

						if (!isEncr)
							Utils.scanFile(context, previewFile.getAbsolutePath());

						// The stored dimensions become those the helper reports for the scaled,
						// rotated preview.
						finalWidth = resizedBmpDimens.first;
						finalHeight = resizedBmpDimens.second;
					}
					else {
						previewFile = resultFile;
					}
				}
				else {
					log.w("Image file %s is corrupted!", resultFile);
				}
			}


			final boolean finalIsImage = isImage;
			final File finalResultFile = resultFile;
			final File finalPreviewFile = previewFile;
			// Holds the height despite its name, and is passed wherever the height is expected.
			final int finalTotal = finalHeight;
			final int finalWidth1 = finalWidth;
			final HistoryLoader finalHistoryLoader = historyLoader;
			// Runs on the handler's thread. It prefers the adapter's own instance of the message,
			// looked up by server ID, so the displayed row gets the new paths; otherwise it uses
			// the held message.
			handler.post(() -> {
				final ChatListAdapter tmpAdapter = adapter;
				final ChatMessage tmpMsg = this.msg;

				ChatMessage msg = tmpMsg;
				if (tmpAdapter != null) {
					msg = tmpAdapter.getMessageByServerId(tmpMsg.getServerId());
					if (msg == null) msg = tmpMsg;
				}

				// A message typed as an image whose file is not an image becomes a file message in
				// the same direction.
				if (!finalIsImage) {
					if (msg.getType() == MessageType.IMAGE_IN) {
						msg.setType(MessageType.FILE_IN);
					}

					if (msg.getType() == MessageType.IMAGE_OUT) {
						msg.setType(MessageType.FILE_OUT);
					}
				}

				msg.setFilelocalPath(finalResultFile.getAbsolutePath());
				msg.setPreviewPath(finalPreviewFile == null ? null : finalPreviewFile.getAbsolutePath());
				msg.setImgPreviewHeight(finalTotal);
				msg.setImgPreviewWidth(finalWidth1);

				// Persists the paths, preview size, type, current time and file length, keyed by
				// server ID.
				ChatDB.getInstance(context).setFileLocalPath(msg.getServerId(), finalResultFile.getAbsolutePath(),
						finalPreviewFile == null ? null : finalPreviewFile.getAbsolutePath(), finalWidth1, finalTotal,
						msg.getType(), System.currentTimeMillis(), finalResultFile.length());

				updateUi(true);

				if (bulkLoading && finalHistoryLoader.isRunning()) {
					finalHistoryLoader.onPhotoLoaded(msg, false);
				}

				setState(LoadingState.COMPLETED);
				ChatService.getInstance().removeDownloader(Downloader.this);
			});


			// The success path ends here; the code below runs only after a caught exception.
			return;
		}
		catch (Exception e) {
			ex = e;
		}

		// if we failed to download the file.
		if (currentAttempt < 4) {
			currentAttempt++;

			log.d("File (%s) loading interrupted. Starting next attempt (%d)...", fileInfo.ID, currentAttempt);
			try {
				Thread.sleep(3000L);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			startLoading();
		}
		else  {
			final HistoryLoader finalHistoryLoader = historyLoader;
			final Exception finalEx = ex;
			// Final failure: in bulk mode the history loader gets the error flag true, and an
			// ENOSPC ErrnoException as the cause triggers the activity's low-space handler.
			handler.post(() -> {
				if (bulkLoading && finalHistoryLoader.isRunning()) {
					finalHistoryLoader.onPhotoLoaded(msg, true);
				}

				MainActivity m = ChatService.getMainActivity();
				if (m != null) {
					if (finalEx.getCause() instanceof ErrnoException && ((ErrnoException)finalEx.getCause()).errno == OsConstants.ENOSPC) {
						m.onLowDiskSpace();
					}
				}
			});
			// State and UI are updated on this thread, not in the posted task.
			setState(LoadingState.ERROR);
			log.e("Can't download file %s", fileInfo.ID);
			log.e("Downloader", ex);
			updateUi();
		}
	}
}
