/*
 * Builds a small graph of a named shelf and book, turns it into UTF-8 XML in memory and rebuilds
 * it from the same bytes. Book and Shelf get their name field from Named. Each also declares a
 * protected PersistencyConstructorArgument constructor that hands on to Named's; that is the form
 * the library calls when it rebuilds an object.
 */
import com.selmevio.persistency.xml.XMLConverter;
import com.selmevio.util.PersistencyConstructorArgument;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a shelf whose list holds one book twice as XML, prints it, reads it back and prints what
 * came back.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Book book = new Book("Persistence", 1999);
        Shelf shelf = new Shelf("fiction");
        shelf.m_books.add(book);
        // Adding one instance twice makes the list share a single object, and the last line checks
        // that this sharing survives the round trip.
        shelf.m_books.add(book);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The UTF-8 here must match the charset used below to turn the bytes back into a string.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
        XMLConverter.newInstance().toXML(writer, null, shelf);
        // BufferedWriter holds output until it is flushed, so without this the byte buffer could
        // be empty or cut short when it is read.
        writer.flush();
        System.out.println(bytes.toString("UTF-8"));

        // Reads from the raw bytes rather than a Reader, with a null hint just as when writing.
        Shelf back = (Shelf) XMLConverter.newInstance().toObject(null, new ByteArrayInputStream(bytes.toByteArray()));
        System.out.println("Read back: " + back);
        // Compares with ==, so this prints true only if both list positions hold one rebuilt Book
        // and not two equal copies.
        System.out.println("Same book twice: " + (back.m_books.get(0) == back.m_books.get(1)));
    }
}

class Named
{
    protected String m_name;

    Named(String name)
    {
        m_name = name;
    }

    /**
     * Called by the library when it rebuilds an object; it sets the fields afterwards.
     */
    protected Named(PersistencyConstructorArgument argument)
    {
    }
}

class Book extends Named
{
    private int m_year;

    Book(String name, int year)
    {
        super(name);
        m_year = year;
    }

    protected Book(PersistencyConstructorArgument argument)
    {
        super(argument);
    }

    public String toString()
    {
        return m_name + " (" + m_year + ")";
    }
}

class Shelf extends Named
{
    List m_books = new ArrayList();

    Shelf(String name)
    {
        super(name);
    }

    protected Shelf(PersistencyConstructorArgument argument)
    {
        super(argument);
    }

    public String toString()
    {
        return "shelf " + m_name + " " + m_books;
    }
}
