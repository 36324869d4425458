package com.calrefen.android.sdk;

/**
 * Tells the app that an ad started playing, once per ad, and how its play ended.
 */
final class PlaybackReporter
{
    /**
     * Static, so one flag covers every ad shown in the process.
     */
    private static boolean playStarted = false;

    /** A new ad is shown: its play start is yet to be told. */
    static synchronized void onAdShown()
    {
        playStarted = false;
    }

    /**
     * Only the first call after onAdShown reaches the app. Later calls are dropped until the next
     * onAdShown.
     */
    static synchronized void onPlayStarted()
    {
        if (!playStarted)
        {
            playStarted = true;
            YuMeSDKInterfaceImpl.appInterface.YuMeApp_PlayStarted();
        }
    }

    static synchronized void notifyStatus(YuMePlaybackStatus status)
    {
        YuMeSDKInterfaceImpl.appInterface.YuMeApp_PlaybackStatus(status);
    }
}
