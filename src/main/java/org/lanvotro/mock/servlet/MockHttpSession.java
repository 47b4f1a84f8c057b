package org.lanvotro.mock.servlet;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.lanvotro.mock.util.CollectionEnumeration;

/**
 * A mock HTTP session, kept in memory for the life of the test. The deprecated value methods use
 * the same map as the attribute methods.
 */
public class MockHttpSession implements HttpSession {
    private static int lastId = 0;

    private final String id = nextId();

    private final long creationTime = System.currentTimeMillis();

    private int maxInactiveInterval;

    private HashMap attributes = new HashMap();

    private ServletContext context;

    /**
     * @param context
     *            the servlet context this session belongs to.
     */
    public MockHttpSession(ServletContext context) {
        this.context = context;
    }

    private static synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /* @see javax.servlet.http.HttpSession#getCreationTime() */
    public long getCreationTime() {
        return creationTime;
    }

    /* @see javax.servlet.http.HttpSession#getId() */
    public String getId() {
        return id;
    }

    /**
     * No client comes back to a mock session, so its last access is its creation.
     * 
     * @see javax.servlet.http.HttpSession#getLastAccessedTime()
     */
    public long getLastAccessedTime() {
        return creationTime;
    }

    /* @see javax.servlet.http.HttpSession#getServletContext() */
    public ServletContext getServletContext() {
        return context;
    }

    /* @see javax.servlet.http.HttpSession#setMaxInactiveInterval(int) */
    public void setMaxInactiveInterval(int interval) {
        this.maxInactiveInterval = interval;
    }

    /* @see javax.servlet.http.HttpSession#getMaxInactiveInterval() */
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    /**
     * @deprecated
     * @see javax.servlet.http.HttpSession#getSessionContext()
     */
    public HttpSessionContext getSessionContext() {
        return null;
    }

    /* @see javax.servlet.http.HttpSession#getAttribute(java.lang.String) */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * @deprecated
     * @see javax.servlet.http.HttpSession#getValue(java.lang.String)
     */
    public Object getValue(String name) {
        return getAttribute(name);
    }

    /* @see javax.servlet.http.HttpSession#getAttributeNames() */
    public Enumeration getAttributeNames() {
        return new CollectionEnumeration(attributes.keySet());
    }

    /**
     * @deprecated
     * @see javax.servlet.http.HttpSession#getValueNames()
     */
    public String[] getValueNames() {
        return (String[]) attributes.keySet().toArray(new String[attributes.size()]);
    }

    /* @see javax.servlet.http.HttpSession#setAttribute(java.lang.String, java.lang.Object) */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * @deprecated
     * @see javax.servlet.http.HttpSession#putValue(java.lang.String, java.lang.Object)
     */
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    /* @see javax.servlet.http.HttpSession#removeAttribute(java.lang.String) */
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * @deprecated
     * @see javax.servlet.http.HttpSession#removeValue(java.lang.String)
     */
    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Drops every attribute; the session itself stays usable.
     * 
     * @see javax.servlet.http.HttpSession#invalidate()
     */
    public void invalidate() {
        attributes.clear();
    }

    /**
     * No client ever joins a mock session, so it is always new.
     * 
     * @see javax.servlet.http.HttpSession#isNew()
     */
    public boolean isNew() {
        return true;
    }
}
