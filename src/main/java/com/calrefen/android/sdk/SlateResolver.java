/*
 * load walks the slate ids in playlist order and fills each slate's derived fields from its asset
 * catalog, overlays and settings. It takes the first id that has a slate as the start slate. The
 * lookup methods read the map that load stored, so load must run first.
 */
package com.calrefen.android.sdk;

import java.util.Map;

/**
 * Resolves the slates of an interactive ad: each slate's base asset and what its elements and
 * settings make of it, and the slates it links to.
 */
final class SlateResolver
{
    private Map<String, Slate> slates;
    private Slate startSlate;

    void load(AdData ad)
    {
        slates = ad.slates.getSlateMap();
        for (String slateId : ad.slates.getSlateIds())
        {
            Slate slate = slates.get(slateId);
            // An id with no slate is skipped and can never become the start slate.
            if (slate == null)
            {
                continue;
            }
            if (startSlate == null)
            {
                startSlate = slate;
            }
            // Video is preferred, and an image is tried only when no video URL comes back;
            // assetType stays IMAGE even when that lookup is null too.
            slate.baseAssetUrl = YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(slate.assetCatalog, slateId);
            slate.assetType = SlateAssetType.VIDEO;
            if (slate.baseAssetUrl == null)
            {
                slate.baseAssetUrl = YuMeSDKInterfaceImpl.assetSelector.selectImageUrl(slate.assetCatalog, slateId);
                slate.assetType = SlateAssetType.IMAGE;
            }
            slate.hasOverlays = !slate.getOverlays().isEmpty();
            for (InteractiveOverlay overlay : slate.getOverlays().values())
            {
                // The |= accumulates over all overlays, so a single overlay with a region is
                // enough to turn the bar on.
                slate.hasControlBar |= (overlay.region != CornerPosition.NONE);
            }
            slate.baseAssetClickable = StringUtil.isNotEmpty(slate.getClickAction())
                    || ((slate.clickTracker != null) && StringUtil.isNotEmpty(slate.clickTracker.getClickUrl()));
            // Only "swipe", in any letter case, makes the asset swipable.
            slate.baseAssetSwipable = "swipe".equalsIgnoreCase(slate.getUserAction());
            slate.autoLink = StringUtil.isNotEmpty(slate.getNextSlateId());
            // One linking slate sets the ad's flag, and load never clears it again.
            if ("link_to_slate".equalsIgnoreCase(slate.getClickAction()))
            {
                ad.linkOnClick = true;
            }
        }
    }

    Slate getStartSlate()
    {
        return startSlate;
    }

    Slate getSlate(String slateId)
    {
        return slates.get(slateId);
    }

    SlateAssetType getAssetType(String slateId)
    {
        Slate slate = getSlate(slateId);
        return (slate != null) ? slate.assetType : null;
    }

    /**
     * @return the slate the given slate's click links to, or null
     */
    Slate getClickTarget(String slateId)
    {
        Slate slate = getSlate(slateId);
        // A click id that names no slate yields null, just as a missing click id does.
        return ((slate != null) && (slate.getClickSlateId() != null)) ? getSlate(slate.getClickSlateId()) : null;
    }

    static InteractiveOverlay findOverlay(Slate slate, int overlayId)
    {
        return slate.getOverlays().get(overlayId);
    }
}
