package org.lanvotro.mock.ejb;

import java.lang.reflect.Modifier;

import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.SessionBean;
import javax.naming.NamingException;

import org.lanvotro.mock.util.StubClassLoader;

/**
 * Base ejb mock for session and entity beans.
 */
@SuppressWarnings("all")
public abstract class MockEJBBase {

	// The mocked home and component interfaces.
	protected final Class homeInterface;
	protected final Class remoteOrLocalInterface;
	/** The bean provider's implementation. */
	protected final Class beanImpl;
	/** Whether the bean provider's implementation is abstract. */
	protected final boolean isImplAbstract;

	/** The session context for session beans. */
	private MockSessionContext sessionContext;
	/** The entity context for entity beans. */
	private MockEntityContext entityContext;

	/**
	 * Whether {@link #beanImpl} is a {@link SessionBean}.
	 */
	private final boolean isSessionBean;
	/**
	 * Whether {@link #beanImpl} is an {@link EntityBean}.
	 */
	private final boolean isEntityBean;

	/**
	 * Constructs a mock EJB instance which can be used to register a mock
	 * {@link javax.ejb.EJBHome} with JNDI (via {@link #setEJBName(String)}).
	 * 
	 * @param home The {@link javax.ejb.EJBHome} interface to be mocked.
	 * @param remoteOrLocal The {@link javax.ejb.EJBObject} interface to be
	 *        mocked.
	 * @param impl The bean provider's implementation.
	 */
	protected MockEJBBase(Class home, Class remoteOrLocal, Class impl) {
		// The fields are assigned before the checks run, because the subclass checks read them.
		this.homeInterface = home;
		this.remoteOrLocalInterface = remoteOrLocal;
		this.beanImpl = impl;
		// Overridable calls from the constructor: any failure aborts construction with
		// IllegalArgumentException.
		this.checkHome();
		this.checkInterface();
		this.isSessionBean = SessionBean.class.isAssignableFrom(impl);
		this.isEntityBean = EntityBean.class.isAssignableFrom(impl);
		// Abstract entity beans are allowed and instantiated through a generated subclass;
		// abstract session beans are rejected below.
		this.isImplAbstract = Modifier.isAbstract(this.beanImpl.getModifiers());
		if (this.isSessionBean == false && this.isEntityBean == false)
			throw new IllegalArgumentException(Messages.format(Messages.NOT_AN_EJB,
					impl.getName()));
		if (this.isSessionBean && this.isImplAbstract)
			throw new IllegalArgumentException(Messages.format(Messages.ABSTRACT_SESS_BEAN,
					impl.getName()));
	}

	protected abstract void checkHome() throws IllegalArgumentException;

	protected abstract void checkInterface() throws IllegalArgumentException;

	public abstract void setEJBName(String name) throws NamingException;

	public boolean isSessionBean() {
		return this.isSessionBean;
	}

	public boolean isEntityBean() {
		return this.isEntityBean;
	}

	/**
	 * Register a custom created bean that is returned when the bean is looked up.
	 * This method does nothing.
	 * @param bean
	 */
	public void registerCustomMockBean(Object bean) {
	}

	/**
	 * Register a custom created home that is returned when it is looked up.
	 * This method does nothing.
	 * @param home
	 */
	public void registerCustomMockHome(Object home) {
	}

	/**
	 * Creates a new implementation object for the bean implementation.
	 * Abstract implementations are instantiated through a generated subclass.
	 */
	protected EnterpriseBean newImplObj() {
		try {			
			Class c = this.beanImpl;
			// Only reached for abstract entity beans, given the constructor checks.
			if (this.isImplAbstract)
				c = StubClassLoader.createSubClass(this.beanImpl);
			// Needs a public no-arg constructor. Any failure here, subclass generation included,
			// becomes IllegalStateException with the cause attached.
			return (EnterpriseBean) c.newInstance();
		} catch (Exception e) {
			IllegalStateException ilx = new IllegalStateException(
					Messages.format(Messages.NEEDS_PUBLIC_CONS, new String[] {
							this.beanImpl.toString(), e.toString() }));
			ilx.initCause(e);
			throw ilx;
		}
	}

	/**
	 * Creates a new session context.
	 */
	protected abstract MockSessionContext createSessionContext();

	/**
	 * Creates a new entity context.
	 */
	protected abstract MockEntityContext createEntityContext();

	/**
	 * Whether this is a a local component interface vs a remote one.
	 */
	protected abstract boolean isLocal();

	/**
	 * Returns this mocks <code>SessionContext</code>.
	 * 
	 * @return SessionContext
	 */
	public MockSessionContext getSessionContext() {
		// Entity beans have no session context; a session bean passes this check.
		if (this.isEntityBean)
			throw new IllegalStateException(
					Messages.format(Messages.NOT_A_SESSION_BEAN, this.beanImpl));
		// Created once per mock and then shared by every bean instance its home creates.
		if (this.sessionContext == null)
			this.sessionContext = this.createSessionContext();
		return this.sessionContext;
	}

	/**
	 * Returns this mocks <code>EntityContext</code>.
	 */
	public MockEntityContext getEntityContext() {
		// Session beans have no entity context.
		if (this.isSessionBean)
			throw new IllegalStateException(
					Messages.format(Messages.NOT_AN_ENTITY_BEAN, this.beanImpl));
		if (this.entityContext == null)
			this.entityContext = this.createEntityContext();
		return this.entityContext;
	}

}
