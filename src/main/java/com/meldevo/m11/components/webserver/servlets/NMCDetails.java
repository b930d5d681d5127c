/*
 * Shows and updates the details of one NMC, identified by its IP address. A GET takes the IP from
 * the request or, failing that, from the session, and stores it back in the session. It loads the
 * NMC through Utils.getNMC, issues a form token and, depending on advanced shutdown mode and host
 * mapping, adds the outlet group list to the page context before writing OmahaNMCDetailsPage. A
 * POST needs a valid form token; it then registers every posted outlet group and redirects to
 * /upsconfig. The session attribute PARAM_NMC_IP carries the IP between requests.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.pages.OmahaNMCDetailsPage;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NMCDetails extends M11Servlet {
  private static final Logger logger = LogManager.getLogger(NMCDetails.class);

  /**
   * The Post request parameter for the NMC IP address.
   */
  public static final String PARAM_NMC_IP = "nmcip";
  /**
   * The POST param for the outlet.
   */
  public static final String PARAM_OUTLET = "outlet";
  /**
   * Value for checking if vcenter is managed or not loaded
   */
  public static final String VALUE_VCENTER_MANAGED = "is_vcenter_managed";
  /**
   * Value for checking if cluster mode is enabled
   */
  public static final String VALUE_CLUSTER_MODE = "is_cluster_mode";
  /**
   * Constant used a key for storing the NMCData in subsequent loads.
   */
  public static final String VALUE_NMC_DATA = "nmc_data";
  public static final String OUTLET_REG_ERROR = "OutletRegistrationError";
  public static final String NMC_GROUP_NAME = "NMCGroupName";

  public NMCDetails(ServiceManager sm) {
    super(sm);
  }

  /**
   * Copies the NMC's outlet groups into a new ArrayList and returns them in a one-entry map keyed
   * by the given IP, the shape the page reads under "OutletGroupList".
   */
  private Map<String,ArrayList<OutletGroup>> getOutletGroups(NMC nmc,String NMC_IP) {
      Map<String, ArrayList<OutletGroup>> map = new HashMap<String, ArrayList<OutletGroup>>();
      ArrayList<OutletGroup> list = new ArrayList<OutletGroup>(nmc.getOutletGroups());
    
      map.put(NMC_IP, list);

      return map;
      
  }
  
  @Override
  protected void doGet(PageContext ctx) throws ServletException, IOException {
    HttpSession session = ctx.getSession();
    String ip = ctx.getPostQueryValue(PARAM_NMC_IP);
    if (ip == null) {
      ip = (String) session.getAttribute(PARAM_NMC_IP);
    }
    // Saving the IP in the session lets a later GET without the parameter reopen the same NMC.
    if (ip != null) {
      session.setAttribute(PARAM_NMC_IP, ip);
      NMC theCurrentNMC = Utils.getNMC(ctx, ip, true);
      if (theCurrentNMC != null) {
        setFormToken(ctx.getRequest());
        boolean isAdvancedShutdownMode = services.getAdvancedSetupHelper().isAdvancedShutdownMode();
        // In advanced shutdown mode the page also gets the NMC's group name. For a managed host or
        // Nutanix AHV with a single UPS setup, outlet groups are listed only when no setup holding
        // this NMC has hosts mapped. In every other case they are listed whenever the NMC has any.
        if(isAdvancedShutdownMode) {
          String groupName = "";
          final List<UPSSetup> allUpsSetups = services.getAdvancedSetupHelper().readUPSSetupsFromConfig();
          groupName = services.getAdvancedSetupHelper().getNMCGroup(ip, allUpsSetups);
          ctx.setValue(NMC_GROUP_NAME, groupName);
          if (services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV()
              && services.getAdvancedSetupHelper().getSingleUPSSetupSetting()) {
            if (!hasHostsMapped(allUpsSetups, theCurrentNMC.getIPAddress())
                && theCurrentNMC.hasOutletGroups()) {
              ctx.setValue("OutletGroupList",getOutletGroups(theCurrentNMC,ip));
            }
          } else if(theCurrentNMC.hasOutletGroups() ) {
            ctx.setValue("OutletGroupList",getOutletGroups(theCurrentNMC,ip));
          }
          
        } else if(theCurrentNMC.hasOutletGroups() ) {
          ctx.setValue("OutletGroupList",getOutletGroups(theCurrentNMC,ip));
        }
        
        
        session.setAttribute(VALUE_NMC_DATA, theCurrentNMC);

        ctx.writeHTML(new OmahaNMCDetailsPage(services));
      } else {
        ctx.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "NMC was not found!");
      }
    } else {
      ctx.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "NMC was not found!");
    }
  }

  /**
   * The POST version for using the results from the POST method.
   * 
   * @param ctx the page context
   */
  @Override
  protected void doPost(PageContext ctx) throws ServletException, IOException {
    String ip = null;
    // On a failed token, verifyFormToken has already logged the user out and redirected to /login,
    // so this method does nothing more.
    if (verifyFormToken(ctx)) {
      ip = ctx.getPostQueryValue(PARAM_NMC_IP);
      if (ip == null) {
        logger.error("NMC IP Address is missing in post data");
      } else {

        setOutletGroups(ctx);
      }
      HttpSession session = ctx.getSession();
      // With a null ip, the servlet API treats setAttribute as removal, so a POST without an IP
      // clears the remembered NMC.
      session.setAttribute(PARAM_NMC_IP, ip);
      // return to the UPS configuration page
      ctx.getResponse().sendRedirect(ctx.getResponse().encodeRedirectURL("/upsconfig"));
    }
  }

  /**
   * Registers the outlet groups posted in the form.
   * 
   * @param ctx the page context.
   */
  private void setOutletGroups(PageContext ctx) {
    // Each parameter named "GroupFor<name>" becomes one OutletGroup, with <name> as its group name
    // and its first value parsed as the outlet number. For example, GroupForRack1=3 gives outlet 3
    // in group "Rack1". A non-numeric value throws NumberFormatException, and extra values are
    // only logged.
    Set<Map.Entry<String, String[]>> entries = ctx.getPostQueryValues().entrySet();
    List<OutletGroup> outletGroupList = new ArrayList<>();
    for (Map.Entry<String, String[]> entry : entries) {
      String key = entry.getKey();
      String[] valueList;
      valueList = entry.getValue();
      if (key.startsWith("GroupFor")) {
        String sGroup = new String(key.substring("GroupFor".length()));
        Integer outlet = Integer.valueOf(valueList[0]);
        outletGroupList.add(new OutletGroup(outlet, null, null, sGroup, false));
        if (valueList.length > 1) {
          logger.error("Only one outlet group per IP is allowed");
        }
      }
    }
    int i = 0;
    for (OutletGroup outletGroup : outletGroupList) {
      // A failed ctx.set stores the group's IP address under OUTLET_REG_ERROR, so after several
      // failures only the last one is visible to the page.
      if (!ctx.set(TCPIPCommunication.OutletGroup.getObjectId(), outletGroup)) {
        ctx.setValue(OUTLET_REG_ERROR, outletGroup.getIpAddress());
      }
    }
  }
  
  /**
   * Only the first setup that contains the NMC decides the result: true if that setup has hosts,
   * false if not, with later setups ignored. If no setup contains the NMC, the result is false.
   */
  private boolean hasHostsMapped(List<UPSSetup> currentUpsSetup, String ip) {
  for (UPSSetup setup : currentUpsSetup) {
    if (setup.containsNMC(ip)) {
      if (!setup.getHosts().isEmpty()) {
        return true;
      }
      else {
        return false;
      }
    }
  }
  return false;
}
}
