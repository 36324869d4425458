package com.calrefen.android.sdk;

import java.util.TimerTask;

/**
 * Hides the control bar, animated, a moment after play reached its first second.
 */
final class CbDelayTask extends TimerTask
{
    private final AdPlaybackController controller;

    CbDelayTask(AdPlaybackController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        // Runs on the Timer's thread. The pending delay is cancelled before the bar hides.
        controller.cancelCbDelay();
        controller.setControlBarVisible(false, true, false);
    }
}
