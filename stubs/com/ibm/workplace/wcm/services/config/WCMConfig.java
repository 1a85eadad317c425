// Stand-in for the host's configuration service, which no registry serves: a setting is read from
// the Java system property of the same name.
package com.ibm.workplace.wcm.services.config;

public class WCMConfig
{
    private WCMConfig()
    {
    }

    /**
     * The system property key as an int, or defaultValue when it is not set or not a number.
     */
    public static int getInt(String key, int defaultValue)
    {
        return Integer.getInteger(key, defaultValue).intValue();
    }
}
