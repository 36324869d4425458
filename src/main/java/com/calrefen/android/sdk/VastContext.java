package com.calrefen.android.sdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What VastHandler collects over a wrapper chain: the ad, its linears by sequence, the limits and
 * prefetch settings of the vendor extension, and the counters that number ads, slates and elements.
 */
final class VastContext
{
    AdLogger log = AdLogger.getInstance();
    AdData ad;
    boolean primaryRequest;
    boolean prefetchMode;
    String errorUrl;
    HashMap<Integer, VastLinear> linearsBySequence;
    ArrayList<Integer> sequenceOrder;
    PrefetchConfig prefetchConfig;
    /**
     * -1 means the vendor extension has not set the limit.
     */
    int maxTrackers = -1;
    int maxWrappers = -1;
    int maxWrapperRetry = -1;
    int wrapperCount;
    /**
     * One below baseIdStart, so a pre-increment hands out baseIdStart first.
     */
    int serialCounter = AdPlaybackController.baseIdStart - 1;
    int elementCounter;

    /**
     * Elements are numbered from overlayIdThreshold on: ids below it belong to base assets.
     */
    void prepareSlates()
    {
        // Only ever raises the counter. A counter already past the threshold keeps counting, so
        // element ids stay apart from base asset ids.
        if (elementCounter < AdPlaybackController.overlayIdThreshold)
        {
            elementCounter = AdPlaybackController.overlayIdThreshold;
        }
    }

    /**
     * These helpers create an object only when it is missing, so what earlier wrapper levels
     * filled in is kept.
     */
    static void ensureAdTracker(AdData ad)
    {
        if (ad.tracker == null)
        {
            ad.tracker = new EventTracker();
        }
    }

    static void ensureAdDetails(AdData ad)
    {
        if (ad.details == null)
        {
            ad.details = new AdDetails();
        }
    }

    static void ensureLinearTracker(VastLinear linear)
    {
        if (linear.tracker == null)
        {
            linear.tracker = new EventTracker();
        }
    }

    static void ensureMediaFiles(VastLinear linear)
    {
        if (linear.mediaFiles == null)
        {
            linear.mediaFiles = new AssetCatalog();
        }
    }

    static void ensureSlateTracker(Slate slate)
    {
        if (slate.clickTracker == null)
        {
            slate.clickTracker = new EventTracker();
        }
    }
}
