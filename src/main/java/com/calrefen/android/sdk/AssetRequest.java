package com.calrefen.android.sdk;

/**
 * What an AssetDownloadTask asks of its URL: its size (HEAD) or its bytes (ASSET).
 */
final class AssetRequest
{
    /**
     * AssetPrefetcher reads this to tell a size answer from a finished download.
     */
    RequestType type;

    AssetRequest(RequestType type)
    {
        this.type = type;
    }
}
