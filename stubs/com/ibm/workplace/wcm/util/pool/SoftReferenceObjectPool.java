// Stand-in for the host's object pool utility, which no registry serves: keeps idle instances
// behind soft references, so the garbage collector may take them under memory pressure.
package com.ibm.workplace.wcm.util.pool;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SoftReferenceObjectPool implements ObjectPool
{
    private ObjectPoolConfiguration m_configuration;

    /**
     * Idle instances, each behind a SoftReference.
     */
    private List m_idle = new ArrayList();

    public SoftReferenceObjectPool(ObjectPoolConfiguration configuration)
    {
        m_configuration = configuration;
    }

    /**
     * Hands out an idle instance that is still held, else a new one from the factory.
     */
    public synchronized Object obtainObject() throws ObjectPoolException
    {
        while (!m_idle.isEmpty())
        {
            Object object = ((SoftReference) m_idle.remove(m_idle.size() - 1)).get();
            if (object != null)
                return object;
        }
        return m_configuration.getFactory().createInstance();
    }

    /**
     * Keeps the instance for reuse while fewer than the configured size are idle.
     */
    public synchronized void releaseObject(Object object)
    {
        if (object != null && m_idle.size() < m_configuration.getSize())
            m_idle.add(new SoftReference(object));
    }
}
