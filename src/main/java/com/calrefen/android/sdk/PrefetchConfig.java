/*
 * Collects the prefetch URLs and the retry and callback timing settings as plain values, each
 * written by its setter with no validation.
 */
package com.calrefen.android.sdk;

/**
 * Prefetch settings from the playlist's vendor extension; negative means not set yet.
 */
final class PrefetchConfig
{
    /**
     * A null URL means the playlist gave none, so readers test for null rather than for an empty
     * string.
     */
    private String filledUrl = null;
    private String unfilledUrl = null;
    /**
     * A value of -1 marks the setting as unset, which keeps a real 0 from the playlist apart from
     * an absent value.
     */
    private int prefetchCallbackInterval = -1;
    private int creativeRetryInterval = -1;
    private int creativeRetryAttempts = -1;

    String getFilledUrl()
    {
        return filledUrl;
    }

    void setFilledUrl(String filledUrl)
    {
        this.filledUrl = filledUrl;
    }

    String getUnfilledUrl()
    {
        return unfilledUrl;
    }

    void setUnfilledUrl(String unfilledUrl)
    {
        this.unfilledUrl = unfilledUrl;
    }

    int getPrefetchCallbackInterval()
    {
        return prefetchCallbackInterval;
    }

    void setPrefetchCallbackInterval(int prefetchCallbackInterval)
    {
        this.prefetchCallbackInterval = prefetchCallbackInterval;
    }

    int getCreativeRetryInterval()
    {
        return creativeRetryInterval;
    }

    void setCreativeRetryInterval(int creativeRetryInterval)
    {
        this.creativeRetryInterval = creativeRetryInterval;
    }

    int getCreativeRetryAttempts()
    {
        return creativeRetryAttempts;
    }

    void setCreativeRetryAttempts(int creativeRetryAttempts)
    {
        this.creativeRetryAttempts = creativeRetryAttempts;
    }
}
