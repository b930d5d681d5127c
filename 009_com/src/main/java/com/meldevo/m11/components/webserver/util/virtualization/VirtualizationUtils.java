/*
 * Static helpers that read and write virtualization settings in the shared ConfigurationManager
 * and post formatted event-log entries through the application error handler. The settings live
 * mostly in the HostDetails, HostConfigSettings, Networking and advanced_ups_setup_<n> sections.
 * The platform checks (isESXi, isHyperV, isNutanixAHV, isManagedHost) keep no state of their own
 * and re-read configuration on each call, so a change to VirtualInstall or ConfigurationMode shows
 * on the next call. Host lists come from the pipe-separated hostlist key or, in advanced shutdown
 * mode, from the UPS setups that AdvancedSetupHelper reads, with Vsan tags kept or stripped
 * depending on the entry point. getProtectedHosts, isCriticalHost and clearCriticalHosts work with
 * a ShutdownState to decide which hosts stay locked during shutdown. Most log methods build a
 * VirtualizationFeaturesFormatter from a numeric message id, format it with a null event and pass
 * the text to the error handler.
 */
package com.meldevo.m11.components.WebServer.util.virtualization;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PSAggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.PSAggregator.Rules.Advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.PSAggregator.Rules.Advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.Shutdowner.Formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.Shutdowner.ShutdownState;
import com.meldevo.m11.components.Shutdowner.ShutdownTimer;
import com.meldevo.m11.components.Shutdowner.VMware.Vsan.VsanFaultToleranceThreshold;
import com.meldevo.m11.components.Shutdowner.VMware.Vsan.VsanHost;
import com.meldevo.m11.components.Shutdowner.VMware.Vsan.VsanUtils;
import com.meldevo.m11.components.WebServer.html.PageContext;
import com.meldevo.m11.components.WebServer.model.MappedHost;
import com.meldevo.m11.components.WebServer.model.UPSSetup;
import com.meldevo.m11.components.WebServer.util.AdvancedSetupHelper;
import com.meldevo.m11.components.WebServer.util.virtualization.Nutanix.NutanixUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareConnection;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareDetails;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.meldevo.m11.ds.powersource.OIdEventMapping;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.StringSetValidator;
import com.meldevo.pcns.util.HostNameLookUpTable;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for the virtualization configuration and event logging
 * 
 */
public class VirtualizationUtils {
	

	private static final Logger logger = LogManager.getLogger(VirtualizationUtils.class);

    public static String DataCenterEntity = "Datacenter";
    public static String ClusterEntity = "ClusterComputeResource";
    public static String VirtualMachineEntity = "VirtualMachine";
    public static String HostsystemEntity = "HostSystem";
    public static String VirtualAppEntity = "VirtualApp";
    
    /**
     * Protocol fallbacks for getServerPort. They are public and non-final, so reassigning one
     * elsewhere changes both the fallback and the port value that getServerPort always accepts.
     */
    public static int DEFAULT_HTTPS_PORT = 443;
    public static int DEFAULT_HTTP_PORT = 80;
    /**
     * Inclusive bounds that getServerPort checks. A stored port outside 0..65535 that is not 80 or
     * 443 is replaced by the protocol default.
     */
    public static final int MIN_PORT = 0;
    public static final int MAX_PORT = 65535;

    /**
     * Compared case-insensitively with the SCVMMVersion setting in
     * isExecuteCommandFileAfterHostShutdownSupported, where a match makes that method return false
     * for Hyper-V.
     */
    public static final String SCVMM_2008 = "2008";
    
    public static final int VM_REATTEMPT_STARTUP_DELAY_MINS = 2;
    /**
     * A character class makes '|' match literally rather than act as regex alternation.
     * parseHostList uses it to split the hostlist value into host entries.
     */
    static  Pattern hostPattern = Pattern.compile("[|]");   // compile regex pattern for host seperator.
    /**
     * Splits a single host entry on '&'. parseHostList keeps only the text before the first '&'
     * and discards the rest of the entry.
     */
    static  Pattern outletPattern = Pattern.compile("[&]");  // compile regex pattern for outlet seperator.
    /**
     * HttpSession attribute key. getNutanixSupportValueFromSession casts the object stored under
     * this key to VMWareDetails, so anything else stored here would fail that cast.
     */
    public static final String VMWARE_DETAILS = "vmware_details";

    /**
     * Returns a compressed address in the format FE80::213:72ff:fee0:9640 from FE80:0000:0000:0000:0213:72ff:fee0:9640
     * 
     * @throws UnknownHostException
     */
    public static String getCompressedAddress(String longAddress) throws UnknownHostException
    {
        // getByName parses an address literal, while a host name is resolved and an unknown one
        // throws UnknownHostException. For IPv6, getHostAddress returns all eight groups with the
        // leading zeros of each group dropped, so every zero group becomes a single '0' before the
        // replacement below.
        longAddress = Inet6Address.getByName(longAddress).getHostAddress();
        // Only the first run of two to eight zero groups is replaced, and that run must start at
        // the beginning of the string or at a colon. For example, ':0:0:0:' in the middle becomes
        // '::', which turns the javadoc input into its output. A lone zero group stays '0'.
        return longAddress.replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
    }
    
    public static boolean isManagedHost()
    {
        // True only when ConfigurationMode equals 'Managed', ignoring case. A missing key or any
        // other value gives false, so this method and isUnmanagedHost can both be false at the
        // same time.
        boolean bManaged = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (config.containsKey("HostDetails", "ConfigurationMode"))
        {
            String mode = config.getString("HostDetails", "ConfigurationMode", "");

            if (mode.equalsIgnoreCase("Managed"))
                bManaged = true;

        }

        return bManaged;
    }

    public static boolean isUnmanagedHost()
    {
        // Counterpart of isManagedHost for the value 'Unmanaged'. Here the flag holds the
        // Unmanaged result, and a missing key gives false.
        boolean bManaged = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (config.containsKey("HostDetails", "ConfigurationMode"))
        {
            String mode = config.getString("HostDetails", "ConfigurationMode", "");

            if (mode.equalsIgnoreCase("Unmanaged"))
                bManaged = true;

        }

        return bManaged;
    }

    public static String getServerIP()
    {
        // Returns null when the Server key is absent, and the default passed to getString is that
        // same null. Callers must check for null, as getProtectedHosts does before adding the
        // value.
        String serverIP = null;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (config.containsKey("HostDetails", "Server"))
            serverIP = config.getString("HostDetails", "Server", serverIP);

        return serverIP;
       
    }

    public static void setServerIP(String serverIP)
    {
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        // Stores the value as given, without validation. removeServerIP clears the same key.
        config.setProperty("HostDetails", "Server", serverIP);
    }
    
    public static int getServerPort(String protocol)
    {
        // protocol must be non-null because equalsIgnoreCase is called on it. Any value other than
        // 'http', ignoring case, selects the HTTPS default of 443.
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        Integer defaultPort = (protocol.equalsIgnoreCase("http")) ? DEFAULT_HTTP_PORT : DEFAULT_HTTPS_PORT;

        Integer port = defaultPort;

        // Without a Server_PORT key the protocol default is returned and no range check runs.
        if (config.containsKey("HostDetails", "Server_PORT"))
        {
            Integer sPort = null;

            try 
            {
                sPort = config.getInt("HostDetails", "Server_PORT", defaultPort);
        
                // 80 and 443 always pass; any other value must lie within MIN_PORT..MAX_PORT. With
                // protocol 'http', a stored 70000 is replaced by 80, while a stored 8443 is
                // returned unchanged.
                if ((sPort != DEFAULT_HTTP_PORT) && (sPort != DEFAULT_HTTPS_PORT) && ((sPort < MIN_PORT) || (sPort > MAX_PORT))) 
                {
                    logger.debug("Port out of bounds. Setting port to: " + defaultPort);
                    sPort = defaultPort;
                }

                port = sPort;
        
            } 
            catch (IllegalArgumentException e) 
            {
                // A value that cannot be read as an int ends up here or in the generic catch
                // below. Both fall back to the protocol default, so bad configuration never makes
                // this method throw.
                logger.error("Illegal argumnent returned when trying to retrieve the port from the ini. Using: " + defaultPort, e);
                port = defaultPort;
            } 
            catch (Exception e) 
            {
                logger.error("Exception occured when trying to retrieve the port from the ini. Using: " + defaultPort, e);
                port = defaultPort;
            }
        }

        return port;
    }

    public static String getServerProtocol()
    {
        // getString receives a validator built from the set 'http' and 'https'. Its constructor
        // argument is also 'https', the same value used when the key is absent.
        StringSetValidator protocolValidator;
        protocolValidator = new StringSetValidator("https");
        protocolValidator.add("http");
        protocolValidator.add("https");
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        String protocol = "https";
        if (config.containsKey("HostDetails", "Server_Protocol"))
        {
            try {
                protocol = config.getString("HostDetails", "Server_Protocol", protocolValidator);
            } catch (IllegalArgumentException e) {
                logger.error(e);
                // Either exception falls back to 'https', the same result as a missing
                // Server_Protocol key.
                protocol = "https";
            } catch (ConversionException e) {
                logger.error(e);
                protocol = "https";
            }
        }

        return protocol;
    }

    public static String getUPSConfigMode()
    {
        // Returns null when the mode key is absent, and the getString default is that same null.
        String UPSMode = null;
        
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (config.containsKey("NetworkManagementCard", "mode"))
        {
            UPSMode = config.getString("NetworkManagementCard", "mode", UPSMode);
        }
        
        return UPSMode;
    }

    public static String getVirtualInstallValue()
    {
        // Starts as the empty string rather than null. isESXi, isHyperV and the other platform
        // checks compare against the returned value, so an absent or unconvertible VirtualInstall
        // makes each of them false.
        String virtualInstallValue = "";

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (config.containsKey("Networking", "VirtualInstall"))
        {
            try
            {
                // This two-argument read has no default, so a ConversionException is caught and
                // swallowed, and the empty string is kept.
                virtualInstallValue = config.getString("Networking", "VirtualInstall");
            } catch (ConversionException e)
            {
            }
        }

        return virtualInstallValue;
    }
    
    public static boolean isNutanixSupported()
    {
        // False unless nutanix_support is present and reads as true. isNutanixESXi combines this
        // flag with the 'VMWare' install value.
        Boolean isNutanixSupported = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (config.containsKey("HostDetails", "nutanix_support"))
        {
            isNutanixSupported = config.getBoolean("HostDetails", "nutanix_support",
                isNutanixSupported);
        }
        
        logger.debug("isNutanixSupported() - end, result: {}", isNutanixSupported);

        return isNutanixSupported;
    }
    
