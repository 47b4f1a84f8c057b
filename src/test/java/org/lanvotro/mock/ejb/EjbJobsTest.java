/*
 * Drives the mock EJB containers the way an application's own tests would. Nested interfaces and
 * beans declare a remote session bean, a local session bean and an abstract CMP entity bean, and
 * each test builds a MockEJB or MockLocalEJB from a home interface, a component interface and a
 * bean class. Homes bound by EJB name are fetched through new InitialContext(), so naming state is
 * shared between tests and reset after each one. Other tests check what the beans read from their
 * contexts, stub subclasses of abstract classes, and which declarations and calls the mocks
 * refuse.
 */
package org.lanvotro.mock.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Test;
import org.lanvotro.mock.naming.MockContext;
import org.lanvotro.mock.util.StubClassLoader;

/**
 * The EJB jobs, with beans and interfaces as an application under test declares them.
 */
public class EjbJobsTest {

    /**
     * There are three create overloads against one ejbCreate(String) in GreeterBean. That lets
     * missingBeanMethods see what happens when no ejbCreate() or ejbCreate(int) exists.
     */
    public interface GreeterHome extends EJBHome {
        Greeter create(String name) throws CreateException, RemoteException;

        Greeter create() throws CreateException, RemoteException;

        Greeter create(int times) throws CreateException, RemoteException;
    }

    public interface Greeter extends EJBObject {
        String greet() throws RemoteException;

        /**
         * homeSeen and objectSeen return what the bean's own context reports, so the tests can
         * compare them with the proxies the client holds.
         */
        EJBHome homeSeen() throws RemoteException;

        EJBObject objectSeen() throws RemoteException;

        boolean isCaller(String role) throws RemoteException;

        void giveUp() throws RemoteException;

        /**
         * GreeterBean has no method of this name, so calling it shows how the mock handles an
         * interface method the bean lacks.
         */
        void missing() throws RemoteException;
    }

    /** Reads its greeting from the environment of its context in ejbCreate. */
    public static class GreeterBean implements SessionBean {
        /**
         * ejbCreate reads the environment through this field. A context must therefore be set
         * before ejbCreate runs, or that line fails on null.
         */
        private SessionContext ctx;
        private String greeting;
        private String name;

        public void setSessionContext(SessionContext ctx) {
            this.ctx = ctx;
        }

        public void ejbCreate(String name) {
            // The greeting is copied once, at creation, so a greeting put into the context later
            // is not seen by this instance. If none was put, greet returns the text null, a comma
            // and the name, because string concatenation writes a null as null.
            this.greeting = ctx.getEnvironment().getProperty("greeting");
            this.name = name;
        }

        public String greet() {
            return greeting + ", " + name;
        }

        public EJBHome homeSeen() {
            return ctx.getEJBHome();
        }

        public EJBObject objectSeen() {
            return ctx.getEJBObject();
        }

        public boolean isCaller(String role) {
            return ctx.isCallerInRole(role);
        }

        /**
         * Marks the transaction for rollback through the context. contextsAsTheBeanReadsThem then
         * reads the flag back with getRollbackOnly.
         */
        public void giveUp() {
            ctx.setRollbackOnly();
        }

        public void ejbRemove() {
        }

        public void ejbActivate() {
        }

        public void ejbPassivate() {
        }
    }

    /**
     * A local home: it extends EJBLocalHome and its create declares no RemoteException.
     * badDeclarations pairs it with remote types to check that the mismatch is refused.
     */
    public interface CounterHome extends EJBLocalHome {
        Counter create(int start) throws CreateException;
    }

    public interface Counter extends EJBLocalObject {
        int next();

        EJBLocalHome homeSeen();

        EJBLocalObject objectSeen();
    }

    public static class CounterBean implements SessionBean {
        private SessionContext ctx;
        /**
         * The count lives in the bean instance. The two next calls in localSessionBean return 42
         * and then 43, which shows that one instance stays behind a Counter.
         */
        private int count;

        public void setSessionContext(SessionContext ctx) {
            this.ctx = ctx;
        }

        public void ejbCreate(int start) {
            this.count = start;
        }

        /**
         * The increment happens before the return. Created with 41, the first next returns 42 and
         * the second returns 43.
         */
        public int next() {
            return ++count;
        }

        public EJBLocalHome homeSeen() {
            return ctx.getEJBLocalHome();
        }

        public EJBLocalObject objectSeen() {
            return ctx.getEJBLocalObject();
        }

        public void ejbRemove() {
        }

        public void ejbActivate() {
        }

        public void ejbPassivate() {
        }
    }

    /**
     * This class is abstract only so that badDeclarations can check that an abstract session bean
     * class is refused, unlike the abstract entity bean ItemBean.
     */
    public abstract static class AbstractCounterBean extends CounterBean {
    }

    public interface ItemHome extends EJBLocalHome {
        Item create(String name) throws CreateException;
    }

    public interface Item extends EJBLocalObject {
        String getName();

        int getQty();

        void setQty(int qty);

