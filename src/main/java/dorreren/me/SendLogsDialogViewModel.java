/*
 * Packs the log directory into a zip bundle and uploads it as an HTTPS POST with the user's
 * comment, exposing progress as a LiveData state. sendLogs starts one worker thread that writes
 * logs.zip, then streams it and posts SENT, ERROR or CANCELED. cancelSending interrupts that
 * worker, but only the upload loop checks the interrupt, so a cancel during zipping takes effect
 * only when the upload begins.
 */
package dorreren.me;

import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class SendLogsDialogViewModel extends ViewModel {
    /**
     * Starts as READY. sendLogs sets SENDING on the calling thread, and the worker reports its
     * outcome with postValue because it runs off the main thread.
     */
    MutableLiveData<LogsDialogState> state = new MutableLiveData<>();
    private Logger log;
    private Thread logSender;

    public SendLogsDialogViewModel() {
        log = Logger.getInstanse();
        state.setValue(LogsDialogState.READY);
    }

    /**
     * State stays SENDING until the worker reaches its interrupt check and posts CANCELED, so
     * sendLogs still refuses new sends in the meantime. If the worker has already finished, this
     * leaves the state unchanged.
     */
    void cancelSending() {
        if (logSender != null) {
            logSender.interrupt();
            logSender = null;
        }
    }

    void sendLogs(String text) {
        // A repeat call while sending returns at once instead of starting a second worker on the
        // same logs.zip.
        if (state.getValue() == LogsDialogState.SENDING) return;
        state.setValue(LogsDialogState.SENDING);
        logSender = new Thread() {
            Context context = Application.getContext();
            long size;

            @Override
            public void run() {
                Utils.printNetworkStat();
                log.d("Creating logbundle file ...");
                long startTime = SystemClock.elapsedRealtime();
                File logDir = Logger.getInstanse().getLogDir();
                File logBundle = new File(context.getExternalFilesDir(null), "logs.zip");
                if (logBundle.exists()) logBundle.delete();

                int BUFFER_SIZE = 50 * 1024;
                byte[] buf = new byte[BUFFER_SIZE];
                FileOutputStream fileOut = null;
                ZipOutputStream out = null;
                FileInputStream logInput = null;
                try {
                    fileOut = new FileOutputStream(logBundle);
                    out = new ZipOutputStream(fileOut);
                    boolean hasLog = false;
                    // Each file becomes a flat entry under its own name, and names ending in .lck
                    // are skipped. If listFiles returns null, the NullPointerException is caught
                    // below and ERROR is posted.
                    for (File logFile : logDir.listFiles()) {
                        if (logFile.getName().endsWith(".lck")) continue;
                        out.putNextEntry(new ZipEntry(logFile.getName()));
                        // logInput tracks the open stream so the catch can close it if a copy
                        // fails partway through a file.
                        FileInputStream inputStream = logInput = new FileInputStream(logFile);
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.closeEntry();
                        inputStream.close();
                        hasLog = true;
                    }
                    // An empty directory, or one holding only .lck files, ends with ERROR and no
                    // upload.
                    if (!hasLog) {
                        IOUtils.closeQuietly(out);
                        IOUtils.closeQuietly(fileOut);
                        state.postValue(LogsDialogState.ERROR);
                        return;
                    }
                    // Closing the ZipOutputStream writes the zip's central directory and also
                    // closes fileOut, so the bundle is complete only after this line.
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    IOUtils.closeQuietly(logInput);
                    IOUtils.closeQuietly(out);
                    IOUtils.closeQuietly(fileOut);
                    logBundle.delete();
                    state.postValue(LogsDialogState.ERROR);
                    return;
                }
                long duration = SystemClock.elapsedRealtime() - startTime;
                log.d("Logbundle %s created! Time: %d mSec, size: %d", logBundle.toString(), duration, logBundle.length());

                if (!logBundle.exists() || !logBundle.canRead()) {
                    log.e("No log file (or can't read)!");
                    state.postValue(LogsDialogState.ERROR);
                    return;
                }

                // The socket factory is built from the named certificate file and set on the
                // connection below, so the TLS handshake uses it instead of the default factory.
                SSLSocketFactory socketFactory = Utils.getSslContextForCertificateFile(context,
                        "new_dorreren_cert.pem").getSocketFactory();
                HttpsURLConnection connection = null;
                OutputStream outputStream = null;
                FileInputStream inputStream = null;
                try {
                    size = logBundle.length();
                    // Example: the comment "app crash" encodes to app+crash, and the replace turns
                    // it into app%20crash. A typed plus is already encoded as %2B, so it is kept.
                    String query = "login=" + ChatService.getInstance().getLogin() + "&platform=android&comment=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20");
                    URL url = new URL("https://logs.example/logs?" + query);
                    connection = (HttpsURLConnection) url.openConnection();
                    log.d("Log url: %s", connection.getURL());
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setSSLSocketFactory(socketFactory);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/zip");
                    connection.setRequestProperty("Content-Length", java.lang.Long.toString(logBundle.length()));
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    log.d("Start log uploading");
                    outputStream = connection.getOutputStream();
                    inputStream = new FileInputStream(logBundle);
                    byte[] buffer = new byte[1024 * 20];
                    int count;
                    count = inputStream.read(buffer);
                    // Streams the bundle in 20 KiB chunks and checks the interrupt before each
                    // write, so a cancel stops the body within one chunk.
                    while (count != -1 && !isInterrupted()) {
                        outputStream.write(buffer, 0, count);
                        log.d("Wrote %d bytes", count);
                        count = inputStream.read(buffer);
                    }
                    // On cancel the connection is dropped with the body incomplete, CANCELED is
                    // posted, and the bundle is deleted.
                    if (isInterrupted()) {
                        IOUtils.closeQuietly(outputStream);
                        IOUtils.closeQuietly(inputStream);
                        connection.disconnect();
                        state.postValue(LogsDialogState.CANCELED);
                        log.e("Interrupted! Log file deleted %b", logBundle.delete());
                        return;
                    }
                    // The bundle is deleted as soon as the body is sent, before getResponseCode
                    // waits up to the 5000 ms read timeout for the server's reply.
                    log.d("Done! Log file deleted %b", logBundle.delete());
                    int respCode = connection.getResponseCode();
                    log.d("Log responseCode %d", respCode);
                    outputStream.close();
                    inputStream.close();
                    // Only a code of exactly 200 counts as SENT; any other code posts ERROR.
                    if (respCode == 200) {
                        state.postValue(LogsDialogState.SENT);
                    } else {
                        state.postValue(LogsDialogState.ERROR);
                    }
                } catch (Exception e) {
                    // A failure while connecting or writing leaves the bundle on disk; the next
                    // send deletes it before zipping.
                    log.e("Can't send logs", e);
                    IOUtils.closeQuietly(outputStream);
                    IOUtils.closeQuietly(inputStream);
                    if (connection != null) connection.disconnect();
                    state.postValue(LogsDialogState.ERROR);
                }
            }
        };
        logSender.start();

    }
}
