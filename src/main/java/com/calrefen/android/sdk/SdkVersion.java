/*
 * Reads the version once from a properties resource and caches it for every later call.
 */
package com.calrefen.android.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's version, as the build gives it in sdk.properties.
 */
final class SdkVersion
{
    private static String version;

    static synchronized String getVersion()
    {
        if (version == null)
        {
            Properties properties = new Properties();
            // The name is relative, so it resolves inside this class's package folder, and it
            // comes back null when that resource is missing.
            InputStream in = SdkVersion.class.getResourceAsStream("sdk.properties");
            try
            {
                properties.load(in);
                in.close();
            }
            catch (IOException | NullPointerException e)
            {
                AdLogger.getInstance().error("SDK version not found: " + e);
            }
            // On any failure the version becomes "", which is non-null, so the failed lookup is
            // cached and never tried again.
            version = properties.getProperty("version", "");
        }
        return version;
    }
}
