/*
 * SessionManager checks for television mode first, then picks tablet when the smallest width is at
 * least 600dp.
 */
package com.calrefen.android.sdk;

public enum YuMeDeviceType
{
    PHONE, TABLET, TELEVISION
}
