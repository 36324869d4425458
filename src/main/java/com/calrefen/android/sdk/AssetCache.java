package com.calrefen.android.sdk;

import android.content.Context;

import java.io.File;

/**
 * The asset cache under the app's cache folder: downloads land in downloading_assets and move to
 * downloaded_assets once whole.
 */
final class AssetCache
{
    /**
     * Absolute paths, fixed at construction.
     */
    final String directory;
    final String downloadingDirectory;

    AssetCache(Context context)
    {
        directory = makeFolder(context, "downloaded_assets");
        downloadingDirectory = makeFolder(context, "downloading_assets");
    }

    private static String makeFolder(Context context, String name)
    {
        File folder = new File(context.getCacheDir(), name);
        // mkdirs leaves an existing folder as it is, so a repeat construction is harmless.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
