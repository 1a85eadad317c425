// Stand-in for the host's object pool utility, which no registry serves: makes a pool's instances.
package com.ibm.workplace.wcm.util.pool;

public interface ObjectPoolInstanceFactory
{
    public Object createInstance() throws ObjectPoolInstanceCreationException;
}
