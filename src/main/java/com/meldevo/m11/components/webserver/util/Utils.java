/*
 * Helper routines for the web server's pages and configuration wizard. They turn the NMC IP
 * addresses and outlet group lists held in a data source into NMC models. They move VM power-off,
 * migration, startup, vsan and hypervisor-specific settings between request parameters, VMSettings
 * objects and configuration sections, and add smaller lookups for resource strings, addresses,
 * version numbers and TLS OS lists. Settings live in HostConfigSettings and in advanced_ups_setup_
 * sections, which getNMCSection finds by setup name; readVMSettingsFromRequest builds what
 * saveVMSettingsToConfig writes and readVMSettingsFromConfig reads back. Most methods are static
 * and work through the ServiceManager and ConfigurationService singletons, and logkeys is the only
 * static field assigned after class load.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.shutdowner.formatters.RunCommandFileFormatter;
import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.HostNameLookUpTable;
import com.meldevo.pcns.util.IPUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.meldevo.pcns.util.UTF8ResourceBundle;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class Utils.
 */
public class Utils {

    /** The logger. */
    private static final Logger logger = LogManager.getLogger(Utils.class);

    // Unify use for missing resource string across Web Server
    public static final String MISSING_RESOURCE_STRING = "MISSING RESOURCE STRING!";

    // Unify use for bundle missing Web server
    private static final String MISSING_BUNDLE_STRING = "MISSING RESOURCE BUNDLE!";

    /** The Constant for a delimiter string for MappedHost entries used in requests. */
    public static final String HOST_DELIMITER = "|";

    /** The Constant for a delimiter string for Outlet Group entries used in requests. */
    public static final String OUTLET_GROUP_DELIMITER = "&";

    /** The Constant hostDelimiterEscaped. */
    public static final String HOST_DELIMITER_ESCAPED = "\\|";

    /**
     * Returned by getRemoteAddress when the page context carries no request, so callers get
     * readable text instead of null.
     */
    public static final String UNKNOWN = "unknown";

    /** The Constant with markers for the datatables JavaScript plugin. */
    public static final String DATATABLES_START = "_START_";

    /** Marker for the last displayed element. */
    public static final String DATATABLES_END = "_END_";

    /** Marker for the total count of elements. */
    public static final String DATATABLES_TOTAL = "_TOTAL_";

    /** The prefix that must be used for any data attributes. */
    public static final String DATA_ATTR_PREFIX = "data-";

    /**
     * Base name of the web server message bundle; getWebServerResourceBundle loads it for a given
     * locale through getUTF8ResourceBundle.
     */
    public static final String WEBSERVER_I18N_RESOURCE = "com.meldevo.m11.components.WebServer.I18n.WebServer";

    /**
     * Base name of the bundle that isJapanese reads its "Pcns.Version" entry from, always with the
     * JVM default locale.
     */
    public static final String WEBSERVER_VERSION_RESOURCE = "com.meldevo.m11.components.WebServer.I18n.Version";

    /**
     * I18n support for the WebServer.
     */
    public static final Locale supportedLocales[] = { Locale.JAPANESE };

    /**
     * Cache for getResourceString. Null means the "logkeys" file has not been checked yet; after
     * the first check it holds whether that file existed in the working directory, and it is not
     * checked again.
     */
    private static Boolean logkeys = null;

    /**
     * Returns all NMCs for the current system. Some of the NMCs might not have any mapped outlet groups.
     *
     * @param aCtx
     *            the a ctx
     * @param lookUpHostName
     *            the look up host name
     * @param findOutletGroups
     *            the find outlet groups
     * @return the NMC list
     */
    public static List<NMC> getNMCList(final PageContext aCtx, final boolean lookUpHostName,
            final boolean findOutletGroups) {
        // Adapts the page context's get method to the lookup function the private builder takes,
        // so page requests and the configuration wizard share one NMC-building path.
        return getNMCList(aCtx::get, lookUpHostName, findOutletGroups);
    }

    /**
     * Returns all NMCs, read through the data source accessor.
     *
     * @param anAccessor
     *            the data source accessor
     * @param lookUpHostName
     *            the look up host name
     * @param findOutletGroups
     *            the find outlet groups
     * @return the NMC list
     */
    public static List<NMC> getNMCList(final M11DataSourceAccessor anAccessor, final boolean lookUpHostName,
            final boolean findOutletGroups) {
        // Same adaptation for the wizard's data source accessor; only the source of the object
        // lookups differs from the page context overload.
        return getNMCList(anAccessor::get, lookUpHostName, findOutletGroups);
    }

    /**
     * Builds one NMC per IP address, in the order the data source lists them, and pairs each with
     * the outlet group list whose first entry carries the same IP. An absent IP value gives an
     * empty list, never null.
     */
    private static List<NMC> getNMCList(final Function<ObjectId, Object> aCtx, final boolean lookUpHostName,
            final boolean findOutletGroups) {
        final List<NMC> NMCList = new ArrayList<NMC>();

        final Vector<InetAddress> ips = getIPAddresses(aCtx);
        if (ips != null) {
            // Starts empty, so when outlet groups are not requested the matching loop below has
            // nothing to scan and every NMC gets a null group list.
            Vector<Vector<OutletGroup>> ogs = new Vector<Vector<OutletGroup>>();
            if (findOutletGroups) {
                ogs = getOutletGroups(aCtx);
            }
            for (final InetAddress ina : ips) {
                final String ip = ina.getHostAddress();
                Vector<OutletGroup> NMCOG = null;
                // Group lists are matched by their first element's IP only, compared ignoring
                // case; empty lists are skipped because firstElement would throw on them, and the
                // first match wins. Example: IPs A and B with group lists [] and [groups of B]
                // give NMC A with null groups and NMC B with the B list.
                for (final Vector<OutletGroup> og : ogs) {
                    if (og.isEmpty() == false) {
                        if (og.firstElement().getIpAddress().equalsIgnoreCase(ip)) {
                            NMCOG = og;
                            break;
                        }
                    }
                }
                // NMCOG is still null here when no list matched.
                final NMC nmc = new NMC(ip, NMCOG);

                // Callers that only need outlet group facts pass false, as the checks further down
                // do, so no host name table lookup runs for them.
                if (lookUpHostName) {
                    hostNameLookUp(nmc, ina);
                }
                NMCList.add(nmc);
            }
        }

        return NMCList;
    }

    /**
     * Gets the nmc.
     *
     * @param aCtx
     *            the a ctx
     * @param IPAddress
     *            the IP address
     * @param lookUpFQDN
     *            the look up FQDN
     * @return the nmc
     */
    public static NMC getNMC(final PageContext aCtx, final String IPAddress, final boolean lookUpFQDN) {

        // Returns null when the data source has no IP value or when IPAddress is not one of its
        // addresses; the match compares the textual host address ignoring case.
        NMC nmc = null;
        // Find correct IP Address
        final Vector<InetAddress> ips = getIPAddresses(aCtx);
        if (ips != null) {
            // Unlike getNMCList, outlet groups are always loaded here, so the returned NMC carries
            // its group list whenever one matches.
            final Vector<Vector<OutletGroup>> ogs = getOutletGroups(aCtx);

            InetAddress nmcIna = null;

            for (final InetAddress ina : ips) {
                // The InetAddress is kept rather than only matched, so the host name lookup below
                // can reuse it instead of parsing IPAddress again.
                if (ina.getHostAddress().equalsIgnoreCase(IPAddress)) {
                    nmcIna = ina;
                    break;
                }
            }

            if (nmcIna != null) {
                // Find the outlet group corresponding the IP Address
                Vector<OutletGroup> NMCOG = null;
                for (final Vector<OutletGroup> og : ogs) {
                    if (og.isEmpty() == false) {
                        if (og.firstElement().getIpAddress().equalsIgnoreCase(IPAddress)) {
                            NMCOG = og;
                            break;
                        }
                    }
                }

                // Create new NMC
                nmc = new NMC(IPAddress, NMCOG);

                if (lookUpFQDN) {
                    hostNameLookUp(nmc, nmcIna);
                }
            }
        }
        return nmc;
    }

    /**
     * Host name look up.
     *
     * @param nmc
     *            the nmc
     * @param ina
     *            the ina
     */
    public static void hostNameLookUp(final NMC nmc, final InetAddress ina) {
        // Splits the looked-up name at its first dot: the part before it becomes the host name and
        // the whole name the FQDN. Example: "alpha.beta.gamma" sets host name "alpha" and FQDN
        // "alpha.beta.gamma"; "alpha" sets only the host name. When the lookup returns the IP text
        // itself, the NMC is not changed at all.
        String hostName;
        hostName = HostNameLookUpTable.getInstance().lookUp(ina);

        final String ip = ina.getHostAddress();
        // Skip if the lookup yielded only the IP address itself
        if (!ip.equalsIgnoreCase(hostName)) {
            final int domainPos = hostName.indexOf(".");

            // With no dot only the host name is set; setFqdn is not called, so any FQDN the NMC
            // already held stays.
            if (domainPos < 0) {
                nmc.setHostName(hostName);
            } else {
                nmc.setHostName(hostName.substring(0, domainPos));
                nmc.setFqdn(hostName);
            }

        }
    }

    /**
     * Returns a list of IP addresses.
     *
     * @param aCtx
     *            the a ctx
     * @return the IP addresses
     */
    public static Vector<InetAddress> getIPAddresses(final PageContext aCtx) {
        return getIPAddresses(aCtx::get);
    }

    /**
     * Accepts either a Vector of addresses or one InetAddress under the IP address object id. A
     * Vector is cast and returned as obtained, while a single address is wrapped in a new
     * one-element Vector; an absent value gives null, which every caller here tests for.
     */
    private static Vector<InetAddress> getIPAddresses(final Function<ObjectId, Object> aCtx) {
        Vector<InetAddress> ips = null;
        final Object obj = aCtx.apply(TCPIPCommunication.IpAddress.getObjectId());

        if (obj != null) {
            if (obj instanceof Vector<?>) {
                ips = (Vector<InetAddress>) obj;
            } else {
                ips = new Vector<InetAddress>();
                // Any non-Vector value is taken to be an InetAddress; a value of another type
                // makes this cast throw ClassCastException.
                ips.add((InetAddress) obj);
            }
        }
        return ips;
    }

    /**
     * Returns a list for each NMC with a list of groups of outlets mapped to that NMC. This is typically needed for
     * retrieving only basic information of the group of outlets assigned to each NMC.
     *
     * @param aCtx
     *            the a ctx
     * @return the Vector<OGs>
     */
    public static Vector<Vector<OutletGroup>> getOutletGroups(final PageContext aCtx) {
        return getOutletGroups(aCtx::get);
    }

    /**
     * Normalises the outlet group value into a list of per-NMC lists. A Vector whose first element
     * is itself a Vector is taken as that list of lists; a Vector of OutletGroup objects is
     * wrapped as the single entry. A missing, non-Vector or empty value gives an empty result,
     * never null.
     */
    private static Vector<Vector<OutletGroup>> getOutletGroups(final Function<ObjectId, Object> aCtx) {
        Vector<Vector<OutletGroup>> OGs = new Vector<Vector<OutletGroup>>();

        // Find outlet groups
        final Object obj = aCtx.apply(TCPIPCommunication.OutletGroupList.getObjectId());
        if (obj instanceof Vector<?>) {
            final Vector<Object> list = (Vector<Object>) obj;
            if (list.isEmpty() == false) {
                final Object e1 = list.get(0);
                // Only the first element decides which shape the whole value has; the remaining
                // elements are not inspected.
                if (e1 instanceof Vector<?>) {
                    OGs = (Vector<Vector<OutletGroup>>) obj;
                } else if (obj != null) {
                    // a single NMC's outlet group list
                    OGs.add((Vector<OutletGroup>) obj);
                }
            }
        }
        return OGs;
    }

