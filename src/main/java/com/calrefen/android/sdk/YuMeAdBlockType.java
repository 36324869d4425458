/*
 * Tells where an ad block plays: none, preroll, midroll or postroll.
 */
package com.calrefen.android.sdk;

public enum YuMeAdBlockType
{
    NONE, PREROLL, MIDROLL, POSTROLL
}
