/*
 * Simulates an HTTP request for servlet tests. The constructor splits a URL string into scheme,
 * host, port, path and query, derives the servlet path and path info from the context's URL
 * patterns, and decodes the query into parameters. Header names are lower-cased on every read and
 * write; a content-type value is checked by ContentType, and its charset parameter sets the
 * encoding used for query decoding, POST bodies and getReader. setPostData replaces the body
 * stream and switches the method to POST, while getReader and getInputStream exclude each other
 * through two flags. Dispatchers handed out are remembered by name so later forward or include
 * lookups can find them.
 */
package org.lanvotro.mock.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.lanvotro.mock.util.CollectionEnumeration;
import org.lanvotro.mock.util.MultiMap;

/**
 * A mock HTTP request.
 */
public class MockHttpServletRequest implements HttpServletRequest {
	static final String CHARSET = "charset";
	static final String CONTENT_LENGTH = "content-length";
	static final String CONTENT_TYPE = "content-type";
	static final String HOST = "host";
	
	private static final String POST = "POST";
	private static final String GET = "GET";

	private String requestedSessionId;
	private boolean requestedSessionIdFromCookie;
	private boolean requestedSessionIdFromURL;
	private boolean isRequestedSessionIdValid;
	
	private int localPort;
	private int serverPort;
	private int remotePort;
	private String serverName;
	private String localName;
	private String remoteHost;
    private String localAddress;
	private String remoteAddress;
	private String authType;
	private String remoteUser;
	
    private HashMap attributes = new HashMap();
    private MultiMap params = new MultiMap();
    private MultiMap headers = new MultiMap();
    private Principal userPrincipal;
	private Cookie[] cookies;
	private HttpSession session;
	private String protocol = "HTTP/1.1";
	/**
	 * Starts with the JVM default locale added by the constructor; getLocale returns the first
	 * entry.
	 */
	private ArrayList locales = new ArrayList(); //Locale objects
	private boolean calledGetInputStream;
	private boolean calledGetReader;
	private ServletInputStream inputStream;
	private String method;
	private String pathInfo;
	private String queryString;
	private String requestURI;
	private String servletPath;
	private String scheme;
	private StringBuffer requestURL;
	private MockServletContext context;
	/**
	 * Filled lazily by getRequestDispatcher and read by getForwardedToURI and getIncludedURI; the
	 * key is the exact name the caller passed in.
	 */
	private Map dispatchers; //path to dispatcher

	public MockHttpServletRequest(String urlStr) {
		this(urlStr, new MockServletContext());
	}
	
	/**
	 * Creates a new MockHttpServletRequest from the given url String expression.
	 * @param urlStr the URL for this request which points to wherever this webapp is
	 * installed
	 */
	protected MockHttpServletRequest(String urlStr, MockServletContext context) {		
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException x) {
			scheme = "http";
			localName = "localhost";
			localPort = 80;
			try {
				url = new URL(scheme, localName, urlStr);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Cannot simulate url: " + x.getMessage());
			}
		}
		
