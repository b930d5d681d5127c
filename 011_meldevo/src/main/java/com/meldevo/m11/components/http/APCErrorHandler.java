/*
 * Replaces Jetty's default error output with a page served at "/error". It copies the status code,
 * reason and servlet path of the failed request into request attributes and forwards there. It
 * falls back to the inherited output only if the forward throws ServletException.
 */
package com.meldevo.m11.components.http;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Custom error page handler.
 *
 * Derives from ErrorHandler class.
 *
 */
public class APCErrorHandler extends ErrorHandler
{
    @Override
	public void handle(String target,Request baseRequest,HttpServletRequest request,HttpServletResponse response)
	throws IOException
    {
        AbstractHttpConnection connection = AbstractHttpConnection.getCurrentConnection();

        String method=request.getMethod();
        // Other methods get no error body; the response is left as it stands.
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD"))
            return;

        int code = connection.getResponse().getStatus();
        String reason=connection.getResponse().getReason();
        // Standard phrase for the status, for example 404 gives "Not Found"; it stands in for the
        // reason when none was set.
        String httpMessage=HttpGenerator.getReasonBuffer(code).toString();

        if (reason==null)
            reason=httpMessage;

        request.setAttribute("code",Integer.valueOf(code));
        request.setAttribute("message",reason);
        request.setAttribute("httpmsg",httpMessage);

		request.setAttribute("uri", request.getServletPath());

        try
        {
	        // "/error" matches ServerConfig.kErrorPath, which the servlet table maps to
	        // ErrorServlet.
	        RequestDispatcher disp = request.getRequestDispatcher("/error");
	        disp.forward(request,response);
    	}
    	catch( ServletException ex )
    	{
    		// Only ServletException falls back here; an IOException from the forward propagates to
    		// the caller.
    		super.handle(target, baseRequest, request, response);
    	}
    }
}
