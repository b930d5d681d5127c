/*
 * Checks which network management cards can be reached, stores the result in the session under
 * check_security_details and then renders the check page. getCommunicationResult starts a
 * connection through two context sets and reads the connection log status. That status is either a
 * single Integer or a Map from address to Integer code. In standard mode, checkNMCDetails turns
 * the status into a list of IP address strings; in advanced shutdown mode, checkNMCDetailsByGroups
 * turns it into UPSSetup groups built from the configured setups. Only code 6 counts as reached,
 * and the "combo" key is never taken as an entry.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.pages.OmahaCheckNMCDetails;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * CheckNMCDetails is servlet for servicing the NMC details check POST request.
 * It stores the list of NMC's that were reached successfully in the session
 * and writes the result page.
 * </p>
 */
public class CheckNMCDetails extends AJAXServlet
{
    private static final long serialVersionUID = 7833612886888697904L;
    private static final Logger logger = LogManager.getLogger(CheckNMCDetails.class);

    /**
     * <p>
     * Initializes the servlet.
     * </p>
     * 
     * @param services
     *            access services manager
     */
    public CheckNMCDetails(ServiceManager services)
    {
        super(services);
    }

    /**
     * GET is not supported; the check runs only on POST.
     */
    @Override
    protected void doGet(PageContext context) throws ServletException, IOException
    {
        sendNotImplemented(context);
    }

    @Override
    protected void doPost(PageContext context) throws ServletException, IOException
    {
        // The session attribute holds a List of String addresses in standard mode and a List of
        // UPSSetup in advanced mode, so code that reads it must expect either shape.
        List<?> details = null;
        if (!services.getAdvancedSetupHelper().isAdvancedShutdownMode())
        {            
            details = checkNMCDetails(context);
            context.getSession().setAttribute("check_security_details", details);
        }
        else
        {
            details = checkNMCDetailsByGroups(context);            
            context.getSession().setAttribute("check_security_details", details);
        }
        context.writeHTML(new OmahaCheckNMCDetails(services));
    }
    
    private List<UPSSetup> checkNMCDetailsByGroups (PageContext context)
    {
        Object currStatus = getCommunicationResult(context);
        
        // The configured setups are used to look up each address's group, and the whole list is
        // returned as it is when the overall code is 6.
        List<UPSSetup> pair = services.getAdvancedSetupHelper().readUPSSetupsFromConfig();
        List<UPSSetup> groupstatus                              = new ArrayList<>();
        
        // Any other Integer, including the 0 put in place of a missing status, yields an empty
        // list.
        if (currStatus instanceof Integer)
        {
            if (((Integer) currStatus).intValue() == 6)  // 6 - success fully stored
            {
                groupstatus = pair;
            }
        }
        else if (currStatus instanceof Map<?, ?>)
        {
                UPSSetup        ups             = null;
                int             broke           = 0;
                int             index           = 0;
                String          groupName       = null;
                String          nic             = null;
                @SuppressWarnings("unchecked")
                Map <String,Integer> status = (Map<String, Integer>) currStatus;
                for (Map.Entry<?, ?> entry: status.entrySet())
                {
                    if ((((Integer) entry.getValue()).intValue() == 6) && (!((String) entry.getKey()).equals("combo")))
                    {
                        nic = (String) entry.getKey();
                        groupName = services.getAdvancedSetupHelper().getNMCGroup(nic, pair);
                        broke = 0;
                        index = 0;
                        ups = null;                        
                        for (UPSSetup group : groupstatus)
                        {
                            if (groupName != null && groupName.equals(group.getName()))
                            {
                                ups = group;
                                ups.addNMC(nic);
                                broke = 1;
                                break;
                            }
                            index++;
                        }
                        
                        // No group with this name exists yet, so a new UPSSetup is appended. A
                        // null group name also ends here, which gives each such address its own
                        // entry with no name.
                        if (broke == 0 || index >= groupstatus.size() || ups == null)
                        {
                            ups = new UPSSetup();                            
                            ups.setName(groupName);
                            ups.addNMC(nic);                            
                            groupstatus.add(ups);
                        }
                        else
                        {
                            // Writes the group back at the position where it was found; it is the
                            // same object that is already in the list.
                            groupstatus.set(index, ups);
                        }        
                        
                    }
                }            
        }
        return groupstatus;
    }

    /**
     * Sets CommunicationConnectLog and then CommunicationConnect to 1, and reads
     * CommunicationConnectLogStatus only after both sets. A null status becomes Integer 0, so
     * callers always get a non-null value, and 0 matches no success case.
     */
    private Object getCommunicationResult (PageContext context)
    {
        Object currStatus = null;
        
        context.set(Communication.CommunicationConnectLog.getObjectId(), Integer.valueOf(1));
        context.set(Communication.CommunicationConnect.getObjectId(), Integer.valueOf(1));

        currStatus = context.get(Communication.CommunicationConnectLogStatus.getObjectId());
        
        if (currStatus == null)
        	currStatus = Integer.valueOf(0);
        
        return currStatus;
    }
    
    /**
     * Returns the reached addresses, or an empty list when none succeeded or the status has
     * neither expected type.
     */
    private List<String> checkNMCDetails(PageContext context)
    {
        Object currStatus = getCommunicationResult(context);
        
        // Nics which have the security. (key == val == nic address)
        List<String> validNics              = null;
        
        validNics = new ArrayList<String>();

        if (currStatus instanceof Integer)
        {
            // On overall success, every address comes from Utils.getNMCList instead of from the
            // status.
            if (((Integer) currStatus).intValue() == 6)  // 6 - success fully stored
            {
                List<NMC> nmcs = Utils.getNMCList(context, false, false);
                for (NMC nmc : nmcs)
                {
                    validNics.add(nmc.getIPAddress());
                }
            }
        }
        else if (currStatus instanceof Map<?, ?>)
        {
            @SuppressWarnings("unchecked")
            Map <String,Integer> status = (Map<String, Integer>) currStatus;
                // Adds each map key with code 6, except "combo", to the result.
                for (Map.Entry<?, ?> entry: status.entrySet())
                {
                    if ((((Integer) entry.getValue()).intValue() == 6) && (!((String) entry.getKey()).equals("combo")))
                    {
                        validNics.add((String)entry.getKey());
                    }
                }
            }
        
        return validNics;
    }
}
