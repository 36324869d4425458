/*
 * Checks the SDK's asset prefetch end to end against StubAdServer: YuMeSDK_InitAd fetches an ad
 * and then downloads its assets into the asset cache. The tests then inspect the cache files, the
 * server's request log and the loaded block. The helpers read pods through the static
 * YuMeSDKInterfaceImpl fields, so block(i) sees whatever pods the InitAd calls built. The last two
 * tests drive AssetDownloadTask and TaskQueue directly: one covers a size query that is retried
 * once and then fails, and the other makes 8000 enqueues from four threads that must all return.
 */
package com.calrefen.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;

public class PrefetchTest extends SdkTestBase
{
    /**
     * The server's root is src/test/resources/server, so a request for /assets/low.mp4 is served
     * from this folder; the expected bytes are read straight from here.
     */
    private static final File ASSETS = new File("src/test/resources/server/assets");

    /**
     * The index counts pods in the list that getAdPods returns; tests use 0 after the first InitAd
     * and 1 after the second.
     */
    private static AdBlockData block(int index)
    {
        return YuMeSDKInterfaceImpl.adPodManager.getAdPods().get(index).getBlock();
    }

    private boolean prefetched(int index) throws Exception
    {
        // The && short-circuits, so await only runs when InitAd returned true; await pumps the
        // main looper and gives false after its ten-second limit.
        return sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL)
                && await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(block(index)));
    }

    private File cached(String asset)
    {
        // The cache name is the sanitized full asset URL, which contains the server's randomly
        // chosen port, so it has to be built from getBaseUrl inside each test.
        return new File(YuMeSDKInterfaceImpl.assetCache.directory, StringUtil.sanitize(server.getBaseUrl() + "/assets/" + asset));
    }

    private long gets()
    {
        // Only GETs under /assets/ count, so HEAD size queries and the POSTed ad requests are left
        // out.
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
        // Four GETs for four assets means each asset was fetched once.
        assertEquals(4, gets());

        assertTrue(prefetched(1));
        // The count is still four: the second prefetch finds every asset in the cache and sends no
        // new GET.
        assertEquals(4, gets());
        assertTrue(block(1).getAssets().stream().allMatch(Asset::isDownloaded));
        // skip(1) picks the second POST, that is, the second ad request; the test requires its
        // first ad_guid to be "ad-1".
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
        // A partial download sits in downloadingDirectory under the same sanitized name as its
        // finished file in the cache directory.
        File partial = new File(YuMeSDKInterfaceImpl.assetCache.downloadingDirectory, cached("low.mp4").getName());
        Files.write(partial.toPath(), Arrays.copyOf(whole, 1000));

        assertTrue(prefetched(0));

        // This waits for up to two requests to low.mp4 and takes the first GET; "bytes=1000-"
        // shows that the download resumed at the seeded length instead of restarting.
        assertEquals("bytes=1000-", requests("/assets/low.mp4", 2).stream().filter(r -> r.method.equals("GET")).findFirst().get().range);
        assertArrayEquals(whole, Files.readAllBytes(cached("low.mp4").toPath()));
    }

    @Test
    public void pausedDownloadsFinishOnResume() throws Exception
    {
        init(params("inline"), null);
        // For each GET the server writes half the body, flushes, then sleeps this long, so the
        // partial file stops at half its size long enough to pause.
        server.setDelayMillis(1500);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        File partial = new File(YuMeSDKInterfaceImpl.assetCache.downloadingDirectory, cached("low.mp4").getName());
        assertTrue(await(() -> partial.length() > 0));

        sdk.YuMeSDK_PauseDownloads();
        assertFalse(cached("low.mp4").exists());
        // The server splits at length / 2 with integer division, so a 1001-byte file would resume
        // at "bytes=500-".
        int whole = (int) new File(ASSETS, "low.mp4").length();
        // The delay is cleared before resuming so that the resumed GET completes at once.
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
        // This static field tells DiskSpaceMonitor that there is no free space.
        DiskSpaceMonitor.availableBytes = 0;

        assertTrue(prefetched(0));

        // There are four HEAD size queries, one per asset, and no GET, so sizes are checked before
        // any download starts and the lack of room stops all four.
        assertEquals(4, server.getRequests().stream().filter(r -> r.method.equals("HEAD")).count());
        assertEquals(0, gets());
        assertFalse(cached("low.mp4").exists());
    }

    @Test
    public void aFailingVideoIsRetriedThenTheAdFallsBackToItsImage() throws Exception
    {
        init(params("retry"), null);
        assertTrue(prefetched(0));

        // Three requests in all for the failing video, after which the ad is marked as an image
        // fallback.
        assertEquals(3, server.getRequests().stream().filter(r -> r.path.equals("/assets/missing.mp4")).count());
        assertTrue(loadedAd().isImageFallback);

        assertTrue(sdk.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL));
        assertEquals("file://" + cached("banner.png").getAbsolutePath(), player.adInfo.baseAssetUrl);
        assertEquals(YuMeAssetType.IMAGE, player.adInfo.eBaseAssetType);
        // Showing the image fallback leaves the video player untouched.
        assertTrue(videoPlayer.calls.isEmpty());
    }

    @Test
    public void aDownloadOfUnknownLengthIsCached() throws Exception
    {
        init(params("inline"), null);
        // In chunked mode GET bodies carry no Content-Length, but HEAD answers still report the
        // size.
        server.setChunked(true);

        assertTrue(prefetched(0));

        assertArrayEquals(Files.readAllBytes(new File(ASSETS, "low.mp4").toPath()), Files.readAllBytes(cached("low.mp4").toPath()));
    }

    @Test
    public void aRetryingDownloadPausedAndResumedRetriesOnToItsFailure() throws Exception
    {
        init(params("retry"), null);
        assertTrue(sdk.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL));
        // requests() can return fewer than asked for after five seconds, so the size is asserted.
        assertEquals(2, requests("/assets/missing.mp4", 2).size());
        Thread.sleep(300);

        sdk.YuMeSDK_PauseDownloads();
        sdk.YuMeSDK_ResumeDownloads();

        assertTrue(await(() -> !YuMeSDKInterfaceImpl.assetPrefetcher.isDownloading(block(0))));
        // Four requests, one more than the uninterrupted retry test, so the pause and resume add
        // one attempt and the task still ends in the image fallback.
        assertEquals(4, server.getRequests().stream().filter(r -> r.path.equals("/assets/missing.mp4")).count());
        assertTrue(loadedAd().isImageFallback);
    }

    @Test
    public void aSizeQueryThatFailsForGoodOnItsRetryIsReportedOnce() throws Exception
    {
        AtomicInteger heads = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            // First unavailable, then a 200 without Content-Length
            exchange.sendResponseHeaders((heads.getAndIncrement() == 0) ? 503 : 200, -1);
            exchange.close();
        });
        host.start();
        AtomicInteger failures = new AtomicInteger();
        AssetDownloadTask task = new AssetDownloadTask("http://127.0.0.1:" + host.getAddress().getPort() + "/a.mp4");
        task.setRequest(new AssetRequest(RequestType.HEAD));
        task.setMaxRetries(3);
        // This allows up to three retries one second apart.
        task.setRetryIntervalSeconds(1);
        task.setHttpClient(new DefaultHttpClient());
        // Only messages with what == 1 are counted as failure reports; the callback returns true
        // for every message, because the count after increment is always above zero.
        task.setHandler(new Handler(Looper.getMainLooper(), msg -> (msg.what != 1) || (failures.incrementAndGet() > 0)));

        TaskQueue.getInstance().enqueue(task);
        Thread.sleep(3500);
        // After the wait, idling the main looper delivers the messages the task posted to the
        // handler.
        shadowOf(Looper.getMainLooper()).idle();
        host.stop(0);

        // Two HEADs, the 503 and one retry: the 200 without a length ends the retries despite
        // maxRetries being three.
        assertEquals(2, heads.get());
        assertEquals(1, failures.get());
    }

    @Test
    public void tasksFinishingWhileOthersAreQueuedAllEnd() throws Exception
    {
        // An empty file named after the sanitized URL lets every task find its asset already in
        // the downloaded directory.
        File done = Files.createTempDirectory("done").toFile();
        String url = "http://127.0.0.1/done.mp4";
        assertTrue(new File(done, StringUtil.sanitize(url)).createNewFile());
        DefaultHttpClient client = new DefaultHttpClient();
        // Four threads each enqueue 2000 tasks, 8000 in all, while earlier tasks finish.
        Thread[] enqueuers = new Thread[4];
        for (int t = 0; t < enqueuers.length; t++)
        {
            enqueuers[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++)
                {
                    AssetDownloadTask task = new AssetDownloadTask(url);
                    task.setRequest(new AssetRequest(RequestType.ASSET));
                    task.setDownloadedDir(done.getPath());
                    task.setHttpClient(client);
                    TaskQueue.getInstance().enqueue(task);
                }
            });
            // As daemons, threads stuck in enqueue cannot keep the JVM alive after the test.
            enqueuers[t].setDaemon(true);
            enqueuers[t].start();
        }
        for (Thread enqueuer : enqueuers)
        {
            enqueuer.join(20000);
            // Each thread gets 20 seconds; a thread still alive after that means some enqueue
            // never returned.
            assertFalse(enqueuer.isAlive());
        }
    }
}
