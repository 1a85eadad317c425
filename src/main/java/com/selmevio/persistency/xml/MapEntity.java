package com.selmevio.persistency.xml;

import java.util.Map;

/**
 * Holds a map's entries as key entity to value entity.
 */
public class MapEntity extends AbstractEntity
{
    private Map m_entities;

    public MapEntity(Class type, Map entities)
    {
        super(type);
        m_entities = entities;
    }

    /**
     * Null when the map itself was null.
     */
    public Map getEntities()
    {
        return m_entities;
    }

    /**
     * Output looks like {{java.util.HashMap} {...}}.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append('{');
        buffer.append(super.toString());
        buffer.append(' ');
        buffer.append(m_entities);
        buffer.append('}');

        return buffer.toString();
    }
}
