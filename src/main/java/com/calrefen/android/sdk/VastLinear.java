package com.calrefen.android.sdk;

/**
 * One linear creative of a VAST document: its media, trackers and break.
 */
final class VastLinear
{
    String adId;
    AdBreak adBreak;
    EventTracker tracker;
    /**
     * Null until VastContext.ensureMediaFiles fills it.
     */
    AssetCatalog mediaFiles;
}
