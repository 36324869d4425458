package com.calrefen.android.sdk;

import java.io.File;

/**
 * The bytes the asset cache may still fill: granted to downloads as they start, handed back
 * when a download needs less than it was granted.
 */
final class DiskSpaceMonitor
{
    static long availableBytes;

    /** The bytes left, in MB, when this figure was taken. */
    float storageQuotaMb;

    DiskSpaceMonitor()
    {
        // Locks the class so the figure agrees with the static methods' updates.
        synchronized (DiskSpaceMonitor.class)
        {
            // For example, 52,428,800 bytes left gives 50.0 MB.
            storageQuotaMb = availableBytes / (1024f * 1024f);
        }
    }

    static synchronized void init(File cacheFolder)
    {
        availableBytes = cacheFolder.getUsableSpace();
    }

    /**
     * Grants the bytes when that many remain, and takes them.
     */
    static synchronized boolean hasSpaceFor(long bytes)
    {
        // A request for 0 bytes is always granted.
        if (bytes > availableBytes)
        {
            return false;
        }
        availableBytes -= bytes;
        return true;
    }

    /**
     * Hands back bytes granted earlier and not needed.
     */
    static synchronized void reserveSpace(float bytes)
    {
        // The float is truncated to whole bytes, so 1.9 adds 1.
        availableBytes += (long) bytes;
    }
}
