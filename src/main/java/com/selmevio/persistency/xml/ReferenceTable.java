package com.selmevio.persistency.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A hash table class that uses the <code>System.identityHashCode()</code>
 * to locate the keys, hence the location of reference tables.
 *
 */
class ReferenceTable {

    //------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------

    /**
     * Default hashing strategy #bits for hash table size.
     * <p>
     * Hash table size is 2^n - 1.
     */
    private static final int DEFAULT_HASH_POWER = 8;

    /**
     * Default hashing strategy load factor.
     */
    private static final float DEFAULT_HASH_LOAD = 0.75f;

    /**
     * Indication that this hash slot is empty.
     */ 
    private static final int EMPTY_SLOT = -1;

    /**
     * The number of double hashing probes tried before the search falls
     * back to linear probing.
     */
    private static final int HASH_ITERATION = 20;

    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------
    /**
     * Hash strategy - number of slots to be used and the size must be
     * 2^n - 1.
     *
     * <p>The value is used as index to the <code>m_entries</code> list.</p>
     */
    private int[] m_hashHandle;

    /**
     * A pre-set load factor that determines how full the hash table should
     * become before having to be re-hashed.
     */
    private float m_loadFactor;

    /**
     * Original objects and their post-referencing information, in order of
     * registration.
     */
    private ArrayList m_entries;

    /**
     * Constructor using default hashing strategy.
     */
    public ReferenceTable() {
        this(DEFAULT_HASH_POWER, DEFAULT_HASH_LOAD); 
    }

    /**
     * Constructor allowing user to configure hashing strategy.
     *
     * @param hashPower The hash table is of 2^n - 1 size
     * @param loadFactor The load factor that determines when the hash table
     * is grown.
     */
    public ReferenceTable(int hashPower, float loadFactor) {
        // Default hashPower 8 gives tableSize 256, so the slot array has 255 entries and the entry
        // list starts with room for (int)(256 * 0.75) = 192 entries.
        int tableSize = 1 << hashPower;      // size = 2^n
        m_loadFactor = loadFactor;
        // The slot count is 2^n - 1, which need not be prime, so the double-hashing steps in
        // findHash may not reach every slot; the linear fallback there covers the rest.
        m_hashHandle = new int[tableSize - 1];
        m_entries = new ArrayList((int)(tableSize * m_loadFactor));

        // Initialize hash
        Arrays.fill(m_hashHandle, EMPTY_SLOT); 
    }

    /**
     * Register an object and increment its reference count if the object
     * exists in the table.
     *
     * <p>The method uses the <code>identityHashCode()</code> to coordinate 
     * the location of the entries.</p>
     *
     * @return <code>true</code> if the object was already registered,
     * <code>false</code> if it has just been added.
     */
    public boolean register(Object obj) { 
        boolean registered = false;

        // Growth is checked before the insert. With 255 slots and load 0.75 the limit is 191.25,
        // so the table grows on the register call made once 192 objects are held. findHash ends
        // only while an empty slot or the object itself exists, so the load factor must stay below
        // 1.
        if (m_hashHandle.length * m_loadFactor < m_entries.size()) {
            growHash();
        }

        // The result is either the slot already holding this exact object or an empty slot where
        // it belongs.
        int idx = findHash(obj);

        if (m_hashHandle[idx] == EMPTY_SLOT) { 
            // New object
            Entry entry = new Entry(obj);
            // The handle is the entry's position in m_entries. Entries are never removed, so a
            // handle stays valid and stable for the table's lifetime.
            int handle = m_entries.size();

            // Save the entry
            m_entries.add(entry);

            // Update hash table
            m_hashHandle[idx] = handle;

            // Object has just been registered
            registered = false;
        } else {
            // This is an old entry, increment the reference
            ((Entry)m_entries.get(m_hashHandle[idx])).incrementReferenceCount(); 
    
            // Already registered
            registered = true;
        }

        // false means a new entry was created with a count of 1; true means an existing entry's
        // count was incremented.
        return registered;
    }

