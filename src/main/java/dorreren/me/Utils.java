/*
 * Static helpers shared across the app for turning times, sizes and counts into display strings,
 * and for checking user names, logins and passwords against resource messages. They also handle
 * files and folders: recursive deletion, size totals, copying, collision-free renaming and zipping
 * the log directory. Other groups decode, scale and EXIF-rotate bitmaps, and convert between
 * bytes, hex, Base64 and JSON, with password-key derivation through SHA-256 and libsodium's
 * Argon2i. Most methods reach resources and system services through Application.getContext(), and
 * the date formats and Logger are static fields built at class load, so that context must exist
 * before Utils is first used. The nested EddsaDialog shows a public key as grouped hex, compares a
 * pasted copy against it, and can send a signature that marks the user as trusted.
 */
package dorreren.me;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.PwHash;
import com.sun.jna.NativeLong;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import dorreren.me.db.Attachment;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;
import dorreren.me.files.FileInfo;

/**
 * Declared abstract and holds only static members plus a nested dialog, so it is used as a
 * namespace and never instantiated.
 */
public abstract class Utils {

	/**
	 * Used by getDateString for timestamps from January 1 of the current year onward;
	 * lastYearFormat covers earlier ones. Both read Application's locale once, when the class
	 * loads, so later locale changes are not picked up.
	 */
	private static SimpleDateFormat thisYearFormat = new SimpleDateFormat("", Application.getContext().getLocale());
	private static SimpleDateFormat lastYearFormat = new SimpleDateFormat("", Application.getContext().getLocale());	
	/**
	 * Used only for the time range header written by printNetworkStat, with the JVM default
	 * locale.
	 */
	private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("", Locale.getDefault());

