/*
 * A minimal LIFO stack over ArrayList, whose top is the list's last element. push, pop and peek
 * are package-private, while the inherited list methods stay public. pop and peek throw
 * EmptyStackException on an empty stack.
 */
package com.selmevio.persistency.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;

public class XMLStack extends ArrayList
{

    public XMLStack(int size) {
        super(size);
    }

    public XMLStack() {
        super();
    }

    public XMLStack(Collection coll) {
        super(coll);
    }

    Object pop() throws EmptyStackException
    {
        if( size() <= 0)
        {
            throw new EmptyStackException();
        }

        return remove( size() - 1 );
    }

    Object peek() throws EmptyStackException
    {
        if( size() <= 0)
        {
            throw new EmptyStackException();
        }

        return get( size() - 1 );
    }

    void push(Object obj)
    {
        add( obj );
    }

}
