/*
 * Serves the shutdown settings page. A GET collects several values into the page context and
 * renders the page: redundancy and the single-power-failed trigger, broadcast support and
 * recipient, outlet groups, and the command file settings. A POST checks the form token and saves
 * the turn-off choice and trigger, the command file keys in the "Shutdown" configuration section,
 * and the notification settings, then redirects back to the GET. Data-source objects are read and
 * written through the page context by object id. The "activeAcc" session attribute is set by a
 * POST and consumed by the next GET. isMultipleSmartOrSymmetra decides whether trigger handling
 * happens, on both the read and the write side.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaConfigureShutdownSettingsPage;
import com.meldevo.m11.components.webserver.util.NotificationHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet for the shutdown settings page.
 */
public class ConfigureShutdownSettings extends M11Servlet
{
	private static final long serialVersionUID = 6564328439494662273L;
	private final static Logger logger = LogManager.getLogger(ConfigureShutdownSettings.class);

	public static final String VALUE_REDUNDANT = "is_redundant";
	public static final String VALUE_SINGLE_POWER_FAILED = "single_power_failed_trigger";
	public static final String VALUE_BROADCAST_SUPPORTED = "is_broadcast_supported";
	public static final String VALUE_HAS_OUTLETGROUPS = "has_outletgroups";
	public static final String VALUE_CMDFILE = "cmdfile";
	public static final String VALUE_INVALID_CMDFILE = "cmdfile_invalid";

	public static final String PARAM_TURNOFF_SETTING = "TurnOff";
	public static final String VALUE_TURNOFF_NONE = "TurnOffNone";
	public static final String VALUE_TURNOFF_UPS = "TurnOffUPS";
	public static final String VALUE_TURNOFF_SOG = "TurnOffSOG";

	public static final String PARAM_SINGLE_TURNOFF = "SingleTurnOff";
	public static final String PARAM_SINGLE_TURNOFF_DELAY = "SingleTurnOffDelay";
	public static final String PARAM_CMDFILE_PATH = "cmdFilePath";
	public static final String PARAM_CMDFILE_DURATION = "CmdFileDuration";
	public static final String PARAM_CMDFILE_DELAY = "cmdFileDelay";
	public static final String PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN = "executeCommandFileAfterHostShutdown";
	
	public static final String PARAM_NOTIFY_ENABLED = "notifyEnabled";
	public static final String VALUE_NOTIFY_ALL_USERS = "notifyAllUsers";
	public static final String VALUE_NOTIFY_SINGLE_USER = "notifySingleUser";
	public static final String PARAM_NOTIFY_USER = "notifyUser";
	public static final String PARAM_NOTIFY_SINGLE_USER = "singleUserName";
	public static final String PARAM_NOTIFY_INTERVAL = "notifyInterval";

	public static final String VALUE_NOTIFY_ENABLED = "notifyEnabled";
	public static final String VALUE_BROADCAST_RECIPIENT = "recipient";

	/**
	 * Fallback trigger delay, used when the posted delay cannot be parsed as an integer; for
	 * example "" or "abc" gives 60.
	 */
	public static final Integer DEFAULT_SINGLE_TURNOFF_DELAY = 60;

	/**
	 * Resolved once when the class loads, then compared against the object id of each stored
	 * shutdown trigger.
	 */
	private static final ObjectId SINGLE_POWER_FAILED_OID = MultipleEvent.SinglePowerFailed.getObjectId();
	
	public ConfigureShutdownSettings(ServiceManager services)
	{
		super(services);
	}

