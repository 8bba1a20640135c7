package com.calnelor.action.trail.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;

/**
 * Reads a request's body as text.
 */
public class HttpHelper {

    /**
     * Reads the body from the request's input stream; a second read needs the replaced request of
     * HttpServletRequestReplacedFilter.
     */
    public static String getBodyString(ServletRequest request) {
        // Reads to the end of the stream. Without the replaced request, a later read finds the
        // stream already spent.
        try {
            return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
