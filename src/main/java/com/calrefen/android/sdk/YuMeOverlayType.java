/*
 * Lists overlay kinds: a zone overlay, a control bar overlay, or NONE.
 */
package com.calrefen.android.sdk;

public enum YuMeOverlayType
{
    NONE, ZONE_OVERLAY, CONTROL_BAR_OVERLAY
}
