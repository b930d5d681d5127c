package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.EnergyUsageCountry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.interfaces.IPropertyKeys;
import com.meldevo.m11.components.http.WebServerSettings;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Banner;
import com.meldevo.m11.components.http.servlet.helper.CheckBoxValue;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.InputValue;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.MenuFactory;
import com.meldevo.m11.components.http.servlet.helper.MinutesSecondsValue;
import com.meldevo.m11.components.http.servlet.helper.NewMenu;
import com.meldevo.m11.components.http.servlet.helper.RadioButtonValue;
import com.meldevo.m11.components.http.servlet.helper.SelectOption;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.SelectValueCountry;
import com.meldevo.m11.components.http.servlet.helper.SelectValueIntegerRange;
import com.meldevo.m11.components.http.servlet.helper.SimplePage;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.components.http.servlet.helper.TableValue;
import com.meldevo.m11.components.http.servlet.helper.Value;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This class is the abstract base class for servlets that handle HTTP requests
 * 
 */
public abstract class PCBEServlet extends HttpServlet implements IPropertyKeys
{

    /** Our Logger */
    private static Logger logger = Logger.getLogger(PCBEServlet.class);

    private static final String kKeyDeviceStatusOK = "DeviceState.1";

    public static final int kInsecure = 0;
    public static final int kSecurePage = 1;
    public static final int kSecureForm = 2;

    public static final String IMAGE_SPACER = "/images/spacer.gif";

    public static final String IMAGE_PCBE_ICON_SMALL = "/images/pcbeserver_small.png";

    public static final String IMAGE_WARNING = "/images/warning.png";

    /**
     * How long to pause the form's thread after posting a change to outlet
     * parameters
     */
    public static final long OUTLET_SUBMIT_SLEEP = 2500L;

    public static final String ATTR_LOCALE_DATA = "localeData";
    public static final String ATTR_PAGE = "page";
    public static final String ATTR_WIZARD = "wizard";
    public static final String ATTR_PAGE_AFTER_WIZARD = "pageAfterWizard";
    public static final String ATTR_COMMS_LOST = "commslost";
    public static final String ATTR_PAGE_ID = "pageId";
    public static final String PREFIX_NEW_VALUE = "new_";
    public static final String PREFIX_OLD_VALUE = "old_";
    public static final String WIZARD_KEY = "wizard";
    public static final String WIZARD_PAGE_DIRTY_KEY = "wizardPageDirty";
    public static final String ATTR_TOKEN_KEY = "formtoken";
    public static final String ATTR_TOKEN_ID = "formtokenid";

    // for formatting pages by 'class'
    public static final String JQUERY_CHECKBOX_CLASS = "jquerycheckbox";
    public static final String DIV_GROUP_CLASS = "divgroup ui-corner-all";
    public static final String HIDDEN_CLASS = "hidden";
    public static final String MOG_CLASS = "mog";
    public static final String SOG_CLASS = "sog";
    public static final String PCBE_CLASS = "pcbeog";
    public static final String WARNING_CLASS = "warning";
    public static final String SEVERE_CLASS = "severe";
    public static final String MINOR_CLASS = "minor";
    public static final String COPYRIGHT_CLASS = "copyright";

    // names for form action buttons
    protected static final String kApplyButtonName = "apply";
    protected static final String kCancelButtonName = "cancel";
    protected static final String kResetButtonName = "reset";
    protected static final String kTestButtonName = "test";

    /** the help page URL (aka upsurl) */
    private String theHelpPageURL = "/contexthelp?page=Help Contents.html";

    /** Obtain a Locale Data Table */
    private Hashtable<Locale, LocaleData> theLocaleDataTable = new Hashtable<Locale, LocaleData>();

    /** the help pages referenced by this servlet */
    private static final List<String> helpPages = Collections.synchronizedList(new ArrayList<String>());

    /** Holds all IWebServerSettings Settings */
    private static WebServerSettings webServerSettings = null;

    /** to keep track of the comm status */
    private int theCommunicationStatus = 2;

    /** a cache of menu's for each locale */
    private Hashtable<Locale, ArrayList<NewMenu>> theLocalizedMenuCache = new Hashtable<Locale, ArrayList<NewMenu>>();

    /** UPS model name retrieved state */
    private boolean theUpsModelNameRetrievedFlag = false;

    protected static final int kDefaultDatepickerMaxLength = 10;

    protected static final int kDefaultTimepickerMaxLength = 6;

    protected static final int kDefaultDateTimepickerMaxLength = 16;

    protected static final int kDefaultDateTimepickerSize = 14;

    protected static final int kDefaultMinLength = 0;

    protected static final int kIntegerPrecision = 0;

    protected static final int kDefaultIntegerInputMaxLength = 4;

    protected static final String kPosInt = "posint";

    protected static final String kPosDecimal5 = "posdecimal5";

    protected static final String kFormatCO2 = "formatco2";

    protected static final String kAlphaNum = "alphanum";

    protected static final String kUSASCII = "usascii";

    /**
     * validator for checking stings that is currently
     * applied to "internationalizable" text fields
     */
    protected static final String kXSS = "xss"; //cross-site scripting

    protected static final String kSmtpServerHostnameChecker = "SmtpServerHostnameChecker";

    protected static final String kEmail = "email";


    /**
     * Called by the default <code>Servlet</code> initialization method to set
     * the web server settings.
     * 
     * @param settings The webServer settings values.
     */
    public static void setWebServerSettings(final WebServerSettings settings)
    {
        webServerSettings = settings;
    }


    /**
     * Respond to a HTTP GET Request
     * 
     * @param req the HttpServletRequest
     * @param resp the HttpServletResponse
     * @exception ServletException when a servlet exception occurs
     * @exception IOException when an IO exception occurs
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException
    {
        LocaleData localeData = null;
        // The LocaleData is always resolved from the JVM default locale; the browser locale is
        // only recorded on it, so the shared cached object is mutated on every request.
        localeData = getLocaleData(Locale.getDefault());
        // The same cached LocaleData is shared by all requests, so concurrent requests from
        // browsers with different locales overwrite each other's browser locale.
        localeData.setWebBrowserLocale(req.getLocale());

        // Headers and request character encoding must be set before the request data is read,
        // otherwise parameters would be decoded with the container default.
        initRequest(req, resp, localeData);

        Hashtable<String, String[]> data = WebServerUtils.getRequestData(req);
        setPageId(req);
        processRequest(req.getMethod(), req, resp, data, localeData);
    }


    /**
     * Respond to a HTTP POST Request
     * 
     * @param req the HttpServletRequest
     * @param resp the HttpServletResponse
     * @exception ServletException when a servlet exception occurs
     * @exception IOException when an IO exception occurs
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException
    {

        try
        {

            // Now we process the request
            Hashtable<String, String[]> data = null;
            // A POST with no body or an unknown length (-1) passes null request data to the
            // subclass, so doPost implementations must handle null.
            int len = req.getContentLength();

            LocaleData localeData = null;
            localeData = getLocaleData(Locale.getDefault());
            localeData.setWebBrowserLocale(req.getLocale());

            initRequest(req, resp, localeData);

            if (len > 0)
            {
                data = getPostData(req);
            }

            setPageId(req);
            processRequest(req.getMethod(), req, resp, data, localeData);
        }
        catch (IllegalStateException e)
        {
            logger.error(e);
            resp.sendRedirect(resp.encodeRedirectURL("/error"));
        }
    }


    /**
     * Make any initializations that are common to all the servlets GET and POST
     * methods
     * 
     * @param aRequest the HTTP request
     * @param aResponse the HTTP response
     * @param aLocaleData aLocaleData
     * @throws ServletException when a servlet exception occurs
     * @throws IOException when an IO exception occurs
     */
    protected void initRequest(final HttpServletRequest aRequest, final HttpServletResponse aResponse,
            final LocaleData aLocaleData) throws ServletException, IOException
    {
        String utf8Encoding = "UTF-8";
        setResponseHeader(aResponse, aLocaleData, utf8Encoding);
        // UTF-8 must be applied before any parameter is read; afterwards the container ignores the
        // new encoding.
        aRequest.setCharacterEncoding(utf8Encoding);
    }


    /**
     * Route Request to either doPost or doGet depending on HTTP Method Note:
     * This method can be used in sub classes to Override doPost and doGet
     * methods
     * 
     * @param aMethod the HTTP request method (GET or POST)
     * @param aRequest the HTTP request
     * @param aResponse the HTTP response
     * @param aRequestData aRequestData
     * @param aLocaleData aLocaleData
     * @throws ServletException when a servlet exception occurs
     * @throws IOException when an IO exception occurs
     */
    protected void processRequest(final String aMethod, final HttpServletRequest aRequest,
            final HttpServletResponse aResponse, final Hashtable<String, String[]> aRequestData,
            final LocaleData aLocaleData) throws ServletException, IOException
    {
        // Dispatches on the actual HTTP method string; anything other than "POST" is handled as a
        // GET.
        if (aMethod.equals("POST"))
        {
            doPost(aRequest, aResponse, aRequestData, aLocaleData);
        }
        else
        {
            doGet(aRequest, aResponse, aRequestData, aLocaleData);
        }
    }


