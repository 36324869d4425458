package com.calrefen.android.sdk;

/**
 * What the app hands the SDK: where the ad shows, and what it wants to hear of its play.
 */
public interface YuMeAppInterface
{
    YuMeParentViewInfo YuMeApp_GetParentViewInfo();

    /**
     * PlaybackReporter calls this once per shown ad.
     */
    void YuMeApp_PlayStarted();

    void YuMeApp_PlaybackStatus(YuMePlaybackStatus status);
}
