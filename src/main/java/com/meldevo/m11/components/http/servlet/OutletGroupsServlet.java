package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to present and modify Outlet Parameters.
 */

// **************************************************************************
public class OutletGroupsServlet extends PCBEServlet {
	private static final String FORM_NAME 				= "outletform"; 
	private static final String TARGET         			= "target";
	private static final String TURN_OFF_SETTING 		= "turnOffCountdownSetting";
	private static final String STAY_OFF_SETTING 		= "stayOffCountdownSetting";
	private static final String TURN_ON_SETTING 		= "turnOnCountdownSetting";
	private static final String MIN_RUNTIME_SETTING  	= "minimumReturnRuntimeSetting";
	private static final String MANUAL_TURN_ON   		= "manualTurnOn";
	private static final String SELECTED_TAB  			= "selectedTab";
	private static final String ATTR_SCHEDULES          = "schedules";
    private static final String ATTR_TURN_ON_DELAY_DATA = "turnOnDelayData";
    private static final String ATTR_RETURN_CHARGE_DATA = "returnChargeData";
	private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

	 public OutletGroupsServlet() {
			 setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_OutletSequence"); 
			}


    @Override
    protected void doGet(HttpServletRequest request,
                HttpServletResponse response, Hashtable wizardDirtyHash,
                LocaleData localeData) throws ServletException, IOException {
	
			// If the system is running off the back UPS don't display outlet config.
            IUPSCapabilities caps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
            assert caps != null;

            // get simple signalling
        	request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, caps.isSimpleSignalling());
		    // Only the "/outletcfg" path renders the page; any other servlet path mapped here gets
		    // 501 Not Implemented.
		    if (request.getServletPath().endsWith("/outletcfg")) {
		        IUPSStatus status = DataModelRegistry
		                    .getDataModel(IUPSStatus.class);
		        assert status != null;

		
			    // Without UPS communication the outlet values cannot be read, so the request is
			    // forwarded to the error page with "commslost" set and nothing else is rendered.
			    if (!status.isCommunicationEstablished()) {
			        	request.setAttribute("commslost", true);
			            request.getRequestDispatcher("/error").forward(request, response);
			            return;
				 }
		            
			IOutletSystem outletSystem =  (IOutletSystem) this.getServletContext()
                    .getAttribute("outletSystem");
			   	
			IScheduledShutdownMonitor sched = DataModelRegistry
		             									.getDataModel(IScheduledShutdownMonitor.class);
			
			// The caps check here runs after caps has already been dereferenced above, so only
			// sched and outletSystem can still make it fail.
			if (sched == null || outletSystem == null || caps == null) {
			       		throw new ServletException("Failed to retrieve data model from DataModelRegistry");
					}
			
			// Back-UPS units get no outlet configuration page; they are redirected to status
			// before any form is built.
			if (caps.isBackUPS()) {
			        	response.sendRedirect(response.encodeRedirectURL("/status"));
			        	return;
					}
			

			// Set properties on Form page, inserted as request attributes on returned HTML
            FormPage formPage = new FormPage(localeData,
                    "OutletSequence.TitleOfPage",
                    FORM_NAME, FORM_NAME,
                    "/setoutletcfg", "OutletSequence.Header");

            // Set banner html into form page
            formPage.setBanner(getBanner(request, localeData));

            
            // Set menu options (becuase if not in wizard mode)
            if (!isWizardPageRequest(wizardDirtyHash)) {
                formPage.setMenus(getMenus(localeData));
            } else {
                // if on a wizard page set a more to the point title. The title set above
                // is for the webpage and has regard to the tabbed nature of this page.
                formPage.setHeader(localeData
                        .getProperty("ShutdownWizard.Header")
                        + " - "
                        + localeData.getProperty("OutletSequence.Header"));
            }
            		// The JSP receives whether scheduled shutdown is enabled;
            		// getScheduleShutdown() must not return null here.
            		request.setAttribute(ATTR_SCHEDULES, sched.getScheduleShutdown().getEnable());
                    request.setAttribute("page", formPage);
                    request.setAttribute("wizard", isWizardPageRequest(wizardDirtyHash));
                    request.setAttribute("pageAfterWizard", getPageAfterWizard());
                    // add the properties file as a parameter so the on-screen string constants can be retrieved.
                    request.setAttribute("localeData", localeData);
                    
                    
                    // For UPSLink UPSs set up the main outlet group.
                    	boolean isUPSLinkUPS=caps.isUPSLinkUPS();
                    	request.setAttribute("isUPSLink", isUPSLinkUPS);
                        
                    	// Defaults to true so non-UPSLink devices always show minimum return
                    	// runtime; only UPSLink devices ask the main outlet group.
                    	boolean isMinimumReturnRuntimeSupported=true;
                    	if (isUPSLinkUPS) {
                    		ISwitchedOutletGroup mainOutletGroup = outletSystem.getMainOutletGroup();
                    		if (mainOutletGroup == null) {
                    			throw new ServletException("Failed to retrieve Main Outlet Group data model from DataModelRegistry");
                    		}
                    		
                    		SelectValue turnOnDelayDataSelect = new SelectValue("new_turnOnDelayData");
                    		List<Integer> settings = mainOutletGroup.getAllowedTurnOnCountdownSettings();
                    		if (settings != null ) {
        	        			turnOnDelayDataSelect.setOptionList(settings);
        	                    // If the current setting is not in the allowed list, indexOf gives
        	                    // -1 and that is passed on as the selected index.
        	                    turnOnDelayDataSelect.setSelectedIndex(settings.indexOf(mainOutletGroup.getTurnOnCountdownSetting()));
        	        		}
                    		// The select is stored even when settings is null, so the JSP always
                    		// finds the attribute on UPSLink devices, possibly with no options.
                    		request.setAttribute(ATTR_TURN_ON_DELAY_DATA, turnOnDelayDataSelect);
                    		
                    		//See if we should provide Minimum Return Runtime.
                    		isMinimumReturnRuntimeSupported=mainOutletGroup.isMinimumReturnRuntimeSupported();
                    		request.setAttribute("isMininumReturnRuntimeSupported",isMinimumReturnRuntimeSupported);
                    		if (isMinimumReturnRuntimeSupported) {
	                    		SelectValue returnChargeDataSelect = new SelectValue("new_returnChargeData");
	                    		//Need Min Return Runtime
	                    		List<Integer> minimumReturnRuntimeSettings = mainOutletGroup.getAllowedMinimumReturnSettings();
	                    		if (minimumReturnRuntimeSettings != null ) {
	        	                    // could be null if the data can't be retrieved
	        	        			returnChargeDataSelect.setOptionList(minimumReturnRuntimeSettings);
	        	                    // Same lookup as the turn-on delay: a value outside the
	        	                    // allowed list yields index -1.
	        	                    returnChargeDataSelect.setSelectedIndex(minimumReturnRuntimeSettings.indexOf(mainOutletGroup.getMinimumReturnRuntimeSetting()));
	        	        		}
	                    		request.setAttribute(ATTR_RETURN_CHARGE_DATA, returnChargeDataSelect);
	                    		}
                    	}
                    	// Set again outside the UPSLink branch so the attribute exists for every
                    	// device, overwriting the value set above with the same result.
                    	request.setAttribute("isMininumReturnRuntimeSupported",isMinimumReturnRuntimeSupported);
                    	
                    	
                    	// Default to the first tab when none has been selected yet.
                    	if (request.getSession().getAttribute(SELECTED_TAB) == null) {
                    	// Tab 0 is stored only when the session has no tab yet, so a tab chosen on
                    	// a previous POST survives redisplays.
                    	request.getSession().setAttribute(SELECTED_TAB, 0);
                   		}
                    	
                    	// Set a token so this request can only be completed once.
                    	setFormToken(request);
                        // The form token must be set before forwarding so the JSP can embed it and
                        // the POST can verify it.
                        request.getRequestDispatcher("/jsp/outletcfg.jsp").forward(request, response);
	    } else {
	        	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	    		}
	}

	    @Override
	    protected void doPost(HttpServletRequest request,
	                HttpServletResponse response, Hashtable wizardDirtyHash,
	                LocaleData localeData) throws ServletException, IOException {
		
		    // Only "/setoutletcfg" accepts POSTs; any other mapped path gets 501 Not Implemented.
		    if (request.getServletPath().endsWith("/setoutletcfg")) {
		    	
	            IUPSStatus status = DataModelRegistry
	                    .getDataModel(IUPSStatus.class);
	            assert status != null;

		            
			if (!status.isCommunicationEstablished()) {
				      	request.setAttribute("commslost", true);
				      	request.getRequestDispatcher("/error").forward(request, response);
				      	return;
					}
			        
			
			//Validate formtoken
	    	if (!verifyFormToken(request)) {
	    		// A missing or reused form token rejects the POST with 401 before any outlet
	    		// setting is touched.
	    		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	    		return;
	    		}
			
			   	DEBUG.Trace("setoutletcfg: reguest received by server");
	        	
		   		boolean display =false;
		   		// True once any outlet setting has actually been changed.
		   		boolean changed =false;
		   		
		   		IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute("outletSystem");
		     	IOSShutdown osShutdown = (IOSShutdown) getServletContext()
		     	            .getAttribute("osShutdown");
			    IUPSCapabilities caps = DataModelRegistry
			    		                   .getDataModel(IUPSCapabilities.class);
			    
			    
			    // caps is checked here too because it is used for the stay-off decision inside the
			    // loop.
			    if ( (osShutdown == null ) || (outletSystem == null ) || (caps == null ) ) { 
		        	throw new ServletException("Failed to retrieve data model from DataModelRegistry");
			    }
		    	   		
  
	            // If all Wizard values are at their default values, do not bother trying set them
	            if (!isWizardPageRequest(wizardDirtyHash) || isWizardPageDirty(wizardDirtyHash)) {
			    
					// outletSystem is already non-null at this point, so display depends only on
					// the wizard condition.
					if (outletSystem != null){
						display=true;	
					}
				}
			
	            if (display) {
		        	
				// set up outlet state.
	
					try {
				    	//Record whether tooltips are displayed
						boolean showTips = ( request.getParameter("showtooltips") != null );
	
						outletSystem.setShowOutletCfgTooltips(showTips);
				
						// Form fields are matched to groups by position: the n-th group in this
						// list reads parameters with suffix n, starting at 0.
						ArrayList<ISwitchedOutletGroup> outletGroupList = outletSystem.getAllOutletGroups();
				    	
						// targetcount is the per-group field suffix, so it must advance exactly
						// once per group, at the end of the loop body.
						int targetcount=0;
						boolean sawIsMain=false;
						// Once a PCBE main group is seen, sawPCBE stays true and every later group
						// is forced to be a target.
						boolean sawPCBE=false;
						// True if the manual turn on parameter was not posted.
						boolean handlePowercycling = !(request.getParameter(MANUAL_TURN_ON) != null);
	
						
						// Now distribute outlet state.
						for (ISwitchedOutletGroup outletGroup : outletGroupList) {
							//Turn off countdown setting
							int proposedValue=integerFromRequest(request.getParameter(TURN_OFF_SETTING+targetcount));
							// A missing or non-numeric field parses to 0, so an absent field sets
							// that countdown to 0 rather than leaving it unchanged.
							if ( proposedValue != outletGroup.getTurnOffCountdownSetting() ) {
								changed=true;
								outletGroup.setTurnOffCountdownSetting(proposedValue);
								}
	
							// Stay-off, turn-on and minimum-runtime values are applied only when
							// the manual turn on box was posted; otherwise only turn-off is
							// written.
							if (!handlePowercycling) {
								//Stay off setting (not for UPSLink UPSs)
								if (!caps.isUPSLinkUPS()) {
									proposedValue=integerFromRequest(request.getParameter(STAY_OFF_SETTING+targetcount));
									if ( proposedValue != outletGroup.getStayOffCountdownSetting() ) {
										changed=true;
										outletGroup.setStayOffCountdownSetting(proposedValue);
										}
									}
								//Turn on Delay Setting
								proposedValue=integerFromRequest(request.getParameter(TURN_ON_SETTING+targetcount));
								if ( proposedValue != outletGroup.getTurnOnCountdownSetting() ) {
									changed=true;
									outletGroup.setTurnOnCountdownSetting(proposedValue);
									}
	
								// Minimum Return Runtime Setting
								proposedValue=integerFromRequest(request.getParameter(MIN_RUNTIME_SETTING+targetcount));
								if ( proposedValue != outletGroup.getMinimumReturnRuntimeSetting() ) {
									changed=true;
									outletGroup.setMinimumReturnRuntimeSetting(proposedValue);
									}
								}
	
							// PCBE
							if ( (outletGroup.ispcbeOutlet()) && (outletGroup.isMainOutlet()) ) { 
								// pcbe main group always selected
								sawPCBE=true;
								}
						
							// at least one has to be selected.
							// we could use PCBE, MAIN, or select this one.
							
							
							// if PCBE or HAC Main selected, we must ignore this checkbox.
							
							if (sawPCBE || sawIsMain || outletGroup.ispcbeOutlet() || (request.getParameter(TARGET+targetcount) != null)) {
								// if either of the main groups has been selected set main true.
								if (outletGroup.isMainOutlet()) {
									// Selecting a main group sets sawIsMain, so every group after
									// it in the list is also made a target; groups before it keep
									// their own checkbox.
									sawIsMain=true;
									}
								outletGroup.setTargetOutlet(true); // selected
								}
							else {
								//not selected
								outletGroup.setTargetOutlet(false);
								}
	
							// Every group gets the same manual turn-on flag, true when the
							// manualTurnOn parameter was absent.
							outletGroup.setManualTurnOn(handlePowercycling);
							targetcount += 1;
							}

						// Now have selected Tab been passed by the POST?
						String selectedTab = request.getParameter(SELECTED_TAB);
						if (selectedTab != null) {
						       // A non-numeric tab throws NumberFormatException into the catch
						       // below; settings already written in the loop stay applied.
						       request.getSession().setAttribute(SELECTED_TAB, Integer.valueOf(selectedTab) );
						    	 }
				
				        } catch (NumberFormatException nfe) {
							// Don't worry if it cannot be set; settings applied so far are kept.
				        }
		            }
		    	
			       	// The wizard returns to config page 4; a normal request redisplays this page.
			       	String redirectURL = getRedirectContextPath() + "/outletcfg";
			       	if (isWizardPageRequest(wizardDirtyHash)) {
			       		redirectURL = getRedirectContextPath() + "/config?page=4";
			       		}
	
		            // The 2.5 second pause happens only when some value really changed; an
		            // unchanged submit redirects at once.
		            if (changed) {		
		            	// Don't redisplay the page too quickly as to miss the change
						try {
							DEBUG.Trace("setoutletcfg request sleeping for 2 seconds");
				            Thread.sleep(2500);
						} catch (InterruptedException e) {
							if (M11Debug.IO) {
						        		M11Debug.log(M11Debug.kSeverityIO, e);
						  	  		}
				  	  		 }		
			            	}
			            	response.sendRedirect(response.encodeRedirectURL(redirectURL));
			            	DEBUG.Trace("setoutletcfg: send redirect");
			        	}
					else {
						// Reached only when the servlet path does not end with "/setoutletcfg".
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
