package com.selmevio.persistency.xml;

import java.util.SortedMap;

/**
 * Builds an object from its field values, for objects that are not rebuilt field by field through
 * reflection: an XMLCondensable names its builder class, and a caller may register a builder for a
 * type with ObjectBuilderFactory.
 */
public interface ObjectBuilder
{
    /**
     * @param fields the field values keyed by field name.
     */
    public Object buildObject(SortedMap fields);
}
