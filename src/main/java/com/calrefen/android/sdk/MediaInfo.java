/*
 * Holds the attributes of one media file, written through setters and read through getters with no
 * checks on them. Until they are set, the strings stay null, the ints 0 and the booleans false.
 */
package com.calrefen.android.sdk;

/**
 * One media file of a catalog, as a VAST MediaFile describes it.
 */
final class MediaInfo
{
    private String id;
    private String url;
    private String primaryUrl;
    private String mimeType;
    private int bitrate;
    private int duration;
    private int size;
    private int width;
    private int height;
    /**
     * Both flags default to false when the playlist gives no value for them.
     */
    private boolean scalable;
    private boolean maintainAspectRatio;

    String getId()
    {
        return id;
    }

    void setId(String id)
    {
        this.id = id;
    }

    String getUrl()
    {
        return url;
    }

    void setUrl(String url)
    {
        this.url = url;
    }

    String getPrimaryUrl()
    {
        return primaryUrl;
    }

    String getMimeType()
    {
        return mimeType;
    }

    void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    int getBitrate()
    {
        return bitrate;
    }

    void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }

    int getDuration()
    {
        return duration;
    }

    void setSize(int size)
    {
        this.size = size;
    }

    int getWidth()
    {
        return width;
    }

    void setWidth(int width)
    {
        this.width = width;
    }

    int getHeight()
    {
        return height;
    }

    void setHeight(int height)
    {
        this.height = height;
    }

    /**
     * This is the pixel area, for example 1280 by 720 gives 921600, and it is 0 while either side
     * is still unset.
     */
    int getArea()
    {
        return width * height;
    }

    boolean isScalable()
    {
        return scalable;
    }

    void setScalable(boolean scalable)
    {
        this.scalable = scalable;
    }

    boolean isMaintainAspectRatio()
    {
        return maintainAspectRatio;
    }

    void setMaintainAspectRatio(boolean maintainAspectRatio)
    {
        this.maintainAspectRatio = maintainAspectRatio;
    }
}
