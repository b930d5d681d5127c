/*
 * Holds every localized installer text as a public static String and fills them from a
 * locale-specific ".res" file through LocaleTranslator. The fields have no initializers, so each
 * is null until LoadResourceFile assigns it, and since they are not final, any class may read or
 * overwrite them. The first active use of the class runs a static block that calls
 * PicardInstaller.initSystem with null. Panels such as PicardSmartUpsTypePanel read the fields
 * directly, which triggers that block if it has not already run. LoadResourceFile copies each key,
 * mostly of the same name, in a fixed order, and only NodeLevel and FeatureLevel have a fallback.
 */
import com.valbeza.ui.LocaleTranslator;

///////////////////////////////////////////////////////////////////////////
// PicardResources
//
//
// DESCRIPTION
//	Prebuilt panel classes can reuse the strings in this file
//	for Picard installer panels.
//
///////////////////////////////////////////////////////////////////////////

public class PicardResources {

	// The panels' first text sets up the installer: the texts, then its managers and configuration.
	static {
		// Java runs this block once per class loader, at the first access to a non-final static
		// field or the first call to LoadResourceFile. If initSystem itself reads these fields
		// while this block is still running on the same thread, it sees the class
		// half-initialized, and every field not yet assigned reads as null.
		PicardInstaller.initSystem(null);
	}

	// CheckFilesPanel
	public static String CheckingRequirementsPanelTitle;
	public static String CheckingRequirementsDescriptionMsg01;
	public static String CheckingRequirementsDescriptionMsg02;

	// CheckPlatformPanel
	public static String WrongPlatformPanelTitle;
	public static String WrongPlatformDescriptionMsg01;
	public static String WrongPlatformDescriptionMsg02;

	// CheckJVM
	public static String WrongJVMPanelTitle;
	public static String WrongJVMDescriptionMsg01;
	public static String WrongJVMDescriptionMsg02;
	/**
	 * Held as text like every other entry; any code that needs a number has to parse it from the
	 * string.
	 */
	public static String CheckRequirementsMinJVMVersion;
		
	// CheckFiveNodeJapaneseRestriction
	public static String FiveNodeJapaneseRestrictionPanelTitle;
	public static String FiveNodeJapaneseRestrictionDescriptionMsg01;
	public static String FiveNodeJapaneseRestrictionDescriptionMsg02;
	public static String FiveNodeJapaneseRestrictionDescriptionMsg03;
	public static String FiveNodeJapaneseRestrictionDescriptionMsg04;
	public static String FiveNodeJapaneseRestrictionDescriptionMsg05;
		
	// CheckPowerChuteInstalled
	public static String PowerChuteInstalledPanelTitle;
	public static String PowerChuteInstalledDescriptionMsg01;	
	public static String PowerChuteInstalledDescriptionMsg02;	

	// CheckUpsManagerInstalled
	public static String UpsManagerInstalledPanelTitle;	
	public static String UpsManagerInstalledDescriptionMsg01;	
	public static String UpsManagerInstalledDescriptionMsg02;

	// CheckPrivileges
	public static String NotRootPanelTitle;
	public static String NotRootDescriptionMsg01;
	public static String NotRootDescriptionMsg02;

	// CheckPrivileges
	public static String NotAdministratorPanelTitle;
	public static String NotAdministratorDescriptionMsg01;
	public static String NotAdministratorDescriptionMsg02;

	// FileDirectoryPanel
	public static String DirectoryPanelTitle;
	public static String DirectoryDescriptionMsg01;
	public static String DirectoryDescriptionMsg02;
	public static String DirectoryUpgradeMsg01;
	public static String DirectoryUpgradeMsg02;
	/**
	 * The two defaults come from separate keys, so each locale file has to define both.
	 */
	public static String DirectoryFieldDefault;
	public static String DirectoryFieldAgentDefault;
	public static String DirectoryFieldHelp;
	public static String DirectoryFileChooserTitle;
	public static String DirectoryBrowseButton;
	
	// ComponentSelectionPanel
	public static String ComponentSelectionPanelTitle;
	public static String ComponentSelectionDescriptionMsg01;
	public static String ComponentSelectionDescriptionMsg02;
	public static String ComponentSelectionNoComponents;
	
