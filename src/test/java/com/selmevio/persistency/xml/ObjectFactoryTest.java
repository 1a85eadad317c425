package com.selmevio.persistency.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectFactoryTest
{
    @Test
    public void copiesACyclicGraphInMemory() throws Exception
    {
        Holder holder = new Holder();
        holder.m_name = "base";
        holder.m_next = holder;

        Holder copy = (Holder) ObjectFactory.toObject(EntityFactory.newInstance().toEntity(holder));

        assertNotSame(holder, copy);
        assertSame(copy, copy.m_next);
        assertEquals("base", copy.m_name);
    }
}
