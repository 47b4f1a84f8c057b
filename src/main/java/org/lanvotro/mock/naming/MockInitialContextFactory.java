package org.lanvotro.mock.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * A mock initial context factory.
 * 
 * 
 */
public class MockInitialContextFactory implements InitialContextFactory {
    /**
     * One root for the whole JVM, shared by every factory instance; built lazily and dropped by
     * reset.
     */
    private static MockContext context = null;

    public MockInitialContextFactory() {
        super();
    }

    public Context getInitialContext(Hashtable environment)
            throws NamingException {
        // The environment is ignored, so every call returns the same root until reset.
        if (context == null) {
            context = new MockContext();
        }
        return context;
    }

    /**
     * <b>package level access</b>
     * 
     * <p>
     * Call <code>MockContext.reset()</code> which will call this method (so
     * you don't have to).
     * </p>
     */
    static void reset() {
        // The next getInitialContext builds a new, empty root.
        MockInitialContextFactory.context = null;
    }
}
