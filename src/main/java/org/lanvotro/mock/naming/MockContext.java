package org.lanvotro.mock.naming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

/**
 * <p>
 * A <code>javax.naming.Context</code> implementation that is fully
 * platform-independent, making it easier to unit test implementation classes
 * that use JNDI. Simply call the
 * {@link #bindAll(String, Object) bindAll(String, Object)}
 * method at some stage in the unit test setup (or each test method) and follow
 * it up with a call to the {@link #reset()} method in the unit test teardown
 * method.
 * </p>
 * 
 * <p>
 * <b>Special instruction</b>: you can clear the context by adding to the environment
 * the key <b>lanvotro$clear$context</b> with any value.  This can be useful in <b>tearDown</b>
 * methods.  Unlike destroying subcontext recursively, this will clear not just the elements added
 * in the test but also any elements defined in your environment.
 * </p>
 * 
 *    <u>Example:</u>
 *    
 *    <p>
 *    
 *    &nbsp;&nbsp;&nbsp;&nbsp;MockContext.reset();<br>
 *    &nbsp;&nbsp;&nbsp;&nbsp;InitialContext ic = new InitialContext();<br>
 *    &nbsp;&nbsp;&nbsp;&nbsp;ic.addToEnvironment("result",<br>
 *    &nbsp;&nbsp;&nbsp;&nbsp;factory.createPasswordAuthentication(POSTGRES, EMPLOYEE_USER, EMPLOYEE_PWD));<br>
 *    
 *    &nbsp;&nbsp;&nbsp;&nbsp;// do some stuff ...<br>
 *    
 *    &nbsp;&nbsp;&nbsp;&nbsp;// cleanup the env of the context<br>
 *    
 *    &nbsp;&nbsp;&nbsp;&nbsp;ic.addToEnvironment("lanvotro$clear$context", Boolean.TRUE);<br>
 *    
 *    </p>
 */
public class MockContext implements Context {
    private HashMap map = new HashMap();

    /**
     * Environement list
     */
    private Hashtable env = new Hashtable();

    /** The name prefix. */
    private String prefix;

    // Makes every new InitialContext use MockInitialContextFactory; ignored if a builder is already installed.
    static {
        try {
            NamingManager.setInitialContextFactoryBuilder(new InitialContextFactoryBuilder() {
                public InitialContextFactory createInitialContextFactory(Hashtable environment)
                        throws NamingException {
                    // The environment is ignored; every InitialContext reaches the single static
                    // root held by MockInitialContextFactory.
                    return new MockInitialContextFactory();
                }
            });
        } catch (Throwable x) {
        }
    }

    /**
     * Constructor quivalent to <code>MockContext("")</code>.
     */
    public MockContext() throws NamingException {
        // The root prefix is "", so names built from the root carry no leading slash.
        this(ROOT_CONTEXT_PREFIX);
    }

    /**
     * Constructor equivalent to <code>MockContext(prefix, null)</code>.
     */
    public MockContext(String prefix) throws NamingException {
        this(prefix, null);
    }

