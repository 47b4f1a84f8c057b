/*
 * Records whether forward or include was called on a dispatcher for one resource path, without
 * running any target; the request and response passed in are ignored.
 * MockServletContext.getRequestDispatcher makes a new instance per call, so a test must keep the
 * returned object to inspect it. The flags are never cleared, so after both calls both getters
 * return the path.
 */
package org.lanvotro.mock.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class MockRequestDispatcher implements RequestDispatcher {
    private String resource;

    private boolean forwarded;

    private boolean included;

    MockRequestDispatcher(String resource) {
        this.resource = resource;
    }

    /*
     * @see javax.servlet.RequestDispatcher#forward(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse)
     */
    public void forward(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        // Only the flag changes; nothing is written to the response, so its body and commit state
        // stay as they were.
        forwarded = true;
    }

    /*
     * @see javax.servlet.RequestDispatcher#include(javax.servlet.ServletRequest,
     *      javax.servlet.ServletResponse)
     */
    public void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        included = true;
    }

    public String toString() {
        return resource;
    }

    /**
     * @return the resource if it was forwarded to, otherwise null.
     */
    public String getForwardedURI() {
        return forwarded ? resource : null;
    }

    /**
     * @return the resource if it was included, otherwise null.
     */
    public String getIncludedURI() {
        return included ? resource : null;
    }
}
