package com.calrefen.android.sdk;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * String, URL and cache file name helpers.
 */
final class StringUtil
{
    private static final String FILE_SCHEME = "file://";

    static boolean isNotEmpty(String text)
    {
        return (text != null) && (text.length() > 0);
    }

    /**
     * @return true when the text is not null and not blank
     */
    static boolean isValid(String text)
    {
        return (text != null) && (text.trim().length() > 0);
    }

    /**
     * @return the whole number the text starts with, so "30.000" gives 30; 0 when there is none
     */
    static int toInt(String text)
    {
        if (text == null)
        {
            return 0;
        }
        String trimmed = text.trim();
        // A leading sign is kept. For example, "  -7px" gives -7.
        int end = (trimmed.startsWith("-") || trimmed.startsWith("+")) ? 1 : 0;
        while ((end < trimmed.length()) && Character.isDigit(trimmed.charAt(end)))
        {
            end++;
        }
        try
        {
            // An empty or sign-only prefix, or a value past the int range, makes parseInt throw,
            // so "abc", "-" and "99999999999" all give 0.
            return Integer.parseInt(trimmed.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * @return the decoded value of the named query parameter of the URL, or null
     */
    static String getQueryParam(String url, String name)
    {
        int start = (url != null) ? url.indexOf('?') : -1;
        if (start < 0)
        {
            return null;
        }
        // The first pair whose key matches exactly wins. Keys are not decoded. A key without "="
        // gives "".
        for (String pair : url.substring(start + 1).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals(name))
            {
                try
                {
                    // Decoding also turns '+' into a space.
                    return (keyValue.length > 1) ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
                }
                catch (UnsupportedEncodingException | IllegalArgumentException e)
                {
                    // A bad escape such as "%zz" returns the raw value.
                    return keyValue[1];
                }
            }
        }
        return null;
    }

    /**
     * @return the file name an asset is cached under: a hash of the whole URL, then the last path
     *         segment with every character but letters, digits, '.', '-' and '_' replaced
     */
    static String sanitize(String url)
    {
        // The query and fragment are dropped before the name is taken, but the hash below covers
        // the whole URL. So URLs that differ only in query get different files.
        String path = url.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 64 characters are kept, so the extension survives.
        if (name.length() > 64)
        {
            name = name.substring(name.length() - 64);
        }
        // %08x prints a negative hash as its 8 hex digits. For example, -1 gives "ffffffff". A
        // path ending in '/' leaves only "ffffffff_".
        return String.format("%08x_%s", url.hashCode(), name);
    }

    /**
     * @return true when the URL's asset is in the given folder
     */
    static boolean isDownloaded(String dir, String url)
    {
        // A null folder or URL gives false rather than an exception.
        return (dir != null) && (url != null) && new File(dir, sanitize(url)).exists();
    }

    static boolean isLocalFile(String url)
    {
        return (url != null) && url.startsWith(FILE_SCHEME);
    }

    static String toFilePath(String url)
    {
        return url.substring(FILE_SCHEME.length());
    }
}
