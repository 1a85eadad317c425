package com.selmevio.persistency.xml;

import com.selmevio.util.PersistencyConstructorArgument;
import com.selmevio.util.ResourceBundleUtils;
import com.ibm.workplace.wcm.util.log.WCMLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ObjectFactory is responsible for interpreting an XML document
 * and building the corresponding object network.
 *
 */
public class ObjectFactory
{

    /**
     * Logger for ObjectFactory.
     */
    private static final Logger s_log
        = WCMLogger.getLogger(ObjectFactory.class);



    /**
     * Invalid unique identifier.
     */
    private static final int ID_INVALID            = 0;

    /**
     * Simple entity unique identifier.
     */
    private static final int ID_SIMPLE_ENTITY      = 1;

    /**
     * Complex entity unique identifier.
     */
    private static final int ID_COMPLEX_ENTITY     = 2;

    /**
     * Collection entity unique identifer.
     */
    private static final int ID_COLLECTION_ENTITY  = 3;

    /**
     * Map entity unique identifer.
     */
    private static final int ID_MAP_ENTITY         = 4;

    /**
     * Referenced entity unique identifer.
     */
    private static final int ID_REFERENCED_ENTITY  = 5;

    /**
     * Entity container unique identifer
     */
    private static final int ID_ENTITY_CONTAINER   = 6;

    /**
     * Entity reference unique identifer.
     */
    private static final int ID_ENTITY_REFERENCE   = 7;

    /**
     * Enum type entity (within simple entity) unique identifier.
     */
    private static final int ID_ENUM_ENTITY        = 8;

    /**
     * Mapping of keys to unique identifers.
     */
    private static final HashMap s_key2id;

    /**
     * Flag indicating if extra fields found in an XML document during
     * the deserialization process should be ignored or exposed.
     */
    private static boolean s_ignoreExtraFields;

    // Standard do not use, private classes for use in object
    // instantiation
    /**
     * Arguments for constructor instantiation of
     * {@link PersistencyConstructorArgument}.
     */
    private static Class[] s_doNotUseClass
        = { PersistencyConstructorArgument.class };

    /**
     * Instantiation arguments for {@link PersistencyConstructorArgument}.
     */
    private static Object[] s_doNotUseObj
        = { new PersistencyConstructorArgument() };

    /**
     *  The ObjectBuilderFactory instance.
     */
    private static final ObjectBuilderFactory s_objectBuilderFactory =
        ObjectBuilderFactory.getInstance();

    /**
     * Keys are exact entity classes. toID looks up getClass() directly, so a subclass of any of
     * these types is not found and maps to ID_INVALID.
     */
    static
    {
        // initialize the mapping from keys (classes) to unique identifiers
        s_key2id = new HashMap();


        s_key2id.put(SimpleEntity.class,         Integer.valueOf(ID_SIMPLE_ENTITY));
        s_key2id.put(EnumEntity.class,         Integer.valueOf(ID_ENUM_ENTITY));
        s_key2id.put(ComplexEntity.class,        Integer.valueOf(ID_COMPLEX_ENTITY));
        s_key2id.put(CollectionEntity.class,     Integer.valueOf(ID_COLLECTION_ENTITY));
        s_key2id.put(MapEntity.class,            Integer.valueOf(ID_MAP_ENTITY));
        s_key2id.put(ReferencedEntity.class,     Integer.valueOf(ID_REFERENCED_ENTITY));
        s_key2id.put(EntityContainer.class,      Integer.valueOf(ID_ENTITY_CONTAINER));
        s_key2id.put(EntityReference.class,      Integer.valueOf(ID_ENTITY_REFERENCE));

        // Read once, when the class loads. Boolean.valueOf yields true only for a case-insensitive
        // "true". A missing property or any other text leaves extra fields reported as
        // NoSuchFieldException.
        s_ignoreExtraFields = Boolean.valueOf(
            XMLConstants.getProperty(XMLConstants.PROP_IGNORE_EXTRA_FIELDS)).booleanValue();
    }

