package com.selmevio.persistency.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the class names of a document and holds the builders and creators used to rebuild
 * objects. One instance is shared by the whole library.
 */
public class ObjectBuilderFactory
{
    private static final ObjectBuilderFactory s_instance = new ObjectBuilderFactory();

    /**
     * Builder classes to their one instance.
     */
    private final Map m_builders = new HashMap();

    /**
     * Types to the builders that callers registered for them.
     */
    private final Map m_buildersByType = new HashMap();

    /**
     * Types to the creators that callers registered for them.
     */
    private final Map m_creators = new HashMap();

    private ObjectBuilderFactory()
    {
    }

    public static ObjectBuilderFactory getInstance()
    {
        return s_instance;
    }

    public Class getClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name);
    }

    /**
     * Returns the one instance of the builder class, made through its no-argument constructor
     * on first use.
     */
    public ObjectBuilder getBuilder(Class builderClass)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        synchronized (m_builders)
        {
            ObjectBuilder builder = (ObjectBuilder) m_builders.get(builderClass);
            if (builder == null)
            {
                Constructor ctor = builderClass.getDeclaredConstructor((Class[]) null);
                ctor.setAccessible(true);
                builder = (ObjectBuilder) ctor.newInstance((Object[]) null);
                m_builders.put(builderClass, builder);
            }
            return builder;
        }
    }

    public void registerBuilder(Class type, ObjectBuilder builder)
    {
        synchronized (m_buildersByType)
        {
            m_buildersByType.put(type, builder);
        }
    }

    public boolean hasBuilderForType(Class type)
    {
        synchronized (m_buildersByType)
        {
            return m_buildersByType.containsKey(type);
        }
    }

    public ObjectBuilder getBuilderByType(Class type)
    {
        synchronized (m_buildersByType)
        {
            return (ObjectBuilder) m_buildersByType.get(type);
        }
    }

    public void registerCreator(Class type, ObjectCreator creator)
    {
        synchronized (m_creators)
        {
            m_creators.put(type, creator);
        }
    }

    /**
     * Null when no creator was registered for the type.
     */
    public ObjectCreator getCreator(Class type)
    {
        synchronized (m_creators)
        {
            return (ObjectCreator) m_creators.get(type);
        }
    }
}
