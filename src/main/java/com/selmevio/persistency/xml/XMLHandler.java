package com.selmevio.persistency.xml;

import com.selmevio.util.StringUtils;
import com.ibm.workplace.wcm.util.log.WCMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

/**
 * XML document handler.
 * Defines how an XML document should be handled upon parsing.
 * Specifically, how to create concrete entities based on parsed XML elements.
 *
 */
public class XMLHandler extends HandlerBase implements LexicalHandler
{
	/** Class logger */
	private static final Logger s_log = WCMLogger.getLogger(XMLHandler.class);

	/*******************************************************************************
	 * ELEMENT ID's.
	 ******************************************************************************/
	/** Invalid entity id */
	private static final int ID_INVALID = 0;
	/** Text fragment id */
	private static final int ID_TEXT_FRAGMENT = 1;
	/** Generic attribute tag id */
	private static final int ID_TAG = 2;
	/** Generic entity name id */
	private static final int ID_NAME = 3;
	/** Entity class type id */
	private static final int ID_CLASS_TYPE = 4;
	/** Generic attribute map entry id */
	private static final int ID_ATTRIBUTE = 5;
	/** Object builder entry id */
	private static final int ID_CLASS_OBJECT_BUILDER = 6;
	/** EnumEntity class type id */
	private static final int ID_CLASS_ENUMTYPE = 7;

	/*******************************************************************************
	 * Other element id's.
	 ******************************************************************************/
	/** Id of the root tag */
	private static final int ID_TAG_XMLISED = 100;
	/** Parent id */
	private static final int ID_TAG_SUPER = 101;
	/** List of entities */
	private static final int ID_TAG_ENTRIES = 102;
	/** Map entry */
	private static final int ID_TAG_ENTRY = 103;
	/** Key entity */
	private static final int ID_TAG_KEY = 104;
	/** Value entity */
	private static final int ID_TAG_VALUE = 105;
	/** Null entity */
	private static final int ID_TAG_NULL = 106;
	/** Reference table */
	private static final int ID_TAG_REFERENCE_TABLE = 107;

	/*******************************************************************************
	 * Attribute id's.
	 ******************************************************************************/
	/** Entity class type id */
	private static final int ID_ATTRIBUTE_TYPE = 200;
	/** Reference to an entity id */
	private static final int ID_ATTRIBUTE_REFERENCE = 201;
	/** Version attribute id */
	private static final int ID_ATTRIBUTE_VERSION = 202;
	/** ObjectBuilder used in the decoding process */
	private static final int ID_ATTRIBUTE_OBJECT_BUILDER = 203;
	/** EnumEntity class type id */
	private static final int ID_ATTRIBUTE_ENUMTYPE = 204;

	/** Error unconsumed entity message */
	private static final String ERROR_STACK_NOT_EMPTY = "Stack not empty: ";
	/** Error null tag mal-formatted */
	private static final String ERROR_NULL_TAG = "Null tag is malformed.";
	/** Error unrecognised attribute message */
	private static final String ERROR_UNRECOGNISED_ATTRIBUTE = "Unrecognised attribute: ";
	/** Not allowed id in current context message */
	private static final String ERROR_ID_NOT_ALLOW_HERE = "Id not allow here: ";
	/** Text string unexpected message */
	private static final String ERROR_TEXT_NOT_ALLOW_HERE = "Text not allow here: ";
	/** Error undeterminable entity type message */
	private static final String ERROR_UNDETERMINABLE_ENTITY_TYPE = "Entity type is undeterminable.";
	/** Error invalid handle message */
	private static final String ERROR_BAD_HANDLE = "Bad handle: ";
	/** Error unrecognisable class message */
	private static final String ERROR_UNRECOGNISED_CLASS = "Unrecognised class: ";
	/** Hash map for key to id mapping */
	private static final HashMap s_key2id = new HashMap(31);

	/** Object builder factory used to resolve class names */
	private static final ObjectBuilderFactory s_objectBuilderFactory = ObjectBuilderFactory.getInstance();

	/** Xml stack */
	private XMLStack m_stack;
	/** Current parsing pool entry for this XMLHandler */
	private ParsingPoolEntry m_pool = null;
	/** Current XML locator */
	private Locator m_locator = null;
	/** Flag determines whether being parsed in a null tag context */
	private boolean m_inNull;
	/** Flag determines whether being parsed in a reference table tag context */
	private boolean m_inReferenceTable;
	/** Name of the root element */
	private String m_xmlised;
	/** Parsed entity */
	private Entity m_parsed;
	/** XML hint that maps element names back to field names, or null */
	private XMLHint m_hint;

	static
	{
		// Element and attribute keywords share one case-sensitive table. Each switch acts only on
		// the ids meant for it, so an attribute spelt like an element keyword is rejected as
		// unrecognised.
		s_key2id.put(XMLConstants.TAG_SUPER, new Integer(ID_TAG_SUPER));
		s_key2id.put(XMLConstants.TAG_ENTRIES, new Integer(ID_TAG_ENTRIES));
		s_key2id.put(XMLConstants.TAG_ENTRY, new Integer(ID_TAG_ENTRY));
		s_key2id.put(XMLConstants.TAG_KEY, new Integer(ID_TAG_KEY));
		s_key2id.put(XMLConstants.TAG_VALUE, new Integer(ID_TAG_VALUE));
		s_key2id.put(XMLConstants.TAG_NULL, new Integer(ID_TAG_NULL));
		s_key2id.put(XMLConstants.TAG_REFERENCE_TABLE, new Integer(ID_TAG_REFERENCE_TABLE));
		s_key2id.put(XMLConstants.ATTRIBUTE_TYPE, new Integer(ID_ATTRIBUTE_TYPE));
		s_key2id.put(XMLConstants.ATTRIBUTE_ENUMTYPE, new Integer(ID_ATTRIBUTE_ENUMTYPE));
		s_key2id.put(XMLConstants.ATTRIBUTE_REFERENCE, new Integer(ID_ATTRIBUTE_REFERENCE));
		s_key2id.put(XMLConstants.ATTRIBUTE_VERSION, new Integer(ID_ATTRIBUTE_VERSION));
		s_key2id.put(XMLConstants.ATTRIBUTE_OBJECT_BUILDER, new Integer(ID_ATTRIBUTE_OBJECT_BUILDER));
	}

	/**
	 * This is a global pool of parsing pool entries.  These entries recycle
	 * various data structures used in separate XML parsing to avoid frequent
	 * new and garbage collection.
	 */
	private static final int MAX_POOL_SIZE = 10;
	private static List s_parsingPools = new ArrayList(MAX_POOL_SIZE);

	/**
	 * Gets an XMLHandler.ParsingPoolEntry from the global pool; or creates a new
	 * entry if the pool is empty.
	 * 
	 * @return A free parsing pool entry.
	 */
	private static synchronized ParsingPoolEntry getPoolEntry()
	{
		// The pool is shared by every handler, so access is synchronized. The most recently
		// returned entry is reused first.
		ParsingPoolEntry ppe = null;

		if (s_parsingPools.size() > 0) {
			ppe = (ParsingPoolEntry)s_parsingPools.remove(s_parsingPools.size() - 1);
		} else {
			ppe = new ParsingPoolEntry();
		}

		return (ppe);
	}

	/**
	 * Returns an XMLHandler.ParsingPoolEntry back to the global pool.  The entry
	 * is first reset before it's returned.
	 * 
	 * @param p_ppe The XMLHandler.ParsingPoolEntry object.
	 */
	private static synchronized void returnPoolEntry(ParsingPoolEntry p_ppe)
	{
		// At most MAX_POOL_SIZE entries are kept; extra entries are not reset and are left for
		// garbage collection.
		if (s_parsingPools.size() < MAX_POOL_SIZE) {
			p_ppe.reset();
			s_parsingPools.add(p_ppe);
			if (s_log.isLoggable(Level.FINEST)) {
				s_log.finest("Parsing pool entry returned; poolsize = " + s_parsingPools.size());
			}
		}
	}

