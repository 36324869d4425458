/*
 * Timeline event kinds: absolute time in seconds, playback percentage, or NONE.
 */
package com.calrefen.android.sdk;

public enum YuMeTimelineEventType
{
    NONE, ABSOLUTE_TIME_IN_SECONDS, PLAYBACK_PERCENTAGE
}
