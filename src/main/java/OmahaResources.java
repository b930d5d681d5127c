/*
 * Holds the installer's shared static state: localized message strings, the settings taken from a
 * silent-install properties file, and the routines that write those settings to disk.
 * loadResourceFile fills the message, default credential and group port fields and must run first.
 * readSilentInstallConfigFile then validates the silent configuration and records mode, card
 * addresses, port, protocol and credentials through the setters. writeConfigFile copies that state
 * into a group's INI file and serializes theStorageEntries to m11.cfg, and updateConfigFile
 * converts a table loaded by readConfigFile into a group1 layout. backupINIFile and restoreINIFile
 * carry INI properties across a reinstall through one static snapshot.
 */
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.IPUtils;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.RegexValidator;
import com.meldevo.pcns.m11converter.ConfigConverter;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and there is no instance state, so a value set by one installer step is
 * seen by every later step in the same JVM until something overwrites it.
 */
public class OmahaResources
{
	/**
	 * These four trigger holders are declared as Object with no initializer, so they start null.
	 */
	public static Object NotifierTriggers;
	public static Object ShutdownerTriggers;
	public static Object EventLoggerTriggers;
	public static Object FileRunnerTriggers;

	/**
	 * Message fields like these start null. loadResourceFile assigns most of them by looking up a
	 * key in the resource file, so reading one before that call yields null.
	 */
	public static String TypicalInstallButtonLabel = null;
    public static String CustomInstallButtonLabel = null;

	public static String SaveConfigPanelMsg = null;
	public static String SaveConfigPanelPleaseWaitMsg = null;
    public static String ConnectingToCards = null;
	public static String InstallTypePanelTitle = null;
	public static String InstallCustomBundledJvm = null;
	public static String InstallGroupPanelTitle = null;
	public static String InstallGroupOneFirst = null;
	public static String InstallGroupRadio01 = null;
	public static String InstallGroupRadio02 = null;
	public static String InstallGroupRadio03 = null;
	public static String InstallGroupDesc01 = null;
	public static String InstallGroupDesc02 = null;
	public static String InstallGroupDesc03 = null;
	public static String InstallGroupFurtherDetails = null;
	public static String PCNSWelcomePanelTitle = null;
	public static String PCNSWelcomePanelProduct = null;
	public static String PCNSWelcomePanelProductWin = null;
	public static String PCNSWelcomePanelProductHyperV = null;
	public static String PCNSWelcomePanelProductMac = null;
	public static String PCNSWelcomePanelProductNet = null;
	public static String PCNSWelcomePanelCopyright = null;
	public static String PCNSWelcomePanelUrl = null;
	public static String PCNSWelcomePanelJExpressCopyright1 = null;
	public static String PCNSWelcomePanelJExpressCopyright2 = null;
	public static String CheckRequirementsPanelMsg = null;
	public static String CheckRequirementsPanelPleaseWaitMsg = null;
	public static String PBEAgentDetectedMsg = null;
	public static String PBEServerDetectedMsg = null;
	public static String PcPlusDetectedMsg = null;
	public static String PCSDetectedMsg = null;
	public static String AllGroupDetectedMsg = null;
	public static String HyperVBlockMsg = null;
	public static String VMwareBlockMsg = null;
	public static String EulaNotAcceptedMsg = null;
	public static String PreviousVersionDetectedTitle = null;
	public static String ReinstallAbortlabel = null;
	public static String ReinstallContinueLabel = null;
	public static String ReinstallUpdatePanelTitle = null;
	public static String UpdateInstructions1 = null;
	public static String UpdateInstructions2 = null;
	public static String UpdateNextButtonLabel = null;
	public static String ReinstallUpdateMsg = null;
	public static String PlatformNotSupportedMsg = null;
	public static String JapaneseNotSupportedMsg = null;
	public static String PreviousMultipleInstanceVersionDetectedMsg = null;
	public static String PreviousVersionDetectedMsg = null;
	public static String CheckPanelMsg = null;
	public static String VerifyMsg = null;
	public static String RegisterAdapterPleaseWaitMsg = null;
    public static String RegisterAdapterPanelMsg = null;
	public static String VerifiedCommunication = null;
    public static String RetryMsg01 = null;
    public static String RetryMsg02 = null;
    public static String StopPowerChuteFirstMsg01 = null;
    public static String StopPowerChuteFirstMsg02 = null;
    public static String PleaseWaitMsg = null;
    public static String EmptyFieldErrorMsg = null;
    public static String GatheringAddresses = null;
    public static String SendingRegistration = null;
    public static String VerifyingCommunication = null;
    public static String RegisteringWithCards = null;
    public static String ChangeIPMsg01 = null;
    public static String ChangeIPMsg02 = null;
    public static String ChangeIPMsg03 = null;
    public static String ChangeSecurityInfoMsg = null;
    public static String AuthenticationFailedMsg = null;
    public static String CheckCardMsg = null;
    public static String AlreadyRegisteredMsg = null;
    public static String NoCommMsg = null;
    public static String CommErrorMsg = null;
    public static String CanNotRegisterMsg01 = null;
    public static String CanNotRegisterMsg02 = null;
    public static String ClickToContinue = null;
    public static String RegistrationResults = null;
    public static String FillInAllFieldsMsg = null;
    public static String IPListIsFullMsg01 = null;
    public static String IPListIsFullMsg02 = null;
    public static String IPListIsFullMsg03 = null;
    public static String MultipleAdapterAbort = null;
    public static String DefaultPanelTitle = null;
    public static String InvalidInstallationDirectory = null;
    public static String InvalidInstallationDirectoryUpdate = null;
	public static String InvalidInstallationDirectoryInvalidChars = null;
	public static String InvalidInstallationDirectoryDriveLetter = null;
	public static String InvalidInstallationDirectoryExists = null;
	public static String InvalidInstallationDirectoryContents = null;
    public static String CardIPFieldLabel = null;
    public static String MoreThan1 = null;
    public static String NoMoreThan9 = null;
    public static String NoMoreThan3 = null;
    public static String CardIPFieldHelp = null;
    public static String AddFieldLabel = null;
    public static String AddButtonLabel = null;
    public static String RemoveButtonLabel = null;
    public static String CardPortNumFieldLabel = null;
    public static String CardPortNumFieldHelp = null;
    public static String CardPortNumDefaultValue = null;
    public static String PowerChutePortNumFieldLabel = null;
    public static String PowerChutePortNumFieldHelp = null;
    public static String PowerChutePortNumDefaultValue = null;
    public static String SecurityPanelTitle = null;
    public static String UserNameFieldLabel = null;
    public static String UserNameFieldHelp = null;
    public static String PasswordFieldLabel = null;
    public static String PasswordFieldHelp = null;
    public static String SecurityPhraseFieldLabel = null;
    public static String SecurityPhraseFieldHelp = null;
    public static String SecurityDescriptionMsg01 = null;
    public static String SecurityDescriptionMsg02 = null;
	public static String MultipleIPPanelTitle = null;
	public static String MultipleIPPanelMsg = null;
	public static String MultipleIPPanelSubnetMsg = null;
    public static String MultipleIPPanelMustEnterSubnetMask = null;
    public static String MultipleIPPanelMustEnterValidSubnetMask = null;
    public static String MultipleIPPanelSubnetMaskToolTipMsg = null;
    public static String MultipleIPPanelIPToRegisterToolTipMsg = null;
    public static String MustEnterIP = null;
    public static String MustEnterValidIP = null;
    public static String MustSelectIP = null;
    public static String IPAlreadyUsed = null;
    public static String ContinueLabel = null;
    public static String AbortLabel = null;
    public static String InstallationAbortedMsg = null;
    public static String InvalidIPMsg01 = null;
    public static String InvalidIPMsg02= null;
    public static String InvalidPortMsg01 = null;
    public static String InvalidPortMsg02 = null;
    public static String OldFirmwareVersionMsg01 = null;
    public static String OldFirmwareVersionMsg02 = null;
    public static String OldFirmwareVersionMsg03= null;
    public static String OldFirmwareVersionMsg04 = null;
    public static String MultipleIPs = null;
    public static String RegCommunicatedSuccesfully = null;
    public static String RegInvalidHost = null;
    public static String RegTimeout = null;
    public static String RegUnableToConnect = null;
    public static String RegUnableToRegister = null;
    public static String RegBadSecurity = null;
    public static String RegNotListed = null;
    public static String RegNotParallel = null;
    public static String NotParallelSilcon = null;
    public static String CheckParallelSilcon1 = null;
    public static String CheckParallelSilcon2 = null;
    public static String NotSmartUps = null;
    public static String NotSymmetra = null;
    public static String NotSameModels = null;
    public static String SSLError = null;
    public static String PhraseTooLongMsg = null;
    public static String PhraseTooShortMsg = null;
    public static String PhraseInvalidMsg = null;
    public static String UnixPanelMsg = null;
    public static String UnixInstallingDaemonMsg = null;
    public static String WaitForServicePanelMsg1 = null;
    public static String WaitForServicePanelMsg2 = null;
    public static String FinalPanelNext = null;
    public static String JREInitPanelTitle = null;
    public static String UseExistingPublicJvm = null;
    public static String StopAndGetJvm = null;
    public static String StopAndGetJvmExitMsg = null;
    public static String StopAndGetJvmx64 = null;
    public static String StopAndGetJvmx64ExitMsg = null;
    public static String UseBundledJvm = null;
    public static String PublicJREMsg = null;
    public static String NoPublicJREMsg = null;
    public static String PublicJREx64Msg = null;
    public static String NoPublicJREx64Msg = null;
    public static String WindowsPanelFirewallMsg = null;
    public static String WindowsPanelFirewallTitle = null;
    public static String WinNTPanelMsg = null;
    public static String ContinueAnyways = null;
    public static String ContinueAnywaysTitle = null;
    public static String ContinueAnywaysYes = null;
    public static String ContinueAnywaysNo = null;
    public static String WinNTInstallingServiceMsg = null;
    public static String ServiceDescription = null;
    public static String WinNTYesLabel = null;
    public static String WinNTNoLabel = null;
    public static String InstallationCompleteInstall = null;
    public static String InstallationCompleteUpgrade = null;

    /**
     * Filled from LOCAL_IP_ADDRESS by setLocalhostAddress once the format check passes.
     * getLocalhostAddress consults it only when this host reports more than one IPv4 address.
     */
    public static String LocalhostAddressValue = null;
    public static String LocalSubnetMaskValue = null;

