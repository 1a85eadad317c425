// Stand-in for the host's object pool utility, which no registry serves: a pool failure.
package com.ibm.workplace.wcm.util.pool;

public class ObjectPoolException extends Exception
{
    public ObjectPoolException(String message)
    {
        super(message);
    }
}
