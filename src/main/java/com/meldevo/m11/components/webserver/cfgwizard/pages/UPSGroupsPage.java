package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Label;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fill in and create the HTML elements for the UPS groups page.
 * We collect the HTTP/HTTPS choice, the port value and the UPS IP addresses
 * or UPS groups, depending on the UPS configuration.
 */
public class UPSGroupsPage extends CfgWizardPage
{
	// Fetch the logger for this class.
	private static final Logger logger = LogManager.getLogger(UPSGroupsPage.class);

	private static final String kProtocolLabel = "CfgWizard.P05UpsDetailsPage.ProtocolLabel";
	private static final String kProtocolTooltip = "CfgWizard.P05UpsDetailsPage.ProtocolNote";
	private static final String kPortLabel = "CfgWizard.P05UpsDetailsPage.PortLabel";
	private static final String kInvalidPort = "CfgWizard.P05UpsDetailsPage.PortValidationNote";
	private static final String kUPSGroupsHeader = "AdvancedShutdown.UPSGroupsHeader";
	private static final String kAddGroupButton = "AdvancedShutdown.AddGroupButton";
	private static final String kUPSGroupDialogTitle = "AdvancedShutdown.UPSGroupDialogTitle";
	private static final String kNoUPSGroupConfigured = "AdvancedShutdown.NoUPSGroupConfigured";
	private static final String kSingleUPSRadioLabel = "AdvancedShutdown.SingleUPSRadioLabel";
	private static final String kUPSGroupRadioLabel = "AdvancedShutdown.UPSGroupRadioLabel";
	private static final String kUPSGroupNameLabel = "AdvancedShutdown.UPSGroupNameLabel";
	private static final String kUPSGroupNameInUse = "AdvancedShutdown.UPSGroupNameInUse";
	private static final String kUPSGroupNameUSASCII = "AdvancedShutdown.UPSGroupNameUSASCII";
	private static final String kIPDialogTitle = "AdvancedShutdown.IPDialogTitle";
	private static final String kInvalidIPAddress = "AdvancedShutdown.IpValidation";
	private static final String kNoIPConfigured = "AdvancedShutdown.NoIPConfigured";
	private static final String kMinIPRequired = "AdvancedShutdown.MinIPConfigured";
	private static final String kAddIPButton = "AdvancedShutdown.AddIPButton";
	private static final String kIPHeader = "AdvancedShutdown.IPHeader";
	private static final String kIPLabel = "AdvancedShutdown.IPLabel";
	private static final String kIPInUse = "AdvancedShutdown.IPInUse";
	private static final String kRequiredField = "PCNS.RequiredField";
	private static final String kOKButton = "PCNS.OKButton";
	private static final String kCancelButton = "PCNS.CancelButton";
	private static final String kCloseButton = "PCNS.CloseButton";
	private static final String kGroupDeleteTitle = "PCNS.GroupDeleteTitle";
	private static final String kGroupDelete = "PCNS.GroupDelete";
	private static final String kYesButton = "PCNS.YesButton";
	private static final String kNoButton = "PCNS.NoButton";

	// i18n Text elements helpful for this page.
	private String theProtocolLabelText;
	private String theProtocolTooltipText;
	private String thePortLabelText;
	private String theInvalidPortText;
	private String theUPSGroupsHeaderText;
	private String theAddGroupButtonText;
	private String theNoUPSGroupConfiguredText;
	private String theUPSGroupDialogTitleText;
	private String theSingleUPSRadioLabelText;
	private String theUPSGroupRadioLabelText;
	private String theUPSGroupNameLabelText;
	private String theUPSGroupNameInUseText;
	private String theUPSGroupNameUSASCIIText;
	private String theIPDialogTitleText;
	private String theInvalidIPAddressText;
	private String theNoIPConfiguredText;
	private String theMinIPRequiredText;
	private String theAddIPButtonText;
	private String theIPHeaderText;
	private String theIPLabelText;
	private String theIPInUseText;
	private String theRequiredFieldText;
	private String theOKButtonText;
	private String theCancelButtonText;
	private String theCloseButtonText;
	private String theGroupDeleteTitleText;
	private String theGroupDeleteText;
	private String theYesButtonText;
	private String theNoButtonText;
	