	/**
	 * The error fields are loaded from the dotted error.* keys rather than from keys named like
	 * the fields. getAbortMessage and the fatal paths of readSilentInstallConfigFile hand them to
	 * callers and to logFatalError.
	 */
	public static String ErrorTimeout = null;
	public static String ErrorBadHost = null;
    public static String ErrorTitle = null;
	public static String ErrorCantConnect = null;
	public static String ErrorCantRegister = null;
	public static String ErrorBadSecurity = null;
	public static String ErrorNotParallel = null;
	public static String ErrorNotSmartups = null;
	public static String ErrorNotSymmetra = null;
	public static String ErrorNotSameModels = null;
	public static String ErrorSSL = null;
	public static String ErrorSSLHandshake = null;
	public static String ErrorInvalidMode = null;
	public static String ErrorCantReadSilentConfig = null;
	public static String ErrorInvalidUsername = null;
	public static String ErrorInvalidPassword = null;
	public static String ErrorInvalidAuthPhrase = null;
	public static String ErrorInvalidLocalhost = null;
	/**
	 * OK, Publisher, the support URL, the version and ApplicationTitle are loaded with the other
	 * messages and are not consulted by any logic in this class.
	 */
	public static String OK = null;
    public static String Publisher = null;
    public static String PCNSSupportURL = null;
    public static String PCNSVersion = null;
    public static String ApplicationTitle = null;
    /**
     * Private because only logFatalError uses it, as the MessageFormat pattern that receives the
     * exit value as {0} and the message as {1}.
     */
    private static String FatalError = null;
    public static String RedundantSilconPanelTitle = null;
    public static String RedundantSilconPanelGroupTitle = null;
    public static String RedundantSilconSupportExplanation = null;
    public static String NormalInstallLabel = null;
    public static String NormalInstallHelp = null;
    public static String RedundantSilconSupportLabel = null;
	public static String RedundantSilconHelp = null;
	public static String RedundantSmartUPSSupportLabel = null;
	public static String RedundantSmartUPSHelp = null;
	public static String RedundantSymmetraSupportLabel = null;
	public static String RedundantSymmetraHelp = null;
	public static String RedundantIPList = null;
	public static String MultipleWebCardPanelTitle = null;
	/**
	 * These hold the strings "no" rather than booleans; the boolean redundant flags below are
	 * separate.
	 */
	public static String RedundantSilcons = "no";
	public static String RedundantSmartUPS = "no";
	public static String RedundantSymmetra = "no";

	/**
	 * Port values per install group are kept as text, not numbers. loadResourceFile fills them,
	 * the matching setters can replace them, and getGroupHttpPort, getGroupHttpsPort and
	 * getGroupUdpPort select among them by group number.
	 */
	private static String Group1PcnsUdpPort = null;
	private static String Group2PcnsUdpPort = null;
	private static String Group3PcnsUdpPort = null;
	private static String Group1PcnsHttpWebPort = null;
	private static String Group2PcnsHttpWebPort = null;
	private static String Group3PcnsHttpWebPort = null;
	private static String Group1PcnsHttpsWebPort = null;
	private static String Group2PcnsHttpsWebPort = null;
	private static String Group3PcnsHttpsWebPort = null;

	/**
	 * Each of these starts as the default text loaded from the resource file.
	 * readSilentInstallConfigFile overwrites a field only when the silent config supplies a value
	 * that passes its validator, and writeConfigFile writes all three on a fresh silent install.
	 */
	public static String UserNameFieldDefault;
	public static String PasswordFieldDefault;
	public static String SecurityPhraseFieldDefault;
	public static String CardIPFieldValue;

	/**
	 * Raw INSTALL_JAVA text from the silent config, stored without parsing, so it is null when the
	 * property is absent.
	 */
	private static String installJava;
	/**
	 * Keys are indices turned into INI key names by ConfigurationKeys.getNMCAddressKey. Values may
	 * be null or empty: getNonNullCount ignores both, and writeConfigFile skips only the null
	 * ones.
	 */
	private static Map<Integer, String> ipMap;
	/**
	 * Maps an outlet index to a group number. It is turned into INI keys by
	 * ConfigurationKeys.getOutletGroupKey in the same way as ipMap.
	 */
	private static Map<Integer, Integer> outletMap;
	/**
	 * Holds one of the SINGLE, REDUNDANT or PARALLEL constants when set from the silent config,
	 * always in lowercase, so the equals checks in readSilentInstallConfigFile match whatever
	 * casing the file used.
	 */
	private static String mode;
	/**
	 * Stays 0 until setPort is called, and writeConfigFile writes that 0 if a silent install never
	 * supplied a valid PORT.
	 */
	private static int nmcPort;
	/**
	 * Besides being written out as enrolWithNMC, this flag decides whether each failed validation
	 * in readSilentInstallConfigFile stops the install or is only logged.
	 */
	private static boolean registerWithAdapter;
	private static boolean isUpdate = false;
	private static boolean isSilentInstall = false;
	private static boolean acceptCerts;
	private static boolean eulaAccepted;
	private static boolean redundantSilconInstall = false;
	private static boolean redundantSmartUPSInstall = false;
	private static boolean redundantSymmetraInstall = false;
	/**
	 * One flag serves both protocols: true means http and false means https, so the default state
	 * selects https.
	 */
	private static boolean httpProtocol;

	public static boolean isTypical = false;
	public static boolean isSilentInstall() { return isSilentInstall; }
	public static boolean isUpdate() { return isUpdate; }
	public static boolean isRegisterWithAdapter() { return registerWithAdapter;	}
    public static final int kDefaultOSshutdownerletExecutionDelay						= 10;
	public static final int kDefaultOSshutdownerletTotalExecutionTime					= 10;
	public static final int kDefaultRuntimeVerifierVerificationFrequency				= 300;
	public static final int kDefaultStdPowerSourcePollInterval							= 240;
	public static final int kDefaultSizeOfEventLog										= 1000;
	public static final boolean kDefaultOmahaDefaultEnvironmentValuesSetFlag			= false;
	public static final boolean kDefaultOmahaDefaultValuesSetFlag						= false;
	public static final boolean kDefaultOmahaCommEstablishedSetFlag					= false;
	public static final String NONE = "none";

	/**
	 * Exit values are not kept in numeric order. readSilentInstallConfigFile also passes plain
	 * literals (29, 30, 31, 42 to 46 and 49) to logFatalError, and getAbortMessage decodes
	 * literals from 32 to 47 without constants.
	 */
	public static final int EXIT_SUCCESS							= 0;
	public static final int EXIT_UNSUPPORTED_OS						= 5;
	public static final int EXIT_UPGRADE_NOT_SUPPORTED				= 6;
	public static final int EXIT_CONFLICT_PCPLUS					= 8;
	public static final int EXIT_CONFLICT_PCBE						= 9;
	public static final int EXIT_CONFLICT_PCS						= 10;
	public static final int EXIT_CONFLICT_HYPERV                    = 11;
	public static final int EXIT_INVALID_INSTALL_DIR				= 12;
	public static final int EXIT_UNSUPPORTED_LOCALE                 = 14;
	public static final int EXIT_INVALID_IP                         = 24;
	public static final int EXIT_SILENT_CONFIG_MISSING				= 16;
	public static final int EXIT_EULA_NOT_ACCEPTED                  = 17;
	public static final int EXIT_INVALID_MODE                       = 28;
	public static final int EXIT_INSTALL_SYSTEM_JVM                 = 48;

	/**
	 * readSilentInstallConfigFile compares MODE against these case-insensitively but stores the
	 * constant itself. A file value of "Parallel", for example, is stored as "parallel".
	 */
	public static final String PARALLEL = "parallel";
	public static final String REDUNDANT = "redundant";
	public static final String SINGLE = "single";
	/**
	 * These spellings are compared with equalsIgnoreCase or compareToIgnoreCase, so "YES", "True"
	 * and "On" all count as matches.
	 */
	private static final String YES = "yes";
	private static final String HTTPS = "https";
	private static final String HTTP = "http";
	private static final String ON = "on";
	private static final String TRUE = "true";

	/**
	 * Handed to JreFilenameFilter when deletePreviousProductFiles lists the install directory.
	 */
	public static final String JRE_DIR = "jre";
	/**
	 * The doubled backslashes are Java escapes, so each key holds single backslashes and ends with
	 * one. That lets getBaseRegKey's result be joined directly with a subkey path.
	 */
	public static final String HKLM_SOFTWARE =                      "HKEY_LOCAL_MACHINE\\SOFTWARE\\";
	public static final String HKLM_SOFTWARE_WOW6432NODE =          "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\";
	/**
	 * Also ends with a backslash. Appended to getBaseRegKey() it gives a path such as
	 * HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\ on a JVM that is not
	 * 64-bit.
	 */
	public static final String MICROSOFT_WINDOWS_CURRENT_VERSION_UNINSTALL = "Microsoft\\Windows\\CurrentVersion\\Uninstall\\";

	public static final int DEFAULT_OS_SHUTDOWN_DELAY = 10;

	/** shutdown process timeout value **/
	public static final int DEFAULT_SHUTDOWN_COMMAND_DURATION = 30;

	/**
	 * Returns true when the directory is null or cannot be listed. Otherwise it tries every entry
	 * the filter accepts and keeps going after a failure; the result is false if any single
	 * removal failed.
	 */
	public static boolean deletePreviousProductFiles(String installDirectory)
	{
		// Starting at true is what makes a null directory, or one that cannot be listed, report
		// success.
		boolean success = true;

		if (installDirectory != null)
		{
			File installationDirectory = new File(installDirectory);
			// File.list returns null when the path is not a directory or cannot be read, and
			// returns an empty array when nothing matches. In both cases the loop does not run.
			String[] files = installationDirectory.list(new JreFilenameFilter(JRE_DIR));
			if (files != null)
			{
				for (String filename : files)
				{
					// list() returns names relative to the installation directory
					File f = new File(installationDirectory, filename);

					// The non-short-circuit &= always evaluates the removal on its right, so every
					// entry is attempted even after a failure. With three entries where only the
					// second fails, the result is true, then false, then still false.
					if (f.isDirectory())
						success &= FileSystem.removeDirectory(f);
					else
						success &= FileSystem.removeFile(f.getAbsolutePath());
				}
			}
		}

		return success;
	}

	/**
	 * Maps installer exit values to messages; 34 and 35 share one message. Any value not listed,
	 * including 0, falls back to InstallationAbortedMsg. The messages are null until
	 * loadResourceFile runs.
	 */
	public static String getAbortMessage(int exitValue)
	{
		String message;
		// Codes 34 and 35 fall through to one shared message. Every other unlisted value, negative
		// numbers included, takes the default branch.
		switch (exitValue)
		{
			case 32:
				message = ErrorTimeout;
				break;
			case 33:
				message = ErrorBadHost;
				break;
			case 34:
			case 35:
				message = ErrorCantConnect;
				break;
			case 36:
				message = ErrorBadSecurity;
				break;
			case 37:
				message = ErrorNotParallel;
				break;
			case 38:
				message = ErrorNotSmartups;
				break;
			case 39:
				message = ErrorNotSymmetra;
				break;
			case 40:
				message = ErrorNotSameModels;
				break;
			case 41:
				message = ErrorSSL;
				break;
			case 47:
				message = ErrorSSLHandshake;
				break;
			default:
				message = InstallationAbortedMsg;
				break;
		}
		return message;
	}

	/**
	 * On a 64-bit JVM this returns the Wow6432Node view of HKLM\SOFTWARE, and the plain path
	 * otherwise. Both constants end with a backslash so subkeys can be appended directly.
	 */
	public static String getBaseRegKey()
	{
		// Starts with the plain key so that any JVM not reporting "64", 32-bit or unknown, gets
		// HKLM\SOFTWARE.
		String baseKey = HKLM_SOFTWARE;
		if (is64Bit())
		{
			baseKey = HKLM_SOFTWARE_WOW6432NODE;
		}
		OmahaInstallLogger.debug("Base Key is " + baseKey);
		return baseKey;
	}

	/**
	 * These group getters return null until loadResourceFile or the matching setter has run.
	 */
	public static String getGroup1PcnsHttpsWebPort()
	{
		return Group1PcnsHttpsWebPort;
	}

	public static String getGroup1PcnsHttpWebPort()
	{
		return Group1PcnsHttpWebPort;
	}

	public static String getGroup1PcnsUdpPort()
	{
		return Group1PcnsUdpPort;
	}

	public static String getGroup2PcnsHttpsWebPort()
	{
		return Group2PcnsHttpsWebPort;
	}

	public static String getGroup2PcnsHttpWebPort()
	{
		return Group2PcnsHttpWebPort;
	}

