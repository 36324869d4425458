package com.calrefen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AdLoadTest extends SdkTestBase
{
    @Test
    public void prefetchPostsTheRequestAndLoadsTheInlineAd() throws Exception
    {
        init(params("inline"), null);

        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        StubAdServer.Request post = server.getRequests().get(0);
        assertEquals("POST", post.method);
        assertTrue(post.path, post.path.startsWith("/inline/dynamic_preroll_playlist.vast2xml?domain=test_domain&uuid="));
        assertTrue(post.path, post.path.endsWith("&extra=on"));
        JSONObject context = new JSONObject(post.body).getJSONObject("context");
        assertEquals("true", context.getJSONObject("yume_sdk").getString("pre_fetch"));
        assertEquals("30", context.getJSONObject("demography").getString("age"));
        assertEquals("640", context.getJSONObject("player").getString("width"));

        AdData ad = loadedAd();
        assertEquals("ad-1", ad.details.getAdId());
        assertEquals(8, ad.details.getDisplayDuration());
        assertEquals(server.getBaseUrl() + "/landing", ad.tracker.getClickUrl());
        assertEquals(server.getBaseUrl() + "/track/start", ad.tracker.getEventUrls(TrackingEvent.ZERO).getUrls().get(0));
        assertEquals(server.getBaseUrl() + "/assets/low.mp4", YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(ad.catalog, null));
    }
}
