package com.selmevio.persistency.xml;

/**
 * An entity holding a single value together with the class it was declared as.
 */
public class SimpleEntity extends AbstractEntity {

    /**
     * The value of this simple entity object.
     */
    private Object m_value;

    /**
     * Constructor.
     */
    public SimpleEntity(Class theClass, Object value) {
        // The value is stored as given, null included.
        super(theClass);
        m_value = value;
    }

    /**
     * Retrieve the value of this entity.
     *
     * @return the value for this simple entity.
     */
    public Object getValue() {
        return m_value;
    }

    /**
     * Set the value of this entity.
     *
     * @param value the value to set for this entity.
     */
    public void setValue(Object value) {
        m_value = value;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('{');
        result.append(super.toString());
        result.append(' ');
        result.append(m_value);
        result.append('}');
        return result.toString();
    }
}
