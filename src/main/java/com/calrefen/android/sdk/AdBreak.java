package com.calrefen.android.sdk;

/**
 * The break a VAST linear fills: its duration in seconds.
 */
final class AdBreak
{
    /**
     * In seconds; 0 until set.
     */
    private int duration;

    int getDuration()
    {
        return duration;
    }

    void setDuration(int duration)
    {
        this.duration = duration;
    }
}
