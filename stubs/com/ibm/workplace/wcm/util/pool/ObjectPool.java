// Stand-in for the host's object pool utility, which no registry serves: the pool interface.
package com.ibm.workplace.wcm.util.pool;

public interface ObjectPool
{
    public Object obtainObject() throws ObjectPoolException;

    public void releaseObject(Object object);
}
