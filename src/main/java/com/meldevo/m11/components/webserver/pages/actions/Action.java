package com.meldevo.m11.components.webserver.pages.actions;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.util.Hashtable;

/**
 * Base class for all form actions declares the the interface, 
 * aka the methods that an Action must support. 
 * Specifically the Action is able to:
 * - draw itself to HTML. Derivatives must implement toHTML(PageContext) to provide
 *   their functionality.
 * - perform the function it is intended to do.
 * It has two attributes that are available after construction.
 * - the hidden form field for identifying the instance of the Action
 * - the servlet that is able to perform/execute any action required of it.
 */
public abstract class Action implements HTML {
	
	/**
	 * Created once per Action; setEvent writes the event's HTML id into it so the servlet can tell
	 * which object was posted.
	 */
	private Input theHiddenFormField;
	
	/**
	 * Reference to interface back to servlet for doing actions 
	 * related to devices, like changing attributes etc...
	 */
	protected M11Servlet theServlet = null;
	
	/**
	 * Tells the Action what the current event is. All kinds of information can be drawn
	 * from the event propagated.
	 */
	protected IFlexEventDescriptor theEvent = null;
		
	/**
	 * On direct setError(String) will save any error message for later display. Subsequently the HTML 
	 * functions must show this error to the user in a suitable fashion.
	 */
	protected String theError = null;
	
	/**
	 * Base class constructor
	 */
	public Action() {
		// The hidden field is always named "Event" and has no value until setEvent is called.
		super();
		
		theHiddenFormField = new Input();
		theHiddenFormField.setType("hidden");
		theHiddenFormField.setName("Event");
	}
	
	
	/**
	 * Default implementation simply does nothing. When a derivative sees this and does not 
	 * intend to support asynchronous refresh operation it need not (must not) override this
	 * method.
	 * @param pc Current environment definition of where a refresh will take place.
	 */
	public void refresh(PageContext pc) {
		
	}
	
	
	/**
	 * Default implementation simply does nothing. When a derivative has no action to perform
	 * it is not required, or must not, override this method.
	 * @param queryparms contains the query parameters that made his function get invoked.
	 * @param servlet the servlet to communicate back through.
	 */
	public void action(Hashtable queryparms, M11Servlet servlet) {
		
	}
	
	
	/**
	 * the servlet to perform any action thru. 
	 * @param sml servlet that is responsible.
	 */
	public void setServlet(M11Servlet sml) {
		
		theServlet = sml;
	}

	
	/**
	 * Setup the event. All kinds of information can be retrieved from the event.
	 * @param ed event descriptor.
	 */
	public void setEvent(IFlexEventDescriptor ed) {
		 
		// ed must not be null; this line reads from it before it is stored, so a null throws here
		// and leaves theEvent unchanged.
		theHiddenFormField.setValue(ed.getHTMLId());
		theEvent = ed;
	}

	
	/**
	 * Called by system to set-up for any error message.
	 * @param error the message to be displayed
	 */
	public void setError(String error) {
		theError = error;
	}
	
	
	/**
	 * The hidden field is needed by the servlet to identify the object the user 
	 * was interacting with.
	 * @return hidden field HTML.
	 */
	public HTML getHiddenEventNameField() {
		
		return theHiddenFormField;
	}
	
	/**
	 * Returns the click handler text for the given help topic, not a plain URL.
	 */
	protected String createHelpUrl(int helpId)  {
	    return ApcHelp.getOnClick(helpId);
	}

	/**
	 * The span is hidden and carries the fixed ids "helpUrl" and "aHelpUrl", so only one help span
	 * per page can be found by id.
	 */
	protected Span createHelpSpan(int helpId) {
	    Anchor anchor = ApcHelp.getHelpAnchor(helpId);
	    anchor.setId("aHelpUrl");
	    Span span = new Span();
	    span.add(anchor);
	    span.setCssClass("hidden");
	    span.setId("helpUrl");

	    return span;
	}
}
