package com.calrefen.android.sdk;

import java.util.HashMap;

/**
 * The zone overlays a non-VAST playlist gives an ad; VAST leaves them unset.
 */
final class OverlayGroup
{
    /**
     * Keyed by overlay id. It stays null for a VAST ad.
     */
    private HashMap<Integer, ZoneOverlay> zoneOverlays;
    boolean reindexed;

    HashMap<Integer, ZoneOverlay> getZoneOverlays()
    {
        return zoneOverlays;
    }
}
