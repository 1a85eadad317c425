/*
 * A read-only map from integer handle to entity, built either from a reference table or from a
 * given map.
 */
package com.selmevio.persistency.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EntityTable
{
	private Map m_entities;

	public EntityTable(ReferenceTable table)
	{
	    // Only entries referenced more than once are copied, keyed by
	    // their position in the reference table.
    	Iterator iterator = table.entryIterator();
		// index counts every entry, skipped ones included, so keys remain positions: reference
		// counts 1, 2, 1, 3 give keys 1 and 3.
		int index = 0;
		HashMap hashMap = new HashMap(table.size() << 1);
		while (iterator.hasNext())
		{
    			ReferenceTable.Entry entry = (ReferenceTable.Entry) iterator.next();
			// Check reference count.
			if (entry.getReferenceCount() > 1)
			{
				hashMap.put(index, entry.getEntity());
			}
			index++;
		}
		m_entities = Collections.unmodifiableMap(hashMap);
	}

	public EntityTable(Map entities)
	{
		m_entities = Collections.unmodifiableMap(entities);
	}

    public Entity getEntity(int handle)
    {
    	// The int is boxed to an Integer key, and a handle that is not present yields null.
    	return (Entity) m_entities.get(handle);
    }
    
    public Map getEntities()
    {
    	return m_entities;
    }
    
    public int size()
    {
    	return m_entities.size();
    }
    
    public boolean isEmpty()
    {
        return m_entities.isEmpty();
    }    

    public String toString()
    {
        return m_entities.toString();
    }
}
