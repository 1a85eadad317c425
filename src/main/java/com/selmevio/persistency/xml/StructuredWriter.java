package com.selmevio.persistency.xml;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * A utility to assist structuring the output in a more viewable way.
 * <p>
 * This class has a default indentation per indent level (tab), as well as
 * column width (tab stop).
 */
public class StructuredWriter extends PrintWriter {

    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------
    //
    /**
     * Used to indent each level of the write operation.
     */
    private static final int INDENT_PER_LEVEL = 3;

    /**
     * The basic default column width.
     */
    private static final int COLUMN_WIDTH = 25;

    //--------------------------------------------------------------------------
    // Member variables
    //--------------------------------------------------------------------------
    //
    /**
     * The character spaces to generate the specified column.
     * 
     * @see #printColumns(String[])
     */
    private char[] m_spaces;

    /**
     * Spaces corresponding to the indent level
     */
    private String m_indent;

    /**
     * The number of indentation level that this writer should have.
     */
    private int m_level;

    //--------------------------------------------------------------------------
    // Public/Protected Methods
    //--------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public StructuredWriter(OutputStream out) {
        super(out);
        // A shared run of COLUMN_WIDTH (25) spaces that convertColumns copies padding from.
        m_spaces = generateSpaces();
        m_indent = "";
        m_level = 0;
    }

    /**
     * Constructor with specifying auto flush option.
     */
    public StructuredWriter(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
        m_spaces = generateSpaces();
        m_indent = "";
        m_level = 0;
    }

    /**
     * Constructor.
     */
    public StructuredWriter(Writer out) {
        super(out);
        m_spaces = generateSpaces();
        m_indent = "";
        m_level = 0;
    }

    /**
     * Constructor with specifying auto flush option.
     */
    public StructuredWriter(Writer out, boolean autoFlush) {
        super(out, autoFlush);
        m_spaces = generateSpaces();
        m_indent = "";
        m_level = 0;
    }

    /**
     * Generate all the white spaces needed to pad a column.
     */
    private char[] generateSpaces() {
        char[] spaces = new char[COLUMN_WIDTH];
        Arrays.fill(spaces, ' ');
        return spaces;
    }

    /**
     * Makes the writer goes one level deep into indentation.
     */
    public void pushLevel() {
        ++m_level;
        updateIndent();
    }

    /**
     * Decrement the indentation level by 1.
     */
    public void popLevel() {
        // Calls must balance pushLevel. Popping at level 0 makes the level negative, and
        // updateIndent then throws NegativeArraySizeException.
        --m_level;
        updateIndent();
    }

    /**
     * Create the spaces needed for the current indentation.
     */
    private void updateIndent() {
        // INDENT_PER_LEVEL spaces per level, e.g. level 2 gives 6 spaces.
        char[] indent = new char[INDENT_PER_LEVEL * m_level];
        for (int i = 0; i < indent.length; i++) {
            indent[i] = ' ';
        }
        m_indent = new String(indent);
    }

    /**
     * Print the indentation.
     *
     * @see #printColumns(String[])
     */
    public void printIndent() {
        // Indentation is not added automatically by print or println; callers print it before each
        // line.
        print(m_indent);
    }

    /**
     * Pad each column to the column width, leaving at least one space
     * between columns.
     */
    private String convertColumns(String[] columns) {
        StringBuilder cols = new StringBuilder(COLUMN_WIDTH * columns.length);
        int lengPrev = 0;

        if (columns.length > 0) {
            // A null first column is written as nothing, and the next column is padded the full 25
            // spaces.
            if (columns[0] != null) {
                lengPrev = columns[0].length();
                cols.append(columns[0]);
            }
            // Increment column by column until past specified number of 
            // columns
            for (int i = 1; i < columns.length; ++i) {
                // A 10-character column is followed by 15 spaces. A column of 25 or more
                // characters gets a single space, which shifts all later columns right.
                cols.append(m_spaces, 0, lengPrev >= COLUMN_WIDTH ? 1 : COLUMN_WIDTH - lengPrev);
                lengPrev = 0;
                if (columns[i] != null) {
                    lengPrev = columns[i].length(); 
                    cols.append(columns[i]);
                }
            } 
        }
        // An empty array yields an empty string.
        return cols.toString();
    }

    /**
     * Prints the columns.
     *
     * @param columns the column values to format.
     */
    public void printColumns(String[] columns) {
        print(convertColumns(columns));
    }

    /**
     * Prints the columns and appends end of line.
     *
     * @param columns the column values to format.
     */
    public void printlnColumns(String[] columns) {
        // Same padding as printColumns, followed by the line separator.
        println(convertColumns(columns));
    }
}