    /**
     * Constructor that lets you create a <code>MockContext</code> containing
     * a set of mappings.
     * 
     * @param prefix
     *            the initial name prefix for this context. All binding and
     *            retrieving will be relatively to this prefix.
     * @param initialMappings
     *            (optional) initial mappings for this context. This map
     *            contains (name, object) and/or (compound name, object)
     *            mappings at creation time. <code>initialMappings</code> may be
     *            <code>null</code>.
     * 
     * @throws NamingException
     * @throws IllegalArgumentException
     *             if <code>initialMappings</code> contains binding keys
     *             that are neither instances of <code>String</code> or
     *             <code>Name</code>.
     */
    public MockContext(String prefix, HashMap initialMappings)
            throws NamingException {
        this.prefix = prefix;
        if (initialMappings != null) {
            // process initial mappings
            for (Iterator iter = initialMappings.keySet().iterator(); iter
                    .hasNext();) {
                Object obj = iter.next();
                Name name = null;
                if (obj instanceof String) {
                    name = new CompositeName((String) obj);
                } else if (obj instanceof Name) {
                    name = (Name) obj;
                } else {
                    throw new IllegalArgumentException(Messages
                            .format(Messages.JNDI_WRONG_NAME_TYPE));
                }
                // A key of "" parses to zero components, so the loop binds nothing for it.
                int n = name.size();
                Context ctx = this;
                for (int i = 0; i < n; i++) {
                    String nameComponent = name.get(i);
                    if (i == n - 1) {
                        // bind, not rebind: a String key and an equivalent Name key in the same
                        // map collide with NameAlreadyBoundException. Keys are processed in
                        // HashMap order, which is unspecified.
                        ctx.bind(nameComponent, initialMappings.get(obj));
                    } else {
                        try {
                            // Intermediate components reuse an already bound context, so keys
                            // "a/b" and "a/c" share subcontext "a".
                            ctx = ctx.createSubcontext(nameComponent);
                        } catch (NameAlreadyBoundException x) {
                            ctx = (Context) ctx.lookup(nameComponent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing; the context stays usable after this call.
     * 
     * @see javax.naming.Context#close()
     */
    public void close() throws NamingException {
    }

    /**
     * Returns a String identifying this context (for logging and debugging
     * purpose).
     */
    public String toString() {
        return new StringBuffer().append("Context(").append(prefix)
                .append(" size=").append(map.size()).append(")").toString();
    }

    /**
     * @see javax.naming.Context#getNameInNamespace()
     */
    public String getNameInNamespace() throws NamingException {
        // For a context made by createSubcontext this is its full slash-joined path, e.g. "a/b".
        return prefix;
    }

    /**
     * @see javax.naming.Context#destroySubcontext(java.lang.String)
     */
    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(new CompositeName(name));
    }

    /**
     * @see javax.naming.Context#unbind(java.lang.String)
     */
    public void unbind(String name) throws NamingException {
        unbind(new CompositeName(name));
    }

    /**
     * @see javax.naming.Context#getEnvironment()
     */
    public Hashtable getEnvironment() throws NamingException {
        // Returns a copy of the table, so callers cannot change env through it; the values
        // themselves are shared.
        Hashtable ret = new Hashtable();
        ret.putAll(env);
        return ret;
    }

    /**
     * Destroys a subcontext of the given context, given its name. This method
     * will first find the <code>Context</code> object that holds the last
     * component of <code>name</code>. Then, on that <code>Context</code> object, it
     * will invoke the
     * {@link javax.naming.Context#unbind(java.lang.String) unbind(String)}
     * method using the last (rightmost) component of <code>name</code> as a
     * parameter.
     * 
     * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
     */
    public void destroySubcontext(Name name) throws NamingException {
        // Unbinds whatever sits at the last component, Context or not, and does not require the
        // subcontext to be empty; anything bound inside it goes with it.
        checkName(name);
        Context leafContext = getLeafContext(name);
        leafContext.unbind(name.get(name.size() - 1));
    }

    /**
     * Unbinds (removes) a binding from the context.
     * 
     * @param name
     *            the binding's name, as a compound name.
     * 
     * @throws NamingException
     *             if <code>name</code> is wrong for this context.
     * @see javax.naming.Context#unbind(javax.naming.Name)
     */
    public void unbind(Name name) throws NamingException {
        checkName(name);
        int len = name.size();
        if (len > 1) {
            Context leafContext = getLeafContext(name);
            leafContext.unbind(name.get(len - 1));
        } else {
            // name.size() == 1
            map.remove(name.get(0));
        }
    }

    /**
     * Same as {@link #lookup(Name) lookup(new CompositeName(name))}
     * 
     * @see javax.naming.Context#lookup(java.lang.String)
     */
    public Object lookup(String name) throws NamingException {
        return lookup(new CompositeName(name));
    }

    /**
     * Same as {@link #lookup(Name) lookup(new CompositeName(name))}.
     * This implementation does not support symbolic links.
     * 
     * @see javax.naming.Context#lookupLink(java.lang.String)
     */
    public Object lookupLink(String name) throws NamingException {
        return lookup(new CompositeName(name));
    }

    /**
     * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        // Only env is touched; the copy that addToEnvironment put into map stays bound.
        return env.remove(propName);
    }

    /**
     * @see javax.naming.Context#bind(java.lang.String, java.lang.Object)
     */
    public void bind(String name, Object obj) throws NamingException {
        bind(new CompositeName(name), obj, false);
    }

    /**
     * @see javax.naming.Context#rebind(java.lang.String, java.lang.Object)
     */
    public void rebind(String name, Object obj) throws NamingException {
        rebind(new CompositeName(name), obj);
    }

    /**
     * Retrieves a named object. Unlike
     * {@link javax.naming.Context#lookup(java.lang.String) lookup(String)},
     * <code>name</code> may span several naming contexts: the method will
     * traverse contexts until reaching an atom <code>Name</code>, then
     * perform the lookup in the last context of context chain.
     * 
     * @see javax.naming.Context#lookup(javax.naming.Name)
     */
    public Object lookup(Name name) throws NamingException {
        int len = name.size();
        if (len > 1) {
            Context ctx = getLeafContext(name);
            return ctx.lookup(name.get(len - 1));
        }
        // The empty name names this context itself.
        if (len == 0) {
            return this;
        }
        // atom name
        Object object = map.get(name.get(0));
        // A name bound to null is reported as not bound. Example: prefix "a/b" and name "x" give
        // "Name [a/b/x] is not bound".
        if (object != null) {
            return object;
        }
        throw new NameNotFoundException(Messages.format(
                Messages.JNDI_NAME_NOT_BOUND,
                getFullContextName(prefix) + name));
    }

    private static String getFullContextName(String name) {
        // Root or null prefix yields "", so messages carry no leading slash; otherwise a separator
        // is added, e.g. "a" becomes "a/".
        return name == null || ROOT_CONTEXT_PREFIX.equals(name) ? ROOT_CONTEXT_PREFIX
                : name + '/';
    }

    /**
     * Retrieves a named object. This method never returns symbolic links. Every
     * returned object is the real object bound to <code>name</code>.
     * 
     * @see javax.naming.Context#lookupLink(javax.naming.Name)
     */
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    /**
     * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
     */
    public void bind(Name name, Object obj) throws NamingException {
        bind(name, obj, false);
    }

    /**
     * Routine that implements both bind and rebind.
     * 
     * @param name
     *            the fully qualified name
     * @param obj
     *            the object to bind to <code>name</code>.
     * @param overwrite
     *            <code>true</code> means this will behave as rebind
     *            (overwrite state of this context). <code>false</code> means
     *            this will behave as bind.
     * @throws NamingException
     *             if overwrite is <code>false</code> and the name is
     *             aleardy bound.
     */
    private void bind(Name name, Object obj, boolean overwrite)
            throws NamingException {
        checkName(name);
        int len = name.size();
        if (len > 1) {
            Context leafContext = getLeafContext(name);
            if (overwrite)
                leafContext.rebind(name.get(len - 1), obj);
            else
                leafContext.bind(name.get(len - 1), obj);

        } else {
            // name.size() == 1
            String key = name.get(0);
            // containsKey means a name bound to null still blocks bind, although lookup reports it
            // as not bound. Rebind skips the check and overwrites.
            if (overwrite || !map.containsKey(key))
                map.put(key, obj);
            else
                throw new NameAlreadyBoundException(Messages.format(
                        Messages.JNDI_NAME_ALREADY_BOUND,
                        getFullContextName(prefix) + name));
        }
    }

    /**
     * Check the consistency of the name.
     * 
     * @param name
     *            the name to check
     * @throws InvalidNameException
     *             if <code>name</code> is empty.
     */
    private void checkName(Name name) throws NamingException {
        // Only a name with no components is rejected here. Empty inner components are caught in
        // getLeafContext, and an empty last component is checked by neither.
        if (name.isEmpty())
            throw new InvalidNameException(Messages
                    .format(Messages.JNDI_EMPTY_NAME));
    }

    /**
     * Returns the context of the leaf element add returns it.
     * 
     * @param name
     *            the compound name
     * @return the context of the atom name.
     */
    private Context getLeafContext(Name name) throws NamingException {
        // Walks every component but the last, each of which must be non-empty and bound to a
        // Context. For "a/b/c" it looks up "a" then "b" and returns context b; "c" is left to the
        // caller. An unbound component fails in lookup with NameNotFoundException.
        Context ctx = this;
        int n = name.size() - 1; // iteration count
        for (int i = 0; i < n; i++) {
            String key = name.get(i);
            if (key.length() == 0) {
                throw new InvalidNameException(Messages
                        .format(Messages.JNDI_INVALID_EMPTY_NAME));
            }
            Object obj = ctx.lookup(key);
            if (obj instanceof Context) {
                ctx = (Context) obj;
                if (ctx == null) {
                    throw new NameNotFoundException(Messages
                            .format(Messages.JNDI_NAME_NOT_BOUND,
                                    getNameStrUpToIndex(name, i)));
                }
            } else {
                throw new NotContextException(Messages.format(Messages.JNDI_NOT_A_CONTEXT,
                        getNameStrUpToIndex(name, i)));
            }
        }
        return ctx;
    }

    private String getNameStrUpToIndex(Name name, int index) {
        // The full path, as in lookup's message: with the root prefix "" and name "a/b/c", index 1
        // gives "a/b"; with prefix "a/b" and name "leaf/y", index 0 gives "a/b/leaf".
        StringBuffer unboundName = new StringBuffer(getFullContextName(prefix));
        for (int j = 0; j <= index; j++) {
            unboundName.append(name.get(j));
            if (j < index) {
                unboundName.append('/');
            }
        }
        return unboundName.toString();
    }

    /**
     * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
     */
    public void rebind(Name name, Object obj) throws NamingException {
        bind(name, obj, true);
    }

    /**
     * Rebinds a new name.
     * 
     * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
     */
    public void rename(String oldName, String newName) throws NamingException {
        rename(new CompositeName(oldName), new CompositeName(newName));
    }

    /**
     * Binds, to the given name, a new <code>MockContext</code> object.
     * 
     * @see javax.naming.Context#createSubcontext(java.lang.String)
     */
    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(new CompositeName(name));
    }

    /**
     * Binds, to the given name, a new <code>MockContext</code> object.
     * 
     * @see javax.naming.Context#createSubcontext(javax.naming.Name)
     */
    public Context createSubcontext(Name name) throws NamingException {
        checkName(name);
        Context leaf = getLeafContext(name);
        String key = name.get(name.size() - 1);
        // The child's prefix is the leaf's full path plus the key: leaf "a" and key "b" give
        // "a/b"; at the root it is just "b".
        Context sub = new MockContext(getFullContextName(leaf
                .getNameInNamespace())
                + key);
        // bind, not rebind, so an existing name throws NameAlreadyBoundException. The constructor
        // relies on this to reuse existing subcontexts.
        leaf.bind(key, sub);
        return sub;
    }

    /**
     * Rebinds a new name.
     * 
     * @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name)
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        // The lookup comes first, so a missing oldName throws before anything is unbound. When
        // newName cannot be bound, the object goes back under oldName.
        Object obj = lookup(oldName);
        unbind(oldName);
        try {
            bind(newName, obj);
        } catch (NamingException e) {
            bind(oldName, obj);
            throw e;
        }
    }

    /**
     * @see javax.naming.Context#getNameParser(java.lang.String)
     */
    public NameParser getNameParser(String name) throws NamingException {
        // The name is ignored; every parser reads composite-name syntax.
        return new NameParserImpl();
    }

    /**
     * @see javax.naming.Context#getNameParser(javax.naming.Name)
     */
    public NameParser getNameParser(Name name) throws NamingException {
        return new NameParserImpl();
    }

    /**
     * Same as {@link #list(Name) list(new CompositeName(name))}.
     * 
     * @see javax.naming.Context#list(java.lang.String)
     */
    public NamingEnumeration list(String name) throws NamingException {
        return list(new CompositeName(name));
    }

    /**
     * Same as
     * {@link #listBindings(Name) listBindings(new CompositeName(name))}.
     * 
     * @see javax.naming.Context#listBindings(java.lang.String)
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(new CompositeName(name));
    }

    /**
     * Lists the bindings of the given <code>name</code> if that name is
     * bound to a naming <code>Context</code>. If <code>name</code> is
     * empty, lists the bindings for the current context. If <code>name</code>
     * is non-empty, looks up the object identified by <code>name</code>. If
     * that object is a naming <code>Context</code>, calls
     * {@link javax.naming.Context#list(javax.naming.Name) list(Name)} on that
     * <code>Context</code> object, with an empty name as a parameter.
     * 
     * @throws NotContextException
     *             if the object identified by <code>name</code> is not a
     *             naming Context object.
     * @see javax.naming.Context#list(javax.naming.Name)
     */
    public NamingEnumeration list(Name name) throws NamingException {
        if (!name.isEmpty()) {
            Object obj = lookup(name);
            if (obj instanceof Context)
                return ((Context) obj).list(new CompositeName());
            throw new NotContextException(Messages.format(Messages.JNDI_CANNOT_LIST_NON_CONTEXT));
        }
        // Snapshot of this map at call time, in HashMap order. Names bound to null are skipped
        // here, but listBindings includes them.
        Iterator it = map.keySet().iterator();
        NameClassPairEnumeration enumeration = new NameClassPairEnumeration();
        while (it.hasNext()) {
            String bName = (String) it.next();
            Object bObj = map.get(bName);
            if (bObj != null)
                enumeration.add(new NameClassPair(bName, bObj.getClass()
                        .getName()));
        }
        return enumeration;
    }

    /**
     * Lists the bindings of the given <code>name</code> if that name is
     * bound to a naming <code>Context</code>. If <code>name</code> is
     * empty, lists the bindings for the current context. If <code>name</code>
     * is non-empty, looks up the object identified by <code>name</code>. If
     * that object is a naming <code>Context</code>, calls
     * {@link javax.naming.Context#listBindings(javax.naming.Name)
     * listBindings(Name)} on that <code>Context</code> object, with an
     * empty name as a parameter.
     * 
     * @throws NotContextException
     *             if the object identified by <code>name</code> is not a
     *             naming Context object.
     * @see javax.naming.Context#listBindings(javax.naming.Name)
     */
    public NamingEnumeration listBindings(Name name) throws NamingException {
        if (!name.isEmpty()) {
            Object obj = lookup(name);
            if (obj instanceof Context) {
                return ((Context) obj).listBindings(new CompositeName());
            }
            throw new NotContextException(
                    "Cannot list a non-context object");
        }
        Iterator it = map.keySet().iterator();
        NameClassPairEnumeration enumeration = new NameClassPairEnumeration();
        while (it.hasNext()) {
            String bName = (String) it.next();
            Object bObj = map.get(bName);
            enumeration.add(new Binding(bName, bObj));
        }
        return enumeration;
    }

    /**
     * @see javax.naming.Context#addToEnvironment(java.lang.String,
     *      java.lang.Object)
     */
    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        
        // The clear key only drops the factory's shared root, so InitialContexts created later
        // start empty. This instance keeps its bindings and env, and propVal is neither stored nor
        // checked.
        if (CLEAR_CONTEXT_LANVOTRO_INST.equals(propName)) {
            reset();
            return null;
        }
        else {
            // prev comes from env only, so an earlier binding of the same name is never returned.
            // Hashtable.put rejects a null propVal with NullPointerException.
            Object prev = env.get(propName);
            env.put(propName, propVal);
            // The entry also becomes a binding, visible to lookup and list. It overwrites any
            // binding of that name without the NameAlreadyBound check bind applies.
            map.put(propName, propVal);
            return prev;
        }
    }

    /**
     * @see javax.naming.Context#composeName(java.lang.String, java.lang.String)
     */
    public String composeName(String name, String prefx)
            throws NamingException {
        // Plain join with no escaping: ("b", "a") gives "a/b", and an empty prefix gives "/b".
        return new StringBuffer().append(prefx).append('/').append(name)
                .toString();
    }

    /**
     * @see javax.naming.Context#composeName(javax.naming.Name, javax.naming.Name)
     */
    public Name composeName(Name name, Name prefx) throws NamingException {
        // prefx is re-parsed from its string form and name's components are appended, so prefix
        // "a" and name "b/c" give "a/b/c".
        CompositeName compositeName = new CompositeName(prefx.toString());
        compositeName.addAll(name);
        return compositeName;
    }

    /**
     * For debugging purpose, this method returns the full list of all atom
     * names (no constraint of context depth level).
     * 
     * @return the full list of all atom names bound to this context.
     * @throws NamingException
     *             for some reasons.
     */
    public List getAllNames() throws NamingException {
        ArrayList ret = new ArrayList();
        fillNames(prefix, this, ret);
        return ret;
    }

    /**
     * Only leaf bindings are reported, so an empty subcontext adds nothing. From the root, a→{b}
     * and c give "a/b" and "c", in unspecified order.
     */
    private void fillNames(String name, Object node, List l)
            throws NamingException {
        if (!(node instanceof Context)) {
            // at the end of a branch, simply add the name and return
            l.add(name);
            return;
        }
        // node is a context
        Context ctx = (Context) node;
        NamingEnumeration bindings = ctx.listBindings("");
        while (bindings.hasMore()) {
            Binding binding = (Binding) bindings.nextElement();
            String cname = binding.getName();
            // Keeps names under the "" root prefix free of a leading slash.
            cname = "".equals(name) ? cname : name + '/' + cname;
            fillNames(cname, binding.getObject(), l);
        }
    }

    /**
     * Our implementation of NamingEnumeration.
     */
    static class NameClassPairEnumeration implements NamingEnumeration {
        private boolean closed = false;

        private ArrayList list = new ArrayList();

        private int index = 0;

        /**
         * @see javax.naming.NamingEnumeration#close()
         */
        public void close() throws NamingException {
            // Clearing the list does not reset the enumeration; the closed flag makes every later
            // call throw.
            list.clear(); // release the backed list
            closed = true; // mark closed
        }

        /**
         * Checks if closed and can't be reused.
         * 
         * @throws NamingException
         *             if this enumeration is closed.
         */
        private void checkClose() throws NamingException {
            if (closed)
                throw new NamingException(Messages.format(Messages.JNDI_ENUMERATION_CLOSED));
        }

        /**
         * Add the given <code>pair</code> to the list of pairs this
         * enumeration will give access to.
         * 
         * @param pair
         *            the name class pair.
         */
        void add(NameClassPair pair) {
            list.add(pair);
        }

        /**
         * @see javax.naming.NamingEnumeration#hasMore()
         */
        public boolean hasMore() throws NamingException {
            checkClose();
            return index < list.size();
        }

        /**
         * @see javax.naming.NamingEnumeration#next()
         */
        public Object next() throws NamingException {
            checkClose();
            // Reading past the end throws the unchecked NoSuchElementException, not a
            // NamingException. index only moves forward, so the enumeration cannot be rewound.
            if (index >= list.size())
                throw new NoSuchElementException(Messages.format(Messages.JNDI_NO_MORE_ELEMENT));
            return list.get(index++);
        }

        /**
         * Same as {@link #hasMore()}, with a <code>NamingException</code>
         * wrapped in a <code>RuntimeException</code>.
         */
        public boolean hasMoreElements() {
            try {
                return hasMore();
            } catch (NamingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        /**
         * Same as {@link #next()}, with a <code>NamingException</code>
         * wrapped in a <code>RuntimeException</code>.
         */
        public Object nextElement() {
            try {
                return next();
            } catch (NamingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Name Parser implementation.
     */
    static class NameParserImpl implements NameParser {
        /**
         * @see javax.naming.NameParser#parse(java.lang.String)
         */
        public Name parse(String name) throws NamingException {
            return new CompositeName(name);
        }
    }

    private static final String ROOT_CONTEXT_PREFIX = "";
    /**
     * Matched exactly and case-sensitively against the property name.
     */
    private static final String CLEAR_CONTEXT_LANVOTRO_INST = "lanvotro$clear$context";

    /**
     * Sets up a mock Context for a test by binding an object to a value. That
     * is, you bind a specific object to a particular JNDI name.
     * 
     * @param nameString
     *            The name of the object to bind, compatible with a
     *            CompositeName and InitialContext.
     * @param value
     *            The object to bind into the Context
     * @throws NamingException
     *             In case of naming conflict
     */
    public static void bindAll(String nameString, Object value)
            throws NamingException {
        CompositeName name = new CompositeName(nameString);
        // Goes through InitialContext, so bindings land in the factory's shared root, not in any
        // particular MockContext.
        Context ctx = new InitialContext();
        int i;
        // Every component but the last must be a context or not bound yet; missing ones are
        // created. A non-context in the path fails with its prefix, e.g. "a/b".
        for (i = 0; i < name.size() - 1; i++) {
            String subname = name.get(i);
            try {
                Object obj = ctx.lookup(subname);
                if (obj instanceof Context)
                    ctx = (Context) obj;
                else
                    throw new NameAlreadyBoundException(Messages.format(Messages.JNDI_NAME_ALREADY_BOUND,
                            name.getPrefix(i + 1)));
            } catch (NameNotFoundException e) {
                // if the name is not found, we create a sub context
                ctx = ctx.createSubcontext(subname);
            }
        }
        String last = name.get(i);
        try {
            ctx.bind(last, value);
        } catch (NameAlreadyBoundException e) {
            Object obj = ctx.lookup(last);
            if (obj instanceof Context)
                throw new NamingException(Messages.format(Messages.CANNOT_REPLACE_CONTEXT, new String[] {
                    nameString,
                    value.toString() }));
            ctx.rebind(last, value);
        }
    }

    /**
     * Resets the initial context so that any Context captured in the code under
     * test isn't stale.
     */
    public static void reset() {
        // Contexts already obtained keep the old root; only InitialContexts created afterwards get
        // a fresh empty one.
        MockInitialContextFactory.reset();
    }
}
