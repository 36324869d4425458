/*
 * Pairs a timeline event with a flag telling whether it has fired.
 */
package com.calrefen.android.sdk;

final class TimelineEventState
{
    YuMeTimelineEvent event;
    boolean fired;
}
