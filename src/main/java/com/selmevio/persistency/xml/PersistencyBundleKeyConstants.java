package com.selmevio.persistency.xml;

/**
 * Provides a centralized location in which to store the constants
 * used to specify "keys" into the resource bundle and the resource bundle
 * name.
 *
 */
public class PersistencyBundleKeyConstants
{

    /**
     * Default constructor.
     */
    public PersistencyBundleKeyConstants()
    {
    } // PersistencyBundleKeyConstants()

    /**
     * Properties file name.
     */
    public static final String BUNDLE_NAME =
        "com.selmevio.persistency.xml.persistency";


    /**
     * Message when a constructor accepting a single
     * PersistencyConstructorArgument instance is missing
     * and reflective deserialization is being attempted.
     */
    public static final String PERSISTENCY_CONSTRUCTOR_MISSING_1 =
        "PERSISTENCY_CONSTRUCTOR_MISSING_1";


} // class PersistencyBundleKeyConstants
