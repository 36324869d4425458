package com.calrefen.android.sdk;

import org.json.JSONObject;

/**
 * The app's survey module: client data for the ad request, and the answers a survey collects.
 */
public interface YuMeSurveyInterface
{
    JSONObject YuMeSurvey_GetClientDataJSONObj() throws YuMeSurveyException;

    /**
     * Unlike the other call, this declares no checked exception.
     */
    void YuMeSurvey_Answer(String questionId, String answerId);
}
