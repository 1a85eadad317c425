/*
 * A mutable holder for one entity. The entity inside can be swapped with setEntity while
 * everything holding the container keeps the same object. Type calls pass through to the wrapped
 * entity.
 */
package com.selmevio.persistency.xml;

public class EntityContainer implements Entity
{
    private Entity m_entity;

    public EntityContainer()
    {
        m_entity = null;
    }

    public EntityContainer(Entity entity)
    {
        m_entity = entity;
    }

    public Class getType()
    {
        return (m_entity == null ? null : m_entity.getType());
    }

    public void setType(Class type)
    {
        // With nothing wrapped, setType does nothing and getType returns null.
        if (m_entity != null)
            m_entity.setType(type);
    }

    public Entity getEntity()
    {
        return m_entity;
    }

    public void setEntity(Entity entity)
    {
        m_entity = entity;
    }

    public String toString()
    {
        String s = null;
        if (m_entity == null)
            s = "{null}";
        else
            s = m_entity.toString();
        return s;
    }
}
