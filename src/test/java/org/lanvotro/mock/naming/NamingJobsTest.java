/*
 * Exercises the mock JNDI implementation. The static MockContext.bindAll and reset shape one
 * shared naming tree that every new InitialContext() sees. Separate MockContext instances test
 * binding, renaming, listing, subcontexts and name composition. Further tests cover environment
 * entries, the initial context factory, and the exact exception types and messages for naming
 * errors.
 */
package org.lanvotro.mock.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.junit.After;
import org.junit.Test;

/**
 * The JNDI jobs, through <code>new InitialContext()</code> and MockContext as a test uses them.
 */
public class NamingJobsTest {

    @After
    public void tearDown() {
        // bindAll writes to the tree shared by every InitialContext. Without this reset, bindings
        // from one test would leak into the next.
        MockContext.reset();
    }

    @Test
    public void bindAllAndLookup() throws NamingException {
        // bindAll creates the intermediate contexts a and a/b as needed. The next lines show that
        // it also replaces an existing leaf value.
        MockContext.bindAll("a/b/c", "first");
        MockContext.bindAll("a/b/d", "second");
        assertEquals("first", new InitialContext().lookup("a/b/c"));
        MockContext.bindAll("a/b/c", "again");
        assertEquals("again", new InitialContext().lookup("a/b/c"));
        assertEquals("second", new InitialContext().lookup("a/b/d"));
        MockContext.reset();
        assertNotBound(new InitialContext(), "a", "Name [a] is not bound");
    }