	public static String getGroup2PcnsUdpPort()
	{
		return Group2PcnsUdpPort;
	}

	public static String getGroup3PcnsHttpsWebPort()
	{
		return Group3PcnsHttpsWebPort;
	}

	public static String getGroup3PcnsHttpWebPort()
	{
		return Group3PcnsHttpWebPort;
	}

	public static String getGroup3PcnsUdpPort()
	{
		return Group3PcnsUdpPort;
	}

	/**
	 * Groups 2 and 3 select their own port. Any other value, including 0 or negative, returns
	 * group 1's port.
	 */
	public static String getGroupHttpPort(int group)
	{
		// Group 1's port is the starting value, so the default case needs no assignment of its
		// own. A call with group 1, 0 or 7, for example, returns Group1PcnsHttpWebPort.
		String port = Group1PcnsHttpWebPort;
		switch (group)
		{
			case 2:
				port = Group2PcnsHttpWebPort;
				break;
			case 3:
				port = Group3PcnsHttpWebPort;
				break;
			default:
				break;
		}
		return port;
	}

	/**
	 * Same fallback to group 1 for any group other than 2 or 3.
	 */
	public static String getGroupHttpsPort(int group)
	{
		String port = Group1PcnsHttpsWebPort;
		switch (group)
		{
			case 2:
				port = Group2PcnsHttpsWebPort;
				break;
			case 3:
				port = Group3PcnsHttpsWebPort;
				break;
			default:
				break;
		}
		return port;
	}

	/**
	 * Same fallback to group 1 for any group other than 2 or 3.
	 */
	public static String getGroupUdpPort(int group)
	{
		String port = Group1PcnsUdpPort;
		switch (group)
		{
			case 2:
				port = Group2PcnsUdpPort;
				break;
			case 3:
				port = Group3PcnsUdpPort;
				break;
			default:
				break;
		}
		return port;
	}

	/**
	 * These setters store any string without checking it, replacing the value read from the
	 * resource file for the rest of the run.
	 */
	public static void setGroup1PcnsHttpsWebPort(String port)
	{
		Group1PcnsHttpsWebPort = port;
	}

	public static void setGroup1PcnsHttpWebPort(String port)
	{
		Group1PcnsHttpWebPort = port;
	}

	public static void setGroup1PcnsUdpPort(String port)
	{
		Group1PcnsUdpPort = port;
	}

	public static void setGroup2PcnsHttpsWebPort(String port)
	{
		Group2PcnsHttpsWebPort = port;
	}

	public static void setGroup2PcnsHttpWebPort(String port)
	{
		Group2PcnsHttpWebPort = port;
	}

	public static void setGroup2PcnsUdpPort(String port)
	{
		Group2PcnsUdpPort = port;
	}

	public static void setGroup3PcnsHttpsWebPort(String port)
	{
		Group3PcnsHttpsWebPort = port;
	}

	public static void setGroup3PcnsHttpWebPort(String port)
	{
		Group3PcnsHttpWebPort = port;
	}

	public static void setGroup3PcnsUdpPort(String port)
	{
		Group3PcnsUdpPort = port;
	}

	public static boolean is32Bit()
	{
		// True only when the sun.arch.data.model property is "32". is32Bit and is64Bit are checked
		// independently, so both can be false.
		return System.getProperty("sun.arch.data.model").equalsIgnoreCase("32");
	}

	public static boolean is64Bit()
	{
		// Checks the same property as is32Bit but against "64". A true result here switches
		// getBaseRegKey to the Wow6432Node view.
		return System.getProperty("sun.arch.data.model").equalsIgnoreCase("64");
	}

	public static String getInstallJava()
	{
	    // Null when the silent config had no INSTALL_JAVA entry or was never read.
	    return installJava;
	}

	public static Map<Integer, String> getIpMap()
	{
	    // Returns the map object stored by setIpMap, not a copy, or null before it is set.
	    return ipMap;
	}

