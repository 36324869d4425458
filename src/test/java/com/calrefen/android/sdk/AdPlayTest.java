/*
 * Tests playback end to end. An ad is prefetched, its downloads are awaited, and then it is shown.
 * Recording stubs for the app, renderer and video player are driven with playTo, click, swipe and
 * fail. The asserts check the stubs' recorded calls, the reported statuses and the tracking
 * requests on the stub server, and await polls for results that appear later.
 */
package com.calrefen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdPlayTest extends SdkTestBase
{
    /**
     * Element IDs of the intro slate in the slates scenario.
     */
    private static final int MORE = 101, TAP = 102, CLOSE = 103, REPLAY = 104, GONE = 105;

    private void prefetchAndShow(YuMeAdParams params) throws Exception
    {
        init(params, null);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        // Waiting until the downloads finish makes ShowAd play the local copy.
        AdBlockData block = YuMeSDKInterfaceImpl.adPodManager.getAdPods().get(0).getBlock();
        assertTrue(await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(block)));
        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
    }

    private void prefetchAndShow(String scenario) throws Exception
    {
        prefetchAndShow(params(scenario));
        // Only the inline scenario starts with a video; the slates scenario starts with the intro
        // image.
        if (scenario.equals("inline"))
        {
            assertTrue(await(() -> player.calls.contains("VideoStarted")));
        }
    }

    private boolean showsVideoSlate() throws Exception
    {
        // The video slate is recognized by its high.mp4 path.
        return await(() -> player.calls.contains("VideoStarted") && videoPlayer.path.endsWith("high.mp4"));
    }

    @Test
    public void prefetchedPrerollPlaysToCompletedWithEveryPing() throws Exception
    {
        prefetchAndShow("inline");
        assertTrue(videoPlayer.isLocalFile);
        assertEquals(1, app.playStarted);

        // Playing to 8 s, the ad's display duration, should fire every quartile ping exactly once.
        player.playTo(8);

        assertTrue(await(() -> app.statuses.contains(YuMePlaybackStatus.COMPLETED)));
        for (String ping : new String[] {"impression?domain=test_domain", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
        {
            assertEquals(ping, 1, requests("/track/" + ping, 1).size());
        }
    }

    @Test
    public void withoutAPrefetchedAdShowStreamsOne() throws Exception
    {
        init(params("inline"), null);

        // There is no prefetch here, so the ad streams low.mp4. The only server request is the ad
        // request itself, with no asset downloads.
        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));

        assertTrue(await(() -> player.calls.contains("VideoStarted")));
        assertEquals(server.getBaseUrl() + "/assets/low.mp4", videoPlayer.path);
        assertFalse(videoPlayer.isLocalFile);
        assertTrue(server.getRequests().get(0).body.contains("\"pre_fetch\":\"false\""));
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void aBaseAssetClickOpensTheClickUrlWithItsTracking() throws Exception
    {
        prefetchAndShow("inline");
        player.playTo(0);

        player.click(player.adInfo.baseAssetID);

        assertEquals(server.getBaseUrl() + "/landing", player.openedUrls.get(0));
        assertEquals(1, requests("/track/click", 1).size());
    }

    @Test
    public void aSlateOverlayLinksToAnotherSlate() throws Exception
    {
        prefetchAndShow("slates");
        assertTrue(player.adInfo.baseAssetUrl.endsWith("intro.png"));
        player.playTo(0);

        // Clicking MORE pings its own click URL, stops the image and moves to the video slate.
        player.click(MORE);

        assertEquals(1, requests("/track/more-click", 1).size());
        assertTrue(showsVideoSlate());
        assertTrue(player.calls.contains("StopPlay"));
    }

    @Test
    public void aLinkToAMissingSlateEndsThePlayAsFailed() throws Exception
    {
        prefetchAndShow("slates");
        player.playTo(0);

        // GONE links to a slate the ad lacks, which ends play as FAILED.
        player.click(GONE);

        assertTrue(await(() -> app.statuses.contains(YuMePlaybackStatus.FAILED)));
    }

    @Test
    public void aFlipShowsItsTransitionThenTheLinkedSlate() throws Exception
    {
        prefetchAndShow("slates");
        // TAP is visible from second 2 for one second.
        player.playTo(2);
        assertTrue(player.visibleImages.contains(TAP));

        player.click(TAP);

        assertTrue(player.calls.contains("ShowTransitionEffect FLIP"));
        assertTrue(showsVideoSlate());
        assertTrue(player.calls.contains("ShowLinkedAd " + player.adInfo.baseAssetID));

        // The video slate's end links on to the outro, whose swipe flips back to the intro
        player.playTo(8);
        assertTrue(await(() -> (player.adInfo != null) && player.adInfo.baseAssetUrl.endsWith("banner.png")));
        player.playTo(0);
        player.swipe();
        assertTrue(await(() -> player.adInfo.baseAssetUrl.endsWith("intro.png")));
        // There are two flips: one from the TAP click and one from the swipe.
        assertEquals(2, player.calls.stream().filter(c -> c.equals("ShowTransitionEffect FLIP")).count());
    }

    @Test
    public void aVideoThatFailsReportsItsError() throws Exception
    {
        prefetchAndShow("inline");

        // The failure is reported as FAILED by the time fail returns, with no await, and the error
        // URL is pinged with code 403.
        videoPlayer.fail();

        assertEquals(YuMePlaybackStatus.FAILED, app.statuses.get(0));
        assertEquals(1, requests("/track/error?code=403", 1).size());
    }

    @Test
    public void closeEndsTheAdAndReplayPlaysItAgain() throws Exception
    {
        prefetchAndShow("slates");
        player.playTo(1);

        // REPLAY loads the ad info a second time. CLOSE then pings its click URL and ends play as
        // INTERRUPTED.
        player.click(REPLAY);
        assertTrue(await(() -> player.calls.stream().filter(c -> c.startsWith("SetAdInfo")).count() == 2));

        player.click(CLOSE);
        assertEquals(1, requests("/track/close-click", 1).size());
        assertEquals(YuMePlaybackStatus.INTERRUPTED, app.statuses.get(0));
    }

    @Test
    public void theControlBarHidesAfterPlayStartsAndShowsOnClick() throws Exception
    {
        YuMeAdParams params = params("slates");
        // With bEnableCBToggle, the control bar starts visible and hides once play runs. A base
        // asset click shows it briefly instead of opening the click URL.
        params.bEnableCBToggle = true;
        prefetchAndShow(params);
        assertTrue(player.adInfo.controlBarInfo.bIsVisibleAtStart);

        player.playTo(1);
        assertTrue(await(() -> !player.controlBarVisible));

        player.click(player.adInfo.baseAssetID);
        assertTrue(player.controlBarVisible);
        assertTrue(await(() -> !player.controlBarVisible));
        assertTrue(player.openedUrls.isEmpty());
    }

    @Test
    public void aVideoThatNeverStartsTimesOut() throws Exception
    {
        // A 1 s progressive timeout with a video that never starts should end play as TIMED_OUT,
        // ping error code 402 and stop the video player.
        player.progressiveDownloadTimeoutSeconds = 1;
        videoPlayer.videoStarts = false;
        prefetchAndShow(params("inline"));

        assertTrue(await(() -> app.statuses.contains(YuMePlaybackStatus.TIMED_OUT)));
        assertEquals(1, requests("/track/error?code=402", 1).size());
        assertTrue(videoPlayer.calls.contains("Stop"));
    }
}