	private List<UPSSetup> advSettings = null;
	private String[] ips = null;
	private Integer upsConfig = null;
	
	/**
	 * The page state in advSettings, ips and upsConfig is rebuilt from the session by initFormData
	 * on every setupForm call.
	 */
	public UPSGroupsPage(ServiceManager inManager)
	{
		super(inManager);
	}

	/**
	 * Return the i18n prefix for all text field elements on this page.
	 * 
	 * @return String - value of the i18n resource containing the page text.
	 */
	protected String getI11nPrefix()
	{
		return "CfgWizard.UPSGroupsPage";
	}

	/**
	 * Return the internal name of this page instance.
	 * 
	 * @return String - name internal to the PCNS.
	 */
	protected String getPageName()
	{
		return "UPSGroupsPage";
	}

	/**
	 * Return the help id for this page. This is used to map to help content in the online
	 * help system.
	 * 
	 * @return Integer - help id for this page.
	 */
	protected Integer getHelpId()
	{
		return ApcHelp.NETWORK_MANAGEMENT_CARD_CONNECTION;
	}

	/**
	 * Setup the HTTP/HTTPS mode and the port to contact the web server.
	 * 
	 * We need to use IPv6 format if the network configuration is set for IPv6.
	 * If necessary we add an IPv6 div tag.
	 * We manage this through CSS which simply displays the appropriate DIV tag.
	 * 
	 * @param aPageContext - context containing incoming information.
	 * @param aContainer - form being built up with content.
	 */
	protected void setupForm(Container aContainer, PageContext aPageContext)
	{
		thePage.addStyleSheet("styles/form.css");
		
		thePage.addStyleSheet("styles/upsgroups.css");
		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/upsgroups.js");
		
		// Initialize page data.
		initFormData(aPageContext);
		
		// Line up this page with the network setup.
		setIPv6Flag(aPageContext, aContainer);

		// Add in the UPS configuration flag.
		aContainer.add(createUPSConfigurationDiv());
			
		// Add in the HTML fields.
		aContainer.add(createConnectionHTML(aPageContext));
		
		// Only mode 5 gets the group list and modes 2 and 3 the flat IP list. Any other mode shows
		// just the connection fields, the hidden mode div and the resource strings. upsConfig
		// comes from initFormData, so setupForm must call that first.
		if (Integer.valueOf(5).equals(upsConfig))
			aContainer.add(createUPSGroupsHTML(aPageContext));
		else if (Integer.valueOf(2).equals(upsConfig) || Integer.valueOf(3).equals(upsConfig)) {
			aContainer.add(createIPListHTML(aPageContext));
			// The IP edit dialog is added to the page, not the form container, which keeps it out
			// of the wizard form's own markup. Mode 5 adds the same dialog further down, so each
			// mode adds it exactly once.
			thePage.add(createUPSIPHTML());
		}
		
		// Add in some helpful hidden fields for JS processing.
		aContainer.add(createResourceStrings());
		
		// This second mode-5 check runs after createResourceStrings. It must keep the help id and
		// adds the group dialog, the IP dialog and the delete confirmation.
		if (Integer.valueOf(5).equals(upsConfig)) {
			setHelpId(ApcHelp.UPS_CONFIGURATION_ADVANCED_CLUSTER_CONFIGURATION);
			
			// Add in the other UPS Group form stuff.
			thePage.add(createUPSGroupHTML());
			thePage.add(createUPSIPHTML());
			
			// Add in the Group Delete confirmation dialog.
			thePage.add(createGroupDeleteDialog());
		}
		
		// Add in the Wait dialog. This should be the last html/form built up.
		thePage.add(createWaitDialog());
	}

