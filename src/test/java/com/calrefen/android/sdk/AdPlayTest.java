package com.calrefen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdPlayTest extends SdkTestBase
{
    private void prefetchAndShow(String scenario) throws Exception
    {
        init(params(scenario), null);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        assertTrue(await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(loadedAd() == null ? null : YuMeSDKInterfaceImpl.adPodManager.getAdPods().get(0).getBlock())));
        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
        assertTrue(await(() -> player.calls.contains("VideoStarted")));
    }

    @Test
    public void prefetchedPrerollPlaysToCompletedWithEveryPing() throws Exception
    {
        prefetchAndShow("inline");
        assertTrue(videoPlayer.isLocalFile);
        assertEquals(1, app.playStarted);

        player.playTo(8);

        assertTrue(await(() -> app.statuses.contains(YuMePlaybackStatus.COMPLETED)));
        for (String ping : new String[] {"impression?domain=test_domain", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
        {
            assertEquals(ping, 1, requests("/track/" + ping, 1).size());
        }
        System.out.println(player.calls);
    }
}