	/**
	 * Checks whether the given string is a keyword.
	 *
	 * @param key The string literal
	 *
	 * @return The numeric constant id of that keyword
	 */
	private static int toID(String key)
	{
		// Unknown names map to ID_INVALID (0), which reaches the default branch of each switch.
		int result = ID_INVALID;

		Integer id = (Integer)s_key2id.get(key);
		if (id != null)
		{
			result = id.intValue();
		}

		return result;
	}

	/**
	 * Default constructor.
	 */
	public XMLHandler()
	{
		this(null);
	}

	/**
	 * Constructor with XML hints.
	 *
	 * @param p_hint XML hint for this XML document
	 */
	public XMLHandler(XMLHint p_hint)
	{
		m_hint = p_hint;
		m_inNull = false;
		m_xmlised = null;
		m_parsed = null;
		// A pool entry is taken at construction and held until endDocument hands it back.
		m_pool = getPoolEntry();
		m_stack = m_pool.getStack();
	}

	/**
	 * Registers the tool used to determine a XML document's position.
	 *
	 * @param p_locator Locator that locates a specific XML document position
	 */
	public void setDocumentLocator(Locator p_locator)
	{
		m_locator = p_locator;
	}

	/**
	 * A notification that a document is to be start to be parsed.
	 * 
	 * @exception SAXException Thrown upon error parsing the document
	 */
	public void startDocument() throws SAXException
	{
		m_inNull = false;
		m_xmlised = null;
		m_parsed = null;
		m_stack.clear();
	}

	/**
	 * A notification that the parsing of a document has ended.
	 * 
	 * @exception SAXException Thrown upon error parsing the document
	 */
	public void endDocument() throws SAXException
	{
		// After a well-formed document only the root marker holding the built entity is left.
		// Anything else is pushed back so it appears in the error message.
		StackEntry se = (StackEntry)m_stack.pop();
		if (se.getId() == ID_TAG_XMLISED)
		{
			m_parsed = (Entity)se.getValue();
			m_pool.returnStackEntry(se);
		}
		else
		{
			m_stack.push(se);
		}

		if (!m_stack.isEmpty())
		{
			throw new SAXException(ERROR_STACK_NOT_EMPTY + m_stack);
		}

		// The pool entry goes back to the shared pool here, so each handler parses one document
		// and keeps no stack afterwards.
		m_stack = null;
		returnPoolEntry(m_pool);
		m_pool = null;
	}

	/**
	 * A notification that the start of an XML tag/element has been reached.
	 * 
	 * @param p_name Name of the XML element just parsed
	 * @param p_attrs Attributes of the XML element just parsed
	 * 
	 * @exception SAXException Thrown upon error parsing the element
	 */
	public void startElement(String p_name, AttributeList p_attrs) throws SAXException
	{
		// The first element is the root, and its name is resolved as the class of the whole
		// document. Its marker, class type and attributes go on the stack before any child.
		if (m_xmlised == null)
		{
			m_xmlised = p_name.trim();
			m_stack.push(m_pool.getStackEntry(ID_TAG_XMLISED, null));

			try
			{
				Class cls = getClassForName(m_xmlised);
				m_stack.push(m_pool.getStackEntry(ID_CLASS_TYPE, cls));
			}
			catch (ClassNotFoundException e)
			{
				throw new SAXException(ERROR_UNRECOGNISED_CLASS + e.getMessage());
			}

			pushElementAttributes(p_attrs);
		}
		else
		{
			// Nested element names that are not keywords become generic attributes named after the
			// element.
			switch (toID(p_name))
			{
				case ID_TAG_SUPER:
					startEntity(ID_TAG_SUPER, p_attrs);
					break;
				case ID_TAG_ENTRIES:
					m_stack.push(m_pool.getStackEntry(ID_TAG_ENTRIES, null));
					break;
				case ID_TAG_ENTRY:
					startEntity(ID_TAG_ENTRY, p_attrs);
					break;
				case ID_TAG_KEY:
					startEntity(ID_TAG_KEY, p_attrs);
					break;
				case ID_TAG_VALUE:
					startEntity(ID_TAG_VALUE, p_attrs);
					break;
				case ID_TAG_NULL:
					startNull();
					break;
				case ID_TAG_REFERENCE_TABLE:
					startReferenceTable();
					break;
				default:
					startAttribute(p_name, p_attrs);
					break;
			}
		}
	}

	/**
	 * a notification that the end of an XML tag/element has been reached.
	 * 
	 * @param p_name Name of the XML element just parsed
	 * 
	 * @exception SAXException Thrown upon error parsing the element
	 */
	public void endElement(String p_name) throws SAXException
	{
		switch (toID(p_name))
		{
			case ID_TAG_SUPER:
				endEntity(ID_TAG_SUPER);
				break;
			case ID_TAG_ENTRIES:
				endEntities();
				break;
			case ID_TAG_ENTRY:
				endEntity(ID_TAG_ENTRY);
				break;
			case ID_TAG_KEY:
				endEntity(ID_TAG_KEY);
				break;
			case ID_TAG_VALUE:
				endEntity(ID_TAG_VALUE);
				break;
			case ID_TAG_NULL:
				endNull();
				break;
			case ID_TAG_REFERENCE_TABLE:
				endReferenceTable();
				break;
			default:
			{
				// A closing tag with the root's name builds the root entity; other unknown names
				// close generic attributes.
				if (m_xmlised.equals(p_name))
				{
					createEntity(ID_TAG_XMLISED);
				}
				else
				{
					endAttribute(p_name);
				}
			}
		}
	}

	/**
	 * Returns a shared literal for a chunk that is exactly one digit, "true" or "false", and null
	 * for anything else, including longer numbers and other case variants.
	 */
	private static String checkForSpecialString(char[] p_chars, int p_start, int p_length)
	{
		if(1 == p_length)
		{
			if(p_chars[p_start] == '0')
			{
				return "0";
			}
			else if(p_chars[p_start] == '1')
			{
				return "1";
			}
			else if(p_chars[p_start] == '2')
			{
				return "2";
			}
			else if(p_chars[p_start] == '3')
			{
				return "3";
			}
			else if(p_chars[p_start] == '4')
			{
				return "4";
			}
			else if(p_chars[p_start] == '5')
			{
				return "5";
			}
			else if(p_chars[p_start] == '6')
			{
				return "6";
			}
			else if(p_chars[p_start] == '7')
			{
				return "7";
			}
			else if(p_chars[p_start] == '8')
			{
				return "8";
			}
			else if(p_chars[p_start] == '9')
			{
				return "9";
			}
		}
		else if(4 == p_length)
		{
			if (p_chars[p_start] == 't'
					&& p_chars[p_start+1] == 'r'
					&& p_chars[p_start+2] == 'u'
					&& p_chars[p_start+3] == 'e')
			{
				return "true";
			}
		}
		else if(5 == p_length)
		{
			if (p_chars[p_start] == 'f'
					&& p_chars[p_start+1] == 'a'
					&& p_chars[p_start+2] == 'l'
					&& p_chars[p_start+3] == 's'
					&& p_chars[p_start+4] == 'e')
			{
				return "false";
			}
		}

		return null;
	}

