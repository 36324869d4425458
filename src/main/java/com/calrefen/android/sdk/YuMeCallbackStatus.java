/*
 * A callback reports one of these results, either OK or ERROR.
 */
package com.calrefen.android.sdk;

public enum YuMeCallbackStatus
{
    OK, ERROR
}
