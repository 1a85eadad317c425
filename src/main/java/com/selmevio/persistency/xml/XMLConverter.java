/*
 * Converts Java objects to indented XML text and back. Writing goes from object to entity tree
 * through the lazily created EntityFactory, then toXML prints the prolog and root element and
 * recurses through the printValue overloads, printEntity and determineAttributes. StructuredWriter
 * push and pop levels control the indentation. Reading goes through parseXMLised, which borrows a
 * SAX parser from a static pool built once in the static initializer and lets an XMLHandler build
 * the entity tree; ObjectFactory then turns that tree into an object. The parser pool is shared by
 * all instances, while the entity factory and its listener belong to one converter.
 */
package com.selmevio.persistency.xml;

import com.selmevio.util.ResourceBundleUtils;
import com.selmevio.util.StringUtils;
import com.ibm.workplace.wcm.services.config.WCMConfig;
import com.ibm.workplace.wcm.util.log.WCMLogger;
import com.ibm.workplace.wcm.util.pool.ObjectPool;
import com.ibm.workplace.wcm.util.pool.ObjectPoolConfiguration;
import com.ibm.workplace.wcm.util.pool.ObjectPoolException;
import com.ibm.workplace.wcm.util.pool.ObjectPoolInstanceCreationException;
import com.ibm.workplace.wcm.util.pool.ObjectPoolInstanceFactory;
import com.ibm.workplace.wcm.util.pool.SoftReferenceObjectPool;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLConverter
{
    private static Logger s_log =
        WCMLogger.getLogger(XMLConverter.class);

    /**
     * Name of the field in BufferedWriter holding the enclosed writer.
     */
    private static final String ENCLOSED_WRITER_NAME = "out";

    /**
     * The message text is read once, when the class loads, from the resource bundle. printValue
     * uses it as the IOException message when an entity's type falls in no known ClassType
     * category.
     */
    private static final String ERROR_UNDETERMINABLE_CLASS_TYPE =
        ResourceBundleUtils.getString("com.selmevio.util.bundle",
                "CLASS_TYPE_NOT_DETERMINABLE");

    /**
     * Created on first use by getEntityFactory and kept for the life of this converter, so a
     * listener set through setListener applies to every later toXML(Object) call on the same
     * instance.
     */
    private EntityFactory m_entityFactory;

    /**
     * parser pool
     */
    protected static ObjectPool s_parserPool;

    private static final String SAX_PARSER_KEY = "XML_SAX_PARSER";

    /**
     * parser pool
     */
    static {
        // Optional configured factory class name. When present it is put into the system property
        // of the same key only while newInstance runs, so the JVM-wide setting changes just for
        // this one lookup.
        String factoryName = XMLConstants.getProperty(
                XMLConstants.PROP_SAX_PARSER_FACTORY);

        // Holds the system property's previous value so the finally block can put it back.
        String tmpFactoryName = null;
        SAXParserFactory factory;

        try
        {
            // A missing or empty configured name leaves the system property untouched, and
            // newInstance uses its normal lookup.
            if (factoryName != null && factoryName.length() > 0) {
                tmpFactoryName = System.getProperty(
                        XMLConstants.PROP_SAX_PARSER_FACTORY);
                System.setProperty(XMLConstants.PROP_SAX_PARSER_FACTORY,
                        factoryName);
            }
            // If newInstance throws, the throwable leaves the initializer after the finally block
            // has restored the property, and the class fails to initialize.
            factory = SAXParserFactory.newInstance();

            factory.setValidating(false);

            // Do not resolve external entities.
            try
            {
                // Both features are set inside one try, so if the first is rejected the second is
                // never attempted. Either way the exception is swallowed and the parser keeps its
                // own defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch(Exception e)
            {
                // Feature not supported by this parser implementation.
            }
        }
        finally {
            // Puts back the earlier value when there was a non-empty one. Otherwise, and only when
            // this code set the property, it removes it, so an earlier empty value ends up cleared
            // rather than restored.
            if (tmpFactoryName != null && tmpFactoryName.length() > 0) {
                System.setProperty(XMLConstants.PROP_SAX_PARSER_FACTORY,
                        tmpFactoryName);
            } else if (factoryName != null && factoryName.length() > 0) {
                System.clearProperty(XMLConstants.PROP_SAX_PARSER_FACTORY);
            }
        }
        //Get the pool size from WCM properties
        //use a default size of 5 if the property is not set
        int poolSize = WCMConfig.getInt("xml.parser.pool.size", 5);

        // Every pooled parser comes from the one factory configured above, so all of them share
        // its non-validating and entity settings.
        SAXParserObjectPoolInstanceFactory instanceFactory =
            new SAXParserObjectPoolInstanceFactory(factory);
        ObjectPoolConfiguration configuration =
            new ObjectPoolConfiguration(poolSize, instanceFactory);
        // Assigned once here and shared by every XMLConverter instance; parseXMLised borrows and
        // returns parsers through it.
        s_parserPool = new SoftReferenceObjectPool(configuration);

    }//static

        /**
     * This inner static class is the SAXParser implementation of the
     * ObjectPoolInstanceFactory interface to support pooling.
     */
    private static class SAXParserObjectPoolInstanceFactory
        implements ObjectPoolInstanceFactory
    {
        // m_parserFactory is set in the constructor.
        SAXParserFactory m_parserFactory = null;

        /**
         * Constructor that creates new instances
         * @param parserFactory a JAXP SAXParserFactory
         */
        SAXParserObjectPoolInstanceFactory(SAXParserFactory parserFactory) {
            // Kept so the pool can ask for a new parser whenever it needs one, at any later time.
            m_parserFactory = parserFactory;
        }

        /**
         * create an instance of a SAX parser
         * @return a SAX parser instance
        */
        public Object createInstance() throws ObjectPoolInstanceCreationException
        {
            try
            {
                // Any failure, such as a ParserConfigurationException or SAXException from
                // newSAXParser, is wrapped so the pool sees an
                // ObjectPoolInstanceCreationException.
                return m_parserFactory.newSAXParser();
            }catch(Exception e)
            {
                throw new ObjectPoolInstanceCreationException(e);
            }
        }
    } //Inner class SAXParserObjectPoolInstanceFactory


    //******************************************************************************
    // Public API.
    //******************************************************************************

    private XMLConverter() {
    }

    /**
     * Each call gives a separate converter with its own entity factory and listener; the parser
     * pool is still shared.
     */
    public static XMLConverter newInstance() {
        return new XMLConverter();
    }

    /**
     * Returns the entity built from the object so the caller can reuse it. A null object writes
     * nothing and returns null.
     */
    public Entity toXML(Writer writer, XMLHint hint, Object object)
    throws IOException
    {
        Entity entity = null;

        if (object != null) {
            //  Lazy instantiation in case not required!
            entity = getEntityFactory().toEntity(object);
            toXML(writer, hint, entity);
        }//if

        return entity;
    }

    /**
     * Writes a complete document: the prolog, a root element named after the entity's class with a
     * version attribute, the entity's value, and, for a ReferencedEntity, its reference table
     * inside the root before the closing tag. A null entity writes nothing.
     */
    public void toXML(Writer writer, XMLHint hint, Entity entity)
    throws IOException
    {
       if (entity != null) {
            StructuredWriter out = new StructuredWriter(writer);
            EntityTable referenceTable = null;
            XMLHint.Entry hintEntry = null;
            String encoding = null;
            // The type is read before a ReferencedEntity is unwrapped, so the root tag name and
            // the hint lookup use the wrapper's type, not the inner entity's.
            Class clazz = entity.getType();

            if (entity instanceof ReferencedEntity) {
                ReferencedEntity referencedEntity = (ReferencedEntity)entity;

                // From here on the wrapped entity is printed, while the table is handed separately
                // to printReferenceTable.
                entity = referencedEntity.getEntity();
                referenceTable = referencedEntity.getEntityTable();
            }//if

            if (hint != null) {
                hintEntry = hint.getEntry(clazz);
            }//if

            // No indentation for the processing instruction line!
            out.print(XMLConstants.XML_PROLOG_HEAD);

            // Null when the writer's charset cannot be found, in which case the prolog carries no
            // encoding attribute.
            encoding = extractEncoding(writer);

            if (encoding != null) {
                out.print(' ');
                out.print(XMLConstants.XML_PROLOG_ENCODING);
                out.print("=\"");
                out.print(encoding);
                out.print('"');
            }//if

            out.println(XMLConstants.XML_PROLOG_TAIL);
            out.println();
            out.print(XMLConstants.XML_TAG_HEAD);
            out.print(clazz.getName());
            out.print(' ');
            out.print(XMLConstants.ATTRIBUTE_VERSION);
            out.print("=\"");
            // The version value is MAJOR_VERSION, VERSION_SEPARATOR and MINOR_VERSION printed back
            // to back.
            out.print(XMLConstants.MAJOR_VERSION);
            out.print(XMLConstants.VERSION_SEPARATOR);
            out.print(XMLConstants.MINOR_VERSION);
            out.print('"');

            // A reference root carries only the handle attribute and gets no body; the closing tag
            // below still follows it.
            if (entity instanceof EntityReference) {
                out.print(' ');
                out.print(XMLConstants.ATTRIBUTE_REFERENCE);
                out.print("=\"");
                out.print(((EntityReference)entity).getHandle());
                out.print('"');
                out.print(XMLConstants.XML_TAG_TAIL);
            }//if
            else {
                out.print(XMLConstants.XML_TAG_TAIL);

                // The generic overload chooses the printer by class category and handles a null
                // entity.
                printValue(out, hint, hintEntry, entity);
            }//else

            // Only a ReferencedEntity root sets the table, so plain entities end right after their
            // value.
            if (referenceTable != null) {
                printReferenceTable(out, hint, referenceTable);
            }//if

            // The root's closing tag ends with a line break, unlike inner elements, which leave
            // line breaks to their callers.
            out.print(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END);
            out.print(clazz.getName());
            out.println(XMLConstants.XML_TAG_TAIL);
        }//if
    }
    /**
     * Uses reflection to get access to the <code>out</code> member of
     * BufferedWriter so that the encoding can be retrieved from the enclosed
     * OutputStreamWriter.
     * @param writer the writer
     * @return encoding (null if there is a problem)
     */
    private String extractEncoding(Writer writer)
    {
        OutputStreamWriter outStreamWriter = null;
        String encoding = null;

        // getDeclaredField searches the runtime class alone, so for a subclass of BufferedWriter
        // the field is not found and the result is null.
        if (writer instanceof BufferedWriter) {
            try
            {
                // Using reflection to expose the enclosed writer.
                Field outField =
                    writer.getClass().getDeclaredField(ENCLOSED_WRITER_NAME);
                Object outFieldValue = null;

                outField.setAccessible(true);
                outFieldValue = outField.get(writer);

                // Any other enclosed writer, even another BufferedWriter, gives no encoding,
                // because nothing is unwrapped further.
                if (outFieldValue instanceof OutputStreamWriter) {
                    outStreamWriter = (OutputStreamWriter)outFieldValue;
                }//if
            }
            catch(NoSuchFieldException e) {
                // Each reflection failure counts as an unknown encoding rather than an error, so
                // writing goes on without the attribute.
                outStreamWriter = null;
            }
            catch(SecurityException e) {
                outStreamWriter = null;
            }
            catch(IllegalArgumentException e) {
                outStreamWriter = null;
            }
            catch(IllegalAccessException e) {
                outStreamWriter = null;
            }
        }//if
        else if (writer instanceof OutputStreamWriter) {
            outStreamWriter = (OutputStreamWriter)writer;
        }//else

        if (outStreamWriter != null) {
            // getEncoding gives the Java name of the charset, which convertToMIME turns into the
            // name used in the prolog.
            encoding = outStreamWriter.getEncoding();

            //convert encoding to mime-format
            if (encoding != null) {
                String mimeEncoding =
                    MIMECharsetEncoder.convertToMIME(encoding);

                // Keeps the Java name when no MIME name is known.
                if (mimeEncoding != null) {
                    encoding = mimeEncoding;
                }//if
            }//if
        }//if

        return encoding;
    }//extractEncoding

    /**
     * Prints an element for the given entity.
     *
     * @param   out         The XML output stream.
     * @param   hint        The auxilliary information.
     * @param   entryName   The element name.
     * @param   attributes  The attributes of the entry.
     * @param   entity      The entity to print.
     */
    private void printEntity(StructuredWriter out, XMLHint hint,
                             String entryName,
                             Map attributes, Entity entity)
    throws IOException
    {
        // The type and hint entry are taken before EntityContainer layers are unwrapped below, so
        // the outermost entity's type selects the hint.
        Class clazz = null;
        XMLHint.Entry hintEntry = null;

        if (entity != null) {
            clazz = entity.getType();
        }//if

        // For a null entity clazz stays null, and getEntry(null) returns null, so no hint is used.
        if (hint != null) {
            hintEntry = hint.getEntry(clazz);
        }//if

        out.print(XMLConstants.XML_TAG_HEAD);
        out.print(entryName);

        // Strips container wrappers so the printed value and the reference check use the innermost
        // entity.
        while (entity instanceof EntityContainer) {
            entity = ((EntityContainer)entity).getEntity();
        }//while

        if (attributes != null) {
            for (Iterator itr = attributes.entrySet().iterator();
                 itr.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)itr.next();

                out.print(' ');
                // Attribute keys and values are printed with String.valueOf, so a null value
                // appears as the text null.
                out.print(String.valueOf(entry.getKey()));
                out.print("=\"");
                out.print(String.valueOf(entry.getValue()));
                out.print('"');
            }//for
        }//if

        // A reference becomes an empty element closed inside its opening tag; determineAttributes
        // has already put the handle into the attributes.
        if (entity instanceof EntityReference) {
            out.print(XMLConstants.XML_TAG_END);
            out.print(XMLConstants.XML_TAG_TAIL);
        }//if
        else {
            out.print(XMLConstants.XML_TAG_TAIL);

            // Complex values call their own overload directly and get one extra level here. Their
            // fields start on a new, deeper-indented line, and the closing tag returns to this
            // element's indent.
            if (entity instanceof ComplexEntity) {
                out.pushLevel();
                out.println();
                out.printIndent();
                printValue(out, hint, hintEntry, (ComplexEntity)entity);
                out.popLevel();
                out.println();       // Not out.printIndent when pushing level then this.
                out.printIndent();
            }//if
            else {
                // Other values, including null, go through the generic overload. It indents
                // collections and maps itself and keeps simple values on the same line as the
                // tags.
                printValue(out, hint, hintEntry, entity);
            }//else

            out.print(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END);
            out.print(entryName);
            out.print(XMLConstants.XML_TAG_TAIL);
        }//else
    }//printEntity

    /**
     * With EntityContainer support.
     */
    private void determineAttributes(Map attributes,
                                     boolean typesDifferent, Entity entity)
    {
        // Callers reuse the map across loop iterations, so it is emptied first; a null entity
        // leaves it empty.
        attributes.clear();

        if (entity != null) {
            while (entity instanceof EntityContainer) {
                entity = ((EntityContainer)entity).getEntity();
            }//while

            // A reference gets only the handle attribute and no type.
            if (entity instanceof EntityReference) {
                attributes.put(XMLConstants.ATTRIBUTE_REFERENCE,
                               ((EntityReference)entity).getHandle());
            }//if
            else if (typesDifferent) {
                Class entityType = entity.getType();

                if (entityType != null) {
                    //if this entity's Class implements ObjectBuilder
                    //back out the ObjectBuilder specific object
                    if (ObjectBuilder.class.isAssignableFrom(entityType)) {
                        //it's a builder instance set the "builder"
                        //attrbute to the class name
                        attributes.put(XMLConstants.ATTRIBUTE_OBJECT_BUILDER, entityType.getName());
                    }//if
                    else {
                        //generic entity type
                        attributes.put(XMLConstants.ATTRIBUTE_TYPE, entityType.getName());

                        // Enum entities also record the enum's class name alongside the entity's
                        // type.
                        if (entity instanceof EnumEntity) {
                            EnumEntity enumEntity = (EnumEntity)entity;

                            attributes.put(XMLConstants.ATTRIBUTE_ENUMTYPE,
                                enumEntity.getEnumType().getName());
                        }//if
                    }//else
                }//if
            }//else if
        }//if
    }//determineAttributes

    /**
     * Relays to the overload matching the entity's class type.
     */
    private void printValue(StructuredWriter out, XMLHint hint,
                            XMLHint.Entry hintEntry, Entity entity)
    throws IOException
    {
        // A null entity prints NULL_TAG instead of any element content.
        if (entity == null) {
            out.print(XMLConstants.NULL_TAG);
        }//if
        else {
            int classType = ClassType.toType(entity.getType());

            // Simple values stay inline with the surrounding tags; every other category goes one
            // level deeper on its own line.
            if (classType == ClassType.SIMPLE) {
                printValue(out, hint, hintEntry, (SimpleEntity)entity);
            }//if
            else
            {
                out.pushLevel();
                out.println();
                out.printIndent();

                switch(classType)
                {
                    case ClassType.COMPLEX:
                        printValue(out, hint, hintEntry, (ComplexEntity)entity);
                    break;

                    case ClassType.COLLECTION:
                        printValue(out, hint, hintEntry,(CollectionEntity)entity);
                    break;

                    case ClassType.MAP:
                        printValue(out, hint, hintEntry, (MapEntity)entity);
                    break;

                    default:
                        // An unknown category aborts the whole write with an IOException.
                        throw new IOException(ERROR_UNDETERMINABLE_CLASS_TYPE);
                }//switch

                // Drops back a level and puts the caller's closing tag on a fresh line at the
                // outer indent.
                out.popLevel();
                out.println();       // Not out.printIndent when pushing level then this.
                out.printIndent();
            }//else
        }//else
    }//printValue

    private void printValue(StructuredWriter out, XMLHint hint,
                            XMLHint.Entry hintEntry, SimpleEntity entity)
    {
        // A null value prints NULL_TAG, which keeps it distinct from an empty string.
        Object value = entity.getValue();

        if (value == null) {
            out.print(XMLConstants.NULL_TAG);
        }//if
        else {
            // Only accept String for CDATA
            if (value instanceof String)
            {
                // Strings go inside CDATA so markup characters in them need no escaping. An empty
                // string still gives an empty CDATA section.
                out.print(XMLConstants.XML_CDATA_HEAD);
                String data = (String) value;
                //now we have to deal with CDATAs ending in "]]>", which is valid for a String!

                //replace ]]> with ]]@@> so the CDATA section is not closed early
                if (data.indexOf(XMLConstants.XML_CDATA_TAIL) != -1)
                {
                    data = StringUtils.replaceSubstring(data, XMLConstants.XML_CDATA_TAIL,
                                                        XMLConstants.XML_CDATA_TAIL_REPLACEMENT);
                }//if

                out.print(data);
                out.print(XMLConstants.XML_CDATA_TAIL);
            }
            else
            {
                // Non-strings are written as the text from ClassType.encodeSimple, without CDATA.
                out.print(ClassType.encodeSimple(value));
            }//else
        }//else
    }//printValue

    /**
     * Prints the super entity of the given entity, if it has one.
     */
    private void printComplexSuper(StructuredWriter out, XMLHint hint,
                                   XMLHint.Entry hintEntry,
                                   ComplexEntity entity)
        throws IOException
    {
        // Entities without a super print nothing here.
        if (entity.hasSuper()) {
            ComplexEntity base = null;
            Map xmlAttributes = new TreeMap();
            String xmlName = null;

            base = entity.getSuper();

            if (hintEntry != null) {
                // A hint entry can rename the super element. Without an entry, or when its super
                // name is null, TAG_SUPER is used.
                xmlName = hintEntry.getSuper();
            }//if

            if (xmlName == null) {
                xmlName = XMLConstants.TAG_SUPER;
            }//if

            // Type attributes are always added so the reader can rebuild the super part with its
            // own type.
            determineAttributes(xmlAttributes, true, base);

            printEntity(out, hint, xmlName, xmlAttributes, base);
        }//if
    }//printComplexSuper

    private void printComplexAttributes(StructuredWriter out, XMLHint hint,
                                         XMLHint.Entry hintEntry,
                                         ComplexEntity entity)
        throws IOException
    {
        // Fields print in the map's own iteration order. Keys are cast to String, so a non-String
        // key throws ClassCastException.
        Map attributes = entity.getAttributes();

        if (attributes != null) {
            boolean precedingAttribute = false;

            for (Iterator itr = attributes.entrySet().iterator();
                itr.hasNext(); )
            {
                // No indentation here, as opening element wrote indent w/o its newline, and closing element
                // helps with its own indentation by printing newline w/o indent.
                Map.Entry entry = (Map.Entry)itr.next();
                String key = (String)entry.getKey();
                String txt = null;
                Entity value = (Entity)entry.getValue();
                Map xmlAttributes = new TreeMap();

                if (hintEntry != null) {
                    // The hint maps a field name to an element name. For example, a hint pair
                    // count,total writes field count as element total. Unmapped names are used as
                    // they are.
                    txt = hintEntry.toXML(key);

                    if (txt != null) {
                        key = txt;
                    }//if
                }//if
                //no need to print new-lines for the 1st <entry> block
                if (precedingAttribute) {
                    // Each field after the first starts on a new line at the current indent; the
                    // first reuses the indent the caller already printed.
                    out.println(); // Because leaving </entry> to print newline:
                    out.printIndent();
                }//if
                else {
                    precedingAttribute = true;
                }//else

                // Need type always: whether hint provisioned or not.
                determineAttributes(xmlAttributes, true, value);

                printEntity(out, hint, key, xmlAttributes, value);
            }//for
        }//if
    }//printComplexAttributes

    private void printValue(StructuredWriter out, XMLHint hint,
                            XMLHint.Entry hintEntry,
                            ComplexEntity entity)
    throws IOException
    {
        // An attributes map that exists but is empty counts as having attributes, so it prints
        // nothing rather than NULL_TAG.
        boolean hasAttributes = entity.getAttributes() != null;

        if (entity.hasSuper()) {
            printComplexSuper(out, hint, hintEntry, entity);

            if (hasAttributes) {
                // Separates the super element from the first field with a line break and an indent
                // at the current level.
                out.println();       // Not out.printIndent when pushing level then this.
                out.printIndent();

                printComplexAttributes(out, hint, hintEntry,
                                       entity);
            }//if
        }//if
        else if (hasAttributes) {
            printComplexAttributes(out, hint, hintEntry, entity);
        }//else if
        else {
            // With neither a super nor fields, NULL_TAG is written as the body.
            out.print(XMLConstants.NULL_TAG);
        }//else
    }//printValue

    private void printValue(StructuredWriter out, XMLHint hint,
                            XMLHint.Entry hintEntry,
                            CollectionEntity entity)
    throws IOException
    {
        // A null iterator prints NULL_TAG, while an empty collection prints an entries element
        // with nothing inside.
        Iterator itr = entity.iterator();

        if (itr == null) {
            out.print(XMLConstants.NULL_TAG);
        }//if
        else {
            Map attributes = new TreeMap();

            // The caller has already indented this line, so only the tag and a line break are
            // printed.
            out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_ENTRIES + XMLConstants.XML_TAG_TAIL);
            out.pushLevel();
            // Always assume type-differences
            while(itr.hasNext())
            {
                final Object value = itr.next();

                // Elements are cast to Entity. determineAttributes clears the shared map each
                // time, so attributes never carry over between elements.
                determineAttributes(attributes, true, (Entity)value);
                out.printIndent();
                printEntity(out, hint, XMLConstants.TAG_ENTRY, attributes, (Entity)value);
                out.println();
            }//while

            // Outdent for closing tag
            out.popLevel();
            // The closing entries tag has no line break; the caller supplies it.
            out.printIndent();
            out.print(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END);
            out.print(XMLConstants.TAG_ENTRIES);
            out.print(XMLConstants.XML_TAG_TAIL);
        }//else
    }//printValue

    private void printValue(StructuredWriter out, XMLHint hint,
                             XMLHint.Entry hintEntry, MapEntity entity)
    throws IOException
    {
        Map entities = entity.getEntities();

        if (entities == null) {
            out.print(XMLConstants.NULL_TAG);
        }//if
        else {
            boolean typeDifferent = false;
            Iterator itr = entities.entrySet().iterator();
            Map attributes = new TreeMap();

            out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_ENTRIES + XMLConstants.XML_TAG_TAIL);
            out.pushLevel();

            while(itr.hasNext()) {
                Map.Entry entry = (Map.Entry)itr.next();
                out.printIndent();
                // Each map entry becomes an entry element holding a key element and a value
                // element, each on its own line one level deeper.
                out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_ENTRY + XMLConstants.XML_TAG_TAIL);
                out.pushLevel();
                out.printIndent();

                // Need type always: whether hint provisioned or not.
                typeDifferent = true;

                // Keys and values are both cast to Entity and each get their own type attributes,
                // so keys of any type can be rebuilt.
                determineAttributes(attributes, typeDifferent,
                                    (Entity)entry.getKey());

                printEntity(out, hint, XMLConstants.TAG_KEY, attributes,
                            (Entity)entry.getKey());

                out.println();
                out.printIndent();

                determineAttributes(attributes, typeDifferent,
                                    (Entity)entry.getValue());

                printEntity(out, hint, XMLConstants.TAG_VALUE, attributes,
                            (Entity)entry.getValue());

                out.println();
                // Returns to the entry's level for its closing tag, which ends with a line break
                // ready for the next entry's indent.
                out.popLevel();
                out.printIndent();
                out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END + XMLConstants.TAG_ENTRY
                            + XMLConstants.XML_TAG_TAIL);
            }//while

            // Outdent for closing tag
            out.popLevel();
            out.printIndent();
            out.print(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END);
            out.print(XMLConstants.TAG_ENTRIES);
            out.print(XMLConstants.XML_TAG_TAIL);
        }//else
    }//printValue


    private void printReferenceTable(StructuredWriter out, XMLHint hint,
                                              EntityTable entityTable)
    throws IOException
    {
        // The table starts on a new line one level deeper than the root content, and its entries
        // sit one level further in.
        out.pushLevel();
        out.println();
        out.printIndent();
        out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_REFERENCE_TABLE + XMLConstants.XML_TAG_TAIL);
        out.pushLevel();
        out.printIndent();

        // Does not traverse entities of EntityTable.
        printReferenceEntries(out, hint, entityTable);

        // Outdent for closing tag
        out.popLevel();
        out.println();
        out.printIndent();
        out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END + XMLConstants.TAG_REFERENCE_TABLE
                    + XMLConstants.XML_TAG_TAIL);
        // Restores both levels and indents the line where toXML then prints the root's closing
        // tag.
        out.popLevel();
        out.printIndent();
    }//printReferenceTable

    /**
     * This does not traverse entities of the EntityTable.
     */
    private void printReferenceEntries(StructuredWriter out,
                                       XMLHint hint,
                                       EntityTable entityTable)
    throws IOException
    {
        // A null map prints NULL_TAG instead of an entries element.
        Map entities = entityTable.getEntities();

        if (entities == null) {
            out.print(XMLConstants.NULL_TAG);
        }//if
        else {
            // Copying into a TreeMap writes the entries in sorted key order, so output is stable.
            // Keys must be mutually comparable, or this throws ClassCastException.
            Iterator itr = new TreeMap(entities).entrySet().iterator();
            Map attributes = new TreeMap();

            out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_ENTRIES + XMLConstants.XML_TAG_TAIL);
            out.pushLevel();

            while(itr.hasNext()) {
                Map.Entry entry = (Map.Entry)itr.next();
                // Always assume type-differences
                out.printIndent();
                out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_ENTRY + XMLConstants.XML_TAG_TAIL);
                out.pushLevel();
                out.printIndent();
                out.print(XMLConstants.XML_TAG_HEAD + XMLConstants.TAG_KEY + XMLConstants.XML_TAG_TAIL);
                // Keys are written as plain text inside the key element, not as typed entities;
                // only values get type attributes.
                out.print(entry.getKey());
                out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END + XMLConstants.TAG_KEY
                            + XMLConstants.XML_TAG_TAIL);
                out.printIndent();

                determineAttributes(attributes, true, (Entity)entry.getValue());
                printEntity(out, hint, XMLConstants.TAG_VALUE, attributes, (Entity)entry.getValue());
                out.println();
                out.popLevel();
                out.printIndent();
                out.println(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END + XMLConstants.TAG_ENTRY
                            + XMLConstants.XML_TAG_TAIL);
            }//while

            // Outdent for closing tag
            out.popLevel();
            out.printIndent();
            out.print(XMLConstants.XML_TAG_HEAD + XMLConstants.XML_TAG_END);
            out.print(XMLConstants.TAG_ENTRIES);
            out.print(XMLConstants.XML_TAG_TAIL);
        }//else
    }//printReferenceEntries

    /**
     * Parses into the entity tree only. No objects are built, so the reflection failures handled
     * in toObject cannot occur here.
     */
    public Entity toEntity(XMLHint hint, Reader reader)
    throws IOException
    {
        Entity entity = null;

        entity = parseXMLised(hint, new InputSource(reader));
        return entity;
    }//toEntity

    /**
     * Works in two steps: parse to an entity tree, then ObjectFactory builds the object. Parse
     * failures already arrive as IOException.
     */
    public Object toObject(XMLHint hint, Reader reader)
    throws IOException
    {
        Object object = null;
        Entity entity = parseXMLised(hint, new InputSource(reader));

        try {
            // Reflection failures while building the object are rethrown as IOException carrying
            // only the original's toString, not the exception itself as cause.
            object = ObjectFactory.toObject(entity);
        }
        catch(InstantiationException xcpt) {
            throw new IOException(xcpt.toString());
        }
        catch(IllegalAccessException xcpt) {
            throw new IOException(xcpt.toString());
        }
        catch(NoSuchFieldException xcpt) {
            throw new IOException(xcpt.toString());
        }
        catch(NoSuchMethodException xcpt) {
            throw new IOException(xcpt.toString());
        }
        catch(InvocationTargetException xcpt) {
            // For InvocationTargetException the message comes from the exception thrown inside the
            // invoked code rather than from the wrapper.
            throw new IOException(xcpt.getTargetException().toString());
        }

        return object;
    }//toObject

    /**
     * Reading from bytes lets the SAX parser choose the character encoding itself, for example
     * from the encoding attribute toXML writes in the prolog.
     */
    public Object toObject(XMLHint hint, InputStream inStream)
    throws IOException
    {
        return toObject(inStream, new XMLHandler(hint));
    }

     /**
     * Converts a byte stream into a Java object using the supplied handler.
     */
    public Object toObject(InputStream in, XMLHandler xmlHandler)
            throws IOException
    {
        Object object = null;
        // A caller-supplied handler decides how XML events become entities. Failures are converted
        // exactly as in the Reader variant.
        Entity entity = parseXMLised(new InputSource(in), xmlHandler);

        try
        {
            object = ObjectFactory.toObject(entity);
        }catch(InstantiationException xcpt)
        {
            throw new IOException(xcpt.toString());
        }catch(IllegalAccessException xcpt)
        {
            throw new IOException(xcpt.toString());
        }catch(NoSuchFieldException xcpt)
        {
            throw new IOException(xcpt.toString());
        }catch(NoSuchMethodException xcpt)
        {
            throw new IOException(xcpt.toString());
        }catch(InvocationTargetException xcpt)
        {
            throw new IOException(xcpt.getTargetException().toString());
        }

        return object;
    }//toObject

    public Entity parseXMLised(XMLHint hint, InputSource in)
    throws IOException
    {
        // A fresh XMLHandler bound to the given hint is built for each parse.
        return parseXMLised(in, new XMLHandler(hint));
    }//parseXMLised

    /**
     * Parses the InputSource with the given handler, using a pooled SAX
     * parser. Parse problems are reported as IOException.
     */
    public Entity parseXMLised(InputSource in,
                               XMLHandler parserXMLHandler)
    throws IOException
    {
        SAXParser  parser = null;

        try
        {
            // The parser is borrowed from the shared pool. Once obtained, the finally block
            // returns it on every path, so failed parses do not drain the pool.
            parser = (SAXParser)s_parserPool.obtainObject();
            // Also registers the handler for SAX lexical events such as comments and CDATA
            // boundaries. If this property is unsupported, setProperty throws a SAXException
            // subclass, which is handled below.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", parserXMLHandler);
            parser.parse(in, parserXMLHandler);
        }catch(ObjectPoolException e)
        {
            // Pool failures surface only through their message.
            throw new IOException(e.getMessage());
        }catch (SAXParseException xcpt)
        {
            StringBuilder msg = new StringBuilder();

            // Describes the nested exception when there is one, otherwise the parse exception
            // itself.
            Exception nestedExcpt = xcpt.getException();

            if (nestedExcpt == null) {
                nestedExcpt = xcpt;             // Treat parse error as an exception
            }//if

            msg.append("Parse error at line ");
            msg.append(xcpt.getLineNumber());

            if (xcpt.getSystemId() != null) {
                msg.append(" in ");
                msg.append(xcpt.getSystemId());
            }//if

            msg.append(" (");
            msg.append(nestedExcpt.toString());
            msg.append(')');

            throw new IOException(msg.toString());
        }
        catch (SAXException xcpt)
        {
            // Other SAX failures keep the nested or original exception as the IOException's cause.
            Exception nestedExcpt = xcpt.getException();

            if (nestedExcpt == null) {
                nestedExcpt = xcpt;
            }//if

            throw new IOException(nestedExcpt.toString(), nestedExcpt);
        }//catch
        finally
        {
           //return the SAX parser to the pool if it was acquired
           if( parser != null )
           {
              s_parserPool.releaseObject(parser);
           }
        }

        // Reached only after a successful parse; the handler now holds the finished entity tree.
        return parserXMLHandler.getParsed();
    }//parseXMLised

    /**
     * Synchronized so two threads sharing one converter create only one factory.
     */
    private synchronized EntityFactory getEntityFactory()
    {
        if( m_entityFactory == null) {
            m_entityFactory = EntityFactory.newInstance();
        }//if

        return m_entityFactory;
    }//getEntityFactory

    /**
     * Creates the factory if needed, then hands the listener to it; this affects conversions done
     * through this instance.
     */
    public void setListener(XMLConverterListener listener)
    {
        getEntityFactory().setListener(listener);
    }//setListener

}//XMLConverter
