/*
 * Base for the entity kinds; it records the Java class an entity describes. The type may be null
 * and can be replaced with setType.
 */
package com.selmevio.persistency.xml;

public abstract class AbstractEntity implements Entity
{
    private Class<?> m_type;

    public AbstractEntity(Class<?> type)
    {
        m_type = type;
    }

    public Class<?> getType()
    {
        return m_type;
    }

    public void setType(Class<?> type)
    {
        m_type = type;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append('{');
        // A missing type prints as "{null}"; otherwise the class's binary name appears between
        // braces.
        buffer.append(m_type == null ? null : m_type.getName());
        buffer.append('}');
        return buffer.toString();
    }
}
