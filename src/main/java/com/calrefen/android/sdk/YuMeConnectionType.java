/*
 * SessionManager reports these names in lower case, so WIFI becomes "wifi".
 */
package com.calrefen.android.sdk;

public enum YuMeConnectionType
{
    NONE, WIFI, CELLULAR
}
