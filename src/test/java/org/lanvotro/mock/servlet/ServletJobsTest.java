/*
 * Drives the mock servlet classes the way a web application's test class would. A
 * MockServletContext creates the requests, responses and servlet configs; setUp maps the servlet
 * named cart to /cart. A request splits its URL into servlet path, path info and parameters, and
 * carries headers, cookies, locales, a body, a session and records of forwards and includes.
 * Responses capture status, headers, cookies and output for later asserts. GreetServlet runs
 * through init and service so that config values and dispatch records are checked together.
 */
package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet jobs, driven as a test class of a web application drives them.
 */
public class ServletJobsTest {

    /** Greets with its init parameter, then forwards to a view and includes a footer. */
    public static class GreetServlet extends HttpServlet {
        /**
         * Forwards and then includes. The tests only read back which paths the request dispatched
         * to, and footer.jsp is given relative to the servlet path.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {
            resp.getWriter().print(getInitParameter("greeting") + ", " + req.getParameter("name"));
            req.getRequestDispatcher("/WEB-INF/view.jsp").forward(req, resp);
            req.getRequestDispatcher("footer.jsp").include(req, resp);
        }
    }

    /**
     * A fresh folder for each test holds the files that servletContext serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockServletContext context;

    @Before
    public void setUp() {
        context = new MockServletContext();
        // createHttpServletRequest uses this mapping to split /cart/tea into the servlet path
        // /cart and the path info /tea.
        context.setServletMapping("cart", "/cart");
    }

    @Test
    public void requestFromUrl() {
        // The query repeats qty and encodes a space as a plus sign. The values keep their order, 2
        // then 3, and the plus decodes to a space.
        MockHttpServletRequest req = context.createHttpServletRequest(
                "http://shop.example:8080/cart/tea?qty=2&note=hot+tea&qty=3");
        // A request built from a URL defaults to GET.
        assertEquals("GET", req.getMethod());
        assertEquals("/cart", req.getServletPath());
        assertEquals("/tea", req.getPathInfo());
        assertEquals("/cart/tea", req.getRequestURI());
        assertEquals("http://shop.example:8080/cart/tea", req.getRequestURL().toString());
        assertEquals("hot tea", req.getParameter("note"));
        assertArrayEquals(new String[] {"2", "3"}, req.getParameterValues("qty"));
        assertEquals("shop.example", req.getServerName());
        assertEquals(8080, req.getServerPort());

        req.setHeader("x-count", "3");
        req.setHeader("if-modified-since", "Sun, 06 Nov 1994 08:49:37 GMT");
        // Once a host header is set, the server name and port come from it instead of from the
        // URL.
        req.setHeader("host", "www.example:9090");
        assertEquals(3, req.getIntHeader("x-count"));
        // A missing header gives -1, as the servlet API requires for getIntHeader.
        assertEquals(-1, req.getIntHeader("x-missing"));
        // The header is written in the RFC 1123 form and must parse to this millisecond value.
        assertEquals(784111777000L, req.getDateHeader("if-modified-since"));
        assertEquals("www.example", req.getServerName());
        assertEquals(9090, req.getServerPort());

        req.setCookies(new Cookie[] {new Cookie("id", "7")});
        assertEquals("7", req.getCookies()[0].getValue());
        req.addLocale(Locale.FRENCH);
        // The default locale stays first, and addLocale appends after it.
        assertEquals(Arrays.asList(new Locale[] {Locale.getDefault(), Locale.FRENCH}),
                Collections.list(req.getLocales()));
        req.setAttribute("user", "ann");
        assertEquals("ann", req.getAttribute("user"));
        assertEquals(Collections.singletonList("user"), Collections.list(req.getAttributeNames()));
    }

    @Test
    public void requestBody() throws IOException {
        MockHttpServletRequest req = new MockHttpServletRequest("http://localhost/upload");
        // setPostData switches the method to POST and takes the character encoding from the
        // charset in the content type.
        req.setPostData("text/plain; charset=UTF-8", "h\u00e9llo");
        assertEquals("POST", req.getMethod());
        assertEquals("UTF-8", req.getCharacterEncoding());
        // The body has five characters but six bytes, because é takes two bytes in UTF-8.
        assertEquals(6, req.getContentLength());
        assertEquals("h\u00e9llo", req.getReader().readLine());
        try {
            // Once getReader has been used, getInputStream throws IllegalStateException, as the
            // servlet API requires.
            req.getInputStream();
            fail("getInputStream after getReader");
        } catch (IllegalStateException expected) {
        }

        req = new MockHttpServletRequest("http://localhost/upload");
        // With a byte array as the body, the stream yields each byte and then -1.
        req.setPostData("application/octet-stream", new byte[] {1, 2});
        InputStream in = req.getInputStream();
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void session() {
        MockHttpServletRequest req = context.createHttpServletRequest("/cart");
        // No session exists until one is asked for, so getSession(false) returns null.
        assertNull(req.getSession(false));
        HttpSession session = req.getSession();
        assertSame(context, session.getServletContext());
        session.setAttribute("basket", "tea");
        // The request keeps the session it created and returns it later with its attributes.
        assertSame(session, req.getSession(false));
        assertEquals("tea", req.getSession().getAttribute("basket"));
        // Each MockHttpSession takes its id from a shared static counter, so the sessions of two
        // requests have different ids.
        assertFalse(session.getId().equals(
                context.createHttpServletRequest("/cart").getSession().getId()));
    }

    @Test
    public void capturingResponse() throws IOException {
        MockHttpServletResponse resp = context.createHttpServletResponse();
        resp.setStatus(HttpServletResponse.SC_CREATED);
        resp.setDateHeader("last-modified", 784111777000L);
        resp.addCookie(new Cookie("id", "7"));
        resp.setLocale(Locale.CANADA_FRENCH);
        resp.getWriter().print("Hello");
        // flushBuffer commits the response, and the printed text is then found by
        // outputContainsText.
        resp.flushBuffer();
        assertTrue(resp.isCommitted());
        assertTrue(resp.outputContainsText("Hello"));
        assertEquals(HttpServletResponse.SC_CREATED, resp.getStatusCode());
        assertTrue(resp.containsHeader("last-modified"));
        assertEquals("id", resp.getCookies()[0].getName());
        assertEquals(Locale.CANADA_FRENCH, resp.getLocale());

        resp = context.createHttpServletResponse();
        // Bytes written to the output stream can be searched as text too.
        resp.getOutputStream().write("bytes".getBytes("UTF-8"));
        assertTrue(resp.outputContainsText("bytes"));

        resp = context.createHttpServletResponse();
        // sendError sets the status and writes the message into the captured output.
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no such tea");
        assertEquals(HttpServletResponse.SC_NOT_FOUND, resp.getStatusCode());
        assertTrue(resp.outputContainsText("no such tea"));

        resp = context.createHttpServletResponse();
        // sendRedirect sets status 302, records the location as given and commits the response.
        resp.sendRedirect("/login");
        assertEquals(HttpServletResponse.SC_MOVED_TEMPORARILY, resp.getStatusCode());
        assertEquals("/login", resp.getRedirectURL());
        assertTrue(resp.isCommitted());
    }

    @Test
    public void servletContext() throws IOException {
        File base = tmp.getRoot();
        new File(base, "img").mkdir();
        FileWriter w = new FileWriter(new File(base, "index.html"));
        w.write("<html/>");
        w.close();
        // Real files under the temporary folder serve as the web application's content.
        context.setContextBasePath(base.getPath());
        // Content set here is served for a path that has no file behind it.
        context.setResourceContent("/WEB-INF/conf.txt", "mode=test");

        assertEquals("mode=test", read(context.getResourceAsStream("/WEB-INF/conf.txt")));
        assertEquals("<html/>", read(context.getResourceAsStream("/index.html")));
        assertNull(context.getResourceAsStream("/missing.html"));
        assertEquals(new File(base, "index.html").getCanonicalPath(), context.getRealPath("/index.html"));
        assertEquals(new File(base, "index.html").getCanonicalFile().toURL(), context.getResource("/index.html"));
        assertNull(context.getResource("/missing.html"));
        // Only the top level is listed. The directory img appears with a trailing slash, and the
        // file with its context-relative path.
        assertEquals(new HashSet(Arrays.asList(new String[] {"/index.html", "/img/"})),
                context.getResourcePaths("/"));
        // For the empty img directory, asked for without a trailing slash, the test expects null.
        assertNull(context.getResourcePaths("/img"));

        // The extension lookup ignores case. A name ending in a bare dot has an empty extension
        // and gets no type.
        assertEquals("application/pdf", context.getMimeType("Report.PDF"));
        assertNull(context.getMimeType("notes."));
        context.setMimeMapping("css", "text/css");
        assertEquals("text/css", context.getMimeType("site.css"));

        context.setInitParameter("db", "mem");
        assertEquals("mem", context.getInitParameter("db"));
        assertEquals(Collections.singletonList("db"), Collections.list(context.getInitParameterNames()));
        context.setAttribute("pool", "p1");
        assertEquals("p1", context.getAttribute("pool"));
        // The mapping from setUp is reported by servlet name and in the pattern list, yet
        // getServletNames stays empty.
        assertEquals("/cart", context.getURLPattern("cart"));
        assertArrayEquals(new String[] {"/cart"}, context.getURLPatterns());
        assertFalse(context.getServletNames().hasMoreElements());
    }

    @Test
    public void servletConfig() throws Exception {
        GreetServlet servlet = new GreetServlet();
        MockServletConfig config = context.createServletConfig();
        config.setServletName("greeter");
        config.setInitParameter("greeting", "Hello");
        // init stores the config, and GenericServlet reads the servlet name, init parameters and
        // context through it.
        servlet.init(config);
        assertEquals("greeter", servlet.getServletName());
        assertEquals("Hello", servlet.getInitParameter("greeting"));
        assertSame(context, servlet.getServletContext());

        MockHttpServletRequest req = context.createHttpServletRequest("/cart?name=Ann");
        MockHttpServletResponse resp = context.createHttpServletResponse();
        // service sends the default GET to doGet, which prints a greeting built from the init
        // parameter and the name parameter.
        servlet.service(req, resp);
        resp.flushBuffer();
        assertTrue(resp.outputContainsText("Hello, Ann"));
    }

    @Test
    public void dispatching() throws Exception {
        GreetServlet servlet = new GreetServlet();
        // This config has no init parameters; only the dispatch records are checked.
        servlet.init(context.createServletConfig());
        MockHttpServletRequest req = context.createHttpServletRequest("/cart");
        servlet.service(req, context.createHttpServletResponse());
        assertEquals("/WEB-INF/view.jsp", req.getForwardedToURI("/WEB-INF/view.jsp"));
        // view.jsp was forwarded to, not included, so no include is recorded for it.
        assertNull(req.getIncludedURI("/WEB-INF/view.jsp"));
        // The relative footer.jsp is resolved against the servlet path /cart.
        assertEquals("/cart/footer.jsp", req.getIncludedURI("footer.jsp"));
        try {
            // Asking about a path for which no dispatcher was requested throws
            // IllegalStateException.
            req.getForwardedToURI("/other.jsp");
            fail("no dispatcher was requested for /other.jsp");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Each byte becomes one char, which matches the ASCII contents read here. The stream is closed
     * once it is drained.
     */
    private static String read(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int c = in.read(); c >= 0; c = in.read()) {
            sb.append((char) c);
        }
        in.close();
        return sb.toString();
    }
}
