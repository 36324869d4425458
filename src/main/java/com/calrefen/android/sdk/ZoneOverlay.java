/*
 * Holds one overlay's image URL and MIME type, click target, timing, percent-based placement and
 * stacking order as fields with final accessors. Setters store values without checks, so ranges
 * such as 0 to 100 for the percents, or an end time after the start, are up to the callers. id has
 * no setter and is package-visible, so it can only be assigned through the field itself.
 */
package com.calrefen.android.sdk;

/**
 * An image shown over the base asset for part of its time, at a place given in percent.
 */
class ZoneOverlay
{
    /**
     * Read through getId but written directly, since no setter exists.
     */
    int id;
    private String url;
    private String preferredUrl;
    private String mimeType;
    private String clickThroughUrl;
    private int startTime;
    private int visibleDuration;
    /**
     * Starts at -1, unlike the other int fields, which start at 0, and keeps that value until
     * setEndTime is called.
     */
    private int endTime = -1;
    private int xPercent;
    private int yPercent;
    private int widthPercent;
    private int heightPercent;
    private int zIndex;

    final int getId()
    {
        return id;
    }

    final String getUrl()
    {
        return url;
    }

    final void setUrl(String url)
    {
        this.url = url;
    }

    final String getPreferredUrl()
    {
        return preferredUrl;
    }

    final String getMimeType()
    {
        return mimeType;
    }

    final void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    final String getClickThroughUrl()
    {
        return clickThroughUrl;
    }

    final void setClickThroughUrl(String clickThroughUrl)
    {
        this.clickThroughUrl = clickThroughUrl;
    }

    final int getStartTime()
    {
        return startTime;
    }

    final void setStartTime(int startTime)
    {
        this.startTime = startTime;
    }

    final int getVisibleDuration()
    {
        return visibleDuration;
    }

    final void setVisibleDuration(int visibleDuration)
    {
        this.visibleDuration = visibleDuration;
    }

    final int getEndTime()
    {
        return endTime;
    }

    final void setEndTime(int endTime)
    {
        this.endTime = endTime;
    }

    final int getXPercent()
    {
        return xPercent;
    }

    final void setXPercent(int xPercent)
    {
        this.xPercent = xPercent;
    }

    final int getYPercent()
    {
        return yPercent;
    }

    final void setYPercent(int yPercent)
    {
        this.yPercent = yPercent;
    }

    final int getWidthPercent()
    {
        return widthPercent;
    }

    final void setWidthPercent(int widthPercent)
    {
        this.widthPercent = widthPercent;
    }

    final int getHeightPercent()
    {
        return heightPercent;
    }

    final void setHeightPercent(int heightPercent)
    {
        this.heightPercent = heightPercent;
    }

    final int getZIndex()
    {
        return zIndex;
    }

    final void setZIndex(int zIndex)
    {
        this.zIndex = zIndex;
    }
}
