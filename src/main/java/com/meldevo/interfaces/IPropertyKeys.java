/*
 * Holds the string keys that the rest of the program hands to a text or settings lookup. The keys
 * are grouped by area: error boxes, buttons, tabs, UPS status, battery, energy, email, logging,
 * outlets, shutdown, diagnostics and the about page. The interface has no methods and no
 * behaviour; the key strings themselves are all that callers share. Many values carry a dotted
 * group prefix such as "UPS.", "Shutdown.", "Energy." or "Diagnostic.", while others are bare
 * words. Two values end in a dot so that a suffix can be appended to them. Nothing here checks
 * that a key is actually defined where keys are resolved.
 */
package com.meldevo.interfaces;

/**
 * Each constant is a lookup key for a localized text or setting. Code reads it through the string
 * value, not the field name, so a field can be renamed freely, but changing a value needs a
 * matching change wherever that key is defined. These are compile-time constant Strings, so Java
 * copies the values into every class that reads them. After changing a value, recompile the
 * classes that use it, or they keep the old text. Classes that implement this interface can use
 * the names without qualifying them.
 */
public interface IPropertyKeys {

	/* Error boxes */
	public static final String kErrorBoxMsg 					= "ErrorBoxMsg";
	/**
	 * The error-box keys are only identifiers. The wording each one shows comes from wherever the
	 * key is resolved, not from this file.
	 */
	public static final String kFieldRequired 					= "FieldRequired";
	/**
	 * Each value is the field name without its leading k, so "NotANumber" and "ZeroNotAllowed"
	 * name two distinct messages rather than one message with a parameter.
	 */
	public static final String kNotANumber						= "NotANumber";
	public static final String kZeroNotAllowed					= "ZeroNotAllowed";
	/**
	 * The field name and its value differ here. Lookups use "ValueNotFound", so a search for the
	 * field name's text will not find the entry.
	 */
	public static final String kKeyValueNotFound				= "ValueNotFound";
	/**
	 * From here the fields add a Key word that the values do not carry: kKeyOutputVoltage is
	 * looked up as "OutputVoltage", and kKeyVolts as "Volts".
	 */
	public static final String kKeyOutputVoltage				= "OutputVoltage";
	public static final String kKeyVolts						= "Volts";
	/**
	 * Only the field name is shortened here. The key spells out "CharacterSet" in full, so a
	 * search for "CharSet" finds the field but not the definition.
	 */
	public static final String kKeyCharSet						= "CharacterSet";
	/**
	 * Yes and No are two separate keys, so showing a true or false value as text takes one lookup
	 * for each state.
	 */
	public static final String kKeyYes							= "Yes";
	public static final String kKeyNo							= "No";

	/**
	 * These level words are grouped so that one choice list can be built from several keys. Keep
	 * each value unique so one key cannot show another's text.
	 */
	public static final String kKeyNone							= "None";
	public static final String kKeyNormal						= "Normal";
	public static final String kKeyReduced						= "Reduced";

	/**
	 * Low, Medium and High form a second level set next to None, Normal and Reduced. The blank
	 * line above only separates the groups in the source and changes no key.
	 */
	public static final String kKeyLow							= "Low";
	public static final String kKeyMedium						= "Medium";
	public static final String kKeyHigh							= "High";
	
	/* Menu string keys */
	public static final String kKeyApplyButton					= "ButtonApply";
	public static final String kKeyCancelButton					= "ButtonCancel";
	public static final String kKeyOKButton						= "ButtonOK";
	public static final String kKeyTestButton					= "ButtonTest";
	public static final String kKeyResetButton					= "ButtonReset";
	/**
	 * The dot is part of the key text, so "Tooltip.Range" is looked up as one whole string. The
	 * energy tooltip key further on carries no such prefix.
	 */
	public static final String kKeyTooltipRange					= "Tooltip.Range";
	/**
	 * The value differs from the field's Tooltip prefix. Lookups use "EnergyFormatC02" as written.
	 */
	public static final String kKeyTooltipEnergyFormatC02		= "EnergyFormatC02";

	/**
	 * The field says BatteryStatus, but the key ends in "SubHeader", like the other sub-header
	 * keys in this file.
	 */
	public static final String kKeyBatteryStatus				= "BatteryStatusSubHeader";
	/**
	 * Batt is shortened in the key as well as in the field, so the keys are "BattCharge" and
	 * "BattVoltage", not the full word Battery.
	 */
	public static final String kKeyBattCharge					= "BattCharge";
	public static final String kKeyBattVoltage					= "BattVoltage";
	
	/**
	 * Days and Day are separate plural and singular keys. Picking one by count is left to whatever
	 * code shows the number.
	 */
	public static final String kKeyDays 						= "Days";
	public static final String kKeyDay							= "Day";
	public static final String kKeyNever						= "Never";
	/**
	 * The expiration choices are separate keys rather than one key with a number. Adding a new
	 * period needs both a new constant here and a new entry where the keys are resolved.
	 */
	public static final String kKey1DayExpiration				= "1DayExpiration";
	/**
	 * A key string may start with a digit, as these do, even though a Java identifier may not.
	 * Each field puts kKey in front of the number for that reason of syntax.
	 */
	public static final String kKey1WeekExpiration				= "1WeekExpiration";
	public static final String kKey2WeekExpiration				= "2WeekExpiration";
	public static final String kKey1MonthExpiration				= "1MonthExpiration";
	public static final String kKey3MonthExpiration				= "3MonthExpiration";
	public static final String kKey6MonthExpiration				= "6MonthExpiration";
	public static final String kKey1YearExpiration				= "1YearExpiration";
	