	/**
	 * Initializes all the page data.
	 * 
	 * @param aPageContext - context containing incoming information. 
	 */
	protected void initFormData(PageContext aPageContext) {
		// ips starts empty rather than null, so the list builders can loop over it when the
		// session has no "ipAddresses" attribute or holds a different type.
		ips = new String[0];
		
		upsConfig = CfgWizardHelper.getUPSConfiguration(aPageContext);
		
		Object attr = aPageContext.getSession().getAttribute("ipAddresses");
		// If the attribute is not a String[], the empty default stays and the page renders with no
		// addresses.
		if (attr != null && attr instanceof String[]) {
			ips = (String[])attr;
		}
		
		// The comparison is written from the constant side so a null mode from the helper falls
		// through instead of throwing. advSettings is only set here, so createUPSGroupsHTML relies
		// on this branch running for mode 5.
		if (Integer.valueOf(5).equals(upsConfig)) {
			advSettings = new ArrayList<UPSSetup>();
			
			attr = aPageContext.getSession().getAttribute("advSettings");
			if (attr instanceof List<?>) {
				// This cast is unchecked. A session List holding anything other than UPSSetup only
				// fails later, when createUPSGroupsHTML iterates it.
				advSettings = (List<UPSSetup>) attr;
			}
			
		}
	}
	
	/**
	 * Create the confirmation for deleting an UPS Group.
	 * 
	 * @return HTML a group delete dialog box.
	 */
	private Division createGroupDeleteDialog()
	{
		Division div = new Division();
		div.setId("deleteGroupDialog");
		// Localized.
		div.setTitle(theGroupDeleteTitleText);
		// Localized.
		div.add(new Text(theGroupDeleteText));
		
		return (div);
	}
	
	/**
	 * Set up IPv6 mode for the text field.
	 * 
	 * We need to use IPv6 format if the network configuration is set for IPv6.
	 * If necessary we add an IPv6 div tag.
	 * We manage this through CSS which simply displays the appropriate DIV tag.
	 * 
	 * @param aPageContext - context containing incoming information. 
	 * @param aContainer - form being built up with content.
	 * @return boolean - true if we are in IPv6 configuration; false, otherwise.
	 */
	private boolean setIPv6Flag(PageContext aPageContext, Container aContainer)
	{
		boolean ipv6 = false;
		
		// Grab the network configuration.
		String sessionConfig = CfgWizardHelper.getNetworkConfiguration(aPageContext.getSession());
		// The network configuration is a string, and "2" selects IPv6. The empty "ipv6" div only
		// acts as a marker that the page's styles and scripts test for. No marker is added
		// otherwise, and the IPv4 markup always stays in place.
		if (Integer.toString(2).equalsIgnoreCase(sessionConfig)) {
			// Configuration is for IPv6 mode, so we need to pull in the IPv6 formatting tag.
			// We can leave the IPv4 div tag in place. It will be hidden through CSS settings.
			ipv6 = true;
			Division div = new Division();
			div.setId("ipv6");
			div.setCssClass("hidden");
			aContainer.add(div);
		}

		return (ipv6);
	}

	/**
	 * Create a hidden div holding the UPS configuration mode, which our js
	 * reads to decide what to display.
	 */
	private Division createUPSConfigurationDiv()
	{
		Division hiddenIt = new Division();
		hiddenIt.setId("mode");
		hiddenIt.setCssClass("hidden");
		// The js reads this number to choose its display. For example, in mode 5 the div text is
		// "5".
		hiddenIt.add(new Text((upsConfig != null) ? upsConfig.toString() : ""));

		return (hiddenIt);
	}
	
