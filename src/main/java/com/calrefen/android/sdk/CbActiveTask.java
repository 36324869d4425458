package com.calrefen.android.sdk;

import java.util.TimerTask;

/**
 * The control bar's active time is over: hides the bar, animated.
 */
final class CbActiveTask extends TimerTask
{
    private final AdPlaybackController controller;

    CbActiveTask(AdPlaybackController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        // Runs on the Timer's thread. The controller's timer is stopped before the bar hides.
        controller.stopCbTimer();
        controller.setControlBarVisible(false, true, false);
    }
}