	/**
	 * One key per month. Any code that maps a month index to these must keep the
	 * January-to-December order shown here.
	 */
	public static final String kJanuary 						= "January";
	public static final String kFebruary 						= "February";
	public static final String kMarch 							= "March";
	public static final String kApril 							= "April";
	public static final String kMay 							= "May";
	public static final String kJune 							= "June";
	public static final String kJuly 							= "July";
	public static final String kAugust 							= "August";
	public static final String kSeptember 						= "September";
	public static final String kOctober 						= "October";
	public static final String kNovember 						= "November";
	public static final String kDecember 						= "December";
	
	/**
	 * These two short unit keys follow the month names but are not part of the twelve-key
	 * January-to-December run.
	 */
	public static final String kYearsShort 						= "YearsShort";
	public static final String kMonthsShort						= "MonthsShort";
	
	/* Main Window =  keys */
	public static final String kKeyClickToDisable				= "ClickToDisable";
	public static final String kKeyClickToEnable				= "ClickToEnable";
	
	/**
	 * A single key covers an alarm state that cannot be read. No separate key per unknown state
	 * exists in this file.
	 */
	public static final String kKeyUnknownAlarmState			= "UnknownAlarmState";
	
	/* Location of content folder */
	public static final String kHelpDirectory					= "HelpDirectory";
	public static final String kMicroLinkDirectory				= "MicroLinkHelpDirectory";
	public static final String kUPSLinkDirectory				= "UPSLinkHelpDirectory";
	public static final String kSimpleSignalingDirectory		= "SimpleSignalingDirectory";
	public static final String kBackUPSDirectory				= "BackUPSHelpDirectory";
	
	// model name
	public static final String kKeyUnknownModelName				= "UPS.UnknownModelName";
	
	/* Tabs */
	public static final String kKeySimpleSignallingTitle		= "UPS.SimpleName";
	public static final String kKeyUPSStatusTitle				= "UPS.Status";
	public static final String kKeyOutletSetupMenuTitle			= "UPS.OutletSetup";
	public static final String kKeyDiagnosticsTitle				= "UPS.Diagnostics";
	public static final String kKeyConfigUPSSettingsTitle		= "UPS.UPSSettings";
	public static final String kKeyBatteryManagementTitle		= "UPS.BatteryManagement";
	/**
	 * The two ProductCenterLink keys sit among the UPS tab keys but have no "UPS." prefix.
	 */
	public static final String kKeyProductCenterLink			= "ProductCenterLink";
	public static final String kKeyProductCenterLinkTitle		= "ProductCenterLinkTitle";
	
	/**
	 * The PowerChute tab keys repeat the group word, so the top-level title key is
	 * "PowerChute.PowerChute".
	 */
	public static final String kKeyPowerChuteTitle				= "PowerChute.PowerChute";
	public static final String kKeyConfigEventsTitle			= "PowerChute.Events";
	public static final String kKeyEmailSettingsTitle			= "PowerChute.EmailSettings";
	public static final String kKeySNMPSettingsTitle			= "PowerChute.SNMPSettings";
	public static final String kKeyPreferencesTitle				= "PowerChute.Preferences";
	
	/**
	 * The field says ShutdownTitle, but the key is "Shutdown.ServerShutdown". Search by the value
	 * when looking for its definition.
	 */
	public static final String kKeyShutdownTitle				= "Shutdown.ServerShutdown";
	public static final String kKeySetUpWizardTitle				= "Shutdown.SetUpWizard";
	public static final String kKeyShutdownSettingsTitle		= "Shutdown.ShutdownSettings";
	public static final String kKeySequenceTitle				= "Shutdown.Sequence";
	/**
	 * The key says LoadShed while the field says LoadShedding. The outlet page keys further on use
	 * a different prefix, "LoadShedding.".
	 */
	public static final String kKeyLoadSheddingTitle			= "Shutdown.LoadShed";
	public static final String kKeyManualShutdownTitle			= "Shutdown.ManualShutdown";
	public static final String kKeyShutdownNowTitle				= "Shutdown.ShutdownNow";
	public static final String kKeyScheduledShutdownTitle		= "Shutdown.ScheduledShutdown";
	
	/**
	 * The energy group title resolves as "Energy.Management", not as a key that contains the word
	 * Title.
	 */
	public static final String kKeyEnergyTitle					= "Energy.Management";
	public static final String kKeyEnergyReportingTitle			= "Energy.Reporting";
	public static final String kKeyEnergyDashboardTitle			= "Energy.Dashboard";
	public static final String kKeyEnergySettingsTitle			= "Energy.Settings";
	
	public static final String kKeyLogTitle						= "Log.Logging";
	public static final String kKeyLogViewEventLogTitle			= "Log.ViewEventLog";
	/**
	 * ViewEventLog and EventLog are distinct keys, and so are ViewDataLog and DataLog. Within each
	 * pair the two keys differ only by the word View.
	 */
	public static final String kKeyEventLogTitle				= "Log.EventLog";
	public static final String kKeyLogViewDataLogTitle			= "Log.ViewDataLog";
	public static final String kKeyDataLogTitle					= "Log.DataLog";
	/**
	 * This title key has no "Log." prefix, unlike the other Log keys. Lookups use exactly
	 * "LogSettings".
	 */
	public static final String kKeyLogSettingsTitle				= "LogSettings";

