/*
 * Holds the converted elements of an array or collection as a list of entities, together with the
 * type they came from. With no list, size reports 0 and iterator returns null.
 */
package com.selmevio.persistency.xml;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectionEntity extends AbstractEntity
{
    private List m_entities;
    private List m_entitiesView;

    public CollectionEntity(Class type, List entities)
    {
        super(type);
        // A null list leaves both fields null; no empty list is created.
        if (entities != null)
        {
            m_entities = entities;
            m_entitiesView =  Collections.unmodifiableList(m_entities);
        }
    }

    public int size()
    {
        return (m_entities == null) ? 0 : m_entities.size();
    }

    public List getEntities()
    {
        return m_entities;
    }

    public void setEntities(List list)
    {
        m_entities = list;
        // The read-only view is built only when none exists yet.
        if (m_entitiesView == null)
        {
            m_entitiesView = Collections.unmodifiableList(m_entities);
        }
    }

    public Iterator iterator()
    {
        Iterator iter = null;
        if (m_entities != null)
            iter = m_entities.iterator();
        return iter;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append('{');
        buffer.append(super.toString());
        buffer.append(' ');
        // Each element is printed by its own toString, so nested entities show in full.
        buffer.append(m_entities);
        buffer.append('}');

        return buffer.toString();
    }
}
