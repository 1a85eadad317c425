package com.selmevio.persistency.xml;

import java.util.Map;
import java.util.SortedMap;

/**
 * Interface for any class that needs to persist in XML but does not
 * want to use the default <code>AbstractXMLBuilder</code> but
 * declare its items as fields instead and provide its own XML builder
 * class.
 *
 * @see AbstractXMLBuilder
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
    public Class getObjectBuilderClass();     // XMLObjectBuilder
}
