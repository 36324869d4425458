/*
 * Pairs one ad with the assets its prefetch downloads; getAssets returns the live list, so changes
 * through it alter the block.
 */
package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * An ad and the assets to download for it.
 */
final class AdBlockData
{
    private final AdData adData;
    private final ArrayList<Asset> assets = new ArrayList<>();

    AdBlockData(AdData adData)
    {
        this.adData = adData;
    }

    AdData getAdData()
    {
        return adData;
    }

    ArrayList<Asset> getAssets()
    {
        return assets;
    }

    void addAsset(Asset asset)
    {
        assets.add(asset);
    }
}
