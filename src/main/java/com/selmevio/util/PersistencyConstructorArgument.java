package com.selmevio.util;

/**
 * The type of the single argument of the constructor that ObjectFactory calls on every class it
 * rebuilds from XML. Carries nothing; it only marks the constructor meant for persistency.
 */
public class PersistencyConstructorArgument
{
    public PersistencyConstructorArgument()
    {
    }
}
