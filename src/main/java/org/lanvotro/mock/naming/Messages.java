/*
 * Holds the exception message templates of the naming classes; MockContext passes each to
 * Messages.format, adding the path text for templates with {0} or {1} slots.
 */
package org.lanvotro.mock.naming;

import org.lanvotro.mock.util.MessageUtil;

/**
 * This is the Message Util for the classes in the org.lanvotro.mock.naming package
 * 
 * 
 */
abstract class Messages extends MessageUtil {
    
    
    /**
     * A MockContext constructor throws this as IllegalArgumentException for an initial mapping key
     * that is neither a String nor a Name.
     */
    public static final String JNDI_WRONG_NAME_TYPE = new StringBuffer()
            .append("Initial mapping must contain only String or javax.naming.Name keys.").toString();

    /**
     * The slot gets the context prefix, a slash, then the name; at the root context it gets the
     * name alone.
     */
    public static final String JNDI_NAME_NOT_BOUND = new StringBuffer()
            .append("Name [{0}] is not bound").toString();

    public static final String JNDI_NAME_ALREADY_BOUND = new StringBuffer()
            .append("Name [{0}] already bound").toString();

    public static final String JNDI_EMPTY_NAME = new StringBuffer().append(
            "Name is empty").toString();

    public static final String JNDI_ENUMERATION_CLOSED = new StringBuffer()
            .append("Enumeration is closed").toString();

    public static final String JNDI_NO_MORE_ELEMENT = new StringBuffer()
            .append("No more elements in enumeration").toString();

    public static final String JNDI_CANNOT_LIST_NON_CONTEXT = new StringBuffer().append(
        "Cannot list a non-context object").toString();

    public static final String JNDI_NOT_A_CONTEXT = new StringBuffer().append(
        "[{0}] is not bound to a naming Context object").toString();

    public static final String JNDI_INVALID_EMPTY_NAME = new StringBuffer()
            .append("Invalid name: name has empty component").toString();

    public static final String JNDI_CONTEXT_CLOSED = new StringBuffer().append("Context is closed")
            .toString();
    
    /**
     * The only two-slot template: bindAll fills it with the requested name and the new value's
     * toString.
     */
    public final static String CANNOT_REPLACE_CONTEXT = "Cannot replace context at [{0}] with [{1}]."; 

}
