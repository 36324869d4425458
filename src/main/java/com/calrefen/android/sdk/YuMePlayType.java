/*
 * Two play types: click to play, or automatic play.
 */
package com.calrefen.android.sdk;

public enum YuMePlayType
{
    CLICK_TO_PLAY, AUTO_PLAY
}