	/**
	 * Create some hidden HTML that contains some strings we pull into our js for
	 * displaying the tooltips and error messages we need to show.
	 */
	private HTML createResourceStrings()
	{
		// The span ids below are the keys the page js uses to find these localized strings.
		// Renaming an id breaks that lookup unless the js changes too.
		Division hiddenIt = new Division();
		hiddenIt.setId("jsres");
		
		Span span1 = new Span(theRequiredFieldText);
		span1.setId("resRequiredField");
		hiddenIt.add(span1);
		
		span1 = new Span(theInvalidPortText);
		span1.setId("resInvalidPort");
		hiddenIt.add(span1);
		
		span1 = new Span(theOKButtonText);
		span1.setId("resOKButton");
		hiddenIt.add(span1);
		
		span1 = new Span(theCancelButtonText);
		span1.setId("resCancelButton");
		hiddenIt.add(span1);
		
		span1 = new Span(theCloseButtonText);
		span1.setId("resCloseButton");
		hiddenIt.add(span1);
		
		span1 = new Span(theUPSGroupDialogTitleText);
		span1.setId("resUPSGroupDialogTitle");
		hiddenIt.add(span1);
		
		span1 = new Span(theUPSGroupNameInUseText);
		span1.setId("resUPSGroupNameInUse");
		hiddenIt.add(span1);
		
		span1 = new Span(theUPSGroupNameUSASCIIText);
		span1.setId("resUPSGroupNameUSASCII");
		hiddenIt.add(span1);
		
		span1 = new Span(theInvalidIPAddressText);
		span1.setId("resInvalidIPAddress");
		hiddenIt.add(span1);
		
		span1 = new Span(theIPInUseText);
		span1.setId("resIPInUse");
		hiddenIt.add(span1);
		
		span1 = new Span(theIPDialogTitleText);
		span1.setId("resIPDialogTitle");
		hiddenIt.add(span1);
		
		span1 = new Span(theGroupDeleteText);
		span1.setId("resDeleteGroup");
		hiddenIt.add(span1);
		
		span1 = new Span(theGroupDeleteTitleText);
		span1.setId("resDeleteGroupTitle");
		hiddenIt.add(span1);
		
		span1 = new Span(theYesButtonText);
		span1.setId("resYesButton");
		hiddenIt.add(span1);
		
		span1 = new Span(theNoButtonText);
		span1.setId("resNoButton");
		hiddenIt.add(span1);
		
		return(hiddenIt);
	}

	/**
	 * Create the HTML for the protocol and port input fields.
	 * 
	 * @param aPageContext - context containing the incoming information.
	 * @return Division - HTML block containing the protocol and port for editing.
	 */
	private HTML createConnectionHTML(PageContext aPageContext)
	{
		Division div = new Division();
		div.setId("connection");
		div.setCssClass("formdiv");

		// Grab the default protocol 
		String protocolName = Setting.Protocol.toString();
		String protocolValue = (String) aPageContext.getSession().getAttribute(protocolName);

		// Build up a list of options. 
		Vector<Option> choices = new Vector<Option>();
		choices.add( new Option("http") );
		choices.add( new Option("https") );

		// Add this into a div tag and attach the select block to the form.
		div.add(FormHelper.createLabelSelectValueDiv(null, theProtocolLabelText, protocolValue,
				protocolName, protocolName, choices, theProtocolTooltipText));
		
		// Grab the default port value and create the input text for display.
		String portName = Setting.Port.toString();
		Object portValue = aPageContext.getSession().getAttribute(portName);
		// This TextInput is configured but never added to div. The visible port field comes from
		// the FormHelper call below, with a max length of 5.
		TextInput portInput = new TextInput();
		portInput.setAutoComplete(false);
		// A missing port attribute shows as an empty field instead of the text "null".
		portInput.setValue( (portValue != null) ? portValue.toString() : "" );
		portInput.setId(portName);
		portInput.setName(portName);
		portInput.setMaxLength("5");
		portInput.setSize("7");
		div.add(FormHelper.createLabelTextInputValueDiv(null, thePortLabelText,
				(portValue != null) ? portValue.toString() : "", portName, portName, null, 
				Integer.valueOf(5), null, null));
		
		// Mode 1 edits a single address inline instead of through a list. Only the first stored
		// address is shown, and any extra ones are not shown here.
		if (Integer.valueOf(1).equals(upsConfig)) {
			String ip = "";
			if (ips != null && ips.length > 0) {
				ip = ips[0];
			}
			div.add(FormHelper.createLabelTextInputValueDiv(null, theIPLabelText, ip, null, 
					"upsip", null, 
					Integer.valueOf(64), null, null));
		}
		
		return (div);
	}

