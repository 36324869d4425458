/*
 * Describes to the public side the ad that will play, meaning its base asset, the images, timers
 * and timeline events shown over it, and its control bar.
 */
package com.calrefen.android.sdk;

import java.util.ArrayList;

public final class YuMeAdInfo
{
    public String baseAssetUrl;
    public int baseAssetID;
    public YuMeAssetType eBaseAssetType;
    public int baseAssetDuration;
    public YuMeMetaData baseAssetMetaData;
    public boolean bIsBaseAssetClickable;
    public boolean bIsBaseAssetSwipable;
    public YuMeOrientation eBaseAssetOrientation;
    public ArrayList<YuMeImageInfo> imagesList;
    public ArrayList<YuMeTimerInfo> timersList;
    public ArrayList<YuMeTimelineEvent> timelineEventsList;
    /**
     * Unlike the other ints, this one starts at -1 rather than 0.
     */
    public int timelineEventInterval = -1;
    public YuMeControlBarInfo controlBarInfo;
}
