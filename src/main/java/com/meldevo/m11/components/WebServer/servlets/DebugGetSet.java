/*
 * Lets a page read or write one object by its ObjectId through the PageContext. GET renders the
 * page as it stands. POST reads the object named in GetOID, or writes SetValue to the object named
 * in SetOID, puts the outcome text on the page and then renders it. The servlet holds one page
 * instance that every request reuses, so a response set by an earlier POST is still shown until a
 * later one overwrites it.
 */
package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.pages.OmahaGetSetPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A simplistic means of accessing the data objects the server wants to expose.
 */
public class DebugGetSet extends M11Servlet {
    private OmahaGetSetPage thePage = new OmahaGetSetPage();

    /**
     * @see M11Servlet#init()
     */
    protected void init(PageContext p) throws ServletException {
    }

    /**
     * Handles GET requests
     */
    protected void doGet(PageContext p) throws ServletException,
    IOException {

        p.writeHTML(thePage);
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException,
    IOException {

        StringBuilder errors = new StringBuilder();

        // Get is checked first, so a POST that carries both Get and Set only reads.
        if(p.hasPostQueryValue("Get")) {
            doGetOperation(p);
        } else if(p.hasPostQueryValue("Set")) {
            String id = p.getPostQueryValue("SetOID");
            // A Set without SetOID changes nothing, and the previous response is rendered again.
            if(id != null) {
                ObjectId oid = new ObjectId(id);
                String value = p.getPostQueryValue("SetValue");

                try {
                    if(p.set(oid, value)) {
                        thePage.setResponse("The SET was successful!");
                    } else {
						thePage.setResponse("The SET was not successful :(");
                    }
                } catch(Exception e) {
                    errors.append(e);
                }
            }
        } else {
            throw new ServletException("invalid POST data");
        }

        p.writeHTML(thePage);
    }

    private void doGetOperation(PageContext p) {

        String id = p.getPostQueryValue("GetOID");

        if(id != null) {
            ObjectId oid = new ObjectId(id);

            Object value = p.get(oid);

            if(value != null) {
                thePage.setResponse(value.toString());
            }

            // A null from get counts as a failure, so the page shows an error marker instead of a
            // value.
            if(value == null) {
                thePage.setResponse("See error!");
                thePage.setGetError("An error ocurred");
            }
        }
	}
}
