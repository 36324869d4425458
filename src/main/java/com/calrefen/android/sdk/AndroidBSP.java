/*
 * Wraps an Android Context for the SDK: it classifies the active network, reads the display size
 * and orientation, builds user-agent strings, checks for telephony and opens the dialer. A missing
 * connectivity service or package manager and a missing dialer come out as YuMeBSPException.
 */
package com.calrefen.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.DisplayMetrics;

/**
 * The SDK's calls on the platform: connection, display, user agents, app name, orientation and
 * phone calls.
 */
final class AndroidBSP
{
    private final Context context;

    AndroidBSP(Context context)
    {
        this.context = context;
    }

    YuMeConnectionType YuMeBSP_GetConnectionType() throws YuMeBSPException
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            throw new YuMeBSPException("No connectivity service.");
        }
        // With no active network the capabilities come back null, which gives NONE.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null)
        {
            return YuMeConnectionType.NONE;
        }
        // Ethernet counts as WIFI, and a network with both Wi-Fi and cellular transports is
        // reported as WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        {
            return YuMeConnectionType.WIFI;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? YuMeConnectionType.CELLULAR : YuMeConnectionType.NONE;
    }

    /**
     * Fills dimen with the width and height of the display, in pixels.
     */
    void YuMeBSP_GetContentViewSize(int[] dimen)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // dimen must hold at least two entries: index 0 gets the width, index 1 the height.
        dimen[0] = metrics.widthPixels;
        dimen[1] = metrics.heightPixels;
    }

    String YuMeBSP_GetUserAgent()
    {
        // Empty when the http.agent property is unset, which leaves the SDK agent ending in a
        // space.
        return System.getProperty("http.agent", "");
    }

    String YuMeBSP_GetYuMeUserAgent()
    {
        // Gives "AndroidSDK/" plus the SDK version, a space, then the system agent.
        return "AndroidSDK/" + SdkVersion.getVersion() + " " + YuMeBSP_GetUserAgent();
    }

    String YuMeBSP_GetAppName()
    {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    String YuMeBSP_GetDeviceOrientation()
    {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any other value, such as an undefined orientation, gives an empty string.
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape"
                : (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "";
    }

    boolean YuMeBSP_IsCallOperationSupported() throws YuMeBSPException
    {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
        {
            throw new YuMeBSPException("No package manager.");
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    void YuMeBSP_MakeCall(String telUri) throws YuMeBSPException
    {
        // ACTION_DIAL opens the dialer with the number filled in and places no call;
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(dial);
        }
        catch (ActivityNotFoundException e)
        {
            throw new YuMeBSPException("No dialer: " + e.getMessage());
        }
    }
}
