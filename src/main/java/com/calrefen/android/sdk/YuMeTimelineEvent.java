/*
 * Public fields for one timeline event: its type, ID and value.
 */
package com.calrefen.android.sdk;

public final class YuMeTimelineEvent
{
    public YuMeTimelineEventType eEventType;
    public int eventId;
    public int value;
}
