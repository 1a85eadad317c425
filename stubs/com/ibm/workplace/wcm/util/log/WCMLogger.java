// Stand-in for the host's logging utility, which no registry serves: only the member this library
// calls, handing on to java.util.logging.
package com.ibm.workplace.wcm.util.log;

import java.util.logging.Logger;

public class WCMLogger
{
    private WCMLogger()
    {
    }

    /**
     * The java.util.logging logger named after the class.
     */
    public static Logger getLogger(Class c)
    {
        return Logger.getLogger(c.getName());
    }
}
