/*
 * Transition effects between views: a flip, or NONE.
 */
package com.calrefen.android.sdk;

public enum YuMeTransitionEffect
{
    NONE, FLIP
}
