/*
 * Video player states: started, completed or failed.
 */
package com.calrefen.android.sdk;

public enum YuMeVideoPlaybackStatus
{
    STARTED, COMPLETED, FAILED
}