	// Units
	public static final String kKeyPercentVA					= "PercentVA";
	public static final String kKeyVDC							= "VDC";
	/**
	 * Minutes and Minute are separate plural and singular keys, like Days and Day above.
	 */
	public static final String kKeyMinutes						= "Minutes";
	public static final String kKeyMinute						= "Minute";
	/**
	 * Celsius and Fahrenheit each have their own key. Switching the temperature scale means
	 * resolving the other key.
	 */
	public static final String kKeyDegreesC						= "DegreesC";
	public static final String kKeyDegreesF						= "DegreesF";

	// UPSStatus fields
	public static final String kKeySystemStatusSubHeader		= "SystemStatusSubHeader";
	public static final String kKeyDeviceStatus					= "DeviceStatus";
	public static final String kKeyUPSLoad						= "UPSLoad";
	public static final String kKeyRuntimeRemaining				= "RuntimeRemaining";
	/**
	 * This key keeps the short form "InternTemp". The threshold keys further down spell out
	 * "InternalTemp", and the two strings are unrelated.
	 */
	public static final String kKeyInternTemp					= "InternTemp";
	/**
	 * The field says Temperature, but the key says Temp: it is "TempValueTemplate".
	 */
	public static final String kKeyTemperatureValueTemplate		= "TempValueTemplate";
	public static final String kKeyLoadPower					= "LoadPower";
	public static final String kKeyLoadCurrent					= "LoadCurrent";
	/**
	 * SoftwareUpdates sits among the status fields, but it is a bare key like its neighbours and
	 * has no status prefix.
	 */
	public static final String kKeySoftwareUpdates				= "SoftwareUpdates";

	public static final String kKeyPowerStatusSubHeader			= "PowerStatusSubHeader";
	public static final String kKeyInputVoltage					= "InputVoltage";
	public static final String kKeyOutputFreq					= "OutputFreq";
	public static final String kKeyInputFreq					= "InputFreq";
	
	// device states
	public static final String kKeyDeviceStatusOK				= "DeviceState.1";
	/**
	 * The default status key is "DeviceState.23" and contains no word such as Default, so a search
	 * for Default will not find where it is defined.
	 */
	public static final String kKeyDefaultDeviceStatus			= "DeviceState.23";
	public static final String kKeyDeviceStatusUPSCommsLost		= "DeviceState.UPSCommsLost";
	public static final String kKeyDeviceStatusUPSOff			= "DeviceState.UPSOff";
	
	/**
	 * The field says PowerSettingsSubHeader, but the key is "UPSPowerSettingsHeader", ending in
	 * Header rather than SubHeader.
	 */
	public static final String kKeyPowerSettingsSubHeader		= "UPSPowerSettingsHeader";
	public static final String kKeyOutputVoltageReadOnlyTooltip	= "OutputVoltageReadOnlyTooltip";
	
	/**
	 * Upper, lower and default bypass limits are three independent keys with no shared prefix.
	 */
	public static final String kKeyUpperBypassLimit				= "UpperBypassLimit";
	public static final String kKeyLowerBypassLimit				= "LowerBypassLimit";
	public static final String kKeyDefaultBypassLimit			= "DefaultBypassLimit";
	
	public static final String kKeyHighTransferVoltage			= "HighTransferVoltage";
	public static final String kKeyLowTransferVoltage			= "LowTransferVoltage";
	
	/**
	 * The NA variant is a separate key, not a suffix on the sensitivity key, because
	 * "PowerQSensitivityNA" has no dot before NA.
	 */
	public static final String kKeyPowerQSensitivity			= "PowerQSensitivity";
	public static final String kKeyPowerQSensitivityNA			= "PowerQSensitivityNA";
	
	public static final String kKeyGeneralSettingsSubHeader		= "GeneralSettingsSubHeader";

	public static final String kKeyModelName					= "ModelName";
	public static final String kKeyAudibleAlarm					= "AudibleAlarm";
	public static final String kKeyPcbeControlsUps				= "PcbeControlsUps";

	// labels for battery
	public static final String kKeyBatteryInstallationDate				= "BatteryInstallationDate";
	public static final String kKeyBatteryPredictedReplacementDate		= "BatteryPredictedReplacementDate";
	/**
	 * OutputLoadThreshold is the base key, and the suffixed keys below repeat its text before the
	 * dot.
	 */
	public static final String kKeyOutputLoadThreshold					= "OutputLoadThreshold";
	/**
	 * Some related keys here share a base name and add a dotted suffix such as ".Units", ".Max",
	 * ".Min" or ".Step". Each suffixed key is still a separate full key.
	 */
	public static final String kKeyOutputLoadThresholdUnits				= "OutputLoadThreshold.Units";
	public static final String kKeyOutputLoadThresholdMax				= "OutputLoadThreshold.Max";
	public static final String kKeyOutputLoadThresholdMin				= "OutputLoadThreshold.Min";
	public static final String kKeyOutputLoadThresholdStep				= "OutputLoadThreshold.Step";
	/**
	 * The internal temperature threshold has Units, Max and Min keys but no Step key, while
	 * OutputLoadThreshold has all four.
	 */
	public static final String kKeyInternalTempThreshold				= "InternalTempThreshold";
	public static final String kKeyInternalTempThresholdUnits			= "InternalTempThreshold.Units";
	public static final String kKeyInternalTempThresholdMax				= "InternalTempThreshold.Max";
	public static final String kKeyInternalTempThresholdMin				= "InternalTempThreshold.Min";
	/**
	 * The warning threshold set also has Units, Max and Min keys and no Step key.
	 */
	public static final String kKeyInternalTempWarningThreshold			= "InternalTempWarningThreshold";
	public static final String kKeyInternalTempWarningThresholdUnits	= "InternalTempWarningThreshold.Units";
	/**
	 * This value has no dot before "Max", unlike its sibling keys. Lookups use
	 * "InternalTempWarningThresholdMax" as written.
	 */
	public static final String kKeyInternalTempWarningThresholdMax		= "InternalTempWarningThresholdMax";
	/**
	 * Min keeps the dot, as ".Min", so the Max and Min keys of this set are built differently from
	 * each other.
	 */
	public static final String kKeyInternalTempWarningThresholdMin		= "InternalTempWarningThreshold.Min";
	/**
	 * This key, LowRuntimeThreshold and LowBatteryThreshold have no Units, Max, Min or Step
	 * companion keys in this file.
	 */
	public static final String kKeyTimeOnBatteryThreshold				= "TimeOnBatteryThreshold";

