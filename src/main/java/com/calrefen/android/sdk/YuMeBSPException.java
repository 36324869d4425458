/*
 * Raised by BSP calls; SessionManager turns it into an empty connection type.
 */
package com.calrefen.android.sdk;

public class YuMeBSPException extends Exception
{
    public YuMeBSPException(String message)
    {
        super(message);
    }
}
