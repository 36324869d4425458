package com.calrefen.android.sdk;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders overlay map entries by the overlay's z-index, ties by key.
 */
final class OverlayOrderComparator implements Comparator<Map.Entry<Integer, ? extends ZoneOverlay>>
{
    @Override
    public int compare(Map.Entry<Integer, ? extends ZoneOverlay> a, Map.Entry<Integer, ? extends ZoneOverlay> b)
    {
        int order = Integer.compare(a.getValue().getZIndex(), b.getValue().getZIndex());
        // The key breaks ties, so overlays that share a z-index still sort in one fixed order.
        return (order != 0) ? order : a.getKey().compareTo(b.getKey());
    }
}
