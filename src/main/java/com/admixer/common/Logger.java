package com.admixer.common;

import android.util.Log;

/**
 * Filters SDK messages against one process-wide threshold and forwards them to android.util.Log
 * under a single tag.
 */
public class Logger {
    public enum LogLevel {
        None,
        Error,
        Warn,
        Info,
        Debug,
        Verbose
    }
    static LogLevel logLevel = LogLevel.Warn;
    static final String TAG = "AdMixer";

    public static void setLogLevel(LogLevel newLevel) {
        logLevel = newLevel;
    }

    public static LogLevel getLogLevel() {return logLevel; }

    public static void writeLog(LogLevel level, String text) {
        // A message passes when its level's ordinal is at most the threshold's; with the default
        // Warn, only Error and Warn pass. A None message always passes and is written at debug
        // level.
        if( logLevel.ordinal() < level.ordinal() ) return;
        switch( level ) {
            case Error:     Log.e(TAG, text);
                break;
            case Warn:      Log.w(TAG, text);
                break;
            case Info:      Log.i(TAG, text);
                break;
            case None:
            case Debug:     Log.d(TAG, text);
                break;
            case Verbose:   Log.v(TAG, text);
                break;
        }
    }
}