	public static String getLocalhostAddress()
    {
        // Stays null unless one of the two selection rules below picks an address.
        String result = null;
        // Read once before enumerating, so a concurrent setLocalhostAddress does not affect this
        // call.
        String userSuppliedValue = OmahaResources.LocalhostAddressValue;
        // A set, so an address reported by more than one interface counts once toward the size
        // check below.
        Set<String> localIps = new HashSet<String>();

        try
        {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();)
            {
                final NetworkInterface cur = interfaces.nextElement();
                // Skipping loopback interfaces entirely means none of their addresses are
                // considered, even non-loopback ones.
                if (cur.isLoopback())
                {
                    continue;
                }

                for (Enumeration<InetAddress> addresses = cur.getInetAddresses(); addresses.hasMoreElements();)
                {
                    InetAddress inetAddress = addresses.nextElement();
                    // Wildcard, loopback and IPv6 addresses are skipped, so only IPv4 addresses
                    // can ever be chosen.
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        // Addresses are kept as dotted-decimal text, so a configured
                        // LOCAL_IP_ADDRESS matches only if it is written in exactly that textual
                        // form.
                        localIps.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        catch (SocketException e)
        {
            // After a SocketException the set holds whatever was gathered before the failure, and
            // selection below still runs on that partial set.
            OmahaInstallLogger.error(e);
        }

        // A single non-loopback IPv4 address wins even if the config named a different one;
        // LocalhostAddressValue is then ignored. With several addresses, the configured value must
        // match one exactly. With none, or no match, the result is null.
        if (localIps.size() == 1)
        {
            // only one address found, we're going to use it
            result = (String) localIps.toArray()[0];
        }
        else if (localIps.contains(userSuppliedValue))
        {
            // multiple IPs found, user-supplied IP needs to match
            result = userSuppliedValue;
        }
        else
        {
            // user-supplied value doesn't match an address on this host
            OmahaInstallLogger.error("IP Specified in config file is not valid for this host.");
        }

        return result;
    }

	/**
	 * Counts values that are neither null nor empty. For example, {1:"a", 2:"", 3:null} gives 1.
	 * The map itself must be non-null because values() is called on it directly.
	 */
	private static int getNonNullCount(Map<Integer, String> collection)
	{
		int result = 0;
		for (String ip : collection.values())
		{
			if (ip != null && !ip.isEmpty())
			{
				result++;
			}
		}

		return result;
	}

	public static String getMode()
	{
	    return mode;
	}

	public static int getPort()
	{
	    return nmcPort;
	}

	/**
	 * httpProtocol starts false, so the protocol is "https" until setHttp(true) or setHttps(false)
	 * is called.
	 */
	public static String getProtocol()
	{
	    // The literal has the same text as the HTTPS constant. Exactly one of "http" and "https"
	    // is returned for any flag value.
	    return isHttpProtocol() ? HTTP : "https";
	}

	public static boolean getAcceptCerts()
    {
        // Defaults to false until setAcceptCerts runs.
        return acceptCerts;
    }

	public static boolean isEulaAccepted()
	{
	    // Defaults to false. Only the silent-config paths in this class set it.
	    return eulaAccepted;
	}

	public static boolean isRedundantSilconInstall()
	{
		return redundantSilconInstall;
	}

	public static boolean isRedundantSmartUPSInstall()
	{
		return redundantSmartUPSInstall;
	}

	public static boolean isRedundantSymmetraInstall()
	{
		return redundantSymmetraInstall;
	}

	public static boolean isHttpProtocol()
	{
	    return httpProtocol;
	}

	public static boolean isHttpsProtocol()
	{
	    // Defined as the negation of isHttpProtocol, so exactly one of the two is true at any
	    // moment.
	    return !isHttpProtocol();
	}

	/**
	 * Must run before any message, default credential or group port field is read; all of them
	 * stay null until then. SaveConfigPanelPleaseWaitMsg deliberately reads the PleaseWaitMsg key.
	 */
	public static void loadResourceFile()
	{
		// One translator serves every lookup below. Most fields share the name of their key; the
		// exceptions are the dotted InvalidInstallationDirectory.* keys, the error.* keys and
		// SaveConfigPanelPleaseWaitMsg.
		LocaleTranslator translator = new LocaleTranslator(".res");
		InvalidInstallationDirectory = translator.getString("InvalidInstallationDirectory");
		InvalidInstallationDirectoryUpdate = translator.getString("InvalidInstallationDirectoryUpdate");
		InvalidInstallationDirectoryInvalidChars = translator.getString("InvalidInstallationDirectory.InvalidChars");
		InvalidInstallationDirectoryDriveLetter = translator.getString("InvalidInstallationDirectory.DriveLetter");
		InvalidInstallationDirectoryExists = translator.getString("InvalidInstallationDirectory.Exists");
		InvalidInstallationDirectoryContents = translator.getString("InvalidInstallationDirectory.Contents");
		PlatformNotSupportedMsg = translator.getString("PlatformNotSupportedMsg");
		JapaneseNotSupportedMsg = translator.getString("JapaneseNotSupportedMsg");
		PCNSWelcomePanelTitle = translator.getString("PCNSWelcomePanelTitle");
		PCNSWelcomePanelProduct = translator.getString("PCNSWelcomePanelProduct");
		PCNSWelcomePanelProductWin = translator.getString("PCNSWelcomePanelProductWin");
		PCNSWelcomePanelProductHyperV = translator.getString("PCNSWelcomePanelProductHyperV");
		PCNSWelcomePanelProductMac = translator.getString("PCNSWelcomePanelProductMac");
		PCNSWelcomePanelProductNet = translator.getString("PCNSWelcomePanelProductNet");
		PCNSWelcomePanelCopyright = translator.getString("PCNSWelcomePanelCopyright");
		PCNSWelcomePanelUrl = translator.getString("PCNSWelcomePanelUrl");
		PCNSWelcomePanelJExpressCopyright1 = translator.getString("PCNSWelcomePanelJExpressCopyright1");
		PCNSWelcomePanelJExpressCopyright2 = translator.getString("PCNSWelcomePanelJExpressCopyright2");
		CheckRequirementsPanelMsg = translator.getString("CheckRequirementsPanelMsg");
		CheckRequirementsPanelPleaseWaitMsg = translator.getString("CheckRequirementsPanelPleaseWaitMsg");
		StopPowerChuteFirstMsg01 = translator.getString("StopPowerChuteFirstMsg01");
		StopPowerChuteFirstMsg02 = translator.getString("StopPowerChuteFirstMsg02");
		FillInAllFieldsMsg = translator.getString("FillInAllFieldsMsg");
		PreviousMultipleInstanceVersionDetectedMsg = translator.getString("PreviousMultipleInstanceVersionDetectedMsg");
		PreviousVersionDetectedMsg = translator.getString("PreviousVersionDetectedMsg");
		PBEAgentDetectedMsg = translator.getString("PBEAgentDetectedMsg");
		PBEServerDetectedMsg = translator.getString("PBEServerDetectedMsg");
		PcPlusDetectedMsg = translator.getString("PcPlusDetectedMsg");
		PCSDetectedMsg = translator.getString("PCSDetectedMsg");
		PreviousVersionDetectedTitle = translator.getString("PreviousVersionDetectedTitle");
		ReinstallAbortlabel = translator.getString("ReinstallAbortlabel");
		ReinstallContinueLabel = translator.getString("ReinstallContinueLabel");
		AllGroupDetectedMsg = translator.getString("AllGroupDetectedMsg");
		HyperVBlockMsg = translator.getString("HyperVBlockMsg");
		VMwareBlockMsg = translator.getString("VMwareBlockMsg");
		EulaNotAcceptedMsg = translator.getString("EulaNotAcceptedMsg");
		ReinstallUpdatePanelTitle = translator.getString("ReinstallUpdatePanelTitle");
		UpdateInstructions1 = translator.getString("UpdateInstructions1");
		UpdateInstructions2 = translator.getString("UpdateInstructions2");
		UpdateNextButtonLabel = translator.getString("UpdateNextButtonLabel");
		ReinstallUpdateMsg = translator.getString("ReinstallUpdateMsg");
		MultipleAdapterAbort = translator.getString("MultipleAdapterAbort");
		JREInitPanelTitle = translator.getString("JREInitPanelTitle");
		PublicJREMsg = translator.getString("PublicJREMsg");
		NoPublicJREMsg = translator.getString("NoPublicJREMsg");
		PublicJREx64Msg = translator.getString("PublicJREx64Msg");
		NoPublicJREx64Msg = translator.getString("NoPublicJREx64Msg");
		UseExistingPublicJvm = translator.getString("UseExistingPublicJvm");
		InstallCustomBundledJvm = translator.getString("InstallCustomBundledJvm");
		StopAndGetJvm = translator.getString("StopAndGetJvm");
		StopAndGetJvmExitMsg = translator.getString("StopAndGetJvmExitMsg");
		StopAndGetJvmx64 = translator.getString("StopAndGetJvmx64");
		StopAndGetJvmx64ExitMsg = translator.getString("StopAndGetJvmx64ExitMsg");
		UseBundledJvm = translator.getString("UseBundledJvm");
		InstallGroupPanelTitle = translator.getString("InstallGroupPanelTitle");
		InstallGroupOneFirst = translator.getString("InstallGroupOneFirst");
		InstallGroupRadio01 = translator.getString("InstallGroupRadio01");
		InstallGroupRadio02 = translator.getString("InstallGroupRadio02");
		InstallGroupRadio03 = translator.getString("InstallGroupRadio03");
		InstallGroupDesc01 = translator.getString("InstallGroupDesc01");
		InstallGroupDesc02 = translator.getString("InstallGroupDesc02");
		InstallGroupDesc03 = translator.getString("InstallGroupDesc03");
		InstallGroupFurtherDetails = translator.getString("InstallGroupFurtherDetails");
		InstallTypePanelTitle = translator.getString("InstallTypePanelTitle");
		TypicalInstallButtonLabel = translator.getString("TypicalInstallButtonLabel");
		CustomInstallButtonLabel = translator.getString("CustomInstallButtonLabel");
		SaveConfigPanelMsg = translator.getString("SaveConfigPanelMsg");
		// Uses the same key as PleaseWaitMsg, which is loaded further down, so both fields end up
		// with identical text.
		SaveConfigPanelPleaseWaitMsg = translator.getString("PleaseWaitMsg");
		FillInAllFieldsMsg = translator.getString("FillInAllFieldsMsg");
		RedundantSilconPanelTitle = translator.getString("RedundantSilconPanelTitle");
		RedundantSilconPanelGroupTitle = translator.getString("RedundantSilconPanelGroupTitle");
		RedundantSilconSupportExplanation = translator.getString("RedundantSilconSupportExplanation");
		NormalInstallLabel = translator.getString("NormalInstallLabel");
		NormalInstallHelp = translator.getString("NormalInstallHelp");
		RedundantSilconSupportLabel = translator.getString("RedundantSilconSupportLabel");
		RedundantSilconHelp = translator.getString("RedundantSilconHelp");
		RedundantSmartUPSSupportLabel = translator.getString("RedundantSmartUPSSupportLabel");
		RedundantSmartUPSHelp = translator.getString("RedundantSmartUPSHelp");
		RedundantSymmetraSupportLabel = translator.getString("RedundantSymmetraSupportLabel");
		RedundantSymmetraHelp = translator.getString("RedundantSymmetraHelp");
		MultipleWebCardPanelTitle = translator.getString("MultipleWebCardPanelTitle");
		AddFieldLabel = translator.getString("AddFieldLabel");
		AddButtonLabel = translator.getString("AddButtonLabel");
		RemoveButtonLabel = translator.getString("RemoveButtonLabel");
		MoreThan1 = translator.getString("MoreThan1");
		NoMoreThan9 = translator.getString("NoMoreThan9");
		NoMoreThan3 = translator.getString("NoMoreThan3");
		MustEnterIP = translator.getString("MustEnterIP");
		MustEnterValidIP = translator.getString("MustEnterValidIP");
		MustSelectIP = translator.getString("MustSelectIP");
		IPAlreadyUsed = translator.getString("IPAlreadyUsed");
		DefaultPanelTitle = translator.getString("DefaultPanelTitle");
		CardIPFieldLabel = translator.getString("CardIPFieldLabel");
		CardIPFieldHelp = translator.getString("CardIPFieldHelp");
		CardPortNumFieldLabel = translator.getString("CardPortNumFieldLabel");
		// Both default port values are loaded as text. Nothing in this class parses them into
		// numbers.
		CardPortNumDefaultValue = translator.getString("CardPortNumDefaultValue");
		CardPortNumFieldHelp = translator.getString("CardPortNumFieldHelp");
		PowerChutePortNumFieldLabel = translator.getString("PowerChutePortNumFieldLabel");
		PowerChutePortNumDefaultValue = translator.getString("PowerChutePortNumDefaultValue");
		PowerChutePortNumFieldHelp = translator.getString("PowerChutePortNumFieldHelp");
		MultipleIPPanelTitle = translator.getString("MultipleIPPanelTitle");
		MultipleIPPanelMsg = translator.getString("MultipleIPPanelMsg");
		MultipleIPPanelSubnetMsg = translator.getString("MultipleIPPanelSubnetMsg");
		MultipleIPPanelMustEnterSubnetMask = translator.getString("MultipleIPPanelMustEnterSubnetMask");
		MultipleIPPanelMustEnterValidSubnetMask = translator.getString("MultipleIPPanelMustEnterValidSubnetMask");
		MultipleIPPanelSubnetMaskToolTipMsg = translator.getString("MultipleIPPanelSubnetMaskToolTipMsg");
		MultipleIPPanelIPToRegisterToolTipMsg = translator.getString("MultipleIPPanelIPToRegisterToolTipMsg");
		CheckPanelMsg = translator.getString("CheckPanelMsg");
		PleaseWaitMsg = translator.getString("PleaseWaitMsg");
		EmptyFieldErrorMsg = translator.getString("EmptyFieldErrorMsg");
		RetryMsg01 = translator.getString("RetryMsg01");
		RetryMsg02 = translator.getString("RetryMsg02");
		InvalidIPMsg01 = translator.getString("InvalidIPMsg01");
		InvalidIPMsg02 = translator.getString("InvalidIPMsg02");
		InvalidPortMsg01 = translator.getString("InvalidPortMsg01");
		InvalidPortMsg02 = translator.getString("InvalidPortMsg02");
		PhraseTooLongMsg = translator.getString("PhraseTooLongMsg");
		PhraseTooShortMsg = translator.getString("PhraseTooShortMsg");
		PhraseInvalidMsg = translator.getString("PhraseInvalidMsg");
		SecurityPanelTitle = translator.getString("SecurityPanelTitle");
		UserNameFieldLabel = translator.getString("UserNameFieldLabel");
		// The loaded default credentials are later replaced by valid silent-config values through
		// setUsername, setPassword and setAuthPhrase.
		UserNameFieldDefault = translator.getString("UserNameFieldDefault");
		UserNameFieldHelp = translator.getString("UserNameFieldHelp");
		PasswordFieldLabel = translator.getString("PasswordFieldLabel");
		PasswordFieldDefault = translator.getString("PasswordFieldDefault");
		PasswordFieldHelp = translator.getString("PasswordFieldHelp");
		SecurityPhraseFieldLabel = translator.getString("SecurityPhraseFieldLabel");
		SecurityPhraseFieldDefault = translator.getString("SecurityPhraseFieldDefault");
		SecurityPhraseFieldHelp = translator.getString("SecurityPhraseFieldHelp");
		SecurityDescriptionMsg01 = translator.getString("SecurityDescriptionMsg01");
		SecurityDescriptionMsg02 = translator.getString("SecurityDescriptionMsg02");
		RegisterAdapterPanelMsg = translator.getString("RegisterAdapterPanelMsg");
		RegisterAdapterPleaseWaitMsg = translator.getString("RegisterAdapterPleaseWaitMsg");
		ChangeIPMsg01 = translator.getString("ChangeIPMsg01");
		ChangeSecurityInfoMsg = translator.getString("ChangeSecurityInfoMsg");
		ChangeIPMsg02 = translator.getString("ChangeIPMsg02");
		ChangeIPMsg03 = translator.getString("ChangeIPMsg03");
		AuthenticationFailedMsg = translator.getString("AuthenticationFailedMsg");
		CanNotRegisterMsg01 = translator.getString("CanNotRegisterMsg01");
		CanNotRegisterMsg02 = translator.getString("CanNotRegisterMsg02");
		CheckCardMsg = translator.getString("CheckCardMsg");
		AlreadyRegisteredMsg = translator.getString("AlreadyRegisteredMsg");
		VerifyMsg = translator.getString("VerifyMsg");
		NoCommMsg = translator.getString("NoCommMsg");
		CommErrorMsg = translator.getString("CommErrorMsg");
		IPListIsFullMsg01 = translator.getString("IPListIsFullMsg01");
		IPListIsFullMsg02 = translator.getString("IPListIsFullMsg02");
		IPListIsFullMsg03 = translator.getString("IPListIsFullMsg03");
		InstallationAbortedMsg = translator.getString("InstallationAbortedMsg");
		OldFirmwareVersionMsg01 = translator.getString("OldFirmwareVersionMsg01");
		OldFirmwareVersionMsg02 = translator.getString("OldFirmwareVersionMsg02");
		OldFirmwareVersionMsg03 = translator.getString("OldFirmwareVersionMsg03");
		OldFirmwareVersionMsg04 = translator.getString("OldFirmwareVersionMsg04");
		AbortLabel = translator.getString("AbortLabel");
		ContinueLabel = translator.getString("ContinueLabel");
		RegisteringWithCards = translator.getString("RegisteringWithCards");
		GatheringAddresses = translator.getString("GatheringAddresses");
		ConnectingToCards = translator.getString("ConnectingToCards");
		SendingRegistration = translator.getString("SendingRegistration");
		VerifyingCommunication = translator.getString("VerifyingCommunication");
		RegistrationResults = translator.getString("RegistrationResults");
		RegCommunicatedSuccesfully = translator.getString("RegCommunicatedSuccesfully");
		RegInvalidHost = translator.getString("RegInvalidHost");
		RegTimeout = translator.getString("RegTimeout");
		RegUnableToConnect = translator.getString("RegUnableToConnect");
		RegUnableToRegister = translator.getString("RegUnableToRegister");
		RegBadSecurity = translator.getString("RegBadSecurity");
		RegNotListed = translator.getString("RegNotListed");
		RegNotParallel = translator.getString("RegNotParallel");
		VerifiedCommunication = translator.getString("VerifiedCommunication");
		NotParallelSilcon = translator.getString("NotParallelSilcon");
		CheckParallelSilcon1 = translator.getString("CheckParallelSilcon1");
		CheckParallelSilcon2 = translator.getString("CheckParallelSilcon2");
		NotSmartUps = translator.getString("NotSmartUps");
		NotSymmetra = translator.getString("NotSymmetra");
		NotSameModels = translator.getString("NotSameModels");
		SSLError = translator.getString("SSLError");
		ClickToContinue = translator.getString("ClickToContinue");
		ContinueAnyways = translator.getString("ContinueAnyways");
		ContinueAnywaysTitle = translator.getString("ContinueAnywaysTitle");
		ContinueAnywaysYes = translator.getString("ContinueAnywaysYes");
		ContinueAnywaysNo = translator.getString("ContinueAnywaysNo");
		WindowsPanelFirewallMsg = translator.getString("WindowsPanelFirewallMsg");
		WindowsPanelFirewallTitle = translator.getString("WindowsPanelFirewallTitle");
		WinNTPanelMsg = translator.getString("WinNTPanelMsg");
		WinNTInstallingServiceMsg = translator.getString("WinNTInstallingServiceMsg");
		WinNTYesLabel = translator.getString("WinNTYesLabel");
		WinNTNoLabel = translator.getString("WinNTNoLabel");
		UnixPanelMsg = translator.getString("UnixPanelMsg");
		UnixInstallingDaemonMsg = translator.getString("UnixInstallingDaemonMsg");
		WaitForServicePanelMsg1 = translator.getString("WaitForServicePanelMsg1");
		WaitForServicePanelMsg2 = translator.getString("WaitForServicePanelMsg2");
		// The group ports come from the resource file as strings, not from constants in this
		// class.
		Group1PcnsUdpPort = translator.getString("Group1PcnsUdpPort");
		Group2PcnsUdpPort = translator.getString("Group2PcnsUdpPort");
		Group3PcnsUdpPort = translator.getString("Group3PcnsUdpPort");
		Group1PcnsHttpWebPort = translator.getString("Group1PcnsHttpWebPort");
		Group2PcnsHttpWebPort = translator.getString("Group2PcnsHttpWebPort");
		Group3PcnsHttpWebPort = translator.getString("Group3PcnsHttpWebPort");
		Group1PcnsHttpsWebPort = translator.getString("Group1PcnsHttpsWebPort");
		Group2PcnsHttpsWebPort = translator.getString("Group2PcnsHttpsWebPort");
		Group3PcnsHttpsWebPort = translator.getString("Group3PcnsHttpsWebPort");
		FinalPanelNext = translator.getString("FinalPanelNext");
		ServiceDescription = translator.getString("ServiceDescription");
		// These error.* strings are the ones getAbortMessage returns and the ones
		// readSilentInstallConfigFile passes to logFatalError.
		ErrorTimeout = translator.getString("error.timeout");
		ErrorBadHost = translator.getString("error.bad.host");
		ErrorCantConnect = translator.getString("error.cant.connect");
		ErrorCantRegister = translator.getString("error.cant.register");
		ErrorBadSecurity = translator.getString("error.bad.security");
		ErrorNotParallel = translator.getString("error.not.parallel");
		ErrorNotSmartups = translator.getString("error.not.smartups");
		ErrorNotSymmetra = translator.getString("error.not.symmetra");
		ErrorNotSameModels = translator.getString("error.not.same.models");
		ErrorSSL = translator.getString("error.ssl");
		ErrorSSLHandshake = translator.getString("error.ssl.handshake");
		ErrorInvalidMode = translator.getString("error.invalid.mode");
		ErrorCantReadSilentConfig = translator.getString("error.cant.read.silent.config");
		ErrorInvalidUsername = translator.getString("error.invalid.username");
		ErrorInvalidPassword = translator.getString("error.invalid.password");
		ErrorInvalidAuthPhrase = translator.getString("error.invalid.authphrase");
		ErrorInvalidLocalhost = translator.getString("error.invalid.localhost");
		ErrorTitle = translator.getString("ErrorTitle");
		OK = translator.getString("OK");
		Publisher = translator.getString("Publisher");
		PCNSVersion = translator.getString("PCNSVersion");
		PCNSSupportURL = translator.getString("PCNSSupportURL");
		ApplicationTitle = translator.getString("ApplicationTitle");
		// Until this line has run, logFatalError formats against a null pattern.
		FatalError = translator.getString("FatalError");
		InstallationCompleteInstall = translator.getString("InstallationCompleteInstall");
		InstallationCompleteUpgrade = translator.getString("InstallationCompleteUpgrade");
	}

	public static void setHttp(boolean b)
	{
	    // Logs the requested value, unlike setHttps, which changes the same flag silently.
	    OmahaInstallLogger.debug("Setting http protocol: " + b);
        httpProtocol = b;
    }

	/**
	 * setHttps(false) selects http; the two setters are inverses over one flag.
	 */
	public static void setHttps(boolean b)
	{
	    httpProtocol = !b;
	}

	public static void setUpgrade(boolean b)
	{
	    OmahaInstallLogger.debug("Setting upgrade to: " + b);
        // writeConfigFile reads this flag both to decide whether the card settings are copied and
        // to keep stored credentials from being overwritten during an update.
        OmahaResources.isUpdate = b;
    }

	public static void setSilentInstall(boolean b)
    {
        OmahaInstallLogger.debug("Setting silent install to: " + b);
        // Also read by writeConfigFile. Either a silent install or an update causes the card
        // settings to be written.
        OmahaResources.isSilentInstall = b;
    }

	public static void setRegisterWithAdapter(boolean b)
	{
	    OmahaInstallLogger.debug("Setting register with adapter to: " + b);
        // Must be set before the silent-config validations, since each one calls
        // isRegisterWithAdapter to choose between aborting and only logging.
        OmahaResources.registerWithAdapter = b;
	}

	public static void setInstallJava(String s)
	{
	    OmahaInstallLogger.debug("Setting Install Java to: " + s);
        // Stored as given. Null is accepted and is logged as "null".
        OmahaResources.installJava = s;
	}

	/**
	 * Logs every entry, then keeps the caller's map itself, so later changes the caller makes to
	 * it are seen here.
	 */
	public static void setIpMap(Map<Integer, String> map)
	{
        // The map is iterated before it is stored, so a null map throws NullPointerException here
        // and leaves the previous ipMap in place.
        for (java.util.Map.Entry<Integer, String> entry : map.entrySet())
        {
            Integer i = entry.getKey();
            String ip = entry.getValue();
            OmahaInstallLogger.debug("IP " + i + " - " + ip);
        }

		OmahaResources.ipMap = map;
	}

	/**
	 * Keeps the caller's map itself, as with setIpMap.
	 */
	public static void setOutletMap(Map<Integer, Integer> map)
	{
	    for (java.util.Map.Entry<Integer, Integer> entry : map.entrySet())
	    {
	        Integer i = entry.getKey();
	        Integer group = entry.getValue();
	        OmahaInstallLogger.debug("Outlet " + i + " - " + group);
	    }

	    // Same ownership as ipMap: the caller's object is kept and read later by writeConfigFile.
	    OmahaResources.outletMap = map;
	}

	public static void setMode(String mode)
	{
	    OmahaInstallLogger.debug("Setting mode to: " + mode);
        // No validation happens here. Any string, null included, is stored and later written as
        // the mode property.
        OmahaResources.mode = mode;
	}

	public static void setPort(int port)
	{
	    OmahaInstallLogger.debug("Setting port: " + port);
        // The range check lives in readSilentInstallConfigFile; this setter accepts any int.
        OmahaResources.nmcPort = port;
	}

	public static void setAcceptCerts(boolean b)
    {
	    OmahaInstallLogger.debug("Setting accept Certs to: " + b);
        OmahaResources.acceptCerts = b;
    }

	public static void setEulaAccepted(boolean b)
	{
	    OmahaInstallLogger.debug("Setting EULA Accepted to: " + b);
	    OmahaResources.eulaAccepted = b;
	}

	public static void setRedundantSilconInstall(boolean b)
	{
		// Unlike most setters, these three redundancy flags are stored without a log line.
		OmahaResources.redundantSilconInstall = b;
	}

	public static void setRedundantSmartUPSInstall(boolean b)
	{
		OmahaResources.redundantSmartUPSInstall = b;
	}

	public static void setRedundantSymmetraInstall(boolean b)
	{
		OmahaResources.redundantSymmetraInstall = b;
	}

	/**
	 * The value is not logged, unlike the other setters.
	 */
	public static void setUsername(String username)
	{
	    OmahaInstallLogger.debug("Setting username");
        // The same field serves as the resource default and as the silent-config value, so after
        // this call the resource default is gone for the rest of the run.
        UserNameFieldDefault = username;
	}

	/**
	 * The value is not logged.
	 */
	public static void setPassword(String password)
	{
	    OmahaInstallLogger.debug("Setting password");
        PasswordFieldDefault = password;
	}

	/**
	 * The value is not logged.
	 */
	public static void setAuthPhrase(String phrase)
	{
	    OmahaInstallLogger.debug("Setting auth phrase");
        SecurityPhraseFieldDefault = phrase;
	}

	public static void setLocalhostAddress(String address)
	{
	    OmahaInstallLogger.debug("Setting localhost address to: " + address);
        // Only the format of the address was checked before this call. Whether it exists on the
        // host is decided in getLocalhostAddress.
        LocalhostAddressValue = address;
	}

	/**
	 * Case-insensitive "yes", "true" or "on" give true. Null, empty or any other text gives false.
	 */
	public static boolean parseBoolean(String val)
	{
	    boolean b = false;
	    if (val != null)
	    {
	        // For example "Yes" and "ON" give true, while "1", "y" and "yes " with a trailing
	        // space give false.
	        b = YES.equalsIgnoreCase(val)
	        || TRUE.equalsIgnoreCase(val)
	        || ON.equalsIgnoreCase(val);
	    }

	    return b;
	}

	/**
	 * Returns false only when a fatal problem was logged. Every check except a missing or
	 * unreadable config file becomes fatal only when REGISTER_WITH_NMC is true; otherwise the bad
	 * value is logged and its setting keeps its earlier value.
	 */
	public static boolean readSilentInstallConfigFile(PropertyList props)
	{
	    OmahaInstallLogger.debug("Reading properties from props list");

	    // Taken from the PropertyList passed in, not from the silent config file, which is named
	    // by a second property of the same list.
	    String silentInstall = props.getProperty("silentInstall");
	    OmahaInstallLogger.debug("SilentInstall: " + silentInstall);
	    // A missing silentInstall property parses as false, which means an interactive install.
	    if ( parseBoolean(silentInstall) )
	    {
	        // Set before the file is checked, so even the unreadable-file failure path leaves
	        // silent install on.
	        setSilentInstall(true);

	        // A null value leads to the defaults branch near the end rather than to an error.
	        String silentConfigFilename = props.getProperty("silentConfigFilename");
	        OmahaInstallLogger.debug("Silent Config Filename: " + silentConfigFilename);

	        if (silentConfigFilename != null)
	        {
	            File f = new File(silentConfigFilename);
	            OmahaInstallLogger.debug("Attempting to read silent install config from file: " + silentConfigFilename);
	            // An unreadable or missing config file aborts even when no registration was
	            // requested, because none of the settings can be known.
	            if (f.exists() && f.canRead())
	            {
    	            // Every value below is read from the file named by silentConfigFilename, and
    	            // each step treats a null result as a missing property.
    	            SilentInstallProperties silentInstallProps = new SilentInstallProperties(silentConfigFilename);

                    String acceptEula = silentInstallProps.getProperty("ACCEPT_EULA");
                    OmahaInstallLogger.debug("Eula accepted: " + acceptEula);
                    // Set before the mode checks, so a later fatal error still leaves the EULA
                    // flag recorded.
                    setEulaAccepted(parseBoolean(acceptEula));

                    String silentInstallJava = silentInstallProps.getProperty("INSTALL_JAVA");
                    OmahaInstallLogger.debug("Install Java: " + silentInstallJava);
                    // Stored as raw text with no check, so any value, or null, is accepted.
                    setInstallJava(silentInstallJava);

                    String silentInstallRegister = silentInstallProps.getProperty("REGISTER_WITH_NMC");
                    OmahaInstallLogger.debug("Register with adapter: " + silentInstallRegister);
                    // This must be read before the validations below, since each of them consults
                    // isRegisterWithAdapter to decide whether a failure is fatal.
                    setRegisterWithAdapter(parseBoolean(silentInstallRegister));

                    String silentInstallMode = silentInstallProps.getProperty("MODE");
                    OmahaInstallLogger.debug("Mode: " + silentInstallMode);
                    // A missing MODE leaves mode null, which also skips the IP count check further
                    // down.
                    if (silentInstallMode == null)
                    {
                        OmahaInstallLogger.debug("Invalid mode string supplied in silent configuration");
                        // When not registering, a missing MODE is only logged and mode keeps its
                        // earlier value, which is null unless set before.
                        if (isRegisterWithAdapter())
                        {
                            logFatalError(ErrorInvalidMode, OmahaResources.EXIT_INVALID_MODE);
                            return false;
                        }
                    }
                    else if (OmahaResources.SINGLE.compareToIgnoreCase(silentInstallMode) == 0)
                    {
                        setMode(OmahaResources.SINGLE);
                    }
                    else if (OmahaResources.REDUNDANT.compareToIgnoreCase(silentInstallMode) == 0)
                    {
                        setMode(OmahaResources.REDUNDANT);
                    }
                    else if (OmahaResources.PARALLEL.compareToIgnoreCase(silentInstallMode) == 0)
                    {
                        setMode(OmahaResources.PARALLEL);
                    }
                    else
                    {
                        OmahaInstallLogger.debug("Invalid mode string supplied in silent configuration");

                        // An unrecognized mode such as "cluster" aborts only when registering.
                        // Otherwise mode keeps its earlier value and parsing continues.
                        if (isRegisterWithAdapter())
                        {
                            logFatalError(ErrorInvalidMode, EXIT_INVALID_MODE);
                            return false;
                        }
                    }

                    // Stored before the count checks, so the map is kept even when the count fails
                    // and the install is not registering.
                    setIpMap(silentInstallProps.getNMCMap());
                    // mode may still be null here after a missing or unknown MODE value without
                    // registration, and then both count checks are skipped.
                    if( getMode() != null )
                    {
                        if( getMode().equals(SINGLE) )
                        {
                            OmahaInstallLogger.debug("Check Number of IP's for Single");
                            // count the non-null entries in the list of IP addresses
                            int count = getNonNullCount(getIpMap());
                            // Single mode needs exactly one usable address. Zero is rejected as
                            // well as two or more.
                            if (count != 1)
                            {
                                OmahaInstallLogger.debug("Too many IPs set for silent mode.");
                                if (isRegisterWithAdapter())
                                {
                                    // Literal exit values are passed here without named constants.
                                    // getNonNullCount would give 2 for two filled entries, which
                                    // fails this check.
                                    logFatalError(InstallationAbortedMsg, 49);
                                    return false;
                                }
                            }
                        }
                        else if (getMode().equals(REDUNDANT) || getMode().equals(PARALLEL))
                        {
                            OmahaInstallLogger.debug("Check Number of IP's for non-Single");
                            // count the non-null entries in the list of IP addresses
                            int count = getNonNullCount(getIpMap());
                            // Redundant and parallel modes need at least two usable addresses,
                            // with no upper limit checked here.
                            if (count < 2)
                            {
                                // For example, one filled address plus one empty string counts as
                                // 1 and fails, while two filled addresses pass.
                                OmahaInstallLogger.debug("Too few IPs for " + getMode() + " mode.");
                                if (isRegisterWithAdapter())
                                {
                                    logFatalError(InstallationAbortedMsg, 31);
                                    return false;
                                }
                            }
                        }
                    }

                    // The outlet map is taken from the same silent properties object and stored
                    // before its groups are checked.
                    setOutletMap(silentInstallProps.getOutletMap());
                    // Outlet groups are checked only through hasValidOutletGroups. The map is
                    // stored whether or not they pass.
                    if( ! silentInstallProps.hasValidOutletGroups() && isRegisterWithAdapter() )
                    {
                        logFatalError(InstallationAbortedMsg, 42);
                        return false;
                    }

                    // Read as text and converted below, so surrounding spaces or a non-numeric
                    // value end in the invalid branch.
                    String portString = silentInstallProps.getProperty("PORT");
                    OmahaInstallLogger.debug("NMC Port: " + portString);

                    Integer port = null;
                    try
                    {
                        // Integer.valueOf throws NumberFormatException for a null or non-numeric
                        // PORT, so port stays null and falls into the invalid branch below.
                        port = Integer.valueOf(portString);
                    }
                    catch (NumberFormatException e)
                    {
                        // ignore
                    }

                    // Accepted NMC ports are 80, 443, and the range added from 5000 to 32768.
                    // Anything else is rejected.
                    IntRangeSetValidator validator = new IntRangeSetValidator();
                    // For example, "8080" passes through the added range, "443" passes as a single
                    // value, and "21" parses but is rejected.
                    validator.add(80);
                    validator.add(443);
                    validator.add(5000, 32768);
                    // The null check must come first, because validator.isValid takes the unboxed
                    // int.
                    if (port != null && validator.isValid(port))
                    {
                        // The Integer is unboxed into the int field.
                        setPort(port);
                    }
                    else
                    {
                        // As with every other silent setting, a bad value only aborts when
                        // registering with the adapter. Otherwise nmcPort keeps its previous value
                        // and installation continues.
                        OmahaInstallLogger.debug("Invalid value for PORT: " + portString);
                        if (isRegisterWithAdapter())
                        {
                            logFatalError(InstallationAbortedMsg, 29);
                            return false;
                        }
                    }

                    String protocol = silentInstallProps.getProperty("PROTOCOL");
                    OmahaInstallLogger.debug("Protocol: " + protocol);
                    // A missing PROTOCOL is not fatal and leaves httpProtocol unchanged, which is
                    // false (https) unless set elsewhere.
                    if (protocol == null)
                    {
                        OmahaInstallLogger.debug("Null value for Protocol");
                    }
                    else if (HTTPS.compareToIgnoreCase(protocol) == 0)
                    {
                        // setHttps(true) stores false in httpProtocol, so getProtocol returns
                        // "https".
                        setHttps(true);
                    }
                    else if (HTTP.compareToIgnoreCase(protocol) == 0)
                    {
                        // For example, PROTOCOL=HTTP matches case-insensitively and sets the flag
                        // to true, so getProtocol returns "http".
                        setHttp(true);
                    }
                    else
                    {
                        OmahaInstallLogger.debug("Invalid value for PROTOCOL: " + protocol);
                        if (isRegisterWithAdapter())
                        {
                            logFatalError(InstallationAbortedMsg, 30);
                            return false;
                        }
                    }

                    String acceptCerts = silentInstallProps.getProperty("ACCEPTCERTS");
                    OmahaInstallLogger.debug("Accept Certs: " + acceptCerts);
                    // parseBoolean treats a missing ACCEPTCERTS as false.
                    setAcceptCerts(parseBoolean(acceptCerts));

                    // validate and set username
                    String username = silentInstallProps.getProperty("USERNAME");
                    // Accepts 1 to 64 characters drawn from word characters, space and the listed
                    // punctuation, anchored at both ends. An empty username therefore fails, while
                    // a missing one (null) is handled separately above and does not fail.
                    String usernameRegex = "^[\\w\" \"!\"#$%&'()\\\\*+,-./:;<=>?@\\^`{|}\\[\\]~]{1,64}$";
                    // The RegexValidator is built from the pattern above, and valid values pass
                    // through to setUsername unchanged.
                    RegexValidator usernameValidator = new RegexValidator(usernameRegex);

                    // A missing username leaves UserNameFieldDefault at the value loaded from the
                    // resource file.
                    if (username == null)
                    {
                        OmahaInstallLogger.debug("No Username specified.");
                    }
                    else if (!usernameValidator.isValid(username))
                    {
                        OmahaInstallLogger.debug("Invalid username specified in silent install cofiguration file.");

                        if (isRegisterWithAdapter())
                        {
                            logFatalError(ErrorInvalidUsername, 43);
                            return false;
                        }
                    }
                    else
                    {
                        // Reached only with a non-null username that passed the pattern.
                        setUsername(username);
                    }

                    String password = silentInstallProps.getProperty("PASSWORD");
                    if (password == null)
                    {
                        OmahaInstallLogger.debug("No Password specified.");
                    }
                    else
                    {
                        // Same character class as the username, but the length must be 3 to 32. A
                        // two-character password is rejected and, when registering, aborts the
                        // install.
                        String passwordRegex = "^[\\w\" \"!\"#$%&'()\\\\*+,-./:;<=>?@\\^`{|}\\[\\]~]{3,32}$";
                        RegexValidator passwordValidator = new RegexValidator(passwordRegex);

                        if (!passwordValidator.isValid(password))
                        {
                            OmahaInstallLogger.debug("Invalid password specified in silent install configuration file.");

                            if (isRegisterWithAdapter())
                            {
                                logFatalError(ErrorInvalidPassword, 44);
                                return false;
                            }
                        }
                        else
                        {
                            // Reached only with a non-null password that matched the 3-to-32
                            // pattern.
                            setPassword(password);
                        }
                    }

                    String authPhrase = silentInstallProps.getProperty("AUTHENTICATION_PHRASE");
                    if (authPhrase == null)
                    {
                        OmahaInstallLogger.debug("No Authentication Phrase specified.");
                    }
                    else
                    {
                        // The first and last characters must be non-whitespace, with 13 to 30
                        // characters of anything between them. That gives a total length of 15 to
                        // 32, so a 15-character phrase passes and a 14-character one fails. A
                        // phrase with a leading or trailing space is rejected.
                        RegexValidator authPhraseValidator = new RegexValidator("^\\S.{13,30}\\S$");

                        if (!authPhraseValidator.isValid(authPhrase))
                        {
                            OmahaInstallLogger.debug("Invalid authentication phrase specified in silent install configuration file.");
                            if (isRegisterWithAdapter())
                            {
                                logFatalError(ErrorInvalidAuthPhrase, 45);
                                return false;
                            }
                        }
                        else
                        {
                            // Reached only with a phrase whose length and end characters passed
                            // the pattern.
                            setAuthPhrase(authPhrase);
                        }
                    }

                    String localIP = silentInstallProps.getProperty("LOCAL_IP_ADDRESS");
                    if (localIP == null)
                    {
                        OmahaInstallLogger.debug("No localhost IP specified.");
                    }
                    else
                    {
                        // Only the format is checked here. Whether the address belongs to this
                        // host is decided later by getLocalhostAddress.
                        if (!IPUtils.getLocalhostValidator().isValid(localIP))
                        {
                            OmahaInstallLogger.debug("Invalid Localhost address specified in silent install configuration file");

                            if (isRegisterWithAdapter())
                            {
                                logFatalError(ErrorInvalidLocalhost, 46);
                                return false;
                            }
                        }
                        else
                        {
                            setLocalhostAddress(localIP);
                        }
                    }

                    // True here means every present setting passed, or failed only in ways that
                    // are not fatal because registration is off.
                    return true;
	            }
	            else
	            {
	                OmahaInstallLogger.debug("Can't read silent install config from file: " + silentConfigFilename);
	                // This abort does not depend on isRegisterWithAdapter; it happens whenever the
	                // named file is missing or unreadable.
	                logFatalError(ErrorCantReadSilentConfig, EXIT_SILENT_CONFIG_MISSING);
                    return false;
	            }
	        }
	        else
	        {
	            // silent install but no config file was specified.
	            // set some sane defaults, up to and including registerWithAdapter = false
	            OmahaInstallLogger.debug("Silent install without config file.");
	            // A silent install without a config file accepts the EULA, does not register, and
	            // does not accept certificates. Mode, port and addresses stay unset.
	            setEulaAccepted(true);
	            // Turning registration off means later card checks cannot abort, and
	            // writeConfigFile writes enrolWithNMC as false.
	            setRegisterWithAdapter(false);
	            setAcceptCerts(false);
	        }

	        return true;
	    }
	    else
        {
	        // Interactive install; this always succeeds.
	        setSilentInstall(false);
	        // Only the silent flag changes on this path. Every other setting keeps whatever value
	        // it already had.
	        return true;
        }
	}

	/**
	 * Only logs; it neither exits nor throws. The caller must return or stop. FatalError receives
	 * the exit value as {0} and the message as {1}, and loadResourceFile must have run or the
	 * pattern is null. A null or empty message logs nothing.
	 */
	public static void logFatalError(String message, int exitValue)
	{
		// The message check protects against calls made before loadResourceFile, when every
		// message field is still null.
		if (message != null && message.length() > 0)
		{
			// MessageFormat formats the int argument as a number, so a value such as 49 appears as
			// "49" in the logged text.
			OmahaInstallLogger.error(MessageFormat.format(FatalError, exitValue, message));
		}
	}

    private static ConfigurationManager getConfig(String baseNodeDir)
    {
        // A new manager is created on every call. Nothing is cached between writeConfigFile and
        // updateConfigFile.
        String configFile = baseNodeDir + File.separator + "pcnsconfig.ini";
        OmahaInstallLogger.debug("Getting handle on config: " + configFile);
        ConfigurationManager configman = new ConfigurationManagerImpl(configFile);
        // Neither writeConfigFile nor updateConfigFile calls save on this manager, so the
        // setProperty calls rely on auto-save being on.
        configman.setAutoSave(true);
        OmahaInstallLogger.debug("Got handle on config");
        return configman;

    }

    private static void saveConfig(String baseNodeDir)
    {
        // Runs after the configuration values are set, so the copy below reflects those values.
        OmahaInstallLogger.debug("saveConfig()");
        try
        {
            String configFile = baseNodeDir + File.separator + "pcnsconfig.ini";
            String configFileBackup = baseNodeDir + File.separator + "pcnsconfig_backup.ini";
            // The backup is taken after all properties are set, so it mirrors the file just
            // written. The permission change with "-r" is applied to both copies.
            FileSystem.copyFile(configFile, configFileBackup);
            ArrayList<String> commandArgs = new ArrayList<String>();
            commandArgs.add("-r");
            WindowsCommands.changePermissions(configFile, commandArgs);
            WindowsCommands.changePermissions(configFileBackup, commandArgs);
        }
        catch (Exception e)
        {
            // Failures are logged at debug level only and not rethrown, so the caller continues
            // even if the backup or permission change failed.
            OmahaInstallLogger.debug(e);
        }

        OmahaInstallLogger.debug("saveConfig() done");
    }

	public static void writeConfigFile(String baseNodeDir, int group, boolean winOS) throws IOException
    {
	    OmahaInstallLogger.debug("writeConfigFile()");

        // Kept outside the try so the finally block can close it. It stays null when nothing is
        // written.
        ObjectOutputStream oos = null;

        try
        {
            // With an empty directory or a group of 0 or less, nothing is written, and the method
            // returns without any error.
            if ((baseNodeDir != null) && (baseNodeDir.length() > 0) && (group > 0))
            {
                OmahaInstallLogger.debug("writeConfigFile(): Writing configuration file");
                OmahaInstallLogger.debug("writeConfigFile(): Writing using base node directory: " + baseNodeDir);

                String nodeDirectory = baseNodeDir;
                // Drops the last character of baseNodeDir, so callers must pass a directory that
                // ends with a separator. For example, "C:\pcns\group1\" becomes "C:\pcns\group1".
                // The appends to nodeDirectory below ("bin", "comp", "m11.cfg") rely on that same
                // trailing separator.
                String groupPath = nodeDirectory.substring(0, (nodeDirectory.length() - 1));
                // Appended without a separator: "C:\pcns\group1\" gives "C:\pcns\group1\bin", and
                // the notifier path becomes "C:\pcns\group1\bin\notifier".
                String pcnsShutdownCommandBase = nodeDirectory + "bin";
                String pcnsNotifierExecCommand = pcnsShutdownCommandBase + File.separator + "notifier";
                // host.ApplicationDirectory is the group directory without its trailing separator,
                // while the component directory and notifier path keep it.
                String hostAppDirKey = groupPath;
                String hostComponentDirKey = nodeDirectory + "comp";

                OmahaInstallLogger.debug("Setting host.ApplicationDirectory to: " + hostAppDirKey);
                // put replaces any value for the same key that readConfigFile loaded, so these
                // three keys always reflect the current directory.
                theStorageEntries.put("host.ApplicationDirectory", hostAppDirKey);
                OmahaInstallLogger.debug("Setting host.ComponentDirectory to: " + hostComponentDirKey);
                theStorageEntries.put("host.ComponentDirectory", hostComponentDirKey);
                OmahaInstallLogger.debug("Setting Notifier.NotifierExe to: " + pcnsNotifierExecCommand);
                theStorageEntries.put("Notifier.NotifierExe",pcnsNotifierExecCommand);

                // The manager auto-saves, so each setProperty below is written as it is made.
                ConfigurationManager config = getConfig(nodeDirectory);

                // Windows uses shutdown.cmd, and other systems use the shutdown file in the same
                // bin directory.
                if(winOS)
                {
                    OmahaInstallLogger.debug("Setting shutdown command to: " + pcnsShutdownCommandBase + File.separator + "shutdown.cmd");
                	config.setProperty("Shutdown", "shutdownCommand", pcnsShutdownCommandBase + File.separator + "shutdown.cmd" );
                }
                else
                {
                    OmahaInstallLogger.debug("Setting shutdown command to: " + pcnsShutdownCommandBase+File.separator + "shutdown");
                    config.setProperty("Shutdown", "shutdownCommand", pcnsShutdownCommandBase+File.separator + "shutdown" );
                }

                // NMC settings are copied into the INI file only for silent installs and updates.
                // Otherwise this method writes just the shutdown command and the m11.cfg entries.
                if(isSilentInstall() || isUpdate())
                {
                    OmahaInstallLogger.debug("Setting mode: " + getMode());
                    config.setProperty("NetworkManagementCard", "mode", getMode());
                    OmahaInstallLogger.debug("Setting Port: " + getPort());
                    // Written as 0 when no valid PORT was ever set.
                    config.setProperty("NetworkManagementCard", "port", getPort());
                    OmahaInstallLogger.debug("Setting Protocol: " + getProtocol());
                    config.setProperty("NetworkManagementCard", "protocol", getProtocol());
                    OmahaInstallLogger.debug("Setting Accept Certs: " + getAcceptCerts());
                    config.setProperty("NetworkManagementCard", "acceptCerts", getAcceptCerts());
                    // Records whether registration was requested, so the written file carries the
                    // same flag that governed validation.
                    config.setProperty("NetworkManagementCard", "enrolWithNMC", isRegisterWithAdapter());

                    if(ipMap != null)
                    {
                        for(java.util.Map.Entry<Integer, String> entry : ipMap.entrySet())
                        {
                            // Each map index is turned into its INI key name. The address values
                            // are written without any further check.
                            String key = ConfigurationKeys.getNMCAddressKey(entry.getKey());
                            String value = entry.getValue();
                            // Null entries are skipped, so the matching address key in the INI
                            // file keeps its prior value rather than being cleared.
                            if (value != null)
                            {
                                OmahaInstallLogger.debug("Setting " + key + " to: " + value);
                                config.setProperty("NetworkManagementCard", key, value);
                            }
                        }
                    }
                    else
                    {
                        OmahaInstallLogger.debug("IPMap is null");
                    }

                    if(outletMap != null)
                    {
                        for(java.util.Map.Entry<Integer, Integer> entry : outletMap.entrySet())
                        {
                            String key = ConfigurationKeys.getOutletGroupKey(entry.getKey());
                            Integer value = entry.getValue();
                            // Null outlet groups are skipped for the same reason, leaving any
                            // existing key untouched.
                            if (value != null)
                            {
                                OmahaInstallLogger.debug("Setting " + key + " to: " + value);
                                config.setProperty("NetworkManagementCard", key, value);
                            }
                        }
                    }
                    else
                    {
                        OmahaInstallLogger.debug("Outletmap is null");
                    }

                    // Credentials are written only on a fresh silent install. An update keeps
                    // whatever the existing configuration already holds.
                    if(isSilentInstall() && !isUpdate())
                    {
                        // These fields hold the resource defaults unless the silent config
                        // supplied valid replacements.
                        config.setProperty("NetworkManagementCard", "username", UserNameFieldDefault);
                        config.setProperty("NetworkManagementCard", "password", PasswordFieldDefault);
                        config.setProperty("NetworkManagementCard", "authenticationPhrase", SecurityPhraseFieldDefault);
                    }

                    // getLocalhostAddress re-enumerates the interfaces on each call, and it is
                    // called twice here. A null result is written as the localHostAddress value.
                    OmahaInstallLogger.debug("Setting Localhost: " + getLocalhostAddress());
                    config.setProperty("Networking", "localHostAddress", getLocalhostAddress());
                }

                // save the configuration back to the file.
                saveConfig(nodeDirectory);

                OmahaInstallLogger.debug("Write old Values to write to m11.cfg");
                // theStorageEntries holds whatever readConfigFile loaded, plus the three directory
                // keys put above. The whole table is serialized into m11.cfg.
                for(String value : theStorageEntries.keySet())
                {
                    OmahaInstallLogger.debug("key: " + value);
                }

                // nodeDirectory must end with a separator here too. For example,
                // "/opt/pcns/group1/" produces "/opt/pcns/group1/m11.cfg".
                oos = new ObjectOutputStream( new FileOutputStream( nodeDirectory + "m11.cfg"));
	            oos.writeObject(theStorageEntries);
	            OmahaInstallLogger.debug("OmahaResources::writeConfigFile(): Finished writing configuration file for UPS cluster group " + group);
            }
        }
        catch ( IOException e )
        {
            OmahaInstallLogger.debug("writeConfigFile(): Caught Exception:" + e);
            // Rethrown after logging so the caller still sees the failure. The finally block runs
            // first.
            throw e;
        }
        finally
        {
            // The stream is flushed and closed even when writing failed. The IOException is still
            // rethrown to the caller.
            if ( oos != null )
            {
                oos.flush();
                oos.close();
            }
        }
    }

	/**
	 * Shared between readConfigFile, writeConfigFile and updateConfigFile. It starts empty, so
	 * writeConfigFile without a prior read serializes only the three directory keys.
	 */
	private static Hashtable<String, Object> theStorageEntries = new Hashtable<String, Object> ();

	/**
	 * Null until backupINIFile reads an existing file; restoreINIFile does nothing while it is
	 * null.
	 */
	private static Map<String, Object> theINIConfiguration;

    /**
     * Targets whatever path is passed in, which need not be the file the snapshot was read from.
     */
    public static void restoreINIFile(String pcnsConfigFile)
    throws Exception
    {
        // Only restores something if backupINIFile found and read a file earlier in this run.
        // Otherwise the target file is left as it is.
        if(theINIConfiguration != null)
        {
            OmahaInstallLogger.debug("Restoring INI file to " + pcnsConfigFile);
            // A separate manager on the target file receives the snapshot; auto-save is turned off
            // next for the single save.
            ConfigurationManager configman = new ConfigurationManagerImpl(pcnsConfigFile);
            // Auto-save is off here so that all the backed-up properties are added first and then
            // written by the single save call below.
            configman.setAutoSave(false);
            configman.addProperties(theINIConfiguration);
            configman.save();
        }
        else
        {
            OmahaInstallLogger.debug("No values to restore to " + pcnsConfigFile);
        }
    }

	public static void backupINIFile(String fileName)
	throws Exception
	{
		OmahaInstallLogger.debug("OmahaResources::backupINIFile()" + fileName);

		File iniFile = new File(fileName);
		// When the file is absent, the snapshot keeps its previous value, null or an earlier read,
		// and no exception is thrown.
		if ((iniFile.exists()))
		{
			OmahaInstallLogger.debug("OmahaResources::backupINIFile(): INI file exists (" + new java.util.Date(iniFile.lastModified()) + ")");
			try
			{
				OmahaInstallLogger.debug("Reading " + fileName);
				// Auto-save is turned off because this manager is only read from.
				ConfigurationManager configman = new ConfigurationManagerImpl(fileName);
				configman.setAutoSave(false);
				// Keeps a snapshot of the properties in memory for restoreINIFile. Nothing is
				// written back to the file here.
				theINIConfiguration = configman.getProperties();
			}
			catch (Exception e)
			{
				OmahaInstallLogger.debug(e);
				// Rethrown after logging. The snapshot assignment has not happened, so
				// theINIConfiguration keeps its old value.
				throw e;
			}
			OmahaInstallLogger.debug("Loaded INI:" + fileName);
		}

		else
		{
			OmahaInstallLogger.debug("OmahaResources::backupINIFile(): INI file " + fileName + " does not exist");
		}
	}

	/** Reads the serialized m11.cfg file into the storage hashtable.
	 */
	public static void readConfigFile(String configFile) throws Exception
    {
        File configFileHandle = new File( configFile);
        // A missing m11.cfg is not an error; theStorageEntries keeps its current contents.
        if ( configFileHandle.exists())
        {
            OmahaInstallLogger.debug( "OmahaResources::ReadConfigFile(): Config file exists (" + new java.util.Date( configFileHandle.lastModified()) + ")");

            ObjectInputStream ois = null;
            try
            {
                OmahaInstallLogger.debug("Reading " + configFile);
                // Deserializes whatever object the file contains. The cast that follows checks
                // only that it is a Hashtable; the key and value types are not checked at runtime.
                ois = new ObjectInputStream( new FileInputStream ( configFile ));
	            // Replaces the whole storage table instead of merging into it, so this must run
	            // before writeConfigFile or updateConfigFile use theStorageEntries. The file is
	            // expected to hold a serialized Hashtable with String keys.
	            theStorageEntries = (Hashtable<String, Object>) ois.readObject();
            }
            catch ( Exception e )
            {
                OmahaInstallLogger.debug(e);
                // Covers I/O failures, an unknown class, and a ClassCastException when the object
                // is not a Hashtable. In each case the old table stays in place and the exception
                // reaches the caller.
                throw e;
            }
            finally
            {
                if ( ois != null )
                {
                    try
                    {
                        // Errors while closing are ignored, so a table that was read successfully
                        // is kept even if close fails.
                        ois.close();
                    }
                    catch ( IOException ioe) {}
                }
            }

            OmahaInstallLogger.debug("Loaded m11.cfg");
            // The loop only logs the keys; it does not validate them.
            for (String key : theStorageEntries.keySet())
            {
                OmahaInstallLogger.debug("Reading key: " + key);
            }
        }
        else
        {
            OmahaInstallLogger.debug( "OmahaResources::ReadConfigFile(): Config file does not exist");
        }
    }

	/**
	 * Precondition: readConfigFile must already have loaded the old m11.cfg into
	 * theStorageEntries, since every converter below reads from it.
	 */
	public static void updateConfigFile(String nodeDirectory, boolean winOS ) throws Exception
    {
        OmahaInstallLogger.debug("OmahaResources::updateConfigFile(): Updating config file");

        // Upgrades are always converted into group 1; the path becomes nodeDirectory/group1.
        int group = 1;
        ObjectOutputStream oos = null;
        // A fresh table, unlike writeConfigFile, which serializes theStorageEntries itself. Old
        // entries reach the new m11.cfg only through the converters.
        Hashtable<String, Object> configHashtable = new Hashtable<String, Object>();
        // Unlike writeConfigFile, this builds paths with an explicit separator, so nodeDirectory
        // must not end with one. For example, "/opt/pcns" gives "/opt/pcns/group1".
        String groupDirectory = nodeDirectory + File.separator + "group" + group;
        // Created before the try, so a failure opening the INI file escapes without being logged
        // here.
        ConfigurationManager config = getConfig(groupDirectory);
        try
        {
            // These conversions fill the new m11.cfg table; the later group fills the INI
            // configuration. The source for both is theStorageEntries, so readConfigFile must have
            // run first.
            ConfigConverter.convertUsername(theStorageEntries, configHashtable);
            ConfigConverter.convertPassword(theStorageEntries, configHashtable);
            ConfigConverter.convertAuthPhrase(theStorageEntries, configHashtable);
            ConfigConverter.convertRuntimeVerifierFrequency(theStorageEntries, configHashtable);
            ConfigConverter.convertDefaultEnvironmentalValuesSetFlag(theStorageEntries, configHashtable);
            ConfigConverter.convertDefaultValuesSetFlat(theStorageEntries, configHashtable);
            ConfigConverter.convertPollInterval(theStorageEntries, configHashtable);
            ConfigConverter.convertCommEstablishedFlag(theStorageEntries, configHashtable);
            ConfigConverter.convertNotifierTriggers(theStorageEntries, configHashtable);
            ConfigConverter.convertNotifierRules(theStorageEntries, configHashtable);
            ConfigConverter.convertNotifierExe(theStorageEntries, configHashtable);
            ConfigConverter.convertInstallType(theStorageEntries, configHashtable);

	    	// The following section sets the directory keys
	    	{
    			// host.ApplicationDirectory is the group directory
		    	String hostAppDirKey = groupDirectory;

    		    // For example, "/opt/pcns/group1" gives "/opt/pcns/group1/comp", with no trailing
    		    // separator on either key.
    		    String hostComponentDirKey = groupDirectory + File.separator + "comp";

    			OmahaInstallLogger.debug("Setting host.ApplicationDirectory to " + hostAppDirKey);
		    	configHashtable.put("host.ApplicationDirectory", hostAppDirKey);

    			OmahaInstallLogger.debug("Setting host.ComponentDirectory to " + hostComponentDirKey);
		    	configHashtable.put("host.ComponentDirectory", hostComponentDirKey);
	    	}

	    	// carry the NMC and other settings over into the INI configuration
            ConfigConverter.convertCredentials(theStorageEntries, config);
            ConfigConverter.convertNMCPort(theStorageEntries, config);
            ConfigConverter.convertHTTPSPort(theStorageEntries, config);
            ConfigConverter.convertHTTPPort(theStorageEntries, config);
            ConfigConverter.convertWebserverProtocol(theStorageEntries, config);
            ConfigConverter.convertEventLogSize(theStorageEntries, config);
	    	ConfigConverter.convertTurnOffUPSFlag(theStorageEntries, config);
	    	ConfigConverter.convertLocalhostAddress(theStorageEntries, config);
	    	ConfigConverter.convertCommandFileTriggers(theStorageEntries, config);
	    	ConfigConverter.convertEventLogTriggers(theStorageEntries, config);
	    	ConfigConverter.convertShutdownTriggers(theStorageEntries, config);
	    	ConfigConverter.convertOSShutdownDelay(theStorageEntries, config);
	    	ConfigConverter.convertOSExecutionTime(theStorageEntries, config);

	    	// the event log file lives in the group directory
	    	String fileName = "EventLog.txt";
    		String filePath = groupDirectory + File.separator + fileName;
    		// For example, "/opt/pcns/group1" gives "/opt/pcns/group1/EventLog.txt".
    		config.setProperty("EventLog", "logfile", filePath);

	    	// Ends with a separator so the file name can be appended directly. For example,
	    	// ".../group1/bin/shutdown.cmd".
	    	String pcnsShutdownCommandBase = groupDirectory + File.separator + "bin"+ File.separator ;

	    	String shutdownCommandValue;

	    	// Mirrors writeConfigFile's choice of shutdown.cmd on Windows and shutdown elsewhere,
	    	// but builds the path from groupDirectory.
	    	if(winOS)
	    	{
	    		shutdownCommandValue = pcnsShutdownCommandBase + "shutdown.cmd";
	    	}
	    	else
	    	{
	    		shutdownCommandValue = pcnsShutdownCommandBase + "shutdown";
	    	}

	    	config.setProperty("Shutdown", "shutdownCommand", shutdownCommandValue);

	    	// pick the conversion by the power source strategy of the old configuration
	    	Integer value = (Integer) theStorageEntries.get("PowerSourceAggregator.NumberOfPowerSourceInstances");
	    	// Checked in a fixed order: a positive PowerSourceAggregator count selects redundant
	    	// mode; otherwise a positive PSAggregator count selects parallel; otherwise single. If
	    	// the first key is absent and the second holds 2, for example, parallel mode is used.
	    	if (value != null && value > 0)
	    	{
	    		ConfigConverter.convertRedundantMode(theStorageEntries, configHashtable, config, group);
	    	}
	    	else
	    	{
	    		value = (Integer) theStorageEntries.get("PSAggregator.NumberOfPowerSourceInstances");
	    		if (value != null && value > 0)
	    		{
	    			ConfigConverter.convertParallelMode(theStorageEntries, configHashtable, config, group);
	    		}
	    		else
	    		{
	    			ConfigConverter.convertSingleMode(theStorageEntries, configHashtable, config, group);
	    		}
	    	}

	    	OmahaInstallLogger.debug("Values to write to m11.cfg");
            for (String key : configHashtable.keySet() )
            {
            	OmahaInstallLogger.debug("Writing key: " + key);
            }

            OmahaInstallLogger.debug("Write to file");

            // m11.cfg is written before saveConfig, so the INI backup is taken after the
            // serialized file already exists.
            oos = new ObjectOutputStream( new FileOutputStream ( groupDirectory + File.separator + "m11.cfg" ));
            oos.writeObject(configHashtable);
            // Flushed here so the bytes reach the file before saveConfig copies the INI file; the
            // stream itself is closed in the finally block.
            oos.flush();

            // save the configuration back to the file.
            OmahaInstallLogger.debug("saveConfig");
            // The INI file has been auto-saved through each setProperty, so this step only makes
            // the backup copy and changes permissions.
            saveConfig(groupDirectory);
        }
        catch ( FileNotFoundException e )
        {
            OmahaInstallLogger.error("Exception in updateConfigFile: " + e.getMessage());
            OmahaInstallLogger.error(e);
        }
        finally
        {
        	if(oos != null)
        	{
        		// Closed on every path once it has been opened, including after a caught
        		// FileNotFoundException.
        		oos.close();
        	}
        }

        // Logged on normal completion and also after a swallowed FileNotFoundException.
        OmahaInstallLogger.debug("OmahaResources::updateConfigFile(): Updating config file done");
    }
}
