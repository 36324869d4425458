/*
 * Public fields for one timer overlay: its background image and type, whether it is visible at
 * start, duration, percent and pixel placement, corner region, stacking order and overlay kind.
 */
package com.calrefen.android.sdk;

public final class YuMeTimerInfo
{
    public int timerID;
    public String backgroundImgURL;
    public String mimeType;
    public boolean bIsVisibleAtStart;
    public int duration;
    public int xPercent;
    public int yPercent;
    public int widthPercent;
    public int heightPercent;
    public int zIndex;
    public YuMeImageRegion eRegion;
    public int positionInRegion;
    public int width;
    public int height;
    public YuMeOverlayType eType;
}
