package org.lanvotro.mock.ejb;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.NamingException;

import org.lanvotro.mock.naming.MockContext;

/**
 * Associates a mock <code>EJBHome</code> with a certain implementation. The mock
 * <code>EJBHome</code> can then be used to register with JNDI.
 */
@SuppressWarnings("all")
public class MockEJB extends MockEJBBase {

    /** mock home object */
    private EJBHome homeObj;

    /**
     * Constructs a mock EJB instance which can be used register a mock
     * {@link javax.ejb.EJBHome} with JNDI (via {@link #setEJBName(String)}).
     * 
     * @param home The {@link javax.ejb.EJBHome} class you want to mock.
     * @param remoteOrLocal The {@link javax.ejb.EJBObject} you want to mock.
     * @param impl The bean implementation class.
     */
    public MockEJB(Class home, Class remoteOrLocal,
        Class impl) {
        // The base constructor calls checkHome and checkInterface before this class's fields are
        // initialised, so those overrides may use only base-class fields.
        super(home, remoteOrLocal, impl);
    }

    public EJBHome getHome() {
        // Cached so the JNDI binding and every context share one home object.
        if (this.homeObj == null)
            this.homeObj = (EJBHome) HomeProxy.createHomeObject(this);
        return this.homeObj;
    }

    /**
     * Ensures that the {@link #homeInterface} is indeed a {@link EJBHome}.
     * @throws IllegalArgumentException if any of the checks fail.
     */
    protected void checkHome() throws IllegalArgumentException {
        // Remote homes must extend EJBHome; a local home is rejected here.
        if (EJBHome.class.isAssignableFrom(this.homeInterface) == false)
            throw new IllegalArgumentException(Messages.format(Messages.NOT_A_HOME_INTERFACE,
                new String[]{
                    this.homeInterface.getName(), EJBHome.class.getName() }));
    }

    /**
     * Ensures that the {@link #remoteOrLocalInterface} interface is an {@link EJBObject}.
     * @throws IllegalArgumentException if any of the checks fail.
     */
    protected void checkInterface() throws IllegalArgumentException {
        // Remote component interfaces must extend EJBObject, because setContext casts the
        // component proxy to EJBObject when isLocal is false.
        if (EJBObject.class.isAssignableFrom(this.remoteOrLocalInterface) == false)
            throw new IllegalArgumentException(Messages.format(Messages.NOT_A_EJB_INTERFACE,
                new String[]{this.remoteOrLocalInterface.getName(),
                    EJBObject.class.getName() }));
    }

    /**
     * Binds the {@link #getHome()} object under the given name.
     * @param name The name to bind the home to.
     * @throws NamingException
     */
    public void setEJBName(String name) throws NamingException {
        // Creates the home if needed, then binds it.
        MockContext.bindAll(name, this.getHome());
    }

    /** Creates the mock entity context for entity beans */
    protected MockEntityContext createEntityContext() {
        MockEntityContext entityContext = new MockEntityContext();
        // Remote beans get only an EJBHome; getEJBLocalHome stays null.
        entityContext.setEJBHome(this.getHome());
        return entityContext;
    }

    /** Creates the mock session context for stateful/stateless session beans */
    protected MockSessionContext createSessionContext() {
        MockSessionContext sessionContext = new MockSessionContext();
        sessionContext.setEJBHome(this.getHome());
        return sessionContext;
    }

	/**
	 * Returns <code>false</code>;
	 */
    protected boolean isLocal() {
        // Selects the EJBObject branch in the proxy's setContext.
        return false;
    }

}
