/*
 * Holds the message templates used when mock setup, bean creation or reflective calls fail;
 * callers pass arguments matching the numbered placeholders in order.
 */
package org.lanvotro.mock.ejb;

import org.lanvotro.mock.util.MessageUtil;

/**
 * Mock error messages.
 */
abstract class Messages extends MessageUtil {

    //-----------------------------------------------------------------------
    // MockEJB
    //-----------------------------------------------------------------------
    final static String NEEDS_PUBLIC_CONS =
        "{0} must have a public no-arg constructor. " +
        "Nested exception: {1}.";

    final static String NOT_AN_EJB =
        "Bean class [{0}] must implement javax.ejb.SessionBean or " +
        "javax.ejb.EntityBean.";

    final static String NOT_A_HOME_INTERFACE =
        "Home interface [{0}] must implement {1}.";

    final static String NOT_A_EJB_INTERFACE =
        "Interface [{0}] must implement {1}.";
    
    /**
     * Filled with the method signature built by EJBProxy and the bean class's toString.
     */
    final static String CANNOT_FIND_REQUIRED_METHOD =
        "Cannot find required method [{0}] in {1}";

    /**
     * Used when a session context is requested for an entity bean.
     */
    final static String NOT_A_SESSION_BEAN =
        "{0} is not a javax.ejb.SessionBean.";

    public static final String NOT_AN_ENTITY_BEAN =
        "{0} is not a javax.ejb.EntityBean.";
    
    /**
     * Arguments are the method signature, the bean class name and the text of the caught
     * exception.
     */
    final static String FAILED_TO_INVOKE =
        "Failed to invoke {0} on {1} : {2}";

    final static String ABSTRACT_SESS_BEAN =
        "Session bean {0} cannot be abstract.";
}