    /**
     * Log the critical event
     * @param virtualHostsToShutdown: could be null or not
     * @param anEvent 
     */
    public static void logCriticalEvent(Set<String> virtualHostsToShutdown, Event anEvent)
    {
        IFormatter formatter;
        String eventText;
        
        // Parameters for the message template. Only non-null host entries are added, and they keep
        // the set's iteration order.
        Vector<String> params = new Vector<String>();
        
        // eventName is null when the event has no name mapping. The null check below uses that,
        // together with the host count, to pick the template.
        String eventName = OIdEventMapping.getEventName(anEvent);
        
        // A null set is allowed and behaves like an empty one. Null entries are skipped, so a set
        // holding hostA and a null counts as one host.
        if (virtualHostsToShutdown != null) 
        {
            for (Iterator<String> i = virtualHostsToShutdown.iterator(); i.hasNext(); ) 
            {
                String hostAddress = i.next();
                
                if(hostAddress != null)
                {
                    params.add(hostAddress);
                }                
            }
        }
        
        eventText = null;               
        
        // There are six template choices. Without an event name, 0, 1 or more hosts select ids 48,
        // 1 and 2; with a name, ids 49, 34 and 35 also receive the name. For example, a named
        // event with hosts {hostA, hostB} gets id 35 and both hosts as parameters.
        if (null == eventName) 
        {            
       	 	if (params.size() == 0) 
       	 	{
                formatter = new VirtualizationFeaturesFormatter(48);
            } 
            else if (params.size() == 1) 
            {
                formatter = new VirtualizationFeaturesFormatter(1,
                        params);
            } 
            else 
            {
                formatter = new VirtualizationFeaturesFormatter(
                		2, params);
            }
        } 
        else 
        {
            if (params.size() == 0) 
            {
            	formatter = new VirtualizationFeaturesFormatter(49,
                                           eventName);
            } 
            else if (params.size() == 1) 
            {
                formatter = new VirtualizationFeaturesFormatter(34,
                                                 eventName, params);
            } 
            else 
            {
                formatter = new VirtualizationFeaturesFormatter(35,
                                                 eventName, params);
            }
        }
        // An AdvancedGroupEvent wraps the chosen formatter in AdvancedGroupFormatter, so the base
        // template still decides the message and the wrapper receives the same event at format
        // time.
        if (anEvent instanceof AdvancedGroupEvent) 
        {
            formatter = new AdvancedGroupFormatter(formatter);
        }
        try 
        {
            // A formatting failure is only logged. Nothing is posted and nothing is rethrown to
            // the caller.
            eventText = formatter.format(anEvent);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logCriticalEvent: unable to log message");
        }
        
    }
    
    public static List<String> parseHostListParameter(String section) 
    {
    	// Same parsing as parseHostList, but VsanUtils strips the Vsan tags from each entry.
    	// Callers that need the tags, such as getProtectedHosts, use
    	// parseHostListParameterWithVsanTags instead.
    	return VsanUtils.removeVsanTagsFromHostlist(parseHostList(section));
    }
    
    public static List<String> parseHostListParameterWithVsanTags(String section) 
    {
    	return parseHostList(section);
    }
    
    private static List<String> parseHostList(String section) 
    {
        List<String> hostList = new ArrayList<String>();
        // Only the 'VMWare', 'Hyper-V' and 'Nutanix' install values lead to parsing. Any other
        // platform returns an empty list without reading the section.
        if( !(VirtualizationUtils.isESXi() || isHyperV() || VirtualizationUtils.isNutanixAHV()))
        {
            return hostList;
        }
        String hostAddress;
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        String hostParams = "";

        // A missing hostlist key leaves hostParams empty, and the empty check below then returns
        // an empty list.
        if (config.containsKey(section, "hostlist"))
            hostParams = config.getString(section, "hostlist", "");
        
        // The test for '&' runs once over the whole value, so if any entry carries outlet data
        // every entry is split. Splitting an entry that has no '&' returns it whole, so its result
        // is unchanged.
        boolean hasOutlets = hostParams.contains("&");
        
        String[] host_Outlet_Array = null;
        String[] host_Array = null;
    
        if (!hostParams.isEmpty())
        {
            // Entries are separated by '|' and each keeps only the text before its first '&'; for
            // example 'hostA&1&2|hostB' gives [hostA, hostB]. Pattern.split drops trailing empty
            // strings but keeps empty ones in the middle, so 'hostA||hostB' adds an empty entry
            // between the two.
            host_Outlet_Array = hostPattern.split(hostParams);

            if (host_Outlet_Array != null)
            {
                for (String h: host_Outlet_Array)
                {
                    if(hasOutlets)
                    {
                        host_Array = outletPattern.split(h);
                        // split always returns at least one element, so index 0 exists. An entry
                        // that starts with '&' yields an empty host string.
                        hostAddress = host_Array[0];
                        hostList.add(hostAddress);
                    }
                    else
                    {
                        hostAddress = h;
                        hostList.add(hostAddress);
                    }
                }
            }

        }        
        return hostList;
    }
    
