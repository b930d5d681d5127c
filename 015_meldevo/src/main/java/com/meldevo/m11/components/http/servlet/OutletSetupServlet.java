package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class OutletSetup represents the servlet for the outlet setup page and the
 * submit event that generates when the apply button is clicked.
 * 
 * The underlying JSP component manages the named outlet groups.
 */
public class OutletSetupServlet extends M11Servlet 
{


    private final static String PCBE_DEFAULT_CHECKBOX = "pcbeDefaultCheckbox";
    private final static String PCBE_DEFAULT_CHECKBOX_CHECKED = "checked";
    private final static String SELECTED_PCBE_OUTLET = "pcbeOutletSelect";
    private final static String NAME = "name";
    
    // base name of the properties files holding the localized strings
    private final static String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.OutletSetup";

    protected final static String[] theResourceKeys = {
        //outletSetup.jsp
        "TitleOfPage",
        "Header",
        "ToolTipHeader",
        "SelectPCBEIconHint",
        "PCBESelectionTitle",
        "PCBESelectionNoDefault",
        "PCBEDefaultSelection",
        "PCBEDefaultCheckboxLabel",
        "OutletGroupNamingTitle",
        "Intro",
        "NameOutletsPCBEIconHint",
        "OutletName",
        "PCBEServer",
        "DefaultPCBEOutletTooltip",
        "OutletNameTooltip",
        "PCBEServerTooltip",
        "DefaultTooltip",
        "ApplyButton",
        "NavigateAwayMsg"
    };

