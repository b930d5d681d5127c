package com.meldevo.m11.components.http.servlet.helper;

/**
 * This class models the banner that is displayed at the top of the page. The banner contains
 * information and links that are relevant to the entire page.
 *
 */
public class Banner {
	/**
	 * Every string starts out empty, never null, so the getters return "" until a setter is
	 * called.
	 */
	private String theAgentWebServerName = new String();
	private String theQuickStatusPageURL = new String();
	private String theHomePageURL = new String();
	private String theApcHomePageURL = new String();
	private String theCurrentStatus = new String();
	private String theCurrentStatusImageURL = new String();
	private String currentAudibleAlarmText = new String();
	private String currentAudibleAlarmTitle = new String();
	private String currentAudibleAlarmImageURL = new String();
	private String theAboutPageURL = new String();
	private String theHelpPageURL = new String();
	private String theLogOffPageURL = new String();
	private String theToggleAudibleAlarmURL = new String();
	private String theAjaxUpdateURL = new String();
	private String theAjaxSessionInvalidateURL = new String(); 
	
	/**
	* The description of PCBE hardware.
	*/
	private String thePCBEDescription = new String();
	
	/**
	 * Defaults to false until setPCBEWW is called.
	 */
	private boolean isPCBEWW = false;

	/**
	 * Only the server name is set here; every other field keeps its empty default.
	 */
	public Banner(String theAgentWebServerName) {
		this.theAgentWebServerName = theAgentWebServerName;
	}
	/**
	 * @return The name of the agent web server that is running PowerChute Business Edition.
	 */
    public String getAgentWebServerName() {
		return theAgentWebServerName;
	}
    /**
     * @param theAgentWebServerName The name of the agent web server that is running PowerChute Business Edition.
     */
	public void setAgentWebServerName(String theAgentWebServerName) {
		this.theAgentWebServerName = theAgentWebServerName;
	}
	/**
	 * @return The URL to go to the status window
	 */
	public String getQuickStatusPageURL() {
		return theQuickStatusPageURL;
	}
	/**
	 * @param theQuickStatusPageURL The URL to the quick status page
	 */
	public void setQuickStatusPageURL(String theQuickStatusPageURL) {
		this.theQuickStatusPageURL = theQuickStatusPageURL;
	}
	/**
	 * @return the text describing the UPS status
	 */
	public String getCurrentStatus() {
		return theCurrentStatus;
	}
	/**
	 * @param theCurrentStatus text that describes the UPS status
	 */
	public void setCurrentStatus(String theCurrentStatus) {
		this.theCurrentStatus = theCurrentStatus;
	}
	/**
	 * @return URL to the image that represents the state of the UPS
	 */
	public String getCurrentStatusImageURL() {
		return theCurrentStatusImageURL;
	}
	/**
	 * @param theCurrentStatusImageURL URL to the image that represents the state of the UPS
	 */
	public void setCurrentStatusImageURL(String theCurrentStatusImageURL) {
		this.theCurrentStatusImageURL = theCurrentStatusImageURL;
	}
	/**
	 * @return The URL of the page that contains information about the current version of software
	 */
	public String getAboutPageURL() {
		return theAboutPageURL;
	}
	/**
	 * @param theAboutPageURL The URL of the page that contains information about the current version of software
	 */
	public void setAboutPageURL(String theAboutPageURL) {
		this.theAboutPageURL = theAboutPageURL;
	}
	/**
	 * @return The URL of the help pages
	 */
	public String getHelpPageURL() {
		return theHelpPageURL;
	}
	/**
	 * @param theHelpPageURL the URL of the help pages
	 */
	public void setHelpPageURL(String theHelpPageURL) {
		this.theHelpPageURL = theHelpPageURL;
	}
	/**
	 * @return the URL for the log off page
	 */
	public String getLogOffPageURL() {
		return theLogOffPageURL;
	}
	/**
	 * @param theLogOffPageURL the URL for the log off page
	 */
	public void setLogOffPageURL(String theLogOffPageURL) {
		this.theLogOffPageURL = theLogOffPageURL;
	}
	/**
	 * @return the current audible alarm button text
	 */
	public String getCurrentAudibleAlarmText() {
		return currentAudibleAlarmText;
	}
	/**
	 * @param currentAudibleAlarmText the current audible alarm button text
	 */
	public void setCurrentAudibleAlarmText(String currentAudibleAlarmText) {
		this.currentAudibleAlarmText = currentAudibleAlarmText;
	}
	/**
	 * @return the URL of the current audible alarm image
	 */
	public String getCurrentAudibleAlarmImageURL() {
		return currentAudibleAlarmImageURL;
	}
	/**
	 * @param currentAudibleAlarmImageURL the URL of the current audible alarm image
	 */
	public void setCurrentAudibleAlarmImageURL(String currentAudibleAlarmImageURL) {
		this.currentAudibleAlarmImageURL = currentAudibleAlarmImageURL;
	}
	public String getToggleAudibleAlarmURL() {
		return theToggleAudibleAlarmURL;
	}
	public void setToggleAudibleAlarmURL(String theToggleAudibleAlarmURL) {
		this.theToggleAudibleAlarmURL = theToggleAudibleAlarmURL;
	}
	/**
	 * @return the URL for Ajax Update
	 */
	public String getAjaxUpdateURL() {
		return theAjaxUpdateURL;
	}
	/**
	 * @param theAjaxUpdateURL the URL for Ajax Update
	 */
	public void setAjaxUpdateURL(String theAjaxUpdateURL) {
		this.theAjaxUpdateURL = theAjaxUpdateURL;
	}
	/**
	 * @return the URL for Ajax Session Invalidate Action 
	 */
	public String getAjaxSessionInvalidateURL() {
		return theAjaxSessionInvalidateURL;
	}
	/**
	 * @param theAjaxSessionInvalidateURL the URL for Ajax Session Invalidate Action 
	 */
	public void setAjaxSessionInvalidateURL(String theAjaxSessionInvalidateURL) {
		this.theAjaxSessionInvalidateURL = theAjaxSessionInvalidateURL;
	}
	/**
	 * @return the current audible alarm button title
	 */
	public String getCurrentAudibleAlarmTitle() {
		return currentAudibleAlarmTitle;
	}
	/**
	 * @param currentAudibleAlarmTitle the current audible alarm button title
	 */
	public void setCurrentAudibleAlarmTitle(String currentAudibleAlarmTitle) {
		this.currentAudibleAlarmTitle = currentAudibleAlarmTitle;
	}
	/**
	 * @return The home page URL
	 */
	public String getHomePageURL() {
		return theHomePageURL;
	}
	/**
	 * @param theHomePageURL The home page URL
	 */
	public void setHomePageURL(String theHomePageURL) {
		this.theHomePageURL = theHomePageURL;
	}
	public String getApcHomePageURL() {
		return theApcHomePageURL;
	}
	public void setApcHomePageURL(String theApcHomePageURL) {
		this.theApcHomePageURL = theApcHomePageURL;
	}
	
	//Getter and Setter for PCBE description and isPCBEWW
	public String getPcbeDescription() {
		return thePCBEDescription;
	}
	public void setPcbeDescription(String description) {
		this.thePCBEDescription = description;
	}
	public void setPCBEWW(boolean b) {
		this.isPCBEWW = b;
	}
	public boolean getPCBEWW() {
		return this.isPCBEWW;
	}
}
