package com.calnelor.action.trail.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Replaces each HTTP request with one that keeps its body, so the body can be read again after the
 * controller has read it.
 */
public class HttpServletRequestReplacedFilter implements Filter {

    /**
     * Only HTTP requests are wrapped; any other request passes through unchanged.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            request = new BodyKeepingRequest((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    private static class BodyKeepingRequest extends HttpServletRequestWrapper {
        private final byte[] body;

        /**
         * The whole body is read into memory once, when the request is wrapped. An empty body
         * gives an empty array.
         */
        BodyKeepingRequest(HttpServletRequest request) throws IOException {
            super(request);
            this.body = request.getInputStream().readAllBytes();
        }

        @Override
        public ServletInputStream getInputStream() {
            // A new stream is made on each call, so every read starts at byte 0. This is what lets
            // the body be read twice.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    // Returns -1 once all bytes are read, which is also when isFinished turns
                    // true.
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            // Always decodes as UTF-8, whatever charset the request declares.
            return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
        }
    }
}
