package org.lanvotro.mock.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * In-memory response used for tests: body bytes collect in bos, headers in a multimap, and the
 * response counts as sent once commit() has run.
 */
public class MockHttpServletResponse implements HttpServletResponse {
    private boolean committed;

    private int statusCode = SC_OK;

    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    private org.lanvotro.mock.util.MultiMap headers = new org.lanvotro.mock.util.MultiMap();

    private ServletOutputStream sos;

    private PrintWriter pw;

    private Writer writerOut;

    private String redirectUrl;

    private int bufferSize;

    private ArrayList cookies = new ArrayList();

    public MockHttpServletResponse() {
        // Starts with a UTF-8 charset, so the writer and error messages encode as UTF-8 until the
        // content type is replaced.
        setHeader("content-type", "text/html; charset=UTF-8");
    }

    public void sendError(int sc) throws IOException {
        // A second sendError, a redirect or a writer request after commit throws
        // IllegalStateException.
        checkCommit();
        statusCode = sc;
        commit();
    }

    public void setStatus(int sc) {
        statusCode = sc;
    }

    /**
     * The status is set and the response committed before the message bytes are appended to the
     * body; content-length then counts them too.
     */
    public void sendError(int sc, String msg) throws IOException {
        sendError(sc);
        if (msg != null) {
            String charset = getCharacterEncoding();
            // No charset parameter on the content type, so the message uses the platform default
            // encoding.
            if (charset == null) {
                bos.write(msg.getBytes());
            } else {
                bos.write(msg.getBytes(charset));
            }
            commit();
        }
    }

    public void setStatus(int sc, String msg) {
        // Codes 400 and above go through sendError, so they commit the response and fail if it is
        // already committed; lower codes only set the status.
        if (sc >= SC_BAD_REQUEST) {
            try {
                sendError(sc, msg);
            } catch (IOException e) {
//              convert to unchecked exception as javax.servlet.http.HttpServletResponse.setStatus(int, String) doesnot declare IOException
//              to be thrown.
                throw new RuntimeException(e.getMessage(), e);
            }
            return;
        }
        setStatus(sc);
    }

    /**
     * The URL is stored as given, without encoding; the response is committed, so only one
     * redirect is allowed.
     */
    public void sendRedirect(String url) throws IOException {
        checkCommit();
        setStatus(SC_MOVED_TEMPORARILY);
        this.redirectUrl = url;
        commit();
    }

    private void checkCommit() {
        if (committed) {
            throw new IllegalStateException("Response is already sent.");
        }
    }

    public boolean containsHeader(String header) {
        return headers.containsKey(header);
    }

    public void addIntHeader(String header, int val) {
        headers.add(header, String.valueOf(val));
    }

    public void setIntHeader(String header, int val) {
        headers.set(header, String.valueOf(val));
    }

    public void addDateHeader(String header, long datetime) {
        headers.add(header, HttpDateFormat.get().format(new Date(datetime)));
    }

    public void setDateHeader(String header, long datetime) {
        headers.set(header, HttpDateFormat.get().format(new Date(datetime)));
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public String encodeRedirectURL(String url) {
        return encodeUrl(url);
    }

    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    /**
     * The whole URL is form-encoded, e.g. "/a b?x=1" becomes "%2Fa+b%3Fx%3D1"; no session id is
     * added.
     */
    public String encodeURL(String url) {
        String charset = getCharacterEncoding();
        if (charset == null) {
            charset = "UTF-8"; // default when no charset is set.
        }

        try {
            return URLEncoder.encode(url, charset);
        } catch (UnsupportedEncodingException e) {
            // Reached when the content type names a charset the JVM does not support.
            throw new IllegalStateException("Unsupported encoding: " + charset);
        }
    }

    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public void setHeader(String name, String value) {
        headers.set(name, value);
    }

    /*
     * @see javax.servlet.ServletResponse#getBufferSize()
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /*
     * @see javax.servlet.ServletResponse#flushBuffer()
     */
    public void flushBuffer() throws IOException {
        // Commits even if neither the writer nor the output stream was ever obtained.
        if (pw != null) {
            pw.flush();
        }
        if (sos != null) {
            sos.flush();
        }
        commit();
    }

    /*
     * @see javax.servlet.ServletResponse#reset()
     */
    public void reset() {
        checkCommit();
        // reset headers and status code.
        this.statusCode = HttpServletResponse.SC_OK;
        // Headers go and the default content type comes back; cookies and the redirect URL are kept.
        headers.getMap().clear();
        setHeader("content-type", "text/html; charset=UTF-8");

        resetBuffer();
    }

    /*
     * @see javax.servlet.ServletResponse#resetBuffer()
     */
    public void resetBuffer() {
        checkCommit();
        flushWriter();
        bos.reset();
    }

    /**
     * Moves what the writer's encoder still holds into the buffer, without committing.
     */
    private void flushWriter() {
        if (writerOut != null) {
            try {
                writerOut.flush();
            } catch (IOException e) {
                // Only a closed writer fails, and closing flushed it already.
            }
        }
    }

    /*
     * @see javax.servlet.ServletResponse#isCommitted()
     */
    public boolean isCommitted() {
        return committed;
    }

    /*
     * @see javax.servlet.ServletResponse#setBufferSize(int)
     */
    public void setBufferSize(int size) {
        // The size is only recorded; the buffer grows without limit and never commits on its own.
        this.bufferSize = size;
    }

    public void setContentLength(int contentLength) {
        // commit() later overwrites this with the number of bytes actually buffered.
        setIntHeader("content-length", contentLength);
    }

    public PrintWriter getWriter() throws IOException {
        checkCommit();
        // Writer and output stream are mutually exclusive; repeated getWriter calls hand back the
        // writer already made.
        if (pw != null) {
            return pw;
        }
        if (sos != null) {
            throw new IllegalStateException(
                    "getOutputStream() is already called on this response.");
        }

        String charset = getCharacterEncoding();
        Writer w;
        if (charset == null) {
            w = new OutputStreamWriter(bos);
        } else {
            // The charset is fixed when the writer is created; a later setCharacterEncoding does
            // not change it.
            w = new OutputStreamWriter(bos, charset);
        }
        writerOut = w;
        pw = new PrintWriter(w) {
            // Flushing commits the response, so later getWriter, sendError or resetBuffer calls
            // throw.
            public void flush() {
                super.flush();
                commit();
            }

        };
        return pw;
    }

    /*
     * @see javax.servlet.ServletResponse#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        String contentType = getContentType();
        if (contentType != null) {
            return new ContentType(contentType).getParameter("charset");
        }
        return null;
    }

    /*
     * @see javax.servlet.ServletResponse#getContentType()
     */
    public String getContentType() {
        return headers.getValue("content-type");
    }

    /**
     * Sets the charset parameter of the content-type header.
     * 
     * @param charsetStr
     *            name of a supported charset.
     */
    public void setCharacterEncoding(String charsetStr) {
        // Probe: getBytes throws UnsupportedEncodingException for an unknown charset name.
        try {
            // check if the charset is supported
            "a".getBytes(charsetStr);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported encoding: "
                    + charsetStr);
        }

        String contentTypeStr = getContentType();
        ContentType contentType = null;
        if (contentTypeStr != null) {
            contentType = new ContentType(contentTypeStr);
        } else {
            // Without a content type, the header becomes text/html with the given charset.
            contentType = new ContentType("text", "html");
        }

        contentType.setParameter("charset", charsetStr);
        headers.set("content-type", contentType.toString());
    }

