/*
 * Sorts Java classes into four entity kinds (collection, map, simple and complex) and turns simple
 * values into strings and back. Lookups go through a fixed table keyed by exact class, so a
 * subclass of a registered class is not matched there. Enums are caught separately by the subclass
 * check in toType. encodeSimple and decodeSimple mirror each other for every simple kind; for
 * example, a Date travels as its millisecond count. All members are static, and the table is
 * filled once in the static initializer.
 */
package com.selmevio.persistency.xml;

import com.selmevio.util.StringUtils;
import com.ibm.workplace.wcm.util.log.WCMLogger;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides type resolution methods for converting objects to
 * entities and back again.
 */

public class ClassType
{

    private static Logger s_log = WCMLogger.getLogger(ClassType.class);
        /**
         * Kind codes returned by toType. INVALID is only the starting value there, and toType
         * never returns it; toID gives it for a class not registered.
         */
        public static final int INVALID = -1;
        public static final int COLLECTION = 1;
        public static final int MAP = 2;
        public static final int SIMPLE = 3;
        public static final int COMPLEX = 4;
        /**
         * Codes from 101 up name individual simple classes and come from toID. Codes 1 to 4 are
         * the kinds returned by toType.
         */
        public static final int BYTE = 101;
        public static final int SHORT = 102;
        public static final int INTEGER = 103;
        public static final int LONG = 104;
        public static final int CHAR = 105;
        public static final int FLOAT = 106;
        public static final int DOUBLE = 107;
        public static final int BOOLEAN = 108;
        public static final int STRING = 109;
        public static final int CLASS = 110;
        public static final int OBJECT = 111;
        public static final int DATE = 112;
        public static final int LOCALE = 113;
        public static final int ENUM = 114;
        private static final String ERROR_CANNOT_CONVERT_CHAR = "Cannot convert to char: ";
        private static final String ERROR_NOT_SIMPLE = "Not a simple type.";
        /**
         * Keys are exact Class objects, and the wrapper and primitive classes share one code:
         * int.class and Integer.class both give INTEGER.
         */
        private static final HashMap s_class2id = new HashMap(30);

        static {
                s_class2id.put(Byte.class, new Integer(BYTE));
                s_class2id.put(Byte.TYPE, new Integer(BYTE));
                s_class2id.put(Short.class, new Integer(SHORT));
                s_class2id.put(Short.TYPE, new Integer(SHORT));
                s_class2id.put(Integer.class, new Integer(INTEGER));
                s_class2id.put(Integer.TYPE, new Integer(INTEGER));
                s_class2id.put(Long.class, new Integer(LONG));
                s_class2id.put(Long.TYPE, new Integer(LONG));
                s_class2id.put(Character.class, new Integer(CHAR));
                s_class2id.put(Character.TYPE, new Integer(CHAR));
                s_class2id.put(Float.class, new Integer(FLOAT));
                s_class2id.put(Float.TYPE, new Integer(FLOAT));
                s_class2id.put(Double.class, new Integer(DOUBLE));
                s_class2id.put(Double.TYPE, new Integer(DOUBLE));
                s_class2id.put(Boolean.class, new Integer(BOOLEAN));
                s_class2id.put(Boolean.TYPE, new Integer(BOOLEAN));
                s_class2id.put(String.class, new Integer(STRING));
                s_class2id.put(Class.class, new Integer(CLASS));
                s_class2id.put(Object.class, new Integer(OBJECT));
                s_class2id.put(Date.class, new Integer(DATE));
                s_class2id.put(Locale.class, new Integer(LOCALE));
                // Only Enum.class itself is a key, so a concrete enum class gets INVALID from
                // toID.
                s_class2id.put(Enum.class, new Integer(ENUM));
        }

	/**
	 * No need for a constructor - only static methods
	 */
        private ClassType()
	{
            // intentionally left blank
	}

        /**
         * Returns INVALID for any class not registered, null included.
         */
        protected static int toID(Class c)
        {
            // This is a plain hash lookup with no subclass check, so
            // toID(java.util.ArrayList.class) is INVALID although ArrayList is a Collection.
            Integer i = (Integer) s_class2id.get(c);
            return i == null ? INVALID : i.intValue();
        }

        public static boolean isCollection(Class c)
        {
            // Arrays of any component type count, so int[] is a collection, not a simple value.
            return c == null ? false : c.isArray() || Collection.class.isAssignableFrom(c);
        }

        public static boolean isMap(Class c)
        {
            return c == null ? false : Map.class.isAssignableFrom(c);
        }

        public static boolean isSimple(Class c)
        {
            if (c == null)
                return false;
            // Primitives are simple without a lookup. Otherwise every registered code except ENUM
            // counts, so a concrete enum class is not simple here even though toType reports it as
            // SIMPLE.
            boolean result = c.isPrimitive();
            if (!result)
                switch (toID(c)) {
                case BYTE: case SHORT: case INTEGER: case LONG: case CHAR:
                case FLOAT: case DOUBLE: case BOOLEAN: case STRING: case CLASS: case OBJECT:
                case DATE: case LOCALE:
                  result = true;
                  break;
                default:
                  result = false;
                }
            return result;
        }

        public static boolean isComplex(Class c)
        {
            // A null class is none of the other three kinds, so isComplex(null) is true while
            // toType(null) gives SIMPLE.
            return !isCollection(c) && !isMap(c) && !isSimple(c);
        }

