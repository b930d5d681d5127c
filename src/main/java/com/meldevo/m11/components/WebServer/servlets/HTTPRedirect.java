/*
 * Answers each GET with a redirect to the URL given at construction; other HTTP methods get
 * HttpServlet's default handling.
 */
package com.meldevo.m11.components.WebServer.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPRedirect extends HttpServlet {

    private String theRedirectURL = null;

    /**
     * Every redirect uses this one URL as given.
     */
    public HTTPRedirect(String redirectURL) {
        theRedirectURL = redirectURL;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
    IOException {
        response.sendRedirect(theRedirectURL);
    }
}