    /**
     * Check if the object exists and return the handle to the object's entry.
     *
     * @param obj Object for which a rendering is being requested.
     * @return the entry handle for the registered object, <code>-1</code>
     * otherwise (no matching entry.)
     */
    public int getHandle(Object obj) {
        int handle = -1;

        int idx = findHash(obj);
        if (idx >=0 && idx < m_hashHandle.length) {
            int entryHandle = m_hashHandle[idx];
            // An empty slot holds -1 and fails the >= 0 test, so an unregistered object yields -1.
            if (entryHandle >=0 && entryHandle < m_entries.size() &&
                ((Entry)m_entries.get(entryHandle)).isSame(obj)) {
                    
                // Found valid entry handle
                handle = entryHandle;
            }
        }
        return handle;
    }

    /**
     * Retrieve the object entry for the given handle.
     *
     * @param handle the index of the entry.
     * @return the entry or <code>null</code> if there is none for the given
     * handle.
     */
    public Entry getEntry(int handle) {
        Entry entry = null; 

        // Check it is a valid handle
        if (handle >= 0 && handle < m_entries.size()) {
            // Found a valid handle
            entry = (Entry)m_entries.get(handle);
        } 
    
        return entry;
    }

    /**
     * Find the hash slot holding the given object, or the empty slot where
     * it should be placed.
     */
    protected int findHash(Object obj) {
        // Get identity hash code that coordinates to the location of this
        // object
        int objHash = System.identityHashCode(obj);

        // Open addressing with double hashing:
        // 1. Begin the search at h1(key)
        int idx = (objHash & 0x7FFFFFFF) % m_hashHandle.length;    // make sure it is non-negative

        // 2. If this probe results in a hit, stop.
        // 3. Otherwise, continue the search at h1(k)-h2(k).
        // 4. Continue this way until the desired record is located or an empty
        // location is found.
        int incHash = ((objHash ^ idx) & 0x7FFFFFFF) % m_hashHandle.length | 1;    // step by a smaller amount than h1;
                    // force odd numbers for not to step in loop if size is even.
        int iteration = 0;
        // findHash always keeps idx in range, so the loop is left only through the break.
        while (idx >= 0 && idx < m_hashHandle.length) {   // never stop probing!
            boolean emptySlot = false;
            // emptySlot becomes true both for a free slot and for the slot already holding this
            // object; either one ends the search.
            if (m_hashHandle[idx] == EMPTY_SLOT) {
                // Empty slot
                emptySlot = true;
            } else {
                // Non-empty slot - must use identity to check!
                emptySlot = ((Entry)m_entries.get(m_hashHandle[idx])).isSame(obj);
            }
                    
            if (emptySlot) { 
                break;  // found it!
            } else if (iteration++ < HASH_ITERATION) {
                // Adding the length before % keeps the index non-negative, because the step never
                // exceeds the length.
                idx = (idx - incHash + m_hashHandle.length) % m_hashHandle.length;
            } else {
                // Probably in a collision run; fall back to linear probing
                // until the object or an empty slot is found.
                idx = (idx + 1) % m_hashHandle.length;
            }
        }

        return idx;
    }

    /**
     * Resize and rehash the hash table and its corresponding data array.
     */
    private void growHash() {
        // One more power of two: 255 slots become (256 << 1) - 1 = 511.
        int newSize = ((m_hashHandle.length + 1) << 1) - 1;  // 2^(n+1) - 1

        // Create new hash table with twice the size
        m_hashHandle = new int[newSize];
        Arrays.fill(m_hashHandle, EMPTY_SLOT);

        // re-hash all entries
        int handle = 0;
        Entry entry = null;

        // Update hash table
        //
        // Guarantee that it is re-hashed in the same order.
        for (Iterator iter = m_entries.iterator(); iter.hasNext(); handle++) {
            entry = (Entry)iter.next();
            int idx = findHash(entry.getObject());
            m_hashHandle[idx] = handle;
        }
    }

