package com.selmevio.persistency.xml;

import com.selmevio.util.ResourceBundleUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Constants used by entity and persist packages for creating a persist file
 * XML document or for reading from one.
 */
public final class XMLConstants {
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------
    //
    /**
     * Used to write or read XML prolog's head section.
     */
    public static final String XML_PROLOG_HEAD = "<?xml version=\"1.0\"";
    /**
     * The attribute name used inside the XML prolog for the character encoding.
     */
    public static final String XML_PROLOG_ENCODING = "encoding";
    /**
     * Used to write or read end separator for the XML prolog.
     */
    public static final String XML_PROLOG_TAIL = "?>";
    /**
     * Used to write or read open tag.
     */
    public static final String XML_TAG_HEAD = "<";
    /**
     * Used to write or read end separator for the XML tag.
     */
    public static final String XML_TAG_TAIL = ">";
    /**
     * Used to write or read end of a tag.
     */
    public static final String XML_TAG_END = "/";
    public static final String XML_CDATA_HEAD = "<![CDATA[";
    public static final String XML_CDATA_TAIL = "]]>";
    /**
     * In XML a CDATA section ends at the first "]]>", so that sequence cannot appear as is inside
     * CDATA text; this is the replacement sequence kept for it.
     */
    public static final String XML_CDATA_TAIL_REPLACEMENT = "]]@@>";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_ENUMTYPE = "enumType";
    public static final String ATTRIBUTE_REFERENCE = "reference";
    public static final String ATTRIBUTE_VERSION = "version";
    public static final String ATTRIBUTE_OBJECT_BUILDER = "builder";
    public static final String TAG_SUPER = "super";
    public static final String TAG_ENTRIES = "entries";
    public static final String TAG_ENTRY = "entry";
    public static final String TAG_KEY = "key";
    public static final String TAG_VALUE = "value";
    public static final String TAG_NULL = "null";
    public static final String TAG_REFERENCE_TABLE = "ReferenceTable";
    /**
     * An XML value that converts to a <code>null</code> value.
     */
    public static final String NULL_TAG = XMLConstants.XML_TAG_HEAD +
                                          XMLConstants.TAG_NULL +
                                          XMLConstants.XML_TAG_END + 
                                          XMLConstants.XML_TAG_TAIL;
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    static final char VERSION_SEPARATOR = '.';
    /**
     * A relative name, so Class.getResourceAsStream looks for it in this class's package
     * directory.
     */
    static final String PROPERTIES_RESOURCE_NAME =
        "XMLConstants.properties";

    static final String PROP_IGNORE_EXTRA_FIELDS = 
            "ignore.extra-fields";
    /**
     * The key to use to retrieve the preferred SAX parser factory.
     */
    static final String PROP_SAX_PARSER_FACTORY = 
        "javax.xml.parsers.SAXParserFactory";

    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------
    /**
     * Properties for this class - <code>null</code> if they could not be
     * loaded.
     */
    private static Properties s_properties = null;
    /**
     * Whether loading the properties has already been attempted.
     */
    private static volatile boolean s_loaded = false;

    //--------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------
    /**
     * Private constructor
     */
    private XMLConstants() {
    }

    /**
     * Synchronized together with the s_loaded recheck, so concurrent first callers load the file
     * at most once.
     */
    private static synchronized void loadProperties()
    {
        if (!s_loaded) {
            Properties props = new Properties();
            try {
                // Load the properties from the resource next to this class.
                InputStream is = XMLConstants.class.getResourceAsStream(
                    XMLConstants.PROPERTIES_RESOURCE_NAME);
                try {
                    // A missing resource gives a null stream; the resulting NullPointerException,
                    // including one from close(), is caught below.
                    props.load(is);
                } finally {
                    is.close();
                }
                s_properties = props;
            } catch (Throwable t) {
                System.err.println(
                    ResourceBundleUtils.getFormattedString(
                        "com.selmevio.util.bundle",
                        "CANNOT_RETRIEVE_PROPERTIES_FILE_1", 
                        new Object[] {XMLConstants.PROPERTIES_RESOURCE_NAME}));
                t.printStackTrace();
            } finally {
                // Set even on failure, so a failed load is never retried.
                s_loaded = true;
            }
        }
    }
    //--------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------
    /**
     * Retrieve the property identified by the specified key.
     *
     * @param key the key to identify the property by.
     *
     * @return the property value denoted by the key.
     * Note that this method may return a <code>null</code> value if it cannot
     * load the properties.
     */
    public static String getProperty(String key)
    {
        // The check is repeated under the lock inside loadProperties.
        if (!s_loaded) {
            loadProperties();
        }
        // null both when loading failed and when the key is absent.
        return (s_properties == null)
            ? null
            : s_properties.getProperty(key);
    }

    /**
     * Retrieve the property identified by the specified key.
     * 
     * @param key the key to identify the property by.
     * @param defVal a default value in case the property is not found.
     * 
     * @return the property value denoted by the key or the default value
     * if it cannot be resolved.
     */
    public static String getProperty(String key, String defVal)
    {
        if (!s_loaded) {
            loadProperties();
        }
        // defVal both when loading failed and when the key is absent.
        return (s_properties == null)
            ?	defVal
            : s_properties.getProperty(key, defVal);
    }
}
