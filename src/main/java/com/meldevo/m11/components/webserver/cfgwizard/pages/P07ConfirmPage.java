/*
 * Builds a read-only summary of the wizard's choices from session attributes before they are
 * applied. It shows the user, masked secrets, the address to register, the UPS configuration, the
 * UPS address list, the protocol and the port. Each row goes through getDiv, which wraps a label
 * and one or more values in divisions whose IDs come from the row name. Session strings are
 * escaped with escapeHtml4 before display. setupLanguage loads all labels and also replaces the
 * inherited theNextText with the page's ".Apply" string.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.layout.Break;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class P07ConfirmPage extends CfgWizardPage {

    private static final String kUserLabel = ".UserLabel"; //$NON-NLS-1$

    private String theUserLabel;

    private static final String kPassLabel = ".PassLabel"; //$NON-NLS-1$

    private String thePassLabel;

    private static final String kRegisterIpLabel = ".RegisterIpLabel"; //$NON-NLS-1$

    private String theRegisterIpLabel;

    private static final String kUpsConfigLabel = ".UpsConfigLabel"; //$NON-NLS-1$

    private String theUpsConfigLabel;

    private static final String kUpsIpLabel = ".UpsIpLabel"; //$NON-NLS-1$

    private String theUpsIpLabel;

    private static final String kPortLabel = ".PortLabel"; //$NON-NLS-1$

    private String thePortLabel;

    private static final String kProtocolLabel = ".ProtocolLabel"; //$NON-NLS-1$

    private String theProtocolLabel;

    private static final String kAuthPhraseLabel = ".AuthPhraseLabel";

    private String theAuthPhraseLabel;

    /**
     * The password and the auth phrase are both shown as this fixed mask, whatever their stored
     * length or content.
     */
    private static final String PASSWORD_MASK = "*****";

    private static final String kSingleLabel = ".Single"; //$NON-NLS-1$

    private String theSingleLabel;

    private static final String kRedundantLabel = ".Redundant"; //$NON-NLS-1$

    private String theRedundantLabel;

    private static final String kParallelLabel = ".Parallel"; //$NON-NLS-1$

    private String theParallelLabel;

    private static final String kAdvancedShutdownLabel = ".AdvancedShutdown"; //$NON-NLS-1$

    private String theAdvancedShutdownLabel;

    private static final String kApply = ".Apply";

    /**
     * Constructor.
     * 
     * @param theServMgr
     */
    public P07ConfirmPage(final ServiceManager theServMgr) {
        super(theServMgr);
    }

    @Override
    protected String getPageName() {
        return "Confirm";
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P07ConfirmPage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.NETWORK_MANAGEMENT_CARD_CONNECTION;
    }

    @Override
    protected void setupForm(final Container container, final PageContext context) {
        final Object userObj = context.getSession().getAttribute(Setting.User.toString());
        container.add(getDiv("User", new Text(theUserLabel), new Text(escapeHtml4((String) userObj))));

        final Object passObj = context.getSession().getAttribute(Setting.Pass.toString());
        container.add(getDiv("Password", new Text(thePassLabel), new Text(PASSWORD_MASK)));

        final Object authPhraseObj = context.getSession().getAttribute(Setting.AuthPhrase.toString());
        container.add(getDiv("AuthPhrase", new Text(theAuthPhraseLabel), new Text(PASSWORD_MASK)));

        container.add(new Break());

        // Starts from the address chosen on the IP selection page. The IPv6 block below may
        // replace it.
        Object registerIpObj = context.getSession().getAttribute(Setting.RegisterIp.toString());

        final Object ipv4or6 = context.getSession().getAttribute(Setting.UpsNetworkConfig.toString());
        // The check compares string forms, so both Integer 2 and String "2" match. Any other
        // value, or null, keeps the selected address.
        if (ipv4or6 != null && ipv4or6.toString().equals(Integer.toString(2))) {
            final Object ipv6Type = context.getSession().getAttribute(Setting.IPv6NetworkConfiguration.toString());
            if (ipv6Type != null) {
                // With IPv6 type "2" the MulticastAddress setting is used, and with "1" the
                // UnicastAddress setting is used. An override applies only when the value is
                // non-blank after trim, so "   " keeps the selected address. Any other type keeps
                // it as well.
                if (ipv6Type.toString().equals(Integer.toString(2))) {
                    // Multicast
                    final Object multicast = context.getSession().getAttribute(Setting.MulticastAddress.toString());
                    if (multicast != null && !multicast.toString().trim().isEmpty()) {
                        registerIpObj = multicast.toString();
                    }
                } else if (ipv6Type.toString().equals(Integer.toString(1))) {
                    // Unicast
                    final Object unicast = context.getSession().getAttribute(Setting.UnicastAddress.toString());
                    if (unicast != null && !unicast.toString().trim().isEmpty()) {
                        registerIpObj = unicast.toString();
                    }
                }
            }
        }

        // The row appears only when the value is a String. A null or non-String attribute omits
        // the register IP row entirely.
        if (registerIpObj instanceof String) {
            container.add(getDiv("RegisterIp", new Text(theRegisterIpLabel),
                    new Text(escapeHtml4((String) registerIpObj))));
        }
        container.add(new Break());

        // The UpsConfig attribute must be present here, because equals is called on it directly.
        String theUpsConfigConfirm = (String) context.getSession().getAttribute(Setting.UpsConfig.toString());

        boolean isAdvancedShutdown = false;

        // Codes "1", "2", "3" and "5" are swapped for their localized labels. Any other code is
        // displayed as the raw string, so "4" shows as "4".
        if (theUpsConfigConfirm.equals("1")) {
            theUpsConfigConfirm = theSingleLabel;
        } else if (theUpsConfigConfirm.equals("2")) {
            theUpsConfigConfirm = theRedundantLabel;
        } else if (theUpsConfigConfirm.equals("3")) {
            theUpsConfigConfirm = theParallelLabel;
        } else if (theUpsConfigConfirm.equals("5")) {
            theUpsConfigConfirm = theAdvancedShutdownLabel;
            isAdvancedShutdown = true;
        }

        container.add(getDiv("UPSConfig", new Text(theUpsConfigLabel), new Text(theUpsConfigConfirm)));
        container.add(new Break());

        final Object ipAddressesObj = context.getSession().getAttribute("ipAddresses");
        final Vector<HTML> ipAddresses = new Vector<>();

        // In advanced shutdown mode each UPSSetup adds its name, followed by one indented entry
        // per NMC address. For example, two setups with one NMC each produce four entries. In
        // other modes the "ipAddresses" array supplies one entry per address.
        if (isAdvancedShutdown) {
            final List<UPSSetup> upsSetups = (List<UPSSetup>) context.getSession().getAttribute("advSettings");
            // If the "advSettings" list is missing, the address row still appears but has no
            // values.
            if (upsSetups != null) {
                for (final UPSSetup setup : upsSetups) {
                    ipAddresses.add(new Division(new Text(setup.getNameEsc())));

                    for (final String nmc : setup.getNMCList()) {
                        final Division ipDiv = new Division(new Text(escapeHtml4(nmc)));
                        ipDiv.setCssClass("indentedip");
                        ipAddresses.add(ipDiv);
                    }
                }
            }
        } else {
            // Anything other than a String[] in "ipAddresses" leaves the address row empty.
            if (ipAddressesObj instanceof String[]) {
                for (final String ip : (String[]) ipAddressesObj) {
                    ipAddresses.add(new Division(new Text(escapeHtml4(ip))));
                }
            }
        }

        // This row is always added, even when ipAddresses is empty.
        container.add(getDiv("UPSIp", new Text(theUpsIpLabel), ipAddresses));

        final Object protocolObj = context.getSession().getAttribute(Setting.Protocol.toString());
        // The protocol and port attributes are cast to String, so they must be stored as Strings.
        container.add(getDiv("NMCProtocol", new Text(theProtocolLabel), new Text(escapeHtml4((String) protocolObj))));

        final Object portObj = context.getSession().getAttribute(Setting.Port.toString());
        container.add(getDiv("NMC_Port", new Text(thePortLabel), new Text(escapeHtml4((String) portObj))));

        thePage.add(createWaitDialog());
    }

    /**
     * The single-value form wraps the value in a one-element vector and delegates, so both forms
     * produce the same structure and IDs.
     */
    private Division getDiv(final String name, final HTML label, final HTML value) {
        final Vector<HTML> values = new Vector<>();
        values.add(value);
        return getDiv(name, label, values);
    }

    /**
     * The outer division gets the row name as its ID, and its children get name+"Label" and
     * name+"Value". Each Division value is given name+"Value_"+i, counting from 1, and any ID it
     * already had is overwritten. The counter also advances past non-Division values. For example,
     * "UPSIp" with three Division entries yields UPSIpValue_1 through UPSIpValue_3, and a Text
     * value in first place makes a following Division UPSIpValue_2.
     */
    private Division getDiv(final String name, final HTML label, final Vector<HTML> values) {
        final Division returnDiv = new Division();
        final Division labelDiv = new Division();
        final Division valueDiv = new Division();

        returnDiv.setCssClass("CfgWizardConfirm");
        returnDiv.setId(name);

        labelDiv.setCssClass("CfgWizardConfirmLabel");
        labelDiv.setId(name + "Label");

        valueDiv.setCssClass("CfgWizardConfirmValue");
        valueDiv.setId(name + "Value");

        labelDiv.add(label);
        int i = 1;

        for (final HTML val : values) {
            if (val instanceof Division) {
                ((Division) val).setId(name + "Value_" + i);
            }

            valueDiv.add(val);
            i++;
        }

        returnDiv.add(labelDiv);
        returnDiv.add(valueDiv);
        return returnDiv;
    }

    @Override
    protected void setupLanguage(final Locale locale) {
        super.setupLanguage(locale);
        final ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        theUserLabel = Utils.getResourceString(rb, getI11nPrefix() + kUserLabel);
        thePassLabel = Utils.getResourceString(rb, getI11nPrefix() + kPassLabel);
        theAuthPhraseLabel = Utils.getResourceString(rb, getI11nPrefix() + kAuthPhraseLabel);
        theRegisterIpLabel = Utils.getResourceString(rb, getI11nPrefix() + kRegisterIpLabel);
        theUpsConfigLabel = Utils.getResourceString(rb, getI11nPrefix() + kUpsConfigLabel);
        theUpsIpLabel = Utils.getResourceString(rb, getI11nPrefix() + kUpsIpLabel);
        thePortLabel = Utils.getResourceString(rb, getI11nPrefix() + kPortLabel);
        theProtocolLabel = Utils.getResourceString(rb, getI11nPrefix() + kProtocolLabel);

        theSingleLabel = Utils.getResourceString(rb, getI11nPrefix() + kSingleLabel);
        theRedundantLabel = Utils.getResourceString(rb, getI11nPrefix() + kRedundantLabel);
        theParallelLabel = Utils.getResourceString(rb, getI11nPrefix() + kParallelLabel);
        theAdvancedShutdownLabel = Utils.getResourceString(rb, getI11nPrefix() + kAdvancedShutdownLabel);

        // The inherited theNextText is replaced with the ".Apply" string for this page.
        theNextText = Utils.getResourceString(rb, getI11nPrefix() + kApply);

    }
}
