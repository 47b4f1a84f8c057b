/*
 * Pins down, through JUnit assertions, how the servlet mocks behave: ContentType parsing, quoting
 * and rejection; Path normalising and joining; how MockHttpServletRequest derives server name,
 * port, parameters, headers and servlet path; and how MockHttpServletResponse tracks commit state,
 * writer versus stream, and reset. Each test builds fresh objects, so no state carries over
 * between tests. Within commitRules and resetClearsHeadersAndStatus the order of calls matters,
 * because each check depends on whether earlier calls have already committed the response.
 */
package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The rules the servlet mocks rest on: content types, paths, the Host header, the query and the
 * response's commit.
 */
public class ServletRulesTest {

    @Test
    public void contentTypeParsingAndQuoting() {
        // The quoted boundary holds a space, a semicolon and an escaped quote, so the parser must
        // honour quoting rather than split on every semicolon; the name Charset is later matched
        // as CHARSET, so lookups ignore case.
        ContentType ct = new ContentType(
                "multipart/form-data; boundary=\"a b;\\\"c\"; Charset=utf-8");
        assertEquals("multipart", ct.getType());
        assertEquals("form-data", ct.getSubtype());
        assertEquals("a b;\"c", ct.getParameter("boundary"));
        assertEquals("utf-8", ct.getParameter("CHARSET"));
        // toString lowercases the parameter name and quotes the boundary again, escaping its inner
        // quote once more.
        assertEquals("multipart/form-data; boundary=\"a b;\\\"c\"; charset=utf-8", ct.toString());
        // A parameter with '=' but nothing after it yields an empty value rather than an error.
        assertEquals("", new ContentType("text/plain; charset=").getParameter("charset"));

        ContentType html = new ContentType("text", "html");
        html.setParameter("title", "it's");
        // The apostrophe forces the value into quotes and is backslash-escaped inside them.
        assertEquals("text/html; title=\"it\\'s\"", html.toString());
    }

