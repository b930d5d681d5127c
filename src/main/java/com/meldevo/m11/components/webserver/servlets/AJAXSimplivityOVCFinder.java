/*
 * Tests OVC connections for a posted list of hosts and returns the result as JSON. parseHostSet
 * splits the hosts value on whitespace into a set, and that set is passed to the SimpliVity
 * utilities. A bad form token gets 401, and an IOException is logged as a warning.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AJAXSimplivityOVCFinder extends AJAXServlet {

    private static final Logger logger = LogManager.getLogger(AJAXSimplivityOVCFinder.class);
    private static final long serialVersionUID = 7539591711348244310L;

    public AJAXSimplivityOVCFinder(ServiceManager services) {
        super(services);
    }

    @Override
    protected void doPost(PageContext pageContext) throws ServletException, IOException {
        try {
            if (verifyFormToken(pageContext, false)) {

                // The content type is set before anything is printed, so the response is marked as
                // JSON.
                pageContext.getResponse().setContentType("application/json");

                PrintWriter writer = new PrintWriter(pageContext.getOutputWriter());
                writer.print(services.getSimplivityUtils().checkOvcConnections(parseHostSet(pageContext)).toJson());
                writer.close();

            } else {
                pageContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } catch (IOException e) {
            logger.warn(e);
        }
    }

    /**
     * StringUtils.split breaks on runs of whitespace, and the HashSet drops repeats and order. For
     * example, "hostA  hostB hostA" yields two entries, hostA and hostB.
     */
    private Set<String> parseHostSet(PageContext pageContext) {
        final String pingSet = pageContext.getPostQueryValue("hosts");
        final Set<String> hosts = new HashSet<>();
        final String[] split = StringUtils.split(pingSet);

        for (String host : split) {
            hosts.add(host);
        }

        return hosts;
    }
}
