/*
 * Describes one slate of an interactive ad. The playlist fills its settings and overlay elements
 * by id, and SlateResolver.load later derives the asset and interaction flags from them. The
 * overlay map is live and shared, so what a caller changes through getOverlays shows up here.
 */
package com.calrefen.android.sdk;

import java.util.HashMap;

/**
 * One slate of an interactive ad: its media, click and link settings, and its overlay elements.
 */
final class Slate
{
    private String name;
    private String nextSlateId;
    private String clickSlateId;
    private String userAction;
    private String clickAction;
    private int duration;
    private int controlBarInterval;
    /**
     * Without a playlist value, the slate uses no transition.
     */
    private YuMeTransitionEffect transitionEffect = YuMeTransitionEffect.NONE;
    /**
     * The map is keyed by element id, so adding an element with the same id replaces the earlier
     * one.
     */
    private final HashMap<Integer, InteractiveOverlay> overlays = new HashMap<>();

    int assetId;
    AssetCatalog assetCatalog;
    EventTracker clickTracker;
    YuMeOrientation assetOrientation;

    // Filled by SlateResolver.load
    SlateAssetType assetType;
    /**
     * This holds the video URL when the asset selector returns one and the image URL otherwise,
     * and assetType records which of the two it is.
     */
    String baseAssetUrl;
    boolean hasOverlays;
    /**
     * This is true when at least one overlay has a region other than CornerPosition.NONE.
     */
    boolean hasControlBar;
    /**
     * This is true when there is a click action or a non-empty click URL on the click tracker.
     */
    boolean baseAssetClickable;
    boolean baseAssetSwipable;
    boolean autoLink;
    boolean overlaysReindexed;

    // Filled only by a non-VAST playlist
    private HashMap<Integer, LogoInfo> logos;

    String getName()
    {
        return name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    String getNextSlateId()
    {
        return nextSlateId;
    }

    void setNextSlateId(String nextSlateId)
    {
        this.nextSlateId = nextSlateId;
    }

    String getClickSlateId()
    {
        return clickSlateId;
    }

    void setClickSlateId(String clickSlateId)
    {
        this.clickSlateId = clickSlateId;
    }

    String getUserAction()
    {
        return userAction;
    }

    void setUserAction(String userAction)
    {
        this.userAction = userAction;
    }

    String getClickAction()
    {
        return clickAction;
    }

    void setClickAction(String clickAction)
    {
        this.clickAction = clickAction;
    }

    int getDuration()
    {
        return duration;
    }

    void setDuration(int duration)
    {
        this.duration = duration;
    }

    int getControlBarInterval()
    {
        return controlBarInterval;
    }

    void setControlBarInterval(int controlBarInterval)
    {
        this.controlBarInterval = controlBarInterval;
    }

    YuMeTransitionEffect getTransitionEffect()
    {
        return transitionEffect;
    }

    void setTransitionEffect(YuMeTransitionEffect transitionEffect)
    {
        this.transitionEffect = transitionEffect;
    }

    void addElement(int id, InteractiveOverlay element)
    {
        // The element replaces any existing element under the same id.
        overlays.put(id, element);
    }

    HashMap<Integer, InteractiveOverlay> getOverlays()
    {
        return overlays;
    }

    HashMap<Integer, LogoInfo> getLogos()
    {
        return logos;
    }
}
