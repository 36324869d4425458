/*
 * Runs the ad lifecycle. YuMeSDK_Init fills the static fields that the other methods use, so it
 * must run before any other call, and a later Init replaces that state for every instance.
 * YuMeSDK_InitAd loads an ad through loadAd with prefetching on and parks its block with the pod
 * manager. YuMeSDK_ShowAd takes that block back, or loads one without prefetching, and hands it to
 * the playback controller. loadAd posts the request, follows wrapper tags by GET and parses every
 * answer into one shared VastContext; fetch and parse turn failures into null or false.
 */
package com.calrefen.android.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * The SDK: started by the app with its parameters and its player, video player and survey module;
 * prefetches ads from the ad server, shows them, and pauses, resumes or aborts asset downloads.
 */
public final class YuMeSDKInterfaceImpl
{
    private static final AdLogger logger = AdLogger.getInstance();
    /**
     * Cap on followed wrappers, used only when the answer leaves context.maxWrappers negative.
     */
    private static final int DEFAULT_MAX_WRAPPERS = 5;
    /**
     * fetch applies it separately as the connect timeout and the read timeout, so one attempt can
     * wait 30 s to connect and 30 s again on a stalled read.
     */
    static final int TIMEOUT_MILLIS = 30000;

    /**
     * These fields are static, so every instance shares them; they are null until YuMeSDK_Init
     * sets them.
     */
    static YuMeAdParams adParams;
    static YuMeAppInterface appInterface;
    static YuMePlayerInterface playerInterface;
    static YuMeSurveyInterface surveyInterface;
    static AndroidBSP bspInterface;
    static SessionManager sessionManager;
    static AssetCache assetCache;
    static AdRequestBuilder assetSelector;
    static AdPlaybackController playerHandler;
    static AdPodManager adPodManager;
    static AssetPrefetcher assetPrefetcher;

    /**
     * Held per instance, unlike the static state above, and set only by YuMeSDK_Init.
     */
    YuMeVideoPlayerInterface videoPlayer;

    /**
     * Starts the SDK; surveyInterface may be null, and then no survey is asked for or shown.
     */
    public void YuMeSDK_Init(Context context, YuMeAdParams adParams, YuMeAppInterface appInterface,
            YuMePlayerInterface playerInterface, YuMeVideoPlayerInterface videoPlayer, YuMeSurveyInterface surveyInterface)
    {
        YuMeSDKInterfaceImpl.adParams = adParams;
        YuMeSDKInterfaceImpl.appInterface = appInterface;
        YuMeSDKInterfaceImpl.playerInterface = playerInterface;
        YuMeSDKInterfaceImpl.surveyInterface = surveyInterface;
        this.videoPlayer = videoPlayer;

        sessionManager = new SessionManager(context);
        bspInterface = new AndroidBSP(context);
        assetCache = new AssetCache(context);
        DiskSpaceMonitor.init(context.getCacheDir());
        assetSelector = new AdRequestBuilder();
        assetSelector.setTvBitrateRange();
        // The controller is created before the player info call so that the info can be stored
        // into it. A failing player only loses that info: the catch logs it and init goes on.
        playerHandler = new AdPlaybackController(this);
        try
        {
            playerHandler.storePlayerInfo(playerInterface.YuMePlayer_GetPlayerInfo());
        }
        catch (YuMePlayerException e)
        {
            logger.error("Player Info not available: " + e.getMessage());
        }
        playerHandler.initControlBarMetrics();
        playerHandler.loadProgressiveDownloadTimeout();
        adPodManager = new AdPodManager();
        assetPrefetcher = new AssetPrefetcher();
        logger.info("SDK Initialized, Version: " + SdkVersion.getVersion());
    }

    /**
     * Prefetches an ad for the slot, on the caller's thread, and queues its asset downloads.
     *
     * @return true when an ad is loaded
     */
    public boolean YuMeSDK_InitAd(YuMeAdBlockType blockType)
    {
        AdBlockData block = loadAd(blockType, true);
        if (block == null)
        {
            return false;
        }
        // details may be null, and the pod is then stored with a null ad ID.
        AdDetails details = block.getAdData().details;
        adPodManager.add(new AdPodInfo(blockType, (details != null) ? details.getAdId() : null, block));
        return true;
    }