	public static final String kKeyLowRuntimeThreshold					= "LowRuntimeThreshold";
	/**
	 * The field name ends in Units, but the key "EventActionsCmdFileMinsSecs" has no Units word.
	 */
	public static final String kEventActionsCmdFileMinsSecsUnits		= "EventActionsCmdFileMinsSecs";

	public static final String kEventActionsCmdFileDurationToolTip		= "EventActionsCmdFileDurationToolTip";

	public static final String kKeyLowBatteryThreshold					= "LowBatteryThreshold";

	/**
	 * The LCD read-only warning has one title key and three numbered text keys, 1 to 3. A fourth
	 * part would need both a new constant and a new definition.
	 */
	public static final String kKeyLCDReadOnlyWarningTitle		= "LCDReadOnlyWarningTitle";
	public static final String kKeyLCDReadOnlyWarning1			= "LCDReadOnlyWarning1";
	public static final String kKeyLCDReadOnlyWarning2			= "LCDReadOnlyWarning2";
	public static final String kKeyLCDReadOnlyWarning3			= "LCDReadOnlyWarning3";


	// Energy
	public static final String kEnergyConsumedUpsInstruction			= "EnergyConsumedUpsInstruction";
	
	/**
	 * This key sits in the energy section but uses its own "Country." prefix, while the
	 * explanation key beside it uses "Energy.".
	 */
	public static final String kCountrySelection						= "Country.Selection";
	public static final String kEnergyCountrySelectionExplainText		= "Energy.CountrySelectionExplainText";

	/**
	 * The start and end date keys use their own "Start." and "End." prefixes, and the ordering
	 * error key has no prefix at all.
	 */
	public static final String kStartDate								= "Start.Date";
	public static final String kEndDate									= "End.Date";
	public static final String kEndDateBeforeStartDate					= "EndDateBeforeStartDate";
	public static final String kEnergyCostSubHeading					= "Energy.CostSubHeading";
	public static final String kEnergyCO2SubHeading						= "Energy.CO2SubHeading";
	public static final String kEnergyTableHeading						= "Energy.TableHeading";
	public static final String kEnergyEditCostHistoryInstruction		= "Energy.EditCostHistoryInstruction";
		
	/**
	 * Energy error keys come in two styles: some sit under "Energy.ErrorMsg.", and others sit
	 * directly under "Energy." with Error in the name, as in "Energy.ErrorCostNotNumeric".
	 */
	public static final String kEnergyErrorDateBefore					= "Energy.ErrorMsg.DateBefore";
	public static final String kEnergyErrorDateAfter					= "Energy.ErrorMsg.DateAfter";
	public static final String kEnergyErrorCost							= "Energy.ErrorMsg.Cost";
	public static final String kEnergyErrorCostMaxDecimalPlaces			= "Energy.ErrorMsg.CostMaxDecimalPlaces";
	public static final String kEnergyErrorMissingInstallDateEntry		= "Energy.ErrorMsg.MissingInstallDateEntry";
	/**
	 * The field name starts with a capital K, unlike its neighbours. References must use that
	 * exact spelling.
	 */
	public static final String KEnergyErrorCostDecimalSeparator			= "Energy.ErrorCostDecimalSeparator";
	/**
	 * Not numeric, plus sign and exponential form each get a separate key, so every cost input
	 * problem can show its own message.
	 */
	public static final String kEnergyErrorCostNotNumeric				= "Energy.ErrorCostNotNumeric";
	public static final String kEnergyErrorCostPlusSign					= "Energy.ErrorCostPlusSign";
	public static final String kEnergyErrorCostExponentialNumber		= "Energy.ErrorCostExponentialNumber";
	public static final String kEnergyErrorDate							= "Energy.ErrorDate";
	/**
	 * This key and kKeyTooltipEnergyFormatC02 are written with the digit zero in "C02". The
	 * sub-heading and emitted keys use the letter O in "CO2", and every string is matched exactly
	 * as spelled.
	 */
	public static final String kEnergyErrorFormatC02						= "Energy.ErrorFormatC02";
	public static final String kEnergyTableHeaderDate					= "Energy.TableHeaderDate";
	public static final String kEnergyTableHeaderCost					= "Energy.TableHeaderCost";
	public static final String kEnergyInfinity							= "Energy.Infinity";

