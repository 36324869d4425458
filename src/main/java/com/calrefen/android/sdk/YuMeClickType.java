/*
 * Only NONE is defined, so every click type is NONE.
 */
package com.calrefen.android.sdk;

public enum YuMeClickType
{
    NONE
}
