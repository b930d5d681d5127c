/*
 * Stores the encoding that the context maps to the client's locale as the charset request
 * attribute, before normal web application handling runs, so any page reached later can read it.
 */
package com.meldevo.m11.components.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.webapp.WebAppContext;

public class APCWebAppContext extends WebAppContext {

    @Override
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
            throws IOException, ServletException {
        String charset = getLocaleEncoding(request.getLocale());
        request.setAttribute("charset", charset);
        super.handle(target, request, response, dispatch);
    }
}
