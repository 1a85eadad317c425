package com.selmevio.persistency.xml;

/**
 * Marker interface for types that can be converted to XML.
 */
public interface XMLisable
{
}//XMLisable