        /**
         * The tests run in a fixed order: null, collection or array, map, primitive, enum
         * subclass, registered simple class, and COMPLEX for everything else. A class that is both
         * a Collection and a Map is therefore reported as COLLECTION.
         */
        public static int toType(Class c)
        {
            int result = INVALID;
            if (c == null)
            	result  = SIMPLE;
            else if (isCollection(c))
            	result = COLLECTION;
            else if(isMap(c))
            	result = MAP;
            else if(c.isPrimitive())
            	result = SIMPLE;
            else if(Enum.class.isAssignableFrom(c))
            	result = SIMPLE;
            else {
                switch (toID(c)) {
                case BYTE: case SHORT: case INTEGER: case LONG: case CHAR:
                case FLOAT: case DOUBLE: case BOOLEAN: case STRING: case CLASS: case OBJECT:
                case DATE: case LOCALE:
                  result = SIMPLE;
                  break;
                default:
                  result = COMPLEX;
                }
            }
            return result;
        }

        /**
         * Encode simple types as strings
         */

        public static String encodeSimple(Object o)
        {
            String result = null;
            if (o == null)
                result = null;
            else
                switch (toID(o.getClass())) {
                case BYTE: case SHORT: case INTEGER:
                case LONG: case CHAR: case FLOAT:
                case DOUBLE: case BOOLEAN: case STRING:
                    result = o.toString();
                    break;
                case OBJECT:
                    // NOTE: This is to handle the special class Object.
                    result = "";
                    break;
                case CLASS:
                    // A class is written as its binary name, for example "java.util.HashMap",
                    // which decodeSimple resolves again.
                    result = ((Class) o).getName();
                    break;
                case DATE:
                	// For example, new Date(1000) becomes "1000", which decodeSimple reads back
                	// with Long.parseLong.
                	result = String.valueOf(((Date)o).getTime());
                    break;
                case LOCALE:
                	// Language, country and variant are joined with underscores, for example
                	// "en_US", which matches the split in decodeSimple.
                	result = ((Locale)o).toString();
                    break;
                default:
                    throw new IllegalArgumentException(ERROR_NOT_SIMPLE);
                }

            return result;
        }

        /**
         * Convert string to simple types.
         */

        public static Object decodeSimple(Class c, final String s)
                throws NumberFormatException, ClassNotFoundException
	{
            // The class is looked up exactly. Primitive classes work because they are registered
            // too, while a concrete enum class reaches the default and throws.
            Object result = null;
            switch (toID(c)) {
            case BYTE:
              // decode accepts decimal, hex written with 0x or #, and octal with a leading 0, so
              // "0x10" gives 16. Text that is malformed or out of range throws
              // NumberFormatException.
              result = Byte.decode(s);
              break;
            case SHORT:
              result = Short.decode(s);
              break;
            case INTEGER:
              result = Integer.decode(s);
              break;
            case LONG:
              result = Long.decode(s);
              break;
            case CHAR:
              // An empty or longer string is rejected, and the message ends with that string.
              if (s.length() != 1)
                throw new IllegalArgumentException (ERROR_CANNOT_CONVERT_CHAR + s);
              result = new Character(s.charAt(0));
              break;
            case FLOAT:
              result = Float.valueOf(s);
              break;
            case DOUBLE:
              result = Double.valueOf(s);
              break;
            case BOOLEAN:
              // valueOf never throws: "true" in any letter case gives true, and any other text
              // gives false.
              result = Boolean.valueOf(s);
              break;
            case LOCALE:
                String lang = "";
                String country = "";
                String var = "";
                // split drops trailing empty parts, so "en" fills only the language and "en_US"
                // gives language "en" and country "US". Any part not present stays an empty
                // string.
                String [] split = s.split("_");
                if (split.length > 0 && split[0] != null)
                    lang = split[0];
                if (split.length > 1 && split[1] != null)
                    country = split[1];
                if (split.length > 2 && split[2] != null)
                    var = split[2];
                result = new Locale(lang, country, var);
                break;
            case ENUM:
            // Only Enum.class itself lands here, and its text is returned unchanged as a String.
            case STRING:
              // Encoded string might contain an escaped CDATA end marker.
              if (s.indexOf(XMLConstants.XML_CDATA_TAIL_REPLACEMENT) == -1)
              {
                  result = s;
              }
              else
              {
                  // The replacement text is turned back into XMLConstants.XML_CDATA_TAIL. The
                  // indexOf test above skips this call when the text has no replacement in it.
                  result = StringUtils.replaceSubstring(s, XMLConstants.XML_CDATA_TAIL_REPLACEMENT,
                          XMLConstants.XML_CDATA_TAIL);
              }
              break;
            case CLASS:
				if (ClassType.s_log.isLoggable(Level.FINEST)) {
					ClassType.s_log
							.finest("toSimple: PERF WARNING: Created class using Class.forName() for: "
									+ s.trim());
				}
				// The name is trimmed, then resolved through the object builder factory obtained
				// from XMLHandler.
				String className = s.trim();
				Class<?> clazz = XMLHandler.getObjectBuilderFactory()
						.getClass(className);
				result = clazz;
                break;
            case OBJECT:
                // This mirrors encodeSimple, which writes an Object as an empty string. Any other
                // text is rejected, and the result is a fresh Object, not the one that was
                // encoded.
                if (s != null && s.length() != 0)
                    throw new IllegalArgumentException(ERROR_NOT_SIMPLE);
                // NOTE: This is to handle the special class Object.
                result = new Object();
                break;
            case DATE:
                result = new Date(Long.parseLong(s));
            	break;
            default:
              throw new IllegalArgumentException(ERROR_NOT_SIMPLE);
            }
            return result;
	}

        /**
         * The value's runtime class wins over the field's declared type: an Integer in a field
         * declared as Object resolves to Integer. With both null, the result is null.
         */
        public static Class resolveClass(Field field, Object value)
        {
        	Class result;

        	if (value != null )
        		result = value.getClass();
        	else if (field != null )
        		result = field.getType();
        	else
        	    result = null;

        	return result;
        }

}
