package org.lanvotro.mock.servlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Properties-backed context: resources come first from in-memory contents, then from files under
 * the context base path.
 */
public class MockServletContext implements ServletContext {
    private Properties servletMapping = new Properties();

    private Properties rcContents = new Properties();

    private Properties initParams = new Properties();

    private Properties mimeMap = new Properties();

    private HashMap attributes = new HashMap();

    /**
     * Defaults to the current working directory.
     */
    private File contextBasePath = new File(".");

    private String servletContextName; // servletcontext-name attribute of
                                       // deployment descriptor.

    public MockServletContext() {
// initialize mime type properties with defaults.
        mimeMap.setProperty("html", "text/html");
        mimeMap.setProperty("htm", "text/html");
        mimeMap.setProperty("gif", "image/gif");
        mimeMap.setProperty("jpeg", "image/jpeg");
        mimeMap.setProperty("jpg", "image/jpeg");
        mimeMap.setProperty("pdf", "application/pdf");
        mimeMap.setProperty("zip", "application/zip");
        mimeMap.setProperty("class", "application/x-java-vm");
        mimeMap.setProperty("jar", "application/x-java-archive");
        mimeMap.setProperty("ser", "application/x-java-serialized-object");
        mimeMap.setProperty("exe", "application/octet-stream");
        mimeMap.setProperty("txt", "text/plain");
        mimeMap.setProperty("java", "text/plain");
        mimeMap.setProperty("jnlp", "application/x-java-jnlp-file");
    }

    /* @see javax.servlet.ServletContext#getMajorVersion() */
    public int getMajorVersion() {
        // Reports Servlet API version 2.4.
        return 2;
    }

    /* @see javax.servlet.ServletContext#getMinorVersion() */
    public int getMinorVersion() {
        return 4;
    }

    /* @see javax.servlet.ServletContext#getServerInfo() */
    public String getServerInfo() {
        return "Lanvotro Servlet-API Mock Objects/0.1";
    }

    /*
     * @see javax.servlet.ServletContext#getServletContextName()
     */
    public String getServletContextName() {
        return servletContextName;
    };

    /* @see javax.servlet.ServletContext#log(java.lang.String) */
    public void log(String message) {
    }

    /* @see javax.servlet.ServletContext#removeAttribute(java.lang.String) */
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /* @see javax.servlet.ServletContext#getAttributeNames() */
    public Enumeration getAttributeNames() {
        return new org.lanvotro.mock.util.CollectionEnumeration(attributes.keySet());
    }

    /* @see javax.servlet.ServletContext#getInitParameterNames() */
    public Enumeration getInitParameterNames() {
        return new org.lanvotro.mock.util.CollectionEnumeration(initParams.keySet());
    }

    /*
     * @see javax.servlet.ServletContext#getServletNames()
     */
    public Enumeration getServletNames() {
        return org.lanvotro.mock.util.CollectionEnumeration.EMPTY;
    }

    /*
     * @see javax.servlet.ServletContext#getServlets()
     */
    public Enumeration getServlets() {
        return org.lanvotro.mock.util.CollectionEnumeration.EMPTY;
    }

    /* @see javax.servlet.ServletContext#getResourceAsStream(java.lang.String) */
    public InputStream getResourceAsStream(String resourcePath) {
        // In-memory content wins over a file at the same path; its bytes use the platform default
        // encoding.
        String rc = rcContents.getProperty(resourcePath);
        if (rc != null) {
            return new ByteArrayInputStream(rc.getBytes());
        }
        // The path is joined to the base path, so a leading '/' is ignored: with base "." the path
        // "/index.html" resolves to "index.html" under the working directory.
        File realfile = new File(getRealPath(resourcePath));
        if (realfile.exists()) {
            try {
                return new BufferedInputStream(new FileInputStream(realfile));
            } catch (FileNotFoundException e) {
                return null; // shouldn't happen
            }
        }
        return null;
    }

    /* @see javax.servlet.ServletContext#getAttribute(java.lang.String) */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /* @see javax.servlet.ServletContext#setAttribute(java.lang.String, java.lang.Object) */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /*
     * @see javax.servlet.ServletContext#log(java.lang.Exception,
     *      java.lang.String)
     */
    public void log(Exception exception, String msg) {
    }

    /** @see javax.servlet.ServletContext#getInitParameter(java.lang.String) */
    public String getInitParameter(String name) {
        return initParams.getProperty(name);
    }

    /** @see javax.servlet.ServletContext#getMimeType(java.lang.String) */
    public String getMimeType(String file) {
        // Null or empty names have no type.
        if (file == null || file.length() == 0) {
            return null;
        }
// the extension must be the last string
        // after the last dot.
        String type = null;
        // Starts one before the end so a trailing dot is never taken as an extension; "Report.PDF"
        // finds "pdf" and gives application/pdf.
        for (int i = file.length() - 2; type == null && i >= 0; i--) {
            if (file.charAt(i) == '.') {
                String ext = file.substring(i + 1).toLowerCase();
                type = mimeMap.getProperty(ext);
            }
        }
        if (type == null) {
            // "*" is only a fallback if a mapping for it was added with setMimeMapping; there is
            // none by default.
            type = mimeMap.getProperty("*");
        }
        return type;
    }

