package com.selmevio.util;

/**
 * String helpers shared by the persistency classes.
 */
public class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * Replaces every occurrence of search in source with replacement, e.g. "a]]>b]]>" with "]]>"
     * replaced by "]]@@>" gives "a]]@@>b]]@@>".
     */
    public static String replaceSubstring(String source, String search, String replacement)
    {
        return source.replace(search, replacement);
    }
}
