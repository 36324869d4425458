/*
 * Builds a snapshot of the device once in the constructor from display metrics, the telephony and
 * UI-mode services, and a UUID kept in shared preferences. The connection type and storage details
 * are looked up fresh on each request. Tracking and error pings expand their URL macros on the
 * caller's thread and then queue on one background thread. That thread fires them in the order
 * they were queued, so impression URLs always go out before the event URLs of the same trackEvent
 * call.
 */
package com.calrefen.android.sdk;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device the SDK runs on, its connection and storage, and the tracking and error pings.
 */
final class SessionManager
{
    private static final AdLogger logger = AdLogger.getInstance();

    /** Fires pings one after another, off the calling thread. */
    private static final ExecutorService pinger = Executors.newSingleThreadExecutor();

    /**
     * The same mutable instance is handed out by getDeviceInfo, so any change a caller makes to it
     * is seen by everyone else.
     */
    final YuMeDeviceInfo deviceInfo = new YuMeDeviceInfo();

    SessionManager(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("ad_sdk", Context.MODE_PRIVATE);

        // The UUID is kept in private preferences, so it stays the same across runs; apply()
        // writes it asynchronously without blocking the constructor.
        String uuid = preferences.getString("uuid", null);
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        deviceInfo.uuid = uuid;
        deviceInfo.make = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.osPlatform = "Android";
        deviceInfo.swVersion = Build.VERSION.RELEASE;
        deviceInfo.hwVersion = Build.HARDWARE;
        deviceInfo.displayWidth = metrics.widthPixels;
        deviceInfo.displayHeight = metrics.heightPixels;
        // Devices that lack the telephony service report an empty provider rather than null.
        deviceInfo.serviceProvider = (telephony != null) ? telephony.getNetworkOperatorName() : "";
        // The country comes from the default locale, not from the network.
        deviceInfo.countryCode = Locale.getDefault().getCountry();
        deviceInfo.state = "";
        deviceInfo.city = "";
        deviceInfo.postalCode = "";
        // Television mode wins first; otherwise a smallest width of 600dp or more means tablet, so
        // 600dp gives TABLET and 360dp gives PHONE.
        if ((uiMode != null) && (uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION))
        {
            deviceInfo.eType = YuMeDeviceType.TELEVISION;
        }
        else if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600)
        {
            deviceInfo.eType = YuMeDeviceType.TABLET;
        }
        else
        {
            deviceInfo.eType = YuMeDeviceType.PHONE;
        }
    }

    YuMeDeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    String getDeviceUuid()
    {
        return deviceInfo.uuid;
    }

    ConnectionInfo getConnectionInfo()
    {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        try
        {
            // Lowercasing with Locale.US makes, for example, WIFI become "wifi" whatever the
            // device's own locale is.
            connectionInfo.type = YuMeSDKInterfaceImpl.bspInterface.YuMeBSP_GetConnectionType().name().toLowerCase(Locale.US);
        }
        catch (YuMeBSPException e)
        {
            // A BSP failure is reported as an empty type rather than passed on to the caller.
            connectionInfo.type = "";
        }
        return connectionInfo;
    }

    DiskSpaceMonitor getStorageInfo()
    {
        // Each call builds a new monitor, so no storage state is carried from one call to the
        // next.
        return new DiskSpaceMonitor();
    }

    /**
     * Fires one URL, with the playlist's macros applied, off the calling thread.
     */
    void trackUrl(String url, final TrackingEvent event)
    {
        // Macros are applied before queuing, so the ping carries the values the macros had at the
        // moment of the call.
        final String target = MacroRegistry.apply(url);
        pinger.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Reading the response code is what sends the request; the body is never read,
                    // and both timeouts bound how long a stalled ping can block the queue.
                    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setConnectTimeout(YuMeSDKInterfaceImpl.TIMEOUT_MILLIS);
                    connection.setReadTimeout(YuMeSDKInterfaceImpl.TIMEOUT_MILLIS);
                    logger.info("Tracking " + event + ": " + target + " -> " + connection.getResponseCode());
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    // Every failure is logged and swallowed, so one bad URL never stops the pings
                    // queued after it.
                    logger.error("Tracking " + event + " failed: " + target + ": " + e);
                }
            }
        });
    }

    /**
     * Fires adTracker's impression URLs, when it is given, and tracker's URLs for the event; with
     * once, what a tracker has already fired is skipped.
     */
    void trackEvent(TrackingEvent event, EventTracker adTracker, EventTracker tracker, boolean once)
    {
        if (adTracker != null)
        {
            fire(adTracker, TrackingEvent.IMPRESSION, once);
        }
        if (tracker != null)
        {
            fire(tracker, event, once);
        }
    }

    /**
     * Fires the tracker's error URL and ERROR URLs with [ERRORCODE] set to the error's VAST code.
     */
    void reportError(AdErrorType type, EventTracker tracker)
    {
        // Error URLs fire only when markFired accepts ERROR for this tracker.
        if ((tracker != null) && tracker.markFired(TrackingEvent.ERROR, false))
        {
            ArrayList<String> urls = new ArrayList<>();
            // A blank error URL is skipped, and it goes ahead of the tracker's ERROR event URLs.
            if (StringUtil.isValid(tracker.getErrorUrl()))
            {
                urls.add(tracker.getErrorUrl());
            }
            if (tracker.getEventUrls(TrackingEvent.ERROR) != null)
            {
                urls.addAll(tracker.getEventUrls(TrackingEvent.ERROR).getUrls());
            }
            for (String url : urls)
            {
                // The code is substituted before trackUrl applies macros, so a vastCode of 400
                // turns "e=[ERRORCODE]" into "e=400".
                trackUrl(url.replace("[ERRORCODE]", Integer.toString(type.vastCode)), TrackingEvent.ERROR);
            }
        }
    }

    private void fire(EventTracker tracker, TrackingEvent event, boolean once)
    {
        EventUrls urls = tracker.getEventUrls(event);
        // The null check runs before markFired, so an event with no URLs is never marked as fired.
        if ((urls != null) && tracker.markFired(event, once))
        {
            for (String url : urls.getUrls())
            {
                trackUrl(url, event);
            }
        }
    }
}
