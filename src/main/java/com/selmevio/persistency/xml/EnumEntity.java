package com.selmevio.persistency.xml;

/**
 * A simple entity for an enum constant. Its type is java.lang.Enum, the one enum class that
 * ClassType registers, and its value is the constant's name; the concrete enum class is kept apart
 * as the enum type.
 */
public class EnumEntity extends SimpleEntity
{
    private Class m_enumType;

    /**
     * @param enumType the concrete enum class.
     * @param value the constant, its name, or null.
     */
    public EnumEntity(Class enumType, Object value)
    {
        super(Enum.class, value instanceof Enum ? ((Enum) value).name() : value);
        m_enumType = enumType;
    }

    public Class getEnumType()
    {
        return m_enumType;
    }
}
