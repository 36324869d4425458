/*
 * Checked exception thrown by the renderer and video player interfaces; it carries only a message.
 */
package com.calrefen.android.sdk;

public class YuMePlayerException extends Exception
{
    public YuMePlayerException(String message)
    {
        super(message);
    }
}
