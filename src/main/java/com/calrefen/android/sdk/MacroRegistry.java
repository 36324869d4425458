package com.calrefen.android.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Macros a playlist defines: a tracking URL gets each [name] replaced by its value when fired.
 */
final class MacroRegistry
{
    /**
     * Insertion-ordered and shared by all ads. A later put of the same name replaces its value.
     */
    private static final Map<String, String> macros = new LinkedHashMap<>();

    static synchronized void put(String name, String value)
    {
        macros.put(name, value);
    }

    static synchronized String apply(String url)
    {
        for (Map.Entry<String, String> macro : macros.entrySet())
        {
            // Every occurrence is replaced. A null url or value fails here with
            // NullPointerException.
            url = url.replace("[" + macro.getKey() + "]", macro.getValue());
        }
        return url;
    }
}
