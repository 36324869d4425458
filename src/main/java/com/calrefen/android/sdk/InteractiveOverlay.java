/*
 * Slate element built on ZoneOverlay, adding a name, kind, control bar region and slot within it,
 * a click action with its target slate or phone number, a transition effect and click tracking
 * URLs. Fields start at NONE, ZONE_OVERLAY or empty defaults until a parser sets them.
 */
package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * An element of a slate: a zone overlay with a kind, a region in the control bar and an action.
 */
final class InteractiveOverlay extends ZoneOverlay
{
    private String name;
    private String clickAction;
    private String targetSlateId;
    private String phoneNumber;
    private String group;
    private int resourceSize;
    private int positionInRegion;
    private OverlayKind kind = OverlayKind.ZONE_OVERLAY;
    private YuMeTransitionEffect transitionEffect = YuMeTransitionEffect.NONE;
    /**
     * Final list that setClickTrackingUrl appends to, so repeated calls keep every URL in call
     * order, duplicates included.
     */
    private final ArrayList<String> clickTrackingUrls = new ArrayList<>();

    ElementAction action = ElementAction.NONE;
    CornerPosition region = CornerPosition.NONE;
    boolean shown;
    boolean hidden;

    String getName()
    {
        return name;
    }

    void setName(String name)
    {
        this.name = name;
    }

    String getClickAction()
    {
        return clickAction;
    }

    void setClickAction(String clickAction)
    {
        this.clickAction = clickAction;
    }

    String getTargetSlateId()
    {
        return targetSlateId;
    }

    void setTargetSlateId(String targetSlateId)
    {
        this.targetSlateId = targetSlateId;
    }

    YuMeTransitionEffect getTransitionEffect()
    {
        return transitionEffect;
    }

    void setTransitionEffect(YuMeTransitionEffect transitionEffect)
    {
        this.transitionEffect = transitionEffect;
    }

    String getPhoneNumber()
    {
        return phoneNumber;
    }

    void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    String getGroup()
    {
        return group;
    }

    void setResourceSize(int resourceSize)
    {
        this.resourceSize = resourceSize;
    }

    int getPositionInRegion()
    {
        return positionInRegion;
    }

    void setPositionInRegion(int positionInRegion)
    {
        this.positionInRegion = positionInRegion;
    }

    OverlayKind getKind()
    {
        return kind;
    }

    void setKind(OverlayKind kind)
    {
        this.kind = kind;
    }

    /**
     * Returns the live list, so callers see and can change this element's tracking URLs.
     */
    ArrayList<String> getClickTrackingUrls()
    {
        return clickTrackingUrls;
    }

    /**
     * Appends rather than replaces, despite the setter name.
     */
    void setClickTrackingUrl(String url)
    {
        clickTrackingUrls.add(url);
    }
}
