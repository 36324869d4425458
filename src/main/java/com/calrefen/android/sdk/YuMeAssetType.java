/*
 * This is the public kind of base asset, either video or image.
 */
package com.calrefen.android.sdk;

public enum YuMeAssetType
{
    VIDEO, IMAGE
}
