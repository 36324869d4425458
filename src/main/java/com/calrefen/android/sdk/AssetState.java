/*
 * Per-asset playback state: ad info, timeline events, reported intervals and interaction flags.
 */
package com.calrefen.android.sdk;

import java.util.HashMap;

final class AssetState
{
    YuMeAdInfo adInfo;
    HashMap<Integer, TimelineEventState> timelineEvents;
    HashMap<Integer, Integer> reportedIntervals;
    boolean clickable;
    boolean swipable;
    boolean playStarted;
}
