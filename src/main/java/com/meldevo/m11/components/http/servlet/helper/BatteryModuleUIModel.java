package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.datamodel.IBatteryModule;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.BatteryManagement;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data model for a battery module page display. Based on the battery models passed in.
 *
 */
public class BatteryModuleUIModel
{

    //-----------------------------------------------------------------------------------------------------------------
    // public static final member variable list
    //-----------------------------------------------------------------------------------------------------------------

    /* The ids data which needs to be in the HTML page */
    public static final String kValueIdBatteryPackCondition = "value_BatteryPackCondition";

    public static final String kValueIdBatteryFrameReplacementDate = "value_BatteryFrameReplacementDate";

    public static final String kValueIdBatteryFrameManufactureDate = "value_BatteryFrameManufacturetDate";

    //-----------------------------------------------------------------------------------------------------------------
    // private static member variable list
    //-----------------------------------------------------------------------------------------------------------------

    private static Logger logger = LogManager.getLogger(BatteryModuleUIModel.class);

    //-----------------------------------------------------------------------------------------------------------------
    // private member variable list
    //-----------------------------------------------------------------------------------------------------------------

    /* The translated title of the page */
    private String batteryPackTitle;

    private String batterySKU;

    private boolean isSKUSupported;

    private String orderURL;
    private boolean isTotalBatteryPacksSupported;

    /* Label Value pair for battery pack condition. */
    private LabelValuePair batteryPackConditionLVP;

    /* Label Value pair for battery pack installation date. */
    private LabelValuePair batteryFrameInstallationDateLVP;

    /* Label Value pair for battery pack replacement date. */
    private LabelValuePair batteryFrameReplacementDateLVP;

    /* Label Value pair for battery pack manufacture date. */
    private LabelValuePair batteryFrameManufactureDateLVP;

    /* Label Value pair for battery total battery packs. */
    private LabelValuePair batteryTotalBatteryPacksLVP;

    /* UI models of the battery cartridges in this module */
    private ArrayList<BatteryCartridgeUIModel> batteryCartridgeUIModels = new ArrayList<BatteryCartridgeUIModel>();

    /* hidden parameters */
    ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();

    /* battery pack number shown in the title */
    private int packNumber;

    private LocaleData locale = null; // For translated strings

    private IBatteryModule batteryModule = null;

    private BatteryManagement batteryManagement = null; // Used for creating label value pairs.

    /* Indicates if the battery module is internal */
    private boolean isInternal = false;

    private boolean isDisconnected = false;
    
    private boolean isModuleStatusArchitecture = false;


    //-----------------------------------------------------------------------------------------------------------------
    // public constructor
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of BatteryModuleUIModel.
     *
     * @param locale The locale data.
     * @param batteryModule The battery module model.
     * @param upsDateUIModel The date model used to build the installation dates.
     * @param batteryManagement Used for creating the total battery packs label value pair.
     */
    public BatteryModuleUIModel(LocaleData locale, IBatteryModule batteryModule, UPSDateUIModel upsDateUIModel,
                                 BatteryManagement batteryManagement)
    {
        // The frame index is read here before the null check below, so a null batteryModule fails
        // with a NullPointerException rather than the IllegalArgumentException.
        logger.info("Constructor, packNumber: " + batteryModule.getFrameIndex() + ", " +
                    "batteryFrameIn: " +
                    batteryModule);

        if ((null == locale) || (null == batteryModule) || (null == upsDateUIModel) || (null == batteryManagement))
        {
            throw new IllegalArgumentException("Null constructor argument");
        }

        this.batteryModule = batteryModule;
        this.isModuleStatusArchitecture = this.batteryModule.isModuleStatusArchitecture();
        // Module-status architecture devices report a zero-based frame index, so it is shifted by
        // one; for example frame index 0 becomes pack 1. Other devices keep the raw index, where 0
        // means an unnumbered pack.
        packNumber = batteryModule.getFrameIndex();
        if (this.isModuleStatusArchitecture)
            packNumber++;

        this.locale = locale;
        this.batteryManagement = batteryManagement;
        isInternal = this.batteryModule.isInternal();

        // The title depends on packNumber, isInternal and isModuleStatusArchitecture, so those
        // must be set before this call.
        createBatteryPackTitle();

        if (this.batteryModule.isFrameErrorsSupported() || this.batteryModule.isFrameHealthSupported())
        {
            createBatteryPackConditionLVP();
        }

        /* if there are cartridges, create a UI model for each in the list */
        if (batteryModule.getBatteryCartridges().size() > 0)
        {
            createBatteryCartridgeUIModels(upsDateUIModel);
        }
        else // if no cartridges, then need to show the frame as a battery pack
        {
            // This must be set before createInstallationDateData, which passes the flag on to the
            // date model.
            isDisconnected = batteryModule.getFrameErrors().contains("Disconnected");
            // Only one date, the installation date. If no installation date, the manufacture date.
            if (batteryModule.isFrameInstallationDateSupported())
            {
                // Only one of installation or manufacture date is shown, and installation date
                // wins when both are supported.
                createInstallationDateData(upsDateUIModel);
            }
            else if (batteryModule.isFrameManufactureDateSupported())
            {
                createManufactureDateLVP();
            }

            if (batteryModule.isFrameReplacementDateSupported())
            {
                createReplacementDateLVP();
            }

            if (batteryModule.isTotalBatteryPacksSupported())
            {
                createTotalBatteryPacksLVP();
            }

            if (batteryModule.isSKUSupported())
            {
                batterySKU = batteryModule.getSKU();
                isSKUSupported = true;
            }
        }

        // Both branches give the same URL, so isInternal does not change the result.
        if (isInternal)
        {
            orderURL = "http://www.battery-vendor.example/products/family/index.cfm?id=152";
        }
        else
        {
            orderURL = "http://www.battery-vendor.example/products/family/index.cfm?id=152";
        }
    }