	/**
	 * Handle text data.
	 *
	 * @param p_ch The characters
	 * @param p_start The start position in the character array
	 * @param p_length The number of characters to use from the character array
	 *
	 * @exception SAXException Thrown upon error parsing the element
	 */
	public void characters(char[] p_ch, int p_start, int p_length)
		throws SAXException
	{
		// Negative lengths are ignored. A zero length with no text fragment on top still passes
		// isSpaces and pushes an all-spaces entry of 0 spaces.
		if (p_length < 0) {
			return;
		}

		// Any character data inside a null element, whitespace included, ends the parse.
		checkNull();

		StackEntry se = null;
		if (!m_stack.isEmpty()) {
			se = (StackEntry)m_stack.peek();
		}

		if (s_log.isLoggable(Level.FINER)) {
			s_log.finer("ENTER CHARACTERS(): CH = " + String.copyValueOf(p_ch, p_start, p_length));
		}

		// SAX may deliver one text node in several calls. Chunks that follow a text fragment on
		// top of the stack are merged into it instead of becoming a new entry.
		if ((p_length != 0) && (se != null) && (se.getId() == ID_TEXT_FRAGMENT)) {
			// A run of spaces is kept only as a count until a non-space chunk arrives. For
			// example, 3 spaces followed by 2 spaces gives a count of 5, with no buffer built.
			if (se.isAllSpaces() && isSpaces(p_ch, p_start, p_length)) {
				se.setNumSpaces(se.getNumSpaces() + p_length);

				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("CHARACTERS(): 1.1, entry.isAllSpaces()=ture, " +
						"isNoNewlineSpaces(ch, start, length)=ture, " +
						"CH = " + String.copyValueOf(p_ch, p_start, p_length));
				}

				if (s_log.isLoggable(Level.FINEST)) {
					s_log.finest("Extended all-spaces entry to " + se.getNumSpaces() + " spaces.");
				}
			} else {
				StringBuilder sb = null;

				Object value = se.getValue();
				// A special-string value is a shared literal String. It is copied into a new
				// buffer so that appending, for example "1" then "2" giving "12", never touches
				// the literal. An all-spaces entry turns its count into a buffer through getValue.
				if (value instanceof StringBuilder) {
					sb = (StringBuilder)value;
				} else {
					sb = new StringBuilder(value.toString());
					se.setValue(sb);
				}

				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("CHARACTERS(): 1.2A, BEFORE APPEND CH[], " +
						"FROM ENTRY, BUFFER = " + sb.toString());
				}
	
				sb.append(p_ch, p_start, p_length);

				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("CHARACTERS(): 1.2B, AFTER APPEND CH[], " +
						"FROM ENTRY, BUFFER = " + sb.toString());
				}
				
