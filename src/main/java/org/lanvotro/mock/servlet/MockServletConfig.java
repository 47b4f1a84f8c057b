package org.lanvotro.mock.servlet;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.lanvotro.mock.util.CollectionEnumeration;

/**
 * A mock servlet configuration, to hand to <code>Servlet.init</code>. Create it with
 * {@link MockServletContext#createServletConfig()}.
 */
public class MockServletConfig implements ServletConfig {
    private Properties initParams = new Properties();

    private String servletName;

    private ServletContext context;

    /**
     * @param context
     *            the context returned by {@link #getServletContext()}.
     */
    public MockServletConfig(ServletContext context) {
        this.context = context;
    }

    /* @see javax.servlet.ServletConfig#getServletName() */
    public String getServletName() {
        return servletName;
    }

    /* @see javax.servlet.ServletConfig#getServletContext() */
    public ServletContext getServletContext() {
        return context;
    }

    /* @see javax.servlet.ServletConfig#getInitParameter(java.lang.String) */
    public String getInitParameter(String name) {
        return initParams.getProperty(name);
    }

    /* @see javax.servlet.ServletConfig#getInitParameterNames() */
    public Enumeration getInitParameterNames() {
        return new CollectionEnumeration(initParams.keySet());
    }

    /**
     * @param servletName
     *            <code>servlet-name</code> element of deployment descriptor.
     */
    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    /**
     * Sets an init parameter, read back through {@link #getInitParameter(String)}.
     */
    public void setInitParameter(String pname, String pval) {
        initParams.setProperty(pname, pval);
    }
}
