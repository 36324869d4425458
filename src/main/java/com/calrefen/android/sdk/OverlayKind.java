/*
 * These are the kinds of overlay element that an ad can carry.
 */
package com.calrefen.android.sdk;

enum OverlayKind
{
    ZONE_OVERLAY, TIMER, FLIP_ACTION, BUTTONS_ICONS, DISPLAY, CONTROL
}
