/*
 * Builds the wizard page where the user picks an outlet group for each UPS agent address from a
 * drop-down list. setupForm reads the IP address attribute and the outlet group list attribute
 * from the page context and turns each into a vector. In "advanced" configuration mode it walks
 * the UPS setups stored in the session and groups one section per NMC address under each setup's
 * name. Otherwise it makes one section per IP address. createUPSOGSection builds each section and
 * its select list, using getOutletStateString for the state text. All visible texts come from
 * fields that setupLanguage fills.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.Select;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P09SOutletGroupSelectPage extends CfgWizardPage {

    private static final Logger logger = LogManager.getLogger(P09SOutletGroupSelectPage.class);
    /**
     * These are suffixes that go after getI11nPrefix() to form resource keys. For example, kMsg
     * gives "CfgWizard.P09SOGSelectPage.Message".
     */
    private static final String kMsg = ".Message";
    private static final String kOGLabel = ".OutletGroupLabel";
    private static final String kOGValidate = ".OutletGroupValidation";
    private static final String kNextButton = ".NextButton";
    private static final String OUTLET_ON = ".OutletOn";
    private static final String OUTLET_OFF = ".OutletOff";
    private static final String OUTLET_PENDING_OFF = ".OutletPendingOff";
    private static final String OUTLET_UNKNOWN = ".OutletUnknown";

    /**
     * Localized texts assigned only in setupLanguage. They are read while the form and the option
     * labels are built, and stay null until setupLanguage has run.
     */
    private String theOGValidate;
    private String theOGLabel;
    private String theMsg;
    private String outletOn;
    private String outletOff;
    private String outletPendingOff;
    private String outletUnknown;

    public P09SOutletGroupSelectPage(ServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected String getPageName() {
        return "SOGSelect";
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P09SOGSelectPage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.OUTLET_GROUP_REGISTRATION;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setupForm(Container container, PageContext pageContext) {
        Object attObj;

        // Remove the 'fixPage' that may have been placed here earlier.
        pageContext.getSession().removeAttribute("fixPage");

        // Add the page message
        Division msgDiv = new Division(new Text(theMsg));
        msgDiv.setCssClass("UpsOGMessage");
        container.add(msgDiv);

        // The IP address attribute may be a single address or a vector of addresses.
        attObj = pageContext.get(TCPIPCommunication.IpAddress.getObjectId());
        Vector<InetAddress> ipAddrList = null;
        InetAddress inetAddr = null;
        // A non-Vector value is wrapped into a one-element list. A null attribute leaves the
        // list empty.
        if (attObj instanceof Vector) {
            ipAddrList = (Vector<InetAddress>) attObj;
        } else {
            ipAddrList = new Vector<InetAddress>();
            // Any value that is not a Vector must be an InetAddress or null here. A value of
            // another type makes this cast throw ClassCastException.
            inetAddr = (InetAddress) attObj;
            if (inetAddr != null) {
                ipAddrList.add(inetAddr);
            }
        }


        Object oglObj = pageContext.get(TCPIPCommunication.OutletGroupList.getObjectId());
        // Convert the outlet group list into a vector of outlet group lists.
        Vector<Vector<OutletGroup>> outletGrpVector = new Vector<Vector<OutletGroup>>();
        // Two shapes are accepted, and only the first element decides which. If the first element
        // is itself a vector, the value is used as a list of lists as it is. A flat vector of
        // OutletGroup is wrapped as the single inner list. A null, empty or non-Vector value
        // leaves the outer vector empty, so no section can be displayed.
        if ((oglObj instanceof Vector<?>) && !((Vector<?>)oglObj).isEmpty()){
            Vector<?> val = (Vector<?>)oglObj;
            if( val.get(0) instanceof Vector<?>) {
                outletGrpVector = (Vector<Vector<OutletGroup>>)oglObj;
            } else if (oglObj != null) {
                outletGrpVector.add((Vector<OutletGroup>)oglObj);
            }
        }


        // cnt numbers the sections from 1 and goes up only when a section is actually produced.
        // The IDs UpsEntry1, UpsEntry2 and so on therefore stay contiguous even when some
        // addresses have no outlet group.
        int cnt = 1;
        Division divElement;
        // In advanced mode the sections come from each UPS setup's NMC address list in the
        // session, and ipAddrList built above is not used.
        if("advanced".equals(services.getVirtualConfigurationManager().getUPSConfigMode()) ) {

            Map <Long,  UPSSetup> upsSetupsMap = (Map<Long,  UPSSetup>)
            pageContext.getSession().getAttribute(AJAXSUpsGroupConnectStatus.NMC_REGISTER_GROUPS);

            // Without the session map, no sections are added in advanced mode. Only the message,
            // the button changes and the wait dialog remain.
            if(upsSetupsMap!=null) {
                HTMLTagWithClassStyle div = new HTMLTagWithClassStyle();
                div.setTag("div");
                div.setId("UpsGroupsContainer");
                // cnt carries on across setups, so section IDs are unique across the whole
                // UpsGroupsContainer and not just within one setup.
                for(UPSSetup upsSetup : upsSetupsMap.values()) {
                    List<String> nmcList=upsSetup.getNMCList();
                    List<Division> sectionList=new ArrayList<Division>();
                    for(String nmcIp:nmcList) {
                        divElement = createUPSOGSection(outletGrpVector, nmcIp, cnt);
                        if (divElement != null) {
                            sectionList.add(divElement);
                            cnt++;
                        }
                    }
                    // A setup heading is emitted only when at least one of its NMC addresses
                    // produced a section. A setup with no matching outlet groups is left out
                    // entirely, heading included.
                    if(sectionList.size()>0) {
                        String groupName = upsSetup.getNameEsc();
                        HTMLTagWithClassStyle divUPS = new HTMLTagWithClassStyle();
                        divUPS.setTag("div");
                        divUPS.add(new Text(groupName));
                        divUPS.setCssClass("UPSGroup ui-state-default ui-corner-all");
                        div.add(divUPS);
                        for(Division sectionDiv : sectionList) {
                            div.add(sectionDiv);
                        }
                    }
                }
                container.add(div);
            }

        }  else {
            // Create a section for each active UPS Agent.
            for (InetAddress inetAddr2 : ipAddrList) {
                // The textual host address is what createUPSOGSection compares with equals against
                // OutletGroup.getIpAddress. The two strings must match exactly for any option to
                // appear.
                divElement = createUPSOGSection(outletGrpVector,inetAddr2.getHostAddress(), cnt);
                if (divElement != null) {
                    container.add(divElement);
                    cnt++;
                }
            }
        }

        // Previous stays enabled only when the virtual configuration manager's host check returns
        // true. Cancel is disabled in every case.
        if (!services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV()) {
            // Disable the "Previous" button
            prevBtn.setDisable(true);
        }

        // Disable the "Cancel" button.
        cancelBtn.setDisable(true);

        thePage.add(createWaitDialog());
    }

    /**
     * Create the section for an individual UPS agent for the outlet group select page.
     * @param outletGroupLists A vector containing the lists of outlet groups.
     * @param upsIpAddr The IP address to be associated with the outlet group.
     * @param cnt An integer that will be embedded in the HTML for generating unique ID tags. The caller
     *   increments this value each time a section is created.
     * @return The section, or null if no outlet group belongs to the given IP address.
     */
    protected Division createUPSOGSection(
            Vector<Vector<OutletGroup>> outletGroupLists,
            String upsIpAddr,
            int cnt) {

        boolean displayable = false;
        // The select's name embeds the raw address string rather than cnt. That ties the submitted
        // choice to an address, while the div IDs use the counter.
        Select oglSelect = new Select("UpsEntryOGs_combo_" + upsIpAddr);
        // The empty first option is what a browser shows when no outlet group option is marked
        // selected.
        oglSelect.add(new Option(""));
        Iterator<Vector<OutletGroup>> oglVectorIter = outletGroupLists.iterator();
        while (oglVectorIter.hasNext()) {
            Vector<OutletGroup> outletGroupList = oglVectorIter.next();
            Iterator<OutletGroup> iter = outletGroupList.iterator();
            while (iter.hasNext()) {
                OutletGroup outletGroup = iter.next();
                String ipAddr = outletGroup.getIpAddress();
                // Every inner list is scanned in full. Matching groups from several lists all land
                // in the same select.
                if (upsIpAddr.equals(ipAddr)) {
                    Integer ogNumber = outletGroup.getGroupNumber();
                    String label = outletGroup.getName();
                    // An unnamed group falls back to its number. For example, group 2 with state 1
                    // is labelled "2: " followed by the localized "on" text.
                    if (label.isEmpty()) label = Integer.toString(ogNumber);
                    label += ": ";
                    label += getOutletStateString(outletGroup.getState());
                    Option option =
                        new Option(Integer.toString(ogNumber), label);
                    // Preselection copies each group's own isSelected flag.
                    option.setSelected(outletGroup.isSelected());
                    oglSelect.add(option);
                    displayable = true;
                }
            }
        }
        Division divElement = null;
        // The result nests as UpsEntry{cnt} holding the address div and UpsEntryOGs{cnt}, which in
        // turn holds the label, the select and the validation text. divElement is reassigned to
        // the outer container, so the outer container is what is returned.
        if (displayable) {
            Division divContainer = new Division();
            divContainer.setCssClass("UpsEntry_ok");
            divContainer.setId("UpsEntry" + cnt);

            Division divIpAddr = new Division(new Text(upsIpAddr));
            divIpAddr.setCssClass("UpsEntryIp");
            divIpAddr.setId("UpsEntryIp" + cnt);
            divContainer.add(divIpAddr);

            divElement = new Division();
            divElement.setCssClass("UpsEntryOGs");
            divElement.setId("UpsEntryOGs" + cnt);
            Division tmp = new Division(new Text(theOGLabel));
            divElement.add(tmp);
            divElement.add(oglSelect);

            tmp = new Division(new Text(theOGValidate));
            tmp.setCssClass("CfgWizardInputValidation");
            tmp.setId("UpsEntryOGs_validation" + cnt);
            divElement.add(tmp);
            divContainer.add(divElement);
            divElement = divContainer;
        }
        return divElement;
    }

    @Override
    protected void setupLanguage(Locale locale) {
        // theNextText is assigned after super.setupLanguage, so this page's Next label wins over
        // anything the base class sets for it.
        super.setupLanguage(locale);
        ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        theMsg = Utils.getResourceString(rb, getI11nPrefix() + kMsg);
        theOGLabel = Utils.getResourceString(rb, getI11nPrefix() + kOGLabel);
        theOGValidate = Utils.getResourceString(rb, getI11nPrefix() + kOGValidate);
        outletOff = Utils.getResourceString(rb, getI11nPrefix() + OUTLET_OFF);
        outletOn = Utils.getResourceString(rb, getI11nPrefix() + OUTLET_ON);
        outletPendingOff = Utils.getResourceString(rb, getI11nPrefix() + OUTLET_PENDING_OFF);
        outletUnknown = Utils.getResourceString(rb, getI11nPrefix() + OUTLET_UNKNOWN);
        theNextText = Utils.getResourceString(rb, getI11nPrefix() + kNextButton);
    }

    /**
     * @param outletState the outlet state value.
     * @return The associated localized outlet state text.
     */
    private String getOutletStateString(Integer outletState) {
        // Null, and any code other than 0, 1 or 3, maps to the unknown text. For example, state 2
        // shows outletUnknown.
        String result = outletUnknown;
        if (outletState != null) {
            switch (outletState) {
            case 0:
                result = outletOff;
                break;
            case 1:
                result = outletOn;
                break;
            case 3:
                result = outletPendingOff;
                break;
            default:
                result = outletUnknown;
                break;
            }
        }
        return result;
    }
}