    /**
     * Gets the outlet group turn off supported.
     *
     * @param aCtx
     *            the a ctx
     * @return the outlet group turn off supported
     */
    // Tests if everything is supported (all NMCs have outlet groups mapped)
    public static boolean isOutletGroupTurnOffSupported(final PageContext aCtx) {

        // Starts true, so a system with no NMCs at all reports support; the first NMC without
        // outlet groups turns it false and ends the scan.
        boolean result = true;
        // No host name lookups, but outlet groups are matched, since each NMC is asked about its
        // groups below.
        final List<NMC> NMCList = getNMCList(aCtx, false, true);
        for (final NMC nmc : NMCList) {
            if (nmc.hasOutletGroups() == false) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Checks whether a UPS setup with outlet groups has no host mapped to any outlet group. Returns true if the single
     * UPS setup setting is disabled.
     *
     * @param aCtx
     *            the a ctx
     * @return true, if such a UPS setup exists
     */
    public static boolean hasUPSWithNoHostsMapped(final PageContext aCtx) {
        // Stays false when no setup has NMCs or when none of their first NMCs has outlet groups.
        boolean result = false;

        // This test comes before any setup or data source read, so with the setting off nothing
        // else is examined.
        if (ServiceManager.getInstance().getAdvancedSetupHelper().getSingleUPSSetupSetting() == false) {
            return true;
        }

        NMC nmc = null;
        // Setups are visited in the order readUPSSetupsFromConfig returns them, and only the first
        // NMC address of each setup is resolved, without host name lookup.
        for (final UPSSetup setup : ServiceManager.getInstance().getAdvancedSetupHelper().readUPSSetupsFromConfig()) {
            if (setup.getNMCList().size() == 0) {
                continue;
            }
            // find the first NMC of this setup
            nmc = Utils.getNMC(aCtx, setup.getNMCList().get(0), false);
            if (nmc != null && nmc.hasOutletGroups()) {
                // check if outlet exists
                boolean outletFound = false;
                // A setup counts as mapped when any host in its hosts map has a non-null outlet
                // number. Example: {h1: null, h2: 2} is mapped; {h1: null} or an empty map is not,
                // and makes the result true.
                for (final Integer outlet : setup.getHostsMap().values()) {
                    if (outlet != null) {
                        outletFound = true;
                        break;
                    }
                }
                result = (!outletFound);
                // Stopping at the first unmapped setup keeps the true result; a later mapped setup
                // would otherwise overwrite it with false.
                if (result == true) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks whether any NMC has outlet groups.
     *
     * @param aCtx
     *            the a ctx
     * @return true, if successful
     */
    public static boolean hasOutletGroups(final PageContext aCtx) {

        // False for an empty NMC list; the loop stops at the first NMC that has outlet groups.
        boolean result = false;
        final List<NMC> NMCList = getNMCList(aCtx, false, true);
        for (final NMC nmc : NMCList) {
            result = nmc.hasOutletGroups();
            if (result == true) {
                break;
            }
        }

        return result;
    }

    //
    // functions for vm power off and migration settings begin
    //

    /**
     * Reads VM settings for Hyper-V host and cluster from the system wide config section.
     *
     * @return the VM settings from config
     */
    public static VMSettings readHypervVMSettingsFromConfig() {
        // Typed as String so the null argument selects the setup-name overload; a bare null
        // literal would match both the Integer and String overloads and not compile.
        String tmp = null;
        return readHypervVMSettingsFromConfig(tmp);
    }

    /**
     * Reads Hyper-V VM settings from config.
     *
     * @param setupId
     *            the setup id
     * @return the VM settings from config
     * @throws ConversionException
     *             the conversion exception
     */
    public static VMSettings readHypervVMSettingsFromConfig(final Integer setupId) throws ConversionException {

        // The setup id only serves to fetch the setup's name from its advanced setup section; the
        // section is then found again by that name in getNMCSection. A null id leaves name null,
        // which reads the global section.
        String name = null;
        if (setupId != null) {
            final String advanced_group = ConfigurationKeys.getAdvancedSetupKey(setupId);
            final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
            name = config.getString(advanced_group, "setup_name");
        }

        return readHypervVMSettingsFromConfig(name);

    }

    /**
     * Reads Hyper-V VM settings from config.
     *
     * @param setupName
     *            the setup name
     * @return the VM settings from config
     */
    public static VMSettings readHypervVMSettingsFromConfig(final String setupName) {
        // Reads every key from one section only: the setup's section when setupName resolves
        // through getNMCSection, otherwise HostConfigSettings. Unlike readVMSettingsFromConfig
        // there is no per-key fallback to the global section, so a key missing from a setup
        // section keeps the VMSettings default.
        final VMSettings settings = new VMSettings();

        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        // get default settings
        final String defaultSection = "HostConfigSettings";
        String theSection = defaultSection;

        // the section defaults to "HostConfigSettings" if there is no NMC specific section
        if (setupName != null) {
            final String NMCSection = Utils.getNMCSection(setupName);
            if (NMCSection != null) {
                theSection = NMCSection;
            }
        }

        // One try covers all keys: a ConversionException on any key ends the reading there,
        // keeping the values already set and leaving every later key at its VMSettings default.
        try {
            String theKey = "enable_hvstopcluster";
            // Each setter runs only when the key exists, so absent keys never overwrite the
            // defaults of the new VMSettings.
            if (config.containsKey(theSection, theKey)) {
                settings.setHVStopClusterEnabled(config.getBoolean(theSection, theKey));
            }

            theKey = "hvstopcluster_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setHVStopClusterDuration(config.getInt(theSection, theKey));
            }

            theKey = "hvstartcluster_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setHVStartClusterDuration(config.getInt(theSection, theKey));
            }

            theKey = "enable_guest_vm_migration";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMMigrationEnabled(config.getBoolean(theSection, theKey));
            }

            theKey = "guest_vm_migration_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMMigrationDuration(config.getInt(theSection, theKey));
            }

            theKey = "enable_custom_target_vm_migration";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMMigrationTargetEnabled(config.getBoolean(theSection, theKey));
            }

            // Only the key's presence is tested here; readMigrationTargetHostsFromConfig reads the
            // value again itself and splits it on the host delimiter.
            theKey = "custom_target_hosts";
            if (config.containsKey(theSection, theKey)) {
                final List<String> targetHosts = readMigrationTargetHostsFromConfig(theSection);
                settings.setMigrationTargetHosts(targetHosts);
            }

            theKey = "enable_guest_vm_vapp_shutdown";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMVAppShutdownEnabled(config.getBoolean(theSection, theKey));
            }

            theKey = "guest_vm_vapp_shutdown_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMVappShutdownDuration(config.getInt(theSection, theKey));
            }

