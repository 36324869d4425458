/*
 * Single shared logger that sends every SDK message to android.util.Log under one tag, at info,
 * debug, warn or error level.
 */
package com.calrefen.android.sdk;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
final class AdLogger
{
    /**
     * One tag for all levels, so filtering the log on it shows every SDK message.
     */
    private static final String TAG = "AdSDK";
    private static final AdLogger instance = new AdLogger();

    static AdLogger getInstance()
    {
        return instance;
    }

    void info(String message)
    {
        Log.i(TAG, message);
    }

    void debug(String message)
    {
        Log.d(TAG, message);
    }

    void warn(String message)
    {
        Log.w(TAG, message);
    }

    void error(String message)
    {
        Log.e(TAG, message);
    }
}
