package com.calrefen.android.sdk;

import java.util.ArrayList;

/**
 * The URLs a tracker fires for one event.
 */
final class EventUrls
{
    private final ArrayList<String> urls = new ArrayList<>();

    /**
     * The list itself; EventTracker adds to it directly.
     */
    ArrayList<String> getUrls()
    {
        return urls;
    }
}