	// DetectUpsPanel
	public static String DetectUpsPanelTitle;
	public static String DetectUpsDescriptionMsg01;
	public static String DetectUpsDescriptionMsg02;
	public static String DetectUpsDescriptionMsg03;
	public static String DetectUpsSkipAutoFieldLabel;
	public static String DetectUpsSkipAutoFieldHelp;
	
	// BusyDetectPanel
	public static String BusyDetectPanelTitle;
	public static String BusyDetectDescriptionMsg01;
	public static String BusyDetectDescriptionMsg02;
	
	// AutomaticUpsTypePanel
	public static String AutoUpsPanelTitle;
	public static String AutoUpsDescriptionMsg01;
	public static String AutoUpsDescriptionMsg02;
	/**
	 * PicardSmartUpsTypePanel joins UpsType and UpsPort straight onto configuration values with
	 * plain concatenation, so any separator has to be part of the resource text. For example, a
	 * value "Type: " followed by "ABC" gives "Type: ABC". If LoadResourceFile has not run yet,
	 * Java renders the null field as the four letters null.
	 */
	public static String UpsType;
	public static String UpsSerial;
	public static String UpsPort;

	
	// ManualUpsTypePanel
	public static String ManualUpsPanelTitle;
	public static String ManualUpsDescriptionMsg01;
	public static String ManualUpsDescriptionMsg02;
	public static String ManualUpsTypeFieldLabel;
	public static String ManualUpsTypeFieldHelp;
	public static String ManualUpsPortFieldLabel;
	public static String ManualUpsPortFieldHelp;
	
	// UserInfoPanel
	public static String UserInfoPanelTitle;
	public static String UserInfoDescriptionMsg01;
	public static String UserInfoDescriptionMsg02;
	public static String UserInfoDescriptionMsg03;
	public static String UserInfoDescriptionMsg04;
	public static String UserInfoDescriptionMsg05;
	public static String UserInfoDescriptionMsg06;	

	public static String UserInfoNameFieldLabel;
	public static String UserInfoNameFieldDefault;
	public static String UserInfoNameFieldHelp;
	public static String UserInfoPasswordFieldLabel;
	public static String UserInfoPasswordFieldDefault;
	public static String UserInfoPasswordFieldHelp;
	public static String UserInfoConfirmationFieldLabel;
	public static String UserInfoConfirmationFieldDefault;
	public static String UserInfoConfirmationFieldHelp;

    // ContactPanel
	public static String ContactPanelTitle;
	public static String ContactDescriptionMsg01;
	public static String ContactDescriptionMsg02;
	public static String ContactPersonFieldLabel;
	public static String ContactPersonFieldDefault;
	public static String ContactPersonFieldHelp;
	public static String ContactLocationFieldLabel;
	public static String ContactLocationFieldDefault;
	public static String ContactLocationFieldHelp;

    // WebPortPanel
	public static String WebPortPanelTitle;
	public static String WebPortDescriptionMsg01;
	public static String WebPortDescriptionMsg02;
	public static String WebPortFieldLabel;
	public static String WebPortFieldDefault;
	public static String WebPortFieldHelp;

	// CommitPanel
	public static String CommitPanelTitle;
	public static String CommitDescriptionMsg01;
	public static String CommitDescriptionMsg02;
	public static String CommitDescriptionFieldHelp;
	public static String InstallFilesPanelTitle;
	public static String InstallFilesDescriptionMsg01;
	public static String InstallFilesDescriptionMsg02;
	public static String ConfiguringPanelTitle;
	public static String ConfiguringDescriptionMsg01;
	public static String ConfiguringDescriptionMsg02;

	public static String OnlineRegistrationPanelTitle;
	public static String OnlineRegistrationDescriptionMsg01;
	public static String OnlineRegistrationDescriptionMsg02;
	/**
	 * Loaded from the locale file like the texts, so its value can differ between locales.
	 */
	public static String OnlineRegistrationURL;
	
