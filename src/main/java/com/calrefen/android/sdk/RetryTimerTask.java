/*
 * Timer callback that queues its AssetDownloadTask again through retry() on every periodic tick.
 */
package com.calrefen.android.sdk;

import java.util.TimerTask;

final class RetryTimerTask extends TimerTask
{
    private AssetDownloadTask task;

    RetryTimerTask(AssetDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.retry();
    }
}
