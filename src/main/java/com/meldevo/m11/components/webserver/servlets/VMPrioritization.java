/*
 * Shows and saves VM prioritization settings. A GET answers 404 unless the host is managed ESXi,
 * Nutanix AHV, or an unmanaged Hyper-V host. Otherwise it moves a one-shot activeAcc value from
 * the session into the page context, loads the stored prioritization data when the feature is
 * enabled, and renders the page. A POST with a valid form token saves the enabled flag and, when
 * enabled, the five priority VM lists and the wait durations per operation and priority. It then
 * redirects back to /vmprioritization for a fresh GET.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationOperations;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.pages.OmahaVMPrioritization;
import com.meldevo.m11.components.webserver.util.VMPriorityTreeHelper;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMPrioritization extends M11Servlet
{
    private static final long serialVersionUID = -239827659005532442L;

    private static final Logger logger = LogManager.getLogger(VMPrioritization.class);

    public VMPrioritization(ServiceManager sm)
    {
        super(sm);
    }

    @Override
    protected void doGet(PageContext dwc) throws ServletException, IOException
    {
        boolean isHyperV = services.getVirtualConfigurationManager().isHyperV();
        boolean isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
        boolean isESXiManagedorAHV = services.getVirtualConfigurationManager().isManagedESXiOrNutanixAHV();
        
        logger.debug("doGet() - start");
        
        // Example: ESXi/AHV false, Hyper-V true and managed false gives (false || false), so the
        // page is served; a non-Hyper-V host that is not managed ESXi or AHV gives true and a 404.
        if ((!isESXiManagedorAHV) && (isManagedHost || !isHyperV))
        {
            dwc.getResponse().sendError(404);
            return;
        }

        // activeAcc is put in the session by the previous POST and removed after being copied, so
        // only the first GET after a save sees it.
        Object activeAcc = dwc.getSession().getAttribute("activeAcc");
        if (activeAcc != null)
        {
            dwc.setValue("activeAcc", activeAcc);
            dwc.getSession().removeAttribute("activeAcc");
        }

        boolean isVMPrioritizationEnabled = (services.getVMPrioritizationUtils().isVMPrioritizationEnabled());
        dwc.setValue("VMPrioritizationEnabled", isVMPrioritizationEnabled);

        if (isVMPrioritizationEnabled)
        {
            // The configuration is read only when the context holds no VMPrioritizationData yet;
            // an existing value is left as is.
            if (((VMPrioritizationOperations) dwc.getValue("VMPrioritizationData")) == null)
                dwc.setValue("VMPrioritizationData", services.getVMPrioritizationUtils()
                        .readVMPrioritizationFromConfig(services.getVMPriorityTreeHelper().getInventoryList()));
        }

        setFormToken(dwc.getRequest());
        dwc.writeHTML(new OmahaVMPrioritization(services));
    }

    @Override
    protected void doPost(PageContext dwc) throws ServletException, IOException
    {
        if (verifyFormToken(dwc))
        {
            logger.debug("doPost() - start");
            // When resetVMPrioritization is posted, nothing is saved and only the redirect
            // happens.
            if (dwc.getPostQueryValue("resetVMPrioritization") == null)
                setVMPrioritization(dwc);

            dwc.getResponse().sendRedirect(dwc.getResponse().encodeRedirectURL("/vmprioritization"));
        }
    }

    private void setVMPrioritization(PageContext dwc)
    {
        logger.debug("setVMPrioritization");
        // Checkbox presence means enabled. When disabled, only the flag is saved, and the stored
        // lists and durations are left untouched.
        boolean isVMPrioritizationEnabled = (dwc.getPostQueryValue("VMPrioritizationEnabled") != null);
        services.getVMPrioritizationUtils().saveVMPrioritizationEnabledToConfig(isVMPrioritizationEnabled);
        if (isVMPrioritizationEnabled)
        {
            setVMPrioritizationLists(dwc);
            setVMPrioritizationDurations(dwc);
            dwc.getSession().setAttribute("activeAcc", dwc.getPostQueryValue("activeAcc"));
        }
    }

    private void setVMPrioritizationLists(PageContext dwc)
    {
        logger.debug("setVMPrioritizationLists");
        // The lists are saved one priority at a time, so an exception partway through leaves the
        // earlier priorities saved and the later ones unchanged. The exception is logged and
        // rethrown, which the method signature allows only for unchecked exceptions.
        try
        {
            VMPriorityTreeHelper helper = services.getVMPriorityTreeHelper();
            logger.debug("got Helper");
            // VMPriority.NONE gets no list here, though it does get a duration below.
            List<PrioritizedVM> HighList = helper.readPriorityVMListFromRequest(dwc, VMPriority.HIGH);
            services.getVMPrioritizationUtils().savePrioritizedVMListToConfig(VMPriority.HIGH, HighList);

            List<PrioritizedVM> MediumList = helper.readPriorityVMListFromRequest(dwc, VMPriority.MEDIUM);
            services.getVMPrioritizationUtils().savePrioritizedVMListToConfig(VMPriority.MEDIUM, MediumList);

            List<PrioritizedVM> LowList = helper.readPriorityVMListFromRequest(dwc, VMPriority.LOW);
            services.getVMPrioritizationUtils().savePrioritizedVMListToConfig(VMPriority.LOW, LowList);

            List<PrioritizedVM> Group1List = helper.readPriorityVMListFromRequest(dwc, VMPriority.GROUP_1);
            services.getVMPrioritizationUtils().savePrioritizedVMListToConfig(VMPriority.GROUP_1, Group1List);

            List<PrioritizedVM> Group2List = helper.readPriorityVMListFromRequest(dwc, VMPriority.GROUP_2);
            services.getVMPrioritizationUtils().savePrioritizedVMListToConfig(VMPriority.GROUP_2, Group2List);

}        catch (Exception e)
        {
            logger.debug("Exception", e);
            throw e;
        }
        logger.debug("setVMPrioritizationLists DONE");
    }

    private void setVMPrioritizationDurations(PageContext dwc)
    {
        logger.debug("setVMPrioritizationDurations");
        String TEXTBOX_PREFIX = "";
        String testwert = "";
        int actvlVmPriCounter = 0;

        List<VMOperations> actvlVmPriDurations = Arrays.asList(VMOperations.values());

		// Nutanix AHV uses only shutdown and startup durations; other hosts use every VMOperations
		// value.
		if (services.getVirtualConfigurationManager().isNutanixAHV())
		{
			actvlVmPriDurations = new ArrayList<VMOperations>();
			actvlVmPriDurations.add(VMOperations.SHUTDOWN);
			actvlVmPriDurations.add(VMOperations.STARTUP);
		}
		
        Iterator<VMOperations> DurationsIterator = actvlVmPriDurations.iterator();
        while (DurationsIterator.hasNext())
        {
            VMOperations operation = DurationsIterator.next();
            String s = operation.toString();
            VMPrioritizationDurations tempDurations = new VMPrioritizationDurations();
            for (VMPriority prio : VMPriority.values())
            {
                // If both enums keep the default toString, operation SHUTDOWN with priority HIGH
                // reads the posted field SHUTDOWNHIGH.
                TEXTBOX_PREFIX = s + prio.toString();
                int waittime = 0;
                try
                {
                    // A missing field (null) or non-numeric text throws NumberFormatException,
                    // which is logged and leaves 0; "30" gives 30, and negative numbers pass
                    // through.
                    waittime = Integer.valueOf(dwc.getPostQueryValue(TEXTBOX_PREFIX)).intValue();
                }
                catch (NumberFormatException nfe)
                {
					logger.error(nfe);
                }

                // Each priority fills its own slot in one VMPrioritizationDurations object per
                // operation.
                switch (prio)
                {
                    case HIGH:
                        tempDurations.setHighDuration(waittime);
                        break;
                    case MEDIUM:
                        tempDurations.setMediumDuration(waittime);
                        break;
                    case LOW:
                        tempDurations.setLowDuration(waittime);
                        break;
					case GROUP_1:
						tempDurations.setGroup1Duration(waittime);
						break;
					case GROUP_2:
						tempDurations.setGroup2Duration(waittime);
						break;
                    case NONE:
                        tempDurations.setUnPrioritizedDuration(waittime);
                        break;
                }
            }
            // Saved once per operation, after every priority, NONE included, has been filled.
            services.getVMPrioritizationUtils().saveVMPrioritizationDurationsToConfig(operation, tempDurations);
        }
    }
}