    /**
     * Set the HTTP Response Header, can be overridden in subclasses to do
     * additional headers
     * 
     * @param aResponse the HTTP response
     * @param aLocaleData aLocaleData
     * @param aEncoding the encoding to only used in getContentType
     */
    protected void setResponseHeader(final HttpServletResponse aResponse, final LocaleData aLocaleData,
            final String aEncoding)
    {
        // An expiry date in the past together with no-store and no-cache stops browsers and
        // proxies from caching these pages.
        aResponse.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        aResponse.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        aResponse.setHeader("Pragma", "no-cache");
        // Allows framing only by pages of the same origin.
        aResponse.setHeader("X-Frame-Options", "sameorigin");
        // The response locale is the locale the resources were actually loaded for, not the
        // browser locale.
        aResponse.setLocale(aLocaleData.getResourcesLocale());
        aResponse.setContentType("text/html");
    }


    /**
     * Get the Posted Data Can be overridden by subclasses to do additional
     * processing
     * 
     * @param aRequest the HTTP request, its data being extracted
     * @return aPostData the posted data as Hashtable containing key value pairs
     */
    protected Hashtable<String, String[]> getPostData(final HttpServletRequest aRequest)
    {
        return WebServerUtils.getRequestData(aRequest);
    }


    /**
     * Set the Page ID
     * 
     * @param req request
     */
    protected void setPageId(final HttpServletRequest req)
    {
        // A page id already set on the request, for example by a forwarding servlet, is kept;
        // otherwise the servlet path is used, and the form token key is built from it.
        String pageId = (String)req.getAttribute(ATTR_PAGE_ID);
        if (pageId == null)
        {
            req.setAttribute(ATTR_PAGE_ID, req.getServletPath());
        }
    }


    /**
     * Respond to a HTTP GET Request - SubClasses to override
     * 
     * @param aRequest the HttpServletRequest
     * @param aResponse the HttpServletResponse
     * @param aRequestData aRequestData
     * @param aLocaleData aLocaleData
     * @exception ServletException when a servlet exception occurs
     * @exception IOException when an IO exception occurs
     */
    protected abstract void doGet(final HttpServletRequest aRequest, final HttpServletResponse aResponse,
            final Hashtable<String, String[]> aRequestData, final LocaleData aLocaleData) throws ServletException,
            IOException;


    /**
     * Respond to a HTTP POST Request - SubClasses to override
     * 
     * @param aRequest the HttpServletRequest
     * @param aResponse the HttpServletResponse
     * @param aRequestData aRequestData
     * @param aLocaleData aLocaleData
     * @exception ServletException when a servlet exception occurs
     * @exception IOException when an IO exception occurs
     */
    protected abstract void doPost(final HttpServletRequest aRequest, final HttpServletResponse aResponse,
            final Hashtable<String, String[]> aRequestData, final LocaleData aLocaleData) throws ServletException,
            IOException;


    /**
     * Obtain a Locale Data containing a List of Properties
     * 
     * @param aLocale to get resources for
     * @return LocaleData object
     */
    protected LocaleData getLocaleData(final Locale aLocale)
    {
        // The table is per servlet instance and keyed by Locale; check and put are separate steps,
        // so two concurrent first requests may each build a LocaleData and the last one stored
        // wins.
        LocaleData result = theLocaleDataTable.get(aLocale);

        // If not found, create a new one
        if (null == result)
        {
            // makeNewLocaleData never returns null, so a LocaleData is cached even when the
            // resource bundle failed to load, and that locale then has no properties for the
            // servlet's lifetime.
            result = makeNewLocaleData(aLocale);

            // Store it
            if (null != result)
            {
                theLocaleDataTable.put(aLocale, result);
            }
        }
        return result;
    }


    /**
     * Make a new LocaleData given a Locale
     * 
     * @param aLocale to get properties for
     * @return LocaleData object
     */
    protected LocaleData makeNewLocaleData(final Locale aLocale)
    {
        logger.debug("Entered makeNewLocaleData");

        LocaleData result = new LocaleData();

        result.setLocale(aLocale);

        ResourceBundle rb = null;
        String fname = "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";
        try
        {
            // Bundle lookup falls back through the locale chain to the base bundle; a missing
            // bundle is only logged and leaves the LocaleData without properties.
            rb = ResourceBundle.getBundle(fname, aLocale);
        }
        catch (MissingResourceException e)
        {
            logger.error("Cannot load properties file: " + fname + " Exception: " + e);
        }

        // fill Locale Data containers with found resources
        if (null != rb)
        {
            // Set Actual Locale
            Locale actualLocale = rb.getLocale();
            // The actual locale records which bundle was found, which can differ from the
            // requested locale after fallback.
            result.setActualLocale(actualLocale);
            // Extract key=String value pairs of Resources into Properties
            // container
            Enumeration<String> enumKeys = rb.getKeys();
            while (enumKeys.hasMoreElements())
            {
                String theKey = enumKeys.nextElement();
                String theProperty = rb.getString(theKey);
                result.setProperty(theKey, theProperty);
            }
        }
        return result;
    }


    /**
     * Set the value of the help page URL (aka upsurl)
     * 
     * @param aURL the URL for this help page
     */
    public void setHelpPageURL(final String aURL)
    {
        theHelpPageURL = aURL;

        // The help page name is taken from after the first "=" up to a "#" anchor or the end;
        // "/contexthelp?page=Help Contents.html#top" gives "Help Contents.html".
        int beginIndex = theHelpPageURL.indexOf("=");
        int endIndex = theHelpPageURL.indexOf("#");

        // A URL with no "=" (or one at position 0) records no help page.
        if (beginIndex > 0)
        {
            // A "#" missing or placed before the "=" is ignored and the name runs to the end of
            // the URL.
            if (endIndex <= 0 || endIndex <= beginIndex)
            {
                endIndex = theHelpPageURL.length();
            }
            String helpPage = theHelpPageURL.substring(beginIndex + 1, endIndex);
            // The help page list is static and shared by all servlets; the contains-then-add pair
            // is not atomic, so concurrent calls may add a duplicate.
            if (!helpPages.contains(helpPage))
            {
                helpPages.add(helpPage);
            }
        }
    }


    /**
     * Get the value of the help page URL (aka upsurl)
     * 
     * @return the help page URL
     */
    public String getHelpPageURL()
    {
        return theHelpPageURL;
    }


    /**
     * Get the help pages for this server
     * 
     * @return the help pages
     */
    public List<String> getHelpPages()
    {
        return helpPages;
    }


    /**
     * Get the help directory of the current locale (the help pages of one language stand in a
     * folder of their own under /help)
     * 
     * @param localeData the current locale
     * @return the help directory path, without a trailing "/"
     */
    protected String getHelpDirectory(final LocaleData localeData)
    {
        return "/help/" + localeData.getResourcesLocale().getLanguage();
    }


