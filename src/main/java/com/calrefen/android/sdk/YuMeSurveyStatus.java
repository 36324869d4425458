/*
 * Two survey outcomes: completed or failed.
 */
package com.calrefen.android.sdk;

public enum YuMeSurveyStatus
{
    COMPLETED, FAILED
}
