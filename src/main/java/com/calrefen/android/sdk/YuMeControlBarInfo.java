/*
 * Holds the control bar settings that YuMeAdInfo hands to the public side.
 */
package com.calrefen.android.sdk;

public final class YuMeControlBarInfo
{
    public boolean bIsVisibleAtStart;
    public int height;
    public int elementSpacing;
}
