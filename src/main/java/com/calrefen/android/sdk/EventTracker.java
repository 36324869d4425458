package com.calrefen.android.sdk;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Tracking URLs per event, the error, click and landing page URLs, and which events have fired.
 */
final class EventTracker
{
    private final HashMap<TrackingEvent, EventUrls> eventUrls = new HashMap<>();
    /**
     * Fired events stay recorded for the tracker's life; nothing here clears them.
     */
    private final EnumSet<TrackingEvent> fired = EnumSet.noneOf(TrackingEvent.class);
    private String errorUrl;
    private String clickUrl;
    private String landingPageUrl;
    private boolean linked;

    void addUrl(TrackingEvent event, String url)
    {
        EventUrls urls = eventUrls.get(event);
        if (urls == null)
        {
            urls = new EventUrls();
            eventUrls.put(event, urls);
        }
        // URLs accumulate in order, and duplicates are kept.
        urls.getUrls().add(url);
    }

    EventUrls getEventUrls(TrackingEvent event)
    {
        return eventUrls.get(event);
    }

    /**
     * Adds every URL of the other tracker to this one; its click URL replaces this one's when set.
     */
    void addAll(EventTracker other)
    {
        // The other tracker's error and landing page URLs are not copied.
        for (TrackingEvent event : other.eventUrls.keySet())
        {
            for (String url : other.eventUrls.get(event).getUrls())
            {
                addUrl(event, url);
            }
        }
        if (other.clickUrl != null)
        {
            clickUrl = other.clickUrl;
        }
    }

    String getErrorUrl()
    {
        return errorUrl;
    }

    void setErrorUrl(String errorUrl)
    {
        this.errorUrl = errorUrl;
    }

    String getClickUrl()
    {
        return clickUrl;
    }

    void setClickUrl(String clickUrl)
    {
        this.clickUrl = clickUrl;
    }

    String getLandingPageUrl()
    {
        return landingPageUrl;
    }

    /**
     * Records that the event fires now; false when it may not: the tracker was linked, or the
     * event already fired and is to fire once.
     */
    synchronized boolean markFired(TrackingEvent event, boolean once)
    {
        // Once the tracker is linked, even repeatable events are refused.
        if (linked || (once && fired.contains(event)))
        {
            return false;
        }
        // A repeatable event is recorded too, so a later once-only call for it is refused.
        fired.add(event);
        return true;
    }

    /**
     * The tracker's slate was left for a linked one: it fires nothing more.
     */
    void markLinked()
    {
        linked = true;
    }
}