	// Fatal alert messages
	public static String MsgNeedDirectory;
	public static String MsgInvalidDirectory;
	public static String MsgNotRootDirectory;
	public static String MsgDirectoryLength;
	public static String MsgNetworkDrive;
	public static String MsgPasswordMismatch;
	public static String MsgBadPort;
	public static String MsgUserNameLength;
	public static String MsgPasswordLength;
	public static String MsgNoSpaceAllowed;
	public static String MsgContactLength;
	public static String MsgLocationLength;
	/**
	 * Five numbered keys with separate fields, each looked up on its own in LoadResourceFile.
	 */
	public static String MsgComponentExist1;
	public static String MsgComponentExist2;
	public static String MsgComponentExist3;
	public static String MsgComponentExist4;
	public static String MsgComponentExist5;
	public static String MsgNoDiskSpace;
	public static String MsgNoDiskSpaceUnits;
	public static String MsgUnknownDiskSpace;
	public static String MsgComponentRequires;

	// Summary fields
	public static String SummaryComponent;
	public static String SummaryChanges;
	public static String SummaryUpsType;
	public static String SummaryUpsPort;
	public static String SummaryWebPort;
	public static String SummaryUserName;
	public static String SummaryPassword;
	public static String SummaryContact;
	public static String SummaryLocation;

	// Help dialog
	public static String HelpComponentName;
	public static String HelpComponentDescription;
	public static String CoreComponentName;
	public static String CoreComponentDescription;

	// Miscellaneous UI
	public static String BlankValue;
	public static String WindowsAppDescription;
	public static String UnixPlatformProcessAlreadyStartedError;
	public static String YesButtonText;
	public static String NoButtonText;
    /**
     * Not read from any key. LoadResourceFile sets it from the language that the LocaleTranslator
     * instance reports.
     */
    public static String Language_code;

	// Agent fields
	public static String COM1;
	/**
	 * The agent field values come from the resource file like the panel texts, so each locale file
	 * has to supply every one of them.
	 */
	public static String COM2;
	public static String ArticCard;
	public static String WNIMBoard;
	public static String DevTtyA;
	public static String DevTtyB;
	public static String DevTermA;
	public static String DevTermB;
	public static String DevCuaA;
	public static String DevCuaB;
	public static String MsgNeedAIODriver;
	// Node Level
	public static String NodeLevel;
	/**
	 * NodeLevel and FeatureLevel are the only fields that LoadResourceFile gives a fallback. Each
	 * becomes the text "1" when its own lookup throws, so neither is left unassigned by a failed
	 * lookup.
	 */
	public static String FeatureLevel;
	public static String SilentInstallFileError;

    /**
     * Loaded after the NodeLevel and FeatureLevel fallbacks, so a throwing lookup for this key is
     * not caught and ends LoadResourceFile.
     */
    public static String SilentInstallUpgradeOnly;

	/**
	 * These two are the last fields assigned, so they are the first left unset when any earlier
	 * uncaught lookup throws.
	 */
	public static String ConfigUpgradeMessage;
	public static String CheckScheduleMessage;

