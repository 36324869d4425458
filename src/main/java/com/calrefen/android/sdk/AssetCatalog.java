package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * The media an ad or slate offers, in playlist order.
 */
final class AssetCatalog
{
    private final ArrayList<MediaInfo> mediaList = new ArrayList<>();

    void add(MediaInfo mediaInfo)
    {
        mediaList.add(mediaInfo);
    }

    ArrayList<MediaInfo> getMediaList()
    {
        // The list itself, not a copy.
        return mediaList;
    }

    /**
     * @return the media whose URL is the given one, or null
     */
    MediaInfo getMediaInfo(String url)
    {
        for (MediaInfo mediaInfo : mediaList)
        {
            // A null url matches nothing. When URLs repeat, the first match wins.
            if ((url != null) && url.equals(mediaInfo.getUrl()))
            {
                return mediaInfo;
            }
        }
        return null;
    }

    /**
     * @return the preferred URL of the media whose URL is the given one: its primary URL when
     *         valid, else its URL; null when the catalog has no such media
     */
    String resolveUrl(String url)
    {
        return AdRequestBuilder.pickUrl(getMediaInfo(url));
    }
}
