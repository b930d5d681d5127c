/*
 * Adjusts session attributes by request path, then hands every request to Jetty's form
 * authentication. New sessions reaching "/main", and any session reaching "/accessdenied" or
 * "/logout", get an "authenticated" flag. A "/j_security_check" login post clears that flag and
 * sets the post-login destination to "/main".
 */
package com.meldevo.m11.components.http.security;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpSession;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.security.FormAuthenticator;
import org.mortbay.jetty.security.UserRealm;

public class APCFormAuthenticator
    extends FormAuthenticator
{

    public APCFormAuthenticator()
    {
    }

    public Principal authenticate(
        UserRealm realm, 
        String pathInContext, 
        Request request, 
        Response response)
        throws IOException
    {
        // A session is created only when a response exists; without one, a missing session stays
        // null and all path handling is skipped.
        HttpSession session = request.getSession(response!=null);
        if (session!=null && session.isNew())
        {
            if (pathInContext.endsWith("/main") && session.isNew())
                session.setAttribute("authenticated", true);
        }
		
        if (session != null) { 
            if (pathInContext.endsWith("/accessdenied") ||
                pathInContext.endsWith("/logout"))
              	session.setAttribute("authenticated", true);
            if (pathInContext.endsWith("/j_security_check")) {
                session.setAttribute("org.mortbay.jetty.URI", "/main");
            	session.removeAttribute("authenticated");
            }
		}

		return super.authenticate( realm, pathInContext, request, response);
   }
}
