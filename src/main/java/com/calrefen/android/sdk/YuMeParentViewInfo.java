/*
 * Public fields for a parent view's position and size, and its combined status and title bar
 * height.
 */
package com.calrefen.android.sdk;

public final class YuMeParentViewInfo
{
    public int left;
    public int top;
    public int width;
    public int height;
    public int statusBarAndTitleBarHeight;
}