    //
    // Load the values from the ".res" resource file
    // appropriate to the user's locale.
    //
	public static void LoadResourceFile() {
        // A new translator is built on every call, with no state kept between calls. Calling the
        // method again re-reads every key and overwrites each field with the new results. Which
        // locale's file gets chosen is up to LocaleTranslator.
        LocaleTranslator lt = new LocaleTranslator(".res");
		
        // CheckFilesPanel
        CheckingRequirementsPanelTitle				= lt.getString("CheckingRequirementsPanelTitle");
        // Each assignment reads the key spelled like its field. Lookups outside the two try blocks
        // are not guarded. If getString throws here, the method stops, and every field after this
        // point keeps its previous value, which is null on the first run.
        CheckingRequirementsDescriptionMsg01		= lt.getString("CheckingRequirementsDescriptionMsg01");	
        CheckingRequirementsDescriptionMsg02		= lt.getString("CheckingRequirementsDescriptionMsg02");	

        // CheckPlatformPanel
        WrongPlatformPanelTitle						= lt.getString("WrongPlatformPanelTitle");	
        WrongPlatformDescriptionMsg01				= lt.getString("WrongPlatformDescriptionMsg01");	
        WrongPlatformDescriptionMsg02				= lt.getString("WrongPlatformDescriptionMsg02");	

        // CheckJVM
        WrongJVMPanelTitle							= lt.getString("WrongJVMPanelTitle");	
        WrongJVMDescriptionMsg01					= lt.getString("WrongJVMDescriptionMsg01");
        WrongJVMDescriptionMsg02					= lt.getString("WrongJVMDescriptionMsg02");
		// The minimum version key is loaded with the CheckJVM texts; it is a plain string, not a
		// parsed number.
		CheckRequirementsMinJVMVersion				= lt.getString("CheckRequirementsMinJVMVersion");

		// CheckFiveNodeJapaneseRestriction
		FiveNodeJapaneseRestrictionPanelTitle				= lt.getString("FiveNodeJapaneseRestrictionPanelTitle");
		FiveNodeJapaneseRestrictionDescriptionMsg01			= lt.getString("FiveNodeJapaneseRestrictionDescriptionMsg01");
		FiveNodeJapaneseRestrictionDescriptionMsg02			= lt.getString("FiveNodeJapaneseRestrictionDescriptionMsg02");
		FiveNodeJapaneseRestrictionDescriptionMsg03			= lt.getString("FiveNodeJapaneseRestrictionDescriptionMsg03");
		FiveNodeJapaneseRestrictionDescriptionMsg04			= lt.getString("FiveNodeJapaneseRestrictionDescriptionMsg04");
		FiveNodeJapaneseRestrictionDescriptionMsg05			= lt.getString("FiveNodeJapaneseRestrictionDescriptionMsg05");

	    // CheckPowerChuteInstalled
	    PowerChuteInstalledPanelTitle				= lt.getString("PowerChuteInstalledPanelTitle");		
	    PowerChuteInstalledDescriptionMsg01			= lt.getString("PowerChuteInstalledDescriptionMsg01");	
	    PowerChuteInstalledDescriptionMsg02			= lt.getString("PowerChuteInstalledDescriptionMsg02");	

	    // CheckUpsManagerInstalled
	    UpsManagerInstalledPanelTitle				= lt.getString("UpsManagerInstalledPanelTitle");		
	    UpsManagerInstalledDescriptionMsg01			= lt.getString("UpsManagerInstalledDescriptionMsg01");	
	    UpsManagerInstalledDescriptionMsg02			= lt.getString("UpsManagerInstalledDescriptionMsg02");	

        // CheckPrivileges
		NotRootPanelTitle							= lt.getString("NotRootPanelTitle");
		NotRootDescriptionMsg01						= lt.getString("NotRootDescriptionMsg01");
		NotRootDescriptionMsg02						= lt.getString("NotRootDescriptionMsg02");

        // CheckPrivileges
		NotAdministratorPanelTitle					= lt.getString("NotAdministratorPanelTitle");	
		NotAdministratorDescriptionMsg01			= lt.getString("NotAdministratorDescriptionMsg01");	
		NotAdministratorDescriptionMsg02			= lt.getString("NotAdministratorDescriptionMsg02");	

        // FileDirectoryPanel
        DirectoryPanelTitle							= lt.getString("DirectoryPanelTitle");		
        DirectoryDescriptionMsg01					= lt.getString("DirectoryDescriptionMsg01");	
        DirectoryDescriptionMsg02					= lt.getString("DirectoryDescriptionMsg02");	 
		DirectoryUpgradeMsg01						= lt.getString("DirectoryUpgradeMsg01");	
		DirectoryUpgradeMsg02						= lt.getString("DirectoryUpgradeMsg02");	 
		DirectoryFieldDefault						= lt.getString("DirectoryFieldDefault"); 
		DirectoryFieldAgentDefault					= lt.getString("DirectoryFieldAgentDefault");	
		DirectoryFieldHelp							= lt.getString("DirectoryFieldHelp");
		DirectoryFileChooserTitle					= lt.getString("DirectoryFileChooserTitle");
		DirectoryBrowseButton						= lt.getString("DirectoryBrowseButton");

        // ComponentSelectionPanel
        ComponentSelectionPanelTitle                = lt.getString("ComponentSelectionPanelTitle");
		ComponentSelectionDescriptionMsg01          = lt.getString("ComponentSelectionDescriptionMsg01");	
		ComponentSelectionDescriptionMsg02          = lt.getString("ComponentSelectionDescriptionMsg02");	
		ComponentSelectionNoComponents				= lt.getString("ComponentSelectionNoComponents");

		// DetectUpsPanel
	    DetectUpsPanelTitle							= lt.getString("DetectUpsPanelTitle");	
	    DetectUpsDescriptionMsg01					= lt.getString("DetectUpsDescriptionMsg01");	
	    DetectUpsDescriptionMsg02					= lt.getString("DetectUpsDescriptionMsg02");	
		DetectUpsDescriptionMsg03					= lt.getString("DetectUpsDescriptionMsg03");	
		DetectUpsSkipAutoFieldLabel					= lt.getString("DetectUpsSkipAutoFieldLabel");
		DetectUpsSkipAutoFieldHelp					= lt.getString("DetectUpsSkipAutoFieldHelp");
		
		// BusyDetectPanel
	    BusyDetectPanelTitle						= lt.getString("BusyDetectPanelTitle");	
	    BusyDetectDescriptionMsg01					= lt.getString("BusyDetectDescriptionMsg01");	
	    BusyDetectDescriptionMsg02					= lt.getString("BusyDetectDescriptionMsg02");	

        // AutomaticUpsTypePanel
        AutoUpsPanelTitle							= lt.getString("AutoUpsPanelTitle");	
        AutoUpsDescriptionMsg01						= lt.getString("AutoUpsDescriptionMsg01");	
		AutoUpsDescriptionMsg02						= lt.getString("AutoUpsDescriptionMsg02");
		// These prefixes have to be loaded before the UPS type panel is activated, since its
		// setActive concatenates them with configuration values.
		UpsType									= lt.getString("UpsType");	
		UpsSerial									= lt.getString("UpsSerial");	
		UpsPort										= lt.getString("UpsPort");	

        // ManualUpsTypePanel
        ManualUpsPanelTitle							= lt.getString("ManualUpsPanelTitle");
        ManualUpsDescriptionMsg01					= lt.getString("ManualUpsDescriptionMsg01");
		ManualUpsDescriptionMsg02					= lt.getString("ManualUpsDescriptionMsg02");
		ManualUpsTypeFieldLabel						= lt.getString("ManualUpsTypeFieldLabel");
		ManualUpsTypeFieldHelp						= lt.getString("ManualUpsTypeFieldHelp");
		ManualUpsPortFieldLabel						= lt.getString("ManualUpsPortFieldLabel");
		ManualUpsPortFieldHelp						= lt.getString("ManualUpsPortFieldHelp");
 
		// UserInfoPanel
        UserInfoPanelTitle							= lt.getString("UserInfoPanelTitle");
	    UserInfoDescriptionMsg01					= lt.getString("UserInfoDescriptionMsg01");	
		UserInfoDescriptionMsg02					= lt.getString("UserInfoDescriptionMsg02");	
		UserInfoDescriptionMsg03					= lt.getString("UserInfoDescriptionMsg03");	
	    UserInfoDescriptionMsg04					= lt.getString("UserInfoDescriptionMsg04");	
		UserInfoDescriptionMsg05					= lt.getString("UserInfoDescriptionMsg05");	
		UserInfoDescriptionMsg06					= lt.getString("UserInfoDescriptionMsg06");	
		UserInfoNameFieldLabel						= lt.getString("UserInfoNameFieldLabel");	
		UserInfoNameFieldDefault					= lt.getString("UserInfoNameFieldDefault");	 
		UserInfoNameFieldHelp						= lt.getString("UserInfoNameFieldHelp");	
		UserInfoPasswordFieldLabel					= lt.getString("UserInfoPasswordFieldLabel");	
		UserInfoPasswordFieldDefault				= lt.getString("UserInfoPasswordFieldDefault");		 
		UserInfoPasswordFieldHelp					= lt.getString("UserInfoPasswordFieldHelp");	 
		UserInfoConfirmationFieldLabel				= lt.getString("UserInfoConfirmationFieldLabel");	
		UserInfoConfirmationFieldDefault			= lt.getString("UserInfoConfirmationFieldDefault");
		UserInfoConfirmationFieldHelp				= lt.getString("UserInfoConfirmationFieldHelp");
			
		// ContactPanel
        ContactPanelTitle							= lt.getString("ContactPanelTitle");
	    ContactDescriptionMsg01						= lt.getString("ContactDescriptionMsg01");	
		ContactDescriptionMsg02						= lt.getString("ContactDescriptionMsg02");	
		ContactPersonFieldLabel						= lt.getString("ContactPersonFieldLabel");	
		ContactPersonFieldDefault					= lt.getString("ContactPersonFieldDefault");
		ContactPersonFieldHelp						= lt.getString("ContactPersonFieldHelp");	
		ContactLocationFieldLabel					= lt.getString("ContactLocationFieldLabel");	 
		ContactLocationFieldDefault					= lt.getString("ContactLocationFieldDefault");	
		ContactLocationFieldHelp					= lt.getString("ContactLocationFieldHelp");
				
	    // WebPortPanel
		WebPortPanelTitle							= lt.getString("WebPortPanelTitle");	
	    WebPortDescriptionMsg01						= lt.getString("WebPortDescriptionMsg01");	
		WebPortDescriptionMsg02						= lt.getString("WebPortDescriptionMsg02");	
		WebPortFieldLabel							= lt.getString("WebPortFieldLabel");	
		WebPortFieldDefault							= lt.getString("WebPortFieldDefault");	
		WebPortFieldHelp							= lt.getString("WebPortFieldHelp");	

		// CommitInfoPanel
		CommitPanelTitle							= lt.getString("CommitPanelTitle");	
		CommitDescriptionMsg01						= lt.getString("CommitDescriptionMsg01");
		CommitDescriptionMsg02						= lt.getString("CommitDescriptionMsg02");
		CommitDescriptionFieldHelp					= lt.getString("CommitDescriptionFieldHelp");

        // InstallFilesPanel
	    InstallFilesPanelTitle						= lt.getString("InstallFilesPanelTitle");	
	    InstallFilesDescriptionMsg01				= lt.getString("InstallFilesDescriptionMsg01");	
	    InstallFilesDescriptionMsg02				= lt.getString("InstallFilesDescriptionMsg02");	

        // ConfiguringPanel
	    ConfiguringPanelTitle						= lt.getString("ConfiguringPanelTitle");	
	    ConfiguringDescriptionMsg01					= lt.getString("ConfiguringDescriptionMsg01");	
	    ConfiguringDescriptionMsg02					= lt.getString("ConfiguringDescriptionMsg02");	

		// OnlineRegistrationPanel
		OnlineRegistrationPanelTitle				= lt.getString("OnlineRegistrationPanelTitle");
		OnlineRegistrationDescriptionMsg01			= lt.getString("OnlineRegistrationDescriptionMsg01");	
		OnlineRegistrationDescriptionMsg02			= lt.getString("OnlineRegistrationDescriptionMsg02");	
		// The URL is looked up by its own key, like the panel texts, so the address can differ per
		// locale.
		OnlineRegistrationURL					= lt.getString("OnlineRegistrationURL");

                                                                                                                                 
		// Fatal messages
		MsgNeedDirectory							= lt.getString("MsgNeedDirectory");	
		MsgInvalidDirectory							= lt.getString("MsgInvalidDirectory");	
		MsgNotRootDirectory							= lt.getString("MsgNotRootDirectory");	
		MsgDirectoryLength							= lt.getString("MsgDirectoryLength");	
		MsgNetworkDrive								= lt.getString("MsgNetworkDrive");	 
		MsgPasswordMismatch							= lt.getString("MsgPasswordMismatch");	 
		MsgBadPort									= lt.getString("MsgBadPort");	 
		MsgUserNameLength							= lt.getString("MsgUserNameLength");	
		MsgPasswordLength							= lt.getString("MsgPasswordLength");	
		MsgNoSpaceAllowed							= lt.getString("MsgNoSpaceAllowed");	
		MsgContactLength							= lt.getString("MsgContactLength");	
		MsgLocationLength							= lt.getString("MsgLocationLength");	
		MsgComponentExist1							= lt.getString("MsgComponentExist1");	
		MsgComponentExist2							= lt.getString("MsgComponentExist2");	
		MsgComponentExist3							= lt.getString("MsgComponentExist3");	
		MsgComponentExist4							= lt.getString("MsgComponentExist4");	
		MsgComponentExist5							= lt.getString("MsgComponentExist5");	
		MsgNoDiskSpace								= lt.getString("MsgNoDiskSpace");	
		MsgNoDiskSpaceUnits							= lt.getString("MsgNoDiskSpaceUnits");	
		MsgUnknownDiskSpace							= lt.getString("MsgUnknownDiskSpace");	
		MsgComponentRequires						= lt.getString("MsgComponentRequires");
                                                                                                                                 
        // Summary Panel fields
		SummaryComponent							= lt.getString("SummaryComponent");	
		SummaryChanges								= lt.getString("SummaryChanges");	
		SummaryUpsType								= lt.getString("SummaryUpsType");	
		SummaryUpsPort								= lt.getString("SummaryUpsPort");	
		SummaryWebPort								= lt.getString("SummaryWebPort");	 
		SummaryUserName								= lt.getString("SummaryUserName");	 
		SummaryPassword								= lt.getString("SummaryPassword");	 
		SummaryContact								= lt.getString("SummaryContact");	
		SummaryLocation								= lt.getString("SummaryLocation");	
                                                                                                                                 
        // Help dialog
		HelpComponentName							= lt.getString("HelpComponentName");	
		HelpComponentDescription					= lt.getString("HelpComponentDescription");	
		CoreComponentName							= lt.getString("CoreComponentName");	
		CoreComponentDescription					= lt.getString("CoreComponentDescription");	
		BlankValue									= lt.getString("BlankValue");	

		// The key name differs from the field name: the field WindowsAppDescription reads
		// "ApplicationDescription". Renaming either side has to keep this pairing.
		WindowsAppDescription						= lt.getString("ApplicationDescription");
		// The key here is "UnixPlatformProcessStartedError", shorter than the field's name, so a
		// search by field name will not find the key in the resource file.
		UnixPlatformProcessAlreadyStartedError      = lt.getString("UnixPlatformProcessStartedError");
		YesButtonText                               = lt.getString("YesButtonText");	
		NoButtonText								= lt.getString("NoButtonText");	
		// This comes from the translator's chosen language, not from a key. It records which
		// locale the texts in this call were actually read for.
		Language_code								= lt.getLanguage(); 

		// Agent fields
		COM1										= lt.getString("COM1");
		COM2										= lt.getString("COM2");
		ArticCard									= lt.getString("ArticCard");
		WNIMBoard									= lt.getString("WNIMBoard");
		DevTtyA										= lt.getString("DevTtyA");
		DevTtyB										= lt.getString("DevTtyB");
		DevTermA									= lt.getString("DevTermA");
		DevTermB									= lt.getString("DevTermB");
		DevCuaA										= lt.getString("DevCuaA");
		DevCuaB										= lt.getString("DevCuaB");
		MsgNeedAIODriver							= lt.getString("MsgNeedAIODriver");

		// Node Level, defaulting to "1" when the key cannot be read
		try {
		// The fallback applies only when getString throws. If it returns normally, whatever value
		// it returns is kept, with no check for null or empty.
		NodeLevel									= lt.getString("NodeLevel");
		}
		catch (Exception e) {
			// The fallback is the text "1", not a number, matching the String type of the field.
			NodeLevel = "1";
		}
		
		// A separate try means FeatureLevel is still looked up after a NodeLevel failure. For
		// example, if only the NodeLevel lookup throws, NodeLevel becomes "1" while FeatureLevel
		// still gets the file's value.
		try {
		FeatureLevel								= lt.getString("FeatureLevel");
		}
		catch (Exception e) {
			FeatureLevel = "1";
		}

		// From here on the lookups are again unguarded, so a throw ends the method and leaves the
		// remaining fields as they were.
		SilentInstallFileError                      = lt.getString("SilentInstallFileError");

		SilentInstallUpgradeOnly                    = lt.getString("SilentInstallUpgradeOnly");

		// The last two assignments. Reaching the end means every field in the class has been given
		// the result of its lookup or fallback.
		ConfigUpgradeMessage						= lt.getString("ConfigUpgradeMessage");
		CheckScheduleMessage						= lt.getString("CheckScheduleMessage");
	}

}
