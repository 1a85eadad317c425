package com.selmevio.persistency.xml;

/**
 * Auxiliary information that guides the XML form of objects; XMLHint reads it from hint files.
 */
public interface Hint
{
}
