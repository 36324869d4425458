package com.calrefen.android.sdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The slates of an ad: their ids in playlist order, and each slate by id.
 */
final class SlateMap
{
    private final ArrayList<String> slateIds = new ArrayList<>();
    private final HashMap<String, Slate> slateMap = new HashMap<>();

    /**
     * Ids keep playlist order and are not checked for repeats.
     */
    void addSlateId(String slateId)
    {
        slateIds.add(slateId);
    }

    /**
     * Note the order: slate first, then id. A second slate under the same id replaces the first.
     */
    void putSlate(Slate slate, String slateId)
    {
        slateMap.put(slateId, slate);
    }

    ArrayList<String> getSlateIds()
    {
        return slateIds;
    }

    HashMap<String, Slate> getSlateMap()
    {
        return slateMap;
    }
}
