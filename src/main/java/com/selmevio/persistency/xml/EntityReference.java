/*
 * Stands in for an entity through an integer handle, and prints as the type name followed by the
 * handle.
 */
package com.selmevio.persistency.xml;

public class EntityReference extends AbstractEntity
{
    private int m_handle;

    /**
     * Entities made during conversion pass a null type here; only the root reference gets a class.
     */
    public EntityReference(Class type, int handle)
    {
        super(type);
        m_handle = handle;
    }

    public int getHandle()
    {
        return m_handle;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append('{');
        buffer.append(super.toString());
        buffer.append(' ');
        buffer.append(m_handle);
        buffer.append('}');

        return buffer.toString();
    }
}
