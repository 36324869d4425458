/*
 * Holds a playlist's ad-wide settings: current and original ad id, expiration, display duration,
 * orientation and whether the control bar shows.
 */
package com.calrefen.android.sdk;

/**
 * The ad-wide settings of a playlist: ids, expiration, orientation, control bar and duration.
 */
final class AdDetails
{
    private String adId;
    private String originalAdId;
    /**
     * Stays -1 until a playlist sets an expiration.
     */
    private int expirationTime = -1;
    private int displayDuration;
    YuMeOrientation orientation;
    boolean showControlBar;

    String getAdId()
    {
        return adId;
    }

    void setAdId(String adId)
    {
        this.adId = adId;
    }

    void setOriginalAdId(String originalAdId)
    {
        this.originalAdId = originalAdId;
    }

    int getExpirationTime()
    {
        return expirationTime;
    }

    void setExpirationTime(int expirationTime)
    {
        this.expirationTime = expirationTime;
    }

    int getDisplayDuration()
    {
        return displayDuration;
    }

    void setDisplayDuration(int displayDuration)
    {
        this.displayDuration = displayDuration;
    }
}
