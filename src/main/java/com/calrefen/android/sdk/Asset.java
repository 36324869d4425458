/*
 * Describes one file of an ad block to fetch: its URL, type, length, bitrate, owning slate,
 * priority and whether it is already in the cache.
 */
package com.calrefen.android.sdk;

/**
 * One file of an ad block to download into the asset cache.
 */
final class Asset
{
    private String url;
    private AssetType type;
    private int duration;
    private int bitrate;
    private String slateId;
    /**
     * AssetPrefetcher sets this when a download finishes or finds the file already cached; a
     * failed download leaves it false.
     */
    private boolean downloaded;
    private int priority;

    String getUrl()
    {
        return url;
    }

    void setUrl(String url)
    {
        this.url = url;
    }

    AssetType getType()
    {
        return type;
    }

    void setType(AssetType type)
    {
        this.type = type;
    }

    void setDuration(int duration)
    {
        this.duration = duration;
    }

    void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }

    void setSlateId(String slateId)
    {
        this.slateId = slateId;
    }

    boolean isDownloaded()
    {
        return downloaded;
    }

    void setDownloaded(boolean downloaded)
    {
        this.downloaded = downloaded;
    }

    void setPriority(int priority)
    {
        this.priority = priority;
    }
}
