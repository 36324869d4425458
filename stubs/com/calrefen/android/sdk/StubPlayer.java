// Stand-in for the app's ad renderer: records what the SDK asks it to show and, like a renderer,
// reports back to the SDK: timeline events and countdown ticks as play time passes, completion,
// clicks, swipes, the transition shown, the web page closed and the survey's status and answers.
package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StubPlayer implements YuMePlayerInterface
{
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<String> openedUrls = Collections.synchronizedList(new ArrayList<>());
    public final List<YuMeVastSurveyInfo> surveys = Collections.synchronizedList(new ArrayList<>());
    public final Set<Integer> visibleImages = Collections.synchronizedSet(new HashSet<>());
    public volatile YuMeAdInfo adInfo;
    public volatile boolean controlBarVisible;
    /** What it answers for the progressive download timeout, in seconds. */
    public int progressiveDownloadTimeoutSeconds = 0;

    private final StubVideoPlayer videoPlayer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> reportedEvents = new HashSet<>();
    private int position;

    public StubPlayer(StubVideoPlayer videoPlayer)
    {
        this.videoPlayer = videoPlayer;
    }

    private static AdPlaybackController sdk()
    {
        return YuMeSDKInterfaceImpl.playerHandler;
    }

    private void show(YuMeAdInfo info)
    {
        adInfo = info;
        position = 0;
        reportedEvents.clear();
    }

    /**
     * Plays the shown ad's time up to the given second: each second reports the timeline events it
     * reaches and a countdown tick; at the ad's end, the video completes or the image ad ends.
     */
    public void playTo(int second)
    {
        for (; (adInfo != null) && (position <= second); position++)
        {
            YuMeAdInfo info = adInfo;
            int duration = info.baseAssetDuration;
            if (info.timelineEventsList != null)
            {
                for (YuMeTimelineEvent event : new ArrayList<>(info.timelineEventsList))
                {
                    boolean reached = (event.eEventType == YuMeTimelineEventType.PLAYBACK_PERCENTAGE)
                            ? (position * 100 >= event.value * duration) : (position == event.value);
                    if (reached && reportedEvents.add(event.eventId))
                    {
                        sdk().onTimelineEvent(event.eEventType, event.eventId);
                    }
                }
            }
            if (info.timelineEventInterval > 0)
            {
                sdk().onTimelineEvent(YuMeTimelineEventType.NONE, position);
            }
            if ((position >= duration) && (adInfo == info))
            {
                adInfo = null;
                if (info.eBaseAssetType == YuMeAssetType.VIDEO)
                {
                    videoPlayer.complete();
                }
                else
                {
                    sdk().handlePlaybackStatus(YuMePlaybackStatus.COMPLETED);
                }
            }
        }
    }

    /** A tap on the base asset, or on the overlay with the given id. */
    public void click(int id)
    {
        sdk().handleBaseAssetClick(id);
    }

    public void swipe()
    {
        sdk().handleBaseAssetSwipe(adInfo.baseAssetID);
    }

    /** The user closed the web page a click opened. */
    public void closeWebPage()
    {
        sdk().updateControlBarForAd();
    }

    public void surveyStatus(YuMeSurveyStatus status)
    {
        sdk().onSurveyStatus(status);
    }

    public void surveyAnswer(String questionId, String answerId)
    {
        sdk().forwardSurveyAnswer(questionId, answerId);
    }

    @Override
    public List<String> YuMePlayer_GetSupportedMimeTypes()
    {
        return new ArrayList<>(Arrays.asList("image/png", "image/jpeg", "image/gif"));
    }

    @Override
    public YuMePlayerInfo YuMePlayer_GetPlayerInfo()
    {
        YuMePlayerInfo info = new YuMePlayerInfo();
        info.width = 640;
        info.height = 360;
        info.version = "1.0";
        return info;
    }

    @Override
    public int YuMePlayer_GetProgressiveDownloadTimeoutSec()
    {
        return progressiveDownloadTimeoutSeconds;
    }

    @Override
    public boolean YuMePlayer_IsCalendarOperationsSupported()
    {
        return true;
    }

    @Override
    public void YuMePlayer_SetAdInfo(YuMeAdInfo adInfo, boolean isLinked, boolean isImage)
    {
        calls.add("SetAdInfo " + adInfo.baseAssetUrl);
        show(adInfo);
    }

    @Override
    public void YuMePlayer_StartPlay(boolean isImage)
    {
        calls.add("StartPlay");
    }

    @Override
    public void YuMePlayer_StopPlay()
    {
        calls.add("StopPlay");
    }

    @Override
    public void YuMePlayer_PauseAd()
    {
        calls.add("PauseAd");
    }

    @Override
    public void YuMePlayer_ResumeAd()
    {
        calls.add("ResumeAd");
    }

    @Override
    public void YuMePlayer_VideoStarted(RelativeLayout videoView)
    {
        calls.add("VideoStarted");
        sdk().setBaseAssetDuration(videoPlayer.durationSeconds);
    }

    @Override
    public void YuMePlayer_VideoCompleted(YuMePlaybackStatus status)
    {
        calls.add("VideoCompleted " + status);
        sdk().handlePlaybackStatus(status);
    }

    @Override
    public void YuMePlayer_ShowLinkedAd(int baseAssetId, YuMeAdInfo adInfo, boolean isImage)
    {
        calls.add("ShowLinkedAd " + baseAssetId);
        if (adInfo != null)
        {
            show(adInfo);
        }
    }

    @Override
    public void YuMePlayer_ShowTransitionEffect(YuMeTransitionEffect effect)
    {
        calls.add("ShowTransitionEffect " + effect);
        mainHandler.post(() -> sdk().onTransitionEffectShown());
    }

    @Override
    public void YuMePlayer_ShowImage(int imageId)
    {
        visibleImages.add(imageId);
    }

    @Override
    public void YuMePlayer_HideImage(int imageId)
    {
        visibleImages.remove(imageId);
    }

    @Override
    public void YuMePlayer_ShowCountdown(int secondsLeft, YuMeAssetType assetType)
    {
        calls.add("ShowCountdown " + secondsLeft);
    }

    @Override
    public void YuMePlayer_SetOverlaysVisibility(boolean visible)
    {
        calls.add("SetOverlaysVisibility " + visible);
    }

    @Override
    public void YuMePlayer_SetControlBarVisibility(boolean visible, boolean animate, boolean showExtraOverlay)
    {
        calls.add("SetControlBarVisibility " + visible);
        controlBarVisible = visible;
    }

    @Override
    public void YuMePlayer_OpenClickURL(String clickUrl, String landingPageUrl, YuMeClickType clickType, String target)
    {
        calls.add("OpenClickURL " + clickUrl);
        openedUrls.add(clickUrl);
    }

    @Override
    public void YuMePlayer_AddEventToCalendar(String icsUrl)
    {
        calls.add("AddEventToCalendar " + icsUrl);
    }

    @Override
    public void YuMePlayer_ShowSurvey(YuMeVastSurveyInfo surveyInfo)
    {
        calls.add("ShowSurvey " + surveyInfo.surveyPosition);
        surveys.add(surveyInfo);
    }
}
