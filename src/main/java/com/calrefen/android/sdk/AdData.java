package com.calrefen.android.sdk;

import java.util.HashMap;

/**
 * One ad as its playlist gave it: base asset catalog, trackers, slates, surveys and settings.
 */
final class AdData
{
    int baseAssetId;
    boolean fromVast;
    EventTracker tracker;
    HashMap<String, YuMeVastSurveyInfo> surveys;
    AdDetails details;
    boolean macrosSupported;
    SlateMap slates;
    boolean isSlateAd;
    AssetCatalog catalog;
    boolean isImageAd;
    /**
     * Set by AssetPrefetcher when none of the ad's videos were cached but an image was.
     */
    boolean isImageFallback;
    boolean linkOnClick;
    boolean shouldReportErrors;

    // Filled only by a non-VAST playlist, which this SDK does not parse
    String assetUrl;
    OverlayGroup overlayGroup;
    Placement placement;
    CompanionData companionData;
}
