/*
 * Provides a settable EntityContext for tests: each getter returns whatever the matching setter
 * stored, and no getter checks the bean's state or throws. Only the caller principal, the role
 * table and the environment drive any logic, in isCallerInRole and getEnvironment. The mock EJB
 * classes fill in the home or local home when they create the context, and EJBProxy stores the
 * component proxy before calling setEntityContext.
 */
package org.lanvotro.mock.ejb;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

import org.lanvotro.mock.util.MultiMap;

public class MockEntityContext implements EntityContext {
	
	private EJBLocalObject ejbLocalObject;
	private EJBObject ejbObject;
	/**
	 * Stays null until setPrimaryKey is called; nothing here derives it from the bean.
	 */
	private Object primaryKey;
	private Identity callerIdentity;
	private Principal callerPrincipal;
	private EJBHome ejbHome;
	private EJBLocalHome ejbLocalHome;
	private TimerService timerService;
	private UserTransaction userTransaction;
	
	/**
	 * Only ever set to true; no method here clears it once setRollbackOnly has run.
	 */
	private boolean rollBackOnly;
	private Properties environment = new Properties();
	/**
	 * Maps a principal name to its roles, filled through setRole and read by isCallerInRole.
	 */
	private MultiMap roles = new MultiMap();

	public MockEntityContext() {
		super();
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EntityContext#getEJBLocalObject()
	 */
	public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
		return ejbLocalObject;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EntityContext#getEJBObject()
	 */
	public EJBObject getEJBObject() throws IllegalStateException {
		return ejbObject;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EntityContext#getPrimaryKey()
	 */
	public Object getPrimaryKey() throws IllegalStateException {
		return primaryKey;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getCallerIdentity()
	 * @deprecated
	 */
	public Identity getCallerIdentity() {
		return callerIdentity;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getCallerPrincipal()
	 */
	public Principal getCallerPrincipal() {
		return callerPrincipal;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getEJBHome()
	 */
	public EJBHome getEJBHome() {
		return ejbHome;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getEJBLocalHome()
	 */
	public EJBLocalHome getEJBLocalHome() {
		return ejbLocalHome;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getEnvironment()
	 */
	public Properties getEnvironment() {
		// Returns the live Properties, so entries added later through putEnvironment are visible
		// to holders of this object.
		return environment;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getRollbackOnly()
	 */
	public boolean getRollbackOnly() throws IllegalStateException {
		return rollBackOnly;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getTimerService()
	 */
	public TimerService getTimerService() throws IllegalStateException {
		return timerService;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#getUserTransaction()
	 */
	public UserTransaction getUserTransaction() throws IllegalStateException {
		return userTransaction;
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#isCallerInRole(java.lang.String)
	 */
    public boolean isCallerInRole(String role) {
        Principal p = this.getCallerPrincipal();
        // Without a principal no role is granted; with one, the check is by name, so a role set
        // for one principal also holds for another of the same name.
        if (p != null)
        	return roles.containsValue(p.getName(), role);
        else
        	return false;
    }

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#isCallerInRole(java.security.Identity)
	 * @deprecated
	 */
    public boolean isCallerInRole(Identity identity) {
        // Deprecated identity-based checks always answer false, whatever roles were set.
        return false;
    }

	/* (non-Javadoc)
	 * @see javax.ejb.EJBContext#setRollbackOnly()
	 */
	public void setRollbackOnly() throws IllegalStateException {
		this.rollBackOnly = true;
	}

	public void setEJBHome(EJBHome ejbHome) {
		this.ejbHome = ejbHome;
	}

	public void setEJBLocalHome(EJBLocalHome ejbLocalHome) {
		this.ejbLocalHome = ejbLocalHome;
	}

	public void setEJBLocalObject(EJBLocalObject ejbLocalObject) {
		this.ejbLocalObject = ejbLocalObject;
	}

	/**
	 * Set by EJBProxy.setContext for remote beans, before setEntityContext is invoked on the bean.
	 */
	public void setEJBObject(EJBObject ejbObject) {
		this.ejbObject = ejbObject;
	}

	public void setCallerIdentity(Identity callerIdentity) {
		this.callerIdentity = callerIdentity;
	}

	public void setCallerPrincipal(Principal callerPrincipal) {
		this.callerPrincipal = callerPrincipal;
	}

    /** Causes the specified role to be valid for the specified principal */
    public void setRole(Principal p, String role) {
        // Keyed on p.getName(), so p must not be null here.
        this.roles.add(p.getName(), role);
    }
    
	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setTimerService(TimerService timerService) {
		this.timerService = timerService;
	}

	public void setUserTransaction(UserTransaction tx) {
		this.userTransaction = tx;
	}

	public void putEnvironment(String name, String value) {
		this.environment.put(name, value);
	}
}
