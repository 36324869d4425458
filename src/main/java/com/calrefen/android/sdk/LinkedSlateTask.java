package com.calrefen.android.sdk;

import java.util.TimerTask;

/**
 * Plays the slate that the current one links to.
 */
final class LinkedSlateTask extends TimerTask
{
    private final String slateId;

    LinkedSlateTask(String slateId)
    {
        this.slateId = slateId;
    }

    @Override
    public void run()
    {
        // Runs on the Timer's thread; the slate is looked up by its id when the task fires.
        YuMeSDKInterfaceImpl.playerHandler.playAd(slateId);
    }
}