	/**
	 * Create the HTML for the UPS groups view.
	 * 
	 * @param aPageContext - context containing the incoming information.
	 * @return Division - HTML block containing the display of the group information.
	 */
	private HTML createUPSGroupsHTML(PageContext aPageContext)
	{
		Division ifTag = new Division();
		ifTag.setId("upsGroups");
		ifTag.setCssClass("ui-widget formdiv");
		
		Division innerIfTag = new Division();
		ifTag.add(innerIfTag);
		innerIfTag.setId("upsGroupsHeader");
		innerIfTag.setCssClass("ui-widget-header ui-corner-top");
		// Localized string.
		innerIfTag.add(new Text(theUPSGroupsHeaderText));
		
		Anchor anchor = new Anchor();
		innerIfTag.add(anchor);
		anchor.setId("addGroupBtn");
		anchor.setHypertextReference("#");
		// Localized string.
		anchor.add(new Text(theAddGroupButtonText));
		
		UnOrderedList list = new UnOrderedList();
		ifTag.add(list);
		list.setId("upsGroupsList");
		list.setCssClass("ui-widget-content ui-corner-bottom");
		
		ListItem listItem = null;
		for (UPSSetup obj : advSettings) {
			listItem = new ListItem();
			list.add(listItem);
			listItem.setCssClass("upsGroupItem ui-widget-content ui-corner-all");
			
			// The name comes from getNameEsc, so it is not escaped again here, unlike the address
			// list below.
			Span span = new Span(obj.getNameEsc());
			listItem.add(span);
			// A setup with more than one NMC address is styled as a group, and one with a single
			// address, or none, as a single UPS.
			if (obj.getNMCList().size() > 1)
				span.setCssClass("upsGroupName UPSSetupGroup");
			else
				span.setCssClass("upsGroupName UPSSetupSingle");
			
			StringBuffer ips = new StringBuffer();
			for (String ip : obj.getNMCList()) {
				if (ips.length() > 0) {
					ips.append("|");
				}
				ips.append(ip);
			}
			span = new Span(StringEscapeUtils.escapeHtml4(ips.toString()));
			listItem.add(span);
			span.setCssClass("upsList");
			
			anchor = new Anchor();
			listItem.add(anchor);
			anchor.setHypertextReference("#");
			anchor.setCssClass("editBtn");
			
			anchor = new Anchor();
			listItem.add(anchor);
			anchor.setHypertextReference("#");
			anchor.setCssClass("deleteBtn");
		}
		// The "no groups" message is always emitted, even when groups exist. Its visibility is
		// left to the page styles and scripts.
		Division div = new Division();
		div.setId("nogroupsdiv");
		div.add(new Text(theNoUPSGroupConfiguredText));
		ifTag.add(div);
		
		return (ifTag);
	}

	/**
	 * Create the HTML for the UPS IP list view.
	 * 
	 * @param aPageContext - context containing the incoming information.
	 * @return Division - HTML block containing the display of the IP list information.
	 */
	private HTML createIPListHTML(PageContext aPageContext)	
	{
		Division ifTag = new Division();
		ifTag.setId("upsGroups");
		ifTag.setCssClass("ui-widget formdiv");
		// In modes 2 and 3 this block reuses the "upsGroups" id from the group view. The two views
		// are never built for the same mode, so the id stays unique.
		ifTag.add(createUPSList());
		
		return (ifTag);
	}
	
	/**
	 * Create the HTML for an UPS Group dialog.
	 * 
	 * The dialog will have all the fields needed to edit a group.
	 * 
	 * @return Division - HTML block containing the form for editing.
	 */
	private HTML createUPSGroupHTML()
	{
		Division div = new Division();
		div.setId("upsGroupDialog");
		
		Form form = new Form();
		div.add(form);
		form.setId("upsGroupForm");
		
		form.add(createUPSConfigRadioButtons());
		
		// Add in the UPS group name input field.
		form.add(FormHelper.createLabelTextInputValueDiv(null, theUPSGroupNameLabelText, "", 
				null, "upsGroupName", null, 
				Integer.valueOf(20), null, null));

		// Add in the group creation controls. 
		form.add(createUPSList());

		Input input = new Input();
		form.add(input);
		input.setType("hidden");
		input.setId("upsGroupIndex");
		input.setName("upsGroupIndex");
		// The js reads this hidden index. -1 stands for a new group, and any other value points at
		// an existing entry in the group list.
		input.setValue("-1"); // -1 means new group.
		
		return (div);
	}

