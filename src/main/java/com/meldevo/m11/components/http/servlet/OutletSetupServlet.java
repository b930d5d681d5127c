package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to display and change outlet names and selected PCBE outlet
 * <p>
 */
public class OutletSetupServlet extends PCBEServlet {
    private static final String PCBE_DEFAULT_CHECKBOX ="pcbeDefaultCheckbox";
    private static final String PCBE_DEFAULT_CHECKBOX_CHECKED ="checked";
    private static final String SELECTED_PCBE_OUTLET = "pcbeOutletSelect";
    private static final String NAME = "name";
    private static final String FORM_NAME="outletsetupform";
    private static final String ATTR_SCHEDULES          = "schedules";
    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

    public OutletSetupServlet() {
        setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_OutletSetup"); 
		}
 
    @Override
    protected void doGet(HttpServletRequest request,
                HttpServletResponse response, Hashtable wizardDirtyHash,
                LocaleData localeData) throws ServletException, IOException {

        // get the capabilities for the underlying device.
        // this will tell whether we are valid for back up or not.
        // if back ups, outlet page will do a redirect to the status page.
        IUPSCapabilities caps = DataModelRegistry
                .getDataModel(IUPSCapabilities.class);

        assert caps != null;
        // get simple signalling
        request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, caps.isSimpleSignalling());
        // Only "/outletsetup" renders the page; other mapped paths get 501.
        if (request.getServletPath().endsWith("/outletsetup")) {
            IUPSStatus status = DataModelRegistry
                    .getDataModel(IUPSStatus.class);
            IScheduledShutdownMonitor sched = DataModelRegistry
                    .getDataModel(IScheduledShutdownMonitor.class);
            if (sched == null || status == null ) {
                throw new ServletException(
                        "Failed to retrieve data model from DataModelRegistry");
            }
            if (!status.isCommunicationEstablished()) {
                request.setAttribute("commslost", true);
                request.getRequestDispatcher("/error").forward(request,
                                response);
            } 
            else {
                IOutletSystem outletSystem = (IOutletSystem) this
                        .getServletContext().getAttribute("outletSystem");
                // outletSystem is used without a null check, so the servlet context must already
                // hold "outletSystem" here.
                if (caps.isBackUPS() || !outletSystem.isOutletSetupSupported()) {
                    // firmware is reporting that don't need to display
                    // the outlet setup page.
                    response.sendRedirect(response.encodeRedirectURL("/status"));
                } else {
                    // Set properties on Form page, inserted as request attributes on
                    // returned HTML
                    FormPage formPage = new FormPage(localeData,
                            "OutletSetup.TitleOfPage",
                            FORM_NAME, FORM_NAME,
                            "/setoutletsetup", "OutletSetup.Header");

                    // Set banner html into form page
                    formPage.setBanner(getBanner(request, localeData));

                    // Set menu options (becuase if not in wizard mode)
                    if (!isWizardPageRequest(wizardDirtyHash)) {
                        formPage.setMenus(getMenus(localeData));
                    } else {
                        // if on a wizard page set a more to the point title. The title
                        // set above
                        // is for the webpage and has regard to the tabbed nature of this
                        // page.
                        formPage.setHeader(localeData
                                .getProperty("ShutdownWizard.Header")
                                + " - " + localeData.getProperty("OutletSetup.Header"));
                    }

                    request.setAttribute("page", formPage);
                    request.setAttribute(ATTR_SCHEDULES, sched.getScheduleShutdown().getEnable());
                    request.setAttribute("wizard",
                            isWizardPageRequest(wizardDirtyHash));
                    request.setAttribute("pageAfterWizard",
                            getPageAfterWizard());
                    // add the properties file as a parameter so the on-screen string
                    // constants can be retrieved.
                    request.setAttribute("localeData", localeData);
                    // add the button set into the page for apply button.
                    formPage.getButtons().add(
                            new Button(localeData, "apply",
                                    "ButtonApply"));
					// Set a token so this request can only be completed once.
                	setFormToken(request);
                	// The JSP is told whether more than one outlet group exists, which is computed
                	// from the full group list.
                	request.setAttribute("isMultipleOutletGroups", outletSystem.getAllOutletGroups().size()> 1);
                	request.getRequestDispatcher("/jsp/outletsetup.jsp").forward(request, response);
                } // server provides portal to set outlet names/pcbe offset value.
            } // communications established.
        }
        else {
        	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request,
                HttpServletResponse response, Hashtable wizardDirtyHash,
                LocaleData localeData) throws ServletException, IOException {

        // Only "/setoutletsetup" accepts POSTs; any other mapped path gets 501.
        if (request.getServletPath().endsWith("/setoutletsetup")) {
            IUPSStatus status = DataModelRegistry
                    .getDataModel(IUPSStatus.class);
            IScheduledShutdownMonitor sched = DataModelRegistry
                    .getDataModel(IScheduledShutdownMonitor.class);

            if (sched == null || status == null ) {
                throw new ServletException(
                        "Failed to retrieve data model from DataModelRegistry");

            }
            if (!status.isCommunicationEstablished()) {
                request.setAttribute("commslost", true);
                request.getRequestDispatcher("/error").forward(request,
                                response);
            } 

            else {
	        	//Validate formtoken
    			if (!verifyFormToken(request)) {
    				// A bad or reused form token gets 401 before names or the PCBE outlet are
    				// changed.
    				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    				return;
    			}

    			IOutletSystem outletSystem = (IOutletSystem) this.getServletContext()
                    .getAttribute("outletSystem");

                boolean display =false;
                
                // If all Wizard values are at their default values, do not bother trying set them
                if (!isWizardPageRequest(wizardDirtyHash) || isWizardPageDirty(wizardDirtyHash)) {
					if (outletSystem != null){
						display=true;	
					}
                }
                
                if (display) {
                    // get the outlet group selected to be the PCBE offset
                    // this will be the enumeration of the Outlet Group.
                    int outletGroup = integerFromRequest(request
                            .getParameter(SELECTED_PCBE_OUTLET));
                    //Record whether tooltips are displayed
                    display= ( request.getParameter("showtooltips") != null );
                    outletSystem.setShowOutletCfgTooltips(display);
                    
                    // display is reused from here on: true means this post should mark outlets as
                    // configured.
                    display=false; // now use this for are we actually changed anything.
                
                    // The default checkbox is honoured only before the first configuration; after
                    // that the posted selection is always used.
                    if (!outletSystem.getOutletsHaveBeenConfigured()) {
                        // check if the default PCBE offset has been selected.
                        int defaultOutletGroup = outletSystem
                                .getDefaultPCBEOutletGroup().getOutletGroup()
                                .getValue();
                        boolean useDefault = false; // use default or not
                        String tempDefault = request
                                .getParameter(PCBE_DEFAULT_CHECKBOX);
                        if (tempDefault != null) {
                            // Only the exact value "checked" replaces the posted selection with
                            // the default group number.
                            if (tempDefault.equals(PCBE_DEFAULT_CHECKBOX_CHECKED)) {
                                outletGroup = defaultOutletGroup;
                                useDefault = true;
                            }
                        }
                        // Until outlets are configured, choosing the default via the checkbox or a
                        // non-default group both count as configuring; posting the default group
                        // without the checkbox does not.
                        if (useDefault || outletGroup != defaultOutletGroup ) {
                            display=true;
                            // will only set has been configured if the passed in value
                            // is different from the default.
                        	//  If the default is selected still need to set outlets configured
                        		
                        }
                    }
                    
                    // now get the outlet group list.
                    ArrayList<ISwitchedOutletGroup> outletGroupList = outletSystem.getAllOutletGroups();
                    
                    int targetcount=0;
                    // Field suffixes start at 1 when there is no main outlet group, so the first
                    // listed group reads "name1" and matches PCBE selection 1; with a main group
                    // it starts at 0.
                    if (!outletSystem.isMainOutletGroup()) {
                    	targetcount=1;
                    	}
                    
                    // Now distribute outlet names and PCBE flag.
                    for (ISwitchedOutletGroup outletGroupInstance : outletGroupList) {
                        // Set the name
                        outletGroupInstance.setOutletName(request
                                            .getParameter(NAME + targetcount));
                        // Set PCBE offset.
                        if (targetcount == outletGroup) {
                            // The PCBE group is also forced to be a target; setting PCBE false on
                            // others leaves their target flag as it was.
                            outletGroupInstance.setPCBEOutlet(true);
                            // pcbe always selected
                            outletGroupInstance.setTargetOutlet(true);
                        }

                        else {
                            outletGroupInstance.setPCBEOutlet(false);
                        }
                        // Suffix advances once per group so names and the PCBE index stay aligned
                        // with list order.
                        targetcount += 1;
                    }
                    
                    // now check if outlet has been configured and set respectively.
                    
                    if (!outletSystem.getOutletsHaveBeenConfigured() && display ) {
                        // first time we are setting outlet configurtion
                        outletSystem.setOutletsHaveBeenConfigured();
                    }
                    // The 2.5 second pause runs after every applied post, changed or not.
                    try {
						// Don't redisplay the page too quickly as to miss the change
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						if (M11Debug.IO) {
						        M11Debug.log(M11Debug.kSeverityIO, e);
							  }
				  	  }
                }

            	String redirectURL = getRedirectContextPath() + "/outletsetup";
            	if (isWizardPageRequest(wizardDirtyHash)) {
            		// The wizard continues at config page 2; a normal request redisplays this
            		// page.
            		redirectURL = getRedirectContextPath() + "/config?page=2";
            		}
                // Send a redirect back to this page;
                // This will cycle round again through this code
                // and display the user modified options.
                response.sendRedirect(response.encodeRedirectURL(redirectURL));
            }
        }
        else {
        	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }


	private int integerFromRequest(String  parm) {
		int parmInt=0;
		try {
			// Integer.valueOf(null) throws NumberFormatException, so an absent parameter also
			// yields 0.
			parmInt = Integer.valueOf( parm );
	    } catch (NumberFormatException e) {
	       // unparsable or missing values count as 0
	    }
		return parmInt;
		}

}
