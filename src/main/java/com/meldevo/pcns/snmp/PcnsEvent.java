/*
 * Exposes one named event's settings as SNMP scalars under a subtree built from the product OID
 * plus ".4" and the event's index, and maps each leaf onto that event's configuration section.
 * addSupportedOIDs registers the leaves, and getValue, validateValue and setValue then dispatch on
 * the exact leaf OID: .1 description, .2 logging, .3 command-file enable, .4 command-file path, .5
 * command-file delay, .6 shutdown enable, .7 shutdown delay. Leaves .6 and .7 exist only when the
 * event has a shutdown action. A static list holds the events shared by the whole process, and a
 * configuration manager taken from the service manager at construction is the store behind every
 * read and write.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.snmp.utils.ApcSNMPScalar;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class PcnsEvent {
	private static final Logger logger = LogManager.getLogger(PcnsEvent.class);
	/**
	 * Process-wide registry filled through addEvent; it persists across instances until
	 * clearAllEvents empties it.
	 */
	private static List<PcnsEvent> allEvents = new ArrayList<PcnsEvent>();

	/**
	 * Base for every event subtree; getOID clones it before appending, so this instance is never
	 * changed.
	 */
	protected OID rootOID = PcnsSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".4");

	/**
	 * Becomes the last sub-identifier of the event's OID, e.g. index 3 gives root.4.3.
	 */
	protected int index;
	protected String name;
	/**
	 * Controls whether the shutdown leaves .6 and .7 are registered, read and written.
	 */
	protected boolean shutdown;

	protected ConfigurationManager config;
	protected VirtualConfigurationManager configUtils;
	protected ServiceManager services;

	/**
	 * Events built this way always carry the shutdown leaves.
	 */
	public PcnsEvent(final String name, final int index, @NonNull final ServiceManager services) {
		this(name, index, true, services);
	}

	public PcnsEvent(final String name, final int index, final boolean hasShutdown,
			@NonNull final ServiceManager services) {
		this.name = name;
		this.index = index;
		this.shutdown = hasShutdown;
		this.services = services;
		// Both managers are fetched once here, so later changes to what the service manager
		// returns are not seen by this event.
		this.config = services.getConfigurationManager();
		this.configUtils = services.getVirtualConfigurationManager();
	}

	public static void addEvent(@NonNull final PcnsEvent event) {
		allEvents.add(event);
	}

	public static List<PcnsEvent> getAllEvents() {
		// The wrapper is a read-only view, so events added later still appear through a previously
		// returned list.
		return Collections.unmodifiableList(allEvents);
	}

	public static void clearAllEvents() {
		allEvents.clear();
	}

	/**
	 * Registers five leaves for every event and two more for events with shutdown; the map is
	 * keyed by OID, so registering the same event twice replaces its entries. Only the description
	 * is read-only.
	 */
	public void addSupportedOIDs(final Map<OID, MOScalar> moList, final PcnsSNMPData snmpData) {
		moList.put(this.getDescOID(),
				new ApcSNMPScalar<>(this.getDescOID(), MOAccessImpl.ACCESS_READ_ONLY, snmpData));
		moList.put(this.getEnableLoggingOID(),
				new ApcSNMPScalar<>(this.getEnableLoggingOID(), MOAccessImpl.ACCESS_READ_WRITE, snmpData));
		moList.put(this.getEnableCommandFileOID(),
				new ApcSNMPScalar<>(this.getEnableCommandFileOID(), MOAccessImpl.ACCESS_READ_WRITE, snmpData));
		moList.put(this.getCommandFilePathOID(),
				new ApcSNMPScalar<>(this.getCommandFilePathOID(), MOAccessImpl.ACCESS_READ_WRITE, snmpData));
		moList.put(getCommandFileDelayOID(),
				new ApcSNMPScalar<>(getCommandFileDelayOID(), MOAccessImpl.ACCESS_READ_WRITE, snmpData));
		if (this.hasShutdown()) {
			moList.put(getEnableShutdownOID(),
					new ApcSNMPScalar<>(getEnableShutdownOID(), MOAccessImpl.ACCESS_READ_WRITE, snmpData));
			moList.put(getShutdownDelayOID(),
					new ApcSNMPScalar<>(getShutdownDelayOID(), MOAccessImpl.ACCESS_READ_WRITE, snmpData));
		}
	}

	public String getName() {
		return name;
	}

	public boolean hasShutdown() {
		return shutdown;
	}

	public OID getOID() {
		// OID.append changes the object it is called on, so the clone keeps rootOID from growing
		// on each call; the leaf getters append to this fresh copy in the same way.
		return ((OID) rootOID.clone()).append(index);
	}

	public OID getDescOID() {
		// For index 3 this yields root.4.3.1.0, the ".0" marking a scalar instance.
		return (getOID()).append(".1.0");
	}

	public OID getEnableLoggingOID() {
		return (getOID()).append(".2.0");
	}

	public OID getEnableCommandFileOID() {
		return (getOID()).append(".3.0");
	}

	public OID getCommandFilePathOID() {
		return (getOID()).append(".4.0");
	}

	public OID getCommandFileDelayOID() {
		return (getOID()).append(".5.0");
	}

	public OID getEnableShutdownOID() {
		return (getOID()).append(".6.0");
	}

	public OID getShutdownDelayOID() {
		return (getOID()).append(".7.0");
	}

	public boolean isSupportedOID(final OID searchOid) {
		// Compares sub-identifiers, not text: with index 3, root.4.3.5.0 and root.4.3 match, while
		// root.4.30.1.0 does not because 30 differs from 3.
		return getOID().leftMostCompare(getOID().size(), searchOid) == 0;
	}

	/**
	 * Returns null for an OID outside this event and for the shutdown leaves of an event without
	 * shutdown.
	 */
	public AbstractVariable getValue(final OID findOID) {
		AbstractVariable value = null;

		logger.trace("getValue");
		// Section and key names for this event are derived from its name.
		final ConfigurationKeys configKeys = new ConfigurationKeys(name);

		if (findOID.equals(getDescOID())) {
			logger.trace("getValue Description");

			final ResourceBundleWrapper rb = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.omaha.i18n.OmahaEventDescriptions",
					Locale.getDefault());
			// Without the bundle the description falls back to "event is:" plus the event name.
			if (rb != null) {
				String desc = Utils.getResourceString(rb, name);
				value = new OctetString(desc);
			}
			else {
				value = new OctetString("event is:" + name);
			}
		}
		else if (findOID.equals(getEnableLoggingOID())) {
			logger.trace("getValue Enable Logging");
			// A missing logging key reads as enabled, reported as 1.
			value = getBoolean(config.getBoolean(configKeys.getSection(), configKeys.getEnableLoggingKey(),
					Boolean.TRUE));
		}
		else if (findOID.equals(getEnableCommandFileOID())) {
			logger.trace("getValue Enable CmdFile");
			value = getBoolean(config.getBoolean(configKeys.getSection(), configKeys.getEnableCommandFileKey(),
					Boolean.TRUE));
		}
		else if (findOID.equals(getCommandFilePathOID())) {
			logger.trace("getValue CmdFile Path");
			String cmdFilePath;
			try {
				// An unset path is not validated: it reads "".
				cmdFilePath = config.getString(configKeys.getSection(), configKeys.getCommandFilePathKey());
				// A configured path is passed through getShutdownCommandFile for its final value.
				if (StringUtils.isNotEmpty(cmdFilePath)) {
					cmdFilePath = configUtils.getShutdownCommandFile(configKeys.getSection(), configKeys.getCommandFilePathKey());
				}
				if (cmdFilePath == null) {
					cmdFilePath = "";
				}
			}
			catch (ConversionException | NoSuchElementException | IllegalArgumentException | IllegalStateException e) {
				// Any read failure is reported as the literal text "missing" instead of an error.
				cmdFilePath = "missing";
			}
			value = new OctetString(cmdFilePath);
		}
		else if (findOID.equals(getCommandFileDelayOID())) {
			logger.trace("getValue CmdFileDelay");
			int cmdFileDelay;
			try {
				cmdFileDelay = config.getInt(configKeys.getSection(), configKeys.getCommandFileDelayKey());
			}
			catch (ConversionException e) {
				// An unconvertible value reads as -1 and a missing key as 0, so a manager can tell
				// the two apart.
				cmdFileDelay = -1;
			}
			catch (NoSuchElementException e) {
				cmdFileDelay = 0;
			}

			value = new Integer32(cmdFileDelay);

		}
		else if (findOID.equals(getEnableShutdownOID())) {
			logger.trace("getValue Enable Shutdown");
			if (this.hasShutdown()) {
				boolean enableShutdown;

				try {
					enableShutdown = config.getBoolean(configKeys.getSection(), configKeys.getEnableShutdownKey());
				}
				catch (NoSuchElementException | ConversionException e) {
					// Both a missing and an unparsable setting read as disabled, reported as 2.
					enableShutdown = false;
					logger.debug("Enable Shutdown not specified in the ini file for:" + name);
				}

				value = getBoolean(enableShutdown);
			}
		}
		else if (findOID.equals(getShutdownDelayOID())) {
			logger.trace("getValue ShutdownDelay");
			if (this.hasShutdown()) {
				int shutdownDelay;

				try {
					shutdownDelay = config.getInt(configKeys.getSection(), configKeys.getShutdownDelayKey());
				}
				catch (ConversionException e) {
					shutdownDelay = -1;
				}
				catch (NoSuchElementException e) {
					shutdownDelay = 0;
				}

				value = new Integer32(shutdownDelay);
			}
		}
		else {
			logger.error("This is not our OID" + findOID.toString());
		}

		return value;
	}

	/**
	 * Encodes booleans as SNMP TruthValue: 1 for true, 2 for false.
	 */
	protected static AbstractVariable getBoolean(final boolean value) {
		Integer32 retValue;
		if (value) {
			retValue = new Integer32(1);
		}
		else {
			retValue = new Integer32(2);
		}
		return retValue;
	}

	/**
	 * Checks a proposed value without storing anything and returns an SNMP error status.
	 */
	public int validateValue(final OID findOID, final Variable newValue) {
		int errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;

		if (findOID.equals(getDescOID()))
		{
			// The description is read-only, so any write is refused.
			errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
		}
		else if (findOID.equals(getEnableLoggingOID()) || findOID.equals(getEnableCommandFileOID())
				|| findOID.equals(getEnableShutdownOID()))
		{
			if (newValue instanceof Integer32)
			{
				int intVal = ((Integer32) newValue).toInt();
				if (intVal == 1 || intVal == 2)
				{
					errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else
				{
					// Only 1 and 2 are TruthValues; for example 0 yields wrongValue, while a
					// string yields wrongType.
					errorStatus = SnmpConstants.SNMP_ERROR_WRONG_VALUE;
				}
			}
			else
			{
				errorStatus = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
			}
		}
		else if (findOID.equals(getCommandFilePathOID()))
		{
			if (newValue instanceof OctetString)
			{
				final String rawStringVal = newValue.toString();
				// Normalize to NFKC so compatibility character sequences become single code points before validation.
				final String normalizedStringVal = Normalizer.normalize(rawStringVal, Normalizer.Form.NFKC);

				final UserFilePathValidator pathValidator = new UserFilePathValidator();

				// An empty or whitespace-only path is refused before the validator runs.
				if (StringUtils.isNotBlank(normalizedStringVal) && pathValidator.isValid(normalizedStringVal, true)) {
					errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else {
					errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			}
			else {
				errorStatus = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
			}
		}
		else if (findOID.equals(getCommandFileDelayOID()) || findOID.equals(getShutdownDelayOID()))
		{
			if (newValue instanceof Integer32)
			{
				final int intVal = ((Integer32) newValue).toInt();

				final IntRangeSetValidator rangeValidator = new IntRangeSetValidator(0);
				// Both delays are limited to whole seconds from 0 to 172800, which is 48 hours.
				rangeValidator.add(0, 172800); // 48h * 60min * 60s = 172800s

				if (rangeValidator.isValid(intVal)) {
					errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else {
					errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			}
			else
			{
				errorStatus = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
			}
		}
		else
		{
			logger.error("This is not our OID" + findOID.toString());
			// An OID outside this event is reported as wrongType.
			errorStatus = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
		}

		return errorStatus;
	}

	/**
	 * Stores a new value in the configuration and returns an SNMP status; host and client are
	 * passed only to the change log.
	 */
	public int setValue(final OID findOID, final AbstractVariable newValue, final String host, final String client)
	{
		logger.debug("setValue");

		// Starts as badValue, so an OID outside this event returns badValue rather than wrongType.
		int errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
		final ConfigurationKeys configKeys = new ConfigurationKeys(name);

		if (findOID.equals(getDescOID())) {
			logger.debug("getValue Description is read only");
			errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
		}
		else if (findOID.equals(getEnableLoggingOID())) {
			errorStatus =
					setBoolean(configKeys.getSection(), configKeys.getEnableLoggingKey(), newValue, host, client);
		}
		else if (findOID.equals(getEnableCommandFileOID())) {
			errorStatus =
					setBoolean(configKeys.getSection(), configKeys.getEnableCommandFileKey(), newValue, host, client);
		}
		else if (findOID.equals(getCommandFilePathOID())) {
			if (newValue != null && newValue instanceof OctetString) {
				// Normalized the same way as in validateValue, so the stored path matches the one
				// that was checked.
				final String normalizedStringVal = Normalizer.normalize(newValue.toString(), Normalizer.Form.NFKC);

				final UserFilePathValidator pathValidator = new UserFilePathValidator();
				if (pathValidator.isValid(normalizedStringVal, true)) {
					// Each accepted change is logged before the configuration is updated.
					PcnsSNMPData.logSet(configKeys.getSection(), configKeys.getCommandFilePathKey(),
							normalizedStringVal, host, client, services.getApplicationErrorHandler());
					config.setProperty(configKeys.getSection(), configKeys.getCommandFilePathKey(), normalizedStringVal);

					errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else {
					errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			}
			else {
				errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
			}
		}
		else if (findOID.equals(getCommandFileDelayOID())) {
			// Only the type is checked here; the delay range is enforced in validateValue.
			if (newValue != null && newValue instanceof Integer32) {
				final Integer32 intNewVal = (Integer32) newValue;

				PcnsSNMPData.logSet(configKeys.getSection(), configKeys.getCommandFileDelayKey(),
						Integer.toString(intNewVal.toInt()), host, client, services.getApplicationErrorHandler());
				config.setProperty(configKeys.getSection(), configKeys.getCommandFileDelayKey(), intNewVal.toInt());

				errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
			}
			else {
				errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
			}
		}
		else if (findOID.equals(getEnableShutdownOID())) {
			errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
			// For an event without shutdown, both shutdown leaves stay at badValue.
			if (this.hasShutdown()) {
				errorStatus =
						setBoolean(configKeys.getSection(), configKeys.getEnableShutdownKey(), newValue, host, client);
			}
		}
		else if (findOID.equals(getShutdownDelayOID())) {
			errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
			if (this.hasShutdown()) {
				if (newValue != null && newValue instanceof Integer32) {
					final Integer32 intNewVal = (Integer32) newValue;

					PcnsSNMPData.logSet(configKeys.getSection(), configKeys.getShutdownDelayKey(),
							Integer.toString(intNewVal.toInt()), host, client, services.getApplicationErrorHandler());
					config.setProperty(configKeys.getSection(), configKeys.getShutdownDelayKey(), intNewVal.toInt());

					errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else {
					errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			}
		}
		else
		{
			logger.error("This is not our OID" + findOID.toString());
		}

		return errorStatus;
	}

	/**
	 * Writes the strings "true" or "false" for TruthValues 1 or 2; any other number, a null value
	 * or a non-integer leaves the setting unchanged and returns badValue.
	 */
	protected int setBoolean(final String section, final String key, final AbstractVariable newValue, final String host,
			final String client)
	{
		int errorStatus;
		if (newValue != null && newValue instanceof Integer32) {
			final Integer32 intNewVal = (Integer32) newValue;
			if (intNewVal.toInt() == 1) {
				PcnsSNMPData.logSet(section, key, String.valueOf(true), host, client,
						services.getApplicationErrorHandler());
				config.setProperty(section, key, String.valueOf(true));
				errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
			}
			else if (intNewVal.toInt() == 2) {
				PcnsSNMPData.logSet(section, key, String.valueOf(false), host, client,
						services.getApplicationErrorHandler());
				config.setProperty(section, key, String.valueOf(false));
				errorStatus = SnmpConstants.SNMP_ERROR_SUCCESS;
			}
			else {
				errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
			}
		}
		else {
			errorStatus = SnmpConstants.SNMP_ERROR_BAD_VALUE;
		}
		return errorStatus;
	}

}