	/**
	 * The three totals use three different prefixes, "Cost.", "Energy." and "CO2.", so they do not
	 * form one dotted group.
	 */
	public static final String kKeyCostIncurred							= "Cost.Incurred";
	public static final String kKeyEnergyConsumed						= "Energy.Consumed";
	public static final String kKeyCO2Emitted							= "CO2.Emitted";
	
	/**
	 * These keys end in mixed-case "KWh", while the unit key below is all capitals, "KWH". String
	 * comparison with equals is case-sensitive, so these are different keys.
	 */
	public static final String kCostKWh 								= "CostKWh";
	public static final String kCO2KWh 									= "CO2KWh";
	/**
	 * Kilograms and Pounds are long unit names, and KG and LB below are a separate short pair.
	 * Choosing a unit means resolving the matching key from one pair or the other.
	 */
	public static final String kKilograms 								= "Kilograms";
	public static final String kPounds 									= "Pounds";
	public static final String kKeyKG									= "KG";
	public static final String kKeyLB									= "LB";
	public static final String kKeyKWH									= "KWH";

	/**
	 * The country change dialog has one title key and two numbered message keys.
	 */
	public static final String kEnergyChangeCountryDialogTitle			= "Energy.ChangeCountryDialogTitle";
	public static final String kEnergyChangeCountryDialogMessage1		= "Energy.ChangeCountryDialogMessage1";
	public static final String kEnergyChangeCountryDialogMessage2		= "Energy.ChangeCountryDialogMessage2";

	// Settings
	public static final String kEmailSettingsRequiredTooltip	= "EmailSettingsRequiredTooltip";
	/**
	 * The capital M in "EMailSettings" is part of the key. It differs by case from the
	 * "PowerChute.EmailSettings" tab title and will not match "EmailSettings".
	 */
	public static final String kEMailSettings					= "EMailSettings";

	public static final String kKeySmtpServerHostname			= "SmtpServerHostname";
	public static final String kSmtpPortRangeTooltip			= "SmtpPortRangeTooltip";
	public static final String kKeySmtpPort						= "SmtpPort";
	/**
	 * The protocol label key is "SmtpProtocol". Its choices extend it with ".value." and a
	 * lowercase or uppercase option name.
	 */
	public static final String kKeySmtpProtocol					= "SmtpProtocol";
	/**
	 * Lookups use the dotted ".value." keys for the protocol choices, one per selectable option.
	 */
	public static final String kKeySmtpProtocolNoneValue		= "SmtpProtocol.value.none";
	public static final String kKeySmtpProtocolTLSValue			= "SmtpProtocol.value.TLS";
	public static final String kKeySmtpProtocolSSLValue			= "SmtpProtocol.value.SSL";
	public static final String kKeySmtpCheckServerIdentityEnabled = "SmtpCheckServerIdentityEnabled";
	public static final String kKeyFromEmailAddress				= "FromEmailAddress";
	public static final String kKeySmtpAuthenticationHeader		= "SmtpAuthenticationHeader";
	public static final String kKeySmtpAuthenticationEnabled	= "SmtpAuthenticationEnabled";
	public static final String kKeySmtpServerUsername			= "SmtpServerUsername";
	/**
	 * Pwd is shortened only in the field names. The keys spell out "Password", as in
	 * "SmtpServerPassword" and "SmtpServerConfirmPassword".
	 */
	public static final String kKeySmtpServerPwd				= "SmtpServerPassword";
	public static final String kKeySmtpServerConfirmPwd			= "SmtpServerConfirmPassword";
	public static final String kKeyContactInformationSubHeader	= "ContactInformationSubHeader";
	public static final String kKeyContactName					= "ContactName";
	public static final String kKeySystemLocation				= "SystemLocation";
	/**
	 * "EMailRecipients" keeps the capital M, while "AddEmailRecipient" on the next line does not.
	 * Each must be used with its own casing.
	 */
	public static final String kKeyEMailRecipients				= "EMailRecipients";
	public static final String kKeyAddEmailRecipient			= "AddEmailRecipient";
	public static final String kEmailAddEntryInstruction		= "EmailAddEntryInstruction";
	public static final String kEmailRemoveEntryInstruction		= "EmailRemoveEntryInstruction";
	/**
	 * The test email flow uses two confirm keys here, then a title key and separate success and
	 * failure keys below.
	 */
	public static final String kConfirmTestEmailTitle			= "ConfirmTestEmailTitle";
	public static final String kConfirmTestEmailMessage			= "ConfirmTestEmailMessage";

	public static final String kTestEmailTitle					= "TestEmailTitle";
	public static final String kTestEmailSuccess				= "TestEmailSuccess";
	public static final String kTestEmailFail					= "TestEmailFail";
	public static final String kInvalidIpAddress				= "InvalidIpAddress";
	public static final String kInvalidSmtpServerHostname		= "InvalidSmtpServerHostname";
	public static final String kInvalidSmtpPort					= "InvalidSmtpPort";
	/**
	 * As with the SMTP password keys, the field says Pwd while the keys spell Password, for
	 * example "PasswordRequired" and "PasswordsDoNotMatch".
	 */
	public static final String kPwdRequired						= "PasswordRequired";
	public static final String kUsernameRequired				= "UsernameRequired";
	public static final String kPwdConfirmationRequired			= "PasswordConfirmationRequired";
	public static final String kPwdsDoNotMatch					= "PasswordsDoNotMatch";
	public static final String kFromEmailAddressRequired		= "FromEmailAddressRequired";
	public static final String kSMTPServerHostRequired			= "SMTPServerHostRequired";
	/**
	 * This key only names a message. Any limit on the number of recipients is enforced in the code
	 * that shows it, not here.
	 */
	public static final String kMax10EmailAddresses				= "Max10EmailAddresses";
	public static final String kAllEmailAddressesDeleted		= "AllEmailAddressesDeleted";
	public static final String kAddEmailAddress					= "AddEmailAddress";

		
	/**
	 * The blank lines above only space out the source and do not change any key.
	 */
	public static final String kAddEmailAuthentication			= "AddEmailAuthentication";
	public static final String kEmailAddressChecker				= "EmailAddressChecker";

