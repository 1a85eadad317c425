/*
 * Turns an object graph into a tree of entities by reflection, and tracks object identity so that
 * shared or cyclic objects become references. The public toEntity starts a fresh ReferenceTable.
 * The private toEntity registers each non-null object, picks its kind through ClassType.toType,
 * and recurses into contents through toList, toMap, getAttributes and getSuperEntity. Objects met
 * again are replaced by EntityReference handles. After the walk, entries referenced more than once
 * are collected into an EntityTable and returned with the root inside a ReferencedEntity. An
 * optional listener is given each object before it is converted.
 */
package com.selmevio.persistency.xml;

import com.ibm.workplace.wcm.util.log.WCMLogger;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityFactory
{
    private static Logger s_log = WCMLogger.getLogger(EntityFactory.class);

    /**
     * Every call site checks for null and passes the raw object to the listener before converting
     * it.
     */
    private XMLConverterListener m_listener = null;

    private EntityFactory()
    {

    }

    public static EntityFactory newInstance()
    {
        return new EntityFactory();
    }

    /**
     * Converts an object to an entity;
     */
    public Entity toEntity(Object obj)
    {
        // Identity sharing is tracked only within one call; converting the same object twice
        // yields two independent results.
        ReferenceTable referenceTable = new ReferenceTable();
        Entity result = null;
        result = toEntity(referenceTable, null, obj);

        // The root's holder is unwrapped, so the caller gets the converted entity itself.
        if (result instanceof EntityContainer)
            result = ((EntityContainer) result).getEntity();
        if (result instanceof EntityReference)
            result = new EntityReference(obj.getClass(), ((EntityReference) result).getHandle());

        EntityTable entityTable = new EntityTable(referenceTable);

        // If this object contains internal references to objects in a scope
        // of this entity only, these references are registered in the entity
        // table, so assemble it into a ReferencedEntity. If the table is
        // empty - just return result entity without a wrapping.
        if (!entityTable.isEmpty())
            result = new ReferencedEntity(entityTable, result);
        return result;
    }

    /**
     * field is non-null only for object fields. When obj is null, its declared type is used, so a
     * null String field still resolves to String.
     */
    private Entity toEntity(ReferenceTable referenceTable, Field field, Object obj)
    {
        Entity entity = null;
        Class type = ClassType.resolveClass(field, obj);
        if (s_log.isLoggable(Level.FINEST))
            s_log.log(Level.FINEST, "Converting object to entity: obj = " + obj + ", field = " + field
                    + ", resolved class = " + type);
        // With no resolvable type, for example a null list element, the result is a null entity
        // and nothing is registered.
        if (type != null)
        {
            if (XMLCondensable.class.isAssignableFrom(type) && obj != null)
            {
                if (((XMLCondensable) obj).canBeCondensed())
                {
                    // A condensable object that agrees to be condensed is classified by its
                    // builder class, so the kind and the conversion path are chosen from that
                    // class.
                    type = ((XMLCondensable) obj).getObjectBuilderClass();
                    if (s_log.isLoggable(Level.FINEST))
                        s_log.log(Level.FINEST, "Object " + obj + " is XMLCondensable - ObjectBuilder class is " + type);
                }
            }

            boolean shouldNotContinue = false;
            int handle = -1;
            // Do not register primitive types
            if (obj != null && ! type.isPrimitive())
            {
                // Register this object so that an entity reference can be
                // inserted for any further references to it.
                shouldNotContinue = referenceTable.register(obj);

                // Get the handle assigned to this object.
                handle = referenceTable.getHandle(obj);
            }

            // Only convert objects that were not registered before
            if (!shouldNotContinue)
                switch (ClassType.toType(type))
                {
                    case ClassType.COLLECTION:
                        entity = toCollectionEntity(referenceTable, field, type, obj);
                        break;
                    case ClassType.MAP:
                        entity = toMapEntity(referenceTable, field, type, obj);
                        break;
                    case ClassType.SIMPLE:
                        entity = toSimpleEntity(referenceTable, field, type, obj);
                        break;
                    case ClassType.COMPLEX:
                        entity = toComplexEntity(referenceTable, field, type, obj);
                        break;
                    default:
                        entity = null;
                }

            // Insert a placeholder entity in a scope of this table for an object.
            // Note that not all objects will be replaced by reference entities.
            // This table will be processed to produce an instance of EntityTable
            // only for the objects that are referenced more than once. See
            // ReferenceTable for more details on how this is done.
            if (handle >= 0)
            {
                ReferenceTable.Entry entry = referenceTable.getEntry(handle);
                // On a repeat visit only a handle is returned, with a null type, and the entry's
                // first reference is adjusted for it.
                if (shouldNotContinue)
                {
                    entry.adjustFirstReference(handle);
                    entity = new EntityReference(null, handle);
                }
                else if (entry.getReferenceCount() > 1)
                {
                    entry.setEntity(entity);
                    entity = new EntityReference(null, handle);
                }
                else
                {
                    // The following entity could be reference of an actual entity
                    // with another entity in ReferenceTable. The "first-reference"
                    // is temporary for this entry.
                    EntityContainer container = new EntityContainer(entity);
                    entry.setFirstReference(container);
                    entity = container;
                }
            }
        }
        return entity;
    }

    /**
     * Returns null for null input or for anything that is neither an array nor a Collection. No
     * field is passed for elements, so each type comes from the element's runtime class, and null
     * elements become null entries.
     */
    private List toList(ReferenceTable referenceTable, Object object)
    {
        List list = null;
        if (object != null)
            if (object.getClass().isArray())
            {
                int len = Array.getLength(object);
                list = new ArrayList(len);
                for (int i = 0; i < len; ++i)
                {
                    // Array.get boxes primitive elements, so an int[] yields Integer values.
                    Object obj = Array.get(object, i);

                    if (m_listener != null)
                        m_listener.handleObject(obj);

                    list.add(toEntity(referenceTable, null, obj));
                }

            }
            else if (object instanceof Collection)
            {
                Collection collection = (Collection) object;
                Iterator i = collection.iterator();
                list = new ArrayList(collection.size());
                while (i.hasNext())
                {
                    Object item = i.next();
                    if (m_listener != null)
                        m_listener.handleObject(item);
                    list.add(toEntity(referenceTable, null, item));
                }
            }
        return list;
    }

    private CollectionEntity toCollectionEntity(ReferenceTable referenceTable, Field field, Class type, Object obj)
    {
        return new CollectionEntity(type, toList(referenceTable, obj));
    }

    private Map toMap(ReferenceTable referenceTable, Object obj)
    {
        Map map = null;
        if (obj != null && ClassType.isMap(obj.getClass()))
        {
            Map collection = (Map) obj;
            Set set = collection.entrySet();
            Iterator i = set.iterator();
            map = new HashMap((set.size() << 1));
            while (i.hasNext())
            {
                Map.Entry e = (Map.Entry) i.next();
                Object item = e.getValue();
                if (m_listener != null)
                    m_listener.handleObject(item);
                // Keys and values are both converted, so the result map is keyed by entities. The
                // listener sees only the values.
                map.put(toEntity(referenceTable, null, e.getKey()), toEntity(referenceTable, null, item));
            }
        }
        return map;
    }

    private MapEntity toMapEntity(ReferenceTable referenceTable, Field field, Class type, Object obj)
    {
        return new MapEntity(type, toMap(referenceTable, obj));
    }

    private SimpleEntity toSimpleEntity(ReferenceTable referenceTable, Field field, Class type, Object obj)
    {
        if (m_listener != null)
            m_listener.handleObject(obj);

        // Enum values get an EnumEntity. Every other simple value, including a null typed from its
        // field, gets a SimpleEntity.
        return Enum.class.isAssignableFrom(type) ? new EnumEntity(type, obj) : new SimpleEntity(type, obj);
    }

    /**
     * Builds a map from field name to converted entity for one class level, sorted by name. A null
     * obj gives null, and a class with no fields gives an empty map.
     */
    private SortedMap getAttributes(ReferenceTable referenceTable, Field fields[], Object obj)
    {
        SortedMap map = null;
        if (obj != null)
        {
            map = new TreeMap();
            if (fields != null && fields.length > 0)
                for (int i = 0; i < fields.length; ++i)
                {
                    int modifiers = fields[i].getModifiers();
                    // Static and transient fields are left out. A field whose read throws
                    // IllegalAccessException is skipped without an entry.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers))
                        try
                        {
                            Object value = fields[i].get(obj);
                            // The field is passed so that a null value still resolves to its
                            // declared type.
                            map.put(fields[i].getName(), toEntity(referenceTable, fields[i], value));
                        }
                        catch (IllegalAccessException e)
                        {
                        }
                }
        }
        return map;
    }

    /**
     * Recurses upward first and stops before Object. For C extends B extends A, calling with B
     * gives an entity for B whose super is an entity for A with no super.
     */
    private ComplexEntity getSuperEntity(ReferenceTable referenceTable, Class<?> clazz, Object obj)
    {
        ComplexEntity superEntity = null;

        if (clazz != null && !Object.class.equals(clazz) && obj != null)
        {

            if (s_log.isLoggable(Level.FINEST))
                s_log.finest("getSuperEntity: PERF WARNING: Running Class.getDeclaredFields() for class: " + clazz);
            superEntity = getSuperEntity(referenceTable, clazz.getSuperclass(), obj);
            Field[] fields = clazz.getDeclaredFields();
            // Making the fields accessible lets getAttributes read private ones.
            AccessibleObject.setAccessible(fields, true);
            superEntity = new ComplexEntity(clazz, superEntity, getAttributes(referenceTable, fields, obj));
        }
        return superEntity;
    }

    private ComplexEntity toComplexEntity(ReferenceTable referenceTable, Field field, Class type, Object obj)
    {
        ComplexEntity complexEntity = null;
        // A null object gets a type-only entity with no super and no attributes.
        if (obj == null)
        {
            complexEntity = new ComplexEntity(type, null, null);
        }
        else if (ObjectBuilder.class.isAssignableFrom(type))
        {
            if (s_log.isLoggable(Level.FINEST))
                s_log.log(Level.FINEST, "Using ObjectBuilder on class: " + type
                        + ", to create a complex entity for object of type: " + obj.getClass());
            if (m_listener != null)
                m_listener.handleObject(obj);
            // The object is read as XMLCondensable. Its field map is converted by
            // getFieldsAsEntities, and a null map leaves the entity with no attributes.
            SortedMap fieldMap = ((XMLCondensable) obj).getFields();
            SortedMap sortedFieldMap = null;
            if (fieldMap != null)
                sortedFieldMap = getFieldsAsEntities(referenceTable, ((XMLCondensable) obj).getFields());
            complexEntity = new ComplexEntity(type, null, sortedFieldMap);
        }
        else
        {
            if (s_log.isLoggable(Level.FINEST))
                s_log.log(Level.FINEST,
                        "toComplexEntity: PERF WARNING: Running Class.getDeclaredFields() on class: " + type
                                + ", to create a complex entity for " + "object of type: " + obj.getClass());
            if (m_listener != null)
                m_listener.handleObject(obj);
            // Only fields declared by this class are read here; inherited fields arrive through
            // the chain from getSuperEntity.
            Field[] fields = type.getDeclaredFields();
            AccessibleObject.setAccessible(fields, true);
            complexEntity = new ComplexEntity(type, getSuperEntity(referenceTable, type.getSuperclass(), obj),
                    getAttributes(referenceTable, fields, obj));
        }
        return complexEntity;
    }

    /**
     * String values are wrapped directly with a null type and are never registered, so equal
     * strings are not shared by reference. Every other value, null included, goes through the
     * normal conversion with no field.
     */
    private SortedMap getFieldsAsEntities(ReferenceTable referenceTable, SortedMap fields)
    {
        SortedMap result = new TreeMap();
        if (fields != null)
        {
            for (String key : (Set<String>) fields.keySet())
            {
                Object val = fields.get(key);
                /*
                 * If the field in the passed in map is of type String then it
                 * is wrapped directly in a simple entity
                 */
                if (val != null && String.class.isAssignableFrom(val.getClass()))
                    result.put(key, new SimpleEntity(null, val));
                else
                    result.put(key, toEntity(referenceTable, null, val));
            }
        }
        return result;
    }

    public void setListener(XMLConverterListener listener)
    {
        m_listener = listener;
    }

    public XMLConverterListener getListener()
    {
        return m_listener;
    }
}
