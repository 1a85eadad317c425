/*
 * Supplies per-class hints read from text files named after each class plus .hint in one
 * directory, and caches them by Class. Each file becomes an Entry holding a type string, a
 * show-type flag, an optional super element name, and pairs that map entity field names to XML
 * names and back. XMLConverter asks getEntry for an entity's class and uses the entry to rename
 * fields and the super element.
 */
package com.selmevio.persistency.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class XMLHint implements Hint {

    // Utilised for parse purposes:
    private static final String DELIM_ROW    = "|";
    /**
     * Separates the two names of a mapping pair, while DELIM_ROW separates rows and header tokens.
     */
    private static final String DELIM_COL    = ",";

    private static final String HINT_SUFFIX = ".hint";

    private   File                        m_dir;
    /**
     * Maps Class to Entry and may hold null for classes without a hint file; every access locks on
     * the map itself.
     */
    private   HashMap                     m_entries;

    //******************************************************************************
    // Public API.
    //******************************************************************************

    /**
     *
     * @param dir auxilliary information directory.
     */
    public XMLHint(File dir) {
        m_dir = dir;
        m_entries = new HashMap();
    }//XMLHint

    /**
     * Accesses the hint cache by class.
     */
    public Entry getEntry(Class clazz) {
        Entry entry = null;

        // A null class gets null without any file access or caching.
        if (clazz != null) {
            synchronized (m_entries) {
                entry = (Entry)m_entries.get(clazz);
            }//synchronized

            if (entry == null) {
                // The file is read outside the lock, so two threads may both read it. The
                // containsKey check keeps the first stored entry, though each thread returns the
                // one it read.
                entry = retrieveEntry(clazz);

                synchronized (m_entries) {
                    if (!m_entries.containsKey(clazz)) {
                        m_entries.put(clazz, entry);
                    }//if
                }//synchronized
            }//if
        }//if

        return entry;
    }//getEntry

    /**
     * Reads the hint file of the class from the hint directory.
     * Returns null if the file is missing or cannot be read.
     */
    private Entry retrieveEntry(Class clazz) {
        Entry entry = null;

        try {
            if (clazz != null) {
                // For example, class com.x.Foo is looked up as com.x.Foo.hint in the hint
                // directory.
                File hint = new File(m_dir, clazz.getName() + HINT_SUFFIX);
                try (BufferedReader in = new BufferedReader(new FileReader(hint))) {
                    StringBuilder out = new StringBuilder(128);
                    String        txt = in.readLine();

                    while (txt != null) {
                        // Lines are joined with no separator, so line breaks in the file have no
                        // effect on parsing.
                        out.append(txt);
                        txt = in.readLine();
                    }//while

                    entry = new Entry(out.toString());
                }//try
            }//if
        }//try
        catch (FileNotFoundException xcpt)
        {
            // A missing or unreadable file means no hint and is reported as null rather than as an
            // error.
            entry = null;
        }//catch
        catch (IOException e) {
            entry = null;
        }//catch

        return entry;
    }//retrieveEntry


    //******************************************************************************
    // Class: Entry.
    //******************************************************************************

    /**
     * Use retrieve-only access here for performance tuning!
     */
    public static class Entry
    {

        private String m_type;
        private boolean m_showType;
        private String      m_super;
        private HashMap     m_entityToXML;
        private HashMap     m_xmlToEntity;

        /**
         * Worked example: com.x.Foo|true|base|count,total|name,label gives type com.x.Foo,
         * showType true, super base, and the pairs count to total and name to label. Header tokens
         * missing at the end leave their fields null or false.
         */
        public Entry(String txt) {
            // Assume perfect for performance.
            StringTokenizer rows =
               new StringTokenizer(txt, DELIM_ROW, false);

            if (rows.hasMoreTokens()) {
               m_type = rows.nextToken().trim();
            }//if
            
            if (rows.hasMoreTokens()) {
               // Boolean.valueOf accepts true in any letter case; any other text gives false.
               m_showType = Boolean.valueOf(rows.nextToken().trim()).booleanValue();
            }//if

            if (rows.hasMoreTokens()) {
               m_super = rows.nextToken().trim();
            }//if

            // Double entry for retrieval performance.
            m_entityToXML = new HashMap();
            m_xmlToEntity = new HashMap();

            while (rows.hasMoreTokens()) {
                String          rowCol2 = null;
                // nextToken with a new delimiter set switches the tokenizer to it for all later
                // calls. Here the delimiter is a comma, so the token runs from the preceding bar
                // up to the comma, for example |count.
                String          rowCol1 = rows.nextToken(DELIM_COL);

                if (rows.hasMoreTokens()) {
                    String rowCol1Fixed;
                    String rowCol2Fixed;

                    // Switches back to the bar; this token runs from the comma to the next bar,
                    // for example ,total. A first name with no second name is dropped.
                    rowCol2 = rows.nextToken(DELIM_ROW);

                    // Switching delimiters may leave a delimiter on the token.
                    rowCol1Fixed = fixBug4377004(rowCol1);
                    rowCol2Fixed = fixBug4377004(rowCol2);

                    // Pair names are not trimmed, unlike the header tokens. A repeated name
                    // overwrites the earlier mapping in that direction.
                    m_entityToXML.put(rowCol1Fixed, rowCol2Fixed);
                    m_xmlToEntity.put(rowCol2Fixed, rowCol1Fixed);
                }//if
            }//while
        }//Entry


        public String getType() {
            return m_type;
        }//getType
        
        public boolean showType() {
            return m_showType;
        }//showType

        public String getSuper() {
            return m_super;
        }//getSuper

        public String toXML(String token) {
            // Null when the field has no mapping; XMLConverter then keeps the original name.
            return (String)m_entityToXML.get(token);
        }//toXML

        public String toEntity(String token) {
            return (String)m_xmlToEntity.get(token);
        }//toEntity

        /**
         * Strips one leading and one trailing row or column delimiter
         * from the token, if present.
         */
        private static String fixBug4377004(String txt) {
           String txtFixed= null;
           
           if (txt != null) {
              int  startIndex = 0;
              int  endIndex = txt.length();
              // Removes at most one delimiter at each end, so |count becomes count and ,total
              // becomes total; a null token stays null.
              char nextTokenChar1 = txt.charAt(0);
              char nextTokenChar2 = txt.charAt(txt.length() - 1);
              
              if (DELIM_ROW.indexOf(nextTokenChar1) >= 0) {
                 ++startIndex;
              }//if
              else if (DELIM_COL.indexOf(nextTokenChar1) >= 0) {
                 ++startIndex;
              }//else if
              
              if (DELIM_ROW.indexOf(nextTokenChar2) >= 0) {
                 --endIndex;
              }//if
              else if (DELIM_COL.indexOf(nextTokenChar2) >= 0) {
                 --endIndex;
              }//else if
              
              txtFixed = txt.substring(startIndex, endIndex);
           }//if
           
           return txtFixed;
        }//fixBug4377004
        


        /**
         * Shows only the field-to-XML direction, because the reverse map holds the same pairs.
         */
        public String toString() {
            StringBuilder out = new StringBuilder();
            
            out.append('{');
            out.append(m_type);
            out.append(", ");
            out.append(m_showType);
            out.append(", ");
            out.append(m_super);
            out.append(", ");
            out.append(m_entityToXML);
            out.append('}');
            
            return out.toString();
        }//toString
        
    }//class Entry


}//XMLHint
