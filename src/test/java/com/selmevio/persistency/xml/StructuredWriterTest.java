/*
 * Checks how StructuredWriter.printColumns lays out strings in fixed-width columns.
 */
package com.selmevio.persistency.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class StructuredWriterTest
{
    private static String columns(String[] columns)
    {
        StringWriter out = new StringWriter();
        new StructuredWriter(out).printColumns(columns);
        return out.toString();
    }

    private static String spaces(int count)
    {
        return " ".repeat(count);
    }

    @Test
    public void padsEachColumnToTheColumnWidth()
    {
        // Columns are 25 wide: "a" plus 24 spaces fills 25, and so does "bb" plus 23. The last
        // column is not padded.
        assertEquals("a" + spaces(24) + "bb" + spaces(23) + "c", columns(new String[] {"a", "bb", "c"}));
        String wide = "w".repeat(25);
        // A value already 25 wide still gets one space before the next column.
        assertEquals("a" + spaces(24) + wide + " " + "c", columns(new String[] {"a", wide, "c"}));
    }
}