    /**
     * Determines the correct unique identifier for the specified class.
     *
     * @param entityClass   the entity class for which to determine its
     *                      corresponding unique identifier.
     *
     * @return the class's unique identifier.
     */
    private static int toID(Class entityClass)
    {
        // Unmapped classes fall through as ID_INVALID (0), which the switch in toObject rejects
        // with IllegalArgumentException.
        int id = ID_INVALID;

        Integer mappedId = (Integer) s_key2id.get(entityClass);
        if (mappedId != null)
        {
            id = mappedId.intValue();
        }

        return id;
    }


    /**
     * Constructs an <code>ObjectFactory</code> instance.
     */
    private ObjectFactory()
    {
        // do nothing
    } // ObjectFactory()


    /**
     * Builds a set of objects from the content stored in the specified
     * entity and returns the first object in the set.
     *
     * @param entity        the entity that will be deserialized into
     *                      an object.
     *
     * @return the deserialized object.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *         IllegalAccessException,
     *         InstantiationException, InvocationTargetException
     */
    public static Object toObject(Entity entity)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        // With no object table, an EntityReference can only be resolved when a ReferencedEntity
        // above it in the container chain supplies its own entity table. Otherwise handleReference
        // is handed a null table.
        return toObject(null, entity);
    } // toObject()


    /**
     * Builds a set of objects from the content stored in the specified
     * entity and returns the first object in the set.
     *
     * @param objectTable   the object look-up table that will be used
     *                      when resolving references.
     * @param entity        the entity that will be deserialized into
     *                      an object.
     *
     * @return the deserialized object.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *            IllegalAccessException,
     *            InstantiationException, InvocationTargetException
     */
    public static Object toObject(ObjectTable objectTable, Entity entity)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        Object result = null;

        // A null entity yields null without consulting the table.
        if (entity != null)
        {
            // save initial entity table for dealing with referenced
            // entity container

            ObjectTable workingObjectTable = objectTable;

            // navigate past entity container, in the case the entity is
            // a 'referenced' entity
            Entity local = entity;
            // Containers can nest. Each ReferencedEntity passed on the way down replaces the
            // working table, so the innermost one decides how references below it resolve. A fresh
            // ObjectTable is built on every call, so resolution state is never shared between
            // separate toObject calls on the same ReferencedEntity.
            while (local instanceof EntityContainer)
            {
                if (local instanceof ReferencedEntity)
                {
                    // must use new object table
                    workingObjectTable = new ObjectTable(((ReferencedEntity) local).getEntityTable());
                }

                local = ((EntityContainer) local).getEntity();
            }

            // Dispatch is on the exact runtime class. EnumEntity has its own key, so it is
            // converted by toEnum and not toSimple.
            switch (toID(local.getClass()))
            {
            case ID_SIMPLE_ENTITY:
                result = toSimple((SimpleEntity) local);
                break;

            case ID_ENUM_ENTITY:
                result = toEnum((EnumEntity) local);
                break;

            case ID_COMPLEX_ENTITY:

                result = toComplex(workingObjectTable, (ComplexEntity) local);
                break;

            case ID_COLLECTION_ENTITY:
                result = toCollection(workingObjectTable, local.getType(), (CollectionEntity) local);
                break;

            case ID_MAP_ENTITY:
                result = toMap(workingObjectTable, local.getType(), (MapEntity) local);
                break;

            case ID_ENTITY_REFERENCE:
                result = handleReference(workingObjectTable, (EntityReference) local);
                break;

            // Reached for ID_INVALID, that is, any class not registered in s_key2id under its
            // exact class.
            default:
                throw new IllegalArgumentException(String.valueOf(local));
            } // switch()
        } // if()

        return result;
    } // toObject()


    /**
     * Handles an entity reference.
     *
     * @param objectTable Object table used to resolve the referenced
     *                    entries.
     * @param entity Entity reference to convert to object.
     *
     * @return Object corresponding to <code>entity</code>.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *            IllegalAccessException,
     *            InstantiationException, InvocationTargetException
     */
    protected static Object handleReference(ObjectTable objectTable, EntityReference entity)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        // A handle absent from the table yields null rather than an exception.
        ObjectTable.Entry value = objectTable.getEntry(entity.getHandle());
        Object result = null;

        if (value != null)
        {
            switch (value.getStatus())
            {
                // The status is set to RESOLVING before recursing, so a cycle leading back to this
                // handle stops at the RESOLVING case instead of recursing without end.
                case ObjectTable.Entry.STATUS_UNRESOLVED:
                    // flag the 'resolving' phase
                    value.setStatus(ObjectTable.Entry.STATUS_RESOLVING);

                    // 'resolve' the instance of the 'to-be-resolved' object
                    result = toObject(objectTable, value.getEntity());

                    // update the entry to refer to the resolved object
                    value.setObject(result);
                    // Marked only after toObject returns. If conversion throws, the entry stays
                    // RESOLVING.
                    value.setStatus(ObjectTable.Entry.STATUS_RESOLVED);
                    break;
                // During resolution the object is whatever the creating method registered in 'as
                // created' state; toComplex, toArray, toCollection and toMap do this before
                // filling. If nothing was registered yet, the back reference resolves to null.
                // This happens when an ObjectBuilder builds the object only after all its fields.
                case ObjectTable.Entry.STATUS_RESOLVING:
                    result = value.getObject();
                    break;
                case ObjectTable.Entry.STATUS_RESOLVED:
                    result = value.getObject();
                    break;
                default:
                    // Unreachable while setStatus accepts only the three known values.
                    throw new IllegalStateException(String.valueOf(value.getStatus()));
            } // switch()
        } // if()

        return result;
    } // handleReference()


    /**
     * Converts a object network node back to its corresponding simple
     * object.
     *
     * @param entity        the data object network node to resolve.
     *
     * @return the object corresponding to the entity.
     */
    protected static Object toSimple(SimpleEntity entity)
    {
        Object value = null;

        if (entity != null)
        {
            if (entity instanceof EnumEntity)
            {
                // Unlike toEnum, there is no null guard here. Enum.valueOf throws
                // NullPointerException for a null type or name, and IllegalArgumentException for a
                // name that is not a constant. A non-String value fails the cast. The ObjectTable
                // constructor calls this method for every simple table entry.
                value = Enum.valueOf(((EnumEntity)entity).getEnumType(), (String)entity.getValue());
            }
            else
            {
                value = entity.getValue();
            }
        } // if()

        return value;
    } // toSimple()


    /**
     * Converts a object network node back to its corresponding enum
     * object.
     *
     * @param entity        the data object network node to resolve.
     *
     * @return the object corresponding to the entity.
     */
    protected static Object toEnum(EnumEntity entity)
    {
        Object value = null;

        if (entity != null)
        {
            // A missing enum type or name yields null instead of an exception. An unknown name
            // still throws IllegalArgumentException from Enum.valueOf.
            if (entity.getEnumType() != null &&
                entity.getValue() != null)
            {
                value = Enum.valueOf(entity.getEnumType(), (String)entity.getValue());
            }
        } // if()

        return value;
    } // toEnum()


    /**
     * Sets the fields contained in the object as found in the
     * specified entity.
     *
     * First attempts to match the fields in the object with those found
     * in the ComplexEntity, according to the following precedence:
     * first attempt to match the field's type if they don't match throw an IllegalArgumentException
     * second attempt to match the field's name, if they don't match, just
     * drop that guy on the floor
     *
     *
     * @param objectTable Object table
     * @param type the class type to set.
     * @param entity the data object network node that contains the fields
     *               to inject into the object.
     * @param object the object to receive the deserialized entities.
     *
     * @exception InstantiationException, IllegalAccessException,
     *            NoSuchFieldException, NoSuchMethodException,
     *            InvocationTargetException
     */
    private static void setObject(ObjectTable objectTable, Class type, ComplexEntity entity, Object object)
        throws InstantiationException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
    {
        Field attribute = null;
        Map attributes;
        Object value;

        if (entity != null)
        {
            // call recursively on superclass
            if (entity.hasSuper() &&
                type != null)
            {
                // getDeclaredField sees only fields declared by the exact class. Inherited fields
                // therefore come from the super entity, matched against type.getSuperclass().
                // Superclass fields are set before this class's own.
                setObject(objectTable, type.getSuperclass(), entity.getSuper(), object);
            }

            attributes = entity.getAttributes();
            if (attributes != null)
            {
                for (Iterator i = attributes.entrySet().iterator(); i.hasNext(); )
                {
                    // get the attribute fields
                    Map.Entry e = (Map.Entry) i.next();
                    attribute = null;

                    // The try also covers the nested toObject call. A NoSuchFieldException from
                    // deep inside this attribute's value is caught here and, unless ignored,
                    // rethrown with this key prepended.
                    try
                    {
                        if (s_log.isLoggable(Level.FINEST))
                            s_log.finest("setObject: PERF WARNING: Running Class.getDeclaredField() for class: " + type + ", field: " + e.getKey());

                        // Finds fields of any access level, but never inherited ones. The key must
                        // be the exact field name.
                        attribute = type.getDeclaredField((String) e.getKey());

                        int modifiers = attribute.getModifiers();

                        // test to make sure this is a settable field
                        if (!Modifier.isInterface(modifiers) &&
                            !Modifier.isAbstract(modifiers))
                        {
                            // convert entity to object
                            value = toObject(objectTable, (Entity) e.getValue());

                            // set the deserialized attribute into the object, if necessary
                            if (value != null)
                            {
                                // Reached only for non-null values, so a serialized null leaves
                                // whatever the constructor assigned. setAccessible lets private
                                // and protected fields be written.
                                attribute.setAccessible(true);

                                try
                                {
                                    // Field.set throws IllegalArgumentException when the value
                                    // does not fit the field type, including a boxed value that
                                    // cannot unwrap to a primitive field. The rethrow reports both
                                    // class names instead.
                                    attribute.set(object, value);
                                }
                                catch (IllegalArgumentException iae)
                                {
                                    throw new IllegalArgumentException(
                                        ResourceBundleUtils.getFormattedString(
                                            "com.selmevio.util.bundle",
                                            "FAILED_TO_SET_VALUE_2",
                                            new Object[] { value.getClass().getName(),
                                                           attribute.getType().getName() } ) );
                                }

                            }
                        }
                    }
                    catch (NoSuchFieldException nsfe)
                    {
                        // When extra fields are ignored, the whole attribute is skipped. This
                        // includes an attribute whose nested value failed on a field further down,
                        // so the object keeps the constructor's value for it.
                        if (!s_ignoreExtraFields)
                        {
                            String message = nsfe.getMessage();
                            // No field found for this key itself: the failure names the key.
                            if (attribute == null)
                            {
                                throw new NoSuchFieldException((String) e.getKey());
                            }
                            else
                            {
                                // Builds a dotted path from outer to inner. A nested failure
                                // carrying "zip" under key "address" becomes "address.zip", and
                                // one level further up "customer.address.zip". The extra 32
                                // characters are only a capacity hint.
                                StringBuilder builder = new StringBuilder(message.length() + 32);
                                builder.append(e.getKey());
                                builder.append('.');
                                builder.append(message);
                                throw new NoSuchFieldException(builder.toString());
                            }
                        } // if()

                        // quietly absorb the error as we are not
                        // exposing extra fields
                        attribute = null;
                    }
                } // for()
            } // if()
        } // if()
    } // setObject()


    /**
     * Determines if a non-null complex entity has at least one
     * attribute entity in its corresponding entity chain.
     *
     * @param entity the complex entity to search for at least one
     *               non-null attribute.
     *
     * @return true if the entity has at least one attribute set
     *         false otherwise
     */
    protected static boolean hasAttributes(ComplexEntity entity)
    {
        // Walks this entity and its super chain; a null entity gives false. An attributes map that
        // is present but empty still counts as having attributes.
        boolean result = false;

        ComplexEntity local = entity;
        while (!result &&
               local != null)
        {
            if (local.getAttributes() != null)
            {
                result = true;
            }
            local = local.getSuper();
        }

        return result;
    } // hasAttributes()


    /**
     * Converts a object network node back to its corresponding
     * serialized object.
     *
     * @param objectTable   Running list of modified and
     *                      processed {@link Entity} instances.
     * @param entity        the object network node to resolve.
     *
     * @return the object corresponding to the object node.
     *
     * @exception InstantiationException, IllegalAccessException,
     *            NoSuchFieldException, NoSuchMethodException,
     *            InvocationTargetException
     */
    protected static Object toComplex(ObjectTable objectTable, ComplexEntity entity)
        throws InstantiationException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
    {
        Object result = null;

        if (entity != null)
        {
            Class type = entity.getType();

            // check if we have a specific ObjectBuilder impl for this class
            // or if we are a sub-class of ObjectBuilder
            if (ObjectBuilder.class.isAssignableFrom(type))
            {
                if (s_log.isLoggable(Level.FINEST))
                    s_log.finest("toComplex: Building class using ObjectBuilder for: " + type);

                // The type itself implements ObjectBuilder, and the factory supplies the builder
                // for it. Only this entity's own attributes are passed, not those of super
                // entities. Null attributes give a null result.
                ObjectBuilder builder = s_objectBuilderFactory.getBuilder(type);
                SortedMap attributes = entity.getAttributes();

                // use the builder and get the attributes to build the object
                if (attributes != null)
                {
                    // Every field value is converted before buildObject runs, and the result is
                    // never registered in the table early. A reference cycling back to this entity
                    // therefore resolves to null.
                    result = builder.buildObject(getFieldsAsObjects(objectTable, attributes));
                }
            }
            else if (s_objectBuilderFactory.hasBuilderForType(type))
            {
                ObjectBuilder builder = s_objectBuilderFactory.getBuilderByType(type);

                // The builder may still be null even though hasBuilderForType was true, and then
                // the result is null.
                if (builder != null)
                {
                    SortedMap attributes = entity.getAttributes();

                    // use the builder and get the attributes to build the object
                    if (attributes != null)
                    {
                        result = builder.buildObject(getFieldsAsObjects(objectTable, attributes));
                    }
                }
            }
            else
            {
                // Interfaces, abstract types and entities with no attributes anywhere in the super
                // chain all produce null. An object serialized with no attributes therefore comes
                // back as null.
                int modifiers = type.getModifiers();

                // test for the existence of attributes in the complex entity
                // or the superclass complex entities
                if (!Modifier.isInterface(modifiers) &&
                    !Modifier.isAbstract(modifiers) &&
                    hasAttributes(entity))
                {
                    // check if we have a specific creator for this complex
                    // entity
                    ObjectCreator creator = s_objectBuilderFactory.getCreator(type);
                    // A registered ObjectCreator takes precedence over the persistency
                    // constructor.
                    if (creator != null)
                    {
                        if (s_log.isLoggable(Level.FINEST))
                            s_log.finest("toComplex: Creating class using ObjectCreator for: " + type);

                        // use the creator to instantiate the object
                        result = creator.createObject();
                    }
                    else
                    {
                        if (s_log.isLoggable(Level.FINEST))
                            s_log.finest("toComplex: Creating class using reflection for: " + type);

                        // use reflection to instantiate the object
                        // this is the default mechanism
                        result = createObject(type);
                    }
                } // if()

                // process the attribute set
                if (result != null)
                {
                    /** Place the object (in 'as created' state into the
                        running list of entities to track generation of
                        a complex references. **/
                    if (objectTable != null &&
                        objectTable.containsEntity(entity))
                    {
                        // Registered before setObject fills the fields, so a field referring back
                        // to this entity, directly or through a cycle, receives this same
                        // instance. Only non-simple entities are in the handle map.
                        objectTable.getEntry(entity).setObject(result);
                    }

                    // now that the object is instantiated, set the attributes
                    setObject(objectTable, type, entity, result);
                }

            } // if()
        } // if()

        return result;
    } // toComplex()


    /**
     * Converts the entities contained within a complex entity to their
     * corresponding serialized field (object).
     *
     * @param objectTable Entity table describing which entities
     *                    map to which objects.
     * @param entities    The entity set from which to create a set of
     *                    serialized fields.
     *
     * @return The set of objects corresponding to the set of entities.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *            IllegalAccessException,
     *            InstantiationException, InvocationTargetException
     */
    private static SortedMap getFieldsAsObjects(ObjectTable objectTable, SortedMap entities)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        // Keys are field names. The TreeMap keeps them sorted and keeps null values for entities
        // that converted to null.
        SortedMap result = new TreeMap();

        String field = null;
        for (Iterator i = entities.keySet().iterator(); i.hasNext(); )
        {
            field = (String) i.next();
            result.put(field, toObject(objectTable, (Entity) entities.get(field)));
        } // for()

        return result;
    } // getFieldsAsObjects()


    /**
     * Uses reflection to create a new instance of the specified object
     * type.
     *
     * @param type  the type of object to create.
     *
     * @return the object matching the specified type.
     *
     * @exception NoSuchMethodException, InstantiationException,
     *            IllegalAccessException, InvocationTargetException
     */
    public static Object createObject(Class type)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        if (s_log.isLoggable(Level.FINEST))
            s_log.finest("createObject: PERF WARNING: Creating class using reflection for: " + type);

        Object result = null;

        // attempt to create an object using the constructor supporting
        // passing of a single, unused argument
        Constructor ctor = null;
        try
        {
            // Requires a constructor declared by the type itself that takes exactly one
            // PersistencyConstructorArgument. A no-argument constructor is never used as a
            // fallback.
            ctor = type.getDeclaredConstructor(s_doNotUseClass);
        }
        catch (NoSuchMethodException nsme)
        {
            String lMessage =
                ResourceBundleUtils.getFormattedString(
                    PersistencyBundleKeyConstants.BUNDLE_NAME,
                    PersistencyBundleKeyConstants.PERSISTENCY_CONSTRUCTOR_MISSING_1,
                    new Object[] { type.getName() } );

            // The original exception is replaced by one carrying the localized message with the
            // class name.
            throw new NoSuchMethodException(lMessage);
        }
        // Lets a private or protected persistency constructor be called.
        ctor.setAccessible(true);
        // Every instance receives the same shared argument object from s_doNotUseObj. Exceptions
        // thrown by the constructor arrive wrapped in InvocationTargetException.
        result = ctor.newInstance(s_doNotUseObj);
        return result;
    } // createObject()


    /**
     * Break the multi-dimensional array into appropriate dimension
     * sizes.
     *
     * @param type   the array type.
     * @param entity the collection entity describing the array.
     *
     * @return the size of each dimension, outermost first.
     */
    private static int[] computeDimensions(Class type, CollectionEntity entity)
    {
        ArrayList sizes = new ArrayList();
        Entity localEntity = null;
        List entities = null;
        int[] dimensions = null;
        int i = 0;

        Class localType = type;
        localEntity = entity;
        // Sizes come from the first element at each depth only. For example, an int[][] entity
        // with 3 rows whose first row holds 4 entries gives {3, 4}. A first row with no entries
        // gives {3, 0} and stops. The walk also stops at a first element that is not a
        // CollectionEntity.
        while (localType.isArray() &&
               localEntity instanceof CollectionEntity)
        {
            // get the entities for the current depth
            entities = ((CollectionEntity) localEntity).getEntities();

            // assume null collections were explicitly sized zero
            if (entities == null)
            {
                // A null list counts as size 0 and ends the walk without stepping into the
                // component type.
                sizes.add(Integer.valueOf(0));
                localEntity = null;
            }
            else
            {
                sizes.add(Integer.valueOf(entities.size()));
                localType = localType.getComponentType();

                // descend deeper into the array structure
                if (!entities.isEmpty())
                {
                    // Later rows are not measured here: setArray builds every inner array
                    // again from its own entries.
                    localEntity = (Entity) entities.get(0);
                }
                else
                {
                    // terminate the computation of dimensions
                    localEntity = null;
                }
            } // if()
        } // while()

        // build up the sizes in proper order
        dimensions = new int[sizes.size()];
        for (i = 0; i < dimensions.length; i++)
        {
            dimensions[i] = ((Integer) sizes.get(i)).intValue();
        } // for()

        return dimensions;
    } // computeDimensions()


    /**
     * Breakdown the array into dimension attributes and load the
     * appropriate values.
     *
     * @param objectTable the object table used to resolve references.
     * @param array       the array to fill.
     * @param entity      the collection entity holding the values.
     */
    private static void setArray(ObjectTable objectTable, Object array, CollectionEntity entity)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        List entities = entity.getEntities();
        int i = 0;

        if (entities != null)
        {
            Iterator iterator = entities.iterator();

            // Nesting is decided by the array's own component type, not by the entity, so each
            // inner element must then be a CollectionEntity.
            if (array.getClass().getComponentType().isArray())
            {
                // array of arrays
                while (iterator.hasNext())
                {
                    // Each inner array is built from its own entries, so rows may differ in
                    // length from the one Array.newInstance allocated.
                    Array.set(array, i++, toArray(objectTable, array.getClass().getComponentType(),
                                                  (CollectionEntity) iterator.next()));
                } // while()
            }
            else
            {
                // base
                while (iterator.hasNext())
                {
                    // For primitive component types Array.set unwraps the boxed value. A null or
                    // mismatched value throws IllegalArgumentException.
                    Array.set(array, i++, toObject(objectTable, (Entity) iterator.next()));
                } // while()
            } // if()
        } // if()
    } // setArray()


    /**
     * Converts an array of object network nodes back to its
     * corresponding serialized object.
     *
     * @param objectTable        Running list of modified and
     *                           processed {@link Entity} instances.
     * @param type               the type of the array.
     * @param entity             the list of objects to resolve.
     *
     * @return the array corresponding to the entity.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *            IllegalAccessException,
     *            InstantiationException, InvocationTargetException
     */
    private static Object toArray(ObjectTable objectTable, Class type, CollectionEntity entity)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        if (s_log.isLoggable(Level.FINEST))
            s_log.finest("toArray: PERF WARNING: Creating array using reflection for: " + type);

        Object result = null;
        // A null type yields a null array.
        if (type != null)
        {
            int[] dimensions = computeDimensions(type, entity);

            // compute the base type
            Class base = type;
            // Strips one array level per computed dimension. Type int[][] with dimensions {3, 4}
            // leaves base int and allocates int[3][4]. A String[][] whose outer list is null gives
            // {0} and allocates String[0][].
            for (int i = 0; i < dimensions.length; i++)
            {
                base = base.getComponentType();
            }
            result = Array.newInstance(base, dimensions);

            /** Place the object (in 'as created' state into the
                running list of entities to track generation of
                complex references. **/
            if (objectTable != null &&
                objectTable.containsEntity(entity))
            {
                // Registered before setArray, so elements that refer back to this array get this
                // instance.
                objectTable.getEntry(entity).setObject(result);
            }

            // fill in the base members
            setArray(objectTable, result, entity);
        } // if()

        return result;
    } // toArray()


    /**
     * Converts a collection of object network nodes back to its
     * corresponding serialized object.
     *
     * @param objectTable        Running list of modified and
     *                           processed {@link Entity} instances.
     * @param type               the type of the collection.
     * @param entity             the collection of objects to resolve.
     *
     * @return the collection corresponding to the entity.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *            IllegalAccessException,
     *            InstantiationException, InvocationTargetException
     */
    protected static Object toCollection(ObjectTable objectTable, Class type, CollectionEntity entity)
        throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException
    {
        Object result = null;
        if (entity != null)
        {
            if (type.isArray())
            {
                result = toArray(objectTable, type, entity);
            }
            else
            {
                Collection collection = null;
                Iterator ei = entity.iterator();

                // A null iterator gives a null result. A non-null iterator gives a collection even
                // when it yields no elements.
                if (ei != null)
                {
                    // i.e.: not empty - guarantees at least one
                    // addition to collection

                    // check if we have a creator for this collection
                    ObjectCreator creator = s_objectBuilderFactory.getCreator(type);
                    if (creator != null)
                    {
                        // use the creator to create the collection
                        collection = (Collection) creator.createObject();
                        if (s_log.isLoggable(Level.FINEST))
                            s_log.finest("toCollection: Created collection using ObjectCreator for: " + type);
                    }
                    else
                    {
                        // use reflection to instantiate the collection
                        // this is the default mechanism
                        Constructor ctor = type.getDeclaredConstructor((Class[] ) null);
                        // The type must be a concrete class with a no-argument constructor of any
                        // access. Otherwise getDeclaredConstructor throws NoSuchMethodException,
                        // which propagates. The instance must implement Collection or the cast
                        // fails.
                        ctor.setAccessible(true);
                        collection = (Collection) ctor.newInstance((Object[]) null);
                        if (s_log.isLoggable(Level.FINEST))
                            s_log.finest("toCollection: PERF WARNING: Created collection using reflection for: " + type);
                    } // if()

                    /** Place the collection (in 'as created' state into the
                        running list of entities to track generation of
                        complex references. **/
                    if (objectTable != null &&
                        objectTable.containsEntity(entity))
                    {
                        // Registered before members are added, so members that refer back to this
                        // collection receive it.
                        objectTable.getEntry(entity).setObject(collection);
                    }

                    // add the members to the collection
                    while (ei.hasNext())
                    {
                        // Members that convert to null are added as null; whether that is accepted
                        // depends on the collection class.
                        collection.add(toObject(objectTable, (Entity) ei.next()));
                    } // while()
                } // if()

                // 'nullify' empty collections
                result = collection;
            } // if()
        } // if()

        return result;
    } // toCollection()


    /**
     * Converts a map of object network nodes back to its corresponding
     * serialized object.
     *
     * @param objectTable        Running list of modified and
     *                           processed {@link Entity} instances.
     *
     * @param type               the type of the map
     * @param entity             the mapped objects to resolve.
     *
     * @return the map corresponding to the entity.
     *
     * @exception NoSuchFieldException, NoSuchMethodException,
     *            InstantiationException,
     *            IllegalAccessException, InvocationTargetException
     */
    protected static Object toMap(ObjectTable objectTable, Class type, MapEntity entity)
        throws NoSuchFieldException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Map map = null;
        Map entities = null;
        Map.Entry me = null;

        if (entity != null)
        {
            entities = entity.getEntities();
            // A null entity map gives null; an empty one gives an empty map instance.
            if (entities != null)
            {
                Map newMap = null;
                Iterator ei = null;

                // check if we have a creator for this map
                ObjectCreator creator = s_objectBuilderFactory.getCreator(type);
                if (creator != null)
                {
                    // use the creator to create the map
                    newMap = (Map) creator.createObject();
                    if (s_log.isLoggable(Level.FINEST))
                        s_log.finest("toMap: Created map using ObjectCreator for: " + type);
                }
                else
                {
                    // use reflection to instantiate the map
                    // this is the default mechanism
                    Constructor ctor = type.getDeclaredConstructor((Class[] ) null);
                    // Same requirement as for collections: a no-argument constructor of any
                    // access, and an instance that implements Map.
                    ctor.setAccessible(true);
                    newMap = (Map) ctor.newInstance((Object[]) null);
                    if (s_log.isLoggable(Level.FINEST))
                        s_log.finest("toMap: PERF WARNING: Creating map using reflection for: " + type);
                }

                // populate the map
                ei = entities.entrySet().iterator();

                /** Place the Map (in 'as created' state into the
                    running list of entities to track generation of
                    complex references. **/
                if (objectTable != null &&
                    objectTable.containsEntity(entity))
                {
                    // Registered before any key or value is converted, so a key or value that
                    // refers back to this map receives it.
                    objectTable.getEntry(entity).setObject(newMap);
                }

                while (ei.hasNext())
                {
                    me = (Map.Entry) ei.next();
                    // The key is converted before the value for each entry. When two keys convert
                    // to equal objects, the value put last wins.
                    newMap.put(toObject(objectTable, (Entity) me.getKey()),
                               toObject(objectTable, (Entity) me.getValue()));
                } // while()

                map = newMap;
            } // if()
        } // if()

        return map;
    } // toMap()

} // class ObjectFactory
