/*
 * Robolectric test that serves example/data from StubAdServer, launches ExampleActivity with the
 * server's URL, then advances the main looper until the stub player records VideoStarted. It then
 * plays one second, clicks the ad's base asset, plays to the asset's full duration, and waits for
 * one /track/complete request before stopping the server.
 */
package com.calrefen.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calrefen.android.sdk.StubAdServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part under Robolectric: serves the example's data from StubAdServer, creates the
 * Activity, runs the main looper, plays the ad's time through StubPlayer and clicks it once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
    private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException
    {
        // At most 200 rounds of 100 ms looper time, 20 s in all; if the condition never holds it
        // returns without failing.
        for (int step = 0; (step < 200) && !condition.getAsBoolean(); step++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real 50 ms sleep gives work on other threads time to finish between looper
            // steps.
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception
    {
        StubAdServer server = new StubAdServer(new File("example/data"));
        server.start();
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_AD_SERVER_URL, server.getBaseUrl());
        // setup() runs onCreate, which prefetches the ad and posts the delayed show.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        runMainLooperUntil(() -> activity.player.calls.contains("VideoStarted"));
        System.out.println("Player: playing " + activity.videoPlayer.path);
        activity.player.playTo(1);
        activity.player.click(activity.player.adInfo.baseAssetID);
        System.out.println("Player: click URL opened: " + activity.player.openedUrls);
        activity.player.playTo(activity.player.adInfo.baseAssetDuration);

        server.waitForRequests("/track/complete", 1, 5000);
        server.stop();
    }
}
