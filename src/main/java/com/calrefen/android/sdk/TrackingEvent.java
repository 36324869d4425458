/*
 * These are the events whose URLs SessionManager fires from a tracker.
 */
package com.calrefen.android.sdk;

enum TrackingEvent
{
    IMPRESSION, ERROR, SURVEY, CREATIVEVIEW, ZERO, TWENTYFIVE, FIFTY, SEVENTYFIVE, HUNDRED, CLICK
}
