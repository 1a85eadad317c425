package com.selmevio.persistency.xml;

import com.selmevio.util.PersistencyConstructorArgument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The tests' own classes. They are top level, since the root element of a document is named
 * after its class and a nested class name holds a '$'.
 */
class Base
{
    String m_name;

    Base()
    {
    }

    Base(PersistencyConstructorArgument argument)
    {
    }
}

enum Color
{
    RED, GREEN
}

class Holder extends Base
{
    String m_nothing;
    List m_list;
    Map m_map;
    Color m_color;
    Date m_date;
    Locale m_locale;
    int[] m_ints;
    int[][] m_grid;
    String m_text;
    Holder m_next;
    Object m_item;

    Holder()
    {
    }

    Holder(PersistencyConstructorArgument argument)
    {
        super(argument);
    }
}

/**
 * Condenses itself to its fields, which PointBuilder turns back into a point.
 */
class Point implements XMLCondensable
{
    int m_x;
    String m_label;

    Point(int x, String label)
    {
        m_x = x;
        m_label = label;
    }

    public boolean canBeCondensed()
    {
        return true;
    }

    public void setState(Map<String, ?> fields)
    {
    }

    public SortedMap getFields()
    {
        SortedMap fields = new TreeMap();
        fields.put("x", m_x);
        fields.put("label", m_label);
        return fields;
    }

    public Class getObjectBuilderClass()
    {
        return PointBuilder.class;
    }
}

class PointBuilder implements ObjectBuilder
{
    public Object buildObject(SortedMap fields)
    {
        return new Point((Integer) fields.get("x"), (String) fields.get("label"));
    }
}

/**
 * Has no PersistencyConstructorArgument constructor.
 */
class Plain
{
    String m_text;

    Plain(String text)
    {
        m_text = text;
    }
}

/**
 * A collection with no no-argument constructor.
 */
class Bag extends ArrayList
{
    Bag(int capacity)
    {
        super(capacity);
    }
}