    /**
     * Plays the prefetched ad of the slot; with none, requests one and plays it streamed.
     *
     * @return false when there is no ad to play
     */
    public boolean YuMeSDK_ShowAd(YuMeAdBlockType blockType)
    {
        AdPodInfo pod = adPodManager.take(blockType);
        // A pod exists only after a successful YuMeSDK_InitAd for this block type. Otherwise the
        // ad is loaded with prefetch false, so nothing is queued for download and the request says
        // pre_fetch false.
        AdBlockData block = (pod != null) ? pod.getBlock() : loadAd(blockType, false);
        if (block == null)
        {
            return false;
        }
        // The prefetcher learns the playing block before beginAd starts playback.
        assetPrefetcher.activeBlock = block;
        PlaybackReporter.onAdShown();
        playerHandler.beginAd(block.getAdData());
        return true;
    }

    public void YuMeSDK_PauseDownloads()
    {
        assetPrefetcher.pause();
    }

    public void YuMeSDK_ResumeDownloads()
    {
        assetPrefetcher.resume();
    }

    public void YuMeSDK_AbortDownloads()
    {
        assetPrefetcher.abort();
    }

    /**
     * Requests an ad, follows its wrappers and assembles it; fires the unfilled URL when the
     * answer holds no ad.
     *
     * @return the valid ad's block, its assets queued for download when prefetching; else null
     */
    private static AdBlockData loadAd(YuMeAdBlockType blockType, boolean prefetch)
    {
        // buildServerUrl must run first, because saveLastUrl below supplies the URL it built. The
        // primary request is a POST of the JSON body with a single attempt.
        assetSelector.buildServerUrl(blockType);
        JSONObject body = assetSelector.buildRequestJson(blockType, prefetch);
        // One context and one handler serve the primary request and every wrapper request, so the
        // ad parsed so far accumulates in context.ad.
        VastContext context = new VastContext();
        context.primaryRequest = true;
        context.prefetchMode = prefetch;
        VastHandler handler = new VastHandler(context);
        boolean parsed = parse(handler, fetch(assetSelector.saveLastUrl(), String.valueOf(body), 1));

        // A wrapper is followed only while the last parse succeeded and left a tag URI. The cap is
        // maxWrappers, or 5 when it is negative: -1 allows 5 follow-ups, 0 allows none.
        for (int followed = 0; parsed && handler.wrapperSeen && (handler.vastAdTagUri != null)
                && (followed < ((context.maxWrappers < 0) ? DEFAULT_MAX_WRAPPERS : context.maxWrappers)); followed++)
        {
            // The wrapper's linear trackers join the ad's, and its linears make way for the inline one
            if (context.linearsBySequence != null)
            {
                VastContext.ensureAdTracker(context.ad);
                for (VastLinear linear : context.linearsBySequence.values())
                {
                    if (linear.tracker != null)
                    {
                        context.ad.tracker.addAll(linear.tracker);
                    }
                }
            }
            // Clearing the linear maps makes the sequence lookup after the loop see only linears
            // parsed from here on. primaryRequest false marks the next parses as wrapper
            // follow-ups.
            context.linearsBySequence = null;
            context.sequenceOrder = null;
            context.primaryRequest = false;
            String wrappedUrl = AdRequestBuilder.buildUrlWithParams(handler.vastAdTagUri, blockType);
            // Wrapper GETs get maxWrapperRetry + 1 attempts, with negatives clamped to 0: -3 gives
            // 1 attempt, 2 gives 3.
            parsed = parse(handler, fetch(wrappedUrl, null, Math.max(0, context.maxWrapperRetry) + 1));
        }

        AdData ad = context.ad;
        // A null ad counts as unfilled whether the server sent no ad or the first fetch or parse
        // failed, and the unfilled URL is fired in either case.
        if (ad == null)
        {
            logger.info("No Ad received for " + blockType + ".");
            sessionManager.trackUrl(assetSelector.buildUnfilledUrl(blockType), null);
            return null;
        }
        // Slate ads keep their own assets. Other ads take the media, trackers and duration of the
        // linear with the lowest sequence number; sequences {3, 1} pick linear 1. This step
        // expects linearsBySequence to be set whenever sequenceOrder is.
        if (!ad.isSlateAd && (context.sequenceOrder != null))
        {
            VastLinear linear = context.linearsBySequence.get(Collections.min(context.sequenceOrder));
            VastContext.ensureAdTracker(ad);
            VastContext.ensureAdDetails(ad);
            ad.catalog = linear.mediaFiles;
            if (linear.tracker != null)
            {
                ad.tracker.addAll(linear.tracker);
            }
            if (linear.adBreak != null)
            {
                ad.details.setDisplayDuration(linear.adBreak.getDuration());
            }
            // An ad counts as an image ad only when it has a catalog and every media MIME type
            // contains "image". image/png together with video/mp4 gives false, and an empty media
            // list leaves it true.
            ad.isImageAd = (ad.catalog != null);
            if (ad.isImageAd)
            {
                for (MediaInfo media : ad.catalog.getMediaList())
                {
                    if (!media.getMimeType().contains("image"))
                    {
                        ad.isImageAd = false;
                        break;
                    }
                }
            }
            ad.isImageFallback = ad.isImageAd;
        }
        // This is set before validation so that a rejected ad still reports its error URL, as the
        // tests expect for ads without playable media.
        ad.shouldReportErrors = true;
        // The second argument is true only for a streamed load, that is, when not prefetching.
        if (!assetSelector.hasValidAd(ad, !prefetch))
        {
            return null;
        }
        AdBlockData block = new AdBlockData(ad);
        AdRequestBuilder.addPlacementAssets(block);
        if (prefetch)
        {
            assetPrefetcher.prefetch(block, context.prefetchConfig);
        }
        return block;
    }

