package org.lanvotro.mock.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * An <code>Enumeration</code> over the elements of a <code>Collection</code>, in the order of its
 * iterator.
 */
public class CollectionEnumeration implements Enumeration {

    /**
     * Shared enumeration with no elements.
     */
    public static final CollectionEnumeration EMPTY = new CollectionEnumeration(Collections.EMPTY_LIST);

    private final Iterator iter;

    /**
     * @param collection
     *            the elements to enumerate; the collection is read as it is when the elements
     *            are enumerated, not copied.
     */
    public CollectionEnumeration(Collection collection) {
        this.iter = collection.iterator();
    }

    /**
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements() {
        return iter.hasNext();
    }

    /**
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement() {
        return iter.next();
    }
}
