// Stand-in for the host's object pool utility, which no registry serves: the factory failed to
// make an instance.
package com.ibm.workplace.wcm.util.pool;

public class ObjectPoolInstanceCreationException extends ObjectPoolException
{
    public ObjectPoolInstanceCreationException(Exception cause)
    {
        super(String.valueOf(cause));
        initCause(cause);
    }
}
