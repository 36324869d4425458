/*
 * Ways an ad play can end: completed, failed, timed out or interrupted.
 */
package com.calrefen.android.sdk;

public enum YuMePlaybackStatus
{
    COMPLETED, FAILED, TIMED_OUT, INTERRUPTED
}
