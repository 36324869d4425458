/*
 * Public fields for the renderer's width, height and version string.
 */
package com.calrefen.android.sdk;

public final class YuMePlayerInfo
{
    public int width;
    public int height;
    public String version;
}