	/**
	 * Create the HTML for an UPS List. This represents the list of all
	 * the UPS IP Addresses.
	 * 
	 * @return Division - HTML block containing the form for editing.
	 */
	private Division createUPSList()
	{
		Division div = new Division();
		div.setId("upsListDiv");
		div.setCssClass("ui-widget");
		
		Division innerIfTag = new Division();
		div.add(innerIfTag);
		innerIfTag.setId("upsListHeader");
		innerIfTag.setCssClass("ui-widget-header ui-corner-top");
		// Localized string.
		innerIfTag.add(new Text(theIPHeaderText));
		
		Anchor anchor = new Anchor();
		innerIfTag.add(anchor);
		anchor.setId("addUPSBtn");
		anchor.setHypertextReference("#");
		// Localized string.
		anchor.add(new Text(theAddIPButtonText));
		
		UnOrderedList list = new UnOrderedList();
		div.add(list);
		list.setId("upsList");
		list.setCssClass("ui-widget-content ui-corner-bottom");
		
		// The guard matters because in mode 5 this list sits inside the group dialog and must
		// start empty rather than showing the session addresses.
		if (Integer.valueOf(2).equals(upsConfig) || Integer.valueOf(3).equals(upsConfig)) {
			ListItem listItem = null;
			for (String ip : ips) {
				listItem = new ListItem();
				list.add(listItem);
				listItem.setCssClass("upsItem ui-widget-content ui-corner-all");
				
				// Each address is HTML-escaped here because, unlike group names, it arrives
				// unescaped.
				Span span = new Span(StringEscapeUtils.escapeHtml4(ip));
				listItem.add(span);
				span.setCssClass("upsIP");
				
				anchor = new Anchor();
				listItem.add(anchor);
				anchor.setHypertextReference("#");
				anchor.setCssClass("editBtn");
				
				anchor = new Anchor();
				listItem.add(anchor);
				anchor.setHypertextReference("#");
				anchor.setCssClass("deleteBtn");
			}
		}
		
		// Both message divs are always present, and the page js decides which one is shown.
		Division noIpDiv = new Division();
		noIpDiv.setId("noipdiv");
		noIpDiv.add(new Text(theNoIPConfiguredText));
		div.add(noIpDiv);
		
		Division minIpDiv = new Division();
		minIpDiv.setId("minipdiv");
		minIpDiv.add(new Text(theMinIPRequiredText));
		div.add(minIpDiv);
		
		return (div);
	}
	
	/**
	 * Create the HTML for an UPS IP dialog. This allows the user to edit a
	 * UPS IP address.
	 * 
	 * @return Division - HTML block containing the form for editing.
	 */
	private HTML createUPSIPHTML()
	{
		Division div = new Division();
		div.setId("IPDialog");
		
		Form form = new Form();
		form.setId("IPForm");
		
		// Add in the UPS IP address input field.
		form.add(FormHelper.createLabelTextInputValueDiv(null, theIPLabelText, "", null, 
				"upsip", null, 
				Integer.valueOf(64), null, null));
		
		Input input = new Input();
		form.add(input);
		input.setType("hidden");
		input.setId("IPIndex");
		input.setName("IPIndex");
		// The IP dialog uses the same convention: -1 adds a new address, and any other value edits
		// the address at that index in the list.
		input.setValue("-1"); // -1 means new IP address.
		
		div.add(form);
		
		return (div);
	}
	
