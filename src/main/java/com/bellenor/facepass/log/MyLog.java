/*
 * Holds process-wide logging switches and file limits, and connects xLog to both Android logcat
 * and a rotating log file. Logging works only after init sets isInit; before that, the two d
 * overloads fall back to android.util.Log and every other level is dropped silently. An
 * interceptor checks DEBUG on each item, so enableDebug silences both outputs at runtime, while
 * FILE gates only the file printer.
 */
package com.bellenor.facepass.log;

import android.content.Context;
import android.util.Log;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogItem;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.interceptor.AbstractFilterInterceptor;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;

import java.io.File;

public class MyLog {
    static volatile boolean DEBUG = true;
    static volatile boolean FILE = true;
    static volatile boolean isInit = false;
    static volatile int maxBackupIndex = 1;
    /**
     * Kilobytes; LogFilePrinter multiplies by 1024, so the default is 10 MiB per file.
     */
    static volatile int maxFileSize = 10240;
    /** Folder of the log file under the files dir (set by LogControl.init); "" means the dir itself. */
    public static volatile String logFolder = "";

    /**
     * The setters and getters lock on the class, and the fields are also volatile, so unlocked
     * readers such as the interceptor and LogFilePrinter still see new values.
     */
    public static synchronized void enableDebug(boolean enable) {
        DEBUG = enable;
    }


    public static synchronized boolean isEnableDebug() {
        return DEBUG;
    }

    public static synchronized void enableLogFile(boolean enable) {
        FILE = enable;
    }

    public static synchronized void setMaxFileSize(int maxFileSize) {
        MyLog.maxFileSize = maxFileSize;
    }

    public static synchronized void setMaxBackupIndex(int maxBackupIndex) {
        MyLog.maxBackupIndex = maxBackupIndex;
    }

    public static synchronized boolean isEnableFile() {
        return FILE;
    }

    public static synchronized int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public static synchronized int getMaxFileSize() {
        return maxFileSize;
    }

    public static void init(Context context) {
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Integer.MIN_VALUE)
                .enableThreadInfo()
                .threadFormatter(Thread::getName)
                .addInterceptor(new AbstractFilterInterceptor() {
                    @Override
                    protected boolean reject(LogItem log) {
                        return !DEBUG;
                    }
                })
                .addInterceptor(item -> {
                    // Moves the thread name into the tag, for example tag "Cam" on thread "main"
                    // becomes "Cam[main]"; clearing threadInfo keeps it from also being printed as
                    // a separate part.
                    item.tag = item.tag + "[" + item.threadInfo + "]";
                    item.threadInfo = null;
                    return item;
                })
                .build();
        Printer androidPrinter = new AndroidPrinter(true);
        // The file size and backup count are read only here, so setMaxFileSize and
        // setMaxBackupIndex must be called before init to have any effect.
        Printer filePrinter = new LogFilePrinter(getFileDir(context), maxFileSize, maxBackupIndex);
        XLog.init(config, androidPrinter, filePrinter);
        // isInit is set only after XLog.init returns, so a call that overlaps init either logs
        // nothing or, for d, goes to logcat.
        isInit = true;
    }

    public static void w(String tag, Throwable throwable) {
        if (isInit) {
            XLog.tag(tag).w(throwable);
        }
    }

    public static void e(String tag, Throwable throwable) {
        if (isInit) {
            XLog.tag(tag).e(throwable);
        }
    }

    public static void d(String tag, String fmt, Object... args) {
        if (isInit) {
            XLog.tag(tag).d(fmt, args);
        } else {
            // Before init the message is formatted here, and String.format throws if the arguments
            // do not match fmt.
            Log.d(tag, String.format(fmt, args));
        }
    }

    public static void d(String tag, String msg) {
        if (isInit) {
            XLog.tag(tag).d(msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String fmt, Object... args) {
        if (isInit) {
            XLog.tag(tag).e(fmt, args);
        }
    }

    public static void e(String tag, String msg) {
        if (isInit) {
            XLog.tag(tag).e(msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (isInit) {
            XLog.tag(tag).e(msg, throwable);
        }
    }

    public static void i(String tag, String fmt, Object... args) {
        if (isInit) {
            XLog.tag(tag).i(fmt, args);
        }
    }

    public static void i(String tag, String msg) {
        if (isInit) {
            XLog.tag(tag).i(msg);
        }
    }

    public static void v(String tag, String fmt, Object... args) {
        if (isInit) {
            XLog.tag(tag).v(fmt, args);
        }
    }

    public static void w(String tag, String fmt, Object... args) {
        if (isInit) {
            XLog.tag(tag).w(fmt, args);
        }
    }

    public static void w(String tag, String msg) {
        if (isInit) {
            XLog.tag(tag).w(msg);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (isInit) {
            XLog.tag(tag).w(msg, throwable);
        }
    }

    public static File getFileDir(Context context) {
        // The app-specific external directory is preferred; when it is unavailable, the call
        // returns null and the same folder under internal storage is used.
        File dir = context.getExternalFilesDir(logFolder);
        if (dir != null) {
            return dir;
        }
        return new File(context.getFilesDir(), logFolder);
    }
}
