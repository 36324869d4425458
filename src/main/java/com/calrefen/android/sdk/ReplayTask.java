package com.calrefen.android.sdk;

import java.util.TimerTask;

/**
 * Plays the current base asset again, keeping the overlay and event state that replay reset.
 */
final class ReplayTask extends TimerTask
{
    private final AdPlaybackController controller;

    ReplayTask(AdPlaybackController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        // Cancels itself through the controller first, and clears replaying before playback starts
        // again.
        controller.cancelReplayTask();
        controller.replaying = false;
        controller.startPlayback();
    }
}