    public static boolean getApplyGlobal()
    {
        // Unlike the other boolean getters in this class, this one defaults to true, so a missing
        // apply_vm_settings_to_all_nmcs key returns true.
        boolean applyGlobal = true;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "apply_vm_settings_to_all_nmcs"))
            {
                logger.debug("getApplyGlobal() - found key");
                applyGlobal = config.getBoolean("HostConfigSettings", "apply_vm_settings_to_all_nmcs",
                    applyGlobal);
            }
        } catch (NoSuchElementException e)
        {
            // Only NoSuchElementException is caught; it is logged and the default kept. Other
            // runtime exceptions from the read reach the caller.
            logger.error(e);
        }
        logger.debug("getApplyGlobal() - end, result: {}", applyGlobal);

        return applyGlobal;
    }
    
    public static boolean getBooleanGlobal(String configKey)
    {
    	// Reads configKey from HostConfigSettings only and returns false when the key is absent.
    	boolean isGlobalEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {

            if (config.containsKey("HostConfigSettings", configKey))
            {
                logger.debug("getBooleanGlobal() - found key: {}", configKey);
                isGlobalEnabled = config.getBoolean("HostConfigSettings", configKey, isGlobalEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error(e);
        }
        logger.debug("getBooleanGlobal() - end, key: {}, result: {}", configKey, isGlobalEnabled);
        return isGlobalEnabled;
    }
    
    public static boolean getBooleanAdvanced(int ups_setup_idx, String configKey)
    {
    	// The per-setup section takes precedence. For ups_setup_idx 2 the key is looked up first
    	// in 'advanced_ups_setup_2', then in HostConfigSettings, and the result is false if
    	// neither has it. When a setup section holds the key, the global value is ignored even if
    	// it differs.
    	boolean isAdvancedEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {

            if (config.containsKey("advanced_ups_setup_" + ups_setup_idx, configKey))
            {
                logger.debug("getBooleanAdvanced() - found advanced: {} key: {}", ups_setup_idx, configKey);
                isAdvancedEnabled = config.getBoolean("advanced_ups_setup_" + ups_setup_idx, configKey, isAdvancedEnabled);
            }
            else if (config.containsKey("HostConfigSettings", configKey))
            {
                logger.debug("getBooleanAdvanced() - found key: {}", configKey);
                isAdvancedEnabled = config.getBoolean("HostConfigSettings", configKey, isAdvancedEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error(e);
        }
        logger.debug("getBooleanAdvanced() - end, key: {}, result: {}", configKey, isAdvancedEnabled);
        return isAdvancedEnabled;
    }
    
    public static int getDurationGlobal(String configKey)
    {
    	// Returns 0 when configKey is absent from HostConfigSettings. The unit is whatever the
    	// caller stored under that key.
    	int globalDuration = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try {
            if (config.containsKey("HostConfigSettings", configKey))
            {
                logger.debug("getDurationGlobal() - found key: {}", configKey);
                globalDuration = config.getInt("HostConfigSettings", configKey, globalDuration);
            }
        } catch (NoSuchElementException e)
        {
            logger.error(e);
        }

        logger.debug("getDurationGlobal() - end, key: {}, result: {}", configKey, globalDuration);

        return globalDuration;
    }
    
    public static int getDurationAdvanced(int ups_setup_idx, String configKey)
    {
    	// Uses the same lookup order as getBooleanAdvanced: the setup's own
    	// 'advanced_ups_setup_<n>' section first, then HostConfigSettings, and 0 when neither has
    	// the key.
    	int advancedDuration = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {

            if (config.containsKey("advanced_ups_setup_" + ups_setup_idx, configKey))
            {
                logger.debug("getDurationAdvanced() - found advanced: {} key: {}", ups_setup_idx, configKey);
                advancedDuration = config.getInt("advanced_ups_setup_" + ups_setup_idx, configKey, advancedDuration);
            }
            else if(config.containsKey("HostConfigSettings", configKey))
            {
                logger.debug("getDurationAdvanced() - found key: {}", configKey);
                advancedDuration = config.getInt("HostConfigSettings", configKey, advancedDuration);
            }
        } catch (NoSuchElementException e) {
            logger.error(e);
        }

        logger.debug("getDurationAdvanced() - end, key: {}, result: {}", configKey, advancedDuration);

        return advancedDuration;
    }
    
    public static boolean isESXi()
    {
        boolean retVal = false;
        String virtualInstallValue = VirtualizationUtils.getVirtualInstallValue();
        // The match is case-insensitive and ignores surrounding spaces, so ' vmware ' also
        // matches. getVirtualInstallValue returns '' rather than null when the key is unset, which
        // gives false here.
        if (virtualInstallValue != null && virtualInstallValue.trim().equalsIgnoreCase("VMWare"))
        {
            retVal = true;
        }
        logger.debug("isESXI() - end, result: {}", retVal);
        return retVal;
    }
    
    public static boolean isNutanixAHV()
    {
        boolean retVal = false;
        // True for the install value 'Nutanix' after trimming, ignoring case.
        String virtualInstallValue = VirtualizationUtils.getVirtualInstallValue();
        if (virtualInstallValue != null
            && virtualInstallValue.trim().equalsIgnoreCase("Nutanix"))
        {
            retVal = true;
        }
        logger.debug("isNutanixAHV() - end, result: {}", retVal);
        return retVal;
    }
    
    public static boolean isNutanixESXi()
    {
        boolean retVal = false;
        
        // Requires both the 'VMWare' install value and the nutanix_support flag, so a true result
        // implies isESXi. With nutanix_support false, a 'VMWare' install still gives false.
        boolean nutanixSupport = VirtualizationUtils.isNutanixSupported();
        
        String virtualInstallValue = VirtualizationUtils.getVirtualInstallValue();
        
        if ((virtualInstallValue != null && virtualInstallValue.trim().equalsIgnoreCase("VMWare"))
            && nutanixSupport)
        {
            retVal = true;
        }
        
        logger.debug("isNutanixESXi() - end, result: {}", retVal);
        
        return retVal;
    }

    public static Boolean getNutanixSupportValueFromSession(PageContext aCtx)
    {
        // The value comes from the VMWareDetails object stored in the session under
        // VMWARE_DETAILS, not from the nutanix_support key that isNutanixSupported reads. A
        // missing attribute gives false.
        HttpSession session = aCtx.getSession();
        
        VMWareDetails details = (VMWareDetails) session.getAttribute(VMWARE_DETAILS);
        
        Boolean nutanixSupport = false;
        
        if (details != null)
        {
            logger.debug("getNutanixSupportValueFromSession() - details != null");
            nutanixSupport = details.isNutanixSupport();
        }
        
        logger.debug("getNutanixSupportValueFromSession() - end, result: {}", nutanixSupport);
        
        return nutanixSupport;
    }

    /**
     * Checks if ESXi and managed.
     */
    public static boolean isManagedESXi() 
    {
        // Both checks re-read configuration. The result is true only when VirtualInstall is
        // 'VMWare' and ConfigurationMode is 'Managed'.
        return (isESXi() && isManagedHost());
    }

    /**
     * Checks if managed ESXi or Nutanix AHV.
     */
    public static boolean isManagedESXiOrNutanixAHV()
    {
        // A 'Nutanix' install counts whatever ConfigurationMode holds.
        return isManagedESXi() || isNutanixAHV();
    }
    
    public static boolean isManagedHostOrNutanixAHV()
    {
        // Unlike isManagedESXiOrNutanixAHV, this does not check the platform, so a Managed
        // configuration on Hyper-V or any other install value also counts.
        return isManagedHost() || isNutanixAHV();
    }
    
    public static boolean isHyperV()
    {
        boolean retVal = false;
        String virtualInstallValue = VirtualizationUtils.getVirtualInstallValue();
        // The match is case-insensitive on the trimmed install value 'Hyper-V'.
        if (virtualInstallValue != null && virtualInstallValue.trim().equalsIgnoreCase("Hyper-V"))
        {
            retVal = true;
        }
        return retVal;
    }
    /**
     * Checks if hyperv and managed.
     */
    public static boolean isManagedHyperV()
    {
        // True only when VirtualInstall is 'Hyper-V' and ConfigurationMode is 'Managed'.
        return (isHyperV() && isManagedHost());
    }
    
    /**
     * Check to see if or / and command file execution after host shutdown is
     * supported.
     * 
     * @return boolean
     */
    public static boolean isExecuteCommandFileAfterHostShutdownSupported()
    {
        // Cases: an unmanaged 'VMWare' install gives false. A managed one gives true unless
        // isPCNSInstalledOnVMA returns true. Managed Hyper-V gives false only when SCVMMVersion is
        // '2008'. A 'Nutanix' install, or a managed host on any other platform, stays true.
        boolean result = false; 

        if (VirtualizationUtils.isManagedHostOrNutanixAHV())
        {
            //Managed host or Nutanix AHV, so supported unless ESXi with PCNS on vMA or Hyper-V with SCVMM version 2008.
            result = true;

            // The first time it runs without a stored key, isPCNSInstalledOnVMA may query the
            // virtualization server and save the result in configuration.
            if (VirtualizationUtils.isESXi()) {
                //Result of supported is inverse of whether PCNS is installed on vMA.
                result = !VirtualizationUtils.isPCNSInstalledOnVMA();
            }
            else if(VirtualizationUtils.isHyperV())
            {
                // getSCVVMMVersion returns '' when the key is unset. That never equals '2008', so
                // an unset version counts as supported.
                String scVMMVersion = VirtualizationUtils.getSCVVMMVersion();
                
                String version2008 = SCVMM_2008;
                
                //Result of supported is inverse to running 2008.
                result = !version2008.equalsIgnoreCase(scVMMVersion);
            }
        }

        return result; 
   }
   
    public static String getNetworkConfig()
    {
        String networkConfig = null;
        // Returns null when NetworkConfig is absent, and the getString default is that same null.
        if (ConfigurationService.getInstance().getConfigurationManager().containsKey("Networking", "NetworkConfig"))
        {
            networkConfig = ConfigurationService.getInstance().getConfigurationManager().getString("Networking", 
                            "NetworkConfig", networkConfig);
        }
        return networkConfig;
    }
    
    public static LinkedHashSet<String> getProtectedVirtualHostsWithVsanTags(Event triggerEvent)
    {
    	// Keeps any Vsan tags on the host entries. getProtectedVirtualHosts returns the same set
    	// with the tags stripped.
    	return getProtectedHosts(triggerEvent);
     }
    
    public static LinkedHashSet<String> getProtectedVirtualHosts(Event triggerEvent)
    {
    	// getProtectedHosts can return null when no UPSSetup is found for the event's group.
    	// isCriticalHost checks the result of this method for null.
    	return VsanUtils.removeVsanTagsFromLinkedHashSet(getProtectedHosts(triggerEvent));
    }
    private static LinkedHashSet<String> getProtectedHosts(Event triggerEvent)
    {
        // Logs the event's object id, or null when no event was given.
        logger.debug("getProtectedHosts() - event: {}", (triggerEvent != null) ? triggerEvent.getObjectId() : triggerEvent);
        
        LinkedHashSet<String> hosts = null;
        
        // An unmanaged host that is not a 'Nutanix' install protects only the configured server.
        // The result holds the Server value, or is an empty set when Server is unset.
        if (!VirtualizationUtils.isManagedHost() 
            && !VirtualizationUtils.isNutanixAHV())
        {
            logger.debug("getProtectedHosts() - non-managed event");           
            
            hosts = new LinkedHashSet<String>();
            
            String serverIP = VirtualizationUtils.getServerIP();
            
            if (serverIP != null) 
            {
                hosts.add(serverIP);
            }
        } 
        else if (triggerEvent instanceof AdvancedGroupOutletEvent)
        {
            // Outlet events are tested before group events, so an event that is both takes this
            // branch and receives only the hosts bound to its outlet number.
            AdvancedGroupOutletEvent oe = (AdvancedGroupOutletEvent) triggerEvent;
            logger.debug("getProtectedHosts() - managed AdvancedGroupOutletEvent");            

            // readUPSSetupFromConfig may return null; hosts then stays null and the method returns
            // null.
            UPSSetup config = AdvancedSetupHelper.readUPSSetupFromConfig(oe.getGroup());
    
            if (config != null) 
            {
                hosts = config.getHosts(oe.getOutletNumber());
            }
        } 
        else if (triggerEvent instanceof AdvancedGroupEvent) 
        {
            logger.debug("getProtectedHosts() - managed AdvancedGroupEvent");
            AdvancedGroupEvent ge = (AdvancedGroupEvent) triggerEvent;
            UPSSetup config = AdvancedSetupHelper.readUPSSetupFromConfig(ge.getGroup());

            if (config != null) 
            {
                // hosts is the set that getHosts returns, and hosts from the other setups are
                // added to that same object below.
                hosts = config.getHosts();
    
                // When virtual host shutdown is enabled for this group, the hosts of every other
                // UPS setup are merged in. For a group 1 event, with group 1 holding {hostA} and
                // group 2 holding {hostB}, the result is {hostA, hostB}; the set drops duplicates
                // and keeps first-seen order.
                if (config.isVirtualHostsShutdownEnabled())
                {
                    List<UPSSetup> configs = AdvancedSetupHelper.readUPSSetupsFromConfig();
        
                    for (UPSSetup s : configs)
                    {
                        if (s.getGroup() != config.getGroup()) 
                        {
                            hosts.addAll(s.getHosts());
                        }
                    }
                }
            }
        } 
        else
        {
                // Any other event in managed or 'Nutanix' mode takes this branch, including a null
                // event. It reads the HostConfigSettings hostlist with Vsan tags kept, and
                // duplicate entries collapse in the set.
                logger.debug("getProtectedHosts() - managed non-advanced event");
                
                hosts = new LinkedHashSet<String>();
                
                List<String> hostlistHosts = VirtualizationUtils.parseHostListParameterWithVsanTags("HostConfigSettings");
                hosts.addAll(hostlistHosts);
        }
            
        logger.debug("getProtectedHosts() - hosts: {}", hosts);

        return hosts;
    }
    
    public static void setManagedHost(boolean value)
    {
        // false writes 'Unmanaged' rather than removing the key, so isUnmanagedHost becomes true
        // afterwards.
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        if (value)
        {
            config.setProperty("HostDetails", "ConfigurationMode", "Managed");
        } 
        else 
        {
            config.setProperty("HostDetails", "ConfigurationMode", "Unmanaged");
        }
    }

    public static void removeServerIP()
    {
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        // Afterwards getServerIP returns null, and getProtectedHosts returns an empty set for
        // unmanaged hosts.
        config.clearProperty("HostDetails","Server");        
    }
    
    /**
     * Unlocks the cleared hosts for shutdown, except those still protected by a
     * critical shutdown timer.
     */
    public static void clearCriticalHosts(ShutdownState theState, Set<String> hostSet) 
    {
        logger.debug("clearCriticalHosts() - start, hosts: {}", hostSet);
        
       	
        // Outside Managed mode and the 'Nutanix' install, this method only logs its start and end.
        if (VirtualizationUtils.isManagedHost() || VirtualizationUtils.isNutanixAHV())
        {
            // ShutdownState decides which entries of hostSet count as cleared, and only those
            // entries are handled below.
            LinkedHashSet<String> clearedHostSet = theState.getClearedHostSet(hostSet);

            for (String cHost : clearedHostSet)
            {
                // A cleared host stays locked while any critical shutdown timer still protects it.
                // isCriticalHost compares with tag-stripped host names, so cHost must be in that
                // form to be recognised as critical.
                if (!VirtualizationUtils.isCriticalHost(theState, cHost) )
                {
                    VirtualisationStatusStore.getInstance().unlockHostForShutdown(cHost);
                }
                else
                {
                    logger.debug("clearCriticalHosts() - not clearing critical host: {}", cHost);
                }
            }
       	
       	if(VirtualizationUtils.isESXi())
       	{
       		// The alarm reset covers every cleared host, including the ones kept locked above
       		// because they are still critical.
       		VMWareUtils.triggerNormalVCenterAlarmEvent(clearedHostSet);
       		
       		 // The Vsan fault-tolerance group locks are rechecked only for a managed 'VMWare'
       		 // install in advanced shutdown mode with enable_vsan_ftt set.
       		 if (VirtualizationUtils.isManagedHost() && AdvancedSetupHelper.isAdvancedShutdownMode()
                     && VirtualizationUtils.isVsanFTTEnabled())
             {
                  VsanFaultToleranceThreshold tFT = new VsanFaultToleranceThreshold(theState);
                  tFT.checkGroupLockRemoval();
             }
       	}
    }
        logger.debug("clearCriticalHosts() - end");
    }
    
    public static boolean isCriticalHost(ShutdownState theState, String host)
    {
       logger.debug("isCriticalHost");
       // getCriticalShutdownTimers is called several times. It must return the same map each time
       // for the synchronized block to lock the map that is being iterated.
       if (theState.getCriticalShutdownTimers() != null && theState.getCriticalShutdownTimers().size() != 0)
       {
          logger.debug("check for critical timers on the host");

          // Iteration holds the map's monitor, so writers that also synchronize on this map cannot
          // change it during the loop. Writers that do not lock it get no such protection.
          synchronized (theState.getCriticalShutdownTimers())
          {
             for (ShutdownTimer t : theState.getCriticalShutdownTimers().values())
             {
                // Protected hosts are recomputed from each timer's trigger event using the current
                // configuration, so a configuration change after the timer started changes the
                // answer. For example, a timer whose trigger is an outlet event for outlet 2 makes
                // only the hosts bound to outlet 2 critical.
                LinkedHashSet<String> protectedhosts = getProtectedVirtualHosts(t.getTriggerEvent());
                // A null protected set, which comes from a missing UPS setup, protects no host.
                // The first timer that covers the host ends the search with true.
                if (protectedhosts != null && protectedhosts.contains(host))
                {
                   logger.debug("host critical because of:" + t.getTriggerEvent());
                   return true;
                }
             }
          }
       }
       logger.debug("host not critical ");
       return false;
    }
    
    public static String getSCVVMMVersion()
    {
    	// Returns '' when SCVMMVersion is absent or cannot be converted; conversion errors are
    	// swallowed.
    	String version = "";
    	
    	ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

    	if (config.containsKey("Networking", "SCVMMVersion"))
    	{
    		try
    		{
    			version = config.getString("Networking", "SCVMMVersion");
    		} catch (ConversionException e)
    		{

    		}
    	}

    	return version;
    }
    
    /**
     * Get list of hosts configured. If Advanced mode, then hosts 
     * are obtained from the ups configurations, else it is obtained
     * from [HostConfigSettings]
     * 
     * @return LinkesHashSet of configured hosts
     */
    public static LinkedHashSet<String> getConfiguredHosts()
    {
    	// Passing null selects every UPS setup in advanced mode.
    	return getConfiguredHosts(null);
    }
    
    /**
     * Get list of hosts configured. If Advanced mode, then hosts 
     * are obtained from the ups configurations, else it is obtained
     * from [HostConfigSettings]
     * 
     * @return LinkesHashSet of configured hosts
     */
    public static LinkedHashSet<String> getConfiguredHosts(Integer setupID)
    {
    	LinkedHashSet<String> configuredHosts = new LinkedHashSet<String>();
        
        // With a setupID, advanced mode reads only that one setup; with null it reads all setups.
        // Outside advanced mode setupID is ignored and the HostConfigSettings hostlist is used.
        if (AdvancedSetupHelper.isAdvancedShutdownMode())
        {
        	List<UPSSetup> configs;
        	if(setupID == null)
        	{
        		configs = AdvancedSetupHelper.readUPSSetupsFromConfig();
        	}
        	else
        	{
        		configs = new Vector<UPSSetup>();
        		// The result of readUPSSetupFromConfig is added as is, so setupID must name an
        		// existing setup for the loop below to call getHosts on it.
        		configs.add(AdvancedSetupHelper.readUPSSetupFromConfig(setupID));
        	}
        	
        	for (UPSSetup s : configs)
            {
        		// Tags are stripped per setup before the sets are merged. A host that appears in
        		// two setups is listed once, at its first position.
        		configuredHosts.addAll(VsanUtils.removeVsanTagsFromLinkedHashSet(s.getHosts()));
            }
        }
        else
        {
        	configuredHosts.addAll(VirtualizationUtils.parseHostListParameter("HostConfigSettings"));
        }
        
        return configuredHosts;
    }
    
    /**
     * Check if host is part of currently configured hosts
     * 
     * @param configuredHosts
     * @param host - could be in IP address format or FQDN
     * @return true if it is in the list of configured hosts
     */
    public static boolean isHostInCurrentSetup(LinkedHashSet<String> configuredHosts, String host)
    {
    	boolean bFound = false;
    	// host must be non-null: whenever an entry differs from it, equalsIgnoreCase is called on
    	// host. A null or empty set returns false without any lookup.
    	if((configuredHosts != null) && configuredHosts.size() > 0)
		{
			for(String hostName : configuredHosts)
			{
				// Both lookups run for every entry before any comparison. A call can therefore do
				// one DNS resolution per configured host until a match is found.
				String hostFQDN = VirtualizationUtils.getFQDNFromIP(hostName);
				String hostIP = VirtualizationUtils.getIPFromHostName(hostName);
				
				logger.debug("isHostInCurrentSetup() - checking host: {}, config: {}, IP: {}, FQDN: {}", host, hostName, hostIP, hostFQDN);
				
				if(hostName != null)
				{
					// There are three ways to match, all ignoring case: the entry itself, the
					// entry's FQDN from the lookup table, or the entry's resolved IP. For example,
					// an entry 'hostA' whose address equals host matches even though the text
					// differs. host itself is never resolved.
					if(hostName.equalsIgnoreCase(host) || host.equalsIgnoreCase(hostFQDN)
							|| host.equalsIgnoreCase(hostIP))
					{
						logger.debug("isHostInCurrentSetup() - host found in current setup");
						bFound = true;
						break;
					}
				}
			}
		}
    	
    	return bFound;
    }
    
    /**
     * Get IP address when hostname is passed in
     * 
     * @param hostName
     * @return IP address if valid
     */
    public static String getIPFromHostName(String hostName)
    {
    	try
    	{
    		// An IP literal is parsed without a lookup. A name goes through the system resolver
    		// and may block.
    		InetAddress addr = InetAddress.getByName(hostName);
    		
    		return addr.getHostAddress();
    	}
    	catch(UnknownHostException e)
    	{
    		logger.error(e);
    	}
    	// On failure the input is returned unchanged, so a caller cannot tell an unresolvable name
    	// from one that resolved to itself.
    	return hostName;
    }
    
    /**
     * @param hostName
     * @return true is hostName is resolvable
     */
    public static boolean isHostnameResolvable(String hostName)
    {
        // Only UnknownHostException counts as unresolvable. An IP literal always passes because it
        // needs no lookup.
        boolean bResolved = true;
        
        try
        {
            InetAddress.getByName(hostName);
            
        } catch (UnknownHostException e)
        {
            bResolved = false;
        }
        
        return bResolved;
    }

    /**
     * Always use Host Look up table for getting FQDN from IP address if possible
     * 
     * @param ipAddress
     * @return FQDN of host if valid value else ip address
     */
    public static String getFQDNFromIP(String ipAddress)
    {
    	String fqdn = ipAddress;
    	// Input that is not an IP address, such as a host name, is returned unchanged, and so is
    	// an IP that has no entry in the lookup table.
    	if (IPUtils.isValidIPAddress(ipAddress))
		{
	    	String result = HostNameLookUpTable.getInstance().lookUp(ipAddress);
	    	if(result != null)
	    	{
	    		fqdn = result;
	    	}
		}		
    	return fqdn;    	
    }
    
    /**
     * Removes hosts from [HostConfigSettings] 'hostlist'
     */
    public static void removeHostsFromConfig(List<String> hosts)
    {
    	ConfigurationManager config = ConfigurationService.getInstance()
                .getConfigurationManager();
        // Nothing is written when the hostlist key is missing.
        if (!config.containsKey("HostConfigSettings", "hostlist"))
        {
            return;
        }

        String hostList = config.getString("HostConfigSettings", "hostlist", "");

        if (hostList == null)
        {
            return;
        }

        // StringTokenizer skips empty tokens, so 'hostA||hostB' is read as two entries and the
        // rewritten value has no empty slot.
        StringTokenizer st = new StringTokenizer(hostList, "|");
        StringBuilder hostListBuilder = new StringBuilder();
        while (st.hasMoreTokens())
        {
            String ip = st.nextToken();
            String hostname = ip; // ip holds ip address or fqdn
            
            // The comparison uses the tag-stripped name, but the original token is the one
            // appended, so removal works by plain host name while the remaining entries keep their
            // Vsan tags.
            if (VsanUtils.isHostnameWithVsanTags(ip))
            {
            	hostname = VsanUtils.removeVsanTagsFromHostname(hostname);
            }
            
            // List.contains compares with equals, so matching is exact and case-sensitive. For
            // example, hostlist 'hostA|hostB' with hosts [hostB] builds 'hostA|'.
            if (hosts != null && !hosts.contains(hostname))
            {
                hostListBuilder.append(ip);
                hostListBuilder.append("|");
            }
        }

        // remove last |
        String newHostList = "";
        // Drops the trailing '|' added after the last kept token, so 'hostA|' becomes 'hostA'.
        // When every entry is removed, the key is set to an empty string rather than cleared.
        if (hostListBuilder.length() > 0 && hostListBuilder.lastIndexOf("|") != -1)
        {
            newHostList = hostListBuilder.substring(0, hostListBuilder.length() - 1);
        }

        config.setProperty("HostConfigSettings", "hostlist", newHostList);
    }
    
    /**
     * Posts the event that hosts have been removed from ups setup.
     * 
     * @param hostsRemoved
     */
    public static void postHostsRemovedEvent(List<String> hostsRemoved)
    {
        logger.debug("postHostsRemovedEvent() - start");
        
        VirtualizationFeaturesFormatter formatter;
        Vector<String> params;
        String eventText;
        
        // hostsRemoved must be non-null, and its iteration order becomes the parameter order.
        params = new Vector<String>();
        
        for (String  host: hostsRemoved)
        {
            params.add(host);
        }
        
        try
        {
            formatter = new VirtualizationFeaturesFormatter(
                    98, params);    
            // Formatted with a null event, so only the host parameters feed the text. A failure
            // here is logged and nothing is posted.
            eventText = formatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
        catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error(e);
        }
        
        
        logger.debug("postHostsRemovedEvent() - end");
    }
    
    /**
     * Checks if PowerChute Network Shutdown is installed on the same VMA.
     * 
     * @return boolean
     */
    public static boolean isPCNSInstalledOnVMA()
    {
        boolean isPCNSonVM = false;
        
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        
        // A stored isPCNSonVM key skips all live checks. Boolean.valueOf returns true only for
        // 'true' in any letter case, and an empty value keeps false.
        if (config.containsKey("Networking", "isPCNSonVM"))
        {
            logger.debug("isPCNSInstalledOnVMA() - key found in ini file");
            
            String value = config.getString("Networking", "isPCNSonVM", "");
            
            if (!value.isEmpty()) 
            {
                isPCNSonVM = Boolean.valueOf(value);  
            }
            
        }
        else
        {
            // Without the key only the 'VMWare' and 'Nutanix' installs are checked; Hyper-V and
            // other platforms return false.
            if (VirtualizationUtils.isESXi())
            {
                logger.debug("isPCNSInstalledOnVMA() - key not found, checking via ESXi serviceInstance");
                
                ServiceInstance serviceInstance = null;
                
                // Managed hosts query through the getVCenterServerInstance connection and
                // unmanaged ones through getESXiHostInstance. With neither mode set,
                // serviceInstance stays null.
                if (VirtualizationUtils.isManagedHost())
                {
                    serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
                }
                else if (VirtualizationUtils.isUnmanagedHost())
                {
                    serviceInstance = VMWareConnection.getInstance().getESXiHostInstance();
                }
                
                if (null != serviceInstance)
                {
                    // The result is true when a HostSystem running PCNS is found. Whether one is
                    // found or not, the result is then saved in isPCNSonVM, so later calls read it
                    // from configuration instead of querying again.
                    HostSystem PCNSHost = VMWareUtils.getHostSystemOnWhichPCNSInstalled(serviceInstance);

                    if (null != PCNSHost)
                    {
                        isPCNSonVM = true;
                    }

                    //set the config property
                    config.setProperty("Networking", "isPCNSonVM", String.valueOf(isPCNSonVM));
                    logger.debug("isPCNSInstalledOnVMA() - setting key: {} to: {}", "isPCNSonVM", isPCNSonVM);
                }
                else
                {
                    // Without a connection nothing is saved, so the next call queries again.
                    logger.debug("isPCNSInstalledOnVMA() - no serviceInstance");
                }
            }
            else if (VirtualizationUtils.isNutanixAHV())
            {
                // This result is not saved in configuration, so the check runs again on every call
                // while the key is missing.
                isPCNSonVM = NutanixUtils.isPCNSInstalledOnAVMOrHost();
            }
        }
        
        logger.debug("isPCNSInstalledOnVMA() - end, result: {}", isPCNSonVM);

        return isPCNSonVM;
    }

    /**
     * Logs virtualization shutdown disabled when PCNS installed on VM/vMA,
     * if the setup has a group name
     * 
     * @param group
     */
    public static void logShutdownPCNSDisabled(int group)
    {
        VirtualizationFeaturesFormatter formatter;
        String eventText;
        // No event is posted when the group has no name, whether that name is null or empty.
        String setupName = AdvancedSetupHelper.getUPSSetupGroupNameFromConfig(group);
        if (!StringUtils.isEmpty(setupName))
        {
            try
            {
                formatter = new VirtualizationFeaturesFormatter(
                        109, setupName);
                eventText = formatter.format(null);
                ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
            }
            catch (FormatterException | UnsupportedLocaleException e)
            {
                logger.error(e);
            }
        }
    }
    
    /**
     * Returns mapped hosts
     * 
     * @return List<String>
     */
    public static List<String> getMappedHostsList()
    {
        List<String> mappedHosts = new ArrayList<String>();
        
        // Advanced mode lists the keys of the mapped-host map in that map's iteration order. A
        // null map gives an empty list.
        if (AdvancedSetupHelper.isAdvancedShutdownMode())
        {
            Map<String,MappedHost> hostsMap = AdvancedSetupHelper.readMappedHostsFromConfig();
            
            if(hostsMap != null)
            {
                for (String host : hostsMap.keySet())
                {
                    mappedHosts.add(host);
                }
            }                
            
        }
        else
        {
            // Non-advanced mode returns the parsed hostlist with Vsan tags removed; unsupported
            // platforms get an empty list.
            mappedHosts = VirtualizationUtils.parseHostListParameter("HostConfigSettings");
        }
        return mappedHosts;
    }
    
    public static boolean isSkipMaintenanceModeEnabled()
    {
        // Read from HostDetails, not HostConfigSettings. Returns false when Skip_Maintenance_Mode
        // is absent.
        boolean isSkipMaintenanceModeEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostDetails", "Skip_Maintenance_Mode"))
            {
                logger.debug("isSkipMaintenanceModeEnabled() - found key: {}", "Skip_Maintenance_Mode");
                isSkipMaintenanceModeEnabled = config.getBoolean("HostDetails", "Skip_Maintenance_Mode", isSkipMaintenanceModeEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("isSkipMaintenanceModeEnabled() - NoSuchElementException: ", e);
        }

        logger.debug("isSkipMaintenanceModeEnabled() - end, result: {}", isSkipMaintenanceModeEnabled);

        return isSkipMaintenanceModeEnabled;
    }
    
    public static boolean isCheckVcsaIpAddressEnabled()
    {
        // Defaults to true, so the check stays on unless check_vcsa_ip_address is set to false.
        boolean isCheckVcsaIpAddressEnabled = true;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "check_vcsa_ip_address"))
            {
                logger.debug("isCheckVcsaIpAddressEnabled() - found key: {}", "check_vcsa_ip_address");
                isCheckVcsaIpAddressEnabled = config.getBoolean("HostConfigSettings", "check_vcsa_ip_address", isCheckVcsaIpAddressEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("isCheckVcsaIpAddressEnabled() - NoSuchElementException: ", e);
        }

        logger.debug("isCheckVcsaIpAddressEnabled() - end, result: {}", isCheckVcsaIpAddressEnabled);

        return isCheckVcsaIpAddressEnabled;
    }
    
    public static int getMaintenanceModeTimeoutDuration(ConfigurationManager config)
    {
        // Reads from the ConfigurationManager passed in rather than the service instance. Returns
        // 0 when Maintenance_Mode_Duration is absent from HostDetails.
        int timeoutDuration = 0;

        try
        {
            if (config.containsKey("HostDetails", "Maintenance_Mode_Duration"))
            {
                logger.debug("getMaintenanceModeTimeoutDuration() - found key: {}", "Maintenance_Mode_Duration");
                timeoutDuration = config.getInt("HostDetails", "Maintenance_Mode_Duration", timeoutDuration);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("getMaintenanceModeTimeoutDuration() - NoSuchElementException: ", e);
        }

        logger.debug("getMaintenanceModeTimeoutDuration() - end, result: {}", timeoutDuration);

        return timeoutDuration;
    }
    
    public static boolean isDelayMaintenanceModeEnabled()
    {
        // Returns false when delay_maintenance_mode is absent. getDelayMaintenanceModeTimeout
        // reads the matching timeout key.
        boolean isDelayMaintenanceModeEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "delay_maintenance_mode"))
            {
                logger.debug("isDelayMaintenanceModeEnabled() - found key: {}", "delay_maintenance_mode");
                isDelayMaintenanceModeEnabled = config.getBoolean("HostConfigSettings",
                                            "delay_maintenance_mode",
                                            isDelayMaintenanceModeEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("isDelayMaintenanceModeEnabled() - NoSuchElementException: ", e);
        }

        logger.debug("isDelayMaintenanceModeEnabled() - end, result: {}", isDelayMaintenanceModeEnabled);

        return isDelayMaintenanceModeEnabled;
    }
    
    public static boolean isStartupWaitsForAllHostsOnlineEnabled()
    {
        // Returns false when startup_waits_for_all_hosts_online is absent. Only
        // NoSuchElementException is caught.
        boolean isStartupWaitsForAllHostsOnlineEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "startup_waits_for_all_hosts_online"))
            {
                logger.debug("isStartupWaitsForAllHostsOnlineEnabled() - found key: {}", "startup_waits_for_all_hosts_online");
                isStartupWaitsForAllHostsOnlineEnabled = config.getBoolean("HostConfigSettings",
                                            "startup_waits_for_all_hosts_online",
                                            isStartupWaitsForAllHostsOnlineEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("isStartupWaitsForAllHostsOnlineEnabled() - NoSuchElementException: ", e);
        }

        logger.debug("isStartupWaitsForAllHostsOnlineEnabled() - end, result: {}", isStartupWaitsForAllHostsOnlineEnabled);

        return isStartupWaitsForAllHostsOnlineEnabled;
    }
    
    /**
     * 
     * @return boolean indicating whether to shutdown all vSAN VMs
     */
    public static boolean isShutdownAllVsanVmsEnabled()
    {
          // Reads shutdown_all_vsan_vms with a default of false. isShutdownAllVsanVMsEnabled reads
          // the same key with the same default.
          boolean isShutdownAllVsanVmsEnabled = false;

          ConfigurationManager config = ConfigurationService.getInstance()
                  .getConfigurationManager();

          try
          {
              if (config.containsKey("HostConfigSettings", "shutdown_all_vsan_vms"))
              {
                  logger.debug("isShutdownAllVsanVmsEnabled() - found key: {}", "shutdown_all_vsan_vms");
                  isShutdownAllVsanVmsEnabled = config.getBoolean("HostConfigSettings",
                                              "shutdown_all_vsan_vms",
                                              isShutdownAllVsanVmsEnabled);
              }
          } catch (NoSuchElementException e)
          {
              logger.error("isShutdownAllVsanVmsEnabled() - NoSuchElementException: ", e);
          }

          logger.debug("isShutdownAllVsanVmsEnabled() - end, result: {}", isShutdownAllVsanVmsEnabled);

          return isShutdownAllVsanVmsEnabled;
    }
    
    public static int getVsanSyncDuration()
    {
        // Returns 0 when vsan_sync_timeout is absent.
        int vSanSyncDuration = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "vsan_sync_timeout"))
            {
                logger.debug("getVsanSyncDuration() - found key: {}", "vsan_sync_timeout");
                vSanSyncDuration = config
                    .getInt("HostConfigSettings", "vsan_sync_timeout", vSanSyncDuration);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("getVsanSyncDuration() - NoSuchElementException: ", e);
        }

        logger.debug("getVsanSyncDuration() - end, result: {}", vSanSyncDuration);

        return vSanSyncDuration;
    }

    public static int getVsanSyncRetryLimit()
    {
        // Returns 0 when the key is absent. setDefaultVsanSyncRetryLimit writes 10, and later
        // reads return that value.
        int retryLimit = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "vsan_sync_retry_limit"))
            {
                logger.debug("getVsanSyncRetryLimit() - found key: {}", "vsan_sync_retry_limit");
                retryLimit = config
                    .getInt("HostConfigSettings", "vsan_sync_retry_limit", retryLimit);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("getVsanSyncRetryLimit() - NoSuchElementException: ", e);
        }

        logger.debug("getVsanSyncRetryLimit() - end, result: {}", retryLimit);

        return retryLimit;
    }

    public static void setDefaultVsanSyncRetryLimit()
    {
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        // Writes 10 only when the key is missing, so a value the user set, including 0, is left
        // alone.
        if (!config.containsKey("HostConfigSettings", "vsan_sync_retry_limit"))
        {
            logger.debug("setDefaultVsanSyncRetryLimit() - setting default {}: {}", "vsan_sync_retry_limit", 10);
            config.setProperty("HostConfigSettings", "vsan_sync_retry_limit", 10);
        }
    }
    
    
    
    public static int getWitnessVmStartupDuration()
    {
        // The in-code default of 60 matches the value that setDefaultWitnessVmStartupDuration
        // writes.
        int startupDuration = 60;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "witness_vm_startup_duration"))
            {
                logger.debug("getWitnessVmStartupDuration() - found key: {}", "witness_vm_startup_duration");
                startupDuration = config.getInt("HostConfigSettings", "witness_vm_startup_duration", startupDuration);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("getWitnessVmStartupDuration() - NoSuchElementException: ", e);
        }

        logger.debug("getWitnessVmStartupDuration() - end, result: {}", startupDuration);

        return startupDuration;
    }
    
    public static void setDefaultWitnessVmStartupDuration()
    {
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        // Fills in 60 only when the key is missing and never overwrites a stored value.
        if (!config.containsKey("HostConfigSettings", "witness_vm_startup_duration"))
        {
            logger.debug("setWitnessVmStartupDuration() - setting default {}: {}", "witness_vm_startup_duration", 60);
            config.setProperty("HostConfigSettings", "witness_vm_startup_duration", 60);
        }
    }

    public static int getApiTaskWaitTimeout()
    {
	    // Returns 30 when api_task_wait_timeout is absent. No setter in this class writes the key.
	    int apiTaskWaitTimeout = 30;
	
	    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
	
	    try
	    {
	        if (config.containsKey("HostConfigSettings", "api_task_wait_timeout"))
	        {
	            logger.debug("getApiTaskWaitTimeout() - found key: {}", "api_task_wait_timeout");
	            apiTaskWaitTimeout = config.getInt("HostConfigSettings", "api_task_wait_timeout", apiTaskWaitTimeout);
	        }
	    } catch (NoSuchElementException e)
	    {
	        logger.error("getApiTaskWaitTimeout() - NoSuchElementException: ", e);
	    }
	
	    logger.debug("getApiTaskWaitTimeout() - end, result: {}", apiTaskWaitTimeout);
	
	    return apiTaskWaitTimeout;
    }

    public static int getHostRescanAllHbaDuration()
    {
        // Returns 0 when the key is absent. setDefaultHostRescanAllHbaDuration writes 15.
        int duration = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
        	if (config.containsKey("HostConfigSettings", "vm_startup_rescan_hba_duration"))
				{
					logger.debug("getHostRescanAllHbaDuration() - found key: {}", "vm_startup_rescan_hba_duration");
					duration = config.getInt("HostConfigSettings", "vm_startup_rescan_hba_duration", duration);
				}
        } catch (NoSuchElementException e)
        {
            logger.error("getHostRescanAllHbaDuration() - NoSuchElementException: ", e);
        }

        logger.debug("getHostRescanAllHbaDuration() - end, result: {}", duration);

        return duration;
    }

    public static void setDefaultHostRescanAllHbaDuration()
    {
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        // Writes 15 only when vm_startup_rescan_hba_duration is missing.
        if (!config.containsKey("HostConfigSettings", "vm_startup_rescan_hba_duration"))
        {
            logger.debug("setDefaultHostRescanAllHbaDuration() - setting default {}: {}",
                "vm_startup_rescan_hba_duration", 15);
            config.setProperty("HostConfigSettings", "vm_startup_rescan_hba_duration", 15);
        }
    }
        
    public static int getVsanFTTLevel()
    {
        // Returns 0 when vsan_ftt_level is absent.
        int vSanFTTLevel = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "vsan_ftt_level"))
            {
                logger.debug("getVsanFTTLevel() - found key: {}", "vsan_ftt_level");
                vSanFTTLevel = config
                    .getInt("HostConfigSettings", "vsan_ftt_level", vSanFTTLevel);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("getVsanFTTLevel() - NoSuchElementException: ", e);
        }

        logger.debug("getVsanFTTLevel() - end, result: {}", vSanFTTLevel);

        return vSanFTTLevel;
    }
    
    public static int getDelayMaintenanceModeTimeout()
    {
        // Returns 0 when delay_maintenance_mode_timeout is absent.
        int getDelayMaintenanceModeTimeout = 0;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "delay_maintenance_mode_timeout"))
            {
                logger.debug("getDelayMaintenanceModeTimeout() - found key: {}", "delay_maintenance_mode_timeout");
                getDelayMaintenanceModeTimeout = config
                    .getInt("HostConfigSettings", "delay_maintenance_mode_timeout", getDelayMaintenanceModeTimeout);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("getDelayMaintenanceModeTimeout() - NoSuchElementException: ", e);
        }

        logger.debug("getDelayMaintenanceModeTimeout() - end, result: {}", getDelayMaintenanceModeTimeout);

        return getDelayMaintenanceModeTimeout;
    }
    
    public static boolean isVsanFTTEnabled()
    {
        // Controls whether clearCriticalHosts rechecks the Vsan group locks. Returns false when
        // enable_vsan_ftt is absent.
        boolean isVsanFTTEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "enable_vsan_ftt"))
            {
                logger.debug("isVsanFTTEnabled() - found key: {}", "enable_vsan_ftt");
                isVsanFTTEnabled = config.getBoolean("HostConfigSettings", "enable_vsan_ftt", isVsanFTTEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("isVsanFTTEnabled() - NoSuchElementException: ", e);
        }

        logger.debug("isVsanFTTEnabled() - end, result: {}", isVsanFTTEnabled);

        return isVsanFTTEnabled;
    }
    public static boolean isShutdownAllVsanVMsEnabled()
    {
        // Reads the same key with the same false default as isShutdownAllVsanVmsEnabled.
        boolean isShutdownVsanVMsEnabled = false;

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("HostConfigSettings", "shutdown_all_vsan_vms"))
            {
                logger.debug("isShutdownAllVsanVMsEnabled() - found key: {}", "shutdown_all_vsan_vms");
                isShutdownVsanVMsEnabled = config.getBoolean("HostConfigSettings", "shutdown_all_vsan_vms", isShutdownVsanVMsEnabled);
            }
        } catch (NoSuchElementException e)
        {
            logger.error("isShutdownVsanVMsEnabled() - NoSuchElementException: ", e);
        }

        logger.debug("isShutdownVsanVMsEnabled() - end, result: {}", isShutdownVsanVMsEnabled);

        return isShutdownVsanVMsEnabled;
    }

    public static void logMaintenanceModeFailedEvent(String hostName)
    {
        String eventText;

        try
        {
            // The server log records the failure at error level before formatting, so the entry
            // exists even if the event text cannot be built.
            logger.error("logMaintenanceModeFailedEvent() - enter Maintenance Mode failed for host: {}", hostName);
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(6, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logMaintenanceModeFailedEvent() - error logging event", e);
        }
    }

    public static void logMaintenanceModeErrorEvent(String hostName)
    {
        // Passes a null description, which changes only the server-log line.
        logMaintenanceModeErrorEvent(hostName, null);
    }

    public static void logMaintenanceModeErrorEvent(String hostName, String error_description)
    {
        String eventText;

        try
        {
            if (error_description != null)
            {
                // The description goes only to the server log; the posted event carries just
                // hostName.
                logger.error("logMaintenanceModeErrorEvent() - enter Maintenance Mode error for host: {}, error description: {}", hostName, error_description);
            }
            else
            {
                logger.error("logMaintenanceModeErrorEvent() - enter Maintenance Mode error for host: {}", hostName);
            }

            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(61, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logMaintenanceModeErrorEvent() - error logging event", e);
        }
    }

    public static void logMaintenanceModeInvalidEvent(String hostName)
    {
        String eventText;

        try
        {
            // Logged at info level rather than error. The posted event carries only hostName.
            logger.info("logMaintenanceModeInvalidEvent() - enter Maintenance Mode invalid for host: {} as there are still powered on VMs", hostName);
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(70, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logMaintenanceModeInvalidEvent() - error logging event", e);
        }
    }

    public static void logMaintenanceModeEnterEvent(String hostName)
    {
        String eventText;
        
        try
        {
            logger.info("logMaintenanceModeEnterEvent() - enter Maintenance Mode for host: {}", hostName);
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(5, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logMaintenanceModeEnterEvent() - error logging event", e);
        }
    }
    
    public static void logVsanMaintenanceModeEnterEvent(String hostName, String type)
    {
        String eventText;
        
        try
        {
            logger.info("logVsanMaintenanceModeEnterEvent() - enter Maintenance Mode for Vsan host: {}, type: {}", hostName, type);
            // hostName goes first and type second; the formatter receives them in that order.
            Vector<String> params = new Vector<String>();
            params.add(hostName);
            params.add(type);
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(68, params);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVsanMaintenanceModeEnterEvent() - error logging event", e);
        }
    }
    
    public static void logMaintenanceModeEnteredEvent(String hostName) 
    {
    	String eventText;
    	
    	try 
    	{
    		logger.info("logMaintenanceModeEnteredEvent() - enter Maintenance Mode succeeded for host: {}", hostName);
    		// Same pattern as the other single-host events: the formatter gets hostName, and a
    		// failure is logged without posting.
    		VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(60, hostName);
    		eventText = logEventFormatter.format(null);
    		ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    	
    	} catch (FormatterException | UnsupportedLocaleException e) 
    	{
    		logger.error("logMaintenanceModeEnteredEvent() - error logging event", e);
    	}
    }
    
    public static void logMaintenanceModeExitedEvent(String hostName)
    {
        String eventText;
        
        try
        {
            logger.info("logMaintenanceModeExitedEvent() - exit Maintenance Mode for host: {}", hostName);
            // Posts a single-host event; a formatting failure is logged and nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(12, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logMaintenanceModeExitedEvent() - error logging event", e);
        }
    }

    public static void logMaintenanceModeCancelledEvent(String hostName)
    {
        String eventText;

        try
        {
            logger.info("logMaintenanceModeCancelledEvent() - cancelled Maintenance Mode for host: {}", hostName);
            // Posts a single-host event; a formatting failure is logged and nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(58, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logMaintenanceModeCancelledEvent() - error logging event", e);
        }
    }

    public static void logHostShutdownEvent(String hostName)
    {
        String eventText;

        try
        {
            logger.info("logHostShutdownEvent() - shutting down host: {}", hostName);
            // Posts a single-host event; a formatting failure is logged and nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(8, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logHostShutdownEvent() - error logging event", e);
        }
    }

    public static void logTargetHostShutdownEvent(String hostName)
    {
        String eventText;

        try
        {
            logger.info("logTargetHostShutdownEvent() - shutting down target host: {}", hostName);
            // Posts a single-host event for the target host; a formatting failure is logged and
            // nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(20, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logTargetHostShutdownEvent() - error logging event", e);
        }
    }

    public static void logTargetHostShutdownFailEvent(String hostName)
    {
        String eventText;

        try
        {
            logger.info("logTargetHostShutdownFailEvent() - target host shutdown failed for host: {}", hostName);
            // Logged at info level even though it reports a failure. The posted event carries only
            // hostName.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(96, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logTargetHostShutdownFailEvent() - error logging event", e);
        }
    }

    public static void logVCenterOnlineEvent()
    {
        String eventText;

        try
        {
            logger.info("logVCenterOnlineEvent() - connection to VCenter Server successfully established");
            // The template takes no parameters.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(31);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCenterOnlineEvent() - error logging event", e);
        }
    }

    public static void logVCenterOfflineEvent()
    {
        String eventText;

        try
        {
            logger.info("logVCenterOfflineEvent() - connection to vCenter Server is not available");
            // The template takes no parameters; a formatting failure posts nothing.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(16);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCenterOfflineEvent() - error logging event", e);
        }
    }

    public static void logVCenterAuthFailureEvent()
    {
        String eventText;

        try
        {
            logger.info("logVCenterAuthFailureEvent() - vCenter Server authorization failure");
            // The template takes no parameters; a formatting failure posts nothing.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(17);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCenterAuthFailureEvent() - error logging event", e);
        }
    }

public static void logEXSihostOnlineEvent()
    {
        String eventText;

        try
        {
            logger.info("logEXSihostOnlineEvent() - ESXi host online");
            // The template takes no parameters; a formatting failure posts nothing.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    47);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logEXSihostOnlineEvent() - error logging event", e);
        }
    }

    public static void logVCSAVMUngracefulShutdownEvent(String VMShutdownName)
    {
        String eventText;

        try
        {
            logger.info("logVCSAVMUngracefulShutdownEvent() - ungraceful shutdown of VCSA VM: {}", VMShutdownName);
            // The VM name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(44, VMShutdownName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCSAVMUngracefulShutdownEvent() - error logging event", e);
        }
    }

    public static void logVCSANotFoundEvent()
    {
        String eventText;

        try
        {
            logger.info("logVCSANotFoundEvent() - VCSA not found");
            // Formatted without a parameter, so any literal '{0}' left in the text is removed
            // before posting.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(99);
            eventText = logEventFormatter.format(null);

            // A null text posts nothing.
            if (eventText != null)
            {
                eventText = eventText.replaceAll("\\{0\\}", "");
                ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
            }
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCSANotFoundEvent() - error logging event", e);
        }
    }

    public static void logVCSAVMPoweredOffEvent(String vcsaHost)
    {
        String eventText;

        try
        {
            logger.info("logVCSAVMPoweredOffEvent() - VCSA VM: {} powered off", vcsaHost);
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(100, vcsaHost);
            // vcsaHost is passed as a parameter, yet the text is still stripped of any remaining
            // '{0}'. A null text posts nothing.
            eventText = logEventFormatter.format(null);

            if (eventText != null)
            {
                eventText = eventText.replaceAll("\\{0\\}", "");
                ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
            }

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCSAVMPoweredOffEvent() - error logging event", e);
        }
    }

    public static void logVCSAVMShutdownEvent(String vcsaVM)
    {
        String eventText;

        try
        {
            logger.info("logVCSAVMShutdownEvent() - VCSA VM: {} shutdown", vcsaVM);
            // The VM name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(45, vcsaVM);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCSAVMShutdownEvent() - error logging event", e);
        }
    }

    public static void logVCenterServerHostShutdownEvent(String vCSAHostName)
    {
        String eventText;

        try
        {
            logger.info("logVCenterServerHostShutdownEvent() - vCenter Server host:{} shutdown", vCSAHostName);
            // The host name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(24, vCSAHostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVCenterServerHostShutdownEvent() - error logging event", e);
        }
    }

    public static void logVMShutdownEvent(String hostname)
    {
        String eventText;

        try
        {
            logger.info("logVMShutdownEvent() - VM Shutdown on host: {}", hostname);
            // Unlike most log methods, this one still posts after a formatting failure: the catch
            // sets fixed text, so the put below always runs.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(7, hostname);
            eventText = logEventFormatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            eventText = "VMVMShutdown_Log_Event";
            logger.error("logVMShutdownEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText); 
    }
    
    public static void logNutanixAHVVMShutdownEvent()
    {
        String eventText;

        try
        {
            logger.info("logNutanixAHVVMShutdownEvent() - VM Shutdown on the Cluster");
            // The template takes no parameters. A formatting failure posts the fixed text set in
            // the catch.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                173);
            eventText = logEventFormatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            eventText = "Nutanix_VM_Shutdown_Log_Event";
            logger.error("logNutanixAHVVMShutdownEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    }

    /*
     * Log the Nutanix AHV VM Startup on the Cluster Event
     */
    public static void logNutanixAHVVMStartupLogEvent(String clusterName)
    {
        String eventText;

        try
        {
            logger.info("logNutanixAHVVMStartupLogEvent() - VM Startup on the Cluster: {}", clusterName);
            // The cluster name is the only parameter. A failure falls back to fixed text, which is
            // still posted.
            VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(178, clusterName);
            eventText = formatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            eventText = "Nutanix_VM_Startup_Log_Event";
            logger.error("logNutanixAHVVMStartupLogEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    }
    
    /*
     * Log the Nutanix No PD replication ongoing event
     */
    public static void logNutanixPDReplNoneOngoingEvent()
    {
        String eventText;

        try
        {
            logger.info("logNutanixPDReplNoneOngoingEvent() - No ongoing PD replication detected");
            // The template takes no parameters. A failure falls back to fixed text, which is still
            // posted.
            VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(157);
            eventText = formatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            eventText = "Nutanix_PDRepl_None_Ongoing_Log_Event";
            logger.error("logNutanixPDReplNoneOngoingEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    }
    
    /*
     * Log the Nutanix PD replication in progress event
     */
    public static void logNutanixPDInProgressEvent()
    {
        String eventText;

        try
        {
            logger.info("logNutanixPDInProgressEvent() - PD replication in progress");
            // The template takes no parameters. A failure falls back to fixed text, which is still
            // posted.
            VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(158);
            eventText = formatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            eventText = "Nutanix_PDRepl_In_Progress_Log_Event";
            logger.error("logNutanixPDInProgressEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    }
    
    /*
     * Log the Nutanix AHV vCVM VM Startup on the Cluster Event
     */
    public static void logNutanixCVMStartupLogEvent(String cvmName)
    {
        String eventText;

        try
        {
            logger.info("logNutanixCVMStartupLogEvent() - CVM Startup: {}", cvmName);
            // The name passed in is the only parameter. A failure falls back to fixed text, which
            // is still posted.
            VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(
                179,
                cvmName);
            eventText = formatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            eventText = "Nutanix_CVM_Startup_Log_Event";
            logger.error("logNutanixCVMStartupLogEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    }

    /*
     * Log the vApp not powered on event
     */
    public static void logVAppNotPoweredOnEvent(Vector<String> params)
    {
        String eventText;

        try
        {
            // log event that vApp not powered on
            logger.info("logVAppNotPoweredOnEvent() - vApp: {} not powered on",  params);
            // params is passed through unchanged, so the caller decides its order and size.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(38, params);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVAppNotPoweredOnEvent() - error logging event", e);
        }
    }

    /*
     * Log the skip shutting down vApp VM hosted on healthy host event
     */
    public static void logSkipVAppShutdownVMOnHealthyHostEvent(Vector<String> params)
    {
        String eventText;

        try
        {
            // log event that VM hosted on healthy host will not be shutdown
            logger.info("logSkipVAppShutdownVMOnHealthyHostEvent() - skip vApp: {} shutdown VM on healthy host", params);
            // params is passed through unchanged, and the caller controls its contents.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(37, params);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logSkipVAppShutdownVMOnHealthyHostEvent() - error logging event", e);
        }
    }

    /*
     * Returns true if force vApp shutdown is enabled
     */
    public static boolean isForceVAppShutdownEnabled(int ups_setup_idx)
    {
    	boolean bForceVAppShutdownEnabled;
    	
    	if(AdvancedSetupHelper.isAdvancedShutdownMode())
    	{
    		// Advanced mode checks the setup's own section first and then HostConfigSettings,
    		// through getBooleanAdvanced. Otherwise only the global key is read. Both paths
    		// default to false.
    		bForceVAppShutdownEnabled = VirtualizationUtils.getBooleanAdvanced(ups_setup_idx, "force_VApp_shutdown");
    	}
    	else
    	{
    		bForceVAppShutdownEnabled = VirtualizationUtils.getBooleanGlobal("force_VApp_shutdown");
    	}
    	
    	return bForceVAppShutdownEnabled;
    }    

    /*
     * Log the Virtualization Shutdown, vApp Shutdown is starting event
     */
    public static void logVAppShutdownStartingEvent(String hostname)
    {
        String eventText;

        try
        {
           
            logger.info("logVAppShutdownStartingEvent() - vApp shutdown starting on host: {}", hostname);
            // The host name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(10, hostname);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVAppShutdownStartingEvent() - error logging event", e);
        }
    }

    /*
     * Log the Vapp shutdown being skipped because there there is none
     */
    public static void logVAppShutdownNoneEvent(String hostname)
    {
        String eventText;

        try
        {
           
            logger.info("logVAppShutdownNoneEvent() - no vApp to shutdown on host: {}", hostname);
            // Posted when there is no vApp to shut down on the host; the host name is the only
            // parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(57, hostname);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVAppShutdownNoneEvent() - error logging event", e);
        }
    }

    /*
     * Log the vApp containing vCSA VM
     */
    public static void logVAppWithVCSAEvent(String vAppName)
    {
        String eventText;

        try
        {
            logger.info("logVAppWithVCSAEvent() - vApp: {} with vCSA", vAppName);
            // The vApp name is the only parameter.
            VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(43, vAppName);
            eventText = formatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
            catch(FormatterException |UnsupportedLocaleException e)
            {
                    logger.error("logVAppWithVCSAEvent() - error logging event", e);
            }
    }
    
    /*
     * Log the vApp containing PCNS vMA
     */
    public static void logVAppWithPCNSVMAEvent(String vAppName)
    {
        String eventText;

        try
        {
            logger.info("logVAppWithPCNSVMAEvent() - vApp: {} with PCNS vMA", vAppName);
            // The vApp name is the only parameter; a failure is logged without posting.
            VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(25, vAppName);
            eventText = formatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
            catch(FormatterException |UnsupportedLocaleException e)
            {
                    logger.error("logVAppWithPCNSVMAEvent() - error logging event", e);
            }
    }

    public static void logVAppShutdownEnabledEvent(String vAppName, String dataCenterName)
    {
        String eventText;

        try
        {
            // The vApp name goes first and the datacenter name second.
            Vector<String> params = new Vector<String>();
            params.add(vAppName);
            params.add(dataCenterName);
    
            logger.info("logVAppShutdownEnabledEvent() - vApp: {}, Datacenter: {} shutdown enabled", vAppName, dataCenterName);
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(9, params);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVAppShutdownEnabledEvent() - error logging event", e);
        }
    }

    /*
     * Log the vApp shutdown failed, vCenter Server offline event
     */
    public static void logVAppShutdownFailedVCenterServerOfflineEvent()
    {        
        String eventText;

        try
        {
           
            logger.info("logVAppShutdownFailedVCenterServerOfflineEvent() - vApp shutdown failed, vCenter offline");
            // The template takes no parameters.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(27);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVAppShutdownFailedVCenterServerOfflineEvent() - error logging event", e);
        }
    }

    /*
     * Log the vApp shutdown failed as timeout
     */
    public static void logVAppShutdownFailedTimeoutEvent()
    {
        String eventText;
        try
        {
           
            logger.info("logVAppShutdownFailedTimeoutEvent() - vApp shutdown failed, timeout");
            // The template takes no parameters; a failure is logged without posting.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(102);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVAppShutdownFailedTimeoutEvent() - error logging event", e);
        }
    }

    public static void logHostVMShutdownFailedInsufficientTimeEvent(String hostname)
    {
        String eventText;

        try
        {
            logger.info("logHostVMShutdownFailedInsufficientTimeEvent() - VM shutdown failed, insufficient time to shut down VMs on host: {}", hostname);
            // The host name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(63, hostname);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logHostVMShutdownFailedInsufficientTimeEvent() - error logging event", e);
        }
    }

    public static void logClusterVMShutdownFailedInsufficientTimeEvent(String cluster)
    {
        String eventText;

        try
        {
            logger.info(
                "logClusterVMShutdownFailedInsufficientTimeEvent() - VM shutdown failed, insufficient time to shut down VMs on cluster: {}",
                cluster);
            // The cluster name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    72,
                    cluster);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logClusterVMShutdownFailedInsufficientTimeEvent() - error logging event", e);
        }
    }

    /*
     * Log the virtualization startup in progress event
     */
    public static void logVirtualizationStartupInProgressEvent(String hostname)
    {
        String eventText;

        try
        {
            // The hostname is missing from this log line and reaches only the event text.
            logger.info("logVirtualizationStartupInProgressEvent() - virtualization startup in progress");

            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    30,
                    hostname);

            eventText = logEventFormatter.format(null);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            // A formatting failure posts this fixed text instead, so an entry is always posted.
            eventText = "VirtualizationStartupInProgress";
            logger.error("logVirtualizationStartupInProgressEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
    }

    /*
     * Log the virtualization shutdown of non-critical hosts in progress in Advanced Mode
     */
    public static void logVirtShutdownOfNonCriticalHostInProgressEvent(Event anEvent)
    {
        IFormatter formatter;
        String eventText;
        
        try
        {
            logger.info("logVirtShutdownOnNonCriticalHostInProgressEvent() - Virtualization shutdown of non-critical host in progress");
            // No host parameters are passed. The wrapper below receives anEvent at format time.
            formatter = new VirtualizationFeaturesFormatter(67);
            formatter = new AdvancedGroupFormatter(formatter);
            eventText = formatter.format(anEvent);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }  catch (FormatterException | UnsupportedLocaleException e)
        {
            
            logger.error("logVirtShutdownOfNonCriticalHostInProgressEvent() - error logging event", e);
        }
}

    /*
     * Log the virtualization shutdown of non-critical hosts in Advanced Mode
     */
    public static void logVirtShutdownOfNonCriticalHostsEvent(Map<Integer, LinkedHashSet<VsanHost>> nonCriticalVsanGroupMap, Event anEvent)
    {
        IFormatter formatter;
        String eventText;

        // A null or empty map posts nothing.
        if(nonCriticalVsanGroupMap != null && !nonCriticalVsanGroupMap.isEmpty())
        {
	
	        Vector<String> params = new Vector<String>();
	        
	        // Host names from all groups are flattened into one list in the map's iteration order,
	        // and the group keys are dropped. For a map iterating {1: {h1}, 2: {h2, h3}}, the list
	        // is [h1, h2, h3].
	        for (Map.Entry<Integer, LinkedHashSet<VsanHost>> group : nonCriticalVsanGroupMap.entrySet())
	        {
	        	group.getValue().forEach(vsanHost -> {
	        		params.add(vsanHost.getName());
	        	});              
	        }
	
	        logger.info("logVirtShutdownOfNonCriticalHostsEvent() - virtualization shutdown of non-critical host(s): {}", params);
	
	        // Exactly one name selects the single-host template. Any other count selects the
	        // multi-host one, including zero when every group set is empty.
	        if (params.size() == 1)
	        {
	        	formatter = new VirtualizationFeaturesFormatter(65, params);
	        } 
	        else 
	        {
	        	formatter = new VirtualizationFeaturesFormatter(
	                    66, params);
	        }
	
	        try
	        {
	        	formatter = new AdvancedGroupFormatter(formatter);
	            eventText = formatter.format(anEvent);
	            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
	        } catch (FormatterException | UnsupportedLocaleException e)
	        {        
	            // The exception is not passed to the logger, so only this message is recorded.
	            logger.error("logVirtShutdownOfNonCriticalHostsEvent() - error logging event");
	        }
        }
    }

    /*
     * log the vApp VM being shutdown event
     */
    public static void logVAppVMShutdownLogEvent(String hostname)
    {
        String eventText;

        try
        {
            logger.info("logVAppVMShutdownLogEvent() - vApp VM shutdown");
            // The host name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    62,
                    hostname);
            eventText = logEventFormatter.format(null);
        } catch (FormatterException | UnsupportedLocaleException e)
        {
            // A formatting failure posts this fixed text instead, so the put below always runs.
            eventText = "MISSING VApp_VMShutdown_Log_Event";
            logger.error("logVAppVMShutdownLogEvent() - error logging event", e);
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

    }

        public static void logVCSAVMStartupLogEvent(String vmName)
        {
            String eventText;

            try
            {
                logger.info("logVCSAVMStartupLogEvent() - vCSA VM startup");
                // The VM name is the only parameter; a failure is logged without posting.
                VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(46, vmName);
                eventText = logEventFormatter.format(null);
                ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

            } catch (FormatterException | UnsupportedLocaleException e)
            {
                logger.error("logVCSAVMStartupLogEvent() - error logging event", e);
            }
        }
    
    public static void logVsanWitnessVMStartupLogEvent(String vmName)
    {
         String eventText;

         try
         {
             logger.info("logWitnessVMStartupLogEvent() - Witness VM startup");
             // The VM name is the only parameter; a failure is logged without posting.
             VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                     69,
                     vmName);
             eventText = logEventFormatter.format(null);
             ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

         } catch (FormatterException | UnsupportedLocaleException e)
         {
             logger.error("logWitnessVMStartupLogEvent() - error logging event", e);
         }
     }

    /*
     * Log the Guest VM startup event
     */
    public static void logGuestVMStartupLogEvent(String hostName)
    {
        String eventText;

        try
        {
            logger.info("logGuestVMStartupLogEvent() - guest VM startup on host: {}", hostName);
            // The host name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    11,
                    hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logGuestVMStartupLogEvent() - error logging event", e);
        }
    }
    
    /*
     * Log the reattempt VM startup event
     */
    public static void logReattemptVMStartupLogEvent(String hostName)
    {
        String eventText;

        try
        {
            logger.info("logReattemptVMStartupLogEvent() - reattempt VM startup on host: {}", hostName);
            // The host name is the only parameter; a failure is logged without posting.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    22,
                    hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logReattemptVMStartupLogEvent() - error logging event", e);
        }
    }
       
    public static String getLocalHostIP()
    {
    	ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    	String localHost = null;
    	// There is no containsKey check; a missing localHostAddress returns the empty-string
    	// default.
    	localHost = config.getString("Networking", "localHostAddress", "");
    	return localHost;    	
    }
   
   /*
    * Log the DRS enabled VM Migration event
    */	
	public static void logDRSEnabledVMMigrationLogEvent(String clusterName)
	{
        String eventText;
        
        try
        {
            logger.info("logDRSEnabledVMMigrationLogEvent() - DRS enabled, VM Migration on cluster: {}", clusterName);
            // The cluster name is the only parameter.
            VirtualizationFeaturesFormatter logEventFormatter 
            						= new VirtualizationFeaturesFormatter(3, clusterName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
            
        } catch (FormatterException | UnsupportedLocaleException logEventException)
        {
            logger.error("logDRSEnabledVMMigrationLogEvent() - error logging event", logEventException);
        }

	    
	}
	
	/*
	 * Log the DRS disabled VM Migration event
	 */
	public static void logDRSDisabledVMMigrationLogEvent(String clusterName)
	{		 
		String eventText;

		try {
			logger.info("logDRSDisabledVMMigrationLogEvent() - DRS disabled, VM Migration on cluster: {}", clusterName);
			// The cluster name is the only parameter; a failure is logged without posting.
			VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(4, clusterName);
			eventText = logEventFormatter.format(null);
			ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

		} catch (FormatterException | UnsupportedLocaleException e) {
			logger.error("logDRSDisabledVMMigrationLogEvent() - error logging event", e);
		}

	} 
    
	/*
	 * Log the out of cluster host event
	 */
	public static void logHostOutOfClusterLogEvent(String hostName) 
	{
		String eventText;
		
		try 
		{
			logger.info("logHostOutOfClusterLogEvent() - host: {} out of cluster", hostName);
			// The host name is the only parameter.
			VirtualizationFeaturesFormatter logEventFormatter 
						= new VirtualizationFeaturesFormatter(21, hostName);
			eventText = logEventFormatter.format(null);
			ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
			
		} catch (FormatterException | UnsupportedLocaleException e)
		{
			logger.error("logHostOutOfClusterLogEvent() - error logging event", e);
		}
	}
    
	/*
	 * Log the vCenter Server offline, VM Migration failed event
	 */
	   public static void logMigrationFailedVCenterOfflineLogEvent() 
		{
		        String eventText;

		        try
		        {
		            logger.info("logMigrationFailedVCenterOfflineLogEvent() - VM Migration failed, vCenter server offline");
		            // The template takes no parameters.
		            VirtualizationFeaturesFormatter logEventFormatter 
		            						= new VirtualizationFeaturesFormatter(26);
		            eventText = logEventFormatter.format(null);
		            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

		        } catch (FormatterException | UnsupportedLocaleException logEventException)
		        {
		            logger.error("logMigrationFailedVCenterOfflineLogEvent() - error logging event", logEventException);
		        }

		}
	
	/*
	 * Log the vApp startup timeout event
	 */
	public static void logVAppStartupTimeoutLogEvent(String vAppName) 
	{
		String eventText;

		try {
			logger.info("logVAppStartupTimeoutLogEvent() - vApp: {} startup timeout", vAppName);
			// The vApp name is the only parameter.
			VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
					111, vAppName);
			eventText = logEventFormatter.format(null);
			ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

		} catch (FormatterException | UnsupportedLocaleException e) {
			logger.error("logVAppStartupTimeoutLogEvent() - error logging event", e);
		}

	}
	
	/*
	 * Log the vApp Startup event.
	 */
	public static void logVAppStartupEvent(Vector<String> params) 
	{
		String eventText;

		try {
			logger.info("logVAppStartupEvent() - vApp: {} startup", params);
			// params is passed through unchanged.
			VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
					13, params);
			eventText = logEventFormatter.format(null);
			ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

		} catch (FormatterException | UnsupportedLocaleException e) {
			logger.error("logVAppStartupEvent() - error logging event", e);
		}
	}
	
	/*
	 * Log the Reattempt vApp Startup event.
	 */
	public static void logReattemptVAppStartupEvent(Vector<String> params) 
	{
		String eventText;

		try {
			logger.info("logReattemptVAppStartupEvent() - reattempt vApp: {} startup", params);
			// params is passed through unchanged; a failure is logged without posting.
			VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
					23, params);
			eventText = logEventFormatter.format(null);
			ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);

		} catch (FormatterException | UnsupportedLocaleException e) {
			logger.error("logReattemptVAppStartupEvent() - error logging event", e);
		}
	}
	
    /*
     * Log when continuing with Host shutdown and waiting for sync traffic to complete on vSAN host
     */
	public static void logVsanHostSyncDelayEvent(String hostName) 
	{    	
        String eventText;

        try
        {
            logger.info("logVsanHostSyncDelayEvent() - vSAN host: {} sync delay", hostName);

            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                    64,
                    hostName);

            eventText = logEventFormatter.format(null);

        } catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logVsanHostSyncDelayEvent() - error logging event", e);
            
            // On a formatting failure this returns early and posts nothing, unlike the methods
            // that fall back to fixed text.
            return;
        }

        ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
	}
	 
	/*
     * Log when continuing with Host shutdown as sync traffic to complete on vSAN host exceeds retry limit.
     */
    public static void logVsanHostSyncRetryLimitReachedEvent(String hostName)
    {    	
        String eventText;
                
        try
        {
            // Written to the server log at error level. The posted event is built like the other
            // single-host events.
            logger.error("logVsanHostSyncRetryLimitReachedEvent() - sync traffic is still active on vSAN host: {} proceeding with Host shutdown", hostName);
            VirtualizationFeaturesFormatter logEventFormatter 
            		= new VirtualizationFeaturesFormatter(64, hostName);
            eventText = logEventFormatter.format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
            
        } catch (FormatterException | UnsupportedLocaleException logEventException)
        {
            logger.error("logVsanHostSyncRetryLimitReachedEvent() - error logging event", logEventException);
        }

    }
    
    /**
     * Check if the given port is listening on the host
     * 
     * @param host
     * @param port
     * @param timeout
     * @param timeUnit
     * @return true if port is listening
     */
    public static boolean isHostAvailable(String host, int port, long timeout, TimeUnit timeUnit)
	{
    	logger.debug("isHostAvailable() - checking if host: {} listens on port: {}", host, port);
    	
		// try-with-resources closes the socket whether or not the connect succeeds.
		try (Socket socket = new Socket())
		{
		    // The timeout is converted to milliseconds and cast to int; for example, 5 SECONDS
		    // gives 5000. Under Socket.connect, a result of 0 means wait without limit.
		    socket.connect(new InetSocketAddress(host, port), (int) timeUnit.toMillis(timeout));
		    return true;
		} 
		catch (UnknownHostException e)
		{
		    // UnknownHostException is caught before IOException because it is the more specific
		    // type. Both paths log the error and return false rather than throw.
		    logger.error("isHostAvailable() - unknown host: {} - error: {}", host, e);
		} 
		catch (IOException e)
		{
		    logger.error("isHostAvailable() - cannot reach host: {} - error: {}", host, e);
		}
		
		return false;
	}
    
    /**
     * Log the Nutanix AFS stop action event.
     */
    public static void logNutanixAfsStopEvent()
    {
        String eventText;

        try
        {
            // This and the other three methods that follow post without writing a server-log line
            // first. The template takes no parameters.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                151);
            eventText = logEventFormatter.format(null);

            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
        catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logNutanixAfsStopEvent() - error logging event", e);
        }
    }
    
    /**
     * Log the Nutanix AFS stop action failed event.
     */
    public static void logNutanixAfsStopFailedEvent()
    {
        String eventText;

        try
        {
            // The template takes no parameters. A failure is logged and nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                152);
            eventText = logEventFormatter.format(null);

            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
        catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logNutanixAfsStopFailedEvent() - error logging event", e);
        }
    }
    
    /**
     * Log the Nutanix AFS start event.
     */
    public static void logNutanixAfsStartEvent()
    {
        String eventText;

        try
        {
            // The template takes no parameters. A failure is logged and nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                153);
            eventText = logEventFormatter.format(null);

            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
        catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logNutanixAfsStartEvent() - error logging event", e);
        }
    }
    
    /**
     * Log the Nutanix AFS start action failed event.
     */
    public static void logNutanixAfsStartFailedEvent()
    {
        String eventText;

        try
        {
            // The template takes no parameters. A failure is logged and nothing is posted.
            VirtualizationFeaturesFormatter logEventFormatter = new VirtualizationFeaturesFormatter(
                154);
            eventText = logEventFormatter.format(null);

            ConfigurationService.getInstance().getApplicationErrorHandler().put(eventText);
        }
        catch (FormatterException | UnsupportedLocaleException e)
        {
            logger.error("logNutanixAfsStartFailedEvent() - error logging event", e);
        }
    }
    
}
