package com.valbeza.util;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Walks the entries of a path such as the class path.
 */
public class PathIterator implements Iterator
{
    private StringTokenizer entries;

    public PathIterator(String path)
    {
        // Splits on the platform separator. StringTokenizer skips empty entries, so "a::b" yields
        // a then b.
        entries = new StringTokenizer(path, File.pathSeparator);
    }

    public boolean hasNext()
    {
        return entries.hasMoreTokens();
    }

    public Object next()
    {
        if (!entries.hasMoreTokens()) {
            // Follows the Iterator contract: an exhausted iterator throws rather than returning
            // null.
            throw new NoSuchElementException();
        }
        return entries.nextToken();
    }
}