    /**
     * Handles the HTTP GET method on the "outletsetup.jsp" page.
     * @param req
     * @param resp
     * @param e2eURL
     * @param lcl
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
    		Hashtable e2eURL, LocaleData lcl)
    throws ServletException, IOException
    {
        // test for loss of communications
    	if (!isCommunicationEstablished()) {
    		req.setAttribute("commslost", true);
    		req.getRequestDispatcher("/error").forward(req, resp);
		} else {
  	        // No help
    		req.getSession().setAttribute("nohelp", Boolean.TRUE);

    		// get access to outlet system
    		IOutletSystem outletSystem = (IOutletSystem)getServletContext().getAttribute("outletSystem");
    		// set the resource bundle locale for the i18n strings
    		outletSystem.setLocale(lcl.getResourcesLocale());

    		req.setAttribute("helppage","/contexthelp?page=OutletGroups.htm#Status");

            // apply the submitted outlet setup
        	if (req.getServletPath().endsWith("/setoutletsetup")) { 

        		if (outletSystem != null) {
        			// A missing or non-numeric selection becomes 0. When numbering starts at 1
        			// below, no group then matches and every group loses the PCBE flag.
        			int selectedPCBEOutletIndex = integerFromRequest(req.getParameter(SELECTED_PCBE_OUTLET));
            		// set show tooltips flag
            		outletSystem.setShowOutletCfgTooltips(req.getParameter("showtooltips") != null);

            		 // process PCBE default checkbox if outlet groups have not been configured
            		boolean changed = false;
                    // The default checkbox is honoured only before the first configuration.
                    // Afterwards the submitted selection is used as is and changed stays false.
                    if (!outletSystem.getOutletsHaveBeenConfigured()) {
                    	// This is compared with the same numbering as the form's name and
                    	// selection fields.
                    	int defaultPCBEOutletIndex = outletSystem.getDefaultPCBEOutletGroup().getOutletGroup().getValue();

                    	// If the "Default" checkbox is checked, the default PCBE selection is used.
                 	 	// Otherwise, the user selected group is used as the PCBE group.
                 	 	// The "changed" flag is set when the checkbox is checked or the
                 	 	// selection differs from the default.
                 	 	boolean pcbeDefaultCheckbox = false;
                     	String value = req.getParameter(PCBE_DEFAULT_CHECKBOX);
                        if (value != null && value.equals(PCBE_DEFAULT_CHECKBOX_CHECKED)) {
                 		    selectedPCBEOutletIndex = defaultPCBEOutletIndex;
                 		    pcbeDefaultCheckbox = true;
                 	    }
                 		// A checked box counts as a change even when it equals the default, so
                 		// accepting the default still marks the outlets as configured.
                 		if (pcbeDefaultCheckbox || (selectedPCBEOutletIndex != defaultPCBEOutletIndex)) {
                 			changed = true;
                 		}
                    }


    				// get all outlet groups
    				ArrayList<ISwitchedOutletGroup> outletGroups = outletSystem.getAllOutletGroups();

    				// iterate through the outlet groups and apply the submitted names
    				int index=0;
    				// if the active outlet group configuration is non-primary, skip
    				// the primary group when iterating through the list
    				if (!outletSystem.isMainOutletGroup()) {
    					// Starting at 1 shifts every suffix. The first listed group reads "name1"
    					// and is PCBE only if the selection is 1.
    					index = 1;
    				}
        				for (ISwitchedOutletGroup sog : outletGroups) {

        					// The parameter is passed as is, including null when the field is
        					// absent.
        					sog.setOutletName(req.getParameter(NAME + index));

        					// mark the selected group as the PCBE outlet
        					if (index == selectedPCBEOutletIndex) {
        						// At most one group gets the PCBE flag. All others are cleared on
        						// every submit.
        						sog.setPCBEOutlet(true);
        					} else {
        						sog.setPCBEOutlet(false);
        					}        					
        				

        					// next outlet group
        					index++;
        				
        			}
                    // if the outlets have not been configured yet and the setup
                    // changed from the default, mark them as configured
                    if ((outletSystem.getOutletsHaveBeenConfigured() == false) 
                            && (changed == true)) {
                        // changed can only be true if this flag was false at the start, so this
                        // runs at most on the first qualifying submit.
                        outletSystem.setOutletsHaveBeenConfigured(); 
                    }     				
        		}
        		String redirectURL = getRedirectContextPath() + "/outletsetup";
        		String e2eStr = getUrlCredentials(e2eURL);
        		if (e2eStr != null) {
        			redirectURL += e2eStr;
        		}
        		// always sleep to let the changes take effect.
        		try {
        			// Unlike the groups page, this pause happens on every submit, even when
        			// outletSystem is null or nothing changed.
        			Thread.sleep(2000);
        		} catch (InterruptedException e) {
        			if (M11Debug.IO) {
        				M11Debug.log(M11Debug.kSeverityIO, e);
        			}
        		}
        		resp.sendRedirect(resp.encodeRedirectURL(redirectURL));
        	} else {
        		req.setAttribute("localeData", lcl);
        		req.setAttribute("silentAuth", Boolean.valueOf(isConsoleRequest(req)));

        		// forward to jsp page
        		if (req.getServletPath().endsWith("/outletsetup")) {
        		boolean isMultipleOutletGroups = false;
        		
            	// The JSP uses this flag to decide how the group list is shown.
            	if(outletSystem.getAllOutletGroups().size() > 1) {
            		isMultipleOutletGroups = true;
            	}
            	req.setAttribute("isMultipleOutletGroups", isMultipleOutletGroups);
        		  req.getRequestDispatcher("/jsp/outletsetup.jsp").forward(req, resp);
        		} else {
        		  // Any other path under this servlet shows the error page with the
        		  // unsupported-URL flag.
        		  req.setAttribute("unsupportedURL", Boolean.TRUE);
        		  req.getRequestDispatcher("/error").forward(req, resp);
        		}

        	}
		}
    }
    
    /**
     * Handles the HTTP POST requests on the outletsetup page, simply calls doGet()
     * method in this file.
     * @param req
     * @param resp
     * @param e2eURL
     * @param lcl
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable e2eURL,
                           LocaleData lcl)
    throws ServletException, IOException
    {
        doGet(req, resp, e2eURL, lcl);
    }
    
    /**
     * Returns the name of the resource file in this servlet.
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceFilename()
     */
    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    /**
     * Returns resource keys
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceKeys()
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }
    
    /**
     * Null, empty, non-numeric and out-of-range input all yield 0.
     */
    private int integerFromRequest(String input) {
    	int value;
    	try {
    		value = (new Integer(input)).intValue();
    	} catch (NumberFormatException e) {
    		value = 0;
    	}
    	return value;
    }
}
