/*
 * Represents an object as named attributes in a sorted map, with an optional entity for its
 * superclass part, which forms a chain up the class hierarchy. Attributes live in the map passed
 * in, or in a TreeMap created by the first setAttribute call. getAttributes hands out only a
 * read-only view of that map.
 */
package com.selmevio.persistency.xml;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class ComplexEntity<K, V> extends AbstractEntity
{
    /**
     * This is the entity for the fields the superclass declares; it is null at the top of the
     * chain.
     */
    private ComplexEntity<K, V> m_superEntity;
    private SortedMap<K, V> m_attributes;
    private SortedMap<K, V> m_attributesView;

    public ComplexEntity(Class<?> type, ComplexEntity<K, V> superEntity, SortedMap<K, V> attributes)
    {
        super(type);
        m_superEntity = superEntity;
        if (attributes != null)
        {
            m_attributes = attributes;
            m_attributesView = Collections.unmodifiableSortedMap(m_attributes);
        }
    }

    public boolean hasSuper()
    {
        return (m_superEntity != null);
    }

    public ComplexEntity<K, V> getSuper()
    {
        return m_superEntity;
    }

    public void setSuper(ComplexEntity<K, V> superEntity)
    {
        m_superEntity = superEntity;
    }

    public SortedMap<K, V> getAttributes()
    {
        // This is null until attributes are supplied or setAttribute is first called.
        return m_attributesView;
    }

    public void setAttributes(SortedMap<K, V> attributes)
    {
        m_attributes = attributes;
        m_attributesView = (attributes == null) ? null : Collections.unmodifiableSortedMap(m_attributes);
    }

    public void setAttribute(K key, V value)
    {
        // A TreeMap sorts keys in natural order. The view wraps this same map, so later puts show
        // through getAttributes.
        if (m_attributes == null)
        {
            m_attributes = new TreeMap<K, V>();
            m_attributesView = Collections.unmodifiableSortedMap(m_attributes);
        }
        m_attributes.put(key, value);
    }

    public void removeAttribute(Object key)
    {
        if (m_attributes != null)
            m_attributes.remove(key);
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append('{');
        buffer.append(super.toString());
        buffer.append(' ');
        // The super entity prints its own super in turn, so the whole chain appears nested.
        buffer.append(m_superEntity);
        buffer.append(' ');
        buffer.append(m_attributesView);
        buffer.append('}');

        return buffer.toString();
    }
}