        boolean isActive();

        EJBLocalHome homeSeen();

        boolean isCaller(String role);
    }

    /** A CMP bean: its accessors are left to the container. */
    public abstract static class ItemBean implements EntityBean {
        private EntityContext ctx;

        public abstract String getName();

        public abstract void setName(String name);

        public abstract int getQty();

        public abstract void setQty(int qty);

        public abstract boolean isActive();

        public abstract void setActive(boolean active);

        /**
         * Returns null, as a CMP ejbCreate does under the EJB specification; only the name is set
         * here.
         */
        public String ejbCreate(String name) {
            setName(name);
            return null;
        }

        /**
         * Runs after ejbCreate in the EJB lifecycle. abstractEntityBean expects isActive to be
         * true right after create, so the mock has to call it.
         */
        public void ejbPostCreate(String name) {
            setActive(true);
        }

        public EJBLocalHome homeSeen() {
            return ctx.getEJBLocalHome();
        }

        public boolean isCaller(String role) {
            return ctx.isCallerInRole(role);
        }

        public void setEntityContext(EntityContext ctx) {
            this.ctx = ctx;
        }

        public void unsetEntityContext() {
        }

        public void ejbRemove() {
        }

        public void ejbActivate() {
        }

        public void ejbPassivate() {
        }

        public void ejbLoad() {
        }

        public void ejbStore() {
        }
    }

    /** Leaves its colour, and the order of Comparable, to its subclasses. */
    public abstract static class Figure implements Comparable {
        public abstract String getColour();

        public abstract void setColour(String colour);
    }

    /**
     * Mixes several kinds of member: abstract accessors of several types, an abstract method that
     * is no accessor (area), protected accessors and a concrete method. stubSubClass checks what
     * StubClassLoader supplies for each.
     */
    public abstract static class Shape extends Figure {
        public abstract String getName();

        public abstract void setName(String name);

        public abstract long getSize();

        public abstract void setSize(long size);

        public abstract boolean isFilled();

        public abstract void setFilled(boolean filled);

        public abstract double area();

        protected abstract int getCorners();

        protected abstract void setCorners(int corners);

        /**
         * Calls the stubbed area. stubSubClass expects square:0.0, so the stub's area returns 0.0.
         */
        public String describe() {
            return getName() + ":" + area();
        }
    }

    /**
     * Each call returns a new object whose only behaviour is getName; it overrides neither equals
     * nor hashCode.
     */
    private static Principal principal(final String name) {
        return new Principal() {
            public String getName() {
                return name;
            }
        };
    }

    /**
     * setEJBName binds homes into the naming tree that every new InitialContext() sees. Resetting
     * it keeps one test's bindings out of the next.
     */
    @After
    public void tearDown() {
        MockContext.reset();
    }

