package org.lanvotro.mock.servlet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses HTTP dates as RFC 1123 writes them: "Sun, 06 Nov 1994 08:49:37 GMT".
 */
class HttpDateFormat {
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * SimpleDateFormat is not thread-safe, so each caller gets a new one.
     * 
     * @return a format with English names in GMT.
     */
    static DateFormat get() {
        DateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
