package org.lanvotro.mock.ejb;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import org.lanvotro.mock.util.MultiMap;

/**
 * This class mocks the behavior of a javax.ejb.SessionContext
 * 
 * 
 */
public class MockSessionContext implements SessionContext {
    /**
     * Collaborators below are null until set and are returned exactly as stored; the getters never
     * throw IllegalStateException.
     */
    private EJBLocalObject ejbLocalObject;

    private EJBObject ejbObject;

    private MessageContext messageContext;

    private Identity callerId;

    private Principal callerPrincipal;

    private EJBHome ejbHome;

    private EJBLocalHome ejbLocalHome;

    private TimerService timeService;

    private UserTransaction userTransaction;

    private boolean rollbackOnly;

    /**
     * The environment
     */
    private Properties environment = new Properties();

    /**
     * Maps a principal name to the role names it holds; one name may carry several roles.
     */
    private MultiMap roles = new MultiMap();

    /**
     * @see javax.ejb.EJBContext#getEJBLocalObject()
     */
    public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
        return ejbLocalObject;
    }

    /**
     * @see javax.ejb.EJBContext#getEJBObject()
     */
    public EJBObject getEJBObject() throws IllegalStateException {
        return ejbObject;
    }

    /**
     * @see javax.xml.rpc.server.ServiceLifecycle#getMessageContext()
     */
    public MessageContext getMessageContext() throws IllegalStateException {
        return messageContext;
    }

    /**
     * @see javax.ejb.EJBContext#getCallerIdentity()
     */
    public Identity getCallerIdentity() {
        return callerId;
    }

    /**
     * @see javax.ejb.EJBContext#getCallerPrincipal()
     */
    public Principal getCallerPrincipal() {
        return callerPrincipal;
    }

    /**
     * @see javax.ejb.EJBContext#getEJBHome()
     */
    public EJBHome getEJBHome() {
        return ejbHome;
    }

    /**
     * @see javax.ejb.EJBContext#getEJBLocalHome()
     */
    public EJBLocalHome getEJBLocalHome() {
        return ejbLocalHome;
    }

    /**
     * @see javax.ejb.EJBContext#getEnvironment()
     */
    public Properties getEnvironment() {
        // Returns the live Properties, so changes made through it show up in later calls alongside
        // putEnvironment entries.
        return environment;
    }

    /**
     * @see javax.ejb.EJBContext#getRollbackOnly()
     */
    public boolean getRollbackOnly() throws IllegalStateException {
        return rollbackOnly;
    }

    /**
     * @see javax.ejb.EJBContext#getTimerService()
     */
    public TimerService getTimerService() throws IllegalStateException {
        return timeService;
    }

    /**
     * @see javax.ejb.EJBContext#getUserTransaction()
     */
    public UserTransaction getUserTransaction() throws IllegalStateException {
        return userTransaction;
    }

    /**
     * @see javax.ejb.EJBContext#isCallerInRole(java.lang.String)
     */
    public boolean isCallerInRole(String roleName) {
        // With no caller principal this always answers false, whatever roles were registered.
        Principal principal = getCallerPrincipal();
        if (principal != null) {
            // Roles are matched by principal name, not by the Principal object, so any Principal
            // with the same name passed to setRole counts here.
            return roles.containsValue(principal.getName(), roleName);
        }
        return false;
    }

    /**
     * @see javax.ejb.EJBContext#isCallerInRole(java.security.Identity)
     */
    public boolean isCallerInRole(Identity identity) {
        // Always false; roles registered through setRole are not consulted for an Identity.
        return false;
    }

    /**
     * Sets the rollbackOnly indicator to true
     * 
     * @see javax.ejb.EJBContext#setRollbackOnly()
     */
    public void setRollbackOnly() throws IllegalStateException {
        // Nothing in this class clears the flag, so once set it stays true for the life of this
        // instance.
        rollbackOnly = true;
    }

    /**
     * @param ejbHome
     *            The home to set.
     */
    public void setEJBHome(EJBHome ejbHome) {
        this.ejbHome = ejbHome;
    }

    /**
     * @param ejbLocalHome
     *            The localHome to set.
     */
    public void setEJBLocalHome(EJBLocalHome ejbLocalHome) {
        this.ejbLocalHome = ejbLocalHome;
    }

    /**
     * @param localObject
     *            The localObject to set.
     */
    public void setEJBLocalObject(EJBLocalObject localObject) {
        this.ejbLocalObject = localObject;
    }

    /**
     * @param object
     *            The object to set.
     */
    public void setEJBObject(EJBObject object) {
        this.ejbObject = object;
    }

    /**
     * @return Returns the timeService.
     */
    public TimerService getTimeService() {
        // Reads the same field as getTimerService; setTimeService fills both.
        return timeService;
    }

    /**
     * @param timeService
     *            The timeService to set.
     */
    public void setTimeService(TimerService timeService) {
        this.timeService = timeService;
    }

    /**
     * Adds to the environment
     * 
     * @param key -
     *            the environment key
     * @param value -
     *            the environment value
     */
    public void putEnvironment(String key, Object value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException.
        environment.put(key, value);
    }

    /**
     * @param messageContext
     *            The messageContext to set.
     */
    public void setMessageContext(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    /**
     * @param userTransaction
     *            The userTransaction to set.
     */
    public void setUserTransaction(UserTransaction userTransaction) {
        this.userTransaction = userTransaction;
    }

    /**
     * @param callerPrincipal
     *            The callerPrincipal to set.
     */
    public void setCallerPrincipal(Principal callerPrincipal) {
        this.callerPrincipal = callerPrincipal;
    }

    /**
     * @param callerId
     *            The callerId to set.
     */
    public void setCallerIdentity(Identity callerId) {
        this.callerId = callerId;
    }

    public void setRole(Principal user, String roleName) {
        // user must not be null. Only its name at this moment is stored.
        roles.add(user.getName(), roleName);
    }
}
