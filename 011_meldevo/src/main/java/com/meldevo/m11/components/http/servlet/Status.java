package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SimplePage;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Handles a GET.  Does the following:
 * </p>
 * <ul>
 * <li>Populates beans with data model values
 * <li>Forwards request to status.jsp
 * </ul>
 * <p/>
 *
 */
public class Status extends PCBEServlet
{
    private static Logger logger = Logger.getLogger(Status.class);
    /*
     * IDs associated with value items on this page
     */
    private static final String kValueIdDeviceStatus = "value_DeviceStatus";
    private static final String kValueIdRealPowerPct = "value_RealPowerPct";
    private static final String kValueIdInternalTemp = "value_InternalTemp";
    private static final String kValueIdApparentPowerPct = "value_ApparentPowerPct";
    private static final String kValueIdLoadCurrent = "value_LoadCurrent";
    private static final String kValueIdInputVoltage = "value_InputVoltage";
    private static final String kValueIdInputFrequency = "value_InputFrequency";
    private static final String kValueIdOutputVoltage = "value_OutputVoltage";
    private static final String kValueIdOutputFrequency = "value_OutputFrequency";
    private static final String kValueIdPcbeControlsUps = "value_PcbeControlsUps";
    /**
     * These three IDs are public; the other value IDs stay private to this page.
     */
    public static final String kValueIdBatteryCharge = "value_BatteryCharge";
    public static final String kValueIdVoltageDC = "value_VoltageDC";
    public static final String kValueIdRuntimeRemaining = "value_RuntimeRemaining";

    public Status()
    {
        // The constructor sets this page's help URL after the base servlet is built.
        super();
        // Overrides the default help page that the banner displays
		setHelpPageURL("/contexthelp?page=DeviceModel.html#wp1045359");
    }

    /**
     * Handles a GET.  Builds the status page and forwards it to status.jsp.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable cookieMap, LocaleData localeData) throws ServletException, IOException
    {
  	    // All data models are looked up on every request, even when only the device state row is
  	    // rendered.
  	    IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
        IOutputSystem outputSystem = (IOutputSystem)DataModelRegistry.getDataModel(IOutputSystem.class);
        IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
        IInputSystem inputSystem = (IInputSystem)DataModelRegistry.getDataModel(IInputSystem.class);
        IUPSCapabilities upsCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
        IUserInterfaceSystem uiSystem = (IUserInterfaceSystem)DataModelRegistry.getDataModel(IUserInterfaceSystem.class);

        // localeData is stored in the request before the forward so the JSP receives it along with
        // "page".
        request.setAttribute("localeData", localeData);

        /*
         * Create a page
         */
        SimplePage page = new SimplePage(localeData, "UPS.Status", "UPS.Status");
        
        // if the root servlet Invoker servlet (status) is requested, set banner and menus
        if (request.getServletPath().endsWith("/status"))
        {
            // Banner and menus are set only for paths ending in "/status". Other paths get a page
            // without them.
            page.setBanner(getBanner(request, localeData));

            page.setMenus(getMenus(localeData));
        }
        
        /*
         * Get the device status items
         */
        // UPS Device State
        String deviceStateCondition = upsStatus.getTopPriorityCondition();
        // The condition is read once here and passed to the runtime, battery charge and battery
        // voltage rows, so they all agree on the same condition.
        LabelValuePair upsDeviceState = getUPSDeviceState(localeData, upsStatus, deviceStateCondition);
        // This row is always the first one on the page, so it carries the System Status
        // sub-header.
        upsDeviceState.setSubHeader(localeData, "SystemStatusSubHeader", true, false);
        page.getLabelValuePairs().add(upsDeviceState);

