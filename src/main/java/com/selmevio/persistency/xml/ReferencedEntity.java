package com.selmevio.persistency.xml;

/**
 * An entity that can be referenced by another entity.
 */
public class ReferencedEntity extends EntityContainer {
    /**
     * The entity table that handles this referencable entity.
     */
    private EntityTable m_etbl;

    /**
     * Constructor.
     */
    public ReferencedEntity() {
        // The entity table stays null until setEntityTable is called.
        m_etbl = null;
    }

    /**
     * Constructor taking an entity table instance and the entity
     * associated with this entity container.
     *
     * @param etbl the entity table handling this entity container.
     * @param entity the entity associated with this container.
     */
    public ReferencedEntity(EntityTable etbl, Entity entity) {
        // The container keeps the entity; this class adds only the table handling it.
        super(entity);
        m_etbl = etbl;
    }

    /**
     * Set the entity table instance.
     *
     * @param etbl The entity table that handles the entity objects.
     */
    public void setEntityTable(EntityTable etbl) {
        m_etbl = etbl;
    }

    /**
     * Get the entity table instance.
     */
    public EntityTable getEntityTable() {
        return m_etbl;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Format: {container text, entity table}.
        StringBuilder result = new StringBuilder();
        result.append('{');
        result.append(super.toString());
        result.append(", ");
        result.append(m_etbl);
        result.append('}');
        return result.toString();
    }

}
