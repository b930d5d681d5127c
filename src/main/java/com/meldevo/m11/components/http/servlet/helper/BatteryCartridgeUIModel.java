package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds data for an individual Battery Cartridge 
 */

public class BatteryCartridgeUIModel
{
    
	/**
	 * The logger is registered under BatteryModuleUIModel, so this class logs under that name.
	 */
	private static Logger logger = LogManager.getLogger( BatteryModuleUIModel.class );

	// IDs of JQuery element for Battery Cartridge Status - Leave public
	/**
	 * Constant value holding identifier for the JQuery value for battery cartridge status
	 */
	public static final String kValueIdBatteryCartridgeStatus = "value_BatteryCartridgeStatus";

	/**
	 * Constant value holding identifier for the JQuery value for battery replacement date
	 */
	public static final String kValueIdBatteryCartridgeReplacementDate = "value_BatteryCartridgeReplacementDate";

    private LocaleData locale = null;

    private int packNumber;
	private int cartridgeNumber;
	private IBatteryCartridge batteryCartridge = null;
	private LabelValuePair batteryCartridgeStatusLVP;
	private LabelValuePair batteryCartridgeInstallationDateLVP;
	private LabelValuePair batteryCartridgeReplacementDateLVP;
	private boolean isDisconnected = false;
	
    /**
     * This list is replaced by the installation date model's list when an installation date is
     * supported, so callers must not hold on to the initial list.
     */
    ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();

	/**
	 * Basic constructor that initializes the  battery cartridge.
	 * It also sets state values such as number of cartridge in the pack as well as their status.
	 * It calls utility classes for creating UI model for each of cartridge installation date.
	 * 
	 * @param locale
	 * @param packNumber
	 * @param cartridgeNumber
	 * @param batteryCartridge
	 * @param dateFormatModel
	 */
	public BatteryCartridgeUIModel(LocaleData locale, int packNumber, int cartridgeNumber, IBatteryCartridge batteryCartridge, UPSDateUIModel dateFormatModel)
    {
        logger.info( "Constructor called, packNumber: " +  packNumber+", cartridgeNumber: " +  cartridgeNumber+", batteryCartridge: " + batteryCartridge);

        // Fails before any field is set, so no half-built model escapes.
        if ((null == locale) || (null == batteryCartridge) || null == dateFormatModel)
		{
			throw new java.lang.IllegalArgumentException( "Null constructor argument" );
        }

        this.locale = locale;
		this.packNumber = packNumber;
        this.cartridgeNumber = cartridgeNumber;
        this.batteryCartridge = batteryCartridge;
        // This is read before the date data is built, because the installation date model needs
        // it.
        this.isDisconnected = this.batteryCartridge.getCartridgeErrors().contains("Disconnected");
        
        // The status pair stays null unless errors or health are supported; toString and callers
        // must allow for that.
        if(this.batteryCartridge.isCartridgeErrorsSupported() || this.batteryCartridge.isCartridgeHealthSupported()) {
    		createBatteryCartridgeStatusLVP();
        }
        if( this.batteryCartridge.isCartridgeInstallationDateSupported()) {
        	createInstallationDateData(dateFormatModel);
        }
        if( this.batteryCartridge.isCartridgeReplacementDateSupported()) {
        	createReplacementDateLVP();
        }
    }

	/**
	 * @return the batteryCartridgeStatusLVP
	 */
	public LabelValuePair getBatteryCartridgeStatusLVP() {
		return batteryCartridgeStatusLVP;
	}

	/**
	 * @return the batteryCartridgeInstallationDateLVP
	 */
	public LabelValuePair getBatteryCartridgeInstallationDateLVP() {
		return batteryCartridgeInstallationDateLVP;
	}

	/**
	 * @return the hiddenInputs
	 */
	public ArrayList<InputValue> getHiddenInputs() {
		return hiddenInputs;
	}

	/**
	 * Returns the replacement date of the battery cartridge
	 * @return the batteryCartridgeReplacementDateLVP
	 */
	public LabelValuePair getBatteryCartridgeReplacementDateLVP() {
		return batteryCartridgeReplacementDateLVP;
	}

	/**
	 * toString override
	 */
	@Override
	public String toString()
	{
		String installDateLabel = "No install date";
		String installDateValue = "No install value";
		String statusLabel = "No status label";
		String statusValue = "No status value";

		if (null != batteryCartridgeInstallationDateLVP) {
			installDateLabel 	= this.batteryCartridgeInstallationDateLVP.getLabel();
			// This assumes the pair holds at least one value.
			installDateValue	= this.batteryCartridgeInstallationDateLVP.getValues().get(0).getValue();
		}
		if (null != batteryCartridgeStatusLVP) {
			statusLabel 	= this.batteryCartridgeStatusLVP.getLabel();
			statusValue	= this.batteryCartridgeStatusLVP.getValues().get(0).getValue();
		}  
		
		return " \n BatteryCartridgeStatus Label: "+statusLabel+
				" | Value: "+statusValue+
				" \n BatteryCartridgeInstallationDate Label: "+installDateLabel+" | Value: "+installDateValue+
				" \n HiddenInputs: " +this.hiddenInputs;
	}