	/**
	 * This builds the single/group choice for the group dialog. Both buttons share the name
	 * "groupcfgradio", so only one can be selected, and "single" starts checked.
	 */
	private HTML createUPSConfigRadioButtons() {
		Division container = new Division();
		container.setCssClass("labelvaluediv");
		
		// Single Only Radio button
		Span upsrdiodiv = new Span();
		container.add(upsrdiodiv);
		upsrdiodiv.setCssClass("upsradiospan");
		
		RadioButton upsradio = new RadioButton("groupcfgradio");
		upsrdiodiv.add(upsradio);
		upsradio.setId("singleupsradio");
		upsradio.setValue("single");
		upsradio.setCheck(true);
		
		Label upslabel = new Label(theSingleUPSRadioLabelText);
		upsrdiodiv.add(upslabel);
		upslabel.setFor("singleupsradio");
		
		// Group Radio button
		Span upsgrpdiv = new Span();
		container.add(upsgrpdiv);
		upsgrpdiv.setCssClass("upsradiospan");
		
		upsradio = new RadioButton("groupcfgradio");
		upsgrpdiv.add(upsradio);
		upsradio.setId("upsgroupradio");
		upsradio.setValue("group");
		
		upslabel = new Label(theUPSGroupRadioLabelText);
		upsgrpdiv.add(upslabel);
		upslabel.setFor("upsgroupradio");
		
		return(container);
	}
	
	/**
	 * Fetch all the localized strings needed for processing on this page.
	 * 
	 * @param aLocale - locale currently associated with the user's preferences.
	 */
	protected void setupLanguage(Locale aLocale)
	{
		// Setup the top level language members.
		super.setupLanguage(aLocale);

		// Grab the web server i18n bundle based on the user locale.
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);

		// Grab the strings needed for the page.
		theProtocolLabelText = Utils.getResourceString(bundle, kProtocolLabel);
		theProtocolTooltipText = Utils.getResourceString(bundle, kProtocolTooltip);
		thePortLabelText = Utils.getResourceString(bundle, kPortLabel);
		theInvalidPortText = Utils.getResourceString(bundle, kInvalidPort);
		theRequiredFieldText = Utils.getResourceString(bundle, kRequiredField);
		theOKButtonText = Utils.getResourceString(bundle, kOKButton);
		theCancelButtonText = Utils.getResourceString(bundle, kCancelButton);
		theCloseButtonText = Utils.getResourceString(bundle, kCloseButton);
		theUPSGroupsHeaderText = Utils.getResourceString(bundle, kUPSGroupsHeader);
		theAddGroupButtonText = Utils.getResourceString(bundle, kAddGroupButton);
		theNoUPSGroupConfiguredText = Utils.getResourceString(bundle, kNoUPSGroupConfigured);
		theUPSGroupDialogTitleText = Utils.getResourceString(bundle, kUPSGroupDialogTitle);
		theSingleUPSRadioLabelText = Utils.getResourceString(bundle, kSingleUPSRadioLabel);
		theUPSGroupRadioLabelText = Utils.getResourceString(bundle, kUPSGroupRadioLabel);
		theUPSGroupNameLabelText = Utils.getResourceString(bundle, kUPSGroupNameLabel);
		theUPSGroupNameInUseText = Utils.getResourceString(bundle, kUPSGroupNameInUse);
		theUPSGroupNameUSASCIIText = Utils.getResourceString(bundle, kUPSGroupNameUSASCII);
		theIPDialogTitleText = Utils.getResourceString(bundle, kIPDialogTitle);
		theInvalidIPAddressText = Utils.getResourceString(bundle, kInvalidIPAddress);
		theNoIPConfiguredText = Utils.getResourceString(bundle, kNoIPConfigured);
		theMinIPRequiredText = Utils.getResourceString(bundle, kMinIPRequired);
		theAddIPButtonText = Utils.getResourceString(bundle, kAddIPButton);
		theIPHeaderText = Utils.getResourceString(bundle, kIPHeader);
		theIPLabelText = Utils.getResourceString(bundle, kIPLabel);
		theIPInUseText = Utils.getResourceString(bundle, kIPInUse);
		theGroupDeleteTitleText = Utils.getResourceString(bundle, kGroupDeleteTitle);
		theGroupDeleteText = Utils.getResourceString(bundle, kGroupDelete);
		theYesButtonText = Utils.getResourceString(bundle, kYesButton);
		theNoButtonText = Utils.getResourceString(bundle, kNoButton);
	}
}