	// Logging
	public static final String kEventLogConfigurationHeader		= "EventLogConfigurationHeader";
	public static final String kKeyEventLogExpiration			= "EventLogExpiration";
	public static final String kKeyNoExpiration					= "NoExpiration";
	public static final String kKeyDataLogColumnNotAvailable	= "DataLogColumnNotAvailable";

	// Outlet setup
	public static final String kKeyOutletSetupTitle			= "OutletSetup.TitleOfPage";
	public static final String kKeyOutletSetupHeader		= "OutletSetup.Header";
	public static final String kKeyOutletSequenceTitle		= "OutletSequence.TitleOfPage";
	public static final String kKeyOutletSequenceHeader		= "OutletSequence.Header";
	/**
	 * The prefix here is "LoadShedding.", while the shutdown tab title key above uses
	 * "Shutdown.LoadShed". The two strings are distinct.
	 */
	public static final String kKeyLoadShedTitle			= "LoadShedding.TitleOfPage";
	public static final String kKeyLoadShedHeader			= "LoadShedding.Header";
	public static final String kKeyOutletControlTitle		= "OutletControl.TitleOfPage";
	/**
	 * The value does not follow the "OutletControl." pattern of its title key. Lookups use
	 * "headerOutletControl".
	 */
	public static final String kKeyOutletControlHeader		= "headerOutletControl";

	// Shutdown UPS Now 
	public static final String kShutdownSystemNowHeader					= "ShutdownSystemNowHeader";
	public static final String kInitiateShutdownSubHeader				= "InitiateShutdownSubHeader";
	public static final String kShutdownNowInProgressSubHeader			= "ShutdownNowInProgressSubHeader";
	public static final String kBeginOSShutdown							= "BeginOSShutdown";
	/**
	 * The key starts with "PSShutdownNow." even though the field name has no PS in it.
	 */
	public static final String kShutdownNowMinutesSeconds				= "PSShutdownNow.MinutesSeconds";
	public static final String kUPSShutdownType							= "UPSShutdownType";
	/**
	 * The two TurnOnType keys name the restart choices shown for a UPS shutdown.
	 */
	public static final String kDelayedWakeupValue						= "TurnOnType.delayed";
	public static final String kManualRestartValue						= "TurnOnType.manual";
	public static final String kWakeupDelay								= "WakeupDelay";
	/**
	 * The suffix is lowercase ".units", while the threshold keys above use ".Units". Because
	 * matching is case-sensitive, these cannot be swapped.
	 */
	public static final String kWakeupDelayUnits						= "WakeupDelay.units";

	/**
	 * Three keys here end in ".label". "SleepTimeTemplate" has no suffix, so the suffix cannot be
	 * assumed for every key in this block.
	 */
	public static final String kPendingShutdownTime						= "PendingShutdownTime.label";
	public static final String kSelectedRebootTypeSD					= "SelectedRebootTypeSD.label";
	public static final String kSleepTimeTemplate						= "SleepTimeTemplate";
	public static final String kPendingSleepTime						= "PendingSleepTime.label";
	public static final String kConfirmShutdownTitle					= "ConfirmShutdownTitle";
	public static final String kConfirmShutdownMessage					= "ConfirmShutdownMessage";
	public static final String kConfirmCancelMessageSD					= "ConfirmCancelMessageSD";
	/**
	 * The field says ConfirmCancelTitleSD, but the key is "ConfirmCancelShutdownTitle". The
	 * message key just above keeps SD, as "ConfirmCancelMessageSD".
	 */
	public static final String kConfirmCancelTitleSD					= "ConfirmCancelShutdownTitle";
	public static final String kCancelShutdownButton					= "CancelShutdownButton";
		
	// Diagnostics
	public static final String kDiagnosticsUnknownTestResult 		= "Diagnostic.UnknownTestResult";

	/**
	 * The bypass keys are bare names without the "Diagnostic." prefix that the action and result
	 * keys below carry.
	 */
	public static final String kBypassSubHeader						= "BypassSubHeader";
	public static final String kDiagnosticsMainsInputStatus			= "MainsInputStatus";
	public static final String kDiagnosticsEnableBypass				= "EnableBypass";
	public static final String kDiagnosticsDisableBypass			= "DisableBypass";

	/**
	 * One ".value." key exists per diagnostic action choice. The cancel choice is
	 * "Diagnostic.value.cancel", although the field name says CancelCalibration.
	 */
	public static final String kDiagnosticNoneValue					= "Diagnostic.value.none";
	public static final String kDiagnosticsRuntimeValue				= "Diagnostic.value.runtime";
	public static final String kDiagnosticsCancelCalibrationValue	= "Diagnostic.value.cancel";
	public static final String kDiagnosticsSelfTestValue			= "Diagnostic.value.selftest";
	public static final String kDiagnosticsTestAlarmValue			= "Diagnostic.value.testalarm";