    public boolean isTotalBatteryPacksSupported()
    {
        return isTotalBatteryPacksSupported;
    }

    public String getOrderURL()
    {
        return orderURL;
    }

    public boolean isSkuSupported()
    {
        return isSKUSupported;
    }

    public String getBatterySKU()
    {
        return batterySKU;
    }

    public String getBatteryPackTitle()
    {
        return batteryPackTitle;
    }

    public LabelValuePair getBatteryPackConditionLVP()
    {
        return batteryPackConditionLVP;
    }

    public LabelValuePair getBatteryFrameInstallationDateLVP()
    {
        return batteryFrameInstallationDateLVP;
    }

    public ArrayList<InputValue> getHiddenInputs()
    {
        return hiddenInputs;
    }

    public LabelValuePair getBatteryFrameReplacementDateLVP()
    {
        return batteryFrameReplacementDateLVP;
    }

    public LabelValuePair getBatteryFrameManufactureDateLVP()
    {
        return batteryFrameManufactureDateLVP;
    }

    public ArrayList<BatteryCartridgeUIModel> getBatteryCartridgeUIModels()
    {
        return batteryCartridgeUIModels;
    }

    public LabelValuePair getBatteryTotalBatteryPacksLVP()
    {
        return batteryTotalBatteryPacksLVP;
    }

    /**
     * @return true if internal
     */
    public boolean isInternal()
    {
        return isInternal;
    }

