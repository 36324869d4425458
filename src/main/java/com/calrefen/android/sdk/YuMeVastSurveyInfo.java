/*
 * Public fields for a survey: its provider, position, selection URL and four separate timeouts.
 */
package com.calrefen.android.sdk;

public final class YuMeVastSurveyInfo
{
    public String surveyProvider;
    public String surveyPosition;
    public String selectSurveyUrl;
    public int surveyTimeout;
    public int surveyRequestTimeout;
    public int surveyLoadTimeout;
    public int surveyInteractionTimeout;
}
