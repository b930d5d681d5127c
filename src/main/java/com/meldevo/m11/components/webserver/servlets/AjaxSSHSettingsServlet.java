/*
 * Serves AJAX create, read, edit and delete requests for SSH actions, dispatched on the posted
 * action value; GET is answered as not implemented. A request that fails the form token check gets
 * 401. Create and edit build an SSHSettings from the posted fields in parseConfigFromContext and
 * pass it to the SSH action configurator, while read and delete take only an index. Each handler
 * turns an IllegalArgumentException into 400, and that includes a NumberFormatException from a
 * badly formed number.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AjaxSSHSettingsServlet extends AJAXServlet
{

	private static final Logger logger = LogManager.getLogger(SSHSettingsServlet.class);

	/**
	 * Request parameter names and action values; the client must post exactly these names.
	 */
	private static final String TRIGGER_PARAM = "trigger";
	private static final String ENABLED_PARAM = "enabled";
	private static final String DELAY_PARAM = "delay";
	private static final String DURATION_PARAM = "duration";
	private static final String PORT_PARAM = "port";
	private static final String SSH_KEY_PASSWORD_PARAM = "sshKeyPassword";
	private static final String SSH_KEY_FILE_PARAM = "sshKeyFile";
	private static final String PASSWORD_PARAM = "password";
	private static final String INDEX_PARAM = "index";
	private static final String HOST_PARAM = "host";
	private static final String COMMAND_FILE_PATH_PARAM = "commandFilePath";
	private static final String USERNAME_PARAM = "username";
	private static final String NAME_PARAM = "name";
	private static final String CREATE = "create";
	private static final String DELETE = "delete";
	/**
	 * The update action arrives as "edit", not "update".
	 */
	private static final String UPDATE = "edit";
	private static final String READ_ONE = "read";
	private static final String ACTION_PARAM = "action";

	private SSHActionConfigurator configHelper;

	public AjaxSSHSettingsServlet(final IPermanentStorage storage, final ServiceManager services) {
		super(services);
		if (storage == null) {
			throw new IllegalArgumentException("Storage reference can't be null.");
		}
		this.configHelper = new SSHActionConfigurator(services.getConfigurationManager(), services.getAuthHelper(), services.getAdvancedSetupHelper());

	}

	@Override
	protected void doGet(final PageContext context) throws ServletException, IOException
	{
		sendNotImplemented(context);
	}

	@Override
	protected void doPost(final PageContext context) throws ServletException, IOException
	{
		if (verifyFormToken(context, false))
		{
			String action = context.getPostQueryValue(ACTION_PARAM);
			logger.debug("doPost() - Requesting action: {}" ,action);
			// Any action name outside the four cases gets 400.
			switch (action) {
				case CREATE:
					createHandler(context);
					break;
				case READ_ONE:
					readById(context);
					break;
				case UPDATE:
					updateHandler(context);
					break;
				case DELETE:
					deleteHandler(context);
					break;
				default:
					context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);// Bad Request
			}
		}
		else
		{
			logger.warn("doPost() - Invalid form token. Request is unauthorized");
			context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	private void deleteHandler(final PageContext context) throws IOException {
		try {
			// A blank or absent index gives 400, and a non-number such as "2x" throws
			// NumberFormatException, which the catch also turns into 400. On success no status is
			// set here.
			String indexText = StringUtils.trim(context.getPostQueryValue(INDEX_PARAM));
			if (StringUtils.isNotEmpty(indexText)) {
				int index = Integer.parseInt(indexText);
				configHelper.delete(index);
			} else {
				context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);// Bad Request
			}
		} catch (IllegalArgumentException e) {
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);// Bad Request
		}
	}

	private void updateHandler(final PageContext context) throws IOException {
		try {
			SSHSettings action = parseConfigFromContext(context);
			// The index comes from the posted fields, or is -1 when none was sent.
			configHelper.update(action.getIndex(), action);
			context.getResponse().setStatus(HttpServletResponse.SC_OK); //OK
		} catch (IllegalArgumentException e) {
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);// Bad Request
		}
	}

	private void createHandler(final PageContext context) throws IOException {
		logger.debug("createHandler() - start");
		try {
			SSHSettings newAction = parseConfigFromContext(context);
			logger.debug("createHandler() - parsed ssh action from params: {}", newAction != null);
			configHelper.create(newAction);
			logger.debug("createHandler() - saved ssh action");
			logger.debug("createHandler() - respond with success");
			context.getResponse().setStatus(HttpServletResponse.SC_OK); //OK
		} catch (IllegalArgumentException e) {
			logger.warn("createHandler() - Failed to create ssh action. Cause: ", e);
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);// Bad Request
		}
	}

	private void readById(final PageContext context) throws IOException {
		// Unlike delete, this index is not trimmed, so " 3" fails to parse and gets 400.
		String indexText = context.getPostQueryValue(INDEX_PARAM);
		if (StringUtils.isEmpty(indexText)) {
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		try {
			int index = Integer.parseInt(indexText);
			// A found action is sent as JSON with status 200; a missing one gets 404.
			SSHSettings action = configHelper.read(index, true);
			if (action != null) {
				context.getResponse().setContentType("application/json");
				context.getResponse().setStatus(HttpServletResponse.SC_OK); //OK
				context.getOutputWriter().print(action.toJson());
			} else {
				logger.info("Failed to find setting with id:{}", index);
				context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND); // Not Found
			}
		} catch (IllegalArgumentException e) {
			logger.info("Failed to read ID from post request parameters.", e);
			context.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);// Bad Request
		}
	}

	private SSHSettings parseConfigFromContext(final PageContext context)
	{
		try {
			String name = StringUtils.trim(context.getPostQueryValue(NAME_PARAM));
			String username = StringUtils.trim(context.getPostQueryValue(USERNAME_PARAM));
			String commandFilePath = StringUtils.trim(context.getPostQueryValue(COMMAND_FILE_PATH_PARAM));
			String host = StringUtils.trim(context.getPostQueryValue(HOST_PARAM));

			// Name, user, host and command path go to the constructor trimmed but possibly null.
			// Every later field is set only when its trimmed text is non-empty, so an omitted
			// field keeps whatever the new SSHSettings starts with.
			SSHSettings newSettings = new SSHSettings(name, username, host, commandFilePath);

			// -1 marks a request that carried no index.
			newSettings.setIndex(-1);
			String indexText = StringUtils.trim(context.getPostQueryValue(INDEX_PARAM));
			if (StringUtils.isNotEmpty(indexText)) {
				newSettings.setIndex(Integer.parseInt(indexText));
			}

			String password = StringUtils.trim(context.getPostQueryValue(PASSWORD_PARAM));
			if (StringUtils.isNotEmpty(password)) {
				newSettings.setPassword(password);
				password = null;
			}

			String sshKeyFile = StringUtils.trim(context.getPostQueryValue(SSH_KEY_FILE_PARAM));
			if (StringUtils.isNotEmpty(sshKeyFile)) {
				newSettings.setSshKeyPath(sshKeyFile);
			}

			String sshKeyPassword = StringUtils.trim(context.getPostQueryValue(SSH_KEY_PASSWORD_PARAM));
			if (StringUtils.isNotEmpty(sshKeyPassword)) {
				newSettings.setSshKeyPassword(sshKeyPassword);
				sshKeyPassword = null;
			}
			String portText = StringUtils.trim(context.getPostQueryValue(PORT_PARAM));
			if (StringUtils.isNotEmpty(portText)) {
				// Port, delay and duration are parsed with Integer.parseInt, so a port of "22"
				// becomes 22, while "22a" throws and the whole request ends in 400.
				newSettings.setPort(Integer.parseInt(portText));
			}

			String delayText = StringUtils.trim(context.getPostQueryValue(DELAY_PARAM));
			if (StringUtils.isNotEmpty(delayText)) {
				newSettings.setDelay(Integer.parseInt(delayText));
			}

			String durationText = StringUtils.trim(context.getPostQueryValue(DURATION_PARAM));
			if (StringUtils.isNotEmpty(durationText)) {
				newSettings.setDuration(Integer.parseInt(durationText));
			}

			String enabledText = StringUtils.trim(context.getPostQueryValue(ENABLED_PARAM));
			if (StringUtils.isNotEmpty(enabledText)) {
				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// non-empty text disables the action.
				newSettings.setEnabled(Boolean.parseBoolean(enabledText));
			}

			String triggerText = StringUtils.trim(context.getPostQueryValue(TRIGGER_PARAM));
			if (StringUtils.isNotEmpty(triggerText)) {
				newSettings.setTrigger(SSHActionTrigger.fromIniSetting(triggerText));
			}

			return newSettings;
		}
		catch (IllegalArgumentException e)
		{
			// Logged and then rethrown, so the calling handler still answers 400.
			logger.info("Failed to create an SSH action. Invalid values passed from client.");
			throw e;
		}
	}

}
