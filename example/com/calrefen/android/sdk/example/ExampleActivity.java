/*
 * Android activity that builds the SDK's ad parameters from its launch intent, prefetches one
 * pre-roll and, if that succeeds, asks the SDK to show it a second later on the main looper,
 * printing each result. As the SDK's YuMeAppInterface it reports the full display size as the
 * parent view and prints the play-start and playback-status callbacks the SDK sends back.
 */
package com.calrefen.android.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.calrefen.android.sdk.StubPlayer;
import com.calrefen.android.sdk.StubVideoPlayer;
import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdParams;
import com.calrefen.android.sdk.YuMeAppInterface;
import com.calrefen.android.sdk.YuMeParentViewInfo;
import com.calrefen.android.sdk.YuMePlaybackStatus;
import com.calrefen.android.sdk.YuMeSDKInterfaceImpl;

/**
 * An app screen that starts the SDK, prefetches a pre-roll from the ad server named by the
 * ad_server_url extra, shows it a second later, and prints what the SDK reports.
 */
public class ExampleActivity extends Activity implements YuMeAppInterface
{
    /**
     * Intent extra key under which ExampleHost passes the stub server's base URL.
     */
    public static final String EXTRA_AD_SERVER_URL = "ad_server_url";

    private final YuMeSDKInterfaceImpl sdk = new YuMeSDKInterfaceImpl();
    StubVideoPlayer videoPlayer;
    StubPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The stub player wraps the video player, and both are handed to YuMeSDK_Init, so they are
        // built before it.
        videoPlayer = new StubVideoPlayer(this);
        player = new StubPlayer(videoPlayer);

        YuMeAdParams params = new YuMeAdParams();
        // getStringExtra gives null when the launching intent lacks the extra.
        params.adServerUrl = getIntent().getStringExtra(EXTRA_AD_SERVER_URL);
        params.domainId = "example_domain";
        params.bRequireVastAds = true;
        params.bSupportMP4 = true;
        sdk.YuMeSDK_Init(this, params, this, player, videoPlayer, null);

        boolean loaded = sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL);
        System.out.println("App: pre-roll prefetched: " + loaded);
        // The show is scheduled only when the prefetch reported true; otherwise the activity does
        // nothing more.
        if (loaded)
        {
            // Posted 1000 ms ahead on the main looper, so under Robolectric the show runs only
            // once the looper's clock is moved past that delay.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> System.out.println("App: pre-roll shown: " + sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL)), 1000);
        }
    }

    @Override
    public YuMeParentViewInfo YuMeApp_GetParentViewInfo()
    {
        // The parent view is the whole display in pixels, not the activity's own view bounds.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        YuMeParentViewInfo info = new YuMeParentViewInfo();
        info.width = metrics.widthPixels;
        info.height = metrics.heightPixels;
        return info;
    }

    @Override
    public void YuMeApp_PlayStarted()
    {
        System.out.println("App: ad play started");
    }

    @Override
    public void YuMeApp_PlaybackStatus(YuMePlaybackStatus status)
    {
        System.out.println("App: ad playback status: " + status);
    }
}
