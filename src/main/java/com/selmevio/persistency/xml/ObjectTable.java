package com.selmevio.persistency.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Table of named object references and their corresponding 'objects'.
 *
 */
public class ObjectTable
{

    /**
     * Correspondence between object references and their
     * corresponding 'objects'.
     */
    private Map m_objects;


    /**
     * Inverse correspondence table between an object and its
     * corresponding system-generated reference.
     */
    private Map m_handles;


    /**
     * Constructs an <code>ObjectTable</code> instance.
     */
    public ObjectTable(EntityTable entityTable)
    {
        // Sized so the entries fit under HashMap's default 0.75 load factor without rehashing. For
        // example, 30 entities give 30 * 4 / 3 = 40, with the multiplication done first in int
        // arithmetic.
        int size = entityTable == null ? 0 : entityTable.size() * 4/3;

        m_objects = new HashMap(size);
        m_handles = new HashMap(size);

        if (entityTable != null)
        {
            // process through and properly map each entry to its 'object'
            // in the case of an entity, it's the entity itself, but
            // for simpleentities, it's the inner field object
            Integer handle = null;
            Entity entity = null;
            Object obj = null;
            for (Iterator i = entityTable.getEntities().entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry) i.next();

                handle = (Integer) e.getKey();
                entity = (Entity) e.getValue();

                // Simple entities are converted eagerly and stored as already resolved, so
                // handleReference returns their value directly. They are left out of m_handles, so
                // containsEntity and getHandle never find them.
                if (entity instanceof SimpleEntity)
                {
                    obj = ObjectFactory.toSimple((SimpleEntity)entity);
                    // obj is declared Object, so overload resolution picks Entry(Object) and the
                    // entry starts RESOLVED.
                    m_objects.put(handle, new Entry(obj));
                }
                else
                {
                    // The declared type Entity selects Entry(Entity). That entry starts UNRESOLVED
                    // and keeps the entity for later conversion.
                    m_objects.put(handle, new Entry(entity));
                    // The reverse map is keyed by the entity itself, so lookups follow Entity's
                    // equals and hashCode. Entities that compare equal share the handle put last.
                    m_handles.put(entity, handle);
                }
            } // for()
        } // if()
    } // ObjectTable()


    /**
     * Determines if a particular entity is registered in the table.
     *
     * @param entity The {@link Entity} instance to lookup.
     *
     * @return true if the entity is registered in the table.
     */
    public boolean containsEntity(Entity entity)
    {
        return m_handles.containsKey(entity);
    } // containsEntity()


    /**
     * Retrieves the entry contained in the table associated with the
     * specified handle.
     *
     * @param handle The handle to lookup in the table.
     *
     * @return The entry found in the table.
     */
    public Entry getEntry(int handle)
    {
        // The int is autoboxed to match the Integer keys; an unknown handle gives null.
        return (Entry) m_objects.get(handle);
    } // getEntry()


    /**
     * Retrieves the object contained in the table associated with the
     * specified handle.
     *
     * @param handle The handle to lookup in the table.
     *
     * @return The object associated with the handle.
     */
    public Object getEntryAsObject(int handle)
    {
        // Null both for an unknown handle and for an entry whose object is not yet set.
        Object obj = null;
        Entry entry = (Entry) m_objects.get(handle);

        if (entry != null)
        {
            obj = entry.getObject();
        }

        return obj;
    } // getEntryAsObject()


    /**
     * Retrieves the entry contained in the table associated with the
     * specified entity.
     *
     * @param entity The {@link Entity} instance to lookup.
     *
     * @return The entry found in the table.
     */
    public Entry getEntry(Entity entity)
    {
        Entry result = null;
        Integer handle = (Integer) m_handles.get(entity);

        if (handle != null)
        {
            result = (Entry) m_objects.get(handle);
        }

        return result;
    } // getEntry()


    /**
     * Provided as a shorthand when only the entity handle is required.
     *
     * @param entity The {@link Entity} instance to lookup.
     *
     * @return The handle associated with the entity.  Will return -1
     *         if no matching entity.
     */
    public int getHandle(Entity entity)
    {
        Integer handle = (Integer) m_handles.get(entity);

        // Simple entities also give -1, because they are never added to m_handles.
        return (handle == null ? -1 : handle.intValue());
    } // getHandle()


    /**
     * Provides a friendly display of the values contained within this
     * object.
     *
     * @return A friendly, human-readable form of this object suitable
     *         for output.
     */
    public String toString()
    {
        return String.valueOf(m_objects);
    } // toString()


    /**
     * Instance base class of the object table.
     */
    static class Entry
    {

        /**
         * Indicating an unresolved entry state.
         */
        public static final int STATUS_UNRESOLVED = 0;


        /**
         * Indicating a resolving/in-progress entry state.
         */
        public static final int STATUS_RESOLVING = 1;


        /**
         * Indicating an resolved entry state.
         */
        public static final int STATUS_RESOLVED = 2;


        /**
         * Entity from which the object is generated.
         */
        private Entity m_entity;


        /**
         * Object instance being resolved.
         */
        private Object m_object;


        /**
         * Status of resolution for this entry:
         * 0 - unresolved
         * 1 - resolution in progress
         * 2 - resolved
         */
        private int m_status;


        /**
         * Constructs an <code>Entry</code> instance.
         */
        public Entry(Entity entity)
        {
            // Holds the entity until handleReference converts it. The object may be set early,
            // while the status is still RESOLVING.
            m_entity = entity;
            m_object = null;
            m_status = STATUS_UNRESOLVED;
        } // Entry()


        /**
         * Constructs a resolved instance of an <code>Entry</code>
         * instance.
         */
        public Entry(Object object)
        {
            m_entity = null;
            m_object = object;
            m_status = STATUS_RESOLVED;
        } // Entry()


        /**
         * Retrieves the entity corresponding with this object instance.
         *
         * @return Entity instance corresponding with this object
         *         instance.
         */
        public Entity getEntity()
        {
            return m_entity;
        } // getEntity()


        /**
         * Retrieves the object instance.
         * Will be null for entries that have not been resolved.
         *
         * @return Object instance.
         */
        public Object getObject()
        {
            return m_object;
        }


        /**
         * Sets the object instance.
         *
         * @param object Object instance.
         */
        public void setObject(Object object)
        {
            // The status is left unchanged here. Callers move it separately, and the creating
            // methods set an object while the entry is still RESOLVING.
            m_object = object;
        } // setObject()


        /**
         * Retrieves the resolution status of this entry.
         *
         * @return Resolution status.
         */
        public int getStatus()
        {
            return m_status;
        } // getStatus()


        /**
         * Sets the resolution status.
         *
         * @param status The resolution status to set. Refer to:
         *               STATUS_UNRESOLVED
         *               STATUS_RESOLVING
         *               STATUS_RESOLVED
         */
        public void setStatus(int status)
        {
            // Only the three known values are accepted, so getStatus always returns one of them.
            switch (status)
            {
                case STATUS_UNRESOLVED:
                    m_status = STATUS_UNRESOLVED;
                    break;
                case STATUS_RESOLVING:
                    m_status = STATUS_RESOLVING;
                    break;
                case STATUS_RESOLVED:
                    m_status = STATUS_RESOLVED;
                    break;
                default:
                    throw new IllegalArgumentException(String.valueOf(status));
            }
        } // setStatus()


        /**
         * Provides a friendly display of the values contained within this
         * object.
         *
         * @return A friendly, human-readable form of this object suitable
         *         for output.
         */
        public String toString()
        {
            // Output looks like {entity, object, 1}, with the status printed as its number.
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            builder.append(m_entity);
            builder.append(", ");
            builder.append(m_object);
            builder.append(", ");
            builder.append(m_status);
            builder.append('}');

            return builder.toString();
        } // toString()

    } // class Entry

} // class ObjectTable
