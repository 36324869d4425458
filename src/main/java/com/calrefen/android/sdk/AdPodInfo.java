package com.calrefen.android.sdk;

/**
 * A prefetched ad kept for its slot: block type, the ad's id as guid, and its block.
 */
final class AdPodInfo
{
    private final YuMeAdBlockType blockType;
    /**
     * The ad's id as given when the pod was built; every field is fixed from then on.
     */
    private final String adGuid;
    private final AdBlockData block;

    AdPodInfo(YuMeAdBlockType blockType, String adGuid, AdBlockData block)
    {
        this.blockType = blockType;
        this.adGuid = adGuid;
        this.block = block;
    }

    YuMeAdBlockType getBlockType()
    {
        return blockType;
    }

    String getAdGuid()
    {
        return adGuid;
    }

    AdBlockData getBlock()
    {
        return block;
    }
}