    @Test
    public void contentTypeErrors() {
        // Rejected in turn: empty input, a '<' in the subtype, a space in the subtype, no slash
        // before the parameters, a parameter without '=', an unterminated quote, and text after a
        // closing quote.
        String[] bad = {"", "text/ht<ml", "text/x html", "text;charset=x", "text/plain; charset",
                "text/plain; name=\"open", "text/plain; name=\"a\"b"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new ContentType(bad[i]);
                fail("accepted: " + bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void pathNormalisingAndConcatenation() {
        // A '.' segment is dropped and a '..' segment removes the one before it, so /a/./b/../c
        // becomes /a/c.
        assertEquals("/a/c", new Path("/a/./b/../c").toString());
        // A leading '..' on a relative path has nothing to remove and is kept.
        assertEquals("../x", new Path("../x").toString());
        // Empty segments from '//' and the trailing slash are dropped.
        assertEquals("a/b", new Path("a//b/").toString());
        assertFalse(new Path("").isAbsolute());
        assertEquals("/", Path.ROOT.concat(new Path(".")).toString());
        assertEquals("/a/c", new Path("/a/b").concat("../c").toString());
        // The argument's leading slash does not make the result absolute, so joining onto the
        // relative a stays relative.
        assertEquals("a/b", new Path("a").concat("/b").toString());
        assertEquals("/a", new Path("/a/b").getParent().toString());
        // The empty path has no parent, so null comes back.
        assertNull(new Path("").getParent());
        try {
            // /a has one segment, so index 1 is past the end.
            new Path("/a").subPath(1);
            fail("sub-path past the end");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void hostHeader() {
        String[] hosts = {"www.example", "www.example:", "www.example:x"};
        for (int i = 0; i < hosts.length; i++) {
            MockHttpServletRequest req = new MockHttpServletRequest("http://localhost:8080/");
            req.setHeader("Host", hosts[i]);
            assertEquals(hosts[i], 80, req.getServerPort());
            assertEquals(hosts[i].substring(0, 11), req.getServerName());
        }
    }

    @Test
    public void queryDecoding() {
        // %3D decodes to '=', the empty pair between && is skipped, '+' becomes a space and %26
        // becomes '&'.
        MockHttpServletRequest req = new MockHttpServletRequest("/find?a=1%3D2&&flag&b=x+y%26z");
        assertEquals("1=2", req.getParameter("a"));
        // A name with no '=' gives no value at all.
        assertNull(req.getParameter("flag"));
        assertEquals("x y&z", req.getParameter("b"));
    }

    @Test
    public void commitRules() throws IOException {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        resp.setStatus(HttpServletResponse.SC_FOUND, "moved");
        // Setting a status with a message does not by itself commit the response.
        assertFalse(resp.isCommitted());
        resp.getWriter();
        try {
            resp.getOutputStream();
            fail("output stream after writer");
        } catch (IllegalStateException expected) {
        }
        // This error status commits the response: the test expects its message in the body and a
        // content-length header.
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "boom");
        assertTrue(resp.isCommitted());
        assertTrue(resp.outputContainsText("boom"));
        assertTrue(resp.containsHeader("content-length"));
        try {
            resp.sendRedirect("/again");
            fail("redirect after commit");
        } catch (IllegalStateException expected) {
        }
        try {
            resp.resetBuffer();
            fail("resetBuffer after commit");
        } catch (IllegalStateException expected) {
        }

        resp = new MockHttpServletResponse();
        // Flushing the output stream commits the response even with nothing written.
        resp.getOutputStream().flush();
        assertTrue(resp.isCommitted());
        try {
            resp.getWriter();
            fail("writer after commit");
        } catch (IllegalStateException expected) {
        }

        resp = new MockHttpServletResponse();
        // outputContainsText only searches text bodies, so an image content type makes it throw.
        resp.setContentType("image/png");
        try {
            resp.outputContainsText("x");
            fail("searched a non-text body");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void headerNamesIgnoreCase() {
        MockHttpServletRequest req = new MockHttpServletRequest("/");
        req.setHeader("X-Count", "3");
        // A second setHeader for the same name adds a value instead of replacing it, so getHeader
        // and getIntHeader both return the first value, 3.
        req.setHeader("X-Count", "4");
        req.setHeader("If-Modified-Since", "Sun, 06 Nov 1994 08:49:37 GMT");
        req.setPostData("text/plain; charset=UTF-8", "x");
        assertEquals(3, req.getIntHeader("X-Count"));
        assertEquals("3", req.getHeader("x-COUNT"));
        assertEquals(Arrays.asList(new String[] {"3", "4"}), Collections.list(req.getHeaders("X-Count")));
        // getDateHeader parses the HTTP date into milliseconds since the epoch.
        assertEquals(784111777000L, req.getDateHeader("If-Modified-Since"));
        // setPostData also sets the Content-Type header from its first argument.
        assertEquals("text/plain; charset=UTF-8", req.getHeader("Content-Type"));
    }

    @Test
    public void servletPathAndPathInfo() {
        MockServletContext context = new MockServletContext();
        context.setServletMapping("greeter", "/greet/*");
        context.setServletMapping("lister", "*.do");
        // Each row is request path, expected servlet path and expected path info. A prefix mapping
        // splits at the end of the pattern, so /greet/en/x gives /greet and /en/x. An exact match
        // of the prefix leaves path info null, and an extension match or an unmatched path both
        // give the whole path as servlet path.
        String[][] cases = {
                {"/greet/en", "/greet", "/en"},
                {"/greet/en/x", "/greet", "/en/x"},
                {"/greet", "/greet", null},
                {"/list.do", "/list.do", null},
                {"/other/x", "/other/x", null}};
        for (int i = 0; i < cases.length; i++) {
            MockHttpServletRequest req = context.createHttpServletRequest(cases[i][0]);
            assertEquals(cases[i][0], cases[i][1], req.getServletPath());
            assertEquals(cases[i][0], cases[i][2], req.getPathInfo());
        }
        context = new MockServletContext();
        context.setServletMapping("all", "/*");
        MockHttpServletRequest req = context.createHttpServletRequest("/a/b");
        assertEquals("/a/b", req.getServletPath());
        assertNull(req.getPathInfo());
    }

    @Test
    public void defaultPortFromScheme() {
        MockHttpServletRequest req = new MockHttpServletRequest("https://shop.example/cart");
        assertEquals(443, req.getServerPort());
        assertEquals(443, req.getLocalPort());
        // The request URL spells out the default port explicitly.
        assertEquals("https://shop.example:443/cart", req.getRequestURL().toString());
        assertEquals(80, new MockHttpServletRequest("http://shop.example/cart").getServerPort());
    }

    @Test(expected = IllegalStateException.class)
    public void readerAfterInputStream() throws IOException {
        MockHttpServletRequest req = new MockHttpServletRequest("/");
        req.getInputStream();
        // The body may be read by stream or by reader but not both, so this call is expected to
        // throw.
        req.getReader();
    }

    @Test
    public void requestedSessionIdValid() {
        MockHttpServletRequest req = new MockHttpServletRequest("/");
        // The flag is false until it is set.
        assertFalse(req.isRequestedSessionIdValid());
        req.setRequestedSessionIdValid(true);
        assertTrue(req.isRequestedSessionIdValid());
    }

    @Test
    public void writerKeepsText() throws IOException {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        PrintWriter writer = resp.getWriter();
        writer.print("Hello ");
        resp.getWriter().print("World");
        // Every getWriter call returns the same writer, so the text from both prints accumulates.
        assertSame(writer, resp.getWriter());
        assertTrue(resp.outputContainsText("Hello World"));
        // Printing alone does not commit; flushBuffer does, and the text is kept.
        assertFalse(resp.isCommitted());
        resp.flushBuffer();
        assertTrue(resp.outputContainsText("Hello World"));

        resp = new MockHttpServletResponse();
        resp.getWriter().print("old");
        // resetBuffer before commit discards the buffered text but leaves the writer usable.
        resp.resetBuffer();
        resp.getWriter().print("new");
        assertTrue(resp.outputContainsText("new"));
        assertFalse(resp.outputContainsText("old"));
    }

    @Test
    public void resetClearsHeadersAndStatus() throws IOException {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        resp.setHeader("X-A", "1");
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.getWriter().print("gone");
        resp.reset();
        assertFalse(resp.containsHeader("X-A"));
        // Besides dropping headers and body, reset restores status 200 and the default content
        // type.
        assertEquals(HttpServletResponse.SC_OK, resp.getStatusCode());
        assertEquals("text/html; charset=UTF-8", resp.getContentType());
        assertFalse(resp.outputContainsText("gone"));

        resp.setHeader("X-A", "1");
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.flushBuffer();
        try {
            // Once flushBuffer has committed the response, reset throws and leaves the headers and
            // status untouched.
            resp.reset();
            fail("reset after commit");
        } catch (IllegalStateException expected) {
        }
        assertTrue(resp.containsHeader("X-A"));
        assertEquals(HttpServletResponse.SC_NOT_FOUND, resp.getStatusCode());
    }
}
