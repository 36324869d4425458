/*
 * Checked exception carrying only a message, declared by the survey interface.
 */
package com.calrefen.android.sdk;

public class YuMeSurveyException extends Exception
{
    public YuMeSurveyException(String message)
    {
        super(message);
    }
}
