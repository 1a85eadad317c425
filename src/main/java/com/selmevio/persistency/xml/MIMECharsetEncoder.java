package com.selmevio.persistency.xml;

import java.nio.charset.Charset;

/**
 * Turns Java encoding names into the MIME names that an XML prolog carries.
 */
public class MIMECharsetEncoder
{
    private MIMECharsetEncoder()
    {
    }

    /**
     * E.g. "UTF8" gives "UTF-8" and "Cp1252" gives "windows-1252"; null when the name is unknown.
     */
    public static String convertToMIME(String encoding)
    {
        String result = null;
        try
        {
            result = Charset.forName(encoding).name();
        }
        catch (IllegalArgumentException e)
        {
            // Illegal or unsupported charset name.
            result = null;
        }
        return result;
    }
}