	/**
	 * Compiled once and reused by getAllLinks; each call creates its own Matcher from it.
	 */
	private final static Pattern URL_PATTERN = Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
			| Pattern.DOTALL);

	
	/**
	 * isImageFile(FileInfo) lowercases the extension before comparing, so entries here must be
	 * lower case to match.
	 */
	private final static String[] imgExt = {"jpg", "png", "bmp", "jpeg", ""}; 

	


	/**
	 * One shared logger instance used by every static helper and by the dialog.
	 */
	private static Logger log = Logger.getInstanse();

	/**
	 * Indexed by a nibble value 0–15 to get its upper-case hex digit in bytesToHex.
	 */
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Asks the media scanner to index one path so other apps can see the file. The null MIME array
     * lets the scanner infer the type, and the work finishes asynchronously; the callback only
     * logs.
     */
    public static void scanFile(Context context, String path) {
    	MediaScannerConnection.scanFile(context,
    			new String[] { path }, null,
    			new MediaScannerConnection.OnScanCompletedListener() {
    				public void onScanCompleted(String path, Uri uri) {
    					log.d("Finished scanning " + path);
    				}
    			});
    }

	/**
	 * Picks a label by comparing ts with local midnight today, midnight yesterday and midnight on
	 * January 1. Timestamps at or after today's midnight, including future ones, become the
	 * "today" string, and those in the previous 24 hours become "yesterday". Everything else is
	 * formatted with the this-year or last-year pattern.
	 */
	public static String getDateString(long ts){
		long yesterdayTS, todayTS, thisYearTS;
		Calendar cal = Calendar.getInstance();
		String result = "";
		Resources res = Application.getContext().getResources(); 
		
		// today TS;
		cal.setTimeInMillis(System.currentTimeMillis());
		// Clearing the hour, minute, second and millisecond gives local midnight of the current
		// day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		todayTS = cal.getTimeInMillis();
		yesterdayTS = todayTS - TimeUnit.DAYS.toMillis(1);
		// The calendar is still at midnight, so moving it to January 1 gives the start of the year
		// without clearing the fields again.
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		thisYearTS = cal.getTimeInMillis();
		
		// The checks run in sequence and later matches overwrite earlier ones. On January 1, for
		// example, a timestamp from the evening before is first formatted as last year, then
		// replaced by the "yesterday" string because it lies between yesterdayTS and todayTS.
		if(ts < thisYearTS)
			result = lastYearFormat.format(ts);

		if(ts >= thisYearTS)
			result = thisYearFormat.format(ts);

		if(ts >= yesterdayTS && ts < todayTS)
			result = res.getString(R.string.yesterday);

		if(ts >= todayTS)
			result = res.getString(R.string.today);

		return result;
	}

	
	/**
	 * Takes one snapshot of every live thread with Thread.getAllStackTraces. It writes a header
	 * with the thread count and one formatted line per thread from its name, id and state, then
	 * logs the whole text in a single call. The stack traces themselves are not printed.
	 */
	public static void dumpThreads(Logger logger){
		StringBuffer buffer = new StringBuffer();
		
		Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		
		buffer.append(String.format("\n * * * * Threads [%d]* * * *\n", map.size()));
		for(Thread key : map.keySet()){
			buffer.append(String.format("",
					key.getName(), key.getId(), key.getState()));
		}
		logger.d(buffer.toString());
		
	}

	/**
	 * Picks the largest unit that keeps the value at one or more. The limits are 60 s, 3600 s,
	 * 86400 s, 604800 s (seven days) and 2592000 s (30 days), and integer division truncates. For
	 * example, 5000 gives 5000 / 3600 = 1 hour, and 90000 gives 1 day.
	 */
	public static String getLifeTimeString(int count, Context context){

		if(count < 60) return context.getString(R.string.timerSecond, count);
		if(count < 3600) return context.getString(R.string.timerMinute, count / 60);
		if(count < 86400) return context.getString(R.string.timerHour, count / 3600);
		if(count < 604800) return context.getString(R.string.timerDay, count / 86400);
		if(count < 2592000) return context.getString(R.string.timerWeek, count / 604800);

		return context.getString(R.string.timerMonth, count / 2592000);

	}

	/**
	 * Produces HH:MM:SS with zero padding to two digits. For example, 3725000 ms gives 3725 s,
	 * which is 1 h, 2 min and 5 s, so the result is "01:02:05". Hours are not capped, so 100 hours
	 * prints three digits, and leftover milliseconds are dropped.
	 */
	public static String msecToFormatedString(long msec){
		
		StringBuilder sb = new StringBuilder();
		long seconds = (msec / 1000);
		long hours = TimeUnit.SECONDS.toHours(seconds);
		long minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(hours); 
		// Takes away the whole hours and minutes already counted, leaving the seconds within the
		// current minute (0–59).
		seconds = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
		
		if(hours < 10) sb.append('0');
		sb.append(hours);
		sb.append(':');
		if(minutes < 10) sb.append('0');
		sb.append(minutes);
		sb.append(':');
		if(seconds < 10) sb.append('0');
		sb.append(seconds);
		
		return sb.toString();
	}

	/**
	 * Produces MM:SS. Minutes are not wrapped into hours, so 125 gives "02:05" and 3600 gives
	 * "60:00".
	 */
	public static String secToFormatedString(int time){
		
		StringBuilder sb = new StringBuilder();
		long minutes = TimeUnit.SECONDS.toMinutes(time);
		long seconds = time - TimeUnit.MINUTES.toSeconds(minutes);
		
		if(minutes < 10) sb.append('0');
		sb.append(minutes);
		sb.append(':');
		if(seconds < 10) sb.append('0');
		sb.append(seconds);
		
		return sb.toString();
	}

	/**
	 * Logs per-bucket received and sent byte totals for Wi-Fi and mobile networks over the last
	 * four days. It needs API 24 for NetworkStatsManager, and any failure is logged rather than
	 * thrown.
	 */
	@TargetApi(24)
	public static void printNetworkStat(){
		StringBuffer sb = new StringBuffer();
		
		long startTime;
		long endTime = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar();
		// The window starts at local midnight four days before now, so it covers that full day
		// plus the days since.
		cal.setTimeInMillis(endTime - TimeUnit.DAYS.toMillis(4));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		startTime = cal.getTimeInMillis();
		
		Map<String, Pair<Long, Long>> statistic = new LinkedHashMap<>();
		sb.append(String.format("\nNetwork stats from: %s to %s\n", fullDateFormat.format(new Date(startTime)), fullDateFormat.format(new Date(endTime))));
		
		try {
			
			// Both network types add into the same map, so buckets with the same formatted key are
			// summed across Wi-Fi and mobile. The LinkedHashMap keeps keys in the order they were
			// first seen.
			collectData(ConnectivityManager.TYPE_WIFI, statistic, startTime, endTime);
			collectData(ConnectivityManager.TYPE_MOBILE, statistic, startTime, endTime);
			
			for(Map.Entry<String, Pair<Long, Long>> entry : statistic.entrySet()){
				sb.append(String.format("", entry.getKey(), 
						readableFileSize(entry.getValue().first), readableFileSize(entry.getValue().second)));
			}

			log.d(sb.toString());
		
		} catch (SecurityException e){
			log.e("Can't obtain stats");
		} catch (Exception e){
			log.e("Can't obtain stats ", e);
		}
		
	}

	@TargetApi(24)
	private static void collectData(int networkType, Map<String, Pair<Long, Long>> statistic, long startTime, long endTime) throws RemoteException{

		NetworkStatsManager nsm = Application.getContext().getSystemService(NetworkStatsManager.class);
		NetworkStats networkStats = nsm.queryDetails(networkType, "", startTime, endTime);
		DateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
		
		while(networkStats.hasNextBucket()){
			// A fresh Bucket is filled on each pass because getNextBucket writes into the object
			// it is given.
			NetworkStats.Bucket bucket = new NetworkStats.Bucket();
			networkStats.getNextBucket(bucket);
			String key = formatter.format(new Date(bucket.getStartTimeStamp()));
			Pair<Long, Long> value = statistic.get(key);
			if(value == null){
				value = new Pair<Long, Long>(0L, 0L);
			}
			
			// androidx Pair has final fields, so the running totals are stored by putting a new
			// Pair under the key.
			statistic.put(key, new Pair<Long, Long>(value.first + bucket.getRxBytes(), value.second + bucket.getTxBytes()));
			
		}
	}

	
	/**
	 * A null ids list leaves the message and database untouched. A non-null list, even an empty
	 * one, marks the message as having attachments. Each id becomes an Attachment tied to the
	 * message's server id, and the list is written to chatDB and then set on the message.
	 */
	public static void addAttachments(List<String> ids, ChatMessage chatMessage, ChatDB chatDB) {

		if(ids != null){
			List<Attachment> attachments = new LinkedList<>();
			for(String id : ids){
				attachments.add(new Attachment(id, chatMessage.getServerId()));
			}
			chatMessage.setHasAttachments(true);
			chatDB.putAttachments(attachments);
			chatMessage.setAttachments(attachments);
		}
	}


	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application context
	 * rather than an Activity. Any failure, such as no app able to handle the URI, is only logged.
	 */
	public static void openUrl(String url) {
		Context context = Application.getContext();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			log.e("Can't open url", e);
		}
	}
	
	/**
	 * Returns null, not an empty list, both when text is null and when nothing matches. The list
	 * is created lazily on the first match, and each match is trimmed before it is added.
	 */
	public static List<String> getAllLinks(String text){
	    
		if(text == null) return null;
		
		List<String> list = null;
		Matcher matcher = URL_PATTERN.matcher(text);
		
		while (matcher.find()) {
			
			if(list == null) list = new LinkedList<>();
			
			list.add(matcher.group().trim());
		}

		return list;
	}

	/**
	 * The same as the five-argument form with no rotation.
	 */
	public static Pair resizeAndSaveBitmap(Bitmap bm, float scaleFactor, OutputStream outputStream, boolean doLog) throws IOException{

		return resizeAndSaveBitmap(bm, scaleFactor, outputStream, doLog, null);
	}

    /**
     * Scales bm by scaleFactor, optionally rotates it, writes it to outputStream as PNG and closes
     * the stream. It returns the scaled (width, height). For example, 1000x750 at 0.5 gives
     * 500x375.
     */
    public static Pair resizeAndSaveBitmap(Bitmap bm, float scaleFactor, OutputStream outputStream, boolean doLog, Integer rotation) throws IOException{

		float height = bm.getHeight();
		float width = bm.getWidth();
	
		int newHeight, newWidth;
	
		Matrix m = new Matrix();
		
		newHeight = (int) (height * scaleFactor);
		// Truncation can reach 0 for tiny images or factors, and Bitmap.createBitmap cannot
		// produce a zero-sized bitmap, so each side is at least 1.
		if(newHeight == 0) newHeight = 1;
		newWidth = (int) (width * scaleFactor);
		if(newWidth == 0) newWidth = 1;
	
		if(doLog) log.v("Image parsed. Original size: %dx%d After resize: %dx%d", (int)width, (int)height, newWidth, newHeight);
	
		// Scaling by newWidth / width rather than by scaleFactor makes the matrix land exactly on
		// the truncated integer sizes.
		m.postScale(newWidth / width, newHeight / height);

		// Rotation is applied after scaling, so with 90 or 270 degrees the saved image has its
		// sides swapped. The returned Pair still holds the pre-rotation width and height.
		if(rotation != null) m.postRotate(rotation);
		
		Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	
		// PNG is lossless and ignores the quality value. The stream is closed here, so callers
		// must not write to it afterwards.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		outputStream.close();

		return new Pair(newWidth, newHeight);
	}
	
	/**
	 * Returns a new filtered bitmap rotated by angle degrees about its origin. The source bitmap
	 * is left as it is and is not recycled.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
	                               matrix, true);
	}

	
	@SuppressLint("DefaultLocale")
	public static String getNameErrorString(String str, Context context){
	
		String result = null;
	
		if(str.length() < 1) result = context.getString(R.string.nickIsTooShort); else
		if(str.length() > 70) result = context.getString(R.string.nickIsTooLong);
		else if(!str.matches("")){
			result = context.getString(R.string.invalidNickname);
		} else if(str.startsWith(" ") || str.endsWith(" ")) {
			result = context.getString(R.string.invalidNicknameSpaces);
		} else {
			// start holds the index of a space whose predecessor was not a space, and any other
			// character resets it. A second space found while start is set means two adjacent
			// spaces, so "a  b" gets the two-spaces message. The last character is skipped because
			// trailing spaces were already rejected.
			int start = -1, end;
			for(int i = 0; i < str.length() - 1; i++){
				if(str.charAt(i) == ' '){
					if(start != -1){
						end = i;
						if(end - start == 1) {
							result = context.getString(R.string.invalidNicknameTwoSpaces);
							break;
						} 
					} else {
						start = i;
					}
				} else {
					start = -1;
				}
			}
		}
	
		return result;
	}

    /**
     * Treats the argument as JSON text, builds a FileInfo from it and checks the extension. Any
     * parse or construction error is logged and gives false.
     */
    public static boolean isImageFile(String path) {
        boolean result = false;
        try {
            path = path.replace("", "");
            JSONObject attachmentJson = new JSONObject(path);
            result = isImageFile(new FileInfo(attachmentJson, ""));
        } catch (Exception e) {
            log.e("Can't parse fileinfo", e);
        }

        return result;
    }


    /**
     * Decoding only the bounds reads the header without allocating pixels. BitmapFactory leaves
     * outWidth at -1 when the data is not a decodable image. The stream is not closed here.
     */
    public static boolean isImageFile(InputStream stream) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, opt);
        return opt.outWidth != -1;
    }

    /**
     * Opens the URI through the content resolver and checks the header as the stream overload
     * does. A URI that cannot be opened gives false.
     */
    public static boolean isImageFile(Uri uri){

	    boolean result = false;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(Application.getContext().getContentResolver().openInputStream(uri), null, opt);
            result = opt.outWidth != -1;
        } catch (FileNotFoundException e) {

        }
        return result;
    }

    /**
     * Checks the file's header through its absolute path. A missing or unreadable file also gives
     * outWidth -1, so it returns false.
     */
    public static boolean isImageFile(File file){

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        return opt.outWidth != -1;
    }


    /**
     * Judges by name only. The text after the last dot is lowercased and compared with imgExt, so
     * "photo.JPG" is true and a name with no dot is false.
     */
    public static boolean isImageFile(FileInfo fileInfo) {
        int i = fileInfo.NAME.lastIndexOf(".");
        boolean result = false;
        if(i != -1){
            String ext = fileInfo.NAME.substring(i + 1).toLowerCase();
            for(String ie : imgExt){
                if(ie.equals(ext)){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


	/**
	 * Deletes children before the directory itself, because File.delete fails on a non-empty
	 * directory. If listFiles returns null, for example for an unreadable directory, the method
	 * returns without trying to delete it. Failed deletions are not reported.
	 */
	public static void delete(File file){

		if (file.isDirectory()) {
            File [] files = file.listFiles();
            if(files == null) return;
            for(File f : files) {
                delete(f);
            }
        }
        file.delete();
	}
	/**
	 * Adds up file lengths recursively. A directory that cannot be listed, or a path that is not a
	 * directory, counts as 0.
	 */
	public static long folderSize(File directory) {

		long length = 0;
		File[] files = directory.listFiles();
		
		if(files == null) return 0;
		
	    for (File file : files)
	        if (file.isFile())
	            length += file.length();
	        else
	        	length += folderSize(file);
	    return length;
	}
	
	/**
	 * Empties the folder but keeps the folder itself, passing each entry to _clearFolder.
	 */
	public static void clearFolder(File file){
        File [] list = file.listFiles();
        if(list != null){
            for(File _file : list){
                _clearFolder(_file);
            }
        }
    }
	
	/**
	 * Deletes the entry's contents recursively and then the entry itself. For a plain file,
	 * listFiles returns null, so only the final delete runs.
	 */
	private static void _clearFolder(File file) {
        File[] files = file.listFiles();
        if(files != null){
            for (File f : files) {
                if (f.isDirectory()) {
                    _clearFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        file.delete(); // delete directory after clear it
    }

	/**
	 * True only for non-empty text in which every char is half of a surrogate pair, which means
	 * every code point lies outside the Basic Multilingual Plane. A single BMP character, even a
	 * symbol, makes the result false.
	 */
	public static boolean emodjiOnly(String text){
		
		if(text.length() == 0) return false;
		
		for(int i = 0; i < text.length(); i++){
			if(!Character.isSurrogate(text.charAt(i))) return false;
		}
		
		return true;
	}

	/**
	 * Dumps thread states into the log, then zips the files in the logger's directory into
	 * logs.zip under the app's external files dir. It returns that path, or null when nothing was
	 * added or an error occurred. Heap dump files are removed only after a successful zip.
	 */
	public static String createLogs(Context context) {

		dumpThreads(log);
		log.d("Creating logbundle file ...");
		long start = SystemClock.elapsedRealtime();

		File file, dir;
		dir = Logger.getInstanse().getLogDir();
		file = new File(context.getExternalFilesDir(null), "logs.zip");
		// Any earlier bundle is removed first, so each call produces a fresh archive.
		if (file.exists()) file.delete();
		ZipOutputStream zip;
		
		// Each file is copied in chunks of up to 50 KB through one reused array.
		byte data[] = new byte[50 * 1024];
		byte buffer[] = null; 
		boolean done = false;
		try {
			zip = new ZipOutputStream(new FileOutputStream(file));
			for (File _file : dir.listFiles()) {
				String name = _file.getName();
				// Files whose names end with the excluded suffix are not added, and done stays
				// false until at least one file is written.
				if (name.endsWith("")) continue;
				done = true;
				zip.putNextEntry(new ZipEntry(_file.getName()));
				FileInputStream inputStream = new FileInputStream(_file);
				while (true) {
					if (buffer == null) buffer = data;
					int n = inputStream.read(buffer);
					if (n <= 0) break;
					zip.write(buffer, 0, n);
					buffer = null;
				}
				zip.closeEntry();
				inputStream.close();
			}
			if(!done) return null;
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
		
		log.d("Logbundle %s created! Time: %d mSec", file.toString(), SystemClock.elapsedRealtime() - start);
		// Only names ending in .hprof are removed; the zipped log files stay in the directory.
		String [] files = dir.list();
		
		for(String f : files){
			if(f.endsWith(".hprof")){
				new File(dir, f).delete();
				log.v("File %s was removed", f);
				
			}
		}
		
		return file.toString();
	}

	/**
	 * Builds an SSLContext whose trust managers accept only the certificate loaded from the named
	 * asset. Any failure is logged and turned into a RuntimeException, so the method never returns
	 * null.
	 */
	public static SSLContext getSslContextForCertificateFile(Context context, String filename) {
		try {
			KeyStore keyStore = getKeyStore(context, filename);

			SSLContext sslContext = SSLContext.getInstance("SSL");

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
			
			return sslContext;
		} catch (Exception e) {
			log.e("Error during creating SslContext for certificate from assets", e);
		}
		throw new RuntimeException("Error during creating SslContext for certificate from assets");
	}

	/**
	 * Reads one certificate from the named asset and stores it in a new, empty KeyStore of the
	 * default type. On any exception the error is logged and the current value is returned, which
	 * is null if the failure came before the KeyStore was created.
	 */
	public static KeyStore getKeyStore(Context context, String filename) {

		KeyStore keyStore = null;

		try {
			AssetManager assetManager = context.getAssets();
			CertificateFactory cf = CertificateFactory.getInstance("");
			InputStream caInput = assetManager.open(filename);
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
			} finally {
				// The asset stream is closed even when certificate parsing throws.
				caInput.close();
			}

			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty store, which must happen before entries can be
			// set.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("", ca);

		} catch (Exception e) {
			log.e("Error during getting keystore", e);
		}
		return keyStore;
	}
	
	
	/**
	 * Access-ordered LinkedHashMap with a size cap. After each insertion that takes the size past
	 * maxEntries, the least recently accessed entry is removed. The initial capacity of maxEntries
	 * * 10 / 7 with load factor 0.7 keeps the table from resizing before the cap is reached; for
	 * example, 70 gives a capacity of 100 and a threshold of 70.
	 */
	public static Map createLRUMap(final int maxEntries) {
		return new LinkedHashMap(maxEntries * 10 / 7, 0.7f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > maxEntries;
			}
		};
	}


	/**
	 * Same as passing testForEmpty = true.
	 */
	public static String getPasswordError(String password){
		return getPasswordError(password, true);
	}

	/**
	 * Returns null when the password is accepted. With testForEmpty true, only an empty password
	 * gets the too-short message; with false, anything shorter than 6 characters gets it. A null
	 * password throws.
	 */
	public static String getPasswordError(String password, boolean testForEmpty){
		String result = null;
		Context context = Application.getContext();

		if(testForEmpty){
			if(password.length() == 0) result = context.getString(R.string.passwordIsTooShort);
		} else {
			if(password.length() < 6) result = context.getString(R.string.passwordIsTooShort);
		}

		return result;
	}

	/**
	 * Returns null when the login is accepted. Otherwise it returns the message for the first
	 * failure, checked in this order: length at least 3, length at most 25, the first pattern,
	 * then the second.
	 */
	public static String getLoginError(String login){

		String result = null;
		Context context = Application.getContext();

		if(login.length() < 3) result = context.getString(R.string.usernameIsTooShort); else
		if(login.length() > 25) result = context.getString(R.string.usernameIsTooLong); else
		if(!login.matches("")) result = context.getString(R.string.invalidLogin); else
		if(!login.matches("")) result = context.getString(R.string.invalidLogin2);

		return result;
	}

    /**
     * Overwrites dst with the bytes of src, using a 1 KB buffer. try-with-resources closes both
     * streams, even when a read or write throws.
     */
    public static void copy(String src, String dst) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {

			byte[] buf = new byte[1024];
			int len;

			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

		}
	}

	/**
	 * Orders the current chat first, then chats whose ids are in unreadedList before the rest. All
	 * other pairs compare as equal, so a stable sort keeps their existing order.
	 */
	public static Comparator<Chat> getChatComparator(final Collection<Integer> unreadedList, final int curentChatId){

		return (c1, c2) -> {
			
			if(c1.getChatId() == curentChatId) return -1;
			if(c2.getChatId() == curentChatId) return 1;
			
			if(unreadedList.contains(c1.getChatId()) && !unreadedList.contains(c2.getChatId())) return -1;
			if(!unreadedList.contains(c1.getChatId()) && unreadedList.contains(c2.getChatId())) return 1;
			
			return 0;
		};
	}

    /**
     * Capitalizes manufacturer and model and avoids repeating the maker. For example, maker "abc"
     * with model "abc one" gives "Abc one", and with model "x1" gives "Abc X1".
     */
    public static String getDeviceName(){
		String deviceManufacturer = capitalize(Build.MANUFACTURER);
		String deviceModel = capitalize(Build.MODEL);
		return deviceModel.startsWith(deviceManufacturer) ? deviceModel : deviceManufacturer + " " + deviceModel;
	}

	/**
	 * Returns "" for null or empty input. Only the first char is uppercased and the rest is left
	 * as it is.
	 */
	public static String capitalize(String s) {

		if (s == null || s.length() == 0)
			return "";

		char first = s.charAt(0);
		if (Character.isUpperCase(first))
			return s;
		else
			return Character.toUpperCase(first) + s.substring(1);
	} 
	
	
    /**
     * Sets the enabled state on parent and every descendant. The parent itself is always changed.
     * A child whose id is in ignoreIds keeps its own state, but its descendants are still visited
     * and changed.
     */
    public static void setViewState(boolean enabled, ViewGroup parent, int... ignoreIds){
        parent.setEnabled(enabled); 
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            boolean ignored = false;
            for(int id : ignoreIds){
                if(child.getId() == id) {
                    ignored = true;
                    break;
                }
            }
            
            if(!ignored) child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
            	setViewState(enabled, (ViewGroup) child, ignoreIds);
            }
        }
    }

    /**
     * Unboxes each element, so a null entry throws. The order follows the collection's iteration.
     */
    public static JSONArray intListToJson(Collection<Integer> list){
		JSONArray jsonArray = new JSONArray();
		for(Integer id: list){
			jsonArray.put(id.intValue());
		}

		return jsonArray;
	}

	public static JSONArray longListToJson(Collection<Long> list){
		JSONArray jsonArray = new JSONArray();
		for(Long id: list){
			jsonArray.put(id.longValue());
		}

		return jsonArray;
	}

	/**
	 * optLong gives 0 for entries that are missing or not numbers, so bad entries become 0 instead
	 * of throwing.
	 */
	public static List<Long> jsonToLongList(JSONArray list){
		List<Long> result;

		result = new LinkedList<>();
		for(int i = 0; i < list.length(); i++){
			result.add(list.optLong(i));
		}

		return result;
	}

	/**
	 * Splits on commas and expands each token in turn, keeping duplicates and input order. When
	 * the first pattern accepts a token, it is split on '-' and every integer from the first part
	 * to the second, inclusive, is added; parts 5 and 7 add 5, 6 and 7. A token accepted only by
	 * the second pattern is added as one number, and any other token is skipped.
	 */
	public static List<Integer> parseIdsString(String str){

		List<Integer> result = new LinkedList<>();
		String [] ids = str.split(",");

		for(String id : ids){
			if(id.matches("")){
				String [] range = id.split("-");
				int start = Integer.parseInt(range[0]);
				int end = Integer.parseInt(range[1]);
				for(int i = start; i <= end; i++){
					result.add(i);
				}
			} else if(id.matches("")){
				result.add(Integer.parseInt(id));
			}

		}

		return result;
	}

	/**
	 * As with jsonToLongList, optInt turns non-numeric entries into 0.
	 */
	public static List<Integer> jsonToIntList(JSONArray list){
		List<Integer> result;

		result = new LinkedList<>();
		for(int i = 0; i < list.length(); i++){
			result.add(list.optInt(i));
		}

		return result;
	}

	/**
	 * digitGroups is floor(log base 1024 of size) and picks the unit from the dataSizeUnits
	 * resource array. The value is shown with at most one decimal. For example, 1536 gives
	 * digitGroups 1 and "1.5 " followed by units[1]. Sizes of 0 or less give "0".
	 */
	public static String readableFileSize(long size){

		if(size <= 0) return "0";

		Context context = Application.getContext();
		final String[] units = context.getResources().getStringArray(R.array.dataSizeUnits);
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return String.format("%s %s", new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)), units[digitGroups]);
	}

	/**
	 * Each pair of hex characters becomes one byte, with the high nibble first; "0AFF" gives
	 * {0x0A, 0xFF}. An odd-length string throws StringIndexOutOfBoundsException when the last
	 * character's partner is read.
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
								 + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Writes upper-case hex, two characters per byte, so {0x0A, 0xFF} gives "0AFF". A null array
	 * gives the literal text "null".
	 */
	public static String bytesToHex(byte[] bytes) {
		if(bytes == null) return "null";
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2 + 0] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Little-endian: bytes[0] is the least significant byte. Only indexes 0–7 are read, and a
	 * shorter array throws. The sign bits of bytes[7] are shifted out by << 56, and the lower
	 * bytes are masked with 0xff so their sign does not spread.
	 */
	public static long bytesToLong(byte[] bytes){

		return ((long) bytes[7] << 56) |
				((long) bytes[6] & 0xff) << 48 |
				((long) bytes[5] & 0xff) << 40 |
				((long) bytes[4] & 0xff) << 32 |
				((long) bytes[3] & 0xff) << 24 |
				((long) bytes[2] & 0xff) << 16 |
				((long) bytes[1] & 0xff) << 8 |
				(bytes[0] & 0xff);
	}

	/**
	 * The inverse of bytesToLong. The low byte is written first, so 0x0102 gives {0x02, 0x01, 0,
	 * 0, 0, 0, 0, 0}.
	 */
	public static byte[] longToBytes(long value){

		byte [] result = new byte[8];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte)value;
			value >>>= 8;
		}

		return result;
	}

	/**
	 * Not random: fills a new array of len bytes with value.
	 */
	public static byte[] getRandomData(int len, byte value){
		byte[] buffer = new byte[len];

		for(int i = 0; i < len; i++) buffer[i] = value;
		return buffer;
	}

	/**
	 * Fills len bytes from SecureRandom; nextInt(256) returns 0–255, which the cast maps onto the
	 * full signed byte range.
	 */
	public static byte[] getRandomData(int len){

		byte[] buffer = new byte[len];
		Random rnd = new SecureRandom();

		for(int i = 0; i < len; i++)
			buffer[i] = (byte)rnd.nextInt(256);
		return buffer;
	}

	public static String toBase64(byte[] buffer){
		// Base64.DEFAULT wraps output into lines, and removing every newline gives one continuous
		// string.
		return Base64.encodeToString(buffer, Base64.DEFAULT).replaceAll("\n", "");
	}

	public static byte[] fromBase64(String text){
		return Base64.decode(text, Base64.DEFAULT);
	}

	/**
	 * Makes a 32-byte key from the UTF-8 passkey, cutting longer input and padding shorter input
	 * with the bytes 0, 1, 2 and so on. For example, "abc" becomes its 3 bytes followed by 0–28.
	 * The 16-byte vector is bytes 3–18 of that key.
	 */
	public static Pair<byte[], byte[]> getKeyAndVector(String passkey){

		byte[] key, vector;

		key = passkey.getBytes(StandardCharsets.UTF_8);
		if(key.length > 32){
			key = Arrays.copyOf(key, 32);
		} else if(key.length < 32){
			int addLen = 32 - key.length;
			byte[] addKey = new byte[addLen];

			for(int i = 0; i < addLen; i++)
				addKey[i] = (byte)i;
			key = Utils.concatenate(key, addKey);
		}

		vector = Arrays.copyOfRange(key, 3, 19);

		return new Pair<>(key, vector);


	}

	/**
	 * Returns a new array holding all of a followed by all of b; neither input is changed.
	 */
	public static byte[] concatenate(byte[] a, byte[] b) {
		int aLen = a.length, bLen = b.length;
		byte[] c= new byte[aLen+bLen];

		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);

		return c;
	}

	/**
	 * Derives a 32-byte key with libsodium's crypto_pwhash and returns it as 64 upper-case hex
	 * characters, or "ERROR" if libsodium reports a non-zero status. The same login and password
	 * always give the same result, because the salt is derived from the login alone.
	 */
	public static String calcPasskey(String login, String password){

        String result;
        Sodium sodium = new SodiumAndroid();

        // The salt is the first 16 bytes of SHA-256 over a fixed prefix string joined to the
        // login.
        byte[] salt = Arrays.copyOf(DigestUtils.getSha256Digest().digest(("dorreren" + login).getBytes(Charset.forName("utf-8"))), 16);

		byte[] bufferPassword = calcPasskeyInternal(login, password);

		byte[] key = new byte[32];

		// Parameters: 3 passes, 128 MiB of memory and the Argon2i 1.3 algorithm, writing
		// key.length bytes into key.
		int status = sodium.crypto_pwhash(key, key.length, bufferPassword, bufferPassword.length, salt, 3,
                new NativeLong(128 * 1024 * 1024), PwHash.Alg.PWHASH_ALG_ARGON2I13.getValue());
		if(status != 0){
			log.e("crypto_pwhash returned %d", status);
            result = "ERROR";
        } else {
            result = bytesToHex(key);
        }
		return result;
	}

	/**
	 * Computes SHA-256(login || SHA-256(login || password)) over UTF-8 bytes, with each builder
	 * sized to the combined length of its parts. It returns null if the encoding is unavailable.
	 */
	private static byte[] calcPasskeyInternal(String login, String password){
		byte[] result = null;

		try{

			byte [] pl1 = login.getBytes("utf-8");
			byte [] pl2 = password.getBytes("utf-8");

			BinaryBuilder builder = new BinaryBuilder(pl1.length + pl2.length);

			builder.add(pl1).add(pl2);
			byte [] temp = DigestUtils.getSha256Digest().digest(builder.getArray());

			builder = new BinaryBuilder(pl1.length + temp.length);
			builder.add(pl1).add(temp);
			result = DigestUtils.getSha256Digest().digest(builder.getArray());

		} catch(UnsupportedEncodingException e){
			log.e("Can't calculate passkey");
		}

		return result;
	}


	/**
	 * Digests the whole buffer with the MessageDigest algorithm named in getInstance. It returns
	 * null and prints the trace if that algorithm is not available.
	 */
	public final static byte[] md5(byte[] buffer) {

		byte[] result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("");
			digest.update(buffer);
			result = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Picks one of three word forms from the last two digits: endings[0] for 1, 21, 101;
     * endings[1] for 2–4, 22–24; endings[2] for 0, 5–20, 25–30, 111–119 and so on. For example,
     * 112 reduces to 12, which is in 11–19, so it gives endings[2].
     */
    public static String getNumEnding(int number, String[] endings){
        String ending;

        number = number % 100;
        if (number>=11 && number<=19) {
            ending = endings[2];
        }
        else {
            int i = number % 10;
            switch (i)
            {
                case (1): ending = endings[0]; break;
                case (2):
                case (3):
                case (4): ending = endings[1]; break;
                default: ending=endings[2];
            }
        }
        return ending;
    }


    /* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts. MEDIA_MOUNTED_READ_ONLY and every other state give false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public static String getMimeType(String filename){

		MimeTypeMap mime = MimeTypeMap.getSingleton();

		String extension = FilenameUtils.getExtension(filename);
		String result = null;

		if(extension != null){
			result = mime.getMimeTypeFromExtension(extension.toLowerCase());
		}

		return result == null ? "*/*" : result;
	}

	/**
	 * Builds the dialog with the given key and trust parameters and shows it through the
	 * activity's support fragment manager.
	 */
	public static void showEddsaKey(boolean my, MainActivity activity, String userName, byte[] key, byte[] crtSign, int toUid, boolean autoClose) {
		EddsaDialog dialog = new EddsaDialog(my, userName, key, crtSign, toUid, autoClose);
		dialog.show(activity.getSupportFragmentManager(), "");
	}

	/**
	 * Shows a public key as grouped hex so the user can copy it or paste another copy to compare.
	 * Unless autoClose is set, it offers a trust button that signs crtSign and sends the result
	 * for toUid. The dialog dismisses itself whenever it is paused.
	 */
	public static class EddsaDialog extends DialogFragment {

		private boolean my;
		private byte[] key;
		private String name;
		private byte[] crtSign;
		private int toUid;
		private boolean autoClose;

		private InputMethodManager imm;

		/**
		 * Fragments need a public no-argument constructor so the framework can recreate them.
		 */
		public EddsaDialog(){

		}

		public EddsaDialog(boolean my, String name, byte[] key, byte[] crtSign, int toUid, boolean autoClose){
			super();
			this.my = my;
			this.key = key;
			this.name = name;
			this.crtSign = crtSign;
			this.toUid = toUid;
			this.autoClose = autoClose;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.frg_publickey, container, false);
			
			TextView descr, descr2, descr3, hexkey;
			Button copy, cancel, trust;
			final EditText editText;
			final TextView result;

			descr = view.findViewById(R.id.descr);
			descr2 = view.findViewById(R.id.descr2);
			descr3 = view.findViewById(R.id.descr3);
			hexkey = view.findViewById(R.id.hexKey);
			copy = view.findViewById(R.id.copyBtn);
			result = view.findViewById(R.id.result);
			editText = view.findViewById(R.id.keyText);
			cancel = view.findViewById(R.id.cancel);
			trust = view.findViewById(R.id.trust);

			byte[] csum = DigestUtils.getSha1Digest().digest(key);
			byte[] finalKey = Arrays.copyOf(csum, 4);
			finalKey = Utils.concatenate(key, finalKey);
			
			final FragmentActivity fragmentActivity = getActivity();
			imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// shortKey is the plain upper-case hex of the key, two characters per byte.
			final String shortKey = Utils.bytesToHex(key);
			final StringBuffer keyFormated = new StringBuffer();
			// Group the hex key by bytes: 8 bytes per line, extra gap after every 4 bytes
			for(int i = 0; i < shortKey.length(); i += 2){

				keyFormated.append(shortKey.substring(i, i + 2));
				// For an 8-byte key this gives "01 02 03 04  05 06 07 08". A newline follows every
				// eighth byte except the last byte, a double space follows every fourth, and a
				// single space follows the others.
				if((i + 2) % 16 == 0){
					if(i != shortKey.length() - 2) keyFormated.append("\n");
				} else if((i + 2) % 8 == 0)
					keyFormated.append("  ");
				else
					keyFormated.append(" ");

			}
			
			editText.addTextChangedListener(new TextWatcher() {
				
				@SuppressLint("DefaultLocale")
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Spaces and newlines are removed from both the typed text and the formatted
					// key, so only the hex digits are compared. The comparison is case-sensitive
					// against the upper-case key.
					String key = s.toString().replace(" ", "").replace("\n", "");
					
					setKeyValid(key.equals(keyFormated.toString().replace(" ", "").replace("\n", "")));

					// setKeyValid has just made the result visible, so clearing the field hides it
					// again and no verdict shows on empty input.
					if(key.isEmpty())
						result.setVisibility(View.GONE);
				}
				
				private void setKeyValid(boolean valid){
					// Green comes from the theme's dorrerenGreen attribute and red from the
					// platform holo_red_dark color.
					result.setTextColor(valid ? Utils.getColorFromAttr(fragmentActivity, R.attr.dorrerenGreen) : 
						fragmentActivity.getResources().getColor(android.R.color.holo_red_dark));
					result.setText(valid ? R.string.keyIsValid : R.string.keyIsNotValid);
					result.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			hexkey.setText(keyFormated.toString());
			
			copy.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					
					ClipboardManager clipboard = (ClipboardManager) 
							Application.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					// Copies the grouped form, with its spaces and newlines, matching what the hex
					// view shows.
					clipboard.setText(keyFormated.toString());
					Toast.makeText(fragmentActivity, R.string.textCopied, Toast.LENGTH_SHORT).show();
				}
			});
			
			// Each description string is formatted with the user's name and rendered as HTML.
			descr.setText(Html.fromHtml(fragmentActivity.getString(R.string.keyDescrNew, name)));
			descr2.setText(Html.fromHtml(fragmentActivity.getString(R.string.keyDescrNew2, name)));
			descr3.setText(Html.fromHtml(fragmentActivity.getString(R.string.keyDescrNew3, name)));

			// With autoClose the trust action is hidden, leaving only copy, compare and cancel.
			if(autoClose) trust.setVisibility(View.GONE);

			trust.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Signs crtSign with the local private EdDSA key and passes the Base64
					// signature to ChatService.trustUser for toUid. It then hides the keyboard and
					// dismisses, allowing state loss so the dismiss also works after state has
					// been saved.
					RsaUtils cryptUtils = RsaUtils.getInstance(Application.getContext());
					byte[] privateKey = cryptUtils.getPrivateEdDSAKey(null);
					byte[] sign = cryptUtils.signData(crtSign, privateKey);
					ChatService.getInstance().trustUser(toUid, Utils.toBase64(sign));
					hideKeyboard(editText);
					dismissAllowingStateLoss();
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard(editText);
					dismissAllowingStateLoss();
				}
			});
			
			return view;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		/**
		 * Does nothing when the fragment is detached from its activity or no view is given.
		 */
		private void hideKeyboard(View view) {
			Context context = getActivity();
			if (context != null && view != null) {
				InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
		}		

		/**
		 * Dismissing on pause means the dialog never survives the user leaving the screen.
		 */
		@Override
		public void onPause() {
			
			super.onPause();
			
			dismiss();
		}
		
	}


	/**
	 * Returns steps + 1 evenly spaced integers from x to y inclusive, using integer division; x =
	 * 0, y = 10, steps = 4 gives 0, 2, 5, 7, 10. With steps below 2 it returns just [x, y].
	 */
	private static List interpolate(int x, int y, int steps){
		List<Integer> result = new LinkedList<>();
		
		if(steps < 2){
			result.add(x);
			result.add(y);
			return result;
		}
		
		for(int i = 0; i <= steps; i++){
			result.add(i, (y - x) * i / steps + x);
		}
		return result;
	}

	/**
	 * Stretches sources to about expectedSize values. When step rounds below 2, the list is copied
	 * and padded with its last value. Otherwise each adjacent pair is interpolated into step
	 * values and the last element repeats to fill the rest. For example, [0, 10] to 6 gives step
	 * 3, then 0, 5, 10 followed by 10, 10, 10.
	 */
	private static List normalizeSmallArray(List sources, int expectedSize){
		List result = new LinkedList();
		int step = Math.round((float)expectedSize / sources.size());
		
		if(step < 2){
			result.addAll(sources);
			int f = expectedSize - sources.size();
			int lastValue = (Integer) sources.get(sources.size() - 1);
			for(int i = 0; i < f; i++)
				result.add(lastValue);
			return result;
		}
		
		for(int i = 0; i < sources.size(); i++){
			if(i + 1 == sources.size())	result.addAll(interpolate((Integer) sources.get(i), (Integer) sources.get(i), expectedSize - result.size() - 1));
			else result.addAll(interpolate((Integer) sources.get(i), (Integer) sources.get(i + 1), step - 1));
		}
			
		return result;
		
	}

	/**
	 * The file length divided by multipler, clamped to [minSize, maxSize]. For example, max 8192,
	 * min 1024, length 100000 and multipler 10 give 10000, which is clamped to 8192. A multipler
	 * of 0 throws ArithmeticException.
	 */
	public static int calcBufferSize(int maxSize, int minSize, long fileLength, final int multipler) {

		int result = (int) (fileLength / multipler);

		if (result < minSize)
			result = minSize;
		else if (result > maxSize)
			result = maxSize;

		return result;
	}

	/**
	 * Longer input returns a subList view backed by peakData, so changes show through both lists.
	 * Shorter input is stretched by normalizeSmallArray, and an exact match returns the same list.
	 */
	public static List normalizePeakData(List peakData, int expectedSize){
		if(peakData.size() > expectedSize)
			return peakData.subList(0, expectedSize);
		
		if(peakData.size() < expectedSize)
			return normalizeSmallArray(peakData, expectedSize);

		return peakData;
	}

	/**
	 * Appends (1), (2) and so on before the extension until the name is free, so "photo.jpg"
	 * becomes "photo(1).jpg" and "notes" becomes "notes(1)". The base name and extension are taken
	 * once from the original name, so suffixes replace each other instead of piling up.
	 */
	public static File getNonExistenFilename(File dst) {
		int i = 1;
		String ext = null, oldName = null;
		while(dst.exists()){
			int ipos = dst.getName().lastIndexOf('.');
			if(ipos < 0) {
				if(oldName == null) oldName = dst.getName();
				dst = new File(dst.getParent(), oldName + "(" + i + ")");
				i++;
			} else {

				if(oldName == null){
					ext = dst.getName().substring(ipos + 1);
					oldName = dst.getName().substring(0, ipos);
				}
				dst = new File(dst.getParent(), oldName + "(" + i + ")" + "." + ext);
				i++;
			}
		}
		return dst;
	}

	/**
	 * Synchronized on the class so two moves in this process cannot pick the same free name
	 * between the existence check and the move.
	 */
	public static synchronized File moveToNonExistentFilename(File src, File dst) throws IOException {
		dst = getNonExistenFilename(dst);
		FileUtils.moveFile(src, dst);
		return dst;
	}

	/**
	 * Empties the directory tree recursively but leaves the subdirectories themselves in place. It
	 * returns true if any entry was found, whether or not the deletions succeeded.
	 */
	public static boolean deleteDirContent(File dirPath){

		boolean isDelete = false;
		File[] list = dirPath.listFiles();
		if(list != null) {
			for (File f : list) {
				if (f.isDirectory())
					deleteDirContent(f);
				else
					f.delete();
				isDelete = true;
			}
		}
		return isDelete;
	}

	/**
	 * Returns the lowercased text after the last dot, so "A.TAR.GZ" gives "gz". It returns null
	 * when there is no dot or the dot is the last character.
	 */
	public static String getFileExtension(String filename) {
		int dotPos = filename.lastIndexOf('.');
		String result = null;
		if(dotPos != -1 && dotPos != filename.length() - 1){
			result = filename.substring(dotPos + 1).toLowerCase();
		}
		return result;
	}

	/**
	 * Returns 0 when the EXIF header cannot be read.
	 */
	public static int getRotationAngle(File orgFile) {

		try {
			ExifInterface exifInterface = new ExifInterface(orgFile);
			return getRotationAngle(exifInterface);
		} catch (IOException e) {
			log.e("Can't read EXIF header", e);
		}

		return 0;
	}


	/**
	 * The stream is always closed, even when reading EXIF fails, so callers must not reuse it.
	 */
	public static int getRotationAngle(InputStream inputStream){

		int result = 0;

		try {
			ExifInterface exifInterface = new ExifInterface(inputStream);
			result = getRotationAngle(exifInterface);
		} catch (IOException e) {
			log.e("Can't read EXIF header", e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Only the three pure rotation tags map to angles. Flipped, transposed, normal and missing
	 * orientations all give 0.
	 */
	private static int getRotationAngle(ExifInterface exifInterface){

		int result;

		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			default:
				result = 0;
		}

		return result;
	}

	/**
	 * Decodes the whole image at full size, then scales both sides by newWidth / orgWidth. For
	 * example, orgWidth 4000 to 2500 gives a factor of 0.625, so a height of 3000 becomes 1875.
	 * orgWidth should be the decoded width for the target width to come out exact.
	 */
	public static Bitmap resizeBitmap(String filename, int newWidth, int orgWidth, boolean isUri) throws FileNotFoundException {

		float scaleFactor = (float) newWidth / orgWidth;
		Bitmap orgBitmap;
		if(isUri){
			orgBitmap = BitmapFactory.decodeStream(Application.getContext().getContentResolver().openInputStream(Uri.parse(filename)));
		} else {
			orgBitmap = BitmapFactory.decodeFile(filename);
		}
		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(orgBitmap, (int) (orgBitmap.getWidth() * scaleFactor),
				(int) (orgBitmap.getHeight() * scaleFactor), true);

		log.i("Image %s resized: %dx%d -> %dx%d", filename, orgBitmap.getWidth(), orgBitmap.getHeight(), resizedBitmap.getWidth(), resizedBitmap.getHeight());
		return resizedBitmap;
	}

	/**
	 * Reads only the bounds first to get the width, then loads the image. quality 1 caps the width
	 * at 2500 and quality 2 at 1500, and any other value keeps the full size. Finally the EXIF
	 * orientation is applied, so the result is upright but may be a smaller copy.
	 */
	public static Bitmap rotateBitmap(String filename, int quality, boolean isUri) throws FileNotFoundException {

		Bitmap rotateBitmap;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		int orgWidth;

		if (isUri) {
			BitmapFactory.decodeStream(Application.getContext().getContentResolver().openInputStream(Uri.parse(filename)), null, bitmapOptions);
		} else {
			BitmapFactory.decodeFile(filename, bitmapOptions);
		}
		orgWidth = bitmapOptions.outWidth;

		// Images already within the cap are decoded directly instead of being scaled.
		if (quality == 1 && orgWidth > 2500) {
			rotateBitmap = resizeBitmap(filename, 2500, orgWidth, isUri);
		} else if (quality == 2 && orgWidth > 1500) {
			rotateBitmap = resizeBitmap(filename, 1500, orgWidth, isUri);
		} else {
			if (isUri) {
				rotateBitmap = BitmapFactory.decodeStream(Application.getContext().getContentResolver().openInputStream(Uri.parse(filename)));
			} else {
				rotateBitmap = BitmapFactory.decodeFile(filename);
			}
		}

		// A URI is opened again for EXIF because the earlier streams have already been consumed by
		// decoding. If the header cannot be read, the unrotated bitmap is returned.
		try {
			ExifInterface exifInterface;
			if (isUri) {
				exifInterface = new ExifInterface(Application.getContext().getContentResolver().openInputStream(Uri.parse(filename)));
			} else {
				exifInterface = new ExifInterface(filename);
			}

			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			// Only the rotation tags are applied; flip orientations are logged but leave the
			// bitmap as decoded.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateBitmap = rotateImage(rotateBitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateBitmap = rotateImage(rotateBitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateBitmap = rotateImage(rotateBitmap, 270);
					break;
			}

			log.d("Exif data: orientation=%d isFlipped: %b getRotationDegrees: %d",
					orientation, exifInterface.isFlipped(), exifInterface.getRotationDegrees());
		} catch (IOException e) {
			log.e("Can't read EXIF header", e);
		}

		return rotateBitmap;
	}
	
	
	/**
	 * Derives the device GUID from ANDROID_ID and stores it on first use
	 * @return device GUID
	 */
	public static String getGuid(){
		
		// The settings store the GUID as Base64 and callers receive its hex form. It is computed
		// only when nothing has been stored yet.
		String result = AppSettings.getInstance().getGuid();
		
		if(result == null){
			String androidID;

			androidID = Settings.Secure.getString(Application.getContext().
					getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// The hash of ANDROID_ID is joined with a hash of that hash, so the stored value is
			// twice the digest length.
			byte md5Data[] = md5(androidID.getBytes());
			result = Utils.toBase64(concatenate(md5Data, md5(md5Data)));

			AppSettings.getInstance().setGuid(result);
		}
		
		return Utils.bytesToHex(Base64.decode(result, Base64.DEFAULT));
	}

	public static int dpToPx(Context context, int sizeInDp) {
		
	    // density is the scale factor from dp to pixels, and the product is truncated. For
	    // example, 10 dp at density 2.625 gives 26 px.
	    final float scale = context.getResources().getDisplayMetrics().density;
	
	    return (int) (sizeInDp * scale);
	}

	/**
	 * Resolves the theme attribute, following references, and returns its data field. A missing
	 * attribute leaves data at TypedValue's initial value.
	 */
	public static int getColorFromAttr(Activity activity, @AttrRes int id){
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(id, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Requires the view's context to be the Activity itself; any other context type throws
	 * ClassCastException.
	 */
	public static int getColorFromAttr(View view, @AttrRes int id){
		return getColorFromAttr((Activity) view.getContext(), id);
	}

	public static boolean getBooleanFromAttr(Activity activity, @AttrRes int id){
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(id, typedValue, true);
		// True only when the resolved data has every bit set; a false or unresolved attribute
		// gives false.
		return typedValue.data == 0xffffffff;
	}

	/**
	 * Keyed by boxed int color values; each of the eight entries points to one chat_color theme
	 * attribute.
	 */
	private static final Map colorToAttr = new HashedMap();

	static {
		colorToAttr.put(-1417644, R.attr.chat_color_0);
		colorToAttr.put(-620989, R.attr.chat_color_1);
		colorToAttr.put(-1528777, R.attr.chat_color_2);
		colorToAttr.put(-16733612, R.attr.chat_color_3);
		colorToAttr.put(-13718881, R.attr.chat_color_4);
		colorToAttr.put(-11959871, R.attr.chat_color_5);
		colorToAttr.put(-8233292, R.attr.chat_color_6);
        colorToAttr.put(-1608547, R.attr.chat_color_7);

    }

	public static int getThemedColor(View view, int defaultColor){
        return  getThemedColor((Activity) view.getContext(), defaultColor);
    }

	/**
	 * Returns the themed value for one of the eight known colors. Any other input is logged and
	 * gets the fixed fallback color rather than defaultColor.
	 */
	public static int getThemedColor(Activity activity, int defaultColor){
		Integer color = (Integer) colorToAttr.get(defaultColor);
		if(color != null){
			return getColorFromAttr(activity, color);
		} else {
			log.w("Unknown color");
			return -7829368;
        }
    }
}
