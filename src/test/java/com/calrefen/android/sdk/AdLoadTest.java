/*
 * Tests ad loading through YuMeSDK_InitAd against a stub ad server. params(name) picks the
 * scenario: inline, wrapper, slates, empty, nomedia or noslates. Each test initializes the SDK and
 * prefetches a preroll, then checks the server's recorded requests and the AdData that loadAd
 * built, often reading the SDK's static fields directly. The checks cover the POSTed request and
 * its JSON context, catalog contents and video URL choice, wrapper tracker merging, slate parsing,
 * extension fields, the unfilled URL on an empty answer, and error URLs for ads without playable
 * media.
 */
package com.calrefen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class AdLoadTest extends SdkTestBase
{
    @Test
    public void prefetchPostsTheRequestAndLoadsTheInlineAd() throws Exception
    {
        init(params("inline"), null);

        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        // The first recorded request is the primary one, and it is POSTed because loadAd sends a
        // JSON body with it.
        StubAdServer.Request post = server.getRequests().get(0);
        assertEquals("POST", post.method);
        assertTrue(post.path, post.path.startsWith("/inline/dynamic_preroll_playlist.vast2xml?domain=test_domain&uuid="));
        assertTrue(post.path, post.path.endsWith("&extra=on"));
        JSONObject context = new JSONObject(post.body).getJSONObject("context");
        // pre_fetch reads "true" because YuMeSDK_InitAd loads with prefetching on; AdPlayTest sees
        // "false" for a streamed ad.
        assertEquals("true", context.getJSONObject("yume_sdk").getString("pre_fetch"));
        assertEquals("30", context.getJSONObject("demography").getString("age"));
        assertEquals("640", context.getJSONObject("player").getString("width"));

        AdData ad = loadedAd();
        assertEquals("ad-1", ad.details.getAdId());
        assertEquals(8, ad.details.getDisplayDuration());
        assertEquals(server.getBaseUrl() + "/landing", ad.tracker.getClickUrl());
        assertEquals(server.getBaseUrl() + "/track/start", ad.tracker.getEventUrls(TrackingEvent.ZERO).getUrls().get(0));
        // With default params, the selector returns the low-bitrate MP4.
        assertEquals(server.getBaseUrl() + "/assets/low.mp4", YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(ad.catalog, null));
    }

    @Test
    public void catalogKeepsOnlyProgressiveMediaOfSupportedTypes() throws Exception
    {
        init(params("inline"), null);

        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        List<MediaInfo> media = loadedAd().catalog.getMediaList();
        String assets = server.getBaseUrl() + "/assets/";
        // Five entries remain, in this order: three MP4 bitrates, the 3GP clip and the PNG banner.
        assertEquals(Arrays.asList(assets + "high.mp4", assets + "mid.mp4", assets + "low.mp4", assets + "clip.3gp", assets + "banner.png"),
                media.stream().map(MediaInfo::getUrl).collect(Collectors.toList()));
        assertEquals(Arrays.asList("video/mp4", "video/mp4", "video/mp4", "video/3gpp", "image/png"),
                media.stream().map(MediaInfo::getMimeType).collect(Collectors.toList()));
    }

    @Test
    public void videoUrlFollowsFormatBitrateAndNetworkFlags() throws Exception
    {
        init(params("inline"), null);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        AssetCatalog catalog = loadedAd().catalog;
        // adParams is the shared static object, so changing its flags after loading changes what
        // selectVideoUrl returns, without reloading the ad.
        YuMeAdParams flags = YuMeSDKInterfaceImpl.adParams;
        String assets = server.getBaseUrl() + "/assets/";

        assertEquals(assets + "low.mp4", YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(catalog, null));

        // High bitrate support switches the choice to high.mp4.
        flags.bSupportHighBitRate = true;
        assertEquals(assets + "high.mp4", YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(catalog, null));

        flags.bSupportHighBitRate = false;
        // Auto network detection on a cellular connection picks the 3GP clip instead.
        flags.bSupportAutoNetworkDetect = true;
        assertEquals(YuMeConnectionType.CELLULAR, YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetConnectionType());
        assertEquals(assets + "clip.3gp", YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(catalog, null));

        // The Robolectric shadow marks the active network as Wi-Fi, and the choice then falls back
        // to low.mp4.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertEquals(YuMeConnectionType.WIFI, YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetConnectionType());
        assertEquals(assets + "low.mp4", YuMeSDKInterfaceImpl.assetSelector.selectVideoUrl(catalog, null));
    }

    @Test
    public void wrapperChainMergesTrackersIntoTheInlineLinear() throws Exception
    {
        init(params("wrapper"), null);

        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        // There are two requests: the POSTed primary answer is a wrapper, and its tag URI is
        // fetched by GET with the slot's params appended.
        List<StubAdServer.Request> requests = server.getRequests();
        assertEquals("POST", requests.get(0).method);
        assertTrue(requests.get(0).path, requests.get(0).path.startsWith("/wrapper/dynamic_preroll_playlist.vast2xml?"));
        StubAdServer.Request get = requests.get(1);
        assertEquals("GET", get.method);
        assertTrue(get.path, get.path.startsWith("/wrapper/inline.xml?tag=1&domain=test_domain&width=640&height=360&"));
        assertTrue(get.path, get.path.endsWith("&age=30&extra=on&slot_type=PREROLL"));

        AdData ad = loadedAd();
        String base = server.getBaseUrl();
        // The ad ID and the single mid.mp4 media come from the inline answer, because loadAd drops
        // the wrapper's linears.
        assertEquals("wrapped-1", ad.details.getAdId());
        assertEquals(Arrays.asList(base + "/assets/mid.mp4"),
                ad.catalog.getMediaList().stream().map(MediaInfo::getUrl).collect(Collectors.toList()));
        // For both start and impression, the wrapper's URL comes before the inline one. For start,
        // this follows from loadAd adding the wrapper linear's trackers inside the loop and the
        // chosen linear's trackers after it.
        assertEquals(Arrays.asList(base + "/track/wrapper-start", base + "/track/start"),
                ad.tracker.getEventUrls(TrackingEvent.ZERO).getUrls());
        assertEquals(Arrays.asList(base + "/track/wrapper-impression", base + "/track/impression"),
                ad.tracker.getEventUrls(TrackingEvent.IMPRESSION).getUrls());
    }

    @Test
    public void slateExtensionBuildsSlatesAndTheirElements() throws Exception
    {
        init(params("slates"), null);

        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        AdData ad = loadedAd();
        // Slate ads skip loadAd's lowest-sequence linear step.
        assertTrue(ad.isSlateAd);
        assertEquals(Arrays.asList("intro", "video", "outro"), ad.slates.getSlateIds());
        assertEquals("outro", ad.slates.getSlateMap().get("video").getNextSlateId());

        // Element IDs 101 to 105 match the constants in AdPlayTest, which clicks 105 to link to a
        // slate the ad lacks.
        HashMap<Integer, InteractiveOverlay> elements = ad.slates.getSlateMap().get("intro").getOverlays();
        assertEquals(Arrays.asList(101, 102, 103, 104, 105), elements.keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("more", "tap", "close", "replay"),
                Arrays.asList(elements.get(101).getName(), elements.get(102).getName(), elements.get(103).getName(), elements.get(104).getName()));
        assertEquals(Arrays.asList(ElementAction.LINKTOSLATE, ElementAction.FLIP, ElementAction.CLOSEAD, ElementAction.REPLAY),
                Arrays.asList(elements.get(101).action, elements.get(102).action, elements.get(103).action, elements.get(104).action));

        InteractiveOverlay more = elements.get(101);
        assertEquals(CornerPosition.BOTTOM_RIGHT, more.region);
        assertEquals("video", more.getTargetSlateId());
        InteractiveOverlay tap = elements.get(102);
        assertEquals(YuMeTransitionEffect.FLIP, tap.getTransitionEffect());
        // tap shows from second 2 for 1 second, and AdPlayTest plays to 2 before clicking it.
        assertEquals(2, tap.getStartTime());
        assertEquals(1, tap.getVisibleDuration());
    }

    @Test
    public void inlineExtensionSetsExpirationAndImpressionMacro() throws Exception
    {
        init(params("inline"), null);

        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        AdData ad = loadedAd();
        assertEquals(3600, ad.details.getExpirationTime());
        // Firing ZERO must send the impression URL to the server with domain=test_domain in its
        // query.
        YuMeSDKInterfaceImpl.sessionManager.trackEvent(TrackingEvent.ZERO, ad.tracker, null, true);
        assertEquals(1, requests("/track/impression?domain=test_domain", 1).size());
    }

    @Test
    public void emptyAnswerFiresTheUnfilledUrl() throws Exception
    {
        init(params("empty"), null);

        // The empty scenario's answer holds no ad, so InitAd returns false after the unfilled URL
        // fires.
        assertFalse(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        List<StubAdServer.Request> unfilled = requests("/empty/static_register_unfilled_request.gif", 1);
        assertEquals(1, unfilled.size());
        assertEquals("GET", unfilled.get(0).method);
        String path = unfilled.get(0).path;
        // The unfilled GET carries the same slot params as a wrapper follow-up.
        assertTrue(path, path.startsWith("/empty/static_register_unfilled_request.gif?domain=test_domain&width=640&height=360&"));
        assertTrue(path, path.endsWith("&age=30&extra=on&slot_type=PREROLL"));
    }

    @Test
    public void adWithoutPlayableMediaReportsItsErrorUrl() throws Exception
    {
        init(params("nomedia"), null);

        // Loading fails at validation, and because shouldReportErrors was set, the ad's error URL
        // is hit with code 403.
        assertFalse(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        assertEquals(1, requests("/track/error?code=403", 1).size());

        // Calling init again replaces the SDK's static state for the second scenario.
        init(params("noslates"), null);

        assertFalse(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));

        assertEquals(1, requests("/track/slates-error?code=403", 1).size());
    }
}