    @Test
    public void remoteSessionBean() throws Exception {
        MockEJB ejb = new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class);
        // The environment is set before create, because GreeterBean.ejbCreate reads the greeting
        // at that point.
        ejb.getSessionContext().putEnvironment("greeting", "Hello");
        // Binds the home under this name. The lookup below returns that same home, as the
        // assertSame on homeSeen confirms.
        ejb.setEJBName("ejb/Greeter");
        GreeterHome home = (GreeterHome) new InitialContext().lookup("ejb/Greeter");
        Greeter greeter = home.create("Ann");
        assertEquals("Hello, Ann", greeter.greet());
        // The context the bean received hands out the very home and object proxies that the client
        // holds.
        assertSame(home, greeter.homeSeen());
        assertSame(greeter, greeter.objectSeen());
    }

    @Test
    public void localSessionBean() throws Exception {
        MockLocalEJB ejb = new MockLocalEJB(CounterHome.class, Counter.class, CounterBean.class);
        ejb.setEJBName("local/Counter");
        CounterHome home = (CounterHome) new InitialContext().lookup("local/Counter");
        Counter counter = home.create(41);
        assertEquals(42, counter.next());
        assertEquals(43, counter.next());
        assertSame(home, counter.homeSeen());
        assertSame(counter, counter.objectSeen());
    }

    @Test
    public void abstractEntityBean() throws Exception {
        // The mock is expected to accept this abstract entity bean and supply its CMP accessors.
        // setQty and getQty then round-trip a value, and getName returns the name stored in
        // ejbCreate.
        MockLocalEJB ejb = new MockLocalEJB(ItemHome.class, Item.class, ItemBean.class);
        ejb.setEJBName("local/Item");
        ItemHome home = (ItemHome) new InitialContext().lookup("local/Item");
        Item item = home.create("tea");
        item.setQty(3);
        assertEquals("tea", item.getName());
        assertEquals(3, item.getQty());
        assertTrue(item.isActive());
        assertSame(home, item.homeSeen());
    }

    @Test
    public void contextsAsTheBeanReadsThem() throws Exception {
        MockEJB ejb = new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class);
        MockSessionContext ctx = ejb.getSessionContext();
        // Put before create because ejbCreate copies the greeting only once. greet then joins Hi,
        // a comma and Bob.
        ctx.putEnvironment("greeting", "Hi");
        // getHome gives the home directly, without any naming lookup.
        Greeter greeter = ((GreeterHome) ejb.getHome()).create("Bob");
        assertEquals("Hi, Bob", greeter.greet());
        Principal ann = principal("ann");
        // A role given to a principal counts only while that principal is the caller. isCaller
        // stays false until setCallerPrincipal(ann).
        ctx.setRole(ann, "admin");
        assertFalse(greeter.isCaller("admin"));
        ctx.setCallerPrincipal(ann);
        assertSame(ann, ctx.getCallerPrincipal());
        assertTrue(greeter.isCaller("admin"));
        assertFalse(greeter.isCaller("guest"));
        // A different principal named bob, which has no roles, turns the admin check false again.
        ctx.setCallerPrincipal(principal("bob"));
        assertFalse(greeter.isCaller("admin"));
        assertFalse(ctx.getRollbackOnly());
        // giveUp calls setRollbackOnly on the bean's context, which is the same MockSessionContext
        // object the test reads here.
        greeter.giveUp();
        assertTrue(ctx.getRollbackOnly());

        MockLocalEJB items = new MockLocalEJB(ItemHome.class, Item.class, ItemBean.class);
        MockEntityContext entityCtx = items.getEntityContext();
        // Caller and role are set before create. The entity context then answers isCallerInRole
        // true for clerk and false for admin.
        entityCtx.setCallerPrincipal(ann);
        entityCtx.setRole(ann, "clerk");
        Item item = ((ItemHome) items.getLocalHome()).create("tea");
        assertTrue(item.isCaller("clerk"));
        assertFalse(item.isCaller("admin"));
    }

    @Test
    public void stubSubClass() throws Exception {
        // Builds a concrete subclass whose abstract getters return what the matching setters
        // stored.
        Class stub = StubClassLoader.createSubClass(Shape.class);
        Shape shape = (Shape) stub.newInstance();
        shape.setName("square");
        // 1L << 40 is 1099511627776, which is beyond int range, so the stub must keep the full
        // long value.
        shape.setSize(1L << 40);
        shape.setFilled(true);
        assertEquals("square", shape.getName());
        assertEquals(1L << 40, shape.getSize());
        assertTrue(shape.isFilled());
        assertEquals("square:0.0", shape.describe());
        // The protected accessors and the colour pair from Figure are stubbed too. These calls
        // compile because the test shares Shape's package.
        shape.setCorners(4);
        shape.setColour("red");
        assertEquals(4, shape.getCorners());
        assertEquals("red", shape.getColour());
        // compareTo, which Figure leaves abstract, is expected to return 0 when an object is
        // compared with itself.
        assertEquals(0, shape.compareTo(shape));
        // A second request for the same class yields the identical Class, so stubs are cached per
        // class.
        assertSame(stub, StubClassLoader.createSubClass(Shape.class));
    }

    @Test
    public void badDeclarations() {
        // Each row mismatches one part. The first is a local home with a remote interface and
        // bean, the second a remote home with a local interface, and the third a bean class that
        // is no bean.
        Class[][] bad = {
                {CounterHome.class, Greeter.class, GreeterBean.class},
                {GreeterHome.class, Counter.class, GreeterBean.class},
                {GreeterHome.class, Greeter.class, String.class}};
        for (int i = 0; i < bad.length; i++) {
            try {
                new MockEJB(bad[i][0], bad[i][1], bad[i][2]);
                fail("accepted " + bad[i][0].getName() + ", " + bad[i][1].getName() + ", " + bad[i][2].getName());
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A remote home with a local interface and bean is refused by MockLocalEJB as well.
            new MockLocalEJB(GreeterHome.class, Counter.class, CounterBean.class);
            fail("a remote home for a local bean");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new MockLocalEJB(CounterHome.class, Counter.class, AbstractCounterBean.class);
            fail("an abstract session bean");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void missingBeanMethods() throws Exception {
        GreeterHome home = (GreeterHome) new MockEJB(GreeterHome.class, Greeter.class, GreeterBean.class).getHome();
        // GreeterBean has no ejbCreate(), yet this create is expected to return an object.
        // create(int) below must instead fail with a CreateException whose message names
        // ejbCreate(int).
        Greeter greeter = home.create();
        assertNotNull(greeter);
        try {
            home.create(3);
            fail("created without ejbCreate(int)");
        } catch (CreateException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("ejbCreate(int)") >= 0);
        }
        try {
            // missing declares only RemoteException. The CreateException therefore arrives wrapped
            // in UndeclaredThrowableException, which is how a dynamic proxy reports a checked
            // exception the method does not declare.
            greeter.missing();
            fail("called a method the bean lacks");
        } catch (UndeclaredThrowableException e) {
            assertTrue(e.getCause() instanceof CreateException);
        }
        // The mock home returns no metadata.
        assertNull(home.getEJBMetaData());
    }
}
