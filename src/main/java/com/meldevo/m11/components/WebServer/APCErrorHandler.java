package com.meldevo.m11.components.WebServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.ee8.nested.Request;
import org.eclipse.jetty.ee8.nested.Response;
import org.eclipse.jetty.ee8.nested.ErrorHandler;

/**
 * A Simple Handler for generating error pages.
 */
public class APCErrorHandler extends ErrorHandler
{
    private static final Logger logger = LogManager.getLogger(APCErrorHandler.class);

    /* (non-Javadoc)
     * @see org.eclipse.jetty.server.handler.ErrorHandler#handle(java.lang.String, org.eclipse.jetty.server.Request,
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String method = request.getMethod();
        // Error pages are only rendered for GET, POST and HEAD; other methods are marked handled
        // so nothing further is written.
        if (!HttpMethod.GET.is(method) && !HttpMethod.POST.is(method) && !HttpMethod.HEAD.is(method))
        {
            baseRequest.setHandled(true); // no need to send again
            return;
        }

        // A 401 on a REST path returns without marking the request handled and without forwarding
        // to the error page.
        if (baseRequest.getOriginalURI().startsWith("/REST/") && response.getStatus() == 401)
        {
            // No need to display a page when a REST request is unauthorized, as the page won't show up properly given
            // that the request is asynchronous.
            return;
        }

        // Prefers the reason set on the Jetty response; for other response types or a missing
        // reason, falls back to the standard reason phrase for the status code.
        String reason = response instanceof Response ? ((Response) response).getReason() : null;
        if (reason == null)
        {
            byte[] reasonBuffer = HttpGenerator.getReasonBuffer(response.getStatus());
            reason = new String(reasonBuffer, StandardCharsets.UTF_8);
        }

        // These attributes are what the /error page reads to build its content, so they must be
        // set before the forward.
        request.setAttribute("code", response.getStatus());
        request.setAttribute("message", reason);
        request.setAttribute("uri", request.getServletPath());

        try
        {
            // If forwarding fails with ServletException, the parent's default error page is tried;
            // an IOException from either path still propagates to the caller.
            request.getRequestDispatcher("/error").forward(request, response);
        }
        catch (ServletException e)
        {
            // If there is any exception dispatching to /error, call the exception handler of the parent class
            // and log any exception it throws.
            try
            {
                super.handle(target, baseRequest, request, response);
            }
            catch (ServletException exception)
            {
                logger.error("Unable to handle the Exception", exception);
            }
        }
    }
}
