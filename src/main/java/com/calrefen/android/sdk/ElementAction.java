/*
 * Click actions of a slate element; InteractiveOverlay starts at NONE.
 */
package com.calrefen.android.sdk;

enum ElementAction
{
    NONE, REPLAY, PLAY, PAUSE, FLIP, GOTOURL, LINKTOSLATE, CLOSEAD, CALL, CALENDAR
}