		scheme = url.getProtocol().toLowerCase();
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			throw new IllegalArgumentException("URL must be HTTP or HTTPS.");
		}
		
		this.queryString = url.getQuery();
		this.requestURI = url.getPath();
		this.locales.add(Locale.getDefault());
		
		this.localName = url.getHost();
		// URL.getPort gives -1 when the string names no port, so the scheme default (80 for http,
		// 443 for https) is used instead.
		this.localPort = url.getPort();
		if (localPort < 0) {
			localPort = url.getDefaultPort();
		}
		this.serverName = this.localName;
		this.serverPort = this.localPort;			
		this.requestURL = new StringBuffer(urlStr.length());
		requestURL.append(scheme).append("://").append(localName).append(':').append(localPort).append(requestURI);

		// The context must be assigned before initServletPath, which reads its URL patterns.
		this.context = context;
		initServletPath();
		// No content-type header exists yet at this point, so getCharacterEncoding returns null
		// and the query is decoded as UTF-8.
		initParams(queryString);
		
		this.method = GET;
		// Until setPostData is called the body is empty: every read reports end of stream.
		this.inputStream = new ServletInputStream() {
			public int read() throws IOException {
				return -1;
			}
		};
	}

	private void initParams(String query) {
		if (query != null) {
			StringTokenizer st = new StringTokenizer(query, "&");
			while (st.hasMoreTokens()) {												
				String token = st.nextToken();
				try {
					String encoding = getCharacterEncoding();
					if (encoding == null) encoding = "UTF-8";
					// The whole token is decoded before the '=' is looked for, so an encoded %3D
					// also acts as the separator.
					token = URLDecoder.decode(token, encoding);
				} catch (UnsupportedEncodingException x) {
					// leave the token undecoded
				}				
				int eq = token.indexOf('=');
				// Tokens without '=' are dropped: "a=1&b=x%20y&flag" yields a="1" and b="x y"
				// only.
				if (eq > -1) {									
					String key = token.substring(0, eq);
					String val = token.substring(eq + 1);					
					params.add(key, val);					
				}
			}
		}		
	}
	
	private void initServletPath() {
		if (this.requestURI != null) {
			Path p = new Path(this.requestURI);
			String[] patterns = context.getURLPatterns();
			// The first pattern that matches wins; the rest are not tried.
			for (int i=0; i < patterns.length; i++) {
				Path spath = p.match(patterns[i]);
				if (spath != null) {
					this.servletPath = spath.toString();										
					if (spath.size() < p.size()) {
						// Whatever follows the matched servlet path becomes path info with a
						// leading slash; when nothing follows it stays null.
						this.pathInfo = "/" + p.subPath(spath.size()).toString();
					}
					break;
				}
			}
			// With no matching pattern the whole URI serves as the servlet path and path info
			// stays null.
			if (this.servletPath == null) {
				this.servletPath = this.requestURI;
			}								
		}
	}

	/**
	 * Allows user to create POST data 
	 *
	 * @param contentType The content type of the POST request
	 * @param postData The body of the POST request
	 */
	public void setPostData(String contentType, String postData) {
		// The header is set first so that a charset inside contentType is what
		// getCharacterEncoding returns on the next line.
		setHeader(CONTENT_TYPE, contentType);
		String encoding = getCharacterEncoding();
		final byte[] data;
		if (encoding == null) {
			// Without a charset the platform default encoding converts the text.
			data = postData.getBytes();
		}
		else {
			try {
				data = postData.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Invalid charset name: " + encoding);
			}
		}
		// The length counts bytes, not characters, so with charset UTF-8 a one-character body "é"
		// reports 2.
		setHeader(CONTENT_LENGTH, String.valueOf(data.length));
		method = POST;
		
		this.inputStream = new ServletInputStream() {
			InputStream is = new ByteArrayInputStream(data);
			
			public int read() throws IOException {
				return is.read();
			}
		};
	}
	
	/**
	 * Allows user to set binary POST data
	 * 
	 * @param contentType The content type of the POST request
	 * @param postData The body of the POST request
	 */
	public void setPostData(String contentType, final byte[] postData) {		
		setHeader(CONTENT_TYPE, contentType);
		setHeader(CONTENT_LENGTH, String.valueOf(postData.length));
		method = POST;		
		this.inputStream = new ServletInputStream() {
			// ByteArrayInputStream reads the caller's array directly, so later changes to postData
			// appear in the stream.
			InputStream is = new ByteArrayInputStream(postData);
			
			public int read() throws IOException {
				return is.read();
			}
		};
	}	
	
	/**
	 * Allows a user to set a parameter
	 * 
	 * @param paramName The name of the parameter that should be set
	 * @param paramValue The value for this parameter
	 */
	public void setParameter(String paramName, String paramValue) {
		params.add(paramName, paramValue);
	}
	
	public void setHeader(String header, String val) {
		
		// Names are lower-cased here and in every getter, so header lookups ignore case.
		header = header.toLowerCase();
		
		if (CONTENT_TYPE.equals(header)) {
			// The ContentType constructor throws IllegalArgumentException on an empty or malformed
			// value, so a bad content type is never stored; it is stored with set, while other
			// headers go through add.
			new ContentType(val); //validate val
			headers.set(header, val);
		}
		else {
			headers.add(header, val);
		}
			
	}
	
	public boolean isRequestedSessionIdFromCookie() {
		// The cookie and URL flags only count once a requested session id has been set.
		if (requestedSessionId != null) {
			return requestedSessionIdFromCookie;
		}
		else {
			return false;
		}
	}

	public boolean isRequestedSessionIdFromURL() {
		if (requestedSessionId != null) {
			return requestedSessionIdFromURL;
		}
		else {
			return false;
		}
	}

	/**
	 * Same as {@link #isRequestedSessionIdFromURL()}.
	 */
	public boolean isRequestedSessionIdFromUrl () {
		return isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdValid() {
		return isRequestedSessionIdValid;
	}

	public String getAuthType() {
		return authType;
	}

	public String getContextPath() {
		Path path = new Path(context.getContextBasePath());
		// The context base path is joined to Path.ROOT, so the result is taken relative to the
		// root.
		return Path.ROOT.concat(path).toString();
	}

	public String getMethod() {
		return method;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getPathTranslated() {
		// Path info is returned unchanged rather than mapped to a file-system path.
		return getPathInfo();
	}

	public String getQueryString() {
		return queryString;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public String getRequestedSessionId() {
		return requestedSessionId;
	}

	public String getServletPath() {
		return servletPath;
	}

	public int getIntHeader(String name) {		
		String header = headers.getValue(name.toLowerCase());
		if (header != null) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException; an absent
			// header gives -1.
			return Integer.parseInt(header);
		}
		else {
			return -1;
		}
	}

	public long getDateHeader(String name) {		
		String header = headers.getValue(name.toLowerCase());
		
		if (header != null) {
			try {
				Date date = HttpDateFormat.get().parse(header);
				return date.getTime();
			}
			catch (ParseException e) {
				// A parse failure is rethrown unchecked, naming the header value.
				throw new IllegalArgumentException("Failed to parse date: " + header);
			}			
		}
		else {
			return -1;
		}
	}

	/**
	 * NOTE: Current implementation always returns false
	 */
	public boolean isUserInRole(String role) {
		return false;
	}

	public StringBuffer getRequestURL() {
		return requestURL;
	}

	public Principal getUserPrincipal() {
		return userPrincipal;
	}
	
	public Principal setUserPrincipal(Principal user) {
		this.userPrincipal = user;
		return user;
	}

	public Enumeration getHeaderNames() {
		return headers.getKeys();
	}

	public Cookie[] getCookies() {
		return this.cookies;
	}
	
	public HttpSession getSession() {
		return getSession(true);
	}

	public HttpSession getSession(boolean create) {
		if (session == null && create) {
			// One MockHttpSession is created on the first call with create true and reused
			// afterwards; with create false before that, null comes back.
			session = new MockHttpSession(context);			
		}		
		return session;
	}

	public String getHeader(String name) {
		return headers.getValue(name.toLowerCase());
	}

	public Enumeration getHeaders(String name) {
		return headers.getValuesAsEnum(name.toLowerCase());
	}
	
	public int getContentLength() {
		// Gives -1 until a Content-Length header exists, which setPostData sets.
		return getIntHeader(CONTENT_LENGTH);
	}	

	public int getLocalPort() {
		return localPort;
	}

	public int getRemotePort() {
		return remotePort;
	}
	
	public int getServerPort() {
		// A Host header takes precedence over the stored serverPort.
		String host = getHeader(HOST);
		if (host != null) {
			int p = host.lastIndexOf(':');
			int ret = 80;
			//do below to suppress numberformatexception blowing up
			if (p >= 0 && p != host.length() - 1) {
				try {
					ret = Integer.parseInt(host.substring(p+1));
				} catch (NumberFormatException x) {
					// keep the default port
				}
			}
			return ret;
		}
		else {
			return serverPort;
		}
	}

	public boolean isSecure() {
		return "https".equals(scheme); 
	}	

	public BufferedReader getReader() throws IOException {
		// Once getInputStream has been called, a reader can no longer be handed out.
		if (calledGetInputStream) {
			throw new IllegalStateException("getInputStream() is already called on this request.");
		}
		calledGetReader = true;
		
		String characterEncoding = getCharacterEncoding();
		if (characterEncoding == null) characterEncoding = "UTF-8";
		// The reader wraps the same body stream, decoding it with the charset or UTF-8 when none
		// is given.
		return new BufferedReader(new InputStreamReader(inputStream, characterEncoding));		
	}

	public String getCharacterEncoding() {
		String contentType = getContentType();
		if (contentType != null) {
			// The header is parsed again on each call; ContentType lower-cases parameter names, so
			// "Charset=" is found as well.
			return new ContentType(contentType).getParameter(CHARSET);
		}
		else {
			return null;
		}
	}	

	public String getContentType() {		
		return headers.getValue(CONTENT_TYPE);
	}

	public String getLocalAddr() {
		return localAddress;
	}
	
	public String getLocalName() {
		return localName;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public String getRemoteAddr() {
		return remoteAddress;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public String getScheme() {
		return scheme;
	}

	public String getServerName() {		
		String host = getHeader(HOST);
		if (host != null) {
			int p = host.lastIndexOf(':');
			// The text after the last colon is cut off: "host:8080" gives "host".
			return p < 0 ? host : host.substring(0, p); 
		}
		else {
			return serverName;
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);		
	}

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		// just to make sure this is a valid encoding
		"a".getBytes(encoding);
		String contentTypeStr = getContentType();
		ContentType contentType = null;
		if (contentTypeStr != null) {
			contentType = new ContentType(contentTypeStr);
		}
		else {
			// With no content type yet, the charset is attached to text/html.
			contentType = new ContentType("text", "html");
		}
		contentType.setParameter(CHARSET, encoding);
		// For example an existing "text/plain" with "UTF-8" becomes "text/plain; charset=UTF-8";
		// ContentType.toString quotes values containing spaces, quotes, ';' or '='.
		headers.set(CONTENT_TYPE, contentType.toString());
	}

	public Enumeration getAttributeNames() {
		return new CollectionEnumeration(attributes.keySet());	
	}

	public Enumeration getLocales() {
		return new CollectionEnumeration(locales);
	}

	public Enumeration getParameterNames() {
		return params.getKeys();
	}

	public Locale getLocale() {
		// setLocales can install an empty list, in which case the JVM default locale is returned.
		return locales.size() < 1 ? Locale.getDefault() : (Locale)locales.get(0);
	}
	
	public Map getParameterMap() {
		return params.getMap();		
	}

	public ServletInputStream getInputStream() throws IOException {
		// The mirror of getReader's check: once a reader exists, the raw stream is refused.
		if (calledGetReader) {
			throw new IllegalStateException("getReader() is already called on this request.");
		}
		calledGetInputStream = true;
		return inputStream;
	}

	public Object getAttribute(String name) {	
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);		
	}

	public String getParameter(String name) {
		return params.getValue(name);
	}

	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	public String[] getParameterValues(String name) {
		return params.getValues(name);
	}

	public RequestDispatcher getRequestDispatcher(String name) {		
		RequestDispatcher dispatcher = null;		
		if (name != null && name.length() > 0) {
			Path path = new Path(name);
			// Absolute names go to the context as they are; relative ones are joined to this
			// request's servlet path first.
			if (path.isAbsolute()) {
				dispatcher = context.getRequestDispatcher(path.toString());
			}
			else {				
				dispatcher = context.getRequestDispatcher(new Path(getServletPath()).concat(path).toString());
			}
		}
		if (dispatcher != null) {
			if (dispatchers == null) {
				dispatchers = new HashMap();
			}		
			// The dispatcher is keyed by the original name, so getForwardedToURI and
			// getIncludedURI must be passed the same string.
			dispatchers.put(name, dispatcher);
		}		
		return dispatcher;		
	}
	
	public void setRequestedSessionId(String requestedSessionId) {
		this.requestedSessionId = requestedSessionId;
	}

	public void setRequestedSessionIdFromCookie(boolean requestedSessionIdFromCookie) {
		this.requestedSessionIdFromCookie = requestedSessionIdFromCookie;
	}
	
	public void setRequestedSessionIdFromURL(boolean requestedSessionIdFromURL) {
		this.requestedSessionIdFromURL = requestedSessionIdFromURL;
	}	

	public void setRequestedSessionIdValid(boolean requestedSessionIdValid) {
		this.isRequestedSessionIdValid = requestedSessionIdValid;
	}
	
	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setProtocol(String protocol) {
		// matches() tests the whole string: "HTTP/1.1" and "HTTP/1.0" pass, "HTTP/2" and
		// "HTTP/2.0" are rejected.
		matchesPattern(protocol, "HTTP/[0-1]\\.[0-9]");
		this.protocol = protocol;
	}

	private static void matchesPattern(String arg, String pattern) {
		if (!arg.matches(pattern))
			throw new IllegalArgumentException(
				"Expected argument to match [" + pattern + "] but found: " + arg);
	}
	
	private static void checkInetAddress(String arg) {
		StringTokenizer st = new StringTokenizer(arg, ".");
		if (st.countTokens() == 4) {
			while (st.hasMoreTokens()) {
				String bite = st.nextToken();
				try {
					int b = Integer.parseInt(bite);
					if (b < 0 || b > 255) {
						throw new IllegalArgumentException("Not an inet address: " + arg);
					}
				}
				catch (NumberFormatException x) {
					throw new IllegalArgumentException("Not an inet address: " + arg);
				}
			}
		}
		else {
			throw new IllegalArgumentException("Not an inet address: " + arg);
		}
	}

	public void setLocalAddr(String localAddress) {
		checkInetAddress(localAddress);
		this.localAddress = localAddress;
	}

	public void addLocale(Locale loc) {
		locales.add(loc);
	}
	
	public void setLocales(ArrayList newLocales) {
		assert newLocales != null;
		this.locales = newLocales;
	}
	
	public void setRemoteAddr(String remoteAddress) {
		checkInetAddress(remoteAddress);
		this.remoteAddress = remoteAddress;
	}
	
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	public void setLocalName(String localName) {
		this.localName = localName;
	}
	
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemoteUser(String remoteUser) {
		this.remoteUser = remoteUser;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;		
	}

	public void setCookies(Cookie[] cookies) {
		this.cookies = cookies;
	}

	/**
	 * This will be valid if the view being dispatched to has been used to perform a forward.
	 */
	public String getForwardedToURI(String dispatcherPath) {
		// Fails with IllegalStateException unless getRequestDispatcher was first called with this
		// exact name and returned a dispatcher.
		return getRequestedDispatcher(dispatcherPath).getForwardedURI();
	}

	private MockRequestDispatcher getRequestedDispatcher(String dispatcherPath) {
		MockRequestDispatcher dispatcher = null;
		if (dispatchers != null) {
			// The cast assumes the context returns MockRequestDispatcher instances.
			dispatcher = (MockRequestDispatcher)dispatchers.get(dispatcherPath);
		}		
		if (dispatcher == null) {
			throw new IllegalStateException("No dispatcher for [" + dispatcherPath + "] is requested.");
		}
		return dispatcher;
	}

	/**
	 * This will be valid if the view being dispatched to has been used to perform an include.
	 */
	public String getIncludedURI(String dispatcherPath) {
		return getRequestedDispatcher(dispatcherPath).getIncludedURI();
	}
	
	public String toString() {
		// The text is the request URL as built by the constructor, with an explicit port and no
		// query string.
		return requestURL.toString();
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}
}
