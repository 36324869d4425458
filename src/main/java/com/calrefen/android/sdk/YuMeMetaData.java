/*
 * Public fields describing one media asset: type, bitrate, play mode, size and scaling flags.
 */
package com.calrefen.android.sdk;

public final class YuMeMetaData
{
    public String mimeType;
    public int bitrate;
    public YuMePlayMode ePlayMode;
    public int width;
    public int height;
    public boolean bIsScalable;
    public boolean bMaintainAspectRatio;
}