	/**
	 * A get request is sending a Shutdown Settings page to the client
	 */
	protected void doGet(PageContext context) throws ServletException, IOException
	{
		//exclude the shutdown uma mode 
		if (this.services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			// In advanced shutdown mode the page is not rendered; the client gets a 404.
			context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);		
		} else {
			// Sets the form token that doPost later checks with verifyFormToken.
			setFormToken(context.getRequest());
			Object value = context.getSession().getAttribute("activeAcc");
			if (value != null)
			{
				context.setValue("activeAcc", value);
				// The attribute is removed after it is copied, so it affects only the first GET
				// after a POST.
				context.getSession().removeAttribute("activeAcc");
			}

			// Broadcast is offered only when Utils reports support and the host is neither ESXi
			// nor Hyper-V; otherwise the recipient lookup is skipped.
			Boolean isBroadcastSupported = Utils.isBroadcastSupported() && 
					!this.services.getVirtualConfigurationManager().isESXi() &&
					!this.services.getVirtualConfigurationManager().isHyperV();

			context.setValue(ConfigureShutdownSettings.VALUE_BROADCAST_SUPPORTED,isBroadcastSupported);

			if( isBroadcastSupported ) {
				Recipient recipient = NotificationHelper.getShutdownNotificationRecipient(context);
				// A null recipient leaves the value unset rather than storing null.
				if( recipient != null ) context.setValue(ConfigureShutdownSettings.VALUE_BROADCAST_RECIPIENT, recipient);
			}

			Boolean hasOutletGroups = Utils.hasOutletGroups(context);
			context.setValue(ConfigureShutdownSettings.VALUE_HAS_OUTLETGROUPS, hasOutletGroups);

			// The trigger is looked up only for redundant setups, matching the condition
			// setUPSShutdownSettings uses when saving.
			Boolean isMultipleUPS = isMultipleSmartOrSymmetra(context);
			context.setValue(ConfigureShutdownSettings.VALUE_REDUNDANT, isMultipleUPS);

			if( isMultipleUPS ) {
				VariableBinding binding = getSinglePowerFailedTrigger(context);
				if (binding != null){
					context.setValue(ConfigureShutdownSettings.VALUE_SINGLE_POWER_FAILED, binding);
				}
			}

			// Returns null for an invalid path or a conversion error, and may clear the stored
			// path; rendering this page can therefore change the configuration.
			CommandFile shutdownStartingCommandFile = this.getShutdownStartingCommandFile(context);
			if (shutdownStartingCommandFile != null){
				context.setValue(ConfigureShutdownSettings.VALUE_CMDFILE, shutdownStartingCommandFile);
			}

			// Showing Execute Command File After Host Shutdown only where it is supported.
			if (this.services.getVirtualConfigurationManager().isExecuteCommandFileAfterHostShutdownSupported()) {
				boolean executeCommandFileAfterHostShutdown = false;
				// These defaults stand if a key is missing or cannot be converted. If the boolean
				// reads but the int fails, the boolean keeps its read value and the delay stays 0.
				int cmdFileDelay = 0;
				ConfigurationManager configurationManager = services.getConfigurationManager();
				try {
					executeCommandFileAfterHostShutdown = configurationManager.getBoolean("Shutdown", PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN);
					cmdFileDelay = configurationManager.getInt("Shutdown", "shutdownCommandFileDelay");
				} catch (NoSuchElementException | ConversionException e) {
					logger.debug(e);
				}
				context.setValue(PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN, executeCommandFileAfterHostShutdown);
				context.setValue(PARAM_CMDFILE_DELAY, cmdFileDelay);
			}

			context.writeHTML(new OmahaConfigureShutdownSettingsPage(services));
		}
	}

	/**
	 * A post request saves the posted shutdown settings and redirects back to the page
	 */
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		// If the token does not verify, nothing is saved and no redirect is sent here.
		if( verifyFormToken(context) ) {
			setUPSShutdownSettings(context);

			setCmdFileSettings(context);

			NotificationHelper.setShutdownNotification(context);

			// Kept in the session so the redirected GET can pass it to the page.
			context.getSession().setAttribute("activeAcc", context.getPostQueryValue("activeAcc"));
			context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/configureshutdownsettings"));
		}
	}

	/*
	 * Set UPS Shutdown Settings
	 */
	private void setUPSShutdownSettings(PageContext context) {
		String turnOffSetting = context.getPostQueryValue(PARAM_TURNOFF_SETTING);
		// A missing parameter, "TurnOffNone" or any unknown value sets both flags false; at most
		// one flag is true.
		context.set(Control.TurnOffPowerSourceOnShutdown.getObjectId(), VALUE_TURNOFF_UPS.equals(turnOffSetting));
		context.set(Control.TurnOffSOGOnShutdown.getObjectId(), VALUE_TURNOFF_SOG.equals(turnOffSetting));

		// The trigger is handled only when more than one UPS is configured and the model name
		// starts with "Redundant".
		if( isMultipleSmartOrSymmetra(context)) {
			VariableBinding binding = new VariableBinding();

			// Only the checkbox's presence matters; any value, even an empty one, counts as
			// checked.
			boolean setSinglePowerFailedTrigger = (null != context.getPostQueryValue(PARAM_SINGLE_TURNOFF));

			String turnOffDelay = context.getPostQueryValue(PARAM_SINGLE_TURNOFF_DELAY);

			// Takes the first flex event descriptor whose HTML id equals the SinglePowerFailed
			// name; it supplies the trigger's object id.
			Vector re = (Vector) context.get(Omaha.FlexEventList.getObjectId());

			IFlexEventDescriptor descriptor = null;
			if (re != null) {
				Iterator it = re.iterator();
				while (it.hasNext()){
					IFlexEventDescriptor d = (IFlexEventDescriptor) it.next();
					if (d.getHTMLId().equals(MultipleEvent.SinglePowerFailed.name())) {
						descriptor = d;
						break;
					}
				}
			}
			// With no matching descriptor the binding keeps no object id or value, but it is still
			// passed to the add or remove call below.
			if( descriptor != null ) {
				binding.setObjectId(descriptor.getObjectId());
				try {
					// For example, "120" gives 120, while an empty or absent value throws
					// NumberFormatException and falls back to 60.
					binding.setValue(Integer.valueOf(turnOffDelay));
				}catch( NumberFormatException e) {
					binding.setValue(DEFAULT_SINGLE_TURNOFF_DELAY);
				}
			} 

			// Writes the same two flag values already set above.
			context.set(Control.TurnOffPowerSourceOnShutdown.getObjectId(),turnOffSetting.equals(VALUE_TURNOFF_UPS));
			context.set(Control.TurnOffSOGOnShutdown.getObjectId(),turnOffSetting.equals(VALUE_TURNOFF_SOG));

			// The trigger is added only when the checkbox is set and the choice is UPS or SOG;
			// checked with "TurnOffNone" removes it instead.
			if( (setSinglePowerFailedTrigger) && ( (turnOffSetting.equals(VALUE_TURNOFF_UPS) 
					|| (turnOffSetting.equals(VALUE_TURNOFF_SOG)) ))) {
				// A false return means the set failed; it is logged at info level and not reported
				// to the client.
				if( !context.set(ShutdownGroup.AddShutdownTrigger.getObjectId(), binding)) {
					logger.info("Add turn off on-battery UPS :error ");
				}
			} else {
				if( ! context.set(ShutdownGroup.RemoveShutdownTrigger.getObjectId(), binding)) {
					logger.info("Remove turn off on-battery UPS :error ");
				}
			}
		}
	}

	/*
	 * Set Shutdown Cmd File Settings
	 */
	private void setCmdFileSettings(PageContext context) {
		
		String shutdownStartingCmdFilePath = context.getPostQueryValue(PARAM_CMDFILE_PATH);
		String shutdownStartingCmdFileDuration = context.getPostQueryValue(PARAM_CMDFILE_DURATION);

		ConfigurationManager configurationManager = this.services.getConfigurationManager();

		// The duration stays 0 when the parameter is absent or not numeric, because
		// Integer.valueOf throws NumberFormatException for both.
		int cmdFileDuration = 0;
		try{
			cmdFileDuration = Integer.valueOf(shutdownStartingCmdFileDuration);
		} catch (NumberFormatException nfe) {
			logger.error(nfe);
		}

		// A null, empty or whitespace-only path counts as no path.
		boolean hasCmdFilePath = shutdownStartingCmdFilePath != null && !shutdownStartingCmdFilePath.trim().isEmpty();
		// For a non-blank path that fails validation, only the duration is saved; the stored path
		// and the enabled flag keep their previous values.
		if (hasCmdFilePath && !new UserFilePathValidator().isValid(shutdownStartingCmdFilePath, true)) {
			logger.error("setCmdFileSettings() - Invalid file path detected. Key {}.{} was not updated.", "Shutdown", "shutdownCommandFile");
			configurationManager.setProperty("Shutdown", "shutdownCommandFileDuration", cmdFileDuration);
		} else {
			// The path is saved exactly as posted, possibly null or blank; the enabled flag
			// follows hasCmdFilePath, so "" disables the command file.
			configurationManager.setProperty("Shutdown", "shutdownCommandFile", shutdownStartingCmdFilePath);
			configurationManager.setProperty("Shutdown", "shutdownCommandFileDuration", cmdFileDuration);

			if(!hasCmdFilePath)
				configurationManager.setProperty("Shutdown", "shutdownCommandFileEnabled", Boolean.FALSE);
			else
				configurationManager.setProperty("Shutdown", "shutdownCommandFileEnabled", Boolean.TRUE);
		}
		
		// Saving executeCommandFileAfterHostShutdown config only where it is supported
		if (this.services.getVirtualConfigurationManager().isExecuteCommandFileAfterHostShutdownSupported()) {
			// Checkbox semantics: checked only when the parameter is present.
			boolean executeCommandFileAfterHostShutdown =
					context.getPostQueryValue(PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN) != null;
			configurationManager.setProperty("Shutdown", PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN, executeCommandFileAfterHostShutdown);
	
			// The delay is saved as 0 whenever the option is off or the posted delay is
			// unparseable, so turning the option off also resets the stored delay.
			int cmdFileDelay = 0;
			if (executeCommandFileAfterHostShutdown) {
				try {
					cmdFileDelay = Integer.valueOf(context.getPostQueryValue(PARAM_CMDFILE_DELAY));
				}catch (NumberFormatException nfe) {
					logger.error(nfe);
				}
			}
			configurationManager.setProperty("Shutdown", "shutdownCommandFileDelay", cmdFileDelay);
		}
	}

	/*
	 * Get Shutdown Starting Cmd File Settings
	 */
	private CommandFile getShutdownStartingCommandFile(PageContext context){
		// Builds a CommandFile from the stored path and duration, with null and 0 for the other
		// two arguments. Returns null for an invalid path or a ConversionException.
		CommandFile shutdownStartingCommandFile = null;
		try {
			int shutdownStartingCmdFileDuration = this.services.getConfigurationManager().getInt("Shutdown", "shutdownCommandFileDuration");
			String shutdownStartingCmdFilePath = this.services.getConfigurationManager().getString("Shutdown", "shutdownCommandFile");
			
			UserFilePathValidator validator = new UserFilePathValidator();
			
			if (validator.isValid(shutdownStartingCmdFilePath, true)) {
				shutdownStartingCommandFile = new CommandFile(shutdownStartingCmdFilePath,
						null,
						0,
						shutdownStartingCmdFileDuration
						);
			}
			else{
				logger.error("getShutdownStartingCommandFile() - Invalid file path detected.  Removing key {}.{} from the INI.", "Shutdown", "shutdownCommandFile");
				// The invalid path is removed from the configuration rather than shown to the
				// user.
				this.services.getConfigurationManager().clearProperty("Shutdown", "shutdownCommandFile");
			}
		} catch (ConversionException e) { }
		return shutdownStartingCommandFile;
	}
	
	/*
	 * Gets the single trigger for turning a UPS if multiple exists
	 */
	private VariableBinding getSinglePowerFailedTrigger(PageContext context){
		// Returns the first non-null stored trigger whose object id equals
		// SINGLE_POWER_FAILED_OID; returns null when there is no list or no match.
		VariableBinding binding = null;
		Vector bindings = ( Vector ) context.get(ShutdownGroup.ShutdownTriggers.getObjectId());
		if( bindings != null ) {
			for( int i = 0; i < bindings.size(); i++ ) {
				binding = (VariableBinding) bindings.elementAt(i);
				if(( binding != null ) && binding.getObjectId().equals(SINGLE_POWER_FAILED_OID)) {
					return binding;
				}
			}
			// Reset so a non-matching last element is not returned.
			binding = null;
		}
		return binding;
	}

	/*
	 * Checks if there are multiple UPSs and the model name marks them as redundant.
	 */
	private boolean isMultipleSmartOrSymmetra(PageContext context) {
		// True only with more than one IP address and a model name starting with "Redundant"
		// (case-sensitive); for example two addresses and "Redundant X" give true, and a null
		// model gives false.
		boolean isEx = false;
		String redundantModelNamePrefix = "Redundant";
		if( isMultipleUPS(context)) {
			String upsModelName = (String)context.get(Identification.ModelName.getObjectId());
			if (upsModelName == null) {
				isEx = false;
			} else if (upsModelName.startsWith(redundantModelNamePrefix)) {
				isEx = true;
			}
		}
		return isEx;
	}

	/*
	 * Checks if more than one UPS is configured.
	 */
	private boolean isMultipleUPS(PageContext context){
		boolean isMultipleUPS = false;
		// Only a Vector with more than one element counts; a single address or a non-Vector value
		// gives false.
		if (context.get(TCPIPCommunication.IpAddress.getObjectId()) instanceof Vector ips){
			if (ips.size() > 1){
				isMultipleUPS = true;
			}
		}
		return isMultipleUPS;
	}
}
