package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaGetSetPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This class contains a servlet to get and set object values.
 */
public class DebugGetSet extends M11Servlet {

	private static final long serialVersionUID = -168218965995256598L;

	/**
	 * Initializes the servlet
	 * 
	 * @param aCtx
	 *            Not used
	 * @throws javax.servlet.ServletException
	 */
	@Override
	protected void init(PageContext aCtx) throws ServletException {
	}

	/**
	 * HTTP GET entry point.
	 * 
	 * @param aCtx
	 *            The page context for this GET
	 * @throws javax.servlet.ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(PageContext aCtx) throws ServletException, IOException {
		// Issues the form token that doPost checks, so a POST to this page only goes through after
		// a GET of it.
		setFormToken(aCtx.getRequest());
		// Display the page
		OmahaGetSetPage thePage = new OmahaGetSetPage(services);
		aCtx.writeHTML(thePage);
	}

	/**
	 * HTTP POST entry point.
	 * 
	 * @param aCtx
	 *            The page context for this POST
	 * @throws javax.servlet.ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(PageContext aCtx) throws ServletException,
			IOException {
		// A POST whose form token does not match the one issued on GET ends here, with no page
		// written.
		if (!verifyFormToken(aCtx)) {
			return;
		}
		// We will have either a get or a set
		OmahaGetSetPage thePage = new OmahaGetSetPage(services);
		StringBuilder response = new StringBuilder();
		// "Get" is tested before "Set", so a POST carrying both only runs the get. A POST carrying
		// neither is refused with an exception.
		if (aCtx.hasPostQueryValue("Get")) {
			doGetOperation(aCtx, thePage);
		} else if (aCtx.hasPostQueryValue("Set")) {
			String value = aCtx.getPostQueryValue("SetOID");
			// Without a SetOID nothing is set, and the page is written with no response text.
			if (value != null) {
				ObjectId set_oid = new ObjectId(value);
				value = aCtx.getPostQueryValue("SetValue");
				try {
					if (aCtx.set(set_oid, value)) {
						thePage.setResponse("The SET was successful!");
					} else {
						thePage.setResponse("The SET was not successful :(");
					}
				} catch (Exception x) {
					response.append(x);
				}
			}
		} else {
			throw new ServletException("invalid POST data");
		}

		aCtx.writeHTML(thePage);
	}

	/**
	 * Executes a get operation
	 */
	private void doGetOperation(PageContext aCtx, OmahaGetSetPage thePage) {
		String value = aCtx.getPostQueryValue("GetOID");
		if (value != null) {
			ObjectId get_oid = new ObjectId(value);
			Object r = aCtx.get(get_oid);
			// A null result from get is shown as an error. A missing GetOID leaves the response
			// unset.
			if (r == null) {
				thePage.setResponse("See error!");
				thePage.setGetError("An error ocurred");
			} else {
				thePage.setResponse(r.toString());
			}
		}
	}
}
