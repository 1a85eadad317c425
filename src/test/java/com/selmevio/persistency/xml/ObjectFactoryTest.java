/*
 * Exercises ObjectFactory directly on entities, without XML. An entity tree from EntityFactory
 * becomes a fresh object graph, and a hand-built ComplexEntity shows which attribute map
 * ObjectFactory reads.
 */
package com.selmevio.persistency.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.TreeMap;

import org.junit.Test;

public class ObjectFactoryTest
{
    @Test
    public void copiesACyclicGraphInMemory() throws Exception
    {
        Holder holder = new Holder();
        holder.m_name = "base";
        // A self-reference; the copy must point at itself, not at the original or at a second
        // copy.
        holder.m_next = holder;

        Holder copy = (Holder) ObjectFactory.toObject(EntityFactory.newInstance().toEntity(holder));

        assertNotSame(holder, copy);
        assertSame(copy, copy.m_next);
        assertEquals("base", copy.m_name);
    }

    @Test
    public void readsTheAttributesLastSet() throws Exception
    {
        TreeMap first = new TreeMap();
        first.put("m_name", new SimpleEntity(String.class, "first"));
        ComplexEntity entity = new ComplexEntity(Base.class, null, first);
        TreeMap second = new TreeMap();
        second.put("m_name", new SimpleEntity(String.class, "second"));
        // This replaces the map given to the constructor, so the rebuilt object gets "second".
        entity.setAttributes(second);

        assertEquals("second", ((Base) ObjectFactory.toObject(entity)).m_name);
    }
}