    /**
     * Add the product version row to a page
     * 
     * @param localeData the current locale
     * @param page the page
     * @param pcbeSettings the settings holding the product version
     * @param upsStatus the UPS status (not read for this row)
     */
    protected void getProductVersion(final LocaleData localeData, final SimplePage page,
            final IPCBESettings pcbeSettings, final IUPSStatus upsStatus)
    {
        LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "ProductVersion", null,
                pcbeSettings.getProductVersion(), false);
        labelValuePair.setSubHeader(localeData, "ProductVersionSubHeader");
        page.getLabelValuePairs().add(labelValuePair);
    }


    /**
     * Create the insecure help page URL
     * 
     * @param aRequest HttpServletRequest
     * @param aHelpPageUrl the help page url to append to the host/port base url
     * @return httpUrl
     */
    public String createInSecureHelpPageURL(final HttpServletRequest aRequest, final String aHelpPageUrl)
    {
        StringBuffer httpUrl = new StringBuffer();
        httpUrl.append("https://");
        httpUrl.append(aRequest.getServerName());
        httpUrl.append(":");
        // The built server (096) serves on its HTTPS port alone; setWebServerSettings must have
        // been called before this or a NullPointerException follows.
        httpUrl.append(webServerSettings.getHTTPSPort());
        httpUrl.append(aHelpPageUrl);
        return httpUrl.toString();
    }


    /**
     * Get a Banner Object
     * 
     * @param aLocaleData aLocaleData
     * @param aRequest for getServerName.
     * @return Banner object
     */
    protected synchronized Banner getBanner(final HttpServletRequest aRequest, final LocaleData aLocaleData)
    {
        String apcHomePageURL = "http://www.apc.com";
        String apcjpHomePageURL = "http://www.apc.co.jp";
        String hostDefaultName = webServerSettings.getServerName();
        // A configured server name that starts with a letter is shortened to its first label,
        // "ups1.example.org" giving "ups1"; one starting with a digit, such as an IP address, is
        // kept whole.
        if (hostDefaultName.length() > 0)
        {
            if (!Character.isDigit(hostDefaultName.charAt(0)))
            {
                int dotIndex = hostDefaultName.indexOf('.');

                if (dotIndex > 0)
                {
                    hostDefaultName = hostDefaultName.substring(0, dotIndex);
                }
            }
        }
        else
        {
            // With no configured name the local host name is used; if it cannot be resolved the
            // empty configured name is kept.
            try
            {
                hostDefaultName = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                logger.debug("couldn't resolve hostname, so using IP");
            }
        }
        // Create new Banner given a host name
        Banner banner = new Banner(hostDefaultName);

        String homePageURL = "/status";
        String quickstatusPageURL = "/quickstatus";
        String aboutPageURL = "/helpabout";
        String logOffPageURL = "/logoff";

        // Set Home Page URL
        banner.setHomePageURL(homePageURL);

        // Set APC Home Page URL
        Locale currlocale = Locale.getDefault();

        // The vendor home page link depends on the JVM default locale, not the browser locale.
        if (currlocale.getCountry().equals("JP") && currlocale.getLanguage().equals("ja"))
        {
            banner.setApcHomePageURL(apcjpHomePageURL);
        }
        else
        {
            banner.setApcHomePageURL(apcHomePageURL);
        }

        banner.setQuickStatusPageURL(quickstatusPageURL);

        // Set About Page URL
        banner.setAboutPageURL(aboutPageURL);

        // Set Help Page URL
        banner.setHelpPageURL(createInSecureHelpPageURL(aRequest, theHelpPageURL));

        // Set Logoff Page URL
        banner.setLogOffPageURL(logOffPageURL);

        // Get Current Status
        String currentStatus = null;
        IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        String statusKey = upsStatus.getTopPriorityStatus();
        String conditionKey = upsStatus.getTopPriorityCondition();
        // Convert Status / Condition keys into localized Strings
        currentStatus = aLocaleData.getProperty(statusKey);
        // The condition is appended to the status text unless the model reports no condition.
        if (!conditionKey.equals("DeviceState.NoCondition"))
        {
            currentStatus = currentStatus + ", " + aLocaleData.getProperty(conditionKey);
        }

        // Set Current Status
        banner.setCurrentStatus(currentStatus);

        // Set Current Status Image URL
        String currentStatusImageURL = "/images/good.gif";

        // Only the OK, high-efficiency and UPS-off states show the good icon; any other status
        // shows the warning icon.
        if (!statusKey.equals(kKeyDeviceStatusOK) && !statusKey.equals("DeviceState.HighEfficiency")
                && !statusKey.equals("DeviceState.UPSOff"))
        {
            currentStatusImageURL = "/images/warning.png";
        }

        // Set the Current Status Image URL to Banner
        banner.setCurrentStatusImageURL(currentStatusImageURL);

        // Set Current Audible Alarm Text
        String currentAudibleAlarmText = "UnknownAlarmState";
        String currentAudibleAlarmTitle = "UnknownAlarmState";
        String currentAudibleAlarmImageURL = "images/speakerQuestion.png";
        // Get Current Audible Alarm Status
        IUserInterfaceSystem uis = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
        try
        {
            currentAudibleAlarmText = uis.getSelectedAudibleAlarmSettingValueName();
            // The audible alarm setting and UI status may be null; with no setting, the
            // unknown-state text and question-mark icon are kept.
            Integer audibleAlarmSelectionData = uis.getSelectedAudibleAlarmSetting();
            Integer uiStatus = uis.getUserInterfaceStatus();
            // if we know anything about the alarm status then set the image
            if (!(null == audibleAlarmSelectionData))
            {
                // set title also
                currentAudibleAlarmTitle = "ClickToDisable";
                currentAudibleAlarmImageURL = "/images/speakerGreen.png";
                // 2: alarms disabled
                if (audibleAlarmSelectionData.intValue() == 2)
                {
                    currentAudibleAlarmImageURL = "/images/speakerGrey.png";
                    currentAudibleAlarmTitle = "ClickToEnable";
                }
                else
                {
                    // With alarms enabled, a UI status other than 0 or 4 shows the red speaker
                    // icon; a null uiStatus keeps the green speaker icon.
                    if (null != uiStatus && uiStatus.intValue() != 0 && uiStatus.intValue() != 4)
                    {
                        currentAudibleAlarmImageURL = "/images/speakerRed.png";
                    }
                }
            }
        }
        catch (DataModelException e)
        {
            logger.error("Problem getting Audible Alarm Setting Selection data: " + e);
        }

        // Text and title are resource keys and are localized here, including the unknown-state
        // fallback key.
        banner.setCurrentAudibleAlarmText(aLocaleData.getProperty(currentAudibleAlarmText));
        banner.setCurrentAudibleAlarmTitle(aLocaleData.getProperty(currentAudibleAlarmTitle));
        banner.setCurrentAudibleAlarmImageURL(currentAudibleAlarmImageURL);
        banner.setToggleAudibleAlarmURL("/toggleAudibleAlarm");
        banner.setAjaxUpdateURL("/ajaxbanner");
        banner.setAjaxSessionInvalidateURL("/ajaxinvalidate");

        return banner;
    }


    /**
     * get a NewMenu Object for the selected Locale. NB: Menu's are cached, and
     * retrieved from the cache based on the current selected Locale
     * 
     * @param aLocaleData aLocaleData
     * @return NewMenu object
     */
    protected synchronized ArrayList<NewMenu> getMenus(final LocaleData aLocaleData)
    {
        // are we still connected to the UPS ?
        IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        // The initial stored status of 2 means the first call only counts as a change if the
        // reported status differs from 2.
        int status = upsStatus.getCommunicationStatus();
        boolean commStateChanged = false;

        // A change in communication status invalidates every cached menu so menus are rebuilt for
        // the new state.
        if (theCommunicationStatus != status)
        {
            commStateChanged = true;
            theCommunicationStatus = status;
        }

        // The cache is also cleared on each call until a model name has been read, because menus
        // built earlier carry the placeholder unknown-model name.
        if (commStateChanged || !theUpsModelNameRetrievedFlag)
        {
            theLocalizedMenuCache.clear();
        }

        return getMenu(aLocaleData);
    }


    /**
     * Get a (potentially locale-cached) menu
     * 
     * @param localeData the locale data
     * @return ArrayList of NewMenu objects.
     */
    private ArrayList<NewMenu> getMenu(final LocaleData localeData)
    {
        // try to get the menu from cache first
        ArrayList<NewMenu> menu = theLocalizedMenuCache.get(localeData.getLocale());

        if (menu == null)
        {
            // This also updates the model-name flag that getMenus uses to decide whether to keep
            // the cache.
            String upsModelName = getUpsModelName(localeData);

            // Create a new Menu if not found in cache
            menu = new MenuFactory().makeNewMenu(localeData, upsModelName);

            // Cache the menu
            if (menu != null)
            {
                // A null menu is not cached, so it will be rebuilt on the next request.
                theLocalizedMenuCache.put(localeData.getLocale(), menu);
            }
        }
        return menu;
    }


    /**
     * get the ups model name
     * 
     * @param localeData the locale data
     * @return the model name
     */
    private String getUpsModelName(final LocaleData localeData)
    {
        String retval = null;

        // Get the UPS model name if we have connection to the UPS
        IManufacturerData mpd = DataModelRegistry.getDataModel(IManufacturerData.class);
        String upsModelName = mpd.getModelName();
        // When no model name is available the localized unknown-model text is used and the flag is
        // cleared, forcing menus to be rebuilt later.
        if (null == upsModelName)
        {
            upsModelName = localeData.getProperty("UPS.UnknownModelName");
            theUpsModelNameRetrievedFlag = false;
        }
        else
        {
            theUpsModelNameRetrievedFlag = true;
        }
        retval = upsModelName;
        return retval;
    }


    /**
     * Send a 401 error to indicate logon has failed
     * 
     * @param response the current response
     */
    private void failed(final HttpServletResponse response)
    {
        try
        {
            // The 401 carries a Basic authentication challenge so browsers prompt for credentials;
            // an IOException while sending it is ignored.
            response.setHeader("WWW-Authenticate", "Basic realm=\"Picard\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        catch (IOException e)
        {
            // Do nothing
        }
    }


    /**
     * Used when we want to redirect to a new page
     * 
     * @return the context path
     */
    protected String getRedirectContextPath()
    {
        String currentContext = getServletContext().getContextPath();
        // A context path of "/" is normalized to an empty string so redirect paths can be built by
        // simple concatenation.
        if (currentContext.equals("/"))
        {
            currentContext = "";
        }
        return currentContext;
    }


    /**
     * Verify if a given Locale Object is valid. NOTE: Java only complains about
     * invalid languages, but not countries
     * 
     * @param aLocale must be a valid Locale Object
     * @return boolean
     */
    private boolean isValidLocale(final Locale aLocale)
    {
        boolean result = true;
        try
        {
            // Only the ISO3 lookups are used for validation; each throws MissingResourceException
            // when no three-letter code exists.
            aLocale.getISO3Language();
            aLocale.getISO3Country();
        }
        catch (MissingResourceException e)
        {
            result = false;
        }
        return (result);
    }


    /**
     * Returns true if the request is for the error page.
     * 
     * @param request The http servlet request.
     */
    protected boolean isErrorPageRequest(final HttpServletRequest request)
    {
        return request.getServletPath().endsWith("/error");
    }

    /**
     * Hands a page view to the usage analytics (Countly, an outside service that is not here): the
     * view is only traced. Written from its callers.
     */
    protected void handleCountlyGET(final HttpServletRequest request)
    {
        logger.debug("page view: " + request.getServletPath());
    }

    /**
     * Hands a page's applied settings to the usage analytics (Countly, not here): only traced.
     */
    protected void handleCountlyPOST(final HttpServletRequest request, final String aPage)
    {
        logger.debug("page settings applied: " + aPage);
    }

    /**
     * Sets the form token and sets to a request attribute for JSP reading.
     * 
     * @param request current request
     * @throws ServletException Exception
     */
    protected void setFormToken(final HttpServletRequest request) throws ServletException
    {
        String token = "";

        String tokenKey = createFormTokenKey(request);

        try
        {
            // The random token is stored in the session under a key derived from the page id, so
            // each page has its own token; getSession creates a session if needed.
            token = WebServerUtils.getRandomToken(request.getSession(), tokenKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ServletException(e);
        }

        request.setAttribute(ATTR_TOKEN_KEY, token);
        request.setAttribute(ATTR_TOKEN_ID, tokenKey);
    }


    /**
     * creation of the form token key, this is used to stored stored in the
     * session attribute and to validate the form token POST
     * 
     * @param request HttpServletRequest
     * @return the form token key.
     */
    protected String createFormTokenKey(final HttpServletRequest request)
    {
        // The key is the page id plus "_formtoken", so setPageId must have run on this request
        // first, otherwise the key starts with "null".
        return (String)request.getAttribute(ATTR_PAGE_ID) + "_" + ATTR_TOKEN_KEY;
    }


    /**
     * Verify the form token
     * 
     * @param request current request
     * @return true if the token is verified
     * @throws ServletException
     */
    protected boolean verifyFormToken(final HttpServletRequest request) throws ServletException
    {

        // Don't create a session here. If they don't have one (or it's expired)
        // then
        // verification will fail.
        HttpSession session = request.getSession(false);

        if (session == null)
        {
            throw new ServletException("No valid session found");
        }

        // Check the context for an init parameter to see if we are creating a
        // new
        // token per request.
        boolean perRequest = Boolean.valueOf(
                session.getServletContext().getInitParameter("FormTokenPerRequest")).booleanValue();

        return verifyFormToken(request, perRequest);
    }


    /**
     * Verify the form token
     * 
     * @param request current request
     * @param perRequest true if a new token is created per request
     * @return true if the token is verified
     * @throws ServletException
     */
    protected boolean verifyFormToken(final HttpServletRequest request, final boolean perRequest)
            throws ServletException
    {
        boolean verified = false;

        // The token key comes from the posted form, so a form without the hidden id field fails
        // verification.
        String tokenKey = request.getParameter(ATTR_TOKEN_ID);

        // If tokenKey is null, this is probably the first submit of the page,
        // but
        // it might be a malicious POST. Either way, it will fail verification.
        if (tokenKey != null)
        {
            try
            {
                verified = WebServerUtils.verifyRandomToken(request, ATTR_TOKEN_KEY, tokenKey, perRequest);
            }
            catch (NoSuchAlgorithmException e)
            {
                // A missing hashing algorithm is only logged and verification is reported as
                // failed.
                logger.error(e);
            }
        }

        return verified;
    }


    /**
     * Returns true if the request contains the wizard attribute
     * 
     * @param requestData request data
     * @return true if the wizard key is present
     */
    protected boolean isWizardPageRequest(final Hashtable<String, String[]> requestData)
    {
        // Test existence of the wizard hidden input field
        // in the data posted back to the form.
        boolean result = false;
        // Only the presence of the wizard field counts, not its value.
        if (requestData.get(WIZARD_KEY) != null)
        {
            result = true;
        }
        return result;
    }
    

    /**
     * Returns true if the request contains the wizard page dirty attribute
     * and the value is "1".
     * @param requestData request data
     * @return true if the wizard page is dirty
     */
    protected boolean isWizardPageDirty(final Hashtable<String, String[]> requestData)
    {
        boolean result = false;
        String[] dirty = requestData.get(WIZARD_PAGE_DIRTY_KEY);
        // Only the first value of the dirty field is checked and must be exactly "1".
        if (dirty != null && dirty[0].equals("1"))
        {
            result = true;
        }

        return result;
    }
    
    
    /**
     * Return the page after wizard for use in the servlet; the battery
     * management page if a battery replacement is required.
     * @return page after wizard
     */
    protected String getPageAfterWizard()
    {
        String pageAfterWizard = "/status";
        
        IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);   
        // With no battery data model the status page is used after the wizard.
        if (null != batterySystem)
        {
            try
            {
                if (batterySystem.isBatteryReplacementRequired())
                {
                    pageAfterWizard = "/batterymanagement";
                }
            }
            catch (DataModelException e)
            {
                logger.error("Problem detecting if battery needs replacement: " + e);
            }
        }
        
        return pageAfterWizard;
    }   


    /**
     * Convenience wrapper to create a LabelValuePair for a integer value using
     * default behavior.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param value the integer value
     * @return the LabelValuePair
     */
    public LabelValuePair createLabelIntegerValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final Integer value)
    {
        logger.debug("Called convenience createLabelIntegerValuePair");
        // Integers are shown through the double formatter with precision 0, so no fraction digits
        // appear.
        return createLabelDoubleValuePair(localeData, name, kIntegerPrecision, label, unit, "ValueNotFound",
                (Number)value, null);
    }


    /**
     * Convenience wrapper to create a LabelValuePair for a double value using
     * default behavior.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param label the label key
     * @param unit the unit key
     * @param value the double value
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelDoubleValuePair(final LocaleData localeData, final String name,
            final Integer precision, final String label, final String unit, final Double value)
    {
        logger.debug("Called convenience createLabelDoubleValuePair");
        return createLabelDoubleValuePair(localeData, name, precision, label, unit, "ValueNotFound", (Number)value,
                null);
    }


    /**
     * Create a LabelValuePair for a double value.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param label the label key
     * @param unit the unit key
     * @param defaultValue the string display if exception or null
     * @param value the value to display
     * @param pattern formatting pattern or null to use default
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelDoubleValuePair(final LocaleData localeData, final String name,
            final Integer precision, final String label, final String unit, final String defaultValue,
            final Number value, final String pattern)
    {
        logger.debug("Called createLabelDoubleValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label);

        StringValue stringValue = new StringValue(name);

        String formattedValue = getFormattedDoubleValue(localeData, precision, value, pattern);

        if (formattedValue != null)
        {
            stringValue.setValue(formattedValue);

            if (unit != null)
            {
                stringValue.setUnit(localeData, unit);
            }
        }
        else
        {
            // A null formatted value, from a null value or a null precision, shows the localized
            // default key and omits the unit.
            stringValue.setValue(localeData, defaultValue);
        }

        pair.getValues().add(stringValue);

        return pair;
    }


    /**
     * Convenience wrapper to create a LabelValuePair for a string value using
     * default behavior.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param value the string value
     * @param bool the localized flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelStringValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final String value, final boolean bool)
    {
        logger.debug("Called convenience createLabelStringValuePair");
        return createLabelStringValuePair(localeData, name, label, unit, "ValueNotFound", value, bool);
    }


    /**
     * Create a LabelValuePair for a String value.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param defaultValue the string display if exception or null
     * @param value the value to display
     * @param localized true if the value has been localized
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelStringValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final String defaultValue, final String value,
            final boolean localized)
    {
        logger.debug("Called createLabelStringValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label);

        StringValue stringValue = new StringValue(name);

        // String values are trimmed before display; a null value shows the default text key
        // without a unit.
        if (null != value)
        {
            if (localized)
            {
                stringValue.setValue(localeData, value.trim());
            }
            else
            {
                stringValue.setValue(value.trim());
            }

            if (unit != null)
            {
                stringValue.setUnit(localeData, unit);
            }
        }
        else
        {
            stringValue.setValue(localeData, defaultValue);
        }

        pair.getValues().add(stringValue);

        return pair;
    }


    /**
     * Create a LabelValuePair for a String value that is not localizable.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label a literal label
     * @param unit the unit key
     * @param value the value to display
     * @return the LabelValuePair
     */
    protected LabelValuePair createNonL10NLabelStringValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final String value)
    {
        logger.debug("Called createNonL10NLabelStringValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label, false, null);

        StringValue stringValue = new StringValue(name);

        // A null value leaves the StringValue empty rather than showing a default text.
        if (null != value)
        {
            stringValue.setValue(value.trim());

            if (unit != null)
            {
                stringValue.setUnit(localeData, unit);
            }
        }

        pair.getValues().add(stringValue);

        return pair;
    }


    protected LabelValuePair createParagraphText(final LocaleData localeData, final String name, final String p)

    {
        logger.debug("Called createParagraphText");

        LabelValuePair pair = new LabelValuePair();

        StringValue stringValue = new StringValue(name);

        // The paragraph text is treated as a resource key and localized; a null key leaves the
        // value empty.
        if (null != p)
        {
            stringValue.setValue(localeData, p);
        }

        pair.getValues().add(stringValue);

        return pair;
    }


    /**
     * Convenience wrapper to create a LabelValuePair for a temperature value
     * using default behavior.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param label the label key
     * @param value the temperature value
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelTemperatureValuePair(final LocaleData localeData, final String name,
            final Integer precision, final String label, final Double value)
    {
        logger.debug("Called convenience createLabelTemperatureValuePair");
        return createLabelTemperatureValuePair(localeData, name, precision, "DegreesC", "DegreesF", "TempValueTemplate",
                label, "ValueNotFound", value);
    }


    /**
     * Create a LabelValuePair for a temperature value.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param celsiusUnit the celcius unit key
     * @param fahrenheitUnit the farenheit unit key
     * @param valueFormat the format key
     * @param label the label key
     * @param defaultValue the string display if exception or null
     * @param value the value to display
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelTemperatureValuePair(final LocaleData localeData, final String name,
            final Integer precision, final String celsiusUnit, final String fahrenheitUnit, final String valueFormat,
            final String label, final String defaultValue, final Double value)
    {
        logger.debug("Called createLabelTemperatureValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label);

        StringValue stringValue = new StringValue(name);

        String formattedValue = getFormattedTemperatureValue(localeData, precision, celsiusUnit, fahrenheitUnit,
                valueFormat, value);

        if (formattedValue != null)
        {
            stringValue.setValue(formattedValue);
        }
        else
        {
            stringValue.setValue(localeData, defaultValue);
        }

        pair.getValues().add(stringValue);

        return pair;
    }


    /**
     * Create a SelectValue using a locale's ResourceBundle and a List of
     * objects.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param list the option list. Each list option will be looked up using the
     *            toString() function.
     * @param selected the option to be selected. Must be in option list or the
     *            the first option will be selected.
     * @param useKeys this flag tells localizer that used list is list of keys....
     * @return the SelectValue
     */
    protected LabelValuePair createLabelSelectValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final ArrayList<? extends Object> list, final Object selected,
            final boolean useKeys)
    {
        logger.debug("Called convenience createLabelSelectValuePair");
        return createLabelSelectValuePair(localeData, name, name, label, unit, "ValueNotFound", list, selected,
                useKeys, false);
    }

    /**
     * Create a SelectValue using a locale's ResourceBundle and a List of
     * Objects.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param list the option list. Each list option will be looked up using the
     *            toString() function.
     * @param selected the option to be selected. Must be in option list or the
     *            the first option will be selected.
     * @param useKeys this flag tells localizer that used list is list of keys....
     * @return the SelectValue
     */
    protected LabelValuePair createLabelSelectCountryValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final ArrayList<EnergyUsageCountry> list, final Object selected,
            final boolean useKeys)
    {
        logger.debug("Called convenience createLabelSelectValuePair");
        return createLabelSelectCountryValuePair(localeData, name, name, label, unit, "ValueNotFound", list, selected,
                useKeys, false);
    }

    /**
     * Create a SelectValue using a locale's ResourceBundle and a List of
     * objects.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param defaultValue to use if exception or null
     * @param list the option list. Each list option will be looked up using the
     *            appropriate method...
     * @param selected the option to be selected. Must be in option list or the
     *            the first option will be selected.
     * @param useKeys this flag tells localizer that used list is list of keys
     * @param multi true if mutliple options can be selected
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelSelectValuePair(final LocaleData localeData, final String name,
            final String id, final String label, final String unit, final String defaultValue,
            final ArrayList<? extends Object> list, final Object selected, final boolean useKeys, final boolean multi)
    {
        logger.debug("Called createLabelSelectValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label);
        SelectValue selectValue = createSelectValue(localeData, name, id, unit, list, selected, useKeys, multi);

        if (selectValue == null)
        {
            StringValue stringValue = new StringValue();
            stringValue.setValue(localeData, defaultValue);
            pair.getValues().add(stringValue);
        }
        else
        {
            pair.getValues().add(selectValue);
        }

        return pair;
    }


    /**
     * Create a SelectValue using a locale's ResourceBundle and a List of
     * objects.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param defaultValue to use if exception or null
     * @param list the option list. Each list option will be looked up using the
     *            appropriate method...
     * @param selected the option to be selected. Must be in option list or the
     *            the first option will be selected.
     * @param useKeys this flag tells localizer that used list is list of keys
     * @param multi true if mutliple options can be selected
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelSelectCountryValuePair(final LocaleData localeData, final String name,
            final String id, final String label, final String unit, final String defaultValue,
            final ArrayList<EnergyUsageCountry> list, final Object selected, final boolean useKeys, final boolean multi)
    {
        logger.debug("Called createLabelSelectValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label);
        SelectValue selectValue = createSelectValueCountry(localeData, name, id, unit, list, selected, useKeys, multi);

        if (selectValue == null)
        {
            StringValue stringValue = new StringValue();
            stringValue.setValue(localeData, defaultValue);
            pair.getValues().add(stringValue);
        }
        else
        {
            pair.getValues().add(selectValue);
        }

        return pair;
    }

    /**
     * Create a SelectValue using a locale's ResourceBundle and a List of
     * objects.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param unit the unit key
     * @param list the option list. Each list option will be looked up using the
     *            toString() function.
     * @param selected the option to be selected. Must be in option list or the
     *            the first option will be selected.
     * @param useKeys this flag tells localizer that used list is list of keys
     * @return the SelectValue
     */
    protected SelectValue createSelectValue(final LocaleData localeData, final String name, final String id,
            final String unit, final ArrayList<? extends Object> list, final Object selected, final boolean useKeys,
            final boolean multi)
    {
        logger.debug("Called createSelectValue");

        SelectValue selectValue = null;

        // A null or empty list yields null, and the label-pair callers then show the default text
        // instead of a select.
        if (list != null && list.size() > 0)
        {
            selectValue = new SelectValue(name, id, multi);

            if (unit != null)
            {
                selectValue.setUnit(localeData, unit);
            }

            // A selected object missing from the list falls back to the first option, so a select
            // always has a valid selection when the list is non-empty.
            int selectedIndex = list.indexOf(selected);

            if (-1 == selectedIndex)
            {
                selectedIndex = 0;
            }

            selectValue.setSelectedIndex(selectedIndex);

            if (useKeys)
            {
                selectValue.setOptionListUsingKeys(localeData, list);
            }
            else
            {
                selectValue.setOptionList(list);
            }
        }

        return selectValue;
    }

    /**
     * Create a SelectValue that has a list of integers in a specified range.
     * This method re-uses an existing method.
     * 
     * @param localeData their locale
     * @param name the property/key/id
     * @param unit the unit of the select value if needed
     * @param min the min value
     * @param max the max value
     * @param selected the selected value
     * @param multi true if this is a multi-select
     * @return the created SelectValue (a SelectValueIntegerRange particularly)
     */
    protected SelectValue createSelectValueIntegerRange(final LocaleData localeData, final String name,
            final String unit, final int min, final int max, final int selected, final boolean multi)
    {
        return createSelectValueIntegerRange(localeData, name, name, unit, min, max, selected, multi);
    }


    /**
     * Create a SelectValue that has a list of integers in a specified range.
     * This method re-uses an existing method.
     * 
     * @param localeData their locale
     * @param name the property/key/id
     * @param unit the unit of the select value if needed
     * @param min the min value
     * @param max the max value
     * @param selected the selected value
     * @param multi true if this is a multi-select
     * @return the created SelectValue (a SelectValueIntegerRange particularly)
     */
    protected SelectValue createSelectValueIntegerRange(final LocaleData localeData, final String name,
            final String id, final String unit, final int min, final int max, final int selected, final boolean multi)
    {
        logger.debug("Called createIntegerRangeSelectValue");

        SelectValueIntegerRange selectValue = null;

        // A selected value outside min..max yields null, so the select is not shown at all; note
        // that the selected value itself, not a list position, is stored through setSelectedIndex.
        if ((min <= selected) && (selected <= max))
        {
            selectValue = new SelectValueIntegerRange(name, id, multi);

            if (unit != null)
            {
                selectValue.setUnit(localeData, unit);
            }

            selectValue.setSelectedIndex(selected);
            selectValue.setMinValue(min);
            selectValue.setMaxValue(max);
        }

        return selectValue;
    }

    /**
     * Create a SelectValue using a locale's ResourceBundle and a List of
     * objects.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param unit the unit key
     * @param list the option list. Each list option will be looked up using the
     *            toString() function.
     * @param selected the option to be selected. Must be in option list or the
     *            the first option will be selected.
     * @param useKeys this flag tells localizer that used list is list of keys
     * @return the SelectValue
     */
    protected SelectValue createSelectValueCountry(final LocaleData localeData, final String name, final String id,
            final String unit, final ArrayList<EnergyUsageCountry> list, final Object selected, final boolean useKeys,
            final boolean multi)
    {
        logger.debug("Called createSelectValueCountry");

        SelectValueCountry selectValue = null;

        if (list != null && list.size() > 0)
        {
            selectValue = new SelectValueCountry(name, id, multi);
            // The selected object is cast to String, so callers of the country variant must pass a
            // String or null.
            selectValue.setOptionListCountry(list, (String)selected);
        }

        return selectValue;
    }


    /**
     * Will detect the locale and then add the appropriate jquery calender
     * plugin to the page
     * 
     * @param page the FormPage to add the script to
     * @param localeData the locale Data
     */
    protected void addLocalizedDatePickerPlugins(final FormPage page, final LocaleData localeData)
    {
        // Chinese (China) and Japanese get their own date picker files; any other non-US country
        // gets the en-GB file, and US pages load no extra file.
        if (localeData.getResourcesLocale().getLanguage().equals("zh")
                && localeData.getResourcesLocale().getCountry().equals("CN"))
        {
            page.addScriptSource("/js/jquery.ui.datepicker-zh-CN.js");
        }
        else if (localeData.getResourcesLocale().getLanguage().equals("ja"))
        {
            page.addScriptSource("/js/jquery.ui.datepicker-ja.js");
        }
        else if (!localeData.getResourcesLocale().getCountry().equalsIgnoreCase("us"))
        {
            page.addScriptSource("/js/jquery.ui.datepicker-en-GB.js");
        }

    }


    /**
     * Create and populate an empty table object to be used by jqgrid.
     * 
     * @param page the page we are building
     * @param localeData the current locale
     * @param scriptList a list of jquery scripts to be loaded into the page for
     *            a specific table, or null
     * @return LabelValuePair
     */
    protected LabelValuePair createTable(final FormPage page, final LocaleData localeData,
            final ArrayList<String> scriptList)
    {
        logger.debug("Called convenience createTable");

        // CSS for jqgrid
        page.addCSS("/styles/ui.jqgrid.css");

        // jquery and js loading
        if (localeData.getResourcesLocale().getLanguage().equals("zh")
                && localeData.getResourcesLocale().getCountry().equals("CN"))
        {
            page.addScriptSource("/js/grid.locale-cn.js");
        }
        else if (localeData.getResourcesLocale().getLanguage().equals("ja"))
        {
            page.addScriptSource("/js/grid.locale-ja.js");
        }
        else
        {
            page.addScriptSource("/js/grid.locale-en.js");
        }
        page.addScriptSource("/js/jquery.jqGrid.min.js");

        if (scriptList != null)
        {
            for (String file : scriptList)
            {
                page.addScriptSource(file);
            }
        }

        LabelValuePair pair = new LabelValuePair();

        // The table and pager element ids are fixed, so only one such grid can appear per page.
        TableValue tableValue = new TableValue("tableGrid", "tablePager");

        pair.getValues().add(tableValue);

        return pair;
    }


    /**
     * Convenience wrapper to create a LabelValuePair for an integer value using
     * default behavior and no units label.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param size size of the input field
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelInputValuePair(final LocaleData localeData, final String name,
            final Integer maxLength, final Integer size, final String label, final String unit, final String value,
            final boolean bool)
    {
        logger.debug("Called convenience createLabelInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, kDefaultMinLength, size, label, unit, null,
                null, "ValueNotFound", value, bool, false, false, null, null, null, null, null, false);
    }


    /**
     * Convenience wrapper to create a LabelValuePair for an US ASCII value using
     * default behavior and no units label.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelUSASCIIInputValuePair(final LocaleData localeData, final String name,
            final Integer maxLength, final String label, final String unit, final String value, final boolean bool)
    {
        logger.debug("Called convenience createLabelUSASCIIInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, kDefaultMinLength, maxLength, label, unit,
                null, null, "ValueNotFound", value, bool, false, false, kUSASCII, null, null, null, null, false);
    }

    /**
     * Convenience wrapper to create a LabelValuePair for an internationalization value using
     * default behavior and no units label.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelInternationalizationInputValuePair(final LocaleData localeData,
            final String name, final Integer maxLength, final String label, final String unit, final String value,
            final boolean bool)
    {
        logger.debug("Called convenience createLabelUSASCIIInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, kDefaultMinLength, maxLength, label, unit,
                null, null, "ValueNotFound", value, bool, false, false, kXSS, null, null, null, null, false);
    }

    /**
     * Convenience wrapper to create a LabelValuePair for an hostname string value using
     * default behavior and no units label.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param size size of the field
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelSmtpServerInputValuePair(final LocaleData localeData, final String name,
            final Integer maxLength, final Integer size, final String label, final String unit, final String value,
            final boolean bool)
    {
        logger.debug("Called convenience createLabelSmtpServerInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, kDefaultMinLength, size, label, unit, null,
                null, "ValueNotFound", value, bool, false, false, kSmtpServerHostnameChecker, null, null, null, null,
                false);
    }

    /**
     * Convenience wrapper to create a LabelValuePair for an email string value using
     * default behavior and no units label.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param size size of the field
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @param required required field flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelEmailInputValuePair(final LocaleData localeData, final String name,
            final Integer maxLength, final Integer size, final String label, final String unit, final String value,
            final boolean bool, final boolean required)
    {
        logger.debug("Called convenience createLabelSmtpServerInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, kDefaultMinLength, size, label, unit, null,
                null, "ValueNotFound", value, bool, false, required, kEmail, null, null, null, null, false);
    }

    /**
     * Convenience wrapper to create a LabelValuePair input password for an string value.
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param size size of the field
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag 
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelPasswordInputValuePair(final LocaleData localeData, final String name,
            final Integer maxLength, final Integer size, final String label, final String unit, final String value,
            final boolean bool)
    {
        logger.debug("Called convenience createLabelPasswordInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, kDefaultMinLength, size, label, unit, null,
                null, "ValueNotFound", value, bool, false, false, null, null, null, null, null, true);
    }
    
    /**
     * Convenience wrapper to create a LabelValuePair for an integer value using
     * default behavior and no units label.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @param rangeMin minimum value
     * @param rangeMax maximum value
     * @return the LabelValuePair
     */
    public LabelValuePair createLabelPositiveIntegerInputValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final Integer value, final boolean bool, final Integer rangeMin,
            final Integer rangeMax)
    {
        logger.debug("Called convenience createLabelInputValuePair");

        String tooltipKey = null;

        // The "range" tooltip is only attached when min and max differ; rangeMin and rangeMax must
        // both be non-null since equals is called on rangeMax.
        if (!rangeMax.equals(rangeMin))
        {
            tooltipKey = "range";
        }
        // Positive integer inputs are always required, use the "posint" validator and are limited
        // to 4 characters, so values above 9999 cannot be typed.
        return createLabelInputValuePair(localeData, name, name, kDefaultIntegerInputMaxLength, kDefaultMinLength,
                kDefaultIntegerInputMaxLength, label, unit, tooltipKey, null, "ValueNotFound", value, bool, false, true,
                kPosInt, kIntegerPrecision, null, rangeMin, rangeMax, false);
    }


    /**
     * Convenience wrapper to create a LabelValuePair for a positive integer that is shown in a
     * readonly input (the UPS reports no range for it).
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param value the value
     * @param bool the localized flag
     * @return the LabelValuePair
     */
    protected LabelValuePair createReadOnlyLabelPositiveIntegerInputValuePair(final LocaleData localeData,
            final String name, final String label, final String unit, final Integer value, final boolean bool)
    {
        logger.debug("Called convenience createReadOnlyLabelPositiveIntegerInputValuePair");

        return createLabelInputValuePair(localeData, name, name, kDefaultIntegerInputMaxLength, kDefaultMinLength,
                kDefaultIntegerInputMaxLength, label, unit, null, null, "ValueNotFound", value, bool, true, false,
                kPosInt, kIntegerPrecision, null, null, null, false);
    }


    /**
     * Convenience wrapper to create a LabelValuePair for an integer input whose range a client-side
     * validator checks.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param unit the unit key
     * @param value the integer value
     * @param bool the localized flag
     * @param minLength minLength of the field
     * @param maxLength maxLength (and size) of the field
     * @param tooltipKey the tooltip key
     * @param validator token for validator to use
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelRangeIntegerInputValuePair(final LocaleData localeData, final String name,
            final String label, final String unit, final Integer value, final boolean bool, final Integer minLength,
            final Integer maxLength, final String tooltipKey, final String validator)
    {
        logger.debug("Called convenience createLabelRangeIntegerInputValuePair");

        return createLabelInputValuePair(localeData, name, name, maxLength, minLength, maxLength, label, unit,
                tooltipKey, null, "ValueNotFound", value, bool, false, true, validator, kIntegerPrecision, null, null,
                null, false);
    }


    /**
     * Convenience wrapper to create a LabelValuePair for a double value.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param maxLength maxLength of the field
     * @param label the label key
     * @param unit the unit key
     * @param tooltipValue the tooltip values
     * @param value the value to be processed
     * @param bool the localized flag
     * @param validator token for validator to use
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param pattern formatting pattern or null to use default
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelPositiveDoubleInputValuePair(final LocaleData localeData, final String name,
            final int maxLength, final String label, final String unit, final String tooltipValue, final Double value,
            final boolean bool, final String validator, final int precision, final String pattern)
    {
        logger.debug("Called convenience createLabelPositiveDoubleInputValuePair");

        return createLabelInputValuePair(localeData, name, name, Integer.valueOf(maxLength), kDefaultMinLength,
                Integer.valueOf(maxLength), label, unit, "maxdigits", tooltipValue, "ValueNotFound", value, bool, false,
                true, validator, Integer.valueOf(precision), pattern, null, null, false);
    }


    /**
     * Create a LabelValuePair for an text input value.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id for the value
     * @param maxLength maxLength of the field
     * @param minLength minLength of the field
     * @param size size of the input field
     * @param label the label key
     * @param unit the unit key
     * @param tooltipKey the tooltip key
     * @param tooltipValue the tooltip value to be processed.
     * @param defaultValue the string display if exception or null
     * @param value the value to display. may be either a string or integer value, or null
     * @param localized true if the value has been localized. Only applies to string values.
     * @param readOnly true for a readonly field
     * @param required true for a required field
     * @param validator a string token specifying the type of validation to do
     * @param precision the number of digits to the right of the decimal
     *            separator numeric values
     * @param pattern formatting pattern or null to use default for numeric
     *            values
     * @param lowerLimit min and max range values for numeric values
     * @param upperLimit min and max range values for numeric values
     * @param password true if this field should show as a password input box
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelInputValuePair(final LocaleData localeData, final String name,
            final String id, final Integer maxLength, final Integer minLength, final Integer size, final String label,
            final String unit, final String tooltipKey, final String tooltipValue, final String defaultValue,
            final Object value, final boolean localized, final boolean readOnly, final boolean required,
            final String validator, final Integer precision, final String pattern, final Integer lowerLimit,
            final Integer upperLimit, final boolean password)
    {

        logger.debug("Called createLabelInputValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label);

        InputValue inputValue = createInputValue(localeData, name, id, maxLength, minLength, size, unit, value,
                localized, readOnly, required, validator, precision, pattern, lowerLimit, upperLimit, tooltipKey,
                tooltipValue, password);

        if (inputValue == null)
        {
            StringValue stringValue = new StringValue();
            stringValue.setValue(localeData, defaultValue);
            pair.getValues().add(stringValue);
        }
        else
        {
            pair.getValues().add(inputValue);
        }

        return pair;
    }


    /**
     * Create an InputValue.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id value
     * @param maxLength maxLength of the field
     * @param minLength minLength of the field
     * @param size size of the input field
     * @param unit the unit key
     * @param value the value to display. may either be a string or an integer
     * @param localized true if the value has been localized
     * @param readOnly true for a readonly field
     * @param required true for a required field
     * @param validator a string token specifying the type of validation to do
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param pattern formatting pattern or null to use default
     * @param lowerLimit min and max range values for numeric values
     * @param upperLimit min and max range values for numeric values
     * @param tooltipKey the tooltip key or null
     * @param tooltipValue any dynamically calculated values to be used for the tooltip
     * @param password true if this field should show as a password input box
     * @return the created InputValue
     */
    protected InputValue createInputValue(final LocaleData localeData, final String name, final String id,
            final Integer maxLength, final Integer minLength, final Integer size, final String unit,
            final Object value, final boolean localized, final boolean readOnly, final boolean required,
            final String validator, final Integer precision, final String pattern, final Integer lowerLimit,
            final Integer upperLimit, final String tooltipKey, final String tooltipValue, final boolean password)
    {

        logger.debug("Called createInputValue");

        InputValue inputValue = null;

        // Value, maxLength and size must all be non-null; otherwise null is returned and the
        // caller falls back to a plain text of the default value instead of an input field.
        if ((value != null) && (maxLength != null) && (size != null))
        {
            // minLength is unboxed without a null check, so callers must always pass a non-null
            // minimum length.
            inputValue = new InputValue(name, id, maxLength.intValue(), minLength.intValue(), size.intValue(),
                    readOnly, required, validator, precision, lowerLimit, upperLimit, password);

            if (unit != null)
            {
                inputValue.setUnit(localeData, unit);
            }

            if (tooltipKey != null)
            {
                inputValue.setTooltip(localeData, tooltipKey, tooltipValue);
            }

            // A value that is neither a String nor a Number still produces an input field, but
            // with no value set.
            if (value instanceof String)
            {
                if (localized)
                {
                    inputValue.setValue(localeData, ((String)value).trim());
                }
                else
                {
                    inputValue.setValue(((String)value).trim());
                }
            }
            else if (value instanceof Number)
            {
                // Any Number, including an Integer, is routed through the double formatter, so an
                // input field's text follows the precision and pattern rather than the raw value.
                inputValue.setValue(getFormattedDoubleValue(localeData,
                                                            precision,
                                                            Double.valueOf(((Number)value).doubleValue()),
                                                            pattern));
            }
        }
        else
        {
            logger.debug("null parameter received, aValue: " + value + ", aMaxLength: " + maxLength + ", aSize: "
                    + size);
        }

        return inputValue;
    }


    /**
     * Create a LabelValuePair for an input value.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param label the label key
     * @param showTextLabel Set to false to just the form input labeled by the
     *            label element.
     * @param unit the unit key
     * @param tooltip the tooltip key
     * @param value the value to display
     * @return the created LabelValuePair
     */
    protected LabelValuePair createLabelMinutesSecondsInputValuePair(final LocaleData localeData, final String name,
            final String label, final boolean showTextLabel, final String unit, final String tooltip,
            final String value)
    {
        logger.debug("Called createLabelMinutesSecoundsInputValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label, showTextLabel, name);

        MinutesSecondsValue msValue = createMinutesSecondsValue(localeData, name, name, unit, value);

        if (msValue == null)
        {
            StringValue stringValue = new StringValue();
            stringValue.setValue(localeData, "ValueNotFound");
            pair.getValues().add(stringValue);
        }
        else
        {
            // The tooltip is a resource key and is looked up in the locale data before being set.
            msValue.setTooltip(localeData.getProperty(tooltip));
            pair.getValues().add(msValue);
        }

        return pair;
    }


    /**
     * Create a MinutesSecondsValue.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id value
     * @param unit the unit key
     * @param value the value to display
     * @return the created MinutesSecondsValue
     */
    protected MinutesSecondsValue createMinutesSecondsValue(final LocaleData localeData, final String name,
            final String id, final String unit, final String value)
    {
        logger.debug("Called createMinutesSecondsValue");

        MinutesSecondsValue msValue = null;

        if (value != null)
        {
            // The value must be a decimal integer string; anything else throws
            // NumberFormatException out of this method.
            msValue = new MinutesSecondsValue(name, id, Integer.parseInt(value));

            if (unit != null)
            {
                msValue.setUnit(localeData, unit);
            }
        }
        else
        {
            logger.debug("null parameter received, aValue: " + value);
        }

        return msValue;
    }


    /**
     * Convenience method to create and add a new LabelValuePair containing a
     * CheckBoxValue object to an HTMLPage.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id value
     * @param label the label key
     * @param showInputValueLabel Set to false to just use the form input labeled
     *            by the label element.
     * @param unit the unit key
     * @param defaultValue the string display if exception or null
     * @param value the value to display
     * @param checked Set to true if the checkbox is checked
     * @param description the formcheckbox description
     * @param disabled Set to true if the checkbox is disabled
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelCheckBoxValuePair(final LocaleData localeData, final String name,
            final String id, final String label, final boolean showInputValueLabel, final String unit,
            final String defaultValue, final String value, final boolean checked, final String description,
            final boolean disabled)
    {
        logger.debug("Called createLabelCheckBoxValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label, showInputValueLabel, name);

        CheckBoxValue checkBoxValue = createCheckBoxValue(localeData, name, id, unit, value, checked, description,
                disabled);

        if (checkBoxValue == null)
        {
            StringValue stringValue = new StringValue();
            stringValue.setValue(localeData, defaultValue);
            pair.getValues().add(stringValue);
        }
        else
        {
            pair.getValues().add(checkBoxValue);
        }

        return pair;
    }


    /**
     * Convenience method to create and add a new LabelValuePair containing a
     * RadioButtonValue object to an HTMLPage.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id value
     * @param label the label key
     * @param showInputValueLabel Set to false to just use the form input labeled
     *            by the label element.
     * @param unit the unit key
     * @param defaultValue the string display if exception or null
     * @param value the value to display
     * @param checked Set to true if the radio button is checked
     * @param description the radio button description
     * @param disabled Set to true if the radio button is disabled
     * @return the LabelValuePair
     */
    protected LabelValuePair createLabelRadioButtonValuePair(final LocaleData localeData, final String name,
            final String id, final String label, final boolean showInputValueLabel, final String unit,
            final String defaultValue, final String value, final boolean checked, final String description,
            final boolean disabled)
    {
        logger.debug("Called createLabelRadioButtonValuePair");

        LabelValuePair pair = new LabelValuePair(localeData, label, showInputValueLabel, name);

        RadioButtonValue radioButtonValue = createRadioButtonValue(localeData, name, id, unit, value, checked,
                description, disabled);

        if (radioButtonValue == null)
        {
            StringValue stringValue = new StringValue();
            stringValue.setValue(localeData, defaultValue);
            pair.getValues().add(stringValue);
        }
        else
        {
            pair.getValues().add(radioButtonValue);
        }

        return pair;
    }


    /**
     * Create a CheckBoxValue.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id value
     * @param unit the unit key
     * @param inputValue the value to display
     * @param checked Set to true if the checkbox is checked
     * @param description the formcheckbox description
     * @param disabled Set to true if the checkbox is disabled
     * @return the created CheckBoxValue
     */
    protected CheckBoxValue createCheckBoxValue(final LocaleData localeData, final String name, final String id,
            final String unit, final String inputValue, final boolean checked, final String description,
            final boolean disabled)
    {
        logger.debug("Called createCheckBoxValue");

        CheckBoxValue checkBoxValue = null;

        if (inputValue != null)
        {
            checkBoxValue = new CheckBoxValue(name, id, checked, description, inputValue, disabled);

            if (unit != null)
            {
                checkBoxValue.setUnit(localeData, unit);
            }
        }
        else
        {
            logger.debug("null parameter received, aValue: " + inputValue);
        }

        return checkBoxValue;
    }


    /**
     * Create a RadioButtonValue.
     * 
     * @param localeData the locale data
     * @param name unique identifier
     * @param id the id value
     * @param unit the unit key
     * @param inputValue the value to display
     * @param checked Set to true if the radio button is checked
     * @param description the radio button description
     * @param disabled Set to true if the radio button is disabled
     * @return the created RadioButtonValue
     */
    protected RadioButtonValue createRadioButtonValue(final LocaleData localeData, final String name, final String id,
            final String unit, final String inputValue, final boolean checked, final String description,
            final boolean disabled)
    {
        logger.debug("Called createRadioButtonValue");

        RadioButtonValue radioButtonValue = null;

        if (inputValue != null)
        {
            radioButtonValue = new RadioButtonValue(name, id, checked, description, inputValue, disabled);

            if (unit != null)
            {
                radioButtonValue.setUnit(localeData, unit);
            }
        }
        else
        {
            logger.debug("null parameter received, aValue: " + inputValue);
        }

        return radioButtonValue;
    }


    /**
     * Create a hidden InputValue object of type text from an input value,
     * select value, or checkbox.
     * 
     * @param page the form page.
     * @param name unique identifier
     * @param value the input value, select value, or checkbox.
     */
    protected void createHiddenInputValue(final FormPage page, final String name, final Value value)
    {
        createHiddenInputValue(page, name, name, value, null);
    }


    /**
     * Create a hidden InputValue object of type text from an input value,
     * select value, or checkbox.
     * 
     * @param page the form page.
     * @param name unique identifier
     * @param id the id value
     * @param value the input value, select value, or checkbox.
     * @param cssClass css class to add, or null
     */
    protected void createHiddenInputValue(final FormPage page, final String name, final String id, final Value value,
            final String cssClass)
    {

        logger.debug("Called createHiddenInputValue");

        InputValue hiddenInput = new InputValue(name, id);

        if (null != cssClass && !cssClass.equals(""))
        {
            hiddenInput.addcssClass(cssClass);
        }

        // InputValue is handled through a StringValue cast, so it relies on InputValue being a
        // StringValue subtype; any other Value type adds no hidden input at all.
        if (value instanceof InputValue || value instanceof StringValue)
        {
            hiddenInput.setValue(((StringValue)value).getValue());
            page.getHiddenInputs().add(hiddenInput);
        }
        else if (value instanceof SelectValue)
        {
            SelectValue selectValue = (SelectValue)value;
            // The selected index is used to read the option list directly, so it must lie within
            // the options that were set.
            hiddenInput.setValue(selectValue.getOptionList().get(selectValue.getSelectedIndex())
                    .getValue());
            page.getHiddenInputs().add(hiddenInput);
        }
        else if (value instanceof CheckBoxValue)
        {
            // Checkboxes and radio buttons are carried as the literal strings "true" or "false".
            hiddenInput.setValue(((CheckBoxValue)value).isChecked() ? "true" : "false");
            page.getHiddenInputs().add(hiddenInput);
        }
        else if (value instanceof RadioButtonValue)
        {
            hiddenInput.setValue(((RadioButtonValue)value).isChecked() ? "true" : "false");
            page.getHiddenInputs().add(hiddenInput);
        }
    }


    /**
     * Get the double value formatted with the given precision for the given
     * locale.
     * 
     * @param localeData the locale data
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param value the value to format
     * @param pattern formatting pattern or null to use default
     * @return the formatted value
     */
    protected String getFormattedDoubleValue(final LocaleData localeData, final Integer precision,
            final Number value, final String pattern)
    {
        logger.debug("Called getFormattedDoubleValue");

        String formattedValue = null;

        DecimalFormat formatter = null;

        if (null != value)
        {
            // With a null precision no formatter is created and the result stays null even though
            // a value was given.
            if (null != precision)
            {
                // Precision 0 selects the integer formatter, which rounds away any fraction, so
                // 12.6 is shown as 13 (HALF_EVEN rounding).
                if (precision.intValue() == kIntegerPrecision)
                {
                    // Formatting uses the requested locale here, while temperature formatting uses
                    // the resources locale; the two may differ in decimal and grouping separators.
                    formatter = (DecimalFormat)DecimalFormat.getIntegerInstance(localeData.getLocale());
                }
                else
                {
                    // Minimum and maximum fraction digits are both set, so trailing zeros are
                    // kept; precision 2 renders 5 as "5.00" in an English locale.
                    formatter = (DecimalFormat)DecimalFormat.getNumberInstance(localeData.getLocale());
                    formatter.setMaximumFractionDigits(precision.intValue());
                    formatter.setMinimumFractionDigits(precision.intValue());
                }
            }

            if (null != formatter)
            {
                if (null != pattern)
                {
                    // A pattern replaces the locale defaults after the precision settings have
                    // been applied, so the pattern's own fraction digits win over the precision
                    // argument.
                    formatter.applyPattern(pattern);
                }

                formattedValue = formatter.format(value);
            }
        }
        return formattedValue;
    }


    /**
     * Get the temperature reading formatted with the given precision for the
     * given locale in Celsius and Fahrenheit.
     * 
     * @param localeData the locale data
     * @param precision the number of digits to the right of the decimal
     *            separator
     * @param aCelsius the celcius unit
     * @param aFahrenheit the farenheit unit
     * @param templateKey the format string
     * @param value the value to format
     * @return the formatted value
     */
    protected String getFormattedTemperatureValue(final LocaleData localeData, final Integer precision,
            final String aCelsius, final String aFahrenheit, final String templateKey, final Double value)
    {
        logger.debug("Called getFormattedTemperatureValue");

        String temperatureValue = null;

        // A null precision or null value yields null, which the caller treats as "show the default
        // text" rather than an error.
        if ((null != precision) && (null != value))
        {
            String celsiusUnit = localeData.getProperty(aCelsius);
            String fahrenheitUnit = localeData.getProperty(aFahrenheit);

            // Fahrenheit is derived from the Celsius reading as F = 1.8 * C + 32, so 25.0 gives
            // 77.0 and -40.0 gives -40.0; both values are then formatted with the same precision.
            double fahrenheit = ((1.8 * value.doubleValue()) + 32.0);

            NumberFormat formatter = NumberFormat.getInstance(localeData.getResourcesLocale());

            formatter.setMaximumFractionDigits(precision.intValue());
            formatter.setMinimumFractionDigits(precision.intValue());

            String fahrenheitValue = formatter.format(fahrenheit);
            String celsiusValue = formatter.format(value.doubleValue());

            // The template key supplies the layout; its arguments are, in order, the Celsius
            // value, Celsius unit, Fahrenheit value and Fahrenheit unit, so a template must
            // reference {0} to {3} in that meaning.
            temperatureValue = MessageFormat.format(localeData.getProperty(templateKey), celsiusValue, celsiusUnit,
                    fahrenheitValue, fahrenheitUnit);
        }

        return temperatureValue;
    }
}
