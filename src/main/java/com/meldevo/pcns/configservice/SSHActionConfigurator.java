/*
 * Manages SSH actions stored as configuration sections named SSHAction followed by an index, with
 * user names and passwords kept separately through AuthHelper. create claims the lowest free
 * index, writes the settings and adds the new section as a false entry in each advanced UPS setup
 * section. delete reverses this: it removes the action from every UPS setup, then clears the
 * section and its credentials. read rebuilds SSHSettings from a section; when a stored command or
 * key path fails UserFilePathValidator, it disables the action and writes it back. create, update
 * and that repair path in read all write through save.
 */
package com.meldevo.pcns.configservice;

import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHActionConfigurator {
	public static final int MIN_INDEX = 0;
	/**
	 * create and getSSHActionsConfigured scan indexes 0 to 99, so create hands out at most 100
	 * slots. validateIndex accepts 0 to 100 inclusive.
	 */
	public static final int MAX_INDEX = 100;
	private static final Logger logger = LogManager.getLogger(SSHActionConfigurator.class);
	@Setter
	@NonNull
	private UserFilePathValidator validator;
	private ConfigurationManager config;
	private AdvancedSetupHelper advancedSetupHelper;
	private AuthHelper authHelper;

	public SSHActionConfigurator(@NonNull final ConfigurationManager config, @NonNull final AuthHelper authHelper, @NonNull final AdvancedSetupHelper advancedSetupHelper) {
		this.authHelper = authHelper;
		this.config = config;
		this.advancedSetupHelper = advancedSetupHelper;
		this.validator = new UserFilePathValidator();
	}

	public boolean hasFreeSlot() {
		return findNextIndex() != null;
	}

	public void create(@NonNull final SSHSettings sshConfig) {
		// Paths are checked before an index is taken, so a rejected request writes nothing.
		validatePaths(sshConfig);

		final Integer freeIndex = findNextIndex();
		if (freeIndex == null) {
			final String message = "Maximum number of SSH Actions already defined.  Can't create a new entry.";
			logger.warn(message);
			throw new IndexOutOfBoundsException(message);
		}

		// The caller's settings object is updated with the chosen index.
		sshConfig.setIndex(freeIndex);

		final String section = getSection(freeIndex);
		save(section, sshConfig);

		// Register the new SSH action as unassigned in every advanced UPS setup section
		final Set<String> sections = config.getSections();
		for (final String currentSection : sections) {
			if (StringUtils.startsWith(currentSection, "advanced_ups_setup_")) {
				config.setProperty(currentSection, section, false);
			}
		}
	}

	public void update(final int index, @NonNull final SSHSettings sshConfig) {
		validatePaths(sshConfig);
		// Does not check that the section exists, so this can also write an unused index. Unlike
		// create, it adds no entries to the UPS setup sections.
		validateIndex(index);

		final String section = getSection(index);
		save(section, sshConfig);
	}

	public SSHSettings read(final int index, final boolean includePasswords) {
		validateIndex(index);
		// An unused index gives null rather than an exception.
		if (isIndexUsed(index) == false) {
			return null;
		}

		SSHSettings sshSettings = null;
		final String section = getSection(index);
		try {
			final String name = config.getString(section, "ssh_action_name");
			final String hostname = config.getString(section, "ssh_target");
			final String commandFilePath = config.getString(section, "ssh_command_path");
			final String username = authHelper.getSSHActionUserName(section);
			final String keyfilePath = config.getString(section, "ssh_keyfile_path");

			sshSettings = new SSHSettings(name, username, hostname, commandFilePath);
			sshSettings.setIndex(index);
			// If any read in this block throws ConversionException or IllegalArgumentException,
			// the catch below logs it. The method then returns the settings filled up to that
			// point, or null if the failure came before construction.
			sshSettings.setEnabled(config.getBoolean(section, "ssh_action_enabled"));
			sshSettings.setDuration(config.getInt(section, "action_duration"));
			sshSettings.setDelay(config.getInt(section, "action_delay"));
			sshSettings.setPort(config.getInt(section, "ssh_port"));
			sshSettings.setTrigger(SSHActionTrigger.fromIniSetting(config.getString(section, "ssh_action_sequence")));
			boolean isValid = true;

			if (!validator.isValid(commandFilePath)) {
				logger.error("read() - Invalid ssh command path detected for SSH Action: {}.  Disabling the action.", section);
				sshSettings.setEnabled(false);
				isValid = false;
			}

			if (StringUtils.isNotBlank(keyfilePath)) {
				if (validator.isValid(keyfilePath)) {
					sshSettings.setSshKeyPath(keyfilePath);
				} else {
					logger.error("read() - Invalid ssh key path detected for SSH Action: {}.  Disabling the action.", section);
					sshSettings.setEnabled(false);
					isValid = false;
				}
			}

			// Credentials are also loaded when a path was invalid, so the write-back below carries
			// them along with the disabled state.
			if (includePasswords || !isValid) {
				sshSettings.setPassword(authHelper.getSSHActionPassword(section));
				sshSettings.setSshKeyPassword(authHelper.getSSHActionKeyfilePassword(section));
			}

			if (config.containsKey(section, "ssh_prompt_regex")) {
				final String promptString = config.getString(section, "ssh_prompt_regex");
				sshSettings.setCustomPrompt(promptString);
			}

			// Writes the disabled state back, so later reads see the action as off.
			if (!isValid) {
				save(getSection(index), sshSettings);
			}

		} catch (final ConversionException | IllegalArgumentException ex) {
			logger.warn(ex);

		}

		return sshSettings;
	}

	public List<SSHSettings> readAll(final boolean includePasswords) {
		final List<SSHSettings> sshActions = new LinkedList<SSHSettings>();

		final Set<String> sections = config.getSections();
		for (final String section : sections) {
			if (StringUtils.startsWith(section, "SSHAction")) {
				try {
					// For example, SSHAction7 gives 7, while a section such as SSHActionX fails
					// parsing and is skipped. The list follows the iteration order of getSections.
					final int index = Integer.parseInt(StringUtils.substringAfter(section, "SSHAction"));
					final SSHSettings sshAction = read(index, includePasswords);

					if (sshAction != null) {
						sshActions.add(sshAction);
					}
				} catch (final NumberFormatException ex) {
					// Do not add malformed entries
				}
			}
		}

		return sshActions;
	}

	public void delete(final int index) {
		validateIndex(index);
		final String section = getSection(index);

		// For all advancedUPSSetup - remove this SSHAction from the list
		final List<UPSSetup> upsSetups = advancedSetupHelper.readUPSSetupsFromConfig();
		for (final UPSSetup upsSetup : upsSetups) {
			upsSetup.removeSSHSetting(section);
		}
		advancedSetupHelper.saveUPSSetupsToConfig(upsSetups);

		// Now delete this sshAction settings
		if (config.containsSection(section)) {
			config.clearSection(section);
		}

		authHelper.removeSSHActionUsername(section);
		authHelper.removeSSHActionPassword(section);
		authHelper.removeSSHActionKeyfilePassword(section);
	}

	private void validateIndex(final int index) {
		if ((index < MIN_INDEX) || (index > MAX_INDEX)) {
			throw new IllegalArgumentException("Index is out of bounds.");
		}
	}

	private void validatePaths(@NonNull final SSHSettings sshConfig) {
		if (!validator.isValid(sshConfig.getCommandFilePath())) {
			throw new IllegalArgumentException("SSH command file is not valid.");
		} else {
			if (StringUtils.isNotBlank(sshConfig.getSshKeyPath()) && !validator.isValid(sshConfig.getSshKeyPath())) {
				throw new IllegalArgumentException("SSH key file path is not valid");
			}
		}
	}

	private Integer findNextIndex() {
		Integer firstFreeIndex = null;

		// Returns the lowest unused index, so indexes freed by delete are reused first. Returns
		// null when all of 0 to 99 are taken.
		for (int i = MIN_INDEX; i < MAX_INDEX; i++) {
			if (isIndexUsed(i) == false) {
				firstFreeIndex = i;
				break;
			}
		}

		return firstFreeIndex;
	}

	private boolean isIndexUsed(final int index) {
		final String section = getSection(index);
		return config.containsSection(section);
	}

	private String getSection(final int index) {
		return "SSHAction" + index;
	}

	private void save(final String section, final SSHSettings sshConfig) {
		config.setProperty(section, "ssh_action_name", sshConfig.getName());
		config.setProperty(section, "ssh_target", sshConfig.getTargetHost());
		config.setProperty(section, "ssh_command_path", sshConfig.getCommandFilePath());
		config.setProperty(section, "ssh_action_enabled", sshConfig.isEnabled());
		config.setProperty(section, "action_delay", sshConfig.getDelay());
		config.setProperty(section, "action_duration", sshConfig.getDuration());
		config.setProperty(section, "ssh_port", sshConfig.getPort());
		config.setProperty(section, "ssh_action_sequence", sshConfig.getTrigger().getIniSetting());

		final String sshKeyFilePath = sshConfig.getSshKeyPath();
		// A null key path leaves any previously stored path untouched.
		if (sshKeyFilePath != null) {
			config.setProperty(section, "ssh_keyfile_path", sshKeyFilePath);
		}

		// The user name and passwords go through AuthHelper rather than section keys. Each is
		// written only when present, so omitting one keeps the stored value.
		if (sshConfig.hasUsername()) {
			authHelper.setSSHActionUserName(section, sshConfig.getUsername());
		}

		if (sshConfig.hasPassword()) {
			authHelper.setSSHActionPassword(section, sshConfig.getPassword());
		}

		if (sshConfig.hasSshKeyPassword()) {
			authHelper.setSSHActionKeyfilePassword(section, sshConfig.getSshKeyPassword());
		}
	}

	/**
	 * Returns the section names of all configured SSH Actions
	 *
	 * @return the configured SSH Action section names
	 */
	public List<String> getSSHActionsConfigured() {
		final List<String> returnList = new ArrayList<String>();
		// Indexes are scanned in ascending order, so the list is sorted by index and never
		// includes index 100.
		for (int i = MIN_INDEX; i < MAX_INDEX; i++) {
			if (isIndexUsed(i)) {
				returnList.add(getSection(i));
			}
		}

		return returnList;
	}

}
