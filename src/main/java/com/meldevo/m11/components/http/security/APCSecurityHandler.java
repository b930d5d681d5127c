/*
 * Jetty SecurityHandler subclass whose handle override passes every request unchanged to the
 * parent, so it behaves exactly like Jetty's own handler.
 */
package com.meldevo.m11.components.http.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.security.SecurityHandler;

public class APCSecurityHandler
    extends SecurityHandler
{
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
        throws IOException, ServletException
    {
        super.handle(target, request, response, dispatch);
    }


}
