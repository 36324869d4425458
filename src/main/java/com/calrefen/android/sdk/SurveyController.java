/*
 * start looks up the survey by key, shows it through the player, remembers the key and, if there
 * is a timeout, arms a timer. onStatus reacts only to COMPLETED or FAILED while a key is held: it
 * cancels the timer and hands the key to the player handler. A timeout takes that same FAILED
 * path. finish cancels the timer and forgets the key, so statuses that arrive afterwards are
 * ignored.
 */
package com.calrefen.android.sdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows an ad's pre-ad or post-ad survey through the player, forwards its answers to the app's
 * survey module, and ends it on its status or its timeout.
 */
final class SurveyController
{
    private AdData adData;
    private String surveyKey;
    private Timer timeoutTimer;

    void setAdData(AdData adData)
    {
        this.adData = adData;
    }

    /**
     * @return true when the survey under the key is shown
     */
    boolean start(String key)
    {
        // setAdData must run before start, because adData is read here without a null check.
        YuMeVastSurveyInfo surveyInfo = adData.surveys.get(key);
        if (surveyInfo == null)
        {
            return false;
        }
        try
        {
            YuMeSDKInterfaceImpl.playerInterface.YuMePlayer_ShowSurvey(surveyInfo);
        }
        catch (YuMePlayerException e)
        {
            AdLogger.getInstance().error("Showing Survey failed: " + e.getMessage());
            // When showing fails, no key is stored and no timer is armed.
            return false;
        }
        surveyKey = key;
        // The timeout is in seconds, so 30 schedules the task at 30000 ms; zero or less arms no
        // timer.
        if (surveyInfo.surveyTimeout > 0)
        {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    AdLogger.getInstance().warn("Survey Timed Out: " + surveyKey);
                    // A timeout is reported as FAILED through the same path that a player status
                    // takes.
                    onStatus(YuMeSurveyStatus.FAILED);
                }
            }, surveyInfo.surveyTimeout * 1000L);
        }
        return true;
    }

    synchronized void onStatus(YuMeSurveyStatus status)
    {
        if ((surveyKey != null) && ((status == YuMeSurveyStatus.COMPLETED) || (status == YuMeSurveyStatus.FAILED)))
        {
            release();
            YuMeSDKInterfaceImpl.playerHandler.onSurveyCompleted(surveyKey, adData);
        }
    }

    void onAnswer(String questionId, String answerId)
    {
        YuMeSDKInterfaceImpl.surveyInterface.YuMeSurvey_Answer(questionId, answerId);
    }

    void finish()
    {
        release();
        surveyKey = null;
    }

    void release()
    {
        if (timeoutTimer != null)
        {
            // Cancelling ends the timer's thread and any task still pending on it.
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
}
