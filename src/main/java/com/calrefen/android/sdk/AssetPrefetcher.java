package com.calrefen.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Downloads the assets of prefetched ads into the asset cache: a size query for each asset not yet
 * downloaded, then, with room granted for that size, the download itself. Starts the play of the
 * shown ad once its downloads are over.
 */
@SuppressWarnings("deprecation")
final class AssetPrefetcher implements Handler.Callback
{
    private static final AdLogger logger = AdLogger.getInstance();
    /**
     * The per-request timeout given to every task.
     */
    private static final int TIMEOUT_SECONDS = 30;

    /** A download under way: the block and asset it fetches, and the playlist's retry settings. */
    private static final class Job
    {
        final AdBlockData block;
        final Asset asset;
        final PrefetchConfig config;

        Job(AdBlockData block, Asset asset, PrefetchConfig config)
        {
            this.block = block;
            this.asset = asset;
            this.config = config;
        }
    }

    private final HashMap<AssetDownloadTask, Job> jobs = new HashMap<>();
    /**
     * Task statuses arrive through this handler on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private final DefaultHttpClient httpClient;

    /** The block of the ad being shown, whose downloads its play waits for. */
    AdBlockData activeBlock;
    private boolean startPending = false;

    AssetPrefetcher()
    {
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
        // Up to 10 concurrent connections per route, shared by all tasks.
        connectionManager.setDefaultMaxPerRoute(10);
        httpClient = new DefaultHttpClient(connectionManager);
    }

    /**
     * Queues the block's assets: a size query for each one not yet downloaded, the download (which
     * answers at once) for the others.
     */
    synchronized void prefetch(AdBlockData block, PrefetchConfig config)
    {
        for (Asset asset : block.getAssets())
        {
            boolean downloaded = StringUtil.isDownloaded(YuMeSDKInterfaceImpl.assetCache.directory, asset.getUrl());
            // A cached asset skips the size query and the disk grant: its ASSET task answers at
            // once with 0 bytes granted.
            queue(new Job(block, asset, config), downloaded ? RequestType.ASSET : RequestType.HEAD, 0L);
        }
    }

    private void queue(Job job, RequestType type, long availableBytes)
    {
        AssetDownloadTask task = new AssetDownloadTask(job.asset.getUrl());
        task.setRequest(new AssetRequest(type));
        task.setDownloadedDir(YuMeSDKInterfaceImpl.assetCache.directory);
        task.setDownloadingDir(YuMeSDKInterfaceImpl.assetCache.downloadingDirectory);
        task.enableResume();
        // Negative playlist values become 0, that is, no retries and no wait between them.
        task.setMaxRetries(Math.max(0, job.config.getCreativeRetryAttempts()));
        task.setRetryIntervalSeconds(Math.max(0, job.config.getCreativeRetryInterval()));
        task.setTimeoutSeconds(TIMEOUT_SECONDS);
        task.setUserAgent(YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetUserAgent());
        task.setHttpClient(httpClient);
        task.setHandler(handler);
        task.setAvailableBytes(availableBytes);
        // Keyed by task so that handleMessage finds the job. A status for a task no longer in the
        // map is ignored.
        jobs.put(task, job);
        TaskQueue.getInstance().enqueue(task);
    }

    /**
     * Takes a task's status on the main looper: 2 for a size query queues the download, 2 and 4
     * for a download mark the asset downloaded, 1 and 3 end it undownloaded.
     */
    @Override
    public synchronized boolean handleMessage(Message msg)
    {
        AssetDownloadTask task = (AssetDownloadTask) msg.obj;
        Job job = jobs.get(task);
        // Status 0 leaves the job in place and changes nothing.
        if ((msg.what == 0) || (job == null))
        {
            return true;
        }
        // Removed before any requeue, so isDownloading sees only the new task for this block.
        jobs.remove(task);
        String url = task.getUrl();
        if ((msg.what == 2) && (task.getAssetRequest().type == RequestType.HEAD))
        {
            // The grant takes the size from the shared budget, and the download is told how much
            // it was granted.
            if (DiskSpaceMonitor.hasSpaceFor(task.getContentLength()))
            {
                queue(job, RequestType.ASSET, task.getContentLength());
                return true;
            }
            // With no room the asset stays undownloaded, and the block's downloads may end below.
            logger.error("Not enough space for Asset (" + task.getContentLength() + " bytes): " + url);
        }
        else if ((msg.what == 2) || (msg.what == 4))
        {
            job.asset.setDownloaded(true);
            logger.info(((msg.what == 4) ? "Asset already downloaded: " : "Asset downloaded: ") + url);
        }
        else
        {
            logger.error("Asset download failed, status " + msg.what + ", HTTP " + task.getStatusCode() + ": " + url);
        }
        // The block's downloads are over once no job of it remains.
        if (!isDownloading(job.block))
        {
            onDownloadsOver(job.block);
        }
        return true;
    }

    boolean isDownloading(AdBlockData block)
    {
        for (Job job : jobs.values())
        {
            if (job.block == block)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A video ad none of whose videos arrived falls back to its image when that is cached; the
     * shown ad's play starts if it waited for these downloads.
     */
    private void onDownloadsOver(AdBlockData block)
    {
        AdData ad = block.getAdData();
        // Slates and image ads have no video-to-image fallback to decide.
        if (!ad.isSlateAd && !ad.isImageAd)
        {
            boolean videoCached = false;
            boolean imageCached = false;
            for (Asset asset : block.getAssets())
            {
                // For example, a failed video and a downloaded image give videoCached false and
                // imageCached true, so the ad falls back to the image.
                videoCached |= asset.isDownloaded() && (asset.getType() == AssetType.VIDEO);
                imageCached |= asset.isDownloaded() && (asset.getType() == AssetType.IMAGE);
            }
            if (!videoCached && imageCached)
            {
                logger.info("Video not downloaded, falling back to the Image.");
                ad.isImageFallback = true;
            }
        }
        // Only the shown ad's block releases a pending start, and the flag is cleared so it starts
        // once.
        if (startPending && (block == activeBlock))
        {
            startPending = false;
            YuMeSDKInterfaceImpl.playerHandler.startPlayback();
        }
    }

    /**
     * Starts the play of the shown ad now, or once its downloads are over.
     */
    synchronized void start()
    {
        // With no active block, play starts at once.
        if ((activeBlock != null) && isDownloading(activeBlock))
        {
            logger.info("Waiting for Asset downloads before play...");
            startPending = true;
        }
        else
        {
            YuMeSDKInterfaceImpl.playerHandler.startPlayback();
        }
    }

    /**
     * Pauses only the tasks under way; tasks queued later start unpaused.
     */
    synchronized void pause()
    {
        for (AssetDownloadTask task : jobs.keySet())
        {
            task.pause();
        }
    }

    synchronized void resume()
    {
        for (AssetDownloadTask task : jobs.keySet())
        {
            task.resume();
        }
    }

    /**
     * Cancels the downloads under way; their blocks' downloads are then over.
     */
    synchronized void abort()
    {
        HashSet<AdBlockData> blocks = new HashSet<>();
        // Iterates a copy because jobs are removed in the loop. Blocks are collected so that each
        // gets onDownloadsOver once.
        for (AssetDownloadTask task : new ArrayList<>(jobs.keySet()))
        {
            task.cancel();
            blocks.add(jobs.remove(task).block);
        }
        for (AdBlockData block : blocks)
        {
            onDownloadsOver(block);
        }
    }
}
