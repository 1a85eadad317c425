package com.selmevio.persistency.xml;

import java.util.Map;
import java.util.SortedMap;

/**
 * Interface for any class that needs to persist in XML without having
 * its fields read by reflection: it declares its items as fields
 * instead and provides its own <code>ObjectBuilder</code> class.
 *
 * @see ObjectBuilder
 */
public interface XMLCondensable {
    public boolean canBeCondensed();
    /**
     * The fields arrive keyed by name.
     */
    public void setState(Map<String, ?> fields);
    /**
     * A SortedMap returns the fields in key order.
     */
    public SortedMap getFields();
    public Class getObjectBuilderClass();     // ObjectBuilder
}
