/*
 * Records whether a slate's base asset is a video or an image.
 */
package com.calrefen.android.sdk;

enum SlateAssetType
{
    VIDEO, IMAGE
}