            theKey = "enable_guest_vm_vapp_startup";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMVappStartupEnabled(config.getBoolean(theSection, theKey));
            }

            theKey = "guest_vm_vapp_startup_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setGuestVMVappStartupDuration(config.getInt(theSection, theKey));
            }

            theKey = "enable_host_maintenance";
            if (config.containsKey(theSection, theKey)) {
                settings.setHostMaintenanceEnabled(config.getBoolean(theSection, theKey));
            }

            theKey = "host_maintenance_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setHostMaintenanceDuration(config.getInt(theSection, theKey));
            }

            theKey = "enable_host_shutdown";
            if (config.containsKey(theSection, theKey)) {
                settings.setHostShutdownEnabled(config.getBoolean(theSection, theKey));
            }

            theKey = "apply_vm_settings_to_all_nmcs";
            if (config.containsKey(theSection, theKey)) {
                settings.setApplySettingsToAllGroups(config.getBoolean(theSection, theKey));
            }

            theKey = "vm_startup_delay_duration";
            if (config.containsKey(theSection, theKey)) {
                settings.setVmStartupDelayDuration(config.getInt(theSection, theKey));
            }

        } catch (final ConversionException e) {
            logger.debug(e);
        }

        return settings;

    }

    /**
     * Reads VM settings for ESXi host from global config settings.
     *
     * @return the VM settings from config
     */
    public static VMSettings readVMSettingsFromConfig() {
        // Null selects the global HostConfigSettings section; there is only one single-argument
        // overload, so the null literal is unambiguous here.
        return readVMSettingsFromConfig(null);
    }

    /**
     * Parses the VM settings from the request and returns them, or null if the host is neither managed, Hyper-V nor
     * Nutanix AHV.
     *
     * @param aCtx
     *            the a ctx
     * @return the VM settings from request
     */
    public static VMSettings readVMSettingsFromRequest(final PageContext aCtx) {

        // The five host-type flags are read once up front, and the branches of this method test
        // these snapshots rather than querying again.
        final boolean isManagedHost = ServiceManager.getInstance().getVirtualConfigurationManager().isManagedHost();
        final boolean isHyperV = ServiceManager.getInstance().getVirtualConfigurationManager().isHyperV();
        final boolean isESXi = ServiceManager.getInstance().getVirtualConfigurationManager().isESXi();
        final boolean isNutanixAHV = ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV();
        final boolean isNutanixESXi = ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixESXi();

        // Hosts that are not managed and for which neither isHyperV nor isNutanixAHV holds get
        // null, so callers must handle it; an unmanaged host where only isESXi or isNutanixESXi is
        // true ends here as well.
        if (!isManagedHost && !isHyperV && !isNutanixAHV) {
            return null;
        }

        final VMSettings settings = new VMSettings();
        String value = null;
        Integer valueInt = null;

        // SCVMM (Hyper-V Cluster)
        boolean isEnabled = aCtx.getPostQueryValue("hvStopClusterEnabled") != null;
        settings.setHVStopClusterEnabled(isEnabled);
        // Cluster durations are parsed only when the feature is on; non-numeric text is logged and
        // leaves the VMSettings default in place.
        if (isEnabled) {
            value = aCtx.getPostQueryValue("hvStopClusterDuration");
            if (value != null) {
                try {
                    settings.setHVStopClusterDuration(Integer.parseInt(value));
                } catch (final NumberFormatException nfe) {
                    logger.error(nfe);
                }
            }

            value = aCtx.getPostQueryValue("hvStartClusterDuration");
            if (value != null) {
                try {
                    settings.setHVStartClusterDuration(Integer.parseInt(value));
                } catch (final NumberFormatException nfe) {
                    logger.error(nfe);
                }
            }
        } else {
            settings.setHVStopClusterEnabled(false);
        }

        isEnabled = aCtx.getPostQueryValue("vmmigrationEnabled") != null;
        settings.setGuestVMMigrationEnabled(isEnabled);
        if (isEnabled) {
            value = aCtx.getPostQueryValue("vmmigrationDuration");
            if (value != null) {
                try {
                    settings.setGuestVMMigrationDuration(Integer.parseInt(value));
                } catch (final NumberFormatException nfe) {
                    logger.error(nfe);
                }
            }

            // target vm failover
            isEnabled = aCtx.getPostQueryValue("vmmigrationtargetEnabled") != null;
            settings.setGuestVMMigrationTargetEnabled(isEnabled);

            if (isEnabled) {
                // All "targetHost" values are taken in request order and replace the target host
                // list of the new VMSettings.
                final List<String> targetHosts = readTargetHostSelectionFromRequest(aCtx);
                settings.setMigrationTargetHosts(targetHosts);
            }
        } else {
            settings.setGuestVMMigrationTargetEnabled(false);
        }

        // When isNutanixAHV holds, the vApp shutdown flag is not read from the request and
        // isEnabled still holds the migration branch's value, but the OR below sends such hosts
        // into the duration branch anyway.
        if (!isNutanixAHV) {
            // SCVMM and ESX (vApp Shutdown)
            isEnabled = (aCtx.getPostQueryValue("vmshutdownEnabled") != null);
            settings.setGuestVMVAppShutdownEnabled(isEnabled);
        }

        // Shutdown and startup durations share one range rule: 0 to 172800 inclusive is kept,
        // anything outside becomes 120, and unparsable text leaves the default. Example: "300"
        // stores 300, "-5" stores 120, "5m" is logged and stores nothing.
        if (isEnabled || isNutanixAHV) {
            value = aCtx.getPostQueryValue("vmshutdownDuration");
            if (value != null) {
                try {
                    valueInt = Integer.parseInt(value);
                    if ((valueInt >= 0) && (valueInt <= 172800)) {
                        settings.setGuestVMVappShutdownDuration(valueInt);
                    } else {
                        settings.setGuestVMVappShutdownDuration(120);
                    }
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }

            // Startup is only considered when vApp shutdown is on or isNutanixAHV holds; otherwise
            // the else branch forces it off.
            isEnabled = (aCtx.getPostQueryValue("vmstartupEnabled") != null);
            settings.setGuestVMVappStartupEnabled(isEnabled);
            if (isEnabled) {
                value = aCtx.getPostQueryValue("vmstartupDuration");
                if (value != null) {
                    try {
                        valueInt = Integer.parseInt(value);
                        if ((valueInt >= 0) && (valueInt <= 172800)) {
                            settings.setGuestVMVappStartupDuration(valueInt);
                        } else {
                            settings.setGuestVMVappStartupDuration(120);
                        }
                    } catch (final NumberFormatException nfe) {
                        logger.debug(nfe);
                    }
                }
            }
        } else {
            settings.setGuestVMVappStartupEnabled(false);
        }

        // Hypervisor-specific fields are read after the generic ones, and their helpers use their
        // own fixed fallbacks for out-of-range values.
        if (isNutanixAHV || isNutanixESXi) {
            Utils.readNutanixVMSettingsFromRequest(settings, aCtx);
        }
        // The force vApp shutdown, vcsashutdownDuration and startupWaitsforHosts fields are read
        // only for managed hosts where isESXi holds; for other hosts they keep VMSettings
        // defaults.
        if (isManagedHost && isESXi) {

            // Force vApp Shutdown setting - only if vApp shutdown is enabled
            if (settings.isGuestVMVAppShutdownEnabled()) {
                // Force shutdown depends on the vApp shutdown flag read above, so a submitted
                // force box is ignored while vApp shutdown is off.
                isEnabled = aCtx.getPostQueryValue("forcevappshutdownEnabled") != null;
                settings.setForcevAppShutdownEnabled(isEnabled);
            } else {
                settings.setForcevAppShutdownEnabled(false);
            }

            // vCSA shutdown duration
            value = aCtx.getPostQueryValue("vcsashutdownDuration");
            if (value != null) {
                try {
                    settings.setvCSAShutdownDuration(Integer.parseInt(value));
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }

            // startup waits for all hosts online
            isEnabled = aCtx.getPostQueryValue("startupWaitsforHosts") != null;
            settings.setStartupWaitForAllHostsOnline(isEnabled);
        }

        // Host maintenance and host shutdown fields are read only for hosts that are both managed
        // and isHyperV.
        if (isManagedHost && isHyperV) {
            // SCVMM (Host Maintenance)
            isEnabled = aCtx.getPostQueryValue("vmenableHostMaintenance") != null;
            settings.setHostMaintenanceEnabled(isEnabled);
            // Unlike the cluster durations, the maintenance duration is parsed even when the host
            // maintenance box is unchecked.
            value = aCtx.getPostQueryValue("vmmaintenanceDuration");
            if (value != null) {
                try {
                    settings.setHostMaintenanceDuration(Integer.parseInt(value));
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }

            // SCVMM (Remote Host Shutdown)
            isEnabled = aCtx.getPostQueryValue("vmenableHostShutdown") != null;
            settings.setHostShutdownEnabled(isEnabled);
        }

        // (Apply these settings to all NMCs)
        isEnabled = aCtx.getPostQueryValue("globalvmsettings") != null;
        settings.setApplySettingsToAllGroups(isEnabled);

        // The legacy plugin wins when both plugin boxes are present; the web client plugin is only
        // checked when the legacy box is absent.
        if (aCtx.getPostQueryValue("vspherepluginEnabled") != null) {
            settings.setPluginType(ConfigurationKeys.LEGACY_PLUGIN);
            settings.setPluginEnabled(true);
        } else if (aCtx.getPostQueryValue("vspherewebpluginEnabled") != null) {
            settings.setPluginType(ConfigurationKeys.WEB_CLIENT_PLUGIN);
            settings.setPluginEnabled(true);
        } else {
            // no plugin submitted: without the hidden input, keep the stored plugin settings
            if ((aCtx.getPostQueryValue("vmsettingsHiddenInput") == null) && isESXi && isManagedHost) {
                final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
                // Enabled flag and type sit in separate try blocks, so an unconvertible value in
                // one does not stop reading the other.
                try {
                    if (config.containsKey("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN)) {
                        settings.setPluginEnabled(
                                config.getBoolean("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN));
                    }
                } catch (final ConversionException e) {
                    logger.debug(e);
                }
                try {
                    if (config.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE)) {
                        settings.setPluginType(
                                config.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE));
                    }
                } catch (final ConversionException e) {
                    logger.debug(e);
                }
            }
        }

        // VM startup delay from the global settings
        final int duration = ServiceManager.getInstance().getVirtualConfigurationManager().getDurationGlobal("vm_startup_delay_duration");
        settings.setVmStartupDelayDuration(duration);

        // Delay maintenance mode
        try {
            // The delay flag is set before the timeout is parsed; a missing or non-numeric timeout
            // makes Integer.parseInt throw NumberFormatException, which keeps the flag but leaves
            // the timeout at its default.
            isEnabled = aCtx.getPostQueryValue("vmHostMaintenanceDelayEnabled") != null;
            settings.setHostMaintenanceModeDelayed(isEnabled);
            settings.setHostMaintenanceModeTimeout(
                    Integer.parseInt(aCtx.getPostQueryValue("vmHostMaintenanceDelayTimeout")));
        } catch (final NumberFormatException nfe) {
            logger.debug(nfe);
        }

        // VSAN Settings
        try {
            // Order matters inside this try: if vSanSyncTimeout is missing or not numeric, the
            // shutdownAllClusterVMs flag and vSanFTTLevel after it are not read, while enableFTT
            // before it already is.
            isEnabled = aCtx.getPostQueryValue("enableFTT") != null;
            settings.setFttEnabled(isEnabled);
            settings.setVsanSyncTimeout(Integer.parseInt(aCtx.getPostQueryValue("vSanSyncTimeout")));
            isEnabled = aCtx.getPostQueryValue("shutdownAllClusterVMs") != null;
            settings.setShutdownAllClusterVMsEnabled(isEnabled);
            settings.setFttLevel(Integer.parseInt(aCtx.getPostQueryValue("vSanFTTLevel")));
        } catch (final NumberFormatException nfe) {
            logger.debug(nfe);
        }

        return settings;
    }

    /**
     * Parses the VM settings from the request's values, as the wizard hands them on.
     *
     * @param queryValues
     *            the request's values
     * @return the VM settings from request
     */
    public static VMSettings readVMSettingsFromRequest(final Map<String, String[]> queryValues) {
        // Wraps the parameter map in a PageContext built with null constructor arguments and
        // overriding only the two query accessors, which are the only context methods the parsing
        // path and its helpers call. Each key yields its first value, and a missing key or empty
        // array yields null, the same as an unchecked box. Example: {"vmmigrationEnabled": ["on"]}
        // turns migration on.
        return readVMSettingsFromRequest(new PageContext(null, null, null, null, null, null) {
            @Override
            public String getPostQueryValue(final String aKey) {
                final String[] theValues = queryValues.get(aKey);
                return ((theValues == null) || (theValues.length < 1)) ? null : theValues[0];
            }

            @Override
            public Map<String, String[]> getPostQueryValues() {
                return queryValues;
            }
        });
    }

    /**
     * Fixed order: CVM, AFS, protection domain, then cluster settings; each helper writes only its
     * own fields, so swapping them would not change the result.
     */
    private static void readNutanixVMSettingsFromRequest(final VMSettings settings, final PageContext aCtx) {
        Utils.readNutanixCvmVMSettingsFromRequest(settings, aCtx);
        Utils.readNutanixAfsVMSettingsFromRequest(settings, aCtx);

        Utils.readNutanixProtectionDomainSettingsFromRequest(settings, aCtx);
        Utils.readNutanixClusterVMSettingsFromRequest(settings, aCtx);
    }

    /**
     * The CVM shutdown duration has no enable flag and is read whenever present, falling back to
     * 60 outside 0 to 172800; the startup duration is read only when cvmStartupEnable is present
     * and falls back to 300.
     */
    private static void readNutanixCvmVMSettingsFromRequest(final VMSettings settings, final PageContext aCtx) {
        String value = aCtx.getPostQueryValue("cvmShutdownDuration");
        if (value != null) {
            try {
                final Integer valueInt = Integer.parseInt(value);
                if ((valueInt >= 0) && (valueInt <= 172800)) {
                    settings.setCvmShutdownDuration(valueInt);
                } else {
                    settings.setCvmShutdownDuration(60);
                }
            } catch (final NumberFormatException nfe) {
                logger.debug(nfe);
            }
        }

        Boolean isEnabled = aCtx.getPostQueryValue("cvmStartupEnable") != null;
        settings.setCvmStartupEnable(isEnabled);
        if (isEnabled) {
            value = aCtx.getPostQueryValue("cvmStartupDuration");
            if (value != null) {
                try {
                    final Integer valueInt = Integer.parseInt(value);
                    if ((valueInt >= 0) && (valueInt <= 172800)) {
                        settings.setCvmStartupDuration(valueInt);
                    } else {
                        settings.setCvmStartupDuration(300);
                    }
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }

        } else {
            settings.setCvmStartupEnable(false);
        }
    }

    /**
     * Both AFS durations fall back to 180 outside 0 to 172800, and each is read only when its
     * enable box is present. Example: afsStartupDuration "200000" with the box checked stores 180.
     */
    private static void readNutanixAfsVMSettingsFromRequest(final VMSettings settings, final PageContext aCtx) {
        Boolean isEnabled = aCtx.getPostQueryValue("afsShutdownEnable") != null;
        settings.setAfsShutdownEnable(isEnabled);
        if (isEnabled) {
            final String value = aCtx.getPostQueryValue("afsShutdownDuration");
            if (value != null) {
                try {
                    final Integer valueInt = Integer.parseInt(value);
                    if ((valueInt >= 0) && (valueInt <= 172800)) {
                        settings.setAfsShutdownDuration(valueInt);
                    } else {
                        settings.setAfsShutdownDuration(180);
                    }
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }
        } else {
            settings.setAfsShutdownEnable(false);
        }

        isEnabled = aCtx.getPostQueryValue("afsStartupEnable") != null;
        settings.setAfsStartupEnable(isEnabled);
        if (isEnabled) {
            final String value = aCtx.getPostQueryValue("afsStartupDuration");
            if (value != null) {
                try {
                    final Integer valueInt = Integer.parseInt(value);
                    if ((valueInt >= 0) && (valueInt <= 172800)) {
                        settings.setAfsStartupDuration(valueInt);
                    } else {
                        settings.setAfsStartupDuration(180);
                    }
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }
        } else {
            settings.setAfsStartupEnable(false);
        }
    }

    /**
     * Cluster durations have no enable flags; an out-of-range shutdown value falls back to 60 and
     * startup to 120, while unparsable text leaves the default.
     */
    private static void readNutanixClusterVMSettingsFromRequest(final VMSettings settings, final PageContext aCtx) {
        String value = aCtx.getPostQueryValue("clusterShutdownDuration");
        if (value != null) {
            try {
                final Integer valueInt = Integer.parseInt(value);
                if ((valueInt >= 0) && (valueInt <= 172800)) {
                    settings.setClusterShutdownDuration(valueInt);
                } else {
                    settings.setClusterShutdownDuration(60);
                }
            } catch (final NumberFormatException nfe) {
                logger.debug(nfe);
            }
        }

        value = aCtx.getPostQueryValue("clusterStartupDuration");
        if (value != null) {
            try {
                final Integer valueInt = Integer.parseInt(value);
                if ((valueInt >= 0) && (valueInt <= 172800)) {
                    settings.setClusterStartupDuration(valueInt);
                } else {
                    settings.setClusterStartupDuration(120);
                }
            } catch (final NumberFormatException nfe) {
                logger.debug(nfe);
            }

        }
    }

    /**
     * The replication abort delay falls back to 120 outside 0 to 172800 and is read only when its
     * enable box is present.
     */
    private static void readNutanixProtectionDomainSettingsFromRequest(final VMSettings settings,
            final PageContext aCtx) {
        Boolean isEnabled = aCtx.getPostQueryValue("ongoingReplicationAbortDelayEnable") != null;
        settings.setOngoingReplicationAbortDelayEnable(isEnabled);
        if (isEnabled) {
            final String value = aCtx.getPostQueryValue("ongoingReplicationAbortDelayDuration");
            if (value != null) {
                try {
                    final Integer valueInt = Integer.parseInt(value);
                    if ((valueInt >= 0) && (valueInt <= 172800)) {
                        settings.setOngoingReplicationAbortDelayDuration(valueInt);
                    } else {
                        settings.setOngoingReplicationAbortDelayDuration(120);
                    }
                } catch (final NumberFormatException nfe) {
                    logger.debug(nfe);
                }
            }
        } else {
            settings.setOngoingReplicationAbortDelayEnable(false);
        }

        // The host type is queried again from the service rather than passed in; one
        // metroAvailDisable box sets both the disable and the re-enable flag, so this form cannot
        // make them differ.
        if (ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixESXi()) {
            isEnabled = aCtx.getPostQueryValue("metroAvailDisable") != null;
            settings.setMetroAvailDisabled(isEnabled);
            settings.setMetroAvailReEnabled(isEnabled);
            if (!isEnabled) {
                settings.setMetroAvailDisabled(false);
                settings.setMetroAvailReEnabled(false);
            }
        }
    }

    /**
     * Reads the global VM settings from config, with what the cluster reports.
     *
     * @return the VM settings
     */
    public VMSettings readVMSettingsFromConfigAndCluster() {
        // Instance method, unlike most of the class, so callers need a Utils object; null selects
        // the global section.
        return readVMSettingsFromConfigAndCluster(null);
    }

    /**
     * Reads VM settings from config and adds what the ESXi cluster reports: whether it is a vSAN cluster and whether
     * vCLS VMs have been detected on it.
     *
     * @param setupName
     *            the setup name
     * @return the VM settings
     */
    public VMSettings readVMSettingsFromConfigAndCluster(final String setupName) {
        // Config is read first, then for hosts where isESXi holds two cluster facts are overlaid:
        // the vSAN cluster flag from VsanUtils, replacing the value readVMSettingsFromConfig set,
        // and whether the cluster utilities report vCLS.
        final VMSettings vMSettings = readVMSettingsFromConfig(setupName);
        if (ServiceManager.getInstance().getVirtualConfigurationManager().isESXi()) {
            vMSettings.setVsanCluster(ServiceManager.getInstance().getVsanUtils().isVsanCluster());
            vMSettings.setVCLSvMsPresent(hasVCLSBeenDetectedOnTheCluster());
        }
        return vMSettings;
    }

    /**
     * The start delay of the PCNS VM in the host's autostart policy, from the global "autostart_delay" setting.
     *
     * @return the delay in seconds
     */
    public int getAutostartDelay() {
        // Falls back to VMSettings.DEFAULT_AUTOSTART_DELAY when HostConfigSettings has no
        // autostart_delay key.
        return ConfigurationService.getInstance().getConfigurationManager().getInt("HostConfigSettings", "autostart_delay",
                VMSettings.DEFAULT_AUTOSTART_DELAY);
    }

    /**
     * Whether vCLS has been detected on the cluster, or a vCLS VM runs in it now.
     *
     * @return the result
     */
    public boolean hasVCLSBeenDetectedOnTheCluster() {
        return ServiceManager.getInstance().getClusterUtils().hasVCLSBeenDetectedOnTheCluster();
    }

    /**
     * Reads VM settings from config.
     *
     * @param setupName
     *            the setup name
     * @return the VM settings from config
     */
    public static VMSettings readVMSettingsFromConfig(final String setupName) {
        // Resolves most keys in order: the setup section named by setupName, then
        // HostConfigSettings when that section lacks the key, then the VMSettings default. Each
        // key has its own try, so one unconvertible value only loses that key. Example: a setup
        // section with guest_vm_migration_duration=600 and a global 300 yields 600; without the
        // setup value, 300.
        final VMSettings vMSettings = new VMSettings();

        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        // get default settings
        final String defaultSection = "HostConfigSettings";
        String theSection = defaultSection;

        // if there is no section default to "HostConfigSettings", if no value default value from there
        // get the section defaults to "HostConfigSettings"
        if (setupName != null) {
            final String NMCSection = Utils.getNMCSection(setupName);
            if (NMCSection != null) {
                theSection = NMCSection;
            }
        }

        String theKey = null;

        // Migration keys are read only for managed hosts; for other hosts they keep their defaults
        // even when the file contains them.
        if (ServiceManager.getInstance().getVirtualConfigurationManager().isManagedHost()) {
            // VM Migration settings, only for managed hosts
            theKey = "enable_guest_vm_migration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setGuestVMMigrationEnabled(config.getBoolean(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setGuestVMMigrationEnabled(config.getBoolean(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            theKey = "guest_vm_migration_duration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setGuestVMMigrationDuration(config.getInt(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setGuestVMMigrationDuration(config.getInt(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }
            theKey = "enable_custom_target_vm_migration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setGuestVMMigrationTargetEnabled(config.getBoolean(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setGuestVMMigrationTargetEnabled(config.getBoolean(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            // custom_target_hosts has no global fallback: a setup section without the key leaves
            // the target host list at its default.
            theKey = "custom_target_hosts";
            if (config.containsKey(theSection, theKey)) {
                final List<String> targetHosts = readMigrationTargetHostsFromConfig(theSection);
                vMSettings.setMigrationTargetHosts(targetHosts);
            }
        }

        // Hypervisor-specific values are read before the generic vApp keys below, which overwrite
        // the guest shutdown and startup values that the uvm_ keys set when present. After a save
        // on a host where isNutanixAHV holds, saveVMSettingsToConfig clears those generic keys, so
        // the uvm_ values are what remain.
        if (ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV() || ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixESXi()) {
            Utils.readNutanixVMSettingsFromConfig(vMSettings, config, theSection, defaultSection);
        }

        // Same fallback as the other keys, written as else-if instead of a nested else.
        theKey = "delay_maintenance_mode";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setHostMaintenanceModeDelayed(config.getBoolean(theSection, theKey));
            }
            // if section is not default section, use the default section
            else if (!theSection.equals(defaultSection)) {
                if (config.containsKey(defaultSection, theKey)) {
                    vMSettings.setHostMaintenanceModeDelayed(config.getBoolean(defaultSection, theKey));
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "delay_maintenance_mode_timeout";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setHostMaintenanceModeTimeout(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setHostMaintenanceModeTimeout(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "enable_guest_vm_vapp_shutdown";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setGuestVMVAppShutdownEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setGuestVMVAppShutdownEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "guest_vm_vapp_shutdown_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setGuestVMVappShutdownDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setGuestVMVappShutdownDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "enable_guest_vm_vapp_startup";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setGuestVMVappStartupEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setGuestVMVappStartupEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "guest_vm_vapp_startup_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setGuestVMVappStartupDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setGuestVMVappStartupDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "force_VApp_shutdown";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setForcevAppShutdownEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setForcevAppShutdownEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        // From here to the plugin type, keys are read from HostConfigSettings only, even when a
        // setup section was selected; saveVMSettingsToConfig writes these keys only when setupName
        // is null or, for the apply flag, only to HostConfigSettings.
        theKey = "VCSA_shutdown_duration";

        try {
            if (config.containsKey(defaultSection, theKey)) {
                vMSettings.setvCSAShutdownDuration(config.getInt(defaultSection, theKey));
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        // startup waits for hosts - default sec only
        theKey = "startup_waits_for_all_hosts_online";
        try {
            if (config.containsKey(defaultSection, theKey)) {
                vMSettings.setStartupWaitForAllHostsOnline(config.getBoolean(defaultSection, theKey));
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "apply_vm_settings_to_all_nmcs";
        try {
            if (config.containsKey(defaultSection, theKey)) {
                vMSettings.setApplySettingsToAllGroups(config.getBoolean(defaultSection, theKey));
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = ConfigurationKeys.ENABLE_PLUGIN;
        try {
            if (config.containsKey(defaultSection, theKey)) {
                vMSettings.setPluginEnabled(config.getBoolean(defaultSection, theKey));
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = ConfigurationKeys.PLUGIN_TYPE;
        try {
            if (config.containsKey(defaultSection, theKey)) {
                vMSettings.setPluginType(config.getString(defaultSection, theKey));
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        // Host maintenance and shutdown keys return to the section-then-global fallback.
        theKey = "enable_host_maintenance";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setHostMaintenanceEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setHostMaintenanceEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "host_maintenance_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setHostMaintenanceDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setHostMaintenanceDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "enable_host_shutdown";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setHostShutdownEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setHostShutdownEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "vm_startup_delay_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setVmStartupDelayDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setVmStartupDelayDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        // load vSAN Settings
        vMSettings.setVsanCluster(ServiceManager.getInstance().getVsanUtils().isVsanCluster());
        theKey = "enable_vsan_ftt";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setFttEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setFttEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "vsan_ftt_level";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setFttLevel(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setFttLevel(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "shutdown_all_vsan_vms";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setShutdownAllClusterVMsEnabled(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setShutdownAllClusterVMsEnabled(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "vsan_sync_timeout";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setVsanSyncTimeout(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setVsanSyncTimeout(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }
        // The object is fully built here; no setting read above depends on another one read
        // earlier, except the vApp values overwritten after the hypervisor-specific read.
        return vMSettings;
    }

    /**
     * Same section-then-global fallback for hypervisor-specific keys: uvm_ keys apply only when
     * isNutanixAHV holds, metro availability keys only when isNutanixESXi holds, the rest to both.
     * uvm_shutdown_duration and the uvm_startup_ keys fill the same guest vApp fields the generic
     * keys use.
     */
    private static void readNutanixVMSettingsFromConfig(final VMSettings vMSettings, final ConfigurationManager config,
            final String theSection, final String defaultSection) {
        final Boolean isNutanixAHV = ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV();
        final Boolean isNutanixESXi = ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixESXi();

        String theKey;
        if (isNutanixAHV) {
            theKey = "uvm_shutdown_duration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setGuestVMVappShutdownDuration(config.getInt(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setGuestVMVappShutdownDuration(config.getInt(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            theKey = "uvm_startup_enable";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setGuestVMVappStartupEnabled(config.getBoolean(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setGuestVMVappStartupEnabled(config.getBoolean(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            theKey = "uvm_startup_duration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setGuestVMVappStartupDuration(config.getInt(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setGuestVMVappStartupDuration(config.getInt(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            theKey = "uvm_poweroff_duration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setUvmPoweroffDuration(config.getInt(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setUvmPoweroffDuration(config.getInt(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            theKey = "uvm_forceoff_duration";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setUvmForceoffDuration(config.getInt(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setUvmForceoffDuration(config.getInt(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }
        }

        theKey = "cvm_shutdown_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setCvmShutdownDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setCvmShutdownDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "cvm_startup_enable";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setCvmStartupEnable(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setCvmStartupEnable(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "cvm_startup_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setCvmStartupDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setCvmStartupDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "cvm_connect_timeout";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setCvmConnectTimeout(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setCvmConnectTimeout(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "afs_shutdown_enable";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setAfsShutdownEnable(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setAfsShutdownEnable(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "afs_shutdown_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setAfsShutdownDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setAfsShutdownDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "afs_startup_enable";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setAfsStartupEnable(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setAfsStartupEnable(config.getBoolean(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "afs_startup_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setAfsStartupDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setAfsStartupDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "ongoing_replication_abort_delay_enable";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setOngoingReplicationAbortDelayEnable(config.getBoolean(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setOngoingReplicationAbortDelayEnable(config.getBoolean(defaultSection, theKey));
                    }
                }
            }

        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "ongoing_replication_abort_delay_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setOngoingReplicationAbortDelayDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setOngoingReplicationAbortDelayDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "ongoing_replication_abort_command_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setOngoingReplicationAbortCommandDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setOngoingReplicationAbortCommandDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        if (isNutanixESXi) {
            theKey = "metro_availability_disable";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setMetroAvailDisabled(config.getBoolean(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setMetroAvailDisabled(config.getBoolean(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }

            theKey = "metro_availability_re-enable";
            try {
                if (config.containsKey(theSection, theKey)) {
                    vMSettings.setMetroAvailReEnabled(config.getBoolean(theSection, theKey));
                } else {
                    // if section is not default section, use the default section
                    if (!theSection.equals(defaultSection)) {
                        if (config.containsKey(defaultSection, theKey)) {
                            vMSettings.setMetroAvailReEnabled(config.getBoolean(defaultSection, theKey));
                        }
                    }
                }
            } catch (final ConversionException e) {
                logger.debug(e);
            }
        }

        theKey = "cluster_shutdown_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setClusterShutdownDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setClusterShutdownDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        theKey = "cluster_startup_duration";
        try {
            if (config.containsKey(theSection, theKey)) {
                vMSettings.setClusterStartupDuration(config.getInt(theSection, theKey));
            } else {
                // if section is not default section, use the default section
                if (!theSection.equals(defaultSection)) {
                    if (config.containsKey(defaultSection, theKey)) {
                        vMSettings.setClusterStartupDuration(config.getInt(defaultSection, theKey));
                    }
                }
            }
        } catch (final ConversionException e) {
            logger.debug(e);
        }
    }

    /**
     * Reads the migration target hosts stored in the given config section.
     *
     * @param theSection
     *            the the section
     * @return the list< string>
     */
    public static List<String> readMigrationTargetHostsFromConfig(final String theSection) {
        // Returns an empty list, never null, when the key is missing, unconvertible or blank. The
        // value is trimmed once and split on the regex-escaped "|", so spaces around single hosts
        // stay. Example: " h1|h2 " gives [h1, h2]; "h1||h2" gives [h1, "", h2]; a trailing "|"
        // adds nothing, because String.split drops trailing empty strings.
        final List<String> targetHosts = new ArrayList<String>();

        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        String hostString = null;
        try {
            hostString = config.getString(theSection, "custom_target_hosts");
        } catch (final ConversionException e) {
            logger.debug(e);
        }
        if (hostString != null) {
            hostString = hostString.trim();
            if (hostString.isEmpty() == false) {
                final String[] hosts = hostString.split(HOST_DELIMITER_ESCAPED);

                for (final String host : hosts) {
                    targetHosts.add(host);
                }
            }
        }

        return targetHosts;
    }

    /**
     * Stores VM Power off and migration settings to global config.
     *
     * @param vMSettings
     *            the v M settings
     * @param applyToNMCSections
     *            the apply to nmc sections
     */
    public static void saveVMSettingsToConfig(final VMSettings vMSettings, final boolean applyToNMCSections) {
        // The global section is written first through the setup-name overload, since a null can
        // only match the String parameter; copying to setup sections follows only for managed or
        // isNutanixAHV hosts in advanced shutdown mode with applyToNMCSections true.
        logger.debug("saveVMSettingsToConfig() - start");
        // set global config settings ("HostConfigSettings")
        saveVMSettingsToConfig(vMSettings, null);

        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        final boolean isNutanixAHV = ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV();
        final boolean isManaged = ServiceManager.getInstance().getVirtualConfigurationManager().isManagedHost();
        final boolean isAdvanced = ServiceManager.getInstance().getAdvancedSetupHelper().isAdvancedShutdownMode();
        if ((isManaged || isNutanixAHV) && isAdvanced && applyToNMCSections) {
            // Setup sections are recognised by the advanced_ups_setup_ prefix; one whose
            // setup_name cannot be converted is skipped.
            for (final String section : config.getSections()) {
                if (section.startsWith("advanced_ups_setup_")) {
                    String setupName = null;
                    try {
                        setupName = config.getString(section, "setup_name");
                    } catch (final ConversionException e) {
                        logger.debug(e);
                        continue;
                    }

                    // A setup section holding neither hostlist nor enable_guest_vm_vapp_shutdown
                    // is skipped, so only sections that already carry host or VM settings receive
                    // the shared values.
                    if ((config.containsKey(section, "hostlist") == false)
                            && (config.containsKey(section, "enable_guest_vm_vapp_shutdown") == false)) {
                        continue;
                    }
                    // The caller's VMSettings is changed per section: target hosts and, with
                    // migration on, the custom-target flag come from that section before it is
                    // saved. After the loop the object holds the last processed section's values
                    // rather than what the caller passed.
                    vMSettings.setMigrationTargetHosts(readMigrationTargetHostsFromConfig(section));
                    try {
                        // keep the section's own target setting only if migration is enabled
                        if (vMSettings.isGuestVMMigrationEnabled()) {
                            // A missing key, reported as NoSuchElementException, or an
                            // unconvertible one disables custom targets for this section only.
                            vMSettings.setGuestVMMigrationTargetEnabled(
                                    config.getBoolean(section, "enable_custom_target_vm_migration"));
                        }

                    } catch (NoSuchElementException | ConversionException e) {
                        logger.debug(e);
                        vMSettings.setGuestVMMigrationTargetEnabled(false);
                    }

                    // Saving by setup name makes the inner save find the section again through
                    // getNMCSection, which returns the first section whose setup_name matches
                    // ignoring case.
                    saveVMSettingsToConfig(vMSettings, setupName);
                }
            }
        }

        // the "apply to all NMCs" flag is only kept for managed or Nutanix AHV hosts in advanced mode
        if (!((isManaged || isNutanixAHV) && isAdvanced)) {
            // Outside managed or isNutanixAHV advanced mode the flag is removed, so
            // readVMSettingsFromConfig then leaves applySettingsToAllGroups at its default.
            config.clearProperty("HostConfigSettings", "apply_vm_settings_to_all_nmcs");
        } else {
            // Stored as the text "true" or "false"; hostlist is also removed from
            // HostConfigSettings in this mode.
            config.setProperty("HostConfigSettings", "apply_vm_settings_to_all_nmcs", String.valueOf(applyToNMCSections));
            config.clearProperty("HostConfigSettings", "hostlist");
        }
    }

    /**
     * Stores VM Power off and migration settings to global or NMC specific config section.
     *
     * @param vMSettings
     *            the v M settings
     * @param setupName
     *            the setup name
     */
    public static void saveVMSettingsToConfig(final VMSettings vMSettings, final String setupName) {

        // Writes one section chosen by setupName and clears keys that do not fit the current host
        // type, so values left from another host type are not read back later.
        String theSection = "HostConfigSettings";

        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        // disable autosave
        boolean autoSave = false;
        // Autosave is off during the many single-key writes below and restored at the end; save()
        // is called once, after all keys are set, only when autosave had been on.
        autoSave = config.isAutoSave();
        config.setAutoSave(false);

        if (setupName != null) {
            // get the NMC specific section
            theSection = Utils.getNMCSection(setupName);
            // An unknown setupName aborts before any key is written; autosave is restored first
            // and nothing is saved.
            if (theSection == null) {
                logger.error("Could not store VM Settings - Advanced Setup Section is missing in configuration");
                // restore autosave before the early return
                config.setAutoSave(autoSave);
                return;
            }
        }

        // With VM prioritization on, the three durations are replaced by the prioritization totals
        // before writing, overriding values from the request; the caller's VMSettings keeps these
        // totals afterwards.
        if (ServiceManager.getInstance().getVMPrioritizationUtils().isVMPrioritizationEnabled()) {
            vMSettings.setGuestVMMigrationDuration(ServiceManager.getInstance().getVMPrioritizationUtils()
                    .readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION).getTotalDuration());
            vMSettings.setGuestVMVappShutdownDuration(ServiceManager.getInstance().getVMPrioritizationUtils()
                    .readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN).getTotalDuration());
            vMSettings.setGuestVMVappStartupDuration(ServiceManager.getInstance().getVMPrioritizationUtils()
                    .readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP).getTotalDuration());
        }

        final boolean managed = ServiceManager.getInstance().getVirtualConfigurationManager().isManagedHost();
        final boolean advanced = ServiceManager.getInstance().getAdvancedSetupHelper().isAdvancedShutdownMode();
        final boolean hyperv = ServiceManager.getInstance().getVirtualConfigurationManager().isHyperV();

        // Hyper-V Cluster Settings
        if (!managed && hyperv) {
            // Cluster stop and start keys are written only for hosts that are unmanaged and
            // isHyperV, and this method never clears them for other host types.
            config.setProperty(theSection, "enable_hvstopcluster", vMSettings.isHVStopClusterEnabled());
            config.setProperty(theSection, "hvstopcluster_duration", vMSettings.getHVStopClusterDuration());
            config.setProperty(theSection, "hvstartcluster_duration", vMSettings.getHVStartClusterDuration());
        }
        // VM Migration Settings
        if (!(managed && !hyperv) && !(!managed && hyperv)) {
            // The condition above keeps migration only when exactly one of managed and isHyperV
            // holds. Example: managed with isHyperV false keeps it, unmanaged with isHyperV true
            // keeps it, while both true or both false clears these four keys.
            config.clearProperty(theSection, "enable_guest_vm_migration");
            config.clearProperty(theSection, "guest_vm_migration_duration");
            config.clearProperty(theSection, "enable_custom_target_vm_migration");
            config.clearProperty(theSection, "custom_target_hosts");
        } else {
            config.setProperty(theSection, "enable_guest_vm_migration", vMSettings.isGuestVMMigrationEnabled());
            config.setProperty(theSection, "guest_vm_migration_duration", vMSettings.getGuestVMMigrationDuration());
            // In the global section of a managed advanced setup the custom target keys are
            // cleared; elsewhere the flag is written and the hosts are joined with "|" under
            // custom_target_hosts.
            if (managed && advanced && theSection.equals("HostConfigSettings")) {
                config.clearProperty(theSection, "enable_custom_target_vm_migration");
                config.clearProperty(theSection, "custom_target_hosts");
            } else {
                config.setProperty(theSection, "enable_custom_target_vm_migration",
                        vMSettings.isGuestVMMigrationTargetEnabled());
                saveTargetHostSelectionToConfig(vMSettings.getMigrationTargetHosts(), theSection,
                        "custom_target_hosts");
            }
        }

        // Guest vAPP Shutdown Settings
        boolean scvmm = false;
        // scvmm means managed and isHyperV. For scvmm hosts and for isNutanixAHV hosts the generic
        // vApp keys are cleared; the latter get the same values written as uvm_ keys just below.
        if (managed && hyperv) {
            scvmm = true;
        }
        if (scvmm || ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV()) {
            config.clearProperty(theSection, "enable_guest_vm_vapp_shutdown");
            config.clearProperty(theSection, "guest_vm_vapp_shutdown_duration");

            config.clearProperty(theSection, "enable_guest_vm_vapp_startup");
            config.clearProperty(theSection, "guest_vm_vapp_startup_duration");
            config.clearProperty(theSection, "vm_startup_delay_duration");
        } else if (!scvmm) {
            config.setProperty(theSection, "enable_guest_vm_vapp_shutdown", vMSettings.isGuestVMVAppShutdownEnabled());
            config.setProperty(theSection, "guest_vm_vapp_shutdown_duration",
                    vMSettings.getGuestVMVappShutdownDuration());
            config.setProperty(theSection, "enable_guest_vm_vapp_startup", vMSettings.isGuestVMVappStartupEnabled());
            config.setProperty(theSection, "guest_vm_vapp_startup_duration",
                    vMSettings.getGuestVMVappStartupDuration());
            config.setProperty(theSection, "vm_startup_delay_duration", vMSettings.getVmStartupDelayDuration());
        }

        // Both save-or-remove pairs run on every save, so switching host type removes keys of the
        // previous type. Example: with isNutanixAHV true the uvm_ and common keys are written and
        // the later remover keeps the common keys; with neither flag both removers run and the
        // common keys go too.
        if (ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV()) {
            saveNutanixAHVVMSettingsToConfig(vMSettings, config, theSection);
        } else {
            removeNutanixAHVVMSettingsFromConfig(config, theSection);
        }

        // Start of ESXi Host specific
        if (ServiceManager.getInstance().getVirtualConfigurationManager().isESXi() && managed) {
            // Force VApp Shutdown
            config.setProperty(theSection, "force_VApp_shutdown", vMSettings.isForcevAppShutdownEnabled());
            config.setProperty(theSection, "vm_startup_delay_duration", vMSettings.getVmStartupDelayDuration());
            // The maintenance-mode delay keys are written only here, for managed hosts where
            // isESXi holds, and no branch of this method clears them.
            config.setProperty(theSection, "delay_maintenance_mode", vMSettings.isHostMaintenanceModeDelayed());
            config.setProperty(theSection, "delay_maintenance_mode_timeout",
                    vMSettings.getHostMaintenanceModeTimeout());

            // check if default hba value is set
            ServiceManager.getInstance().getVirtualConfigurationManager().setDefaultHostRescanAllHbaDuration();

            // On a vSAN cluster the sync timeout is always written and the advanced keys only in
            // advanced mode for the global section; outside advanced mode those advanced keys are
            // removed from this section. A non-vSAN cluster drops every vSAN key, including the
            // retry limit and witness startup keys.
            if (ServiceManager.getInstance().getVsanUtils().isVsanCluster()) {
                // save vSAN Settings
                savevSanSettingsToConfig(vMSettings, config, theSection);
                // clear any advanced settings if we are no longer in advanced mode
                if (!ServiceManager.getInstance().getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                    removeAdvancedvSanSettingsFromConfig(config, theSection);
                }
            } else {
                removeAllvSanSettingsFromConfig(config, theSection);
            }

            // VCSA, plugin and wait-for-hosts keys belong to the global section only;
            // setup-section saves skip them. VCSA_shutdown_duration is written only when
            // isVCenterServerInstalledOnTargetHost reports true.
            if (setupName == null) {
                if (ServiceManager.getInstance().getHostSystemUtils().isVCenterServerInstalledOnTargetHost()) {
                    config.setProperty(theSection, "VCSA_shutdown_duration", vMSettings.getvCSAShutdownDuration());
                }

                // plugin settings
                config.setProperty(theSection, ConfigurationKeys.ENABLE_PLUGIN, vMSettings.isPluginEnabled());
                config.setProperty(theSection, ConfigurationKeys.PLUGIN_TYPE, vMSettings.getPluginType());
                config.setProperty(theSection, "startup_waits_for_all_hosts_online",
                        vMSettings.isStartupWaitForAllHostsOnline());
            }

        } else if (scvmm) {
            // Host Maintenance Settings
            config.setProperty(theSection, "enable_host_maintenance", vMSettings.getHostMaintenanceEnabled());
            // For scvmm hosts the host maintenance and host shutdown keys are written; unmanaged
            // isHyperV hosts clear them in the next branch.
            config.setProperty(theSection, "host_maintenance_duration", vMSettings.getHostMaintenanceDuration());

            // Host Shutdown Settings
            config.setProperty(theSection, "enable_host_shutdown", vMSettings.getHostShutdownEnabled());
        } else if (hyperv && !managed) {
            // clear the host maintenance settings
            config.clearProperty(theSection, "enable_host_maintenance");
            config.clearProperty(theSection, "host_maintenance_duration");
            // Host Shutdown Settings
            config.clearProperty(theSection, "enable_host_shutdown");
        } else {
            // neither managed ESXi nor Hyper-V: clear the global values
            if (setupName == null) {
                // Only the global save clears these keys for hosts that match none of the branches
                // above; a setup-section save leaves them untouched.
                config.clearProperty(theSection, "VCSA_shutdown_duration");
                config.clearProperty(theSection, ConfigurationKeys.ENABLE_PLUGIN);
                config.clearProperty(theSection, ConfigurationKeys.PLUGIN_EXTENSION_KEY);
                config.clearProperty(theSection, "startup_waits_for_all_hosts_online");
            }
        }

        if (ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixESXi()) {
            saveNutanixESXiVMSettingsToConfig(vMSettings, config, theSection);
        } else {
            removeNutanixESXiVMSettingsFromConfig(config, theSection);
        }

        // restore autosave
        if (autoSave) {
            // If autosave was off on entry it stays off and nothing is saved here, leaving the
            // save to the caller.
            config.setAutoSave(true);
            config.save();
        }

    }

    /**
     * The uvm_ duration and startup keys mirror the guest vApp fields, which
     * readNutanixVMSettingsFromConfig reads back into the same fields. Power-off and force-off
     * durations are seeded with 15 only when absent, so configured values survive every save.
     */
    private static void saveNutanixAHVVMSettingsToConfig(final VMSettings vMSettings,
            final ConfigurationManager config, final String theSection) {
        config.setProperty(theSection, "uvm_shutdown_duration", vMSettings.getGuestVMVappShutdownDuration());
        config.setProperty(theSection, "uvm_startup_enable", vMSettings.isGuestVMVappStartupEnabled());
        config.setProperty(theSection, "uvm_startup_duration", vMSettings.getGuestVMVappStartupDuration());

        if (!config.containsKey(theSection, "uvm_poweroff_duration")) {
            config.setProperty(theSection, "uvm_poweroff_duration", 15);
        }
        if (!config.containsKey(theSection, "uvm_forceoff_duration")) {
            config.setProperty(theSection, "uvm_forceoff_duration", 15);
        }

        Utils.saveCommonNutanixSettingsToConfig(vMSettings, config, theSection);
    }

    private static void saveNutanixESXiVMSettingsToConfig(final VMSettings vMSettings,
            final ConfigurationManager config, final String theSection) {
        // Common keys first, then both metro availability flags taken from the settings.
        Utils.saveCommonNutanixSettingsToConfig(vMSettings, config, theSection);
        config.setProperty(theSection, "metro_availability_disable", vMSettings.isMetroAvailDisabled());
        config.setProperty(theSection, "metro_availability_re-enable", vMSettings.isMetroAvailReEnabled());
        if (!config.containsKey(theSection, "metro_availability_re-enable")) {
            config.setProperty(theSection, "metro_availability_re-enable", true);
        }
    }

    private static void saveCommonNutanixSettingsToConfig(final VMSettings vMSettings,
            final ConfigurationManager config, final String theSection) {
        // cvm_connect_timeout is not set from the request path; it is seeded with 10 only when
        // missing and otherwise kept as configured.
        config.setProperty(theSection, "cvm_shutdown_duration", vMSettings.getCvmShutdownDuration());
        config.setProperty(theSection, "cvm_startup_enable", vMSettings.isCvmStartupEnable());
        config.setProperty(theSection, "cvm_startup_duration", vMSettings.getCvmStartupDuration());

        if (!config.containsKey(theSection, "cvm_connect_timeout")) {
            config.setProperty(theSection, "cvm_connect_timeout", 10);
        }

        config.setProperty(theSection, "afs_shutdown_enable", vMSettings.isAfsShutdownEnable());
        config.setProperty(theSection, "afs_shutdown_duration", vMSettings.getAfsShutdownDuration());
        config.setProperty(theSection, "afs_startup_enable", vMSettings.isAfsStartupEnable());
        config.setProperty(theSection, "afs_startup_duration", vMSettings.getAfsStartupDuration());
        config.setProperty(theSection, "cluster_shutdown_duration", vMSettings.getClusterShutdownDuration());
        config.setProperty(theSection, "cluster_startup_duration", vMSettings.getClusterStartupDuration());
        config.setProperty(theSection, "ongoing_replication_abort_delay_enable",
                vMSettings.isOngoingReplicationAbortDelayEnable());
        config.setProperty(theSection, "ongoing_replication_abort_delay_duration",
                vMSettings.getOngoingReplicationAbortDelayDuration());
        config.setProperty(theSection, "ongoing_replication_abort_command_duration",
                vMSettings.getOngoingReplicationAbortCommandDuration());
    }

    /**
     * Common keys stay when isNutanixESXi holds, because saveNutanixESXiVMSettingsToConfig
     * rewrites them later in the same save.
     */
    private static void removeNutanixAHVVMSettingsFromConfig(final ConfigurationManager config,
            final String theSection) {
        config.clearProperty(theSection, "uvm_shutdown_duration");
        config.clearProperty(theSection, "uvm_startup_enable");
        config.clearProperty(theSection, "uvm_startup_duration");
        config.clearProperty(theSection, "uvm_poweroff_duration");
        config.clearProperty(theSection, "uvm_forceoff_duration");

        if (!ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixESXi()) {
            Utils.removeCommonNutanixVMSettingsFromConfig(config, theSection);
        }
    }

    private static void removeNutanixESXiVMSettingsFromConfig(final ConfigurationManager config,
            final String theSection) {
        // Counterpart of the AHV remover: common keys survive when isNutanixAHV holds, since the
        // AHV save has just written them.
        if (!ServiceManager.getInstance().getVirtualConfigurationManager().isNutanixAHV()) {
            Utils.removeCommonNutanixVMSettingsFromConfig(config, theSection);
        }
        config.clearProperty(theSection, "metro_availability_disable");
        config.clearProperty(theSection, "metro_availability_re-enable");
    }

    /**
     * Clears every key saveCommonNutanixSettingsToConfig writes, including the seeded
     * cvm_connect_timeout.
     */
    private static void removeCommonNutanixVMSettingsFromConfig(final ConfigurationManager config,
            final String theSection) {
        config.clearProperty(theSection, "cvm_shutdown_duration");
        config.clearProperty(theSection, "cvm_startup_enable");
        config.clearProperty(theSection, "cvm_startup_duration");
        config.clearProperty(theSection, "cvm_connect_timeout");
        config.clearProperty(theSection, "afs_shutdown_enable");
        config.clearProperty(theSection, "afs_shutdown_duration");
        config.clearProperty(theSection, "afs_startup_enable");
        config.clearProperty(theSection, "afs_startup_duration");
        config.clearProperty(theSection, "cluster_shutdown_duration");
        config.clearProperty(theSection, "cluster_startup_duration");
        config.clearProperty(theSection, "ongoing_replication_abort_delay_enable");
        config.clearProperty(theSection, "ongoing_replication_abort_delay_duration");
        config.clearProperty(theSection, "ongoing_replication_abort_command_duration");

    }

    /**
     * Save vSAN settings to config.
     *
     * @param vMSettings
     *            the v M settings
     * @param config
     *            the config
     * @param theSection
     *            the the section
     */
    public static void savevSanSettingsToConfig(final VMSettings vMSettings, final ConfigurationManager config,
            final String theSection) {
        // advanced settings are only saved to the global section in advanced mode
        if (ServiceManager.getInstance().getAdvancedSetupHelper().isAdvancedShutdownMode() && StringUtils.equalsIgnoreCase(theSection, "HostConfigSettings")) {
            // Section names compare ignoring case here, so the FTT and shutdown-all keys are
            // written only to the global section in advanced mode; setup sections and other modes
            // get only the sync timeout.
            config.setProperty(theSection, "enable_vsan_ftt", vMSettings.isFttEnabled());
            config.setProperty(theSection, "shutdown_all_vsan_vms", vMSettings.isShutdownAllClusterVMsEnabled());
            config.setProperty(theSection, "vsan_ftt_level", vMSettings.getFttLevel());

        }

        // The sync timeout is written to whatever section is passed in, then the virtual
        // configuration manager is asked to set its retry limit and witness startup defaults.
        config.setProperty(theSection, "vsan_sync_timeout", vMSettings.getVsanSyncTimeout());

        // Set default vsan_sync_retry_limit value
        ServiceManager.getInstance().getVirtualConfigurationManager().setDefaultVsanSyncRetryLimit();
        // set default witness startup duration value
        ServiceManager.getInstance().getVirtualConfigurationManager().setDefaultWitnessVmStartupDuration();

    }

    /**
     * Save vSAN settings to the main config.
     *
     * @param vMSettings
     *            the v M settings
     * @param theSection
     *            the the section
     */
    public void savevSanSettingsToConfig(final VMSettings vMSettings, final String theSection) {
        // These instance wrappers bind the static versions to the main configuration manager.
        savevSanSettingsToConfig(vMSettings, ConfigurationService.getInstance().getConfigurationManager(), theSection);
    }

    /**
     * Remove advanced vsan settings from the main config.
     *
     * @param theSection
     *            the the section
     */
    public void removeAdvancedvSanSettingsFromConfig(final String theSection) {
        removeAdvancedvSanSettingsFromConfig(ConfigurationService.getInstance().getConfigurationManager(), theSection);
    }

    /**
     * Removes all vsan settings from the main config.
     *
     * @param theSection
     *            the the section
     */
    public void removeAllvSanSettingsFromConfig(final String theSection) {
        removeAllvSanSettingsFromConfig(ConfigurationService.getInstance().getConfigurationManager(), theSection);
    }

    /**
     * Remove advanced vsan settings from config.
     *
     * @param config
     *            the config
     * @param theSection
     *            the the section
     */
    public static void removeAdvancedvSanSettingsFromConfig(final ConfigurationManager config,
            final String theSection) {
        // Removes exactly the keys savevSanSettingsToConfig writes only in advanced mode.
        config.clearProperty(theSection, "enable_vsan_ftt");
        config.clearProperty(theSection, "shutdown_all_vsan_vms");
        config.clearProperty(theSection, "vsan_ftt_level");
    }

    /**
     * Removes the all vsan settings from config.
     *
     * @param config
     *            the config
     * @param theSection
     *            the the section
     */
    public static void removeAllvSanSettingsFromConfig(final ConfigurationManager config, final String theSection) {
        // Advanced keys first, then the sync timeout and the retry limit and witness startup keys
        // whose defaults savevSanSettingsToConfig has set.
        Utils.removeAdvancedvSanSettingsFromConfig(config, theSection);
        config.clearProperty(theSection, "vsan_sync_timeout");
        config.clearProperty(theSection, "vsan_sync_retry_limit");
        config.clearProperty(theSection, "witness_vm_startup_duration");
    }

    /**
     * Returns the NMC specific configuration section.
     *
     * @param setupName
     *            the setup name
     * @return the NMC section
     */
    public static String getNMCSection(final String setupName) {
        // Linear scan over all sections in the order getSections lists them; the first
        // advanced_ups_setup_ section whose setup_name equals setupName ignoring case wins. Null
        // for a null name or no match; a section whose setup_name cannot be converted is skipped.
        String result = null;
        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        if (setupName != null) {
            for (final String section : config.getSections()) {
                if (section.startsWith("advanced_ups_setup_")) {
                    try {
                        if (setupName.equalsIgnoreCase(config.getString(section, "setup_name"))) {
                            result = section;
                            break;
                        }
                    } catch (final ConversionException e) {
                        logger.debug(e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads a MappedHost object with the necessary data from request data.
     *
     * @param aCtx
     *            the a ctx
     * @return the mapped hosts
     */
    public static LinkedHashMap<String, MappedHost> readMappedHostsFromRequest(final PageContext aCtx) {
        // Delegates with the raw parameter map; the map overload also reads the single UPS setup
        // setting from the service.
        return readMappedHostsFromRequest(aCtx.getPostQueryValues());
    }

    /**
     * Reads a MappedHost object with the necessary data from the request's values.
     *
     * @param queryValues
     *            the request's values
     * @return the mapped hosts
     */
    public static LinkedHashMap<String, MappedHost> readMappedHostsFromRequest(final Map<String, String[]> queryValues) {
        // Each "mappedHost" value is split on commas, and the single UPS setup setting decides
        // where the second field goes: into the third constructor argument with an optional third
        // field as outlet group number, or into the second one with further fields ignored.
        // Example: "h,g,2" in single mode puts g in the third argument and sets outlet group 2;
        // "h" alone is skipped.
        final boolean isSingleUPSSetup = ServiceManager.getInstance().getAdvancedSetupHelper().getSingleUPSSetupSetting();

        final LinkedHashMap<String, MappedHost> mappedHosts = new LinkedHashMap<String, MappedHost>();

        final String[] hostMappings = queryValues.get("mappedHost");

        if (hostMappings != null) {
            for (final String hostMapping : hostMappings) {
                final String[] mappingData = hostMapping.split(",");
                if (mappingData.length >= 2) {
                    final MappedHost mappedHost = new MappedHost(mappingData[0],
                            (isSingleUPSSetup ? null : mappingData[1]), (isSingleUPSSetup ? mappingData[1] : null));
                    if (isSingleUPSSetup && (mappingData.length == 3)) {
                        try {
                            // A non-numeric third field is logged and leaves the outlet group
                            // null; the host is still kept.
                            mappedHost.setOutletGroupNumber(Integer.valueOf(mappingData[2]));
                        } catch (final NumberFormatException nfe) {
                            logger.error(nfe);
                            mappedHost.setOutletGroupNumber(null);
                        }
                    }
                    // Keyed by the host IP the MappedHost reports; a later entry with the same key
                    // replaces the earlier one but keeps its position, as LinkedHashMap.put does
                    // for existing keys.
                    mappedHosts.put(mappedHost.getHostIPAddress(), mappedHost);
                }
            }
        }

        return mappedHosts;
    }

    /**
     * Read target hosts list.
     *
     * @param aCtx
     *            the a ctx
     * @return the list< string>
     */
    public static List<String> readTargetHostSelectionFromRequest(final PageContext aCtx) {
        return readTargetHostSelectionFromRequest(aCtx.getPostQueryValues());
    }

    /**
     * Read target hosts list from the request's values.
     *
     * @param queryValues
     *            the request's values
     * @return the list< string>
     */
    public static List<String> readTargetHostSelectionFromRequest(final Map<String, String[]> queryValues) {
        // Values are taken as sent, in order, with no trimming, splitting or removal of
        // duplicates; a missing parameter gives an empty list.
        final List<String> targetHosts = new ArrayList<String>();

        final String[] hostMappings = queryValues.get("targetHost");

        if (hostMappings != null) {
            for (final String hostMapping : hostMappings) {

                targetHosts.add(hostMapping);
            }
        }
        return targetHosts;
    }

    /**
     * Save virtual machine failover target host selection to global config.
     *
     * @param aCtx
     *            the a ctx
     */
    public static void saveTargetHostSelectionToConfig(final PageContext aCtx) {
        logger.debug("saveTargetHostSelectionToConfig() - start");
        // Request hosts go through checkVsanConfigurationOfTargetHosts, and the list it returns,
        // not the request's, is what gets stored.
        List<String> targetHosts = Utils.readTargetHostSelectionFromRequest(aCtx);
        targetHosts = ServiceManager.getInstance().getVsanUtils().checkVsanConfigurationOfTargetHosts(targetHosts);
        Utils.saveTargetHostSelectionToConfig(targetHosts);
    }

    /**
     * Save target host selection to config.
     *
     * @param targetHosts
     *            the target hosts
     */
    public static void saveTargetHostSelectionToConfig(final List<String> targetHosts) {
        // update the default VCSA shutdown duration for the selected targets
        ServiceManager.getInstance().getHostSystemUtils().saveDefaultVCSAShutdownDuration(targetHosts);

        // The default VCSA shutdown duration is updated from the selection before the list is
        // written; the null key makes the write use "hostlist" in HostConfigSettings.
        Utils.saveTargetHostSelectionToConfig(targetHosts, null);
    }

    /**
     * Save target host selection to config.
     *
     * @param targetHosts
     *            the target hosts
     * @param key
     *            the key
     */
    public static void saveTargetHostSelectionToConfig(final List<String> targetHosts, final String key) {
        // Fixes the section to HostConfigSettings; key may be null.
        saveTargetHostSelectionToConfig(targetHosts, "HostConfigSettings", key);
    }

    /**
     * Save target host selection to config.
     *
     * @param targetHosts
     *            the target hosts
     * @param section
     *            the the section
     * @param key
     *            the key
     */
    public static void saveTargetHostSelectionToConfig(final List<String> targetHosts, final String section,
            final String key) {
        // A null list writes nothing, while an empty list writes an empty string. Hosts are joined
        // with "|" and no leading delimiter, so [a, b] becomes "a|b", which
        // readMigrationTargetHostsFromConfig splits back.
        if (targetHosts != null) {
            // get a section to write the selected hosts to
            final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

            final StringBuffer hostList = new StringBuffer();
            for (final String host : targetHosts) {
                if (hostList.length() > 0) {
                    hostList.append(HOST_DELIMITER);
                }
                hostList.append(host);
            }

            // A null key stores under "hostlist"; saveVMSettingsToConfig passes
            // custom_target_hosts instead.
            config.setProperty(section, (key != null ? key : "hostlist"), hostList.toString());
        }
    }

    /**
     * Checks if is broadcast supported. Windows with a major version of 6 or higher is not supported.
     *
     * @return true, if is broadcast supported
     */
    public static boolean isBroadcastSupported() {
        // Systems whose os.name does not start with "windows" report true. Otherwise the part of
        // os.version before the first dot decides: 6 or more gives false, below 6 true, unparsable
        // false. Example: "10.0" gives false, "5.1" true. Any other failure is logged and keeps
        // the value reached so far.
        boolean result = true;
        try {
            String os_name = System.getProperty("os.name");
            String os_version = System.getProperty("os.version");
            logger.debug("isBroadcastSupported:" + os_name + " " + os_version);
            if (os_name.toLowerCase().startsWith("windows")) {
                // The dot is escaped because String.split takes a regular expression; a version
                // without dots gives one element holding the whole string.
                String[] vers = os_version.split("\\.");
                logger.debug("isBroadcastSupported:" + vers[0]);
                try {
                    Integer v = Integer.valueOf(vers[0]);
                    if (v.intValue() >= 6) {
                        result = false;
                    }
                } catch (final NumberFormatException e) {
                    logger.debug("Error formatting version:" + vers[0]);
                    result = false;
                }
            }
        } catch (final Throwable t) {
            logger.error("isBroadcastSupported error:" + t.getLocalizedMessage());
        }

        logger.debug("isBroadcastSupported:" + result);
        return result;
    }

    /**
     * Strip off HTML tags from the given string.
     *
     * @param html
     *            the html
     * @return the string
     */
    public static String stripoutHTML(final String html) {
        // ">>" sequences are removed before tags, then everything from "<" to the next ">" is
        // deleted. Example: "a >> <b>c</b>" becomes "a  c". Entities and a lone "<" with no
        // closing ">" are left as they are.
        return html.replaceAll(">>", "").replaceAll("<[^>]*>", "");
    }

    /**
     * Checks if is advanced mode.
     *
     * @return true, if is advanced mode
     */
    public static boolean isAdvancedMode() {
        // Compares the NetworkManagementCard mode ignoring case; every other mode, including
        // single, gives false.
        boolean advanced = false;
        try {

            // A missing mode value returns false.
            advanced = "advanced".equalsIgnoreCase(ConfigurationService.getInstance().getConfigurationManager()
                    .getString("NetworkManagementCard", "mode"));
        } catch (final ConversionException e) {
            logger.debug(e);
        }

        return advanced;
    }

    /**
     * Read the UPS configuration Single: 1 Redundant: 2 Parrallel: 3 Advanced: 5.
     *
     * @return the integer
     */
    public static Integer readUPSConfigurationMode() {
        // Maps mode names ignoring case: single 1, redundant 2, parallel 3, advanced 5; an unknown
        // or missing mode, or a conversion failure, gives 0.
        Integer result = 0;
        try {
            final String mode = ConfigurationService.getInstance().getConfigurationManager()
                    .getString("NetworkManagementCard", "mode");
            if ("single".equalsIgnoreCase(mode)) {
                result = 1;
            } else if ("redundant".equalsIgnoreCase(mode)) {
                result = 2;
            } else if ("parallel".equalsIgnoreCase(mode)) {
                result = 3;
            } else if ("advanced".equalsIgnoreCase(mode)) {
                result = 5;
            }

        } catch (final ConversionException e) {
            logger.debug(e);
        }

        return result;
    }

    /**
     * Gets the first non-loopback IPV4 or IPV6 address of an active local network interface.
     *
     * @param useIPV6
     *            the use ipv6
     * @return the current address
     */
    public static String getCurrentAddress(final Boolean useIPV6) {
        // Returns the first match in enumeration order: interfaces that are down, loopback or
        // virtual are skipped, as are loopback addresses, and the family test picks IPv4 when
        // useIPV6 is false and IPv6 when true. Null when nothing matches or the interfaces cannot
        // be listed. IPv6 text from getHostAddress may carry a "%" scope suffix.
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface current = interfaces.nextElement();
                if (!current.isUp() || current.isLoopback() || current.isVirtual())
                    {
                        continue; }
                final Enumeration<InetAddress> addresses = current.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    final InetAddress current_addr = addresses.nextElement();
                    if (current_addr.isLoopbackAddress()) {
                        continue;
                    }
                    if ((!useIPV6 && (current_addr instanceof Inet4Address)) || (useIPV6 && (current_addr instanceof Inet6Address))) {
                        return current_addr.getHostAddress();
                    }
                }
            }
        } catch (final SocketException e) {
            logger.error(e);
            return null;
        }
        return null;
    }

    /**
     * Read ups groups map.
     *
     * @return the map
     */
    // Advanced Only
    public static Map<String, List<String>> readUPSGroups() {
        // Walks advanced_ups_setup_0, _1 and so on, stopping at the first index that lacks
        // setup_name or ip_addresses, so a gap ends the scan. ip_addresses is tokenised on "|"
        // with empty tokens dropped: "a||b" gives [a, b]. Two setups with the same setup_name
        // leave only the later list, at the earlier position.
        final Map<String, List<String>> upsGroups = new LinkedHashMap<String, List<String>>();
        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        int i = 0;
        boolean endReached = false;
        do {
            try {
                if (config.containsKey("advanced_ups_setup_" + i, "setup_name")
                        && config.containsKey("advanced_ups_setup_" + i, "ip_addresses")) {
                    final String ips = config.getString("advanced_ups_setup_" + i, "ip_addresses");
                    final String groupName = config.getString("advanced_ups_setup_" + i, "setup_name");

                    final StringTokenizer st = new StringTokenizer(ips, HOST_DELIMITER);
                    final List<String> ipList = new ArrayList<String>();
                    while (st.hasMoreTokens()) {
                        ipList.add(st.nextToken());
                    }

                    upsGroups.put(groupName, ipList);
                    i++;
                } else {
                    endReached = true;
                }
            } catch (final ConversionException e) {
                logger.error(e);
            }
        } while (endReached == false);
        return upsGroups;
    }

    /**
     * Reads the network configuration from the "Networking" section and maps "IPV4" to 1 and "IPV6" to 2. Returns
     * null if the key is not found.
     *
     * @return the network configuration
     */
    public static String readNetworkConfig() {
        // Returns "1" for IPV4 and "2" for IPV6, ignoring case; any other stored text is returned
        // unchanged, and an absent key or conversion failure gives null.
        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        String networkConfiguration = null;
        if (config.containsKey("Networking", "NetworkConfig")) {
            try {
                networkConfiguration = config.getString("Networking", "NetworkConfig");
                if (networkConfiguration != null) {
                    if (networkConfiguration.equalsIgnoreCase("IPV4")) {
                        networkConfiguration = Integer.toString(1);
                    } else if (networkConfiguration.equalsIgnoreCase("IPV6")) {
                        networkConfiguration = Integer.toString(2);
                    }
                }
            } catch (final ConversionException e) {
                logger.error(e);
            }
        }
        return networkConfiguration;
    }

    /**
     * Clean ups from config.
     *
     * @param newObject
     *            the new object
     */
    public static void cleanExtraUPSFromConfig(final Object newObject) {
        // Clears trailing NMC address and outlet group keys in NetworkManagementCard. A String[]
        // of n addresses starts at key index n, anything else at index 1, and indices rise until
        // the first missing address key. Example: two addresses clear index 2, 3 and on; the
        // outlet group key at the stopping index is still cleared.
        boolean breakout = false;
        int init = 2;
        if (newObject instanceof String[]) {
            final String[] ips = (String[]) newObject;
            if (ips != null) {
                // start after the last configured NMC
                init = ips.length + 1;
            }
        }

        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        int index = init;
        do {
            // Keys are built from index - 1, so init is one past the first key index cleared.
            if (config.containsKey("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(index - 1))) {
                config.clearProperty("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(index - 1));
            } else {
                breakout = true;
            }
            if (config.containsKey("NetworkManagementCard", ConfigurationKeys.getOutletGroupKey(index - 1))) {
                config.clearProperty("NetworkManagementCard", ConfigurationKeys.getOutletGroupKey(index - 1));
            }
            index++;
        } while (breakout == false);
    }

    /**
     * Retrieve a string from the given resource bundle, return a missing bundle marker if key or bundle is null.
     *
     * @param bundle
     *            the bundle
     * @param key
     *            the key
     * @return the string, never null
     */
    public static String getResourceString(final ResourceBundleWrapper bundle, final String key) {
        // A null bundle or key returns MISSING_BUNDLE_STRING; a key absent from a loaded bundle is
        // logged and returns MISSING_RESOURCE_STRING.
        String result = MISSING_BUNDLE_STRING;
        if ((bundle != null) && (key != null)) {
            try {
                result = bundle.getResourceBundle().getString(key);

                try {
                    // If a "logkeys" file exists, append the key to selected strings to assist in testing
                    if (logkeys == null) {
                        // The file check runs once and its result is cached in logkeys, so
                        // creating or deleting the file later has no effect until the class is
                        // loaded again.
                        final File f = new File("logkeys");
                        logkeys = f.exists();
                    }

                    // With logkeys on, the key is appended in parentheses for keys ending in
                    // ".Log", keys containing FlexEvent or RegStatus, and bundles whose names
                    // contain StdPowerSource, RunTimeVerifier or ShutdownFormatters. Example: key
                    // "X.Log" with text "Started" yields "Started(X.Log)".
                    if (logkeys
                            && (key.endsWith(".Log") || key.contains("FlexEvent") || key.contains("RegStatus")
                                    || bundle.getName().contains("StdPowerSource")
                                    || bundle.getName().contains("RunTimeVerifier")
                                    || bundle.getName().contains("ShutdownFormatters"))) {
                        result += "(" + key + ")";
                    }
                } catch (final java.util.NoSuchElementException e) {
                    // A NoSuchElementException during this check turns key logging off for the
                    // rest of the run; other failures are ignored, and the string already fetched
                    // is returned either way.
                    logkeys = false; // turn off
                } catch (final Exception e) {
                    // ignore any failure of this check
                }
            } catch (final java.util.MissingResourceException missing) {
                logger.error("missing resource " + key + ". " + missing);
                result = MISSING_RESOURCE_STRING;
            }
        }

        return result;
    }

    /**
     * Helper method to format runcommandfile events.
     *
     * @param triggerEvent
     *            the trigger event
     * @param resourceBundle
     *            the resource bundle
     * @param type
     *            the type
     * @param already_running
     *            the already_running
     * @return the event
     */
    public static Event formatRunCommandFile(final Event triggerEvent, final String resourceBundle, final ObjectId type,
            final int already_running) {
        // Builds a new event of the given type carrying a RunCommandFileFormatter and copies group
        // and outlet details from the trigger when it has them. The outlet event is tested first;
        // it is also cast to AdvancedGroupEvent for its group, so a group test placed first would
        // match it and drop the outlet number and name. Any other event gets a plain Event without
        // group data.
        Event run_event = null;
        final RunCommandFileFormatter run_formatter = new RunCommandFileFormatter(resourceBundle, already_running);
        // need custom events
        if (triggerEvent instanceof AdvancedGroupOutletEvent) {
            run_event = new AdvancedGroupOutletEvent(type, true, run_formatter,
                    ((AdvancedGroupEvent) triggerEvent).getGroup(),
                    ((AdvancedGroupEvent) triggerEvent).getGroupName(),
                    ((AdvancedGroupOutletEvent) triggerEvent).getOutletNumber(),
                    ((AdvancedGroupOutletEvent) triggerEvent).getOutletName());

        } else if (triggerEvent instanceof AdvancedGroupEvent) {
            // AdvancedGroupEvent without outlet number
            run_event = new AdvancedGroupEvent(type, run_formatter, ((AdvancedGroupEvent) triggerEvent).getGroup(),
                    ((AdvancedGroupEvent) triggerEvent).getGroupName());
        } else {
            // use default
            run_event = new Event(type, run_formatter);
        }
        return run_event;

    }

    /**
     * Format the vector as a string.
     *
     * @param vectors
     *            the vectors
     * @return the string
     */
    public static String vectorToString(final AbstractCollection<String> vectors) {
        // Accepts any AbstractCollection despite the name, joining in iteration order with ", "
        // and cutting the trailing separator. Example: [a, b] gives "a, b". Null or empty input
        // gives null, not an empty string.
        String result = null;
        if ((vectors != null) && (vectors.size() > 0)) {
            final StringBuilder builder = new StringBuilder();
            for (final String val : vectors) {
                builder.append(val);
                builder.append(", ");
            }
            result = builder.toString();
            if (result.length() > 0) {
                result = result.substring(0, result.length() - 2);
            }
        }
        return result;
    }

    /**
     * Resolves a display name for hostIP, or for the local host when hostIP is null. A "%" scope
     * suffix is cut before lookup. Names starting with "localhost" or ending in ".localdomain",
     * ignoring case, are replaced by the IP text; "localhost" is returned when no name was found,
     * including when the address could not be parsed.
     */
    public static String getFQDNForLocalHostAddress(String hostIP) {

        String result = "localhost";
        String fqdn = null;

        if (hostIP != null)
        {
            // strip the IPv6 scope id
            if (hostIP.contains("%"))
                {
                    hostIP = hostIP.substring(0, hostIP.indexOf("%"));
                }
            try {
                fqdn = HostNameLookUpTable.getInstance().lookUp(InetAddress.getByName(hostIP));
            } catch (UnknownHostException e) {
                logger.error(e);
            }
        } else {
            // The local address comes from IPUtils first and falls back to
            // InetAddress.getLocalHost; if both fail the result stays "localhost".
            InetAddress localHost = IPUtils.getLocalhostAddress();
            if (localHost == null) {
                try {
                    localHost = InetAddress.getLocalHost();
                } catch (UnknownHostException e) {
                    logger.error(e);
                }
            }
            if (localHost != null) {
                hostIP = localHost.getHostAddress();
                fqdn = HostNameLookUpTable.getInstance().lookUp(localHost);
            }
        }

        if (fqdn != null && hostIP != null) {
            if (fqdn.toLowerCase().startsWith("localhost") || fqdn.toLowerCase().endsWith(".localdomain")) {
                fqdn = hostIP;
            }
            result = fqdn;
        }

        return result;
    }

    /**
     * Compares dot-separated integer parts left to right and returns -1, 0 or 1. Example: "1.10"
     * vs "1.9" gives 1 since 10 > 9; "1.2" vs "1.2.0" gives -1, because a remaining part counts
     * even when zero. The loop stops at the first part that is not an integer in either string;
     * then the one whose next part is an integer counts as greater, so "1.2a" vs "1.3" gives -1.
     */
    public static int compareVersionNumbers(final String versionStr1, final String versionStr2) {
        int result = 0;

        Scanner s1 = new Scanner(versionStr1);
        Scanner s2 = new Scanner(versionStr2);

        s1.useDelimiter("\\.");
        s2.useDelimiter("\\.");

        while (s1.hasNextInt() && s2.hasNextInt()) {
            int v1 = s1.nextInt();
            int v2 = s2.nextInt();
            if (v1 < v2) {
                result = -1;
                break;
            } else if (v1 > v2) {
                result = 1;
                break;
            }
        }

        if (result == 0) {
            if (s1.hasNextInt()) {
                result = 1;
            } else if (s2.hasNextInt()) {
                result = -1;
            }
        }

        s1.close();
        s2.close();

        return result;
    }

    /**
     * Uses the request's remote address, or UNKNOWN when the context has no request. IPv4
     * addresses come back in normalised text; any other address is turned into a host name and
     * resolved again, returning the first address that name yields, which may be of the other
     * family. A resolution failure is logged and keeps the raw remote address.
     */
    public static String getRemoteAddress(final PageContext context) {
        String result = UNKNOWN;
        if (context.getRequest() != null) {
            result = context.getRequest().getRemoteAddr();

            try {
                final InetAddress resultIP = InetAddress.getByName(result);
                if (resultIP instanceof Inet4Address) {
                    result = resultIP.getHostAddress();
                } else {
                    result = InetAddress.getByName(resultIP.getHostName()).getHostAddress();
                }
            } catch (final UnknownHostException e) {
                logger.error(e);
            }

        }
        return result;
    }

    /**
     * Matches on language only, so a locale with any country or variant still matches. With
     * supportedLocales holding only Japanese, every other language, and null, gives false.
     */
    public static final boolean isSupportedLocale(final Locale aLocale) {
        boolean result = false;

        if (aLocale != null) {
            for (final Locale supported : supportedLocales) {
                if (aLocale.getLanguage().equals(supported.getLanguage())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks whether it is Turn off UPS by this group or it has the permission to turn first Outlet Group.
     *
     * @param triggerEvent
     *            the trigger event
     *
     * @return true, if successful
     */
    public static boolean isTurnOffUPSOrOutlet(final Event triggerEvent) {
        // Reads turnOffUps and turnOffSOG from the event's advanced_ups_setup_ section, built from
        // its group, or from Shutdown for other events, and returns true if either is true. If
        // reading turnOffUps throws, turnOffSOG is never read and the result is false.
        String iniSection = "";
        if (triggerEvent instanceof AdvancedGroupEvent) {
            final AdvancedGroupEvent adEvent = (AdvancedGroupEvent) triggerEvent;
            iniSection = "advanced_ups_setup_" + adEvent.getGroup();
        } else {
            iniSection = "Shutdown";
        }
        boolean turnOffUPSFlag = false;
        boolean turnOffSOGFlag = false;
        try {
            turnOffUPSFlag = ConfigurationService.getInstance().getConfigurationManager().getBoolean(iniSection,
                    "turnOffUps");
            turnOffSOGFlag = ConfigurationService.getInstance().getConfigurationManager().getBoolean(iniSection,
                    "turnOffSOG");
        } catch (final NoSuchElementException e) {
            logger.error("NoSuchElementException: " + e.getMessage());
        } catch (final ConversionException e) {
            logger.error("ConversionException: " + e.getMessage());
        }

        // if this group has been permitted turnOffUPSFlag or turnOffSOGFlag,
        // return true (turn off UPS)
        if ((turnOffUPSFlag == true) || (turnOffSOGFlag == true)) {
            return true;
        } else {
            return false;
        }
    } // isTurnOffUPSOrOutlet

    /**
     * Formats the datatables count pattern with the start, end and total markers as arguments 0, 1 and 2.
     *
     * @param pattern
     *            the pattern
     * @return the string
     */
    public static String formatDatatablesCount(final String pattern) {
        // MessageFormat fills {0}, {1} and {2} with the three datatables markers. Example:
        // "Showing {0} to {1} of {2}" becomes "Showing _START_ to _END_ of _TOTAL_". Single quotes
        // follow MessageFormat quoting, so a literal apostrophe in the pattern must be doubled.
        return MessageFormat.format(pattern,

                DATATABLES_START, DATATABLES_END, DATATABLES_TOTAL);
    }

    /**
     * Gets the resource bundle for the given Locale.
     *
     * @param aLocale
     *            the locale
     * @return the resource bundle
     */
    public static final ResourceBundleWrapper getWebServerResourceBundle(final Locale aLocale) {
        // May return null, as getUTF8ResourceBundle does when loading fails; getResourceString
        // then yields its missing-bundle marker.
        return Utils.getUTF8ResourceBundle(Utils.WEBSERVER_I18N_RESOURCE, aLocale);
    }

    /**
     * Whether this is the Japanese version, as the Version bundle's "Pcns.Version" names it ("JP").
     *
     * @return true for the Japanese version
     */
    public boolean isJapanese() {
        // Uses the JVM default locale; if the Version bundle or key is missing, getResourceString
        // returns a marker text and the result is false.
        return "JP".equals(Utils.getResourceString(
                Utils.getUTF8ResourceBundle(WEBSERVER_VERSION_RESOURCE, Locale.getDefault()), "Pcns.Version"));
    }

    /**
     * Create the ResourceBundle for the current locale and returns it, or null if it could not be loaded.
     *
     * @param baseName
     *            the base name
     * @param aLocale
     *            the locale
     * @return the utF8 resource bundle
     */
    public static final ResourceBundleWrapper getUTF8ResourceBundle(final String baseName, final Locale aLocale) {

        // Null when baseName or aLocale is null, or when loading throws MissingResourceException
        // or IllegalArgumentException, which are logged.
        ResourceBundleWrapper bundle = null;
        if ((baseName != null) && (aLocale != null)) {
            try {
                bundle = UTF8ResourceBundle.getBundle(baseName, aLocale);
            } catch (MissingResourceException | IllegalArgumentException e) {
                logger.error(e);
            }
        }

        return bundle;
    }

    /**
     * Retrieves a list of OS Names from the "tls1_support_os" key of the "Networking" section. The list is in the
     * format "Windows|form 2|for 3". This method then creates an {@link ArrayList} and adds each value into
     * the list returned.
     *
     * Note: Only OS Names can be specified using this configuration key
     *
     * @see System#getProperty(String) with "os.name" as its <code>key</code>
     *
     * @return the list of os names from the "tls1_support_os" key
     */
    public static ArrayList<String> getTls1SupportOs() {
        // Never null: an absent key or a read failure gives an empty list. The value is tokenised
        // on "|" with StringTokenizer, so empty tokens are dropped and spaces are kept. Example:
        // "A||B " gives [A, "B "].
        ArrayList<String> osNameList = new ArrayList<>();

        String osNames = null;
        final ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        try {

            if (config.containsKey("Networking", "tls1_support_os")) {
                logger.debug("getTls1SupportOs() - found key: {}", "tls1_support_os");
                osNames = config.getString("Networking", "tls1_support_os");
            }

        } catch (NoSuchElementException e) {
            logger.error("getTls1SupportOs() - NoSuchElementException: ", e);
        } catch (ConversionException e) {
            logger.error("getTls1SupportOs() - ConversionException: ", e);
        }

        // Parse OS Names for TLS 1.0/TLS 1.1 Support
        if (osNames != null) {
            try {
                StringTokenizer st = new StringTokenizer(osNames, "|");
                while (st.hasMoreTokens()) {
                    String osName = st.nextToken();
                    osNameList.add(osName);
                    logger.debug("getTls1SupportOs() - added: {} to list", osName);
                }
            } catch (Exception ex) {
                logger.debug("getTls1SupportOs() - Exception: {} while parsing osNames: {}", ex.getLocalizedMessage(), osNames);
            }
        }

        return osNameList;
    }

    /**
     * Determines if the OS name returned by {@link System#getProperty(String)} with "os.name" as its
     * <code>key</code> matches, ignoring case, one of the given <code>osNames</code> or one of the names configured
     * by {@link #getTls1SupportOs()}.
     *
     * @param osNames
     *            the OS names to be compared
     * @return true if it belongs to one of the lists, false otherwise.
     */
    public static boolean isTls1SupportRequired(final String[] osNames) {
        // The passed names are checked before the configured ones, and the first name equal to
        // os.name ignoring case returns true. Matching is whole-name equality, not prefix, so a
        // configured name must spell out the full os.name value.
        String os_name = System.getProperty("os.name");
        logger.debug("isTls1SupportRequired() - start, osNames: {}, os_name: {}", osNames, os_name);

        boolean result = false;

        // check all required OS supported by TLS 1.0/TLS 1.1
        for (String osName : osNames) {
            if (osName.equalsIgnoreCase(os_name)) {
                logger.debug("isTls1SupportRequired() - found: {}, older TLS 1.0/1.1 support required", osName);
                result = true;
                return result;
            }
        }

        // check all OS present in the configured "tls1_support_os" list
        for (String osName : Utils.getTls1SupportOs()) {
            if (osName.equalsIgnoreCase(os_name)) {
                logger.debug("isTls1SupportRequired() - found: {}, TLS 1.0/1.1 support required", osName);
                result = true;
                return result;
            }
        }

        logger.debug("isTls1SupportRequired() - TLS 1.0/1.1 support not required");

        return result;
    }
}