    /** @see javax.servlet.ServletContext#getRealPath(java.lang.String) */
    public String getRealPath(String path) {
        // Returns the canonical path, or the absolute one if canonicalization fails.
        return getRelativePath(path).getPath();
    }

    private File getRelativePath(String path) {
        Path relPath = new Path(getContextBasePath());
        return getCanonicalFile(relPath.concat(path).toString());
    }

    /*
     * @see javax.servlet.ServletContext#log(java.lang.String,
     *      java.lang.Throwable)
     */
    public void log(String msg, Throwable throwable) {
    }

    /* @see javax.servlet.ServletContext#getResource(java.lang.String) */
    public URL getResource(String path) throws MalformedURLException {
        // Null when no file exists at the path.
        File file = getRelativePath(path);
        return file.exists() ? file.toURL() : null;
    }

    /*
     * @see javax.servlet.ServletContext#getResourcePaths(java.lang.String)
     */
    public Set getResourcePaths(String path) {
        // Returns null, not an empty set, for a non-directory, an unreadable directory or an empty
        // one.
        File dir = getRelativePath(path);
        HashSet ret = new HashSet();
        if (!dir.isDirectory()) {
            return null;
        }
// list name is file only (without path)
        String[] ls = dir.list();
        if (ls == null) {
            return null;
        }
        if (!path.endsWith("/")) {
            path = path + '/';
        }
        // Entries carry the requested path as prefix: "/WEB-INF" holding web.xml and lib/ gives
        // "/WEB-INF/web.xml" and "/WEB-INF/lib/".
        for (int i = 0; i < ls.length; i++) {
            String f = ls[i];
// if it's a dir, then append a slash to it to
            // indicate it's a dir.
            if (new File(dir, f).isDirectory()) {
                ret.add(path + f + '/');
            } else {
                ret.add(path + f);
            }
        }
        return ret.size() == 0 ? null : ret;
    }

    /*
     * @see javax.servlet.ServletContext#getNamedDispatcher(java.lang.String)
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        // Named dispatchers are not supported.
        return null;
    }

    /*
     * @see javax.servlet.ServletContext#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        // A new dispatcher each call, so a test must keep the returned instance to check forward
        // or include.
        return new MockRequestDispatcher(path);
    }

    /**
     * @deprecated
     * @see javax.servlet.ServletContext#getServlet(java.lang.String)
     */
    public Servlet getServlet(String name) throws ServletException {
        return null;
    }

    /**
     * @deprecated
     * @see javax.servlet.ServletContext#getContext(java.lang.String)
     */
    public ServletContext getContext(String uripath) {
        return null;
    }

// ****************** Methods not part of interface ******************
    /**
     * @param servletName
     * @return the URL pattern mapped to this servlet name.
     */
    public String getURLPattern(String servletName) {
        return servletMapping.getProperty(servletName);
    }

    /**
     * @return all the URL patterns registered in servlet context.
     */
    public String[] getURLPatterns() {
        Collection patterns = servletMapping.values();
        // Order follows the Properties table and is unspecified.
        return (String[])patterns.toArray(new String[patterns.size()]);
    }

    public void setServletMapping(String servletName, String urlPattern) {
        // One pattern per servlet name; a later call replaces the earlier one.
        servletMapping.setProperty(servletName, urlPattern);
    }

    /**
     * Sets a resource content. You can later retrieve the content using
     * getResourceAsStream method.
     * 
     * @param resourcePath
     * @param textContent
     */
    public void setResourceContent(String resourcePath, String textContent) {
        rcContents.setProperty(resourcePath, textContent);
    }

    public void setInitParameter(String pname, String pval) {
        initParams.setProperty(pname, pval);
    }

    public void setMimeMapping(String ext, String mimeType) {
        // Lookups lowercase the extension, so only lowercase keys ever match.
        mimeMap.setProperty(ext, mimeType);
    }

    /**
     * Sets context base path. All the real path will be translated relative
     * to this base path. Default is the current working directory.
     * 
     * @param dirname
     */
    public void setContextBasePath(String dirname) {
        this.contextBasePath = new File(dirname);
    }

    /**
     * An IOException during canonicalization falls back to the absolute path.
     */
    private File getCanonicalFile(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {// return abs dir
            return file.getAbsoluteFile();
        }
    }

    /**
     * A helper method to save one line of code than the normal method.
     * 
     * @return an instance of MockServletConfig.
     */
    public MockServletConfig createServletConfig() {
        return new MockServletConfig(this);
    }

    /**
     * @param url
     *            URL to base this request.
     * @return a MockHttpServletRequest (save one line of effort than the normal
     *         constructor).
     */
    public MockHttpServletRequest createHttpServletRequest(String url) {
        return new MockHttpServletRequest(url, this);
    }

    /**
     * @return a new MockHttpServletResponse.
     */
    public MockHttpServletResponse createHttpServletResponse() {
        return new MockHttpServletResponse();
    }

    protected String getContextBasePath() {
        if (contextBasePath == null) {
            contextBasePath = new File(".");
        }
        // Returned as given, not made absolute.
        return contextBasePath.getPath();
    }

    /**
     * @param servletContextName
     *            <code>servlet-name</code> element of deployment descriptor.
     */
    public void setServletContextName(String servletContextName) {
        this.servletContextName = servletContextName;
    }
}
