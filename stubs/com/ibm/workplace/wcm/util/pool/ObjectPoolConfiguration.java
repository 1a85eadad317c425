// Stand-in for the host's object pool utility, which no registry serves: a pool's size and the
// factory of its instances.
package com.ibm.workplace.wcm.util.pool;

public class ObjectPoolConfiguration
{
    private int m_size;
    private ObjectPoolInstanceFactory m_factory;

    public ObjectPoolConfiguration(int size, ObjectPoolInstanceFactory factory)
    {
        m_size = size;
        m_factory = factory;
    }

    public int getSize()
    {
        return m_size;
    }

    public ObjectPoolInstanceFactory getFactory()
    {
        return m_factory;
    }
}