    public int size() {
        // Counts distinct registered objects, not the total of their reference counts.
        return m_entries.size();
    }

    public boolean isEmpty() {
        return m_entries.isEmpty();
    }

    protected Iterator entryIterator() {
        return m_entries.iterator();
    }
    
    /**
     * Class for holding each registered entry in the reference table.
     *
     * Note that the table does not remove the objects if they are
     * out of scope.
     *
     */
    protected static class Entry {
        /**
         * The number of times the object is being referenced.
         */
        private int m_referenceCount = 0;

        /**
         * The object.
         */
        private Object m_obj = null;

        /**
         * The entity rendered for this object.
         */
        private Entity m_entity = null;

        /**
         * The first entity container which refers to this object.
         */
        private EntityContainer m_firstReference = null;

        /**
         * Constructor.
         */
        private Entry() {
        }

        /**
         * Constructor taking the object.
         */
        public Entry(Object obj) {
            // The registration that creates the entry counts as the first reference.
            m_referenceCount = 1;
            m_obj = obj;
            m_entity = null;
            m_firstReference = null;
        }

        /**
         * Get the number of times the reference is used by other objects.
         *
         * @return count the number of times the object is referenced.
         */
        public int getReferenceCount() {
            return m_referenceCount;
        }

        protected void incrementReferenceCount() {
            ++m_referenceCount;
        }

        /**
         * Get the object for the given entry.
         *
         * @return the object.
         */
        public Object getObject() {
            return m_obj;
        }

        /**
         * Replace the object held by this entry.
         */
        public void setObject(Object obj) {
            // The hash slot stays where the previous object's identity hash placed it until the
            // next growHash, so a lookup by the new object may not find this entry.
            m_obj = obj;
        }

        /**
         * Get the entity for this object.
         *
         * @return the entity rendered for this object.
         */
        public Entity getEntity() {
            return m_entity;
        }

        /**
         * Set the entity for this object.
         *
         * @param entity the entity rendered for this object.
         */
        public void setEntity(Entity entity) {
            m_entity = entity;
        }

        /**
         * Get the first entity reference of this object.
         *
         * @return an entity container pointing to the access resource.
         */
        public EntityContainer getFirstReference() {
            return m_firstReference;
        }

        /**
         * Set the first entity reference of this object.
         *
         * @param firstRef an entity container pointing to the access resource.
         */
        public void setFirstReference(EntityContainer firstRef) {
            m_firstReference = firstRef;
        }

        /**
         * Adjust the first entity reference so it refers to this very entry
         * by its index in the reference table.
         *
         * @param idx The index of this entry in the reference table.
         */
        public void adjustFirstReference(int idx) {
            // Runs only once per entry: the container is skipped if it already holds an
            // EntityReference, and the field is cleared afterwards.
            if (m_firstReference != null && 
                !(m_firstReference.getEntity() instanceof EntityReference)) {
                
                // Adjust entry so the original entity is now the top level 
                // entities
                m_entity = m_firstReference.getEntity();

                // First reference now points to this entry
                m_firstReference.setEntity(new EntityReference(null, idx));
                // Clearing the field prevents a second adjustment from wrapping the
                // EntityReference itself.
                m_firstReference = null;
            }
        }

        /**
         * Check if the given object is the very same object as this one.
         *
         * @param obj the object to check for identity
         *
         * @return <code>true</code> if they are the same object,
         * <code>false</code> otherwise.
         */
        public boolean isSame(Object obj) {
            // Uses identity, not equals(), to match the identity-hash lookup; equal but distinct
            // objects get separate entries.
            return m_obj == obj;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            // Format: {referenceCount, object, entity, firstReference}.
            StringBuilder result = new StringBuilder();
            result.append('{');
            result.append(m_referenceCount);
            result.append(", ");
            result.append(m_obj);
            result.append(", ");
            result.append(m_entity);
            result.append(", ");
            result.append(m_firstReference);
            result.append('}');
            return result.toString();
        }
    }
}
