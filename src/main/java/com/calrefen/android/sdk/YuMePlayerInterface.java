/*
 * Declares the calls the SDK makes on the app's renderer. First come queries: supported MIME
 * types, size and version, the progressive download timeout and calendar support. Then come
 * commands to load ad info, to start, stop, pause and resume play, and to show images, countdowns,
 * overlays, transitions, surveys, calendar events and click targets. Every method may throw
 * YuMePlayerException.
 */
package com.calrefen.android.sdk;

import android.widget.RelativeLayout;

import java.util.List;

/**
 * The app's ad renderer: shows the ad's images, timers, control bar, surveys and web pages, and
 * reports play back to the SDK.
 */
public interface YuMePlayerInterface
{
    List<String> YuMePlayer_GetSupportedMimeTypes() throws YuMePlayerException;

    /**
     * YuMeSDK_Init calls this once while building its helpers. If it throws, the exception is only
     * logged, and init carries on without the stored player info.
     */
    YuMePlayerInfo YuMePlayer_GetPlayerInfo() throws YuMePlayerException;

    int YuMePlayer_GetProgressiveDownloadTimeoutSec() throws YuMePlayerException;

    boolean YuMePlayer_IsCalendarOperationsSupported() throws YuMePlayerException;

    void YuMePlayer_SetAdInfo(YuMeAdInfo adInfo, boolean isLinked, boolean isImage) throws YuMePlayerException;

    void YuMePlayer_StartPlay(boolean isImage) throws YuMePlayerException;

    void YuMePlayer_StopPlay() throws YuMePlayerException;

    void YuMePlayer_PauseAd() throws YuMePlayerException;

    void YuMePlayer_ResumeAd() throws YuMePlayerException;

    void YuMePlayer_VideoStarted(RelativeLayout videoView) throws YuMePlayerException;

    void YuMePlayer_VideoCompleted(YuMePlaybackStatus status) throws YuMePlayerException;

    void YuMePlayer_ShowLinkedAd(int baseAssetId, YuMeAdInfo adInfo, boolean isImage) throws YuMePlayerException;

    void YuMePlayer_ShowTransitionEffect(YuMeTransitionEffect effect) throws YuMePlayerException;

    void YuMePlayer_ShowImage(int imageId) throws YuMePlayerException;

    void YuMePlayer_HideImage(int imageId) throws YuMePlayerException;

    void YuMePlayer_ShowCountdown(int secondsLeft, YuMeAssetType assetType) throws YuMePlayerException;

    void YuMePlayer_SetOverlaysVisibility(boolean visible) throws YuMePlayerException;

    void YuMePlayer_SetControlBarVisibility(boolean visible, boolean animate, boolean showExtraOverlay) throws YuMePlayerException;

    void YuMePlayer_OpenClickURL(String clickUrl, String landingPageUrl, YuMeClickType clickType, String target) throws YuMePlayerException;

    void YuMePlayer_AddEventToCalendar(String icsUrl) throws YuMePlayerException;

    void YuMePlayer_ShowSurvey(YuMeVastSurveyInfo surveyInfo) throws YuMePlayerException;
}
