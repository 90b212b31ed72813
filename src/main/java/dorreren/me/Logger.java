/*
 * Writes app log messages to logcat, to rotating files in the app's private storage, or both,
 * through one process-wide instance. init must run first: until then getInstanse returns null, and
 * init creates the log directory if absent and opens a FileHandler. Every public level method
 * funnels into logMsg, which builds a "[Class.method]" tag from the stack, applies format
 * arguments when any are given, and sends the text to each enabled output. Both outputs start
 * switched off, so nothing is written until enableLogCatLogging or enableFileLogging turns one on.
 */
package dorreren.me;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {
    private static Logger instanse;
    public static Logger getInstanse() {
        return instanse;
    }

    private FileHandler fh;
    private File dir;
    private Context context;
    private String tag, pid;
    /**
     * Boxed so null can mean unknown: buildTag adds an ON/OFF prefix only when a state has been
     * set.
     */
    private Boolean screenState;
    private boolean writeToFile = false;
    private boolean writeToLogCat = false;
    private boolean useTagLogging = true;

    /**
     * Month-day time with milliseconds and no year, used only for file entries; logcat stamps its
     * own time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private final String LOGFILE_NAME = "logfile.log";

    /**
     * Renders the full printStackTrace output, causes included, into a String; a null Throwable
     * yields an empty string.
     */
    public static String getStackTraceString(Throwable e) {
        if (e == null) return "";
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        printWriter.flush();
        return result.toString();
    }

    /**
     * The new instance is published before setup finishes, so the logging calls made inside init
     * already go through it.
     */
    public static void init(Context ctx) {
        instanse = new Logger();
        instanse.pid = Integer.toString(android.os.Process.myPid());
        instanse.context = ctx;
        instanse.dir = new File(ctx.getFilesDir(), "app_logs_dir");
        if (!instanse.dir.exists()) {
            if (instanse.dir.mkdir()) {
                instanse.d(" * * * Log directory created! * * * ");
            } else {
                instanse.e("Can't create log directory!");
            }
        } else {
            File[] files;
            files = instanse.dir.listFiles();
            if (files.length == 0) {
                instanse.d(" * * * Log dir is empty: * * * ");
            } else {
                instanse.d(" * * * Log files: * * * ");
                for (File f: files) {
                    instanse.d("File %s : size %d", f.getName(), f.length());
                }
                instanse.d(" * * * * * * * * * * * * * * * ");
            }
        }

        try {
            // The pattern has no %g, so with a count of 5 java.util.logging appends a generation
            // number: up to five files of at most 1048576 bytes (1 MiB) each, rotating when full,
            // and true appends to existing files across restarts. On IOException fh stays null and
            // file output stays off.
            instanse.fh = new FileHandler(instanse.dir + "/logfile.txt", 1048576, 5, true);
            Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord logRecord) {
                    return logRecord.getMessage();
                }
            };
            instanse.fh.setFormatter(formatter);
        } catch (IOException e) {
            e.printStackTrace();
        }
        instanse.i("Logger created! ");
    }

    private Logger() {}

    public void printCaller() {
        // Depth 4 counts from the getStackTrace frame: printCallerInternal, then printCaller, then
        // the method that called printCaller (the callee, at depth-1) and its own caller at depth.
        printCallerInternal(false, 4);
    }

    public void printCaller(boolean withThread) {
        printCallerInternal(withThread, 4);
    }

    private void printCallerInternal(boolean withThread, int depth) {
        try {
            StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
            StackTraceElement callee = null, caller = null;
            String calleeName;

            // If no getStackTrace frame is found, callee stays null; the resulting exception, like
            // an index past the end of the trace, is caught below and reported through e.
            for (int i = 0; i < traceElements.length; i++) {
                // Skip to getStackTrace method
                if (!traceElements[i].getMethodName().equals("getStackTrace"))
                    continue;
                // get callee and caller
                callee = traceElements[i + depth - 1];
                caller = traceElements[i + depth];
                break;
            }
            String tmp = callee.getClassName();
            // Keeps only the simple class name, so class a.b.LoginFragment with method login
            // becomes LoginFragment.login.
            calleeName = tmp.substring(tmp.lastIndexOf(".") + 1) + '.' + callee.getMethodName();

            // Because this method calls logMsg directly, the tag's fixed index 3 lands on
            // printCaller, so the tag names Logger.printCaller while the message names the real
            // callee.
            if (withThread)
                logMsg(Log.INFO, "%s called by %s thread %s", null, calleeName, caller.toString(), Thread.currentThread().getName());
            else
                logMsg(Log.INFO, "%s called by %s", null, calleeName, caller.toString());

        } catch (Throwable t) {
            e("Can't print caller!!", t);
        }
    }

    private String buildTag() {
        StringBuilder builder = new StringBuilder();

        builder.append('[');
        // Fixed index 3 skips buildTag, logMsg and one public level method; a Throwable's trace
        // starts at buildTag on every VM, where Thread.getStackTrace adds a varying number of
        // platform frames. Adding another wrapper layer shifts the result to the wrong frame.
        StackTraceElement caller = new Throwable().getStackTrace()[3];

        String[] tmp = caller.getClassName().split("\\.");
        String callerName = tmp[tmp.length - 1];
        // With state true the tag reads, for example, [ON| LoginFragment.login]; with null there
        // is no prefix.
        if (screenState != null) {
            builder.append(screenState ? "ON| " : "OFF| ");
        }
        builder.append(callerName + "." + caller.getMethodName());
        builder.append(']');

        return builder.toString();
    }

    private String createLogEntry(int level, String tag, String text) {
        StringBuilder sbLogEntry = new StringBuilder();
        sbLogEntry.append(dateFormat.format(new Date()));
        sbLogEntry.append(' ');
        // Log.ASSERT, used by wtf, matches no case, so such entries carry no level letter and go
        // straight from the time to "/[tag](pid): ".
        switch (level) {
            case Log.VERBOSE:
                sbLogEntry.append("V");
                break;
            case Log.DEBUG:
                sbLogEntry.append("D");
                break;
            case Log.INFO:
                sbLogEntry.append("I");
                break;
            case Log.WARN:
                sbLogEntry.append("W");
                break;
            case Log.ERROR:
                sbLogEntry.append("E");
                break;
        }
        // pid was captured once in init, so every entry carries the same process id.
        sbLogEntry.append("/" + tag + "(" + pid + "): ");
        sbLogEntry.append(text);
        sbLogEntry.append("\n");

        return sbLogEntry.toString();
    }

    public void d(String message, Object... args) {
    	logMsg(Log.DEBUG, message, null, args);
    }

    /**
     * A call such as d(msg, exception) resolves to this overload, so the Throwable is printed as a
     * stack trace instead of being taken as a format argument.
     */
    public void d(String message, Throwable t) {
        logMsg(Log.DEBUG, message, t);
    }

    public void e(String message, Object... args) {
    	logMsg(Log.ERROR, message, null, args);
    }

    public void e(String message, Throwable t) {
        logMsg(Log.ERROR, message, t);
    }
    
    public void enableLogCatLogging(boolean enable) {
    	writeToLogCat = enable;
    }

    public void enableFileLogging(boolean enable) {
        writeToFile = enable;
    }

    public File getLogDir() {
        return dir;
    }

    /**
     * The handler is closed before the directory is handed to Utils.clearFolder, so the log files
     * are released first. Afterwards fh is null, so enableFileLogging(true) has no effect until
     * init runs again.
     */
    public void clearLogsAndStop() {
        if (fh != null) {
            fh.close();
            fh = null;
            writeToFile = false;
        }
        Utils.clearFolder(dir);
    }
    
    public void i(String message, Object... args) {
    	logMsg(Log.INFO, message, null, args);
    }

    private void logMsg(int level, String msg, Throwable t, Object... args) {
    	String finalTag = null;
    	String finalMsg = null;

        if (useTagLogging) 
        	finalTag = tag == null ? buildTag(): tag;
        // Formatting only when arguments are present lets a plain message contain a literal %
        // unchanged; with arguments, msg must be a valid java.util.Formatter pattern.
        if (args.length > 0) {
            java.util.Formatter formatter = new java.util.Formatter();
            formatter.format(msg, args);
            finalMsg = formatter.toString();
            formatter.close();
        } else
        	finalMsg = msg;

        // Logging
        if (writeToLogCat) {
            // A given Throwable is appended to the logcat message after a newline, as one logcat
            // call.
            if (t == null)
                Log.println(level, finalTag, finalMsg);
            else
                Log.println(level, finalTag, finalMsg + '\n' + getStackTraceString(t));
        }
        
        if (fh != null) {
            if (writeToFile) {
                String logEntry = null;
                if (t == null) {
                    logEntry = createLogEntry(level, finalTag, finalMsg);
                } else {
                    // The caller's message comes first, then one entry per stack trace line.
                    // All of it goes out in one record, so the lines stay together.
                    logEntry = createLogEntry(level, finalTag, finalMsg);
                    String[] s = getStackTraceString(t).split("\n");
                    for (String str : s)
                        logEntry += createLogEntry(level, finalTag, str);
                }
                // The LogRecord level is always INFO; the real level is the letter inside the
                // entry text.
                fh.publish(new LogRecord(Level.INFO, logEntry));
            }
        }
    }

    public void v(String message, Object... args) {
        logMsg(Log.VERBOSE, message, null, args);
    }

    public void w(String message, Object... args) {
        logMsg(Log.WARN, message, null, args);
    }

    public void wtf(String message, Object... args) {
        logMsg(Log.ASSERT, message, null, args);
    }

    public void w(String message, Throwable t) {
        logMsg(Log.WARN, message, t);
    }

    public void setScreenState(Boolean state) {
        screenState = state;
    }
}