        // If there is a communication problem or the UPS is in simple signalling mode,
        // don't try to read the rest of the data.
        if (upsStatus.isCommunicationEstablished() && 
                !upsStatus.isSimpleSignalling())
        {
            // UPS Load
            page.getLabelValuePairs().add(getUPSLoad(localeData, outputSystem));
            
            // Runtime Remaining
            LabelValuePair runtimeRemaining = getRuntimeRemaining(localeData, batterySystem, deviceStateCondition);
            // Load and runtime appear for every servlet path. The rows below appear only for paths
            // ending in "/status".
            page.getLabelValuePairs().add(runtimeRemaining);

            // Only the full status servlet shows the remaining values.
            if (request.getServletPath().endsWith("/status"))
            {
	            // Internally Temperature
	            page.getLabelValuePairs().add(getInternalTemperature(localeData, batterySystem));

	            // Load Power
	            page.getLabelValuePairs().add(getLoadPower(localeData, outputSystem));
	
	            // Load Current
	            page.getLabelValuePairs().add(getLoadCurrent(localeData, outputSystem));

	            // This row is added only when the capability is reported. Otherwise the UI system
	            // is never queried for the setting.
	            if(upsCapabilities.isMenuReadOnlyPermanentSupported())
	            {
	                // PCBE Controls UPS
	                page.getLabelValuePairs().add(getPcbeControlsUps(localeData, upsCapabilities,uiSystem));
	            }

	            // Power Status
	            // Input Voltage
	            LabelValuePair inputVoltage = getInputVoltage(localeData, inputSystem);
	            // Input voltage is the first power row, so it opens the Power Status section.
	            // Moving another row ahead of it moves the header.
	            inputVoltage.setSubHeader(localeData, "PowerStatusSubHeader", true, true);
	            page.getLabelValuePairs().add(inputVoltage);
	
	            // Output Voltage
	            LabelValuePair outputVoltage = getOutputVoltage(localeData, outputSystem);
	            page.getLabelValuePairs().add(getOutputVoltage(localeData, outputSystem));
	
	            // Input Frequency
	            page.getLabelValuePairs().add(getInputFrequency(localeData, inputSystem));
	
	            //Output Frequency
	            page.getLabelValuePairs().add(getOutputFrequency(localeData, outputSystem));
	
	            // Battery Status
	            // Battery Charge
	            LabelValuePair batteryCharge = getBatteryCharge(localeData, batterySystem, deviceStateCondition);
	            // Battery charge is the first battery row, so it opens the Battery Status section.
	            batteryCharge.setSubHeader(localeData, "BatteryStatusSubHeader", true, true);
	            page.getLabelValuePairs().add(batteryCharge);
	
	            // Battery Voltage
	            page.getLabelValuePairs().add(getBatteryVoltage(localeData, batterySystem, deviceStateCondition));

	            // get the outletSystem servlet context attribute data object
	            IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute("outletSystem");
	            // The outlet system comes from a servlet context attribute. When it is absent, the
	            // request gets no showoutletstatus attribute.
	            if (outletSystem != null)
	            {
	                // Set the flag to show the outlet status link on the status page
	                // if outlet groupings are supported
	                outletSystem.setLocale(localeData.getResourcesLocale());
	                // The locale is set on the context object before the support flag is read.
	                request.setAttribute("showoutletstatus", outletSystem.isOutletGroupsSupported());
	            }
	
            }
        }

        /*
         * Put the UI values and elements in the request
         * using the name "page".
         */
        request.setAttribute("page", page);