    @Test
    public void namingTree() throws NamingException {
        MockContext root = new MockContext();
        root.bind("x", "1");
        // rebind replaces 1 with 2 without the NameAlreadyBoundException that a second bind raises
        // in namingErrors.
        root.rebind("x", "2");
        Context sub = root.createSubcontext("sub");
        // The full name of a nested subcontext joins the names from the root with slashes.
        assertEquals("sub/deeper", sub.createSubcontext("deeper").getNameInNamespace());
        root.bind("sub/y", "3");
        assertEquals("3", sub.lookup("y"));
        // rename moves the value 2 into sub and leaves x unbound at the root.
        root.rename("x", "sub/x");
        assertEquals("2", root.lookup("sub/x"));
        assertNotBound(root, "x", "Name [x] is not bound");
        // The empty name looks up the context itself.
        assertSame(root, root.lookup(""));
        // A null value can be bound. list below leaves it out, while listBindings still reports
        // it.
        root.bind("nothing", null);

        // The root now holds only sub and nothing, since x has moved. list yields a single pair,
        // the subcontext, with MockContext as its class name.
        NamingEnumeration list = root.list("");
        NameClassPair pair = (NameClassPair) list.next();
        assertEquals("sub", pair.getName());
        assertEquals(MockContext.class.getName(), pair.getClassName());
        assertFalse(list.hasMore());
        Set bound = new HashSet();
        for (NamingEnumeration e = root.listBindings(""); e.hasMore();) {
            bound.add(((Binding) e.next()).getName());
        }
        assertEquals(set(new String[] {"sub", "nothing"}), bound);
        // getAllNames gives the full names of bindings that are not contexts. sub and the empty
        // sub/deeper are therefore absent, while nothing is present.
        assertEquals(set(new String[] {"sub/x", "sub/y", "nothing"}), new HashSet(root.getAllNames()));
        assertFalse(root.list("sub/deeper").hasMore());

        root.unbind("sub/y");
        assertNotBound(root, "sub/y", "Name [sub/y] is not bound");
        root.destroySubcontext("sub");
        assertNotBound(root, "sub", "Name [sub] is not bound");

        // composeName puts the prefix first, so the name b inside context a becomes a/b.
        assertEquals("a/b", root.composeName("b", "a"));
        assertEquals(new CompositeName("a/b/c"), root.composeName(new CompositeName("b/c"), new CompositeName("a")));
        assertEquals(2, root.getNameParser("").parse("a/b").size());

        HashMap mappings = new HashMap();
        mappings.put("p/q", "1");
        mappings.put("p/r", "2");
        mappings.put(new CompositeName("s"), "3");
        // Mapping keys may be strings or CompositeName values, and each name is reported with the
        // java:comp prefix.
        MockContext comp = new MockContext("java:comp", mappings);
        assertEquals("2", comp.lookup("p/r"));
        assertEquals(set(new String[] {"java:comp/p/q", "java:comp/p/r", "java:comp/s"}),
                new HashSet(comp.getAllNames()));
        // An Integer key is neither a string nor a CompositeName, so the constructor throws
        // IllegalArgumentException.
        mappings.put(Integer.valueOf(1), "4");
        try {
            new MockContext("", mappings);
            fail("accepted a key that is no name");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void environment() throws NamingException {
        InitialContext ic = new InitialContext();
        // There is no earlier value, so addToEnvironment returns null. The entry can then be read
        // through lookup.
        assertNull(ic.addToEnvironment("user", "ann"));
        assertEquals("ann", ic.lookup("user"));
        Hashtable env = ic.getEnvironment();
        assertEquals("ann", env.get("user"));
        // getEnvironment hands out a copy, so a change to it does not reach the context.
        env.put("other", "x");
        assertFalse(ic.getEnvironment().containsKey("other"));
        // Removing the entry returns the old value, but the next assert shows that lookup still
        // resolves the name.
        assertEquals("ann", ic.removeFromEnvironment("user"));
        assertFalse(ic.getEnvironment().containsKey("user"));
        assertEquals("ann", ic.lookup("user"));

        // Setting this key to TRUE clears the shared tree, so a fresh InitialContext no longer
        // finds user.
        ic.addToEnvironment("lanvotro$clear$context", Boolean.TRUE);
        assertNotBound(new InitialContext(), "user", "Name [user] is not bound");
    }

    @Test
    public void factoryNamedInEnvironment() throws NamingException {
        MockContext.bindAll("jdbc/db", "ds");
        Hashtable env = new Hashtable();
        // Naming the factory explicitly resolves the same tree as the default InitialContext.
        env.put(Context.INITIAL_CONTEXT_FACTORY, MockInitialContextFactory.class.getName());
        assertEquals("ds", new InitialContext(env).lookup("jdbc/db"));
        // The factory returns the same context whether or not an environment is passed.
        assertSame(new MockInitialContextFactory().getInitialContext(env),
                new MockInitialContextFactory().getInitialContext(null));
    }

    @Test
    public void namingErrors() throws NamingException {
        MockContext.bindAll("a/b/c", Integer.valueOf(42));
        Context ab = (Context) new InitialContext().lookup("a/b");
        // Error messages give the full name from the root, a/b/leaf, even though the bind used the
        // relative name leaf.
        ab.bind("leaf", "v");
        try {
            ab.bind("leaf", "w");
            fail("bound twice");
        } catch (NameAlreadyBoundException e) {
            assertEquals("Name [a/b/leaf] already bound", e.getMessage());
        }
        assertNotBound(ab, "x", "Name [a/b/x] is not bound");
        try {
            // leaf is bound to a String, so resolving a name beneath it throws NotContextException
            // rather than NameNotFoundException.
            ab.lookup("leaf/y");
            fail("looked up through a non-context");
        } catch (NotContextException e) {
            assertEquals("[a/b/leaf] is not bound to a naming Context object", e.getMessage());
        }
        try {
            ab.list("leaf");
            fail("listed a non-context");
        } catch (NotContextException expected) {
        }
        // Both the empty name and a name with an empty component are refused by bind.
        String[] invalid = {"", "a//b"};
        for (int i = 0; i < invalid.length; i++) {
            try {
                new InitialContext().bind(invalid[i], "v");
                fail("bound the invalid name [" + invalid[i] + "]");
            } catch (InvalidNameException expected) {
            }
        }
        try {
            // a/b is a context, and bindAll refuses to overwrite a context with a plain value.
            MockContext.bindAll("a/b", "x");
            fail("replaced a context");
        } catch (NamingException e) {
            assertEquals("Cannot replace context at [a/b] with [x].", e.getMessage());
        }
        try {
            // c holds the Integer 42, so creating d beneath it fails at c, the first component
            // that cannot hold children.
            MockContext.bindAll("a/b/c/d", "x");
            fail("bound under a non-context");
        } catch (NameAlreadyBoundException e) {
            assertEquals("Name [a/b/c] already bound", e.getMessage());
        }

        // ab holds exactly c and leaf, so two calls to next drain the list and a third throws
        // NoSuchElementException.
        NamingEnumeration list = ab.list("");
        list.next();
        list.next();
        try {
            list.next();
            fail("read past the end");
        } catch (NoSuchElementException expected) {
        }
        // After close, even hasMore throws NamingException.
        list.close();
        try {
            list.hasMore();
            fail("read a closed enumeration");
        } catch (NamingException expected) {
        }
    }

    /**
     * Checks both the exception type and its exact message, which names the full path.
     */
    private static void assertNotBound(Context ctx, String name, String message) throws NamingException {
        try {
            ctx.lookup(name);
            fail(name + " is bound");
        } catch (NameNotFoundException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static Set set(String[] names) {
        return new HashSet(Arrays.asList(names));
    }
}
