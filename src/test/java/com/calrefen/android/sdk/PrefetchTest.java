package com.calrefen.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class PrefetchTest extends SdkTestBase
{
    private static final File ASSETS = new File("src/test/resources/server/assets");

    private static AdBlockData block(int index)
    {
        return YuMeSDKInterfaceImpl.adPodManager.getAdPods().get(index).getBlock();
    }

    private boolean prefetched(int index) throws Exception
    {
        return sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL)
                && await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(block(index)));
    }

    private File cached(String asset)
    {
        return new File(YuMeSDKInterfaceImpl.assetCache.directory, StringUtil.sanitize(server.getBaseUrl() + "/assets/" + asset));
    }

    private long gets()
    {
        return server.getRequests().stream().filter(r -> r.method.equals("GET") && r.path.startsWith("/assets/")).count();
    }

    @Test
    public void prefetchCachesTheAssetsAndASecondPrefetchFindsThemDownloaded() throws Exception
    {
        init(params("inline"), null);
        assertTrue(prefetched(0));

        for (String asset : new String[] {"high.mp4", "mid.mp4", "low.mp4", "banner.png"})
        {
            assertArrayEquals(asset, Files.readAllBytes(new File(ASSETS, asset).toPath()), Files.readAllBytes(cached(asset).toPath()));
        }
        assertEquals(4, gets());

        assertTrue(prefetched(1));
        assertEquals(4, gets());
        assertTrue(block(1).getAssets().stream().allMatch(Asset::isDownloaded));
        JSONObject second = new JSONObject(server.getRequests().stream().filter(r -> r.method.equals("POST")).skip(1).findFirst().get().body);
        assertEquals("ad-1", second.getJSONObject("context").getJSONObject("yume_sdk").getJSONArray("ad_guid").getString(0));

        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
        assertEquals("file://" + cached("low.mp4").getAbsolutePath(), player.adInfo.baseAssetUrl);
    }

    @Test
    public void aPartialFileIsResumedWithARangeRequest() throws Exception
    {
        init(params("inline"), null);
        byte[] whole = Files.readAllBytes(new File(ASSETS, "low.mp4").toPath());
        File partial = new File(YuMeSDKInterfaceImpl.assetCache.downloadingDirectory, cached("low.mp4").getName());
        Files.write(partial.toPath(), Arrays.copyOf(whole, 1000));

        assertTrue(prefetched(0));

        assertEquals("bytes=1000-", requests("/assets/low.mp4", 2).stream().filter(r -> r.method.equals("GET")).findFirst().get().range);
        assertArrayEquals(whole, Files.readAllBytes(cached("low.mp4").toPath()));
    }

    @Test
    public void pausedDownloadsFinishOnResume() throws Exception
    {
        init(params("inline"), null);
        server.setDelayMillis(1500);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        File partial = new File(YuMeSDKInterfaceImpl.assetCache.downloadingDirectory, cached("low.mp4").getName());
        assertTrue(await(() -> partial.length() > 0));

        sdk.YuMeSDK_PauseDownloads();
        assertFalse(cached("low.mp4").exists());
        int whole = (int) new File(ASSETS, "low.mp4").length();
        server.setDelayMillis(0);
        sdk.YuMeSDK_ResumeDownloads();

        assertTrue(await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(block(0))));
        assertTrue(block(0).getAssets().stream().allMatch(Asset::isDownloaded));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.path.equals("/assets/low.mp4") && ("bytes=" + (whole / 2) + "-").equals(r.range)));
    }

    @Test
    public void noRoomRefusesTheDownload() throws Exception
    {
        init(params("inline"), null);
        DiskSpaceMonitor.availableBytes = 0;

        assertTrue(prefetched(0));

        assertEquals(4, server.getRequests().stream().filter(r -> r.method.equals("HEAD")).count());
        assertEquals(0, gets());
        assertFalse(cached("low.mp4").exists());
    }

    @Test
    public void aFailingVideoIsRetriedThenTheAdFallsBackToItsImage() throws Exception
    {
        init(params("retry"), null);
        assertTrue(prefetched(0));

        assertEquals(3, server.getRequests().stream().filter(r -> r.path.equals("/assets/missing.mp4")).count());
        assertTrue(loadedAd().isImageFallback);

        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
        assertEquals("file://" + cached("banner.png").getAbsolutePath(), player.adInfo.baseAssetUrl);
        assertEquals(YuMeAssetType.IMAGE, player.adInfo.eBaseAssetType);
        assertTrue(videoPlayer.calls.isEmpty());
    }
}
