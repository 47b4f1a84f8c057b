package org.lanvotro.mock.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The rules the servlet mocks rest on: content types, paths, the Host header, the query and the
 * response's commit.
 */
public class ServletRulesTest {

    @Test
    public void contentTypeParsingAndQuoting() {
        ContentType ct = new ContentType(
                "multipart/form-data; boundary=\"a b;\\\"c\"; Charset=utf-8");
        assertEquals("multipart", ct.getType());
        assertEquals("form-data", ct.getSubtype());
        assertEquals("a b;\"c", ct.getParameter("boundary"));
        assertEquals("utf-8", ct.getParameter("CHARSET"));
        assertEquals("multipart/form-data; boundary=\"a b;\\\"c\"; charset=utf-8", ct.toString());
        assertEquals("", new ContentType("text/plain; charset=").getParameter("charset"));

        ContentType html = new ContentType("text", "html");
        html.setParameter("title", "it's");
        assertEquals("text/html; title=\"it\\'s\"", html.toString());
    }

    @Test
    public void contentTypeErrors() {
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
        assertEquals("/a/c", new Path("/a/./b/../c").toString());
        assertEquals("../x", new Path("../x").toString());
        assertEquals("a/b", new Path("a//b/").toString());
        assertFalse(new Path("").isAbsolute());
        assertEquals("/", Path.ROOT.concat(new Path(".")).toString());
        assertEquals("/a/c", new Path("/a/b").concat("../c").toString());
        assertEquals("a/b", new Path("a").concat("/b").toString());
        assertEquals("/a", new Path("/a/b").getParent().toString());
        assertNull(new Path("").getParent());
        try {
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
        MockHttpServletRequest req = new MockHttpServletRequest("/find?a=1%3D2&&flag&b=x+y%26z");
        assertEquals("1=2", req.getParameter("a"));
        assertNull(req.getParameter("flag"));
        assertEquals("x y&z", req.getParameter("b"));
    }

    @Test
    public void commitRules() throws IOException {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        resp.setStatus(HttpServletResponse.SC_FOUND, "moved");
        assertFalse(resp.isCommitted());
        resp.getWriter();
        try {
            resp.getOutputStream();
            fail("output stream after writer");
        } catch (IllegalStateException expected) {
        }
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
        resp.getOutputStream().flush();
        assertTrue(resp.isCommitted());
        try {
            resp.getWriter();
            fail("writer after commit");
        } catch (IllegalStateException expected) {
        }

        resp = new MockHttpServletResponse();
        resp.setContentType("image/png");
        try {
            resp.outputContainsText("x");
            fail("searched a non-text body");
        } catch (IllegalStateException expected) {
        }
    }
}
