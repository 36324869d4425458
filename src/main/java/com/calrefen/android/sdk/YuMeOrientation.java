/*
 * Lists allowed screen orientations: both, portrait only, landscape only, or NONE.
 */
package com.calrefen.android.sdk;

public enum YuMeOrientation
{
    NONE, PORTRAIT_LANDSCAPE, PORTRAIT_ONLY, LANDSCAPE_ONLY
}
