package com.calrefen.android.sdk;

import java.util.TimerTask;

/**
 * Runs each second until the video starts; past the progressive download timeout, play times out.
 */
final class VideoStartTask extends TimerTask
{
    private final AdPlaybackController controller;
    private int seconds = 0;

    VideoStartTask(AdPlaybackController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        int timeout = controller.progressiveConfig.timeoutSeconds;
        // The check runs before the count goes up. So with a timeout of 5, the sixth run times
        // out, 5 runs after the first.
        if ((timeout > 0) && (seconds >= timeout))
        {
            controller.stopVideoStartTimer();
            controller.handlePlaybackStatus(YuMePlaybackStatus.TIMED_OUT);
        }
        seconds++;
    }
}
