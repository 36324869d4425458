package com.calrefen.android.sdk;

import java.util.HashMap;

/**
 * Companion images a non-VAST playlist lists; VAST leaves them unset.
 */
final class CompanionData
{
    /**
     * Null until a non-VAST playlist fills it, so getCompanionMap may return null.
     */
    private HashMap<Integer, CompanionInfo> companionMap;

    HashMap<Integer, CompanionInfo> getCompanionMap()
    {
        return companionMap;
    }
}