				// When the value was already a buffer, setValue was not called, so the all-spaces
				// flag has to be cleared here.
				if (se.isAllSpaces()) {
					se.setAllSpaces(false);
				}
			}
		} else if (isSpaces(p_ch, p_start, p_length)) {
			if (s_log.isLoggable(Level.FINER)) {
				s_log.finer("CHARACTERS(): 2.0, isNoNewlineSpaces(ch, start, length)=ture, " +
					"LENGTH = " + p_length + "CH = " + String.copyValueOf(p_ch, p_start, p_length));
			}
			
			StackEntry newEntry = m_pool.getStackEntry(p_length);
			
			if (s_log.isLoggable(Level.FINEST)) {
				s_log.finest("Creating stack entry for " + p_length + " spaces: " + newEntry);
			}
			
			m_stack.push(newEntry);
		} else {
			// Single digits, "true" and "false" map to shared string literals, so these common
			// values need no buffer.
			String specialString = checkForSpecialString(p_ch, p_start, p_length);
			
			StackEntry newEntry = null;
			
			if(specialString != null)
			{
				newEntry = m_pool.getStackEntry(ID_TEXT_FRAGMENT, specialString);
				
				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("CHARACTERS(): 3.1, " + "FOUND SPECIALSTRING = " + specialString + "SE =" + newEntry.toString());
				}
			} else { 
				StringBuilder sb = new StringBuilder(p_length);
				
				sb.append(p_ch, p_start, p_length);
								
				newEntry = m_pool.getStackEntry(ID_TEXT_FRAGMENT, sb);
				
				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("CHARACTERS(): 3.2, " + "MAKE CH TO A NEW BUFFER = " + sb.toString());
				}
			}
			
			m_stack.push(newEntry);
		}
	}

	/**
	 * Receive notification of a parser warning. The warning is rethrown.
	 *
	 * @param p_exception The information encapsulated in a parser warning.
	 *
	 * @see org.xml.sax.ErrorHandler
	 */
	public void warning(SAXParseException p_exception) throws SAXException
	{
		// Warnings, like errors, abort the parse.
		throw p_exception;
	}

    /**
     * Receive notification of a recoverable parser error. The error is
     * rethrown.
     *
     * @param p_exception The information encapsulated in a parser error.
     *
     * @see org.xml.sax.ErrorHandler
     */
	public void error(SAXParseException p_exception) throws SAXException
	{
		throw p_exception;
	}

	/**
	 * Receive notification of a non-recoverable parser error. The error is
	 * rethrown.
	 *
	 * @param p_exception The information encapsulated in a parser error.
	 *
	 * @see org.xml.sax.ErrorHandler
	 */
	public void fatalError(SAXParseException p_exception) throws SAXException
	{
		throw p_exception;
	}

	/**
	 * Starts a null entity.
	 * <p>
	 * @throws SAXParseException if a null tag is already open
	 */
	private void startNull() throws SAXParseException
	{
		// Nested null elements are rejected.
		if (m_inNull) {
			throw new SAXParseException(ERROR_NULL_TAG, m_locator);
		}

		m_inNull = true;
		m_stack.push(m_pool.getStackEntry(ID_TAG_NULL, null));
	}

	/**
	 * Ends a null entity.
	 * <p>
	 * @throws SAXParseException if the m_inNull member variable is false when
	 * being called, or if the top of the stack is not a null entry
	 */
	private void endNull() throws SAXParseException
	{
		if (m_inNull) {
			m_inNull = false;
			// The null marker is only checked here, not popped. The enclosing create method reads
			// it to produce a null value.
			StackEntry se = (StackEntry)m_stack.peek();
			if (se.getId() != ID_TAG_NULL) {
				throw new SAXParseException(ERROR_NULL_TAG, m_locator);
			}
		} else {
			throw new SAXParseException(ERROR_NULL_TAG, m_locator);
		}
	}

	/**
	 * Checks if a null entity is being parsed.
	 * <p>
	 * @throws SAXParseException if the m_inNull member variable is true
	 */
	private void checkNull() throws SAXParseException
	{
		if (m_inNull) {
			throw new SAXParseException(ERROR_NULL_TAG, m_locator);
		}
	}

	/**
	 * Pushes all attributes found in the attributes list onto an XML stack.
	 *
	 * @param p_attributes List of attributes
	 *
	 * @throws SAXParseException Thrown upon error pushing attribute to the stack
	 */
	private void pushElementAttributes(AttributeList p_attributes)
		throws SAXParseException
	{
		if (p_attributes.getLength() > 0) {
			int length = p_attributes.getLength();
			for (int i = 0; i < length; i++) {
				String attributeName = p_attributes.getName(i);
				String attributeValue = p_attributes.getValue(i);

				// Attributes are pushed in document order. The version attribute is accepted and
				// dropped, and any name outside the table ends the parse.
				switch (toID(attributeName)) {
					case ID_ATTRIBUTE_TYPE:
						try {
							Class cls = getClassForName(attributeValue.trim());
							m_stack.push(m_pool.getStackEntry(ID_CLASS_TYPE, cls));
						} catch (ClassNotFoundException e) {
							throw new SAXParseException(ERROR_UNRECOGNISED_CLASS + e.getMessage(), m_locator);
						}
						break;
					case ID_ATTRIBUTE_REFERENCE:
						try {
							// The reference must be a decimal integer, for example "12"; other
							// text ends the parse with a SAXParseException.
							Integer reference = Integer.valueOf(attributeValue);
							m_stack.push(m_pool.getStackEntry(ID_ATTRIBUTE_REFERENCE, reference));
						} catch (NumberFormatException e) {
							throw new SAXParseException(e.getMessage(), m_locator);
						}
						break;
					case ID_ATTRIBUTE_VERSION:
						// Do nothing
						break;
					case ID_ATTRIBUTE_OBJECT_BUILDER:
						try {
							Class cls = getClassForName(attributeValue.trim());
							m_stack.push(m_pool.getStackEntry(ID_CLASS_OBJECT_BUILDER, cls));
						} catch (ClassNotFoundException e) {
							throw new SAXParseException(ERROR_UNRECOGNISED_CLASS + e.getMessage(), m_locator);
						}
						break;
					case ID_ATTRIBUTE_ENUMTYPE:
						try
						{
							Class enumClass = getClassForName(attributeValue.trim());
							m_stack.push(m_pool.getStackEntry(ID_CLASS_ENUMTYPE, enumClass));
						}
						catch (ClassNotFoundException e) {
							throw new SAXParseException(ERROR_UNRECOGNISED_CLASS + e.getMessage(), m_locator);
						}
						break;
					default: {
						throw new SAXParseException(ERROR_UNRECOGNISED_ATTRIBUTE + attributeName,
													m_locator);
					}
				}
			}
		}
	}

	/**
	 * Starts a new entity by pushing an entity id and all entity attributes onto
	 * the XML stack.
	 *
	 * @param p_id Unique referencing id for an entity
	 * @param p_attributes The attributes of the entity
	 *
	 * @throws SAXParseException Thrown upon error pushing stack entries
	 */
	private void startEntity(int p_id, AttributeList p_attributes)
		throws SAXParseException
	{
		m_stack.push(m_pool.getStackEntry(p_id, null));

		// Push all attributes for the corresponding entity onto the stack
		pushElementAttributes(p_attributes);
	}

	/**
	 * Starts a new generic attribute.
	 *
	 * @param p_attributeName The generic attribute name
	 * @param p_attributes The attributes of the element
	 *
	 * @throws SAXParseException Thrown upon error pushing stack entry
	 */
	private void startAttribute(String p_attributeName, AttributeList p_attributes)
		throws SAXParseException
	{
		m_stack.push(m_pool.getStackEntry(ID_TAG, null));
		pushElementAttributes(p_attributes);
	}

	/**
	 * Ends a generic XML attribute.
	 *
	 * @param p_attributeName The generic attribute name
	 *
	 * @throws SAXException Thrown upon error popping an entity from the stack
	 */
	private void endAttribute(String p_attributeName)
		throws SAXException
	{
		Object value = null;

		// The entity is built under the generic ID_TAG marker. The marker is then relabelled
		// ID_ATTRIBUTE and given an element-name to entity pair, which createComplexEntity
		// collects into the attribute map.
		createEntity(ID_TAG);

		StackEntry se = (StackEntry)m_stack.peek();
		value = se.getValue();
		se.setId(ID_ATTRIBUTE);
		se.setValue(m_pool.getMapEntry(p_attributeName, value));
	}

	/**
	 * Ends an XML entity.
	 *
	 * @param p_id The corresponding entity id
	 *
	 * @throws SAXException Thrown upon error popping an entity from the stack
	 */
	private void endEntity(int p_id) throws SAXException
	{
		// An entry becomes a key/value pair only when everything above its marker is key, value or
		// whitespace text. Otherwise it holds one entity, as in a collection.
		if ((p_id == ID_TAG_ENTRY) && isMapEntry(p_id)) {
			processKeyValueEntry();
		} else {
			createEntity(p_id);
		}
	}

	/**
	 * Generate key-values entry from the stack.
	 *
	 * @throws SAXException Thrown upon error popping an entry from the stack
	 */
	private void processKeyValueEntry()
		throws SAXException
	{
		Object key = null;
		Object value = null;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			if (id == ID_TAG_ENTRY) {
				// Key or value stays null if its element was absent; the pair is kept and stored
				// on the entry marker for endEntities.
				entry.setValue(m_pool.getMapEntry(key, value));
				m_stack.push(entry);

				// This is the true termination of this loop.
				break;
			}

			switch (id) {
				case ID_TAG_KEY:
					// The stack is popped top-down, so the first key element in the document is
					// read last and wins over any later duplicate. The same holds for value.
					key = entry.getValue();
					break;
				case ID_TAG_VALUE:
					value = entry.getValue();
					break;
				case ID_TEXT_FRAGMENT:
					if (!isSpaces(entry)) {
						
						if (s_log.isLoggable(Level.FINER)) {
							s_log.finer("in processKeyValueEntry(): ");
						}
						throw new SAXException(ERROR_TEXT_NOT_ALLOW_HERE + entry);
					}
					break;
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Ends a list of entities.
	 *
	 * @throws SAXException Thrown upon error popping an entity from the stack
	 */
	private void endEntities() throws SAXException
	{
		List entries = Collections.EMPTY_LIST;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			if (id == ID_TAG_ENTRIES) {
				entry.setValue(entries);
				m_stack.push(entry);

				// This is the true termination of this loop.
				break;
			}

			switch (id) {
				case ID_TAG_ENTRY:
					// The list is only allocated when the first entry is found. An entries element
					// with no entry children keeps the shared empty list.
					if (Collections.EMPTY_LIST == entries)
					{
						entries = new ArrayList();
					}
					// Entries are popped newest first, so inserting at the front restores document
					// order: children A, B, C pop as C, B, A and end up as A, B, C.
					entries.add(0, entry.getValue());
					break;
				case ID_TEXT_FRAGMENT:
					if (!isSpaces(entry)) {
						
						if (s_log.isLoggable(Level.FINER)) {
							s_log.finer("in endEntities(): " + "ENTRY = " + entry);
						}
						
						throw new SAXException(ERROR_TEXT_NOT_ALLOW_HERE + entry);
					}
					break;
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Creates a new entity with the identifier being of the same type as the
	 * entity.
	 *
	 * @param p_id The identifier of the entity
	 *
	 * @throws SAXException Thrown upon error determining the entity type
	 */
	private void createEntity(int p_id) throws SAXException
	{
		int type = guessEntityType(p_id);
		if (type == -1) {
			EntityTable table = null;
			Integer reference = null;
			Class cls = null;

			while (!m_stack.isEmpty()) {
				StackEntry entry = (StackEntry)m_stack.pop();
				int id = entry.getId();

				// If this entity is not null, then create a new entity by
				// associating an entity with a reference
				if (id == p_id) {
					// A reference element must carry a reference attribute; cls may stay null when
					// no type was given.
					if (reference == null) {
						throw new SAXException(ERROR_UNDETERMINABLE_ENTITY_TYPE);
					}

					Entity entity = new EntityReference(cls, reference);
					// The reference is wrapped only when a non-empty reference table was collected
					// for this element.
					if ((table == null) || table.isEmpty()) {
						entry.setValue(entity);
					} else {
						entry.setValue(new ReferencedEntity(table, entity));
					}
					m_stack.push(entry);

					// This is the true termination of this loop.
					return;
				}

				switch (id) {
					case ID_CLASS_TYPE:
					case ID_CLASS_OBJECT_BUILDER:
						cls = (Class)entry.getValue();
						break;
					case ID_ATTRIBUTE_REFERENCE:
						reference = (Integer)entry.getValue();
						break;
					case ID_TAG_REFERENCE_TABLE:
						table = (EntityTable)entry.getValue();
						break;
				}

				m_pool.returnStackEntry(entry);
			}
		} else {
			// Create a corresponding entity
			switch (type) {
				case ClassType.COLLECTION:
					createCollectionEntity(p_id);
					break;
				case ClassType.MAP:
					createMapEntity(p_id);
					break;
				case ClassType.SIMPLE:
					createSimpleEntity(p_id);
					break;
				case ClassType.COMPLEX:
					createComplexEntity(p_id);
					break;
				// Any other type code builds nothing and leaves the stack entries in place.
				default:
					break;
			}
		}
	}

	/**
	 * Creates a simple entity.
	 *
	 * @param p_id Unique entity identifier
	 *
	 * @throws SAXException Thrown upon error pushing entry to the stack
	 */
	private void createSimpleEntity(int p_id) throws SAXException
	{
		Class cls = null;
		Class enumType = null;
		Object value = null;
		Entity entity;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			if (id == p_id) {
				// With no text and no null child the value stays null and no decoding is
				// attempted. A whitespace-only fragment arrives here as a buffer of spaces and is
				// decoded as such.
				if (value != null)
				{
					if (value instanceof StringBuilder)
					{
						value = value.toString();
					}
					
					if (cls != null)
					{
						try
						{
							value = ClassType.decodeSimple(cls, String.valueOf(value));
						}
						catch (ClassNotFoundException e)
						{
							throw new SAXException(e);
						}
						catch (NumberFormatException e)
						{
							throw new SAXException(e);
						}
						catch (IllegalArgumentException e)
						{
							/*
							 * The class is java.lang.Object, so the value is
							 * kept as the plain string.
							 */
							if (!Object.class.equals(cls))
							{
								throw new SAXException(e);
							}
						}

					}
				} // end of value != null
								
				
				// With an enumType attribute the entity is an EnumEntity, even when a class type
				// was also given.
				if (enumType != null)
				{
					entity = new EnumEntity(enumType, value);
				}
				else
				{
					entity = new SimpleEntity(cls, value);
				}

				entry.setValue(entity);
				m_stack.push(entry);

				// This is the true termination of this loop.
				return;
			}

			switch (id) {
				case ID_TEXT_FRAGMENT:
					// Entries nearer the open marker are popped last, so the earliest text
					// fragment or null child in the document decides the value.
					value = entry.getValue();
					break;
				case ID_CLASS_TYPE:
					cls = (Class)entry.getValue();
					break;
					
				case ID_TAG_NULL:
					/*
					 * We assume that this is the case the value is null.
					 */
					value = null;
					break;
					
				case ID_CLASS_ENUMTYPE:
					enumType = (Class)entry.getValue();
					break;
					
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Creates a new collection entity.
	 *
	 * @param p_id Unique entity identifier
	 *
	 * @throws SAXException Thrown upon error pushing entry to the stack
	 */
	private void createCollectionEntity(int p_id) throws SAXException
	{
		Class elementType = null;
		List entries = null;
		Entity entity = null;
		EntityTable referenceTable = null;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			if (id == p_id) {
				// A list from endEntities is either an ArrayList or the shared empty list. The
				// shared empty list is copied into its own ArrayList before the entity is built.
				if ((entries != null) && !(entries instanceof ArrayList)) {
					entries = new ArrayList(entries);
				}

				entity = new CollectionEntity(elementType, entries);
				if ((referenceTable != null) && !referenceTable.isEmpty()) {
					entity = new ReferencedEntity(referenceTable, entity);
				}
				entry.setValue(entity);
				m_stack.push(entry);

				// This is the true termination of this loop.
				return;
			}

			switch (id) {
				case ID_CLASS_TYPE:
					elementType = (Class)entry.getValue();
					break;
				case ID_TAG_ENTRIES:
					entries = (List)entry.getValue();
					break;
				case ID_TAG_NULL:
					entries = null;
					break;
				case ID_TAG_REFERENCE_TABLE:
					referenceTable = (EntityTable)entry.getValue();
					break;
				case ID_TEXT_FRAGMENT:
					if (!isSpaces(entry)) {
						
						if (s_log.isLoggable(Level.FINER)) {
							s_log.finer("in createCollectionEntity(): ");
						}
						
						throw new SAXException(ERROR_TEXT_NOT_ALLOW_HERE + entry);
					}
					break;
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Creates a new map entity.
	 *
	 * @param p_id Unique entity identifier
	 *
	 * @throws SAXException Thrown upon error pushing entry to the stack
	 */
	private void createMapEntity(int p_id) throws SAXException
	{
		Class valueType = null;
		List entries = null;
		Entity entity = null;
		EntityTable referenceTable = null;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			// Case successfully terminated
			if (id == p_id) {
				Map map = null;
				if (entries != null) {
					// Estimating ideal map size to avoid re-hash: (entries.size() * 4 / 3 + 1) or (entries.size() << 1)
					map = new HashMap((entries.size() << 1));

					Iterator iter = entries.iterator();
					while (iter.hasNext()) {
						MapEntry mapEntry = (MapEntry)iter.next();

						map.put(mapEntry.getKey(), mapEntry.getValue());
						// The pair is copied into the map before the MapEntry is returned; the
						// pool resets returned entries.
						m_pool.returnMapEntry(mapEntry);
					}
				}

				entity = new MapEntity(valueType, map);
				if ((referenceTable != null) && !referenceTable.isEmpty()) {
					entity = new ReferencedEntity(referenceTable, entity);
				}
				entry.setValue(entity);
				m_stack.push(entry);

				// This is the true termination of this loop.
				return;
			}

			switch (id) {
				case ID_CLASS_TYPE:
					valueType = (Class)entry.getValue();
					break;
				case ID_TAG_ENTRIES:
					entries = (List)entry.getValue();
					break;
				case ID_TAG_NULL:
					entries = null;
					break;
				case ID_TAG_REFERENCE_TABLE:
					referenceTable = (EntityTable)entry.getValue();
					break;
				case ID_TEXT_FRAGMENT:
					if (!isSpaces(entry)) {
						
						if (s_log.isLoggable(Level.FINER)) {
							s_log.finer("in createMapEntity(): ");
						}
						
						throw new SAXException(ERROR_TEXT_NOT_ALLOW_HERE + entry);
					}
					break;
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Creates a complex entity.
	 *
	 * @param p_id Unique entity identifier
	 *
	 * @throws SAXException Thrown upon error pushing entry to the stack
	 */
	private void createComplexEntity(int p_id) throws SAXException
	{
		Class cls = null;
		ComplexEntity superEntity = null;

		// Guarantees ordering
		SortedMap map = new TreeMap();
		Entity entity = null;

		EntityTable referenceTable = null;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			// Entity terminated successfully.
			if ((id == p_id) &&
				((id != ID_TAG_SUPER) && (id != ID_TAG) || (entry.getValue() == null))) {
				XMLHint.Entry hintEntry = (m_hint == null) ? null : m_hint.getEntry(cls);
				if ((hintEntry != null) && (map != null)) {
					// The hint's super element holds the super entity, and the other element
					// names map back to the field names they were written for.
					if ((hintEntry.getSuper() != null) && map.containsKey(hintEntry.getSuper())) {
						superEntity = (ComplexEntity)map.remove(hintEntry.getSuper());
					}
					SortedMap fields = new TreeMap();
					for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
						Map.Entry field = (Map.Entry)iter.next();
						String name = hintEntry.toEntity((String)field.getKey());
						fields.put((name == null) ? field.getKey() : name, field.getValue());
					}
					map = fields;
				}
				entity = new ComplexEntity(cls, superEntity, map);
				if ((referenceTable != null) && !referenceTable.isEmpty()) {
					entity = new ReferencedEntity(referenceTable, entity);
				}
				entry.setValue(entity);
				m_stack.push(entry);

				// This is the true termination of this loop.
				return;
			}

			switch (id) {
				case ID_CLASS_TYPE:
					cls = (Class)entry.getValue();
					break;
				// A builder class and a class type both set cls. The one nearer the open marker,
				// popped last, decides.
				case ID_CLASS_OBJECT_BUILDER:
					cls = (Class)entry.getValue();
					break;
				case ID_ATTRIBUTE:
					MapEntry mapEntry = (MapEntry)entry.getValue();
					// Attributes are keyed by element name in a sorted map. Two children with the
					// same name keep the earlier one in the document, because it is popped later.
					map.put(mapEntry.getKey(), mapEntry.getValue());
					// The pooled MapEntry goes back only after its key and value were copied,
					// because returning it resets both fields.
					m_pool.returnMapEntry(mapEntry);
					break;
				case ID_TAG_SUPER:
					superEntity = (ComplexEntity)entry.getValue();
					break;
				case ID_TAG_NULL:
					// A null child yields a complex entity with no attribute map.
					map = null;
					break;
				case ID_TAG_REFERENCE_TABLE:
					referenceTable = (EntityTable)entry.getValue();
					break;
				case ID_TEXT_FRAGMENT:
					if (!isSpaces(entry)) {
						
						if (s_log.isLoggable(Level.FINER)) {
							s_log.finer("in createComplexEntity(): ");
						}
						
						throw new SAXException(ERROR_TEXT_NOT_ALLOW_HERE + entry);
					}
					break;
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Starts an entity table reference entity.
	 */
	private void startReferenceTable()
	{
		m_stack.push(m_pool.getStackEntry(ID_TAG_REFERENCE_TABLE, null));
		m_inReferenceTable = true;
	}

	/**
	 * Ends a reference table
	 *
	 * @throws SAXException Thrown upon error constructing reference table
	 */
	private void endReferenceTable() throws SAXException
	{
		m_inReferenceTable = false;
		List entries = null;

		while (!m_stack.isEmpty()) {
			StackEntry entry = (StackEntry)m_stack.pop();
			int id = entry.getId();

			// Successful reference table construct
			if (id == ID_TAG_REFERENCE_TABLE) {
				EntityTable table = null;
				// Without entries the reference table entry is dropped
				if (entries != null) {
					Iterator iter = entries.iterator();
					// For 9 entries this is 9 * 4 / 3 + 1 = 13, just above the 12 that 9 entries
					// need at the 0.75 load factor.
					Map map = new HashMap(entries.size() * 4 / 3 + 1);
					while (iter.hasNext()) {
						MapEntry mapEntry = (MapEntry)iter.next();
						if (mapEntry.getKey() instanceof SimpleEntity) {
							// Each handle is stored as text in a simple key entity and decoded to
							// an Integer table key, for example "12" to 12. Non-numeric text ends
							// the parse with a SAXException.
							String reference = (String)((SimpleEntity)mapEntry.getKey()).getValue();
							try {
								map.put(
									ClassType.decodeSimple(Integer.class,
																	reference),
									mapEntry.getValue());
							} catch (NumberFormatException e) {
								throw new SAXException(e);
							} catch (ClassNotFoundException e) {
								throw new SAXException(e);
							}
						} else {
							// Any key that is not a simple entity is rejected, since it cannot be
							// turned into a numeric handle.
							throw new SAXException(ERROR_BAD_HANDLE + mapEntry.getKey());
						}

						m_pool.returnMapEntry(mapEntry);
					}
					table = new EntityTable(map);

					entry.setValue(table);
					m_stack.push(entry);
				}

				// This is the true terminate of this loop.
				break;
			}

			switch (id) {
				case ID_TAG_NULL:
					entries = null;
					break;
				case ID_TAG_ENTRIES:
					entries = (List)entry.getValue();
					break;
				case ID_TEXT_FRAGMENT:
					if (!isSpaces(entry)) {
						
						if (s_log.isLoggable(Level.FINER)) {
							s_log.finer("in endReferenceTable(): ");
						}
						throw new SAXException(ERROR_TEXT_NOT_ALLOW_HERE + entry);
					}
					break;
				default:
					throw new SAXException(ERROR_ID_NOT_ALLOW_HERE + id);
			}

			m_pool.returnStackEntry(entry);
		}
	}

	/**
	 * Gets an XML document as an entity, but after parsing has been done.
	 *
	 * @return A generated entity from the XML document parse
	 */
	public Entity getParsed()
	{
		return m_parsed;
	}

	/**
	 * Guesses appropriate entity type of an entity.
	 *
	 * @param p_id Unique entity identifier
	 *
	 * @return The guessed entity type: ClassType.COLLECTION, MAP, SIMPLE or
	 *         COMPLEX, or -1 for an entity reference
	 */
	private int guessEntityType(int p_id) throws SAXException
	{
		// Simple type unless the stack shows otherwise
		int type = ClassType.SIMPLE;

		if (m_stack.isEmpty()) {
			type = ClassType.SIMPLE;
		} else {
			if (p_id == ID_TAG_SUPER) {
				type = ClassType.COMPLEX;
			} else {
				boolean guessed = false;
				for (int i = m_stack.size() - 1; i >= 0; i--) {
					StackEntry entry = (StackEntry)m_stack.get(i);

					int id = entry.getId();
					if (id == p_id) {
						// This mirrors the end test in createComplexEntity: a super or generic-tag
						// entry that already holds a value is a finished child and is skipped, so
						// the scan continues down to the open marker.
						if ((id == ID_TAG_SUPER) ||
							(id == ID_TAG) && (entry.getValue() != null)) {
							continue;
						} else {
							break;
						}
					}

					// A reference attribute anywhere above the open marker makes the element a
					// reference, even if a type was already guessed. It is pushed right after the
					// marker, so it is usually met last.
					if (id == ID_ATTRIBUTE_REFERENCE) {
						return -1;
					}

					if (!guessed) {
						switch (id) {
							case ID_CLASS_TYPE:
								type = ClassType.toType((Class)entry.getValue());
								// A class type that ClassType.toType cannot classify returns INVALID
								// and leaves the guess open. Once a type is fixed, deeper entries
								// are ignored except reference attributes.
								guessed = type != ClassType.INVALID;
								break;
							case ID_TAG_ENTRY:
							case ID_TAG_ENTRIES:
								// Once key or value children have made this a map, later entry
								// or entries markers do not turn it back into a collection.
								if (type != ClassType.MAP) {
									type = ClassType.COLLECTION;
								}
								break;
							case ID_TAG_SUPER:
							case ID_ATTRIBUTE:
							case ID_CLASS_OBJECT_BUILDER:
								type = ClassType.COMPLEX;
								break;
							case ID_TAG_KEY:
							case ID_TAG_VALUE:
								type = ClassType.MAP;
								break;
							default:
						}
					}
				}
			}
		}

		return type;
	}

	/**
	 * Checks whether a given id is a map entry.
	 *
	 * @param p_id Unique entity identifier
	 *
	 * @return true if the given p_id is a map entry, false otherwise
	 */
	private boolean isMapEntry(int p_id) throws SAXException
	{
		boolean keyEntity = false;
		boolean valueEntity = false;
		boolean invalid = false;

		// Scans down from the top to the nearest entry marker. Anything other than key, value or
		// whitespace text makes it invalid, and at least one key or value is required.
		for (int i = m_stack.size() - 1; i >= 0 && !invalid;) {
			StackEntry entry = (StackEntry)m_stack.get(i--);

			int id = entry.getId();
			if (id == p_id) {
				// This is the true termination of this loop.
				break;
			}

			switch (id) {
				case ID_TEXT_FRAGMENT:
					invalid = invalid || !isSpaces(entry);
					break;
				case ID_TAG_KEY:
					keyEntity = true;
					break;
				case ID_TAG_VALUE:
					valueEntity = true;
					break;
				default:
					invalid = true;
					break;
			}
		}

		return (keyEntity || valueEntity) && !invalid;
	}

	/**
	 * Checks if the given character array contains only blanks.
	 *
	 * @param p_chars Character array
	 * @param p_start Starting position to check the character array
	 * @param p_length Length of the characters need to be checked from
	 *                  character array
	 *
	 * @return true if the character array contains only blanks, false otherwise
	 */
	private static boolean isSpaces(char[] p_chars, int p_start, int p_length)
	{
		for (int i = p_start; i<p_start+p_length; i++)
		{
			// Only blanks count, since an all-spaces entry is rebuilt as blanks from its count.
			// A zero length returns true.
			if (p_chars[i] != ' ')
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if a stack entry contains white space spaces only.
	 *
	 * @param p_se The stack entry to be checked
	 *
	 * @return true if the stack entry contains only white space spaces, false
	 *         otherwise
	 */
	private static boolean isSpaces(StackEntry p_se)
	{
		// All-spaces entries answer here without building their space buffer.
		if (p_se.isAllSpaces()) {
			return true;
		} else {
			return isObjectSpaces(p_se.getValue());
		}
	}

	/**
	 * Checks to see if the given string contains only whitespace characters.
	 *
	 * @param p_value String to check for empty value
	 *
	 * @return True if string contains only whitespace characters; False
	 * otherwise
	 */
	private static boolean stringIsEmpty(String p_value)
	{
		int length = p_value.length();
		for (int i = 0; i < length; i++) {
			if (!Character.isWhitespace(p_value.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether given entity contains only white space characters.
	 *
	 * @param p_value Entity to check for containing only white space only
	 *
	 * @return true if entity contains only white space only, false otherwise.
	 */
	private static boolean isObjectSpaces(Object p_value)
	{
		boolean spaces = true;

		// A null value counts as whitespace, so empty fragments are ignored like blank ones.
		if (p_value != null) {
			if (s_log.isLoggable(Level.FINER)) {
				s_log.finer("in isObjectSpaces 1.1 ");
			}
			
			if ( p_value instanceof StringBuilder ) {
				StringBuilder sb = (StringBuilder)p_value;
				int length = sb.length();
				for (int i = 0; i < length; i++) {
					if (!Character.isWhitespace(sb.charAt(i))) {
						return false;
					}
				}
			} else if (p_value instanceof String) {
				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("in isObjectSpaces 1.2 ");
				}				
				spaces = stringIsEmpty((String)p_value);

			} else {
				if (s_log.isLoggable(Level.FINER)) {
					s_log.finer("in isObjectSpaces 1.3 ");
				}
				spaces = stringIsEmpty(p_value.toString());	
			}
		}
		return spaces;
	}
	
	/**
	 * Gets a valid class for the given name.
	 * @param p_className The name of the class
	 * @return a class for the className provided.
	 * @throws ClassNotFoundException if the class is not found.
	 */
	protected Class getClassForName( String p_className ) throws ClassNotFoundException
	{
		if ( s_log.isLoggable( Level.FINEST ) )
		{
			s_log.finest( "entry getClassForName: p_className: " + p_className );
		}
    	// Class names are resolved through the object builder factory rather than by the handler
    	// itself; subclasses may override this lookup.
    	Class cl = s_objectBuilderFactory.getClass( p_className );
		if ( s_log.isLoggable( Level.FINEST ) )
		{
			s_log.finest( "exit getClassForName: cl: " + cl);
		}
		return cl;
	}

	/**
	 * Parsing pool entry collects various parsing related structures into one
	 * class.
	 */
	static class ParsingPoolEntry
	{
		/**
		 * Free stack entries beyond 75 and map entries beyond 40 are discarded rather than kept.
		 * The counters only feed the FINEST statistics logged on reset.
		 */
		static final int STACK_ENTRY_LIMIT = 75;
		static final int MAP_ENTRY_LIMIT = 40;

		protected ArrayList stackEntries = new ArrayList(STACK_ENTRY_LIMIT);
		protected ArrayList mapEntries = new ArrayList(MAP_ENTRY_LIMIT);
		protected XMLStack stack = null;

		int seOverflowDiscards = 0;
		int seCreates = 0;
		int seReturns = 0;
		int seReuses = 0;
		int allSpaceSeCount = 0;
		int allSpaceSeReturnCount = 0;
		int meOverflowDiscards = 0;
		int meCreates = 0;
		int meReturns = 0;
		int meReuses = 0;

		public ParsingPoolEntry()
		{
			stack = new XMLStack();
			stack.ensureCapacity(80);

			if (s_log.isLoggable(Level.FINEST))
			{
				s_log.finest("Create parsing pool entry.");
			}
		}

		public XMLStack getStack()
		{
			return (stack);
		}

		/**
		 * The free lists survive a reset, so their entries are reused by the next document; only
		 * the stack and counters are cleared.
		 */
		public void reset()
		{
			stack.clear();

			if (s_log.isLoggable(Level.FINEST))
			{
				s_log.finest("Reset parsing pool entry.");
				s_log.finest("Stack entry stats: size=" + stackEntries.size() + ", creates=" + seCreates + ", overflows=" + seOverflowDiscards + ", returns=" + seReturns + ", reuses=" + seReuses + ".");
				s_log.finest("All-space SEs created=" + allSpaceSeCount + ", returned=" + allSpaceSeReturnCount + ".");
				s_log.finest("Map entry stats: size=" + mapEntries.size() + ", creates=" + meCreates + ", overflows=" + meOverflowDiscards + ", returns=" + meReturns + ", reuses=" + meReuses + ".");
			}

			seOverflowDiscards = 0;
			seCreates = 0;
			seReturns = 0;
			seReuses = 0;
			allSpaceSeCount = 0;
			allSpaceSeReturnCount = 0;
			meOverflowDiscards = 0;
			meCreates = 0;
			meReturns = 0;
			meReuses = 0;
		}

		public StackEntry getStackEntry()
		{
			StackEntry entry = null;

			if (stackEntries.isEmpty())
			{
				entry = new StackEntry();
				seCreates++;
			}
			else
			{
				entry = (StackEntry)stackEntries.remove(stackEntries.size() - 1);
				seReuses++;
			}

			return (entry);
		}

		public StackEntry getStackEntry(int p_id, Object p_value)
		{
			StackEntry entry = getStackEntry();
			entry.setIdAndValue(p_id, p_value);

			return (entry);
		}

		public StackEntry getStackEntry(int p_numSpaces)
		{
			StackEntry entry = getStackEntry();
			entry.setNumSpaces(p_numSpaces);
			allSpaceSeCount++;

			return (entry);
		}

		public void returnStackEntry(StackEntry p_entry)
		{
			if (p_entry.isAllSpaces())
			{
				allSpaceSeReturnCount++;
			}

			// A kept entry is reset first so it carries no id or value into its next use.
			if (stackEntries.size() < STACK_ENTRY_LIMIT)
			{
				p_entry.reset();
				stackEntries.add(p_entry);
				seReturns++;
			}
			else
			{
				seOverflowDiscards++;
			}
		}

		public MapEntry getMapEntry(Object p_key, Object p_value)
		{
			MapEntry entry = getMapEntry();
			entry.setKeyAndValue(p_key, p_value);

			return (entry);
		}

		public MapEntry getMapEntry()
		{
			MapEntry entry = null;

			if (mapEntries.isEmpty())
			{
				entry = new MapEntry();
				meCreates++;
			}
			else
			{
				entry = (MapEntry)mapEntries.remove(mapEntries.size() - 1);
				meReuses++;
			}

			return (entry);
		}

		public void returnMapEntry(MapEntry p_entry)
		{
			if (mapEntries.size() < MAP_ENTRY_LIMIT)
			{
				p_entry.reset();
				mapEntries.add(p_entry);
				meReturns++;
			}
			else
			{
				meOverflowDiscards++;
			}
		}
	}

	/**
	 * StackEntry represents an XML element on the XMLStack which gives its id
	 * and value.
	 * 
	 */
	static class StackEntry
	{
		/** Stack entry id. */
		private int m_id;

		/** Stack entry value. */
		private Object m_value;

		/** All spaces. */
		private boolean m_allSpaces;

		/** Number of spaces. */
		private int m_numSpaces;

		/**
		 * Default constructor which does not take id and value. Instead use
		 * setId(), setValue() to initialize the entry.
		 */
		public StackEntry()
		{
			m_id = ID_INVALID;
			m_value = null;
		}

		/**
		 * Construct an entry with id and value.
		 * 
		 * @param p_id Entry id.
		 * @param p_value Entry value.
		 */
		public StackEntry(int p_id, Object p_value)
		{
			m_id = p_id;
			m_value = p_value;
		}

		/**
		 * Construct an entry with id and a number of spaces. This constructor
		 * creates an all-spaces entry.
		 * 
		 * @param p_id Entry id.
		 * @param p_numSpaces Number of spaces for all-spaces entry.
		 */
		public StackEntry(int p_id, int p_numSpaces)
		{
			m_id = p_id;
			m_allSpaces = true;
			m_numSpaces = p_numSpaces;
			m_value = null;
		}

		/**
		 * Resets the entry id, the value and the all-spaces attribute.
		 */
		public void reset()
		{
			// The space count is not cleared, but it is only read while the all-spaces flag is
			// set, and only setNumSpaces sets that flag on a pooled entry.
			m_id = ID_INVALID;
			m_value = null;
			m_allSpaces = false;
		}

		/**
		 * Sets the all-spaces attribute.
		 * 
		 * @param p_allSpaces The new all-spaces value.
		 */
		public void setAllSpaces(boolean p_allSpaces)
		{
			m_allSpaces = p_allSpaces;
		}

		/**
		 * Sets the entry id and entry value.
		 * 
		 * @param p_id The new entry id.
		 * @param p_value The new entry value.
		 */
		public void setIdAndValue(int p_id, Object p_value)
		{
			m_id = p_id;
			m_value = p_value;
		}

		/**
		 * Gets the entry's all-spaces attribute.
		 * 
		 * @return The all-spaces attribute.
		 */
		public boolean isAllSpaces()
		{
			return (m_allSpaces);
		}

		/**
		 * Gets the number of spaces for all-spaces entries.
		 * 
		 * @return The number of spaces in an all-spaces entry.
		 */
		public int getNumSpaces()
		{
			return (m_numSpaces);
		}

		/**
		 * Sets the number of spaces for all-spaces entries.
		 * 
		 * @param p_numSpaces Number of spaces for the all-spaces entry.
		 */
		public void setNumSpaces(int p_numSpaces)
		{
			m_numSpaces = p_numSpaces;
			m_value = null;
			// Setting a space count always turns the entry into a text fragment with no stored
			// value.
			m_id = ID_TEXT_FRAGMENT;
			m_allSpaces = true;
		}

		/**
		 * Sets the entry id.
		 * 
		 * @param p_id The new entry id.
		 */
		public void setId(int p_id)
		{
			m_id = p_id;
		}

		/**
		 * Gets the entry id.
		 * 
		 * @return The entry id.
		 */
		public int getId()
		{
			return (this.m_id);
		}

		/**
		 * Sets the entry value.
		 * 
		 * @param p_value The new entry value.
		 */
		public void setValue(Object p_value)
		{
			m_value = p_value;
			// Clearing the flag makes getValue return this value instead of building a space
			// buffer.
			m_allSpaces = false;
		}

		/**
		 * Gets the entry's value. For an all-spaces entry without a value, a
		 * buffer of m_numSpaces spaces is built and kept as the value.
		 * 
		 * @return The entry's value.
		 */
		public Object getValue()
		{
			// The space buffer is built on first request and cached, for example a count of 3
			// gives "   ". The all-spaces flag stays set, so later chunks still see this as a
			// spaces run.
			if (m_allSpaces && (m_value == null)) {
				StringBuilder spaces = new StringBuilder(m_numSpaces);
				for (int i = 0; i < m_numSpaces; i++) {
					spaces.append(' ');
				}
		
				m_value = spaces;
			}

			return (m_value);
		}

		/**
		 * Returns the information stored in this entry in string format.
		 * 
		 * @return The string information of this entry.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			sb.append("{stack entry:id=");
			sb.append(m_id);
			sb.append(", allspaces=");
			sb.append(m_allSpaces);
			sb.append(", ");
			if (m_allSpaces) {
				sb.append("num spaces=");
				sb.append(m_numSpaces);
			} else {
				sb.append("value=[");
				sb.append(m_value);
				sb.append(']');
			}
			sb.append(", isSpaces()=");
			// isSpaces answers all-spaces entries from the flag, so logging an entry does not
			// build its buffer.
			sb.append(isSpaces(this));
			sb.append('}');

			return (sb.toString());
		}
	}

	/**
	 * Holds key value mapping of an XML entry entity which has a name and value
	 * referencing pair.
	 *
	 */
	static class MapEntry
	{
		/** Key of the mapping. */
		private Object m_key;

		/** Value of the entry. */
		private Object m_value;

		/**
		 * Constructs a default entry key value mapping.
		 */
		public MapEntry()
		{
			m_key = null;
			m_value = null;
		}

		/**
		 * Constructs an entry key value mapping with given p_key and p_value.
		 *
		 * @param p_key Entry key
		 * @param p_value Entry value
		 */
		public MapEntry(Object p_key, Object p_value)
		{
			m_key = p_key;
			m_value = p_value;
		}

		/**
		 * Sets the key and value of this entry to null.
		 */
		public void reset()
		{
			m_key = null;
			m_value = null;
		}

		/**
		 * Sets an entry key and value.
		 *
		 * @param p_key The key of the entry
		 * @param p_value The value of the entry
		 */
		public void setKeyAndValue(Object p_key, Object p_value)
		{
			m_key = p_key;
			m_value = p_value;
		}

		/**
		 * Gets the key of the entry.
		 *
		 * @return The key of the entry
		 */
		public Object getKey()
		{
			return m_key;
		}

		/**
		 * Sets the key of the entry.
		 *
		 * @param p_key The key of the entry
		 */
		public void setKey(Object p_key)
		{
			m_key = p_key;
		}

		/**
		 * Gets the value of the entry.
		 *
		 * @return The value of the entry
		 */
		public Object getValue()
		{
			return m_value;
		}

		/**
		 * Sets the value of the entry.
		 *
		 * @param p_value The value of the entry
		 */
		public void setValue(Object p_value)
		{
			m_value = p_value;
		}

		/**
		 * Returns the defining information of this entry in string format.
		 *
		 * @return The defining information of this entry
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			sb.append(m_key);
			sb.append('=');
			sb.append(m_value);

			return (sb.toString());
		}
	}

	public void comment(char p_ch[], int p_start, int p_length) throws SAXException {
		// Comments are not handled
	}

	public void endCDATA() throws SAXException {
		StackEntry se = (StackEntry)m_stack.peek();
		Object value = se.getValue();
		
		// The CDATA content collected in a buffer is turned into a plain string
		if(value instanceof StringBuilder){
			String str = ((StringBuilder)value).toString();
			if (s_log.isLoggable(Level.FINEST)){
				s_log.fine("Cdata element value: "+str);
			}
			
			// A ]]> sequence inside CDATA content appears as ]]@@>; restore it
			if(str.indexOf(XMLConstants.XML_CDATA_TAIL_REPLACEMENT)!=-1){
				str = StringUtils.replaceSubstring(str, XMLConstants.XML_CDATA_TAIL_REPLACEMENT,
						XMLConstants.XML_CDATA_TAIL);
			}

			se.setValue(str);

			if (s_log.isLoggable(Level.FINEST)) {
				s_log.fine("Value set in the cache: " + se.getValue());
			}


		}else{
			// Empty CDATA section: no characters were collected, so push an
			// empty text fragment
			StackEntry newEntry = m_pool.getStackEntry(ID_TEXT_FRAGMENT, "");
			m_stack.push(newEntry);
		}
		

	}
	public void endDTD() throws SAXException {
	}
	public void endEntity(String p_name) throws SAXException {
	}
	public void startCDATA() throws SAXException {
	}
	public void startDTD(String p_name, String p_publicId, String p_systemId) throws SAXException {
	}
	public void startEntity(String p_name) throws SAXException {
	}
	
	
	/**
	 * Returns the object builder factory being used to resolve class names.
	 * @return The object builder factory
	 */
	public static ObjectBuilderFactory getObjectBuilderFactory()
	{
		return ( s_objectBuilderFactory );
	}

}