    /*
     * @see javax.servlet.ServletResponse#setContentType(java.lang.String)
     */
    public void setContentType(String ctype) {
// just check if the header structure is ok.
        new ContentType(ctype);
        headers.set("content-type", ctype);
    }

    /*
     * @see javax.servlet.ServletResponse#getLocale()
     */
    public Locale getLocale() {
        String localeStr = headers.getValue("content-language");
        if (localeStr != null) {
            // "en-US" gives Locale("en", "US", ""), "fr" gives Locale("fr", "", ""); tokens beyond
            // the third are ignored.
            StringTokenizer st = new StringTokenizer(localeStr, "-");
            String[] tuple = new String[] { "", "", "" }; // use defaults when
            // missing tokens.
            int i = 0;
            while (st.hasMoreTokens() && i < tuple.length) {
                tuple[i++] = st.nextToken();
            }
            return new Locale(tuple[0], tuple[1], tuple[2]);
        }
        // No content-language header, so the JVM default locale is returned.
        return Locale.getDefault();
    }

    /*
     * @see javax.servlet.ServletResponse#setLocale(java.util.Locale)
     */
    public void setLocale(Locale locale) {
        // the locale string uses '-' instead of '_' as separator.
        headers.set("content-language", locale.toString().replace('_', '-'));
    }

    public ServletOutputStream getOutputStream() throws IOException {
        checkCommit();
        if (pw != null) {
            throw new IllegalStateException(
                    "getWriter() is already called on this response.");
        }

        // Bytes go straight into the shared buffer; flushing commits like the writer does.
        sos = new ServletOutputStream() {
            public void write(int b) throws IOException {
                bos.write(b);
            }

            public void flush() throws IOException {
                super.flush();
                commit();
            }

        };
        return sos;
    }

    public void commit() {
        committed = true;
        // Each commit refreshes content-length, e.g. 12 buffered bytes give "12".
        setIntHeader("content-length", bos.size());
    }

    public Cookie[] getCookies() {
        return (Cookie[])cookies.toArray(new Cookie[cookies.size()]);
    }

    /**
     * @return the redirect URL set.
     */
    public String getRedirectURL() {
        return redirectUrl;
    }

    /**
     * @return the status code set.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @param subString
     *            text to look for.
     * @return true if the content of output stream (assumes it is a character
     *         text type) contains <b>subString</b>.
     * @throws IllegalStateException
     *             if the content type is not a text type or the charset used
     *             to convert the bytes to characters is not supported.
     */
    public boolean outputContainsText(String subString) {
        String contentTypeStr = getContentType();
        String encoding = null;

        if (contentTypeStr != null) {
            ContentType contentType = new ContentType(contentTypeStr);
            // Only "text" types can be searched; with no content type the bytes are decoded with
            // the platform default.
            if (!"text".equals(contentType.getType())) {
                throw new IllegalStateException(
                        "Content type is set to a non-text type: "
                                + contentTypeStr);
            }
            encoding = contentType.getParameter("charset");
        }

        flushWriter();
        String content;
        try {
            if (encoding != null) {
                content = bos.toString(encoding);
            } else {
                content = bos.toString();
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(
                    "Cannot read output with unsupported encoding: " + encoding);
        }
        return content.indexOf(subString) >= 0;
    }
}
