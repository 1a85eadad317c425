/*
 * Checks ClassType.encodeSimple and decodeSimple on the simple kinds: each value must survive
 * encode then decode, and decodeSimple must throw IllegalArgumentException for text it cannot turn
 * into the given type.
 */
package com.selmevio.persistency.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class ClassTypeTest
{
    /**
     * Passes only when IllegalArgumentException is thrown; any other exception propagates and
     * fails the test.
     */
    private static void assertRejected(Class type, String text) throws Exception
    {
        try
        {
            ClassType.decodeSimple(type, text);
            fail(type + " accepted " + text);
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
    }

    @Test
    public void roundTripsEachRegisteredKind() throws Exception
    {
        Object[] values = { (byte) 1, (short) 2, 3, 4L, 5.5f, 6.5d, 'c', true, "text", String.class,
                            new Date(1000), new Locale("en", "GB", "var") };
        for (Object value : values)
            assertEquals(value, ClassType.decodeSimple(value.getClass(), ClassType.encodeSimple(value)));
        // Decoding reverses the escape of the CDATA end marker, so "]]@@>" comes back as "]]>".
        assertEquals("a]]>b", ClassType.decodeSimple(String.class, "a]]@@>b"));
        // Object compares by identity, so only the class of the decoded value is checked.
        assertEquals(Object.class, ClassType.decodeSimple(Object.class, ClassType.encodeSimple(new Object())).getClass());
    }

    @Test
    public void rejectsWhatItCannotDecode() throws Exception
    {
        // Two chars cannot make one Character, and StringBuilder is not among the kinds
        // round-tripped above.
        assertRejected(Character.class, "ab");
        assertRejected(StringBuilder.class, "x");
    }
}