	public static final String kDiagnosticsSelfTestHeader			= "SelfTestHeader";
	public static final String kDiagnosticsRuntimeCalibrationHeader = "RuntimeCalibrationHeader";
	/**
	 * The two date keys and the two status keys have no group prefix, unlike the action and result
	 * keys.
	 */
	public static final String kDiagnosticsSelfTestDate			= "SelfTestDate";
	public static final String kDiagnosticsRuntimeCalibDate			= "RuntimeCalibDate";
	public static final String kDiagnosticsLastReplaceBatteryTestStatus = "LastReplaceBatteryTestStatus";
	public static final String kDiagnosticsLastRunTimeCalibrationStatus = "LastRunTimeCalibrationStatus";

	public static final String kDiagnosticsScheduledDiagnosticsSubHeader = "ScheduledDiagnosticsSubHeader";
	/**
	 * The value ends with a dot so that appending a suffix gives a dotted key. For example,
	 * "ScheduledDiagnostics." plus "weekly" gives "ScheduledDiagnostics.weekly". Dropping the dot
	 * would change every key built from it.
	 */
	public static final String kDiagnosticsScheduledDiagnosticsKeyPrefix = "ScheduledDiagnostics.";

	public static final String kDiagnosticsSelectBypassAction			= "SelectBypassAction";
	/**
	 * The field reads as a schedule, but the key is "PerformSelfTest". Search by the value.
	 */
	public static final String kDiagnosticsSchedule							= "PerformSelfTest";
	public static final String kDiagnosticsInitiateDiagnosticsSubHeader 	= "InitiateDiagnosticsSubHeader";
	public static final String kDiagnosticsSelectDiagnosticAction			= "SelectDiagnosticAction";
	/**
	 * An underscore is used here instead of the dot used elsewhere. The key is "Diagnostic_name"
	 * exactly.
	 */
	public static final String kDiagnosticsPerformDiagnosticControlName		= "Diagnostic_name";		

	/**
	 * Result keys share the "Diagnostic.result." prefix, and each is matched as a whole string.
	 * The value spellings, such as "statofcharge", are the keys themselves and must match their
	 * definitions character for character.
	 */
	public static final String kDiagnosticsResultInProgress				= "Diagnostic.result.inprogress";
	public static final String kDiagnosticsResultPassed					= "Diagnostic.result.passed";
	public static final String kDiagnosticsResultCompleted				= "Diagnostic.result.completed";
	public static final String kDiagnosticsResultCancelled				= "Diagnostic.result.cancelled";
	public static final String kDiagnosticsResultFailed					= "Diagnostic.result.failed";
	public static final String kDiagnosticsResultRefused				= "Diagnostic.result.refused";
	public static final String kDiagnosticsResultAborted				= "Diagnostic.result.aborted";
	public static final String kDiagnosticsResultInvalidState			= "Diagnostic.result.invalidstate";
	public static final String kDiagnosticsResultInternalFault			= "Diagnostic.result.internalfault";
	public static final String kDiagnosticsResultStateOfCharge			= "Diagnostic.result.statofcharge";
	public static final String kDiagnosticsResultLoadChange				= "Diagnostic.result.loadchange";
	public static final String kDiagnosticsResultACInputNotAcceptable	= "Diagnostic.result.inputnotacceptable";
	public static final String kDiagnosticsResultLoadTooLow				= "Diagnostic.result.loadtoolow";
	public static final String kDiagnosticsResultOverChargeInProgress	= "Diagnostic.result.overcharge";

	/**
	 * Progress keys sit under "Diagnostic.progress.", and the calibration one is written as the
	 * single lowercase word "runtimecalibration".
	 */
	public static final String kDiagnosticsProgressSelfTest				= "Diagnostic.progress.selftest";
	public static final String kDiagnosticsProgressRunTimeCalibration	= "Diagnostic.progress.runtimecalibration";
		
	// Shutdown Settings Page
	public static final String kKeyShutdownSettingsPageTitle				= "ShutdownSettings.TitleOfPage";
	public static final String kKeyShutdownSettingsPageHeader				= "ShutdownSettings.Header";
	/**
	 * The none-selected text for the command file shares the "ShutdownSettings." prefix with the
	 * page title and header.
	 */
	public static final String kKeyShutdownSettingsCommandFileNoneSelected  = "ShutdownSettings.CommandFileNoneSelected";

	// Preferences Page
	public static final String kKeyPreferencesPageTitle				= "Preferences.TitleOfPage";
	public static final String kKeyPreferencesPageHeader			= "Preferences.Header";
				
	// Help About Page
	public static final String kKeyHelpAboutPageTitle			= "HelpAbout.TitleOfPage";
	public static final String kKeyHelpAboutPageHeader			= "HelpAbout.Header";
	/**
	 * The field says HelpAboutUPSHeader, but the key is "UPSInformationParametersSubHeader" and
	 * carries no HelpAbout prefix.
	 */
	public static final String kKeyHelpAboutUPSHeader			= "UPSInformationParametersSubHeader";

