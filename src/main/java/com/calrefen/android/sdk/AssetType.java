/*
 * Media kind; AssetPrefetcher tells videos from images by it.
 */
package com.calrefen.android.sdk;

enum AssetType
{
    IMAGE, VIDEO
}