	/**
	 * Creates the battery cartridge status label value pair
	 */
	private void createBatteryCartridgeStatusLVP() {

		logger.traceEntry();
				
		// Battery Status is combination of errors and health descriptions
		
		String batteryCartridgeStatus = new String();

		ArrayList batteryCartridgeErrors = this.batteryCartridge.getCartridgeErrors();
		logger.info( "got errors, packNumber: " +  this.packNumber+", cartridgeNumber: " +  this.cartridgeNumber+", batteryCartridgeErrors: " + batteryCartridgeErrors);
		// The id joins the pack and cartridge numbers without a separator between the base and the
		// pack, e.g. pack 1, cartridge 2 gives "value_BatteryCartridgeStatus1_2".
		StringValue statusValue = new StringValue(kValueIdBatteryCartridgeStatus+this.packNumber+"_"+cartridgeNumber);
		
		// Errors take precedence over health; the "severe" class is set only on this path.
		if( batteryCartridgeErrors.size() > 0 ) {
			
			// Concat all errors into a single translated string
			batteryCartridgeStatus = com.meldevo.m11.components.http.WebServerUtils.concatMessagesFromPropertiesFile(locale, batteryCartridgeErrors);
			
			logger.debug("Translated errors: " + batteryCartridgeStatus);
			
			statusValue.addcssClass( "severe" );
			
		} else if((this.batteryCartridge.getCartridgeHealth()).size() > 0) {
			// Only the first health value is used
			String translatedHealthStatusString = locale.getProperty((this.batteryCartridge.getCartridgeHealth()).get(0));
			
			// Only add style class for minor fault for timer related events
			if(null != translatedHealthStatusString && 
				(translatedHealthStatusString.equals( this.locale.getProperty( "LifeTimeExceeded" ) ) ||
						translatedHealthStatusString.equals( this.locale.getProperty( "LifeTimeNearEnd" ) ))) {
				statusValue.addcssClass( "minor" );
			} 
				
			batteryCartridgeStatus = translatedHealthStatusString;
		} else {
			batteryCartridgeStatus = this.locale.getProperty("Normal");
		}
		
		logger.debug("Translated status string after health sweep: " + batteryCartridgeStatus);
					
		// Instantiate the Label Value Pair that will hold the battery cartridge status and its' label
		LabelValuePair batteryCartridgeStatusLabelValuePair = new LabelValuePair();
		String StatusLabel = this.locale.getProperty( "BatteryCartridgeStatus" );
		
		// Set the battery cartridge
		MessageFormat aMessageFormat = new MessageFormat(StatusLabel);
		// The label shows a one-based number: cartridge index 0 is shown as 1.
		StatusLabel = aMessageFormat.format(new Object[]{new Integer(this.cartridgeNumber +1)});
		batteryCartridgeStatusLabelValuePair.setLabel(StatusLabel);

		// Add this status to the value for the battery cartridge
		statusValue.setValue( batteryCartridgeStatus );

		// Add the status value to the label value pair
		batteryCartridgeStatusLabelValuePair.getValues().add(statusValue);
		
		this.batteryCartridgeStatusLVP =batteryCartridgeStatusLabelValuePair;
	}

	/**
	 * Create Battery Cartridge Installation Date
	 */
	private void createInstallationDateData(UPSDateUIModel dateFormatModel) {
		BatteryInstallationDateUIModel installationDateUIModel = dateFormatModel.getInstallationDate(this.batteryCartridge.getCartridgeInstallationDate(), this.packNumber, this.cartridgeNumber, this.isDisconnected);
		this.batteryCartridgeInstallationDateLVP = installationDateUIModel.getBatteryCartridgeInstallationDateLVP();
		this.hiddenInputs = installationDateUIModel.getHiddenInputs();
	}
	
	/**
	 * Creates a battery cartridge replacement date.
	 */
	private void createReplacementDateLVP() {
		logger.debug("called createReplacementDateLVP()");
		Date replacementDate = this.batteryCartridge.getCartridgeReplacementDate();
		// When the cartridge reports no date, the pair stays null.
		if(null != replacementDate) {
			String replacementDateLabel = this.locale.getProperty("BatteryPredictedReplacementDate");
			
			String formattedValue = com.meldevo.m11.components.http.WebServerUtils.formatDateAsMonthString(locale, replacementDate );
			
			// Unlike the status id, this id has no pack or cartridge suffix, so every cartridge
			// shares it.
			StringValue replacementDateValue = new StringValue(kValueIdBatteryCartridgeReplacementDate);
			replacementDateValue.setValue(formattedValue);
			
			LabelValuePair replacementLabelValuePair = new LabelValuePair();
			replacementLabelValuePair.setLabel(replacementDateLabel);
			replacementLabelValuePair.getValues().add(replacementDateValue);
			
			this.batteryCartridgeReplacementDateLVP = replacementLabelValuePair;
		}
	}
}
