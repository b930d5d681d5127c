/*
 * Collects the UPS network details for the wizard: protocol, port, the list of UPS addresses and
 * the grouping of those addresses into named setups. Submitted values go into the session, where
 * "ipAddresses" holds every address and "advSettings" holds one UPSSetup per group. In IPv6 mode
 * each address is normalised with InetAddress before it is stored. Existing setups in
 * "advSettings" are matched by name and reused, so their other settings survive a resubmission.
 * Next always goes to the confirmation step.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.UPSGroupsPage;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.pcns.ServiceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This state represents the ip page for UPSs
 *
 */

public class UpsGroups extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 596876875113995961L;
	public static final String URL = "/UpsGroups";
    
    private final static Logger logger = LogManager.getLogger(UpsGroups.class);
 
    public UpsGroups()
    {
        id = URL;
    }
    
    @Override
    public CfgWizardPage doLoadPage(ServiceManager p_Service)
    {
        CfgWizardPage v_Page = new UPSGroupsPage(p_Service);
    	v_Page.setAction(null);
        return v_Page;
    }
    
    @Override
    public String doGetNextPage(HttpSession p_Session, ServiceManager p_Service)
    {
        return UpsConfigConfirmation.URL;
    }
    
    @SuppressWarnings("unchecked")
   @Override
    public void doUpdateSession(@NonNull HttpSession session, @NonNull HTTPServletParameterMap params)
    {

        String v_Protocol = params.getString(Setting.Protocol.toString());
        // Blank protocol or port submissions keep the earlier session values rather than clearing
        // them.
        if (StringUtils.isNotBlank(v_Protocol))
        {
        	session.setAttribute(Setting.Protocol.toString(), v_Protocol);
        }
        
        String v_Port = params.getString(Setting.Port.toString());
        if (StringUtils.isNotBlank(v_Port))
        {
        	session.setAttribute(Setting.Port.toString(), v_Port);
        }
        
        // Order matters: when "upsgroup" is also submitted, updateUpsGroups replaces "ipAddresses"
        // with the addresses taken from the groups, so the group data wins over "upsip".
        updateUpsIp(session, params);

        updateUpsGroups(session, params);
    }
    
    private boolean isIpV6(HttpSession p_Session)
    {
        String v_Network = CfgWizardHelper.getNetworkConfiguration(p_Session);
        // network configuration "2" stands for IPv6
        return StringUtils.equalsIgnoreCase(Integer.toString(2), v_Network);
    }
    
    /**
     * Returns one entry per input, in order; in IPv6 mode a literal such as "::1" becomes
     * "0:0:0:0:0:0:0:1", and an address InetAddress cannot resolve is logged and kept as given.
     */
    private List<String> getFormattedIpAddresses(HttpSession p_Session, String[] p_Addresses)
    {
        List<String> v_Result = new ArrayList<String>();
        boolean v_IsIPV6 = isIpV6(p_Session);
        for (String v_Address : p_Addresses)
        {
            String v_FormattedAddress = v_Address;
            if (v_IsIPV6)
            {
                try
                {
                    v_FormattedAddress = InetAddress.getByName(v_Address).getHostAddress();
                }
                catch (UnknownHostException e_Exception)
                {
                    logger.error(e_Exception);
                }
            }
            v_Result.add(v_FormattedAddress);
        }
        return v_Result;
    }
    
    @SuppressWarnings("unchecked")
    private void updateUpsIp(HttpSession p_Session, HTTPServletParameterMap p_Params)
    {
        String v_UpsIp = p_Params.getString("upsip");
        if (StringUtils.isNotBlank(v_UpsIp))
        {
            List<String> v_Addresses = getFormattedIpAddresses(p_Session, StringUtils.split(v_UpsIp, "|"));
            p_Session.setAttribute("ipAddresses", ArrayUtils.toStringArray(v_Addresses.toArray()));
        }
    }
    
    @SuppressWarnings("unchecked")
    private void updateUpsGroups(HttpSession p_Session, HTTPServletParameterMap p_Params)
    {
        // A missing "upsgroup" parameter leaves both session entries as they were, while an empty
        // array replaces them with empty lists.
        String[] v_UpsGroups = p_Params.get("upsgroup");
        if (v_UpsGroups != null)
        {
            List<UPSSetup> v_AdvSettings = (List<UPSSetup>) p_Session.getAttribute("advSettings");
            List<UPSSetup> v_Setups = new ArrayList<UPSSetup>();
            List<String> v_AllIps = new ArrayList<String>();
            
            boolean v_IsIPV6 = isIpV6(p_Session);
            
            for (String v_UpsData : v_UpsGroups)
            {
                if (!StringUtils.isEmpty(v_UpsData))
                {
                    // first entry is the group name, the rest are NMC addresses
                    String[] v_UpsIps = StringUtils.split(v_UpsData, "|");
                    String v_Name = null;
                    if (ArrayUtils.isNotEmpty(v_UpsIps))
                    {
                        v_Name = v_UpsIps[0];
                    }
                    // An entry made only of separators splits to nothing and leaves the name null,
                    // so no stored setup matches and a new UPSSetup is used.
                    UPSSetup v_Setup = initUPSSetup(v_AdvSettings, null, v_Name);
                    int v_Index = 0;
                    v_Setups.add(v_Setup);
                    storeIpAddressToUPSSetup(v_UpsIps, v_Index, v_IsIPV6, v_Setup, v_AllIps);
                    // The count is capped by this group's own number of addresses; after groups
                    // of 2 and 3 addresses the second cap is 3.
                    if (v_Setup.getUpsRequiredForLoad() > v_Setup.getNMCList().size())
                    {
                        v_Setup.setUpsRequiredForLoad(v_Setup.getNMCList().size());
                    }
                }
            }
            // Setups whose names were not submitted are dropped, since the list built from this
            // request replaces the stored one.
            p_Session.setAttribute("advSettings", v_Setups);
            p_Session.setAttribute("ipAddresses", ArrayUtils.toStringArray(v_AllIps.toArray()));
        }
    }
    
    /**
     * The p_Setup argument is only a starting value. Every stored setup whose name equals p_Name
     * is taken in turn and has its NMC list emptied, so with duplicate names the last match is
     * returned. Without a match a fresh UPSSetup is created.
     */
    private UPSSetup initUPSSetup(List<UPSSetup> p_AdvSettings, UPSSetup p_Setup, String p_Name)
    {
        if (p_AdvSettings != null)
        {
            for (UPSSetup v_Setup : p_AdvSettings)
            {
                if (v_Setup.getName().equals(p_Name))
                {
                    p_Setup = v_Setup;
                    p_Setup.getNMCList().clear(); // clear stale data
                }
            }
        }
        
        if (p_Setup == null)
        {
            p_Setup = new UPSSetup();
        }
        return p_Setup;
    }
    
    private void storeIpAddressToUPSSetup(String[] p_UpsIps, int p_Index, boolean p_IsIPV6, UPSSetup p_Setup,
            List<String> p_AllIps)
    {
        // The element at index 0 is the group name and only renames the setup. Each later element
        // is an address; it is normalised in IPv6 mode as in getFormattedIpAddresses, then added
        // to the setup and to p_AllIps.
        for (String v_Ip : p_UpsIps)
        {
            if (p_Index > 0)
            {
                String v_FormattedIp = v_Ip;
                if (p_IsIPV6)
                {
                    try
                    {
                        v_FormattedIp = InetAddress.getByName(v_Ip).getHostAddress();
                    }
                    catch (UnknownHostException e_Exception)
                    {
                        logger.error(e_Exception);
                    }
                }
                p_Setup.addNMC(v_FormattedIp);
                p_AllIps.add(v_FormattedIp);
            }
            else
            {
                p_Setup.setName(v_Ip);
            }
            p_Index++;
        }
    }
}
