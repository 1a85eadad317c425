package com.selmevio.persistency.xml;

/**
 * Creates an empty instance of a type that ObjectFactory then fills, in place of reflection. A
 * caller registers one for a type with ObjectBuilderFactory.
 */
public interface ObjectCreator
{
    public Object createObject();
}
