package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * The prefetched ads waiting to be shown, oldest first.
 */
final class AdPodManager
{
    private final ArrayList<AdPodInfo> adPods = new ArrayList<>();

    synchronized ArrayList<AdPodInfo> getAdPods()
    {
        // A copy, so callers may iterate it while pods are added or taken.
        return new ArrayList<>(adPods);
    }

    synchronized void add(AdPodInfo pod)
    {
        adPods.add(pod);
    }

    /**
     * Takes out the oldest pod of the block type; null when there is none.
     */
    synchronized AdPodInfo take(YuMeAdBlockType blockType)
    {
        for (AdPodInfo pod : adPods)
        {
            if (pod.getBlockType() == blockType)
            {
                // Returning right after the remove keeps the for-each from going on over the
                // changed list.
                adPods.remove(pod);
                return pod;
            }
        }
        return null;
    }
}