	public static final String kKeyUPSModel						= "UPSModel";
	public static final String kKeyUPSSku						= "UPSSku";
	public static final String kKeyFirmwareRevision				= "FirmwareRevision";
	public static final String kKeyManufactureDate				= "ManufactureDate";
	public static final String kKeySerialNumber					= "SerialNumber";
	/**
	 * The multiple-battery install date is a separate key from kKeyBatteryInstallationDate, so the
	 * two labels can differ.
	 */
	public static final String kKeyMultipleBatteryInstallDate	= "MultipleBatteryInstallDate";
		
	public static final String kKeyUPSIdentification			= "UPSIdentification";
	public static final String kKeyUSBFirmwareRevision			= "USBFirmwareRevision";

	/**
	 * The protected system sub-header groups the server name, IP address, port and operating
	 * system keys that follow. Each is a bare key.
	 */
	public static final String kKeyProtectedSystemInformationSubHeader	= "ProtectedSystemInformationSubHeader";
	public static final String kKeyServerName					= "ServerName";
	public static final String kKeyIpAddress					= "IpAddress";
	public static final String kKeyUPSCommunicationPort			= "UPSCommunicationPort";
	public static final String kKeyOperatingSystem				= "OperatingSystem";

	public static final String kKeyProductVersionSubHeader		= "ProductVersionSubHeader";
	public static final String kKeyProductVersion				= "ProductVersion";
	public static final String kKeyJreVersion					= "JreVersion";
	/**
	 * JreVersion and JreUpdateAvailable are separate keys, one for the version shown and one for
	 * an update notice.
	 */
	public static final String kKeyJreUpdateAvailable			= "JreUpdateAvailable";

	public static final String kKeyDebugInfoSubHeader			= "DebugInfoSubHeader";
	public static final String kKeyDebugInfo					= "DebugInfo";

	public static final String kKeyThirdPartySubHeader			= "ThirdPartySubHeader";
	public static final String kKeyThirdParty					= "ThirdParty";

	public static final String kKeyCopyrightSubHeader			= "CopyrightSubHeader";
	public static final String kKeyCopyright					= "Copyright";

	/**
	 * The first key uses the plural Updates and the second the singular Update, and each must be
	 * spelled as written.
	 */
	public static final String kNoUpdatesAvailable				= "NoUpdatesAvailable";
	public static final String kNewUpdateAvailable				= "NewUpdateAvailable";

	// CreateLoginPage
	public static final String kKeyLoginPageTitle		= "Login.TitleOfPage";

	// CreateShutdownWizardPage
	public static final String kKeyShutdownWizardPageTitle		= "ShutdownWizard.TitleOfPage";
	public static final String kKeyShutdownWizardWelcomePageHeader	= "ShutdownWizard.Header";

	// CreateErrorPage
	public static final String kErrorPageTitle					= "ErrorPage.TitleOfPage";
	public static final String kErrorPageHeader					= "ErrorPage.Header";

	/**
	 * This key sits after the error page keys but has no "ErrorPage." prefix.
	 */
	public static final String kKeyShutdownInProgressName		= "ShutdownInProgressName";

/* BatteryConfigTab */
	
	public static final String kKeyBatteryLifeTimeLabel						= "BatteryLifeTimeLabel";
	public static final String kKeyBatteryNearEnd							= "BatteryLifeTimeNearEnd";
	public static final String kKeyBatteryExceeded							= "BatteryLifeTimeExceeded";
	public static final String kKeyBatteryNearEndAcknowledged				= "BatteryLifeTimeNearEndAcknowledged";
	public static final String kKeyBatteryExceededAcknowledged				= "BatteryLifeTimeExceededAcknowledged";
		
	public static final String kKeyBatteryEventCounter						= "BatteryEventCounter";
	public static final String kKeyBatteryTotalTime							= "BatteryTotalTime";
	public static final String kKeyBatteryExternalPacks						= "BatteryExternalPacks";
	public static final String kKeyBatteryInternalPacks						= "BatteryInternalPacks";
	public static final String kKeyBatteryTotalPacks						= "BatteryTotalPacks";
	public static final String kKeyAlarmNotification						= "AlarmNotification";
	public static final String kKeyAlarmReminderInterval					= "AlarmReminderInterval";
	/**
	 * The battery change date is split into value, month and year keys rather than one combined
	 * date key.
	 */
	public static final String kKeyBatteryChangeValue						= "BatteryChangeValue";
	public static final String kKeyBatteryChangeMonth						= "BatteryChangeMonth";
	public static final String kKeyBatteryChangeYear						= "BatteryChangeYear";
	public static final String kKeyBatteryLifeTimeNearEndMessage			= "BatteryLifeTimeNearEndMessage";
	public static final String kKeyBatteryLifeTimeExceededMessage			= "BatteryLifeTimeExceededMessage";
	public static final String kKeyBatteryPack								= "BatteryPack";
	public static final String kKeyBatteryPackCondition						= "BatteryPackCondition";
	public static final String kKeyBatteryCartridgeStatus					= "BatteryCartridgeStatus";
	/**
	 * "LifeTimeNearEnd" and "BatteryLifeTimeNearEnd" are distinct strings, and so are the two
	 * Exceeded keys. A lookup for one never returns the other.
	 */
	public static final String kKeyLifeTimeNearEnd							= "LifeTimeNearEnd";
	public static final String kKeyLifeTimeExceeded							= "LifeTimeExceeded";
	/**
	 * The value ends with a dot so that a status suffix can be appended to form a full key.
	 * "Input.status." plus "x" gives "Input.status.x". Removing the dot changes every composed
	 * key.
	 */
	public static final String kKeyInputStatusPrefix						= "Input.status.";
	
	
}
