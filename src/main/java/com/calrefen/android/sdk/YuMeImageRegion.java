/*
 * Lists the four corner regions an image can sit in, plus NONE.
 */
package com.calrefen.android.sdk;

public enum YuMeImageRegion
{
    NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
