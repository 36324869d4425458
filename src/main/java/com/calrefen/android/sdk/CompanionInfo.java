package com.calrefen.android.sdk;

/**
 * A companion image that only a non-VAST playlist names; VAST leaves it unset.
 */
class CompanionInfo
{
    /**
     * Getters only; under VAST these stay null or 0.
     */
    private String url;
    private int duration;
    private int priority;

    String getUrl()
    {
        return url;
    }

    int getDuration()
    {
        return duration;
    }

    int getPriority()
    {
        return priority;
    }
}
