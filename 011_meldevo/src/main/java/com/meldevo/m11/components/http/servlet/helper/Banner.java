package com.meldevo.m11.components.http.servlet.helper;

/**
 *
 * 
 * This is a data structure that holds information that the Services Banner
 * will contain.  A Services Banner is a way of keeping the look-n-feel of all
 * the services pages in the same place, the code that generates the banner
 * isn't repeated on each of the JSP pages.  Just set the information in this
 * object and display this object.
 *
 */
public class Banner
{
    /**
     * Every field starts as an empty string, so getters return "" rather than null until a setter
     * runs. Setters store whatever they are given, null included.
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
    // URL used to invalidate the current session
    private String theAjaxSessionInvalidateURL = new String();

    /**
     * Creates a banner for the given agent name
     */
    public Banner(String theAgentWebServerName)
    {
        // Only the agent name is set here. All URLs, status and alarm texts stay empty until their
        // setters are called.
        this.theAgentWebServerName = theAgentWebServerName;
    }

    /**
     * Gets the Agent Name
     */
    public String getAgentWebServerName()
    {
        return theAgentWebServerName;
    }

    /**
     * Sets the Agent Name
     */
    public void setAgentWebServerName(String theAgentWebServerName)
    {
        // This replaces the name given to the constructor.
        this.theAgentWebServerName = theAgentWebServerName;
    }

    /**
     * Gets the Quick Status Page URL
     */
    public String getQuickStatusPageURL()
    {
        return theQuickStatusPageURL;
    }

    /**
     * Sets the Quick Status Page URL
     */
    public void setQuickStatusPageURL(String theQuickStatusPageURL)
    {
        this.theQuickStatusPageURL = theQuickStatusPageURL;
    }

    /**
     * Gets the Current Status
     */
    public String getCurrentStatus()
    {
        return theCurrentStatus;
    }

    /**
     * Sets the Current Status
     */
    public void setCurrentStatus(String theCurrentStatus)
    {
        // The status text and its image URL are independent fields, so set both together to keep
        // them consistent.
        this.theCurrentStatus = theCurrentStatus;
    }

    /**
     * Gets the Current Status Image URL
     */
    public String getCurrentStatusImageURL()
    {
        return theCurrentStatusImageURL;
    }

    /**
     * Sets the Current Status Image URL
     */
    public void setCurrentStatusImageURL(String theCurrentStatusImageURL)
    {
        this.theCurrentStatusImageURL = theCurrentStatusImageURL;
    }


    /**
     * Gets the About Page URL
     */
    public String getAboutPageURL()
    {
        return theAboutPageURL;
    }

    /**
     * Sets the About Page URL
     */
    public void setAboutPageURL(String theAboutPageURL)
    {
        this.theAboutPageURL = theAboutPageURL;
    }

    /**
     * Gets the Help Page URL
     */
    public String getHelpPageURL()
    {
        return theHelpPageURL;
    }

    /**
     * Sets the Help Page URL
     */
    public void setHelpPageURL(String theHelpPageURL)
    {
        this.theHelpPageURL = theHelpPageURL;
    }

    /**
     * Gets the Log Off Page URL
     */
    public String getLogOffPageURL()
    {
        return theLogOffPageURL;
    }

    /**
     * Sets the Log Off Page URL
     */
    public void setLogOffPageURL(String theLogOffPageURL)
    {
        this.theLogOffPageURL = theLogOffPageURL;
    }


    /**
     * Gets the Current AudibleAlarm Text (e.g. Unmuted)
     */
    public String getCurrentAudibleAlarmText()
    {
        return currentAudibleAlarmText;
    }

    /**
     * Sets the Current Audible Alarm Text (e.g. Unmuted)
     */
    public void setCurrentAudibleAlarmText(String currentAudibleAlarmText)
    {
        this.currentAudibleAlarmText = currentAudibleAlarmText;
    }

    /**
     * Gets Audible Alarm Image URL
     */
    public String getCurrentAudibleAlarmImageURL()
    {
        return currentAudibleAlarmImageURL;
    }

    /**
     * Sets Audible Alarm Image URL
     */
    public void setCurrentAudibleAlarmImageURL(String currentAudibleAlarmImageURL)
    {
        this.currentAudibleAlarmImageURL = currentAudibleAlarmImageURL;
    }


    /**
     * Gets the Toggle Audible Alarm URL
     */
    public String getToggleAudibleAlarmURL()
    {
        return theToggleAudibleAlarmURL;
    }

    /**
     * Sets the Toggle Audible Alarm URL
     */
    public void setToggleAudibleAlarmURL(String theToggleAudibleAlarmURL)
    {
        this.theToggleAudibleAlarmURL = theToggleAudibleAlarmURL;
    }

    /**
     * Gets the Ajax Update URL
     */
    public String getAjaxUpdateURL()
    {
        return theAjaxUpdateURL;
    }

    /**
     * Sets the Ajax Update URL
     */
    public void setAjaxUpdateURL(String theAjaxUpdateURL)
    {
        this.theAjaxUpdateURL = theAjaxUpdateURL;
    }

    /**
     * Gets the Ajax Session Invalidate URL
     */
    public String getAjaxSessionInvalidateURL()
    {
        return theAjaxSessionInvalidateURL;
    }

    /**
     * Sets the Ajax Session Invalidate URL
     */
    public void setAjaxSessionInvalidateURL(String theAjaxSessionInvalidateURL)
    {
        this.theAjaxSessionInvalidateURL = theAjaxSessionInvalidateURL;
    }

    /**
     * Gets the Current AudibleAlarm Title (e.g. Unmuted)
     */
    public String getCurrentAudibleAlarmTitle()
    {
        // The title is held separately from the alarm text, so both must be set for the banner to
        // show them.
        return currentAudibleAlarmTitle;
    }

    /**
     * Sets the Current Audible Alarm Title (e.g. Unmuted)
     */
    public void setCurrentAudibleAlarmTitle(String currentAudibleAlarmTitle)
    {
        this.currentAudibleAlarmTitle = currentAudibleAlarmTitle;
    }
   
    /**
     * Gets the Home Page URL
     */
    public String getHomePageURL()
    {
        return theHomePageURL;
    }

    /**
     * Sets the Home Page URL
     */
    public void setHomePageURL(String theHomePageURL)
    {
        this.theHomePageURL = theHomePageURL;
    }

	/**
	 * The Apc home page URL is stored apart from the home page URL. Setting one never changes the
	 * other.
	 */
	public String getApcHomePageURL() {
		return theApcHomePageURL;
	}

	/**
	 * This stores the value as given, including null, with no empty-string fallback.
	 */
	public void setApcHomePageURL(String theApcHomePageURL) {
		this.theApcHomePageURL = theApcHomePageURL;
	}

}
