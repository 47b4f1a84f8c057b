/*
 * Formats messages through java.text.MessageFormat; the one-argument overload returns the message
 * unchanged, so its braces and quotes stay literal.
 */
package org.lanvotro.mock.util;

import java.text.MessageFormat;

public abstract class MessageUtil {
    public static String format(String message, Object param) {
        return format(message, new Object[]{param});
    }

    public static String format(String message, Object[] params) {
        return MessageFormat.format(message, params);
    }

    public static String format(String message) {
        return message;
    }
}
