package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.vmware.vim25.VirtualAppVAppState;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualApp;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Regroup useful methods for operations on virtual apps
 * 
 */
public class VirtualApplianceUtils {

    private static final Logger logger = LogManager.getLogger(VirtualApplianceUtils.class);

    /**
     * Function to retrieve vApp state. Can be 'running' or 'stopped' or another state defined in VirtualAppVAppState
     * enumeration
     * 
     * @param vApp vApp system
     * @return string VAPP state
     */
    public String getAppState(VirtualApp vApp) {
        logger.debug("isVAppStarted() - start");
        // Text of the state constant; the checks below compare against such text ignoring case.
        return vApp.getSummary().getVAppState().toString();
    }

    public boolean isVAppStarted(VirtualApp vApp) {
        logger.debug("isVAppStarted() - start");

        String vAppState = vApp.getSummary().getVAppState().toString();
        return vAppState.equalsIgnoreCase(VirtualAppVAppState.started.toString());
    }

    public boolean isVAppStarting(VirtualApp vApp) {
        logger.debug("isVAppStarting() - start");

        String vAppState = vApp.getSummary().getVAppState().toString();
        return vAppState.equalsIgnoreCase(VirtualAppVAppState.starting.toString());
    }

    /**
     * Function used to test if the VAPP is stopped. This implies that it is usable to start it
     * 
     * @param vApp vApp system
     * @return bolean true if the VApp is stopped
     */
    public boolean isVAppStopped(VirtualApp vApp) {
        logger.debug("isVAppStopped() - start");

        String vAppState = vApp.getSummary().getVAppState().toString();
        return vAppState.equalsIgnoreCase(VirtualAppVAppState.stopped.toString());
    }

    public String getVappDataCenterName(VirtualApp vApp) {
        // Starts at the vApp itself and stops at the first Datacenter ancestor or when the parent
        // chain runs out.
        ManagedEntity parent;
        parent = vApp;
        // Walk up the inventory tree until the owning datacenter is reached
        while (parent != null && !(parent instanceof Datacenter)) {
            parent = parent.getParent();
        }

        // Empty when no Datacenter ancestor exists or it has no name. Otherwise the name is
        // HTML-escaped, so "R&D" comes back as "R&amp;D".
        String dataCenterName = StringUtils.EMPTY;
        if (parent != null && parent.getName() != null) {
            dataCenterName = StringEscapeUtils.escapeHtml4(parent.getName());
        }
        return dataCenterName;
    }

}
