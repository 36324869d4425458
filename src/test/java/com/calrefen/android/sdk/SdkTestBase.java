/*
 * Base for the Robolectric SDK tests, giving each test a fresh StubAdServer over
 * src/test/resources/server, the stub renderer and video player, a recording App and a new
 * YuMeSDKInterfaceImpl. The server is started before each test and stopped after it, and its base
 * URL carries a random port, so params() and every URL built from it only hold for the current
 * test. await is the usual way to wait, since SDK callbacks posted to the main looper only run
 * when it is idled.
 */
package com.calrefen.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts StubAdServer on the test data and the SDK with the stand-in player and video player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase
{
    /** The app: records what the SDK tells it. */
    static final class App implements YuMeAppInterface
    {
        /**
         * Statuses are kept in the order reported; tests compare the whole list, so a repeated
         * status fails them.
         */
        final List<YuMePlaybackStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        int playStarted;

        @Override
        public YuMeParentViewInfo YuMeApp_GetParentViewInfo()
        {
            YuMeParentViewInfo info = new YuMeParentViewInfo();
            // The SDK is given a fixed 640 by 360 parent view with 40 pixels of bars.
            info.width = 640;
            info.height = 360;
            info.statusBarAndTitleBarHeight = 40;
            return info;
        }

        @Override
        public void YuMeApp_PlayStarted()
        {
            playStarted++;
        }

        @Override
        public void YuMeApp_PlaybackStatus(YuMePlaybackStatus status)
        {
            statuses.add(status);
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final StubAdServer server = new StubAdServer(new File("src/test/resources/server"));
    final StubVideoPlayer videoPlayer = new StubVideoPlayer(context);
    final StubPlayer player = new StubPlayer(videoPlayer);
    final App app = new App();
    final YuMeSDKInterfaceImpl sdk = new YuMeSDKInterfaceImpl();

    @Before
    public void startServer() throws Exception
    {
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    YuMeAdParams params(String scenario)
    {
        YuMeAdParams params = new YuMeAdParams();
        params.adServerUrl = server.getBaseUrl() + "/" + scenario;
        params.domainId = "test_domain";
        params.qsParams = "age=30&extra=on";
        params.bRequireVastAds = true;
        params.bSupportMP4 = true;
        return params;
    }

    void init(YuMeAdParams params, YuMeSurveyInterface survey)
    {
        sdk.YuMeSDK_Init(context, params, app, player, videoPlayer, survey);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        // Each pass idles the main looper before checking, so work queued there runs first; passes
        // repeat every 20 ms, and at least one runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
        }
        return false;
    }

    /** The ad of the oldest prefetched pod. */
    static AdData loadedAd()
    {
        return YuMeSDKInterfaceImpl.adPodManager.getAdPods().get(0).getBlock().getAdData();
    }

    List<StubAdServer.Request> requests(String pathPart, int count) throws InterruptedException
    {
        // After five seconds this returns whatever matched, even fewer than count, so callers
        // should check the size.
        return server.waitForRequests(pathPart, count, 5000);
    }
}
