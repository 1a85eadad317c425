/*
 * Round-trips objects from Model through XMLConverter, as text and as UTF-8 bytes. It checks that
 * field values, shared and cyclic references, enums, dates, locales, arrays, hint renames and
 * condensed objects all survive. Other tests pin down the written XML itself and the messages of
 * the IOException thrown for bad input. Further tests cover the listener, and the builders and
 * creators a caller registers with the shared ObjectBuilderFactory. Most calls make a fresh
 * converter through newInstance.
 */
package com.selmevio.persistency.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevio.util.ResourceBundleUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLConverterTest
{
    private static final String HOLDER = Holder.class.getName();

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private static String toXML(XMLHint hint, Object object) throws IOException
    {
        StringWriter writer = new StringWriter();
        XMLConverter.newInstance().toXML(writer, hint, object);
        return writer.toString();
    }

    private static Object toObject(XMLHint hint, String xml) throws IOException
    {
        return XMLConverter.newInstance().toObject(hint, new StringReader(xml));
    }

    /**
     * Returns the message of the IOException that reading xml must throw. Since fail throws, the
     * return null after it is never reached.
     */
    private static String failure(String xml)
    {
        try
        {
            toObject(null, xml);
        }
        catch (IOException e)
        {
            return e.getMessage();
        }
        fail("no IOException for " + xml);
        return null;
    }

    @Test
    public void roundTripsAnObjectGraph() throws IOException
    {
        Base shared = new Base();
        shared.m_name = "shared";
        Holder holder = new Holder();
        holder.m_name = "base";
        // The same Base twice, so the rebuilt list can be checked for one object at both places
        // rather than two copies.
        holder.m_list = new ArrayList(Arrays.asList(shared, shared));
        holder.m_map = new HashMap();
        // Values of two types, an Integer and a tab-only string, both of which must come back
        // equal in the map checked below.
        holder.m_map.put("one", 1);
        holder.m_map.put("tab", "\t");
        holder.m_color = Color.GREEN;
        holder.m_date = new Date(1000);
        holder.m_locale = Locale.CANADA_FRENCH;
        holder.m_ints = new int[] {1, 2, 3};
        // Holds "]]>", the marker that ends a CDATA section, which must still come back unchanged.
        holder.m_text = "a]]>b";

        Holder back = (Holder) toObject(null, toXML(null, holder));

        assertEquals("base", back.m_name);
        // m_nothing was never set, so it must come back null.
        assertNull(back.m_nothing);
        assertEquals(2, back.m_list.size());
        assertSame(back.m_list.get(0), back.m_list.get(1));
        assertEquals("shared", ((Base) back.m_list.get(0)).m_name);
        assertEquals(holder.m_map, back.m_map);
        assertSame(Color.GREEN, back.m_color);
        assertEquals(holder.m_date, back.m_date);
        assertEquals(Locale.CANADA_FRENCH, back.m_locale);
        assertArrayEquals(holder.m_ints, back.m_ints);
        assertEquals("a]]>b", back.m_text);
    }

    @Test
    public void readsBackWhatAHintRenamed() throws IOException
    {
        // The hint file is named after the class with a ".hint" suffix, inside the folder given to
        // XMLHint.
        File hintFile = new File(m_folder.getRoot(), HOLDER + ".hint");
        try (FileWriter out = new FileWriter(hintFile))
        {
            // A single line of fields split by '|'. The assertions below show that m_text is then
            // written as an element named heading, and that an element named parent appears.
            out.write(HOLDER + "|true|parent|m_text,heading");
        }
        XMLHint hint = new XMLHint(m_folder.getRoot());
        Holder holder = new Holder();
        holder.m_name = "base";
        holder.m_text = "title";

        String xml = toXML(hint, holder);
        // The written xml serves as the failure message, to show what was produced.
        assertTrue(xml, xml.contains("<heading ") && xml.contains("<parent ") && !xml.contains("m_text"));

        // Read with the same hint that renamed the field when writing.
        Holder back = (Holder) toObject(hint, xml);
        assertEquals("title", back.m_text);
        assertEquals("base", back.m_name);
    }

    @Test
    public void namesAnUnknownElementByItsPath()
    {
        // An element that matches no field of Holder.
        String unknown = "<zzz type=\"java.lang.String\"><![CDATA[x]]></zzz>";
        // At the top level the message names just the element. One level down, inside m_next, it
        // names the path m_next.zzz.
        assertTrue(failure("<" + HOLDER + " version=\"1.0\">" + unknown + "</" + HOLDER + ">")
                .endsWith("NoSuchFieldException: zzz"));
        assertTrue(failure("<" + HOLDER + " version=\"1.0\"><m_next type=\"" + HOLDER + "\">" + unknown
                + "</m_next></" + HOLDER + ">").endsWith("NoSuchFieldException: m_next.zzz"));
    }

    @Test
    public void roundTripsJaggedArrays() throws IOException
    {
        // Rows of differing lengths, once shorter-first and once longer-first, so no single row's
        // length fits every row.
        int[][][] grids = { {{1, 2}, {3}}, {{1}, {2, 3}} };
        for (int[][] grid : grids)
        {
            Holder holder = new Holder();
            holder.m_grid = grid;
            assertArrayEquals(grid, ((Holder) toObject(null, toXML(null, holder))).m_grid);
        }
    }

    @Test
    public void keepsCyclesAndManySharedObjects() throws IOException
    {
        Holder holder = new Holder();
        holder.m_next = holder;
        String xml = toXML(null, holder);
        // A self-reference makes the root carry reference="0" and adds a ReferenceTable element.
        assertTrue(xml, xml.contains("<" + HOLDER + " version=\"1.0\" reference=\"0\">")
                && xml.contains("<ReferenceTable>"));
        Holder back = (Holder) toObject(null, xml);
        assertSame(back, back.m_next);

        // Two hundred distinct objects, so that shared identity is checked for many objects and
        // not only one.
        List list = new ArrayList();
        for (int i = 0; i < 200; i++)
            list.add(new Base());
        // Appends the same 200 objects again, so entry i and entry i+200 are one object.
        list.addAll(new ArrayList(list));
        holder.m_list = list;
        List backList = ((Holder) toObject(null, toXML(null, holder))).m_list;
        assertEquals(400, backList.size());
        for (int i = 0; i < 200; i++)
            assertSame(backList.get(i), backList.get(i + 200));
    }

    @Test
    public void writesAnEntityAsTheDocumentItWasReadFrom() throws IOException
    {
        Holder holder = new Holder();
        holder.m_name = "base";
        holder.m_next = holder;
        // A string, an enum and a null element, plus below a map with an Integer key and a Locale
        // value and an array. Together these put simple, enum, null, map and array content into
        // the document.
        holder.m_list = new ArrayList(Arrays.asList("x", Color.RED, null));
        holder.m_map = new HashMap();
        holder.m_map.put(1, Locale.UK);
        holder.m_ints = new int[] {4};
        String xml = toXML(null, holder);

        XMLConverter converter = XMLConverter.newInstance();
        // toEntity stops at the entity tree without rebuilding objects. Writing that tree back
        // must give exactly the same text.
        Entity entity = converter.toEntity(null, new StringReader(xml));
        StringWriter writer = new StringWriter();
        converter.toXML(writer, null, entity);
        assertEquals(xml, writer.toString());
    }

    @Test
    public void rebuildsACondensedObjectThroughItsBuilder() throws IOException
    {
        Holder holder = new Holder();
        holder.m_item = new Point(3, "p");
        String xml = toXML(null, holder);
        // A condensed object names its builder class in a builder attribute.
        assertTrue(xml, xml.contains("builder=\"" + PointBuilder.class.getName() + "\""));

        // Point is rebuilt by PointBuilder from the x and label fields it condensed to.
        Point back = (Point) ((Holder) toObject(null, xml)).m_item;
        assertEquals(3, back.m_x);
        assertEquals("p", back.m_label);
    }

    @Test
    public void usesTheCallersCreatorsAndBuilders() throws IOException
    {
        // Plain has no PersistencyConstructorArgument constructor, so reading it fails with the
        // bundle's message, formatted with the class name.
        String plainXml = toXML(null, new Plain("x"));
        assertTrue(failure(plainXml).contains(ResourceBundleUtils.getFormattedString(
                PersistencyBundleKeyConstants.BUNDLE_NAME,
                PersistencyBundleKeyConstants.PERSISTENCY_CONSTRUCTOR_MISSING_1,
                new Object[] { Plain.class.getName() })));
        Bag bag = new Bag(1);
        bag.add("y");
        String bagXml = toXML(null, bag);
        // Bag has no no-argument constructor, so reading it must fail too.
        failure(bagXml);

        // The factory is one static instance, so these registrations stay in place after this
        // test.
        ObjectBuilderFactory factory = ObjectBuilderFactory.getInstance();
        // The builder makes a Plain from its field values by name. The creator makes an empty Bag
        // that is then filled.
        factory.registerBuilder(Plain.class, fields -> new Plain((String) fields.get("m_text")));
        factory.registerCreator(Bag.class, () -> new Bag(1));
        assertEquals("x", ((Plain) toObject(null, plainXml)).m_text);
        Object back = toObject(null, bagXml);
        assertTrue(back instanceof Bag);
        // List equality, so the rebuilt Bag must hold "y".
        assertEquals(bag, back);
    }

    @Test
    public void tellsTheListenerOfEachObject() throws IOException
    {
        Holder holder = new Holder();
        holder.m_next = new Holder();
        List seen = new ArrayList();
        XMLConverter converter = XMLConverter.newInstance();
        // The method reference adds each object the listener is handed to seen.
        converter.setListener(seen::add);
        converter.toXML(new StringWriter(), null, holder);
        // Both the root and the nested Holder must be reported.
        assertTrue(seen.contains(holder) && seen.contains(holder.m_next));
    }

    @Test
    public void writesTheEncodingAndReadsAStream() throws IOException
    {
        Holder holder = new Holder();
        holder.m_text = "caf\u00e9 \u20ac";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing through a UTF-8 writer makes the prolog name UTF-8.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
        XMLConverter.newInstance().toXML(writer, null, holder);
        writer.flush();
        assertTrue(bytes.toString("UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));

        // Read from the bytes, where the é and € must come back intact.
        Object back = XMLConverter.newInstance().toObject(null, new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(holder.m_text, ((Holder) back).m_text);
    }

    @Test
    public void rejectsMalformedInput()
    {
        // An unclosed m_text element fails in the parser, with a message that starts "Parse error
        // at line".
        assertTrue(failure("<" + HOLDER + " version=\"1.0\"><m_text></" + HOLDER + ">").startsWith("Parse error at line"));
        // An unknown class name in the root element, and an unknown attribute on it, are each
        // named in the message.
        assertTrue(failure("<no.such.Clazz version=\"1.0\"/>").contains("no.such.Clazz"));
        assertTrue(failure("<" + HOLDER + " colour=\"red\"/>").contains("colour"));
    }
}
