/*
 * Describes one image shown with an ad: its source, its placement by percentages or by region, its
 * stacking order and its visibility and click flags.
 */
package com.calrefen.android.sdk;

public final class YuMeImageInfo
{
    public int imageID;
    public String imageURL;
    public String mimeType;
    public boolean bIsVisibleAtStart;
    public boolean bIsClickable;
    public boolean bDisplayAlsoAsZoneOverlay;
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