    /**
     * For debugging.
     */
    @Override
    public String toString()
    {
        String label = "Not created";
        String value = "Not created";

        if (batteryPackConditionLVP != null)
        {
            label = batteryPackConditionLVP.getLabel();
            // This assumes the condition pair always holds at least one value, which
            // createBatteryPackConditionLVP guarantees by adding exactly one.
            value = batteryPackConditionLVP.getValues().get(0).getValue();
        }
        StringBuilder buf = new StringBuilder();
        buf.append("Title: ");
        buf.append(getBatteryPackTitle());

        buf.append("\nBatteryPackCondition Label: ");
        buf.append(label);
        buf.append(" | Value: ");
        buf.append(value);

        buf.append(" \nBattery Cartridges: ");
        buf.append(batteryCartridgeUIModels);

        return buf.toString();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // private member function list
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Creates the battery pack title string to display in the html page
     */
    private void createBatteryPackTitle()
    {
        logger.traceEntry("Parameters: {}",  packNumber);
        if (batteryModule.isTotalBatteryPacksSupported())
        {
            // When the device reports a total pack count, the title is left empty rather than
            // null.
            batteryPackTitle = "";
        }
        else
        {
            String batteryPackSKU = batteryModule.getSKU();

            logger.debug("BatteryPackSKU: " + batteryPackSKU);

            // Pack 0, or an internal module on module-status architecture, gets a title without a
            // number. The empty string fills the message's placeholder.
            if (packNumber == 0 || (isModuleStatusArchitecture && isInternal)) // title without a number
            {
                batteryPackTitle = MessageFormat.format(locale.getProperty("BatteryPack"), "");
            }
            else // numbered battery pack
            {
                batteryPackTitle = MessageFormat.format(locale.getProperty("BatteryPack"), packNumber);
            }

            // An SKU that is null or empty is left out, so no trailing " - " appears.
            if (null != batteryPackSKU && !batteryPackSKU.equals(""))
            {
                batteryPackTitle += " - " + batteryPackSKU;
            }
        }
    }

    /**
     * This method creates a LabelValuePair for rendering the status of battery pack. If this method is called, its
     * assumed that the caller has checked the capabilities before calling this method.
     *
     */
    private void createBatteryPackConditionLVP()
    {
        logger.traceEntry("Parameters: {}", packNumber);
        String packCondition = new String();
        ArrayList<String> batteryPackErrors = batteryModule.getFrameErrors();
        logger.info("got errors, packNumber: " + packNumber + ", " +
                    "batteryPackErrors: " + batteryPackErrors);
        // The pack number is appended to the HTML id so several packs on one page get distinct
        // ids, such as value_BatteryPackCondition2.
        StringValue batteryPackConditionSV = new StringValue(kValueIdBatteryPackCondition + packNumber);

        // Frame errors take priority over health. When cartridges exist, health warnings are
        // suppressed and Normal is shown. Only the first health entry is used.
        if (batteryPackErrors.size() > 0)
        {
            packCondition = WebServerUtils.
                            concatMessagesFromPropertiesFile(locale, batteryPackErrors);
            logger.debug("Translated errors: " + packCondition);
            batteryPackConditionSV.addcssClass("severe");
        }
        else if (batteryModule.getBatteryCartridges().size() > 0)
        {
            // present normal rather than the specific warnings if there are any.
            packCondition = locale.getProperty("Normal");
        }
        else if (batteryModule.getFrameHealth().size() > 0)
        {
            packCondition = locale.getProperty(batteryModule.getFrameHealth().get(0));

            // The comparison is on translated text, so the "minor" style applies only if the
            // health string translates to one of these two messages.
            if (packCondition.equals(locale.getProperty("LifeTimeExceeded")) ||
                packCondition.equals(locale.getProperty("LifeTimeNearEnd")) )
            {
                batteryPackConditionSV.addcssClass("minor");
            }
        }
        else
        {
            packCondition = locale.getProperty("Normal");
        }

        LabelValuePair labelValuePair = new LabelValuePair(locale, "BatteryPackCondition");
        batteryPackConditionSV.setValue(packCondition);

        labelValuePair.getValues().add(batteryPackConditionSV);
        batteryPackConditionLVP = labelValuePair;
    }


    private void createInstallationDateData(UPSDateUIModel upsDateUIModel)
    {
        logger.traceEntry();
        // With no installation date, nothing is created and the getter stays null.
        if(null!=batteryModule.getFrameInstallationDate())
        {
            BatteryInstallationDateUIModel batteryPackInstallationDateUIModel = upsDateUIModel.
                              getInstallationDate(batteryModule.getFrameInstallationDate(), packNumber, null, isDisconnected);
            batteryFrameInstallationDateLVP = batteryPackInstallationDateUIModel.getBatteryCartridgeInstallationDateLVP();
            hiddenInputs.addAll(batteryPackInstallationDateUIModel.getHiddenInputs());
        }
    }

    private void createReplacementDateLVP()
    {
        logger.debug("called createReplacementDateLVP()");
        /* Get the battery frame replacement date from the model. */
        Date batteryFrameReplacementDate = batteryModule.getFrameReplacementDate();

        // A null replacement date leaves the pair null, so callers must handle a missing pair.
        if (null != batteryFrameReplacementDate)
        {
            /* Get the label and the formatted date. */
            String batteryPredictedReplacementDateLabel = locale.getProperty("BatteryPredictedReplacementDate");
            String batteryPredictedReplacementDateValue = WebServerUtils.formatDateAsMonthString(locale,
                                                                            batteryFrameReplacementDate);

            /* Create the stringvalue. */
            StringValue batteryPredictedReplacementDateStringValue = new StringValue(kValueIdBatteryFrameReplacementDate);
            batteryPredictedReplacementDateStringValue.setValue(batteryPredictedReplacementDateValue);

            /* Create the label value pair. */
            LabelValuePair labelValuePair = new LabelValuePair();
            labelValuePair.setLabel(batteryPredictedReplacementDateLabel);
            labelValuePair.getValues().add(batteryPredictedReplacementDateStringValue);
            batteryFrameReplacementDateLVP = labelValuePair;
        }
    }

    private void createManufactureDateLVP()
    {
        logger.debug("called createManufactureDateLVP()");
        /* Get the battery frame manufacture date from the model. */
        Date batteryFrameManufactureDate = batteryModule.getFrameManufactureDate();

        // A null manufacture date leaves the pair null.
        if (null != batteryFrameManufactureDate)
        {
            /* Get the label and the formatted date. */
            String batteryFrameManufactureDateLabel = locale.getProperty("ManufactureDate");
            String batteryFrameManufactureDateValue = WebServerUtils.formatDateAsMonthString(locale,
                                                                            batteryFrameManufactureDate);
            /* Create the stringvalue. */
            StringValue batteryFrameManufactureDateSV = new StringValue(kValueIdBatteryFrameManufactureDate);
            batteryFrameManufactureDateSV.setValue(batteryFrameManufactureDateValue);

            /* Create the label value pair. */
            LabelValuePair labelValuePair = new LabelValuePair();
            labelValuePair.setLabel(batteryFrameManufactureDateLabel);
            labelValuePair.getValues().add(batteryFrameManufactureDateSV);
            batteryFrameManufactureDateLVP = labelValuePair;
        }

    }

    private void createTotalBatteryPacksLVP()
    {
        logger.traceEntry();
        /* Add the total battery packs. */
        Integer batteryTotalPacks = batteryModule.getTotalBatteryPacks();
        if (null != batteryTotalPacks)
        {
            if(batteryModule.isTotalBatteryPacksEditable())
            {
                Integer batteryTotalPacksMin = batteryModule.getTotalBatteryPacksMin();
                Integer batteryTotalPacksMax = batteryModule.getTotalBatteryPacksMax();
                batteryTotalBatteryPacksLVP = batteryManagement.
                    createLabelPositiveIntegerInputValuePair(locale, "new_value_ExternalBatteryPacks",
                            "BatteryTotalPacks", null, batteryTotalPacks, false, batteryTotalPacksMax, batteryTotalPacksMin);
                // keep the previously saved value in a hidden input
                String hiddenId = "old_value_ExternalBatteryPacks";
                InputValue hiddenInputValue = new InputValue(hiddenId, hiddenId);
                // This assumes the first value of the created pair is a StringValue. Its text is
                // copied so the previously saved count can be compared with the submitted one.
                hiddenInputValue.setValue(((StringValue) batteryTotalBatteryPacksLVP.getValues().get(0)).getValue());
                hiddenInputs.add(hiddenInputValue);
            }
            else
            {
                String batteryTotalBatteryPacksValueId = "value_ExternalBatteryPacks";
                // Internal modules use a different HTML id for the read-only count.
                if(batteryModule.isInternal())
                {
                    batteryTotalBatteryPacksValueId = "value_InternalBatteryPacks";
                }
                batteryTotalBatteryPacksLVP = batteryManagement.createLabelIntegerValuePair(locale,batteryTotalBatteryPacksValueId,
                                                                           "BatteryTotalPacks", null, batteryTotalPacks);
            }
            // Set only when a count exists, so a supported but null count reports false.
            isTotalBatteryPacksSupported = true;
        }
    }

    private void createBatteryCartridgeUIModels(UPSDateUIModel upsDateUIModel)
    {
        ArrayList<IBatteryCartridge> cartridge = batteryModule.getBatteryCartridges();
        logger.info("Entered setBatteryCartridgeUIModels(), batteryCartridge: " + cartridge);
        ArrayList<BatteryCartridgeUIModel> cartridgeUIModels = new ArrayList<BatteryCartridgeUIModel>();
        // The list index is passed as the cartridge number within this pack.
        for (int index = 0; index < cartridge.size(); index++)
        {
            IBatteryCartridge batteryCartridge = cartridge.get(index);
            BatteryCartridgeUIModel batteryCartridgeUIModel =
                              new BatteryCartridgeUIModel(this.locale, packNumber, index, batteryCartridge, upsDateUIModel);
            cartridgeUIModels.add(batteryCartridgeUIModel);
        }
        // The list is replaced as a whole, not appended to, so repeated calls do not duplicate
        // entries.
        batteryCartridgeUIModels = cartridgeUIModels;
    }
}
