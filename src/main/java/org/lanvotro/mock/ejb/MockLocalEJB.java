package org.lanvotro.mock.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.naming.NamingException;

import org.lanvotro.mock.naming.MockContext;

/**
 * Associates a mock <code>EJBLocalHome</code> with a certain implementation. The mock
 * <code>EJBLocalHome</code> can then be used to register with JNDI.
 */
@SuppressWarnings("all")
public class MockLocalEJB extends MockEJBBase {

    /** mock home object */
    private EJBLocalHome homeObj;

    /**
     * Constructs a mock EJB instance which can be used register a mock
     * {@link javax.ejb.EJBLocalHome} with JNDI (via {@link #setEJBName(String)}).
     * 
     * @param home The {@link javax.ejb.EJBLocalHome} class you want to mock.
     * @param remoteOrLocal The {@link javax.ejb.EJBLocalObject} you want to mock.
     * @param impl The bean implementation class.
     */
    public MockLocalEJB(Class home, Class remoteOrLocal,
        Class impl) {
        // The overridden checks run inside this call, before homeObj is initialised.
        super(home, remoteOrLocal, impl);
    }

    public EJBLocalHome getLocalHome() {
        // Cached so the JNDI binding and every context share one local home.
        if (this.homeObj == null)
            this.homeObj = (EJBLocalHome) HomeProxy.createHomeObject(this);
        return this.homeObj;
    }

    /**
     * Ensures that the {@link #homeInterface} is indeed a {@link EJBLocalHome}.
     * @throws IllegalArgumentException if any of the checks fail.
     */
    protected void checkHome() throws IllegalArgumentException {
        // Local homes must extend EJBLocalHome; a remote home is rejected here.
        if (EJBLocalHome.class.isAssignableFrom(this.homeInterface) == false)
            throw new IllegalArgumentException(Messages.format(Messages.NOT_A_HOME_INTERFACE,
                new String[]{ this.homeInterface.getName(),
                    EJBLocalHome.class.getName() }));
    }

    /**
     * Ensures that the {@link #remoteOrLocalInterface} interface is an {@link EJBLocalObject}.
     * @throws IllegalArgumentException if any of the checks fail.
     */
    protected void checkInterface() throws IllegalArgumentException {
        // Local component interfaces must extend EJBLocalObject, because setContext casts the
        // component proxy to EJBLocalObject when isLocal is true.
        if (EJBLocalObject.class.isAssignableFrom(this.remoteOrLocalInterface) == false)
            throw new IllegalArgumentException(Messages.format(Messages.NOT_A_EJB_INTERFACE,
                new String[]{ this.remoteOrLocalInterface.getName(),
                    EJBLocalObject.class.getName() }));
    }

    /**
     * Binds the {@link #getLocalHome()} object under the given name.
     * @param name The path to bind the local home to.
     * @throws NamingException
     */
    public void setEJBName(String name) throws NamingException {
        // Creates the local home if needed, then binds it.
        MockContext.bindAll(name, this.getLocalHome());
    }

    /** Creates the mock entity context for entity beans */
    protected MockEntityContext createEntityContext() {
        MockEntityContext entityContext = new MockEntityContext();
        // Local beans get only an EJBLocalHome; getEJBHome stays null.
        entityContext.setEJBLocalHome(this.getLocalHome());
        return entityContext;
    }

    /** Creates the mock session context for stateful/stateless session beans */
    protected MockSessionContext createSessionContext() {
        MockSessionContext sessionContext = new MockSessionContext();
        sessionContext.setEJBLocalHome(this.getLocalHome());
        return sessionContext;
    }

	/**
	 * Returns <code>true</code>;
	 */
	protected boolean isLocal() {
		// Selects the EJBLocalObject branch in the proxy's setContext.
		return true;
	}
	

}
