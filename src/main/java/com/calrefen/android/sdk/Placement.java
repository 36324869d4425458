package com.calrefen.android.sdk;

/**
 * The placement a non-VAST playlist names; VAST leaves it unset.
 */
final class Placement
{
    private String name;

    /**
     * Null for a VAST ad, which leaves the placement unset.
     */
    String getName()
    {
        return name;
    }
}
