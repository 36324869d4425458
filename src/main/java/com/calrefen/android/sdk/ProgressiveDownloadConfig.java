/*
 * Holds the seconds that video start may wait; a value of zero or less turns the wait off in
 * VideoStartTask.
 */
package com.calrefen.android.sdk;

final class ProgressiveDownloadConfig
{
    int timeoutSeconds;
}