        // Forward request to status.jsp
        RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/status.jsp");
        // Every request attribute must be set before this forward. Nothing written after it
        // reaches the page.
        dispatcher.forward(request,response);
    }

    /**
     * Handles a POST
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable cookieMap, LocaleData localeData) throws ServletException, IOException
    {
        // Handle in the same manner as a GET for this servlet
       	doGet(request, response, cookieMap, localeData);
    }

    /**
     * Gets UPS device state text value/string value pair
     */
    private LabelValuePair getUPSDeviceState(LocaleData localeData, IUPSStatus upsStatus, String deviceStateCondition)
    {
        logger.debug("entered getUPSDeviceState");
        
        // The device status is the top priority status, followed by the
        // device state condition separated by a comma, unless there is no condition.
  	
    	String deviceStatusString = localeData.getProperty(upsStatus.getTopPriorityStatus());
    	
    	// deviceStateCondition must not be null, because equals is called on it. Only
    	// "DeviceState.NoCondition" leaves the status text alone. Any other condition is appended
    	// after ", ", giving "<status>, <condition>".
    	if ( !deviceStateCondition.equals("DeviceState.NoCondition") )
    	{    	
    	    deviceStatusString = deviceStatusString + ", " + localeData.getProperty(deviceStateCondition);
    	}
    	
    	return createLabelStringValuePair(localeData, kValueIdDeviceStatus, "DeviceStatus", null, "ValueNotFound", deviceStatusString, false);
    }

    /**
     * Gets Load text value/double value pair
     */
    private LabelValuePair getUPSLoad(LocaleData localeData, IOutputSystem outputSystem)
    {
        Double realPowerPct = outputSystem.getRealPowerPct();
        // The decimal point location and units are read from the same output system as the
        // reading.
        return createLabelDoubleValuePair(localeData, kValueIdRealPowerPct, outputSystem.getRealPowerPctDecPointLocation(), "UPSLoad", outputSystem.getRealPowerPctUnits(), realPowerPct);
    }

    /**
     * Gets Run Time Remaining text value/integer value pair
     */
    private LabelValuePair getRuntimeRemaining(LocaleData localeData, IBatterySystem batterySystem, String deviceStateCondition)
    {
        // Runtime starts at 0, so under "DeviceState.15" the row shows zero minutes and the
        // battery system is never read. In any other condition the reading replaces it and may be
        // null.
        Integer runtime = 0;
        if ( !deviceStateCondition.equals("DeviceState.15") )
        {
        // runtime is reported in seconds, we will convert to minutes for an integer value
            runtime = batterySystem.getRuntimeRemaining();
            if ( null != runtime )
            {
                // Integer division truncates toward zero, so 119 seconds shows as 1 minute and 59
                // seconds shows as 0.
                runtime = runtime / 60;
            }
        }
        return createLabelIntegerValuePair(localeData, kValueIdRuntimeRemaining, "RuntimeRemaining", "Minutes", runtime);
    }

    /**
     * Gets Internal Temperature text value/double value pair
     */
    private LabelValuePair getInternalTemperature(LocaleData localeData, IBatterySystem batterySystem)
    {
        Double temp = batterySystem.getTemperature();
        return createLabelTemperatureValuePair(localeData, kValueIdInternalTemp, batterySystem.getInternalTemperatureDecPointLocation(), "InternTemp", temp);
    }

    /**
     * Gets Load Power text value/double value pair
     */
    private LabelValuePair getLoadPower(LocaleData localeData, IOutputSystem outputSystem)
    {
        Double apparentPowerPct = outputSystem.getApparentPowerPct();
        // Units are fixed to "PercentVA" here rather than taken from the output system.
        return createLabelDoubleValuePair(localeData, kValueIdApparentPowerPct, outputSystem.getApparentPowerPctDecPointLocation(), "LoadPower", "PercentVA", apparentPowerPct);
    }

    /**
     * Gets Load Current text value/double value pair
     */
    private LabelValuePair getLoadCurrent(LocaleData localeData, IOutputSystem outputSystem)
    {
        Double currentAC = outputSystem.getCurrentAC();
        return createLabelDoubleValuePair(localeData, kValueIdLoadCurrent, outputSystem.getCurrentACDecPointLocation(), "LoadCurrent", outputSystem.getCurrentACUnits(), currentAC);
    }

    /**
     * Gets Input Voltage text value/double value pair
     */
    private LabelValuePair getInputVoltage(LocaleData localeData, IInputSystem inputSystem)
    {
        Double inputVoltageAC = inputSystem.getInputVoltageAC();
        return  createLabelDoubleValuePair(localeData, kValueIdInputVoltage, inputSystem.getInputVoltageACDecPointLocation(), "InputVoltage", inputSystem.getInputVoltageACUnits(), inputVoltageAC);
    }

    /**
     * Gets Input Frequency text value/double value pair
     */
    private LabelValuePair getInputFrequency(LocaleData localeData, IInputSystem inputSystem)
    {
        Double inFreq = inputSystem.getInputFrequency();
        return createLabelDoubleValuePair(localeData, kValueIdInputFrequency, inputSystem.getInputFrequencyDecPointLocation(), "InputFreq", inputSystem.getInputFrequencyUnits(), inFreq);
    }

    /**
     * Gets Output Voltage text value/double value pair
     */
    private LabelValuePair getOutputVoltage(LocaleData localeData, IOutputSystem outputSystem)
    {
        Double outputVoltageAC = outputSystem.getOutputVoltageAC();
        return createLabelDoubleValuePair(localeData, kValueIdOutputVoltage, outputSystem.getOutputVoltageACDecPointLocation(), "OutputVoltage", outputSystem.getOutputVoltageACUnits(), outputVoltageAC);
    }

    /**
     * Gets Output Frequency text value/double value pair
     */
    private LabelValuePair getOutputFrequency(LocaleData localeData, IOutputSystem outputSystem)
    {
        Double outputFrequency = outputSystem.getOutputFrequency();
        return createLabelDoubleValuePair(localeData, kValueIdOutputFrequency, outputSystem.getOutputFrequencyDecPointLocation(), "OutputFreq", outputSystem.getOutputFrequencyUnits(), outputFrequency);
    }

    /**
     * Gets Battery Charge text value/double value pair
     */
    private LabelValuePair getBatteryCharge(LocaleData localeData, IBatterySystem batterySystem, String deviceStateCondition)
    {
        LabelValuePair labelValuePair = null;
        // In device state 15 the battery charge is shown as a string value instead of a reading.
        if ( deviceStateCondition.equals("DeviceState.15") )
        {
            // Under "DeviceState.15" the value shown is the condition key itself, not a charge
            // reading.
            labelValuePair = (LabelValuePair) createLabelStringValuePair(localeData, kValueIdBatteryCharge, "BattCharge", null, "ValueNotFound", deviceStateCondition, true);
        }
        else
        {
            Double batteryCharge = batterySystem.getStateOfChargePct();
            labelValuePair = createLabelDoubleValuePair(localeData, kValueIdBatteryCharge, batterySystem.getStateOfChargePctDecPointLocation(), "BattCharge", batterySystem.getStateOfChargePctUnits(), batteryCharge);
        }
        return labelValuePair;
    }

    /**
     * Gets Battery Voltage text value/double value pair
     */
    private LabelValuePair getBatteryVoltage(LocaleData localeData, IBatterySystem batterySystem, String deviceStateCondition)
    {
        LabelValuePair labelValuePair = null;
        
        // In device state 15 the battery voltage is shown as a string value instead of a reading.
        if ( deviceStateCondition.equals("DeviceState.15") )
        {
            // Under "DeviceState.15" the value shown is the condition key itself, not a voltage
            // reading.
            labelValuePair = (LabelValuePair) createLabelStringValuePair(localeData, kValueIdVoltageDC, "BattVoltage", null, "ValueNotFound", deviceStateCondition, true);
        }
        else
        {
            Double voltageDC = batterySystem.getVoltageDC();
            // Units are fixed to "VDC" rather than taken from the battery system.
            labelValuePair = createLabelDoubleValuePair(localeData, kValueIdVoltageDC, batterySystem.getVoltageDCDecPointLocation(), "BattVoltage", "VDC", voltageDC);
        }
        return labelValuePair;
    }

    /**
     * Gets PCBE Controls UPS text value/string value pair
     */
    private LabelValuePair getPcbeControlsUps(LocaleData localeData, IUPSCapabilities upsCapabilities,IUserInterfaceSystem uiSystem)
    {        
        // If reading the setting fails, the error is logged and the row still renders with this
        // empty value.
        String pbceControlsUpsValue = "";
        try
        {
            boolean isMenuLocked = uiSystem.getMenuReadOnlyPermanentSetting();
            pbceControlsUpsValue = (isMenuLocked?"Yes":"No");
        }
        catch (DataModelException dme)
        {
            logger.error("Problem getting UserInterfaceSystem MenuReadOnly Microlink data: " + dme);
        }
        
    
        return createLabelStringValuePair(localeData, kValueIdPcbeControlsUps, "PcbeControlsUps", null, "ValueNotFound", pbceControlsUpsValue, true);
    }
}
