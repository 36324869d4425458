/*
 * Two play modes: play from a local file, or progressive streaming.
 */
package com.calrefen.android.sdk;

public enum YuMePlayMode
{
    LOCAL_FILE, PROGRESSIVE
}