    /**
     * @return false when there is no document to parse or it is not well formed
     */
    private static boolean parse(VastHandler handler, String xml)
    {
        // The null that fetch returns after failing arrives here, so a failed request reads as a
        // failed parse and ends the wrapper loop.
        if (!StringUtil.isValid(xml))
        {
            return false;
        }
        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        }
        catch (VastPlaylistException e)
        {
            logger.warn(e.getMessage());
        }
        catch (Exception e)
        {
            logger.error("Playlist not parsed: " + e);
            return false;
        }
        return true;
    }

    /**
     * POSTs the body as JSON, or GETs when it is null, trying up to attempts times.
     *
     * @return the answer's text, empty when it has none; null when every attempt failed
     */
    private static String fetch(String url, String body, int attempts)
    {
        // Attempts run back to back with no delay. With attempts of 0 or less, no request is sent
        // and null is returned.
        for (int attempt = 1; attempt <= attempts; attempt++)
        {
            try
            {
                logger.info("Requesting Playlist: " + url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", bspInterface.YuMeBSP_GetUserAgent());
                // A non-null body turns the request into a JSON POST; null keeps the default GET.
                if (body != null)
                {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    try
                    {
                        out.write(body.getBytes("UTF-8"));
                    }
                    finally
                    {
                        out.close();
                    }
                }
                int status = connection.getResponseCode();
                // Any 2xx counts as success: 204 gives 2 and returns the empty text. A 302 or a
                // 500 is logged and the request retried.
                if (status / 100 == 2)
                {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    InputStream in = connection.getInputStream();
                    try
                    {
                        byte[] buffer = new byte[2048];
                        int bytesRead;
                        // Reads to the end of the stream, then decodes the whole body as UTF-8.
                        while ((bytesRead = in.read(buffer)) > 0)
                        {
                            text.write(buffer, 0, bytesRead);
                        }
                    }
                    finally
                    {
                        in.close();
                    }
                    return text.toString("UTF-8");
                }
                logger.error("Playlist Request failed, HTTP " + status + ": " + url);
            }
            catch (Exception e)
            {
                logger.error("Playlist Request failed: " + e + ": " + url);
            }
        }
        return null;
    }
}
