package com.tapfortap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Used for logging for every level available in {@code android.util.Log}. Use the {@code tag} to identify
 * each log entry. Each level has an overload that also takes a {@code throwable}.
 * <p/>
 * Invoke {@code setLogLevel()} to set the log level. Messages below the log level threshold are
 * discarded. The default log level is set to ERROR.
 */
class TapForTapLog {
    private static final String LOG_LEVEL_META_DATA = "LOG_LEVEL";

    /**
     * A message is written when the current level's number is at most the message's number. At
     * WARNING(3), d (1) is dropped and e (4) is written; OFF(5) writes none.
     */
    enum LogLevel {
        OFF(5),
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARNING(3),
        ERROR(4);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }
    }

    /**
     * ERROR is the level until one of the initialize or setLogLevel methods changes it.
     */
    private static LogLevel logLevel = LogLevel.ERROR;

    // Uses the LOG_LEVEL application meta data. If the package is not found, falls back to the
    // file on external storage, or WARNING.
    static void initialize(Context context) {
        try {
            logLevel = getLogLevelFromMetaData(context);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                logLevel = getLogLevelFromFile();
            } catch (NoLogLevelFile e1) {
                logLevel = LogLevel.WARNING;
            }
        }
    }

    /**
     * Initialize the log level.
     *
     * @param logLevel {@code LogLevel.VERBOSE}, {@code LogLevel.DEBUG}, {@code LogLevel.INFO},
     *                 {@code LogLevel.WARNING}, {@code LogLevel.ERROR}, or {@code LogLevel.OFF}.
     */
    static void initialize(LogLevel logLevel) {
        TapForTapLog.logLevel = logLevel;
    }

    static void setLogLevel(LogLevel logLevel) {
        TapForTapLog.logLevel = logLevel;
    }

    private static LogLevel getLogLevelFromMetaData(Context context) throws
            PackageManager.NameNotFoundException {
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        String logLevel = appInfo.metaData == null ? null : appInfo.metaData.getString(LOG_LEVEL_META_DATA);
        return stringToLogLevel(logLevel);
    }

    private static LogLevel getLogLevelFromFile() throws NoLogLevelFile {
        String filename = "tapfortap_log_level";
        // The file is "tapfortap_log_level" at the root of external storage, and only its first
        // line is read.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path, filename);
        LogLevel logLevel;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String level = reader.readLine();
            logLevel = stringToLogLevel(level);
        } catch (FileNotFoundException e) {
            // A missing file and a read error are treated the same way.
            throw new NoLogLevelFile();
        } catch (IOException e) {
            throw new NoLogLevelFile();
        }
        return logLevel;
    }

    /**
     * Matching is exact and case-sensitive: "debug" or null returns the default, ERROR.
     */
    private static LogLevel stringToLogLevel(String level) {
        if ("VERBOSE".equals(level)) {
            return LogLevel.VERBOSE;
        } else if ("DEBUG".equals(level)) {
            return LogLevel.DEBUG;
        } else if ("INFO".equals(level)) {
            return LogLevel.INFO;
        } else if ("WARNING".equals(level)) {
            return LogLevel.WARNING;
        } else if ("ERROR".equals(level)) {
            return LogLevel.ERROR;
        } else if ("OFF".equals(level)) {
            return LogLevel.OFF;
        }
        return LogLevel.ERROR;
    }

    static void v(String tag, String message) {
        if (logLevel.level <= LogLevel.VERBOSE.level) {
            Log.v(tag, message);
        }
    }

    static void v(String tag, String message, Throwable throwable) {
        if (logLevel.level <= LogLevel.VERBOSE.level) {
            Log.v(tag, message, throwable);
        }
    }

    static void d(String tag, String message) {
        if (logLevel.level <= LogLevel.DEBUG.level) {
            Log.d(tag, message);
        }
    }

    static void d(String tag, String message, Throwable throwable) {
        if (logLevel.level <= LogLevel.DEBUG.level) {
            Log.d(tag, message, throwable);
        }
    }

    static void i(String tag, String message) {
        if (logLevel.level <= LogLevel.INFO.level) {
            Log.i(tag, message);
        }
    }

    static void i(String tag, String message, Throwable throwable) {
        if (logLevel.level <= LogLevel.INFO.level) {
            Log.i(tag, message, throwable);
        }
    }

    static void w(String tag, String message) {
        if (logLevel.level <= LogLevel.WARNING.level) {
            Log.w(tag, message);
        }
    }

    static void w(String tag, String message, Throwable throwable) {
        if (logLevel.level <= LogLevel.WARNING.level) {
            Log.w(tag, message, throwable);
        }
    }

    static void e(String tag, String message) {
        if (logLevel.level <= LogLevel.ERROR.level) {
            Log.e(tag, message);
        }
    }

    static void e(String tag, String message, Throwable throwable) {
        if (logLevel.level <= LogLevel.ERROR.level) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Signals that no log level file could be read.
     */
    private static class NoLogLevelFile extends Exception {
    }
}
