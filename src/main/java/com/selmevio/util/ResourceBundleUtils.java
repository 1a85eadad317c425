package com.selmevio.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads messages from the resource bundles named by their base names, e.g.
 * "com.selmevio.util.bundle".
 */
public class ResourceBundleUtils
{
    private ResourceBundleUtils()
    {
    }

    public static String getString(String bundleName, String key)
    {
        return ResourceBundle.getBundle(bundleName).getString(key);
    }

    /**
     * Fills the message's {0}, {1}, ... placeholders with args through MessageFormat.
     */
    public static String getFormattedString(String bundleName, String key, Object[] args)
    {
        return MessageFormat.format(getString(bundleName, key), args);
    }
}
