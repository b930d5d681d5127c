/*
 * Decides which system-level battery installation date, predicted replacement date and
 * replacement-battery SKU link the battery page shows, computing all of it once in the
 * constructor. It scans every module and cartridge, and if any of them supports its own
 * installation or replacement date, the matching system-level value is suppressed. A non-frame
 * module with SKU support suppresses the system SKU. Whatever remains is fetched from the battery
 * system, with the installation date delegated to the UPS date model, which also supplies hidden
 * inputs. Getters expose the results, which stay null when suppressed or unavailable.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.datamodel.IBatteryModule;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PredictiveBatteryReplacementUIModel
{
    private static Logger _log = LogManager.getLogger(PredictiveBatteryReplacementUIModel.class);

    /**
     * ID given to the StringValue that holds the formatted replacement date.
     */
    public static final String kValueIdBatteryReplacementDate = "value_BatteryReplacementDate";

    private LocaleData locale = null;
    
    /**
     * Set when any module is frame based; once true it is never reset.
     */
    private boolean isFrameBased = false;   // True if the UPS battery is frame based
    private boolean isDisconnected = false; // True if the UPS is disconnected
    
    /**
     * Both stay null unless the SKU is shown; when it is, the URL is set even if the SKU itself is
     * null.
     */
    private String internalRBCSKU;
    private String internalRBCURL;
    
    private LabelValuePair batteryInstallationDateLVP = null;        
    private LabelValuePair batteryReplacementDateLVP = null;        
    
    /**
     * Receives the installation date model's hidden inputs; stays empty when that date is not
     * shown or its lookup fails.
     */
    ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();

    public PredictiveBatteryReplacementUIModel (LocaleData ld, ArrayList<IBatteryModule> iBatteryModuleList, IBatterySystem iBatterySystem, UPSDateUIModel iUPSDateUIModel) 
    {
        locale = ld;    
        boolean needToShowInstallationDate = true;
        boolean needToShowReplacementDate = true;
        boolean needToShowSKU = true;
        
        // A failure here is only logged and leaves isDisconnected false, which is later passed to
        // the installation date model.
        try
        {
            if (iBatterySystem.isAllBatteriesDisconnected())
                isDisconnected = true;  
        }
        catch (DataModelException dme)
        {
            _log.error("Problem detecting if battery is disconnected: " + dme);
        }

        // Frame module status architecture: no system level installation or replacement date
        if (iBatterySystem.isFrameModuleStatusArchitecture())
        {
            // Both system dates start hidden here, so the module loop below can only keep them
            // hidden.
            needToShowInstallationDate = false;
            needToShowReplacementDate = false;
        }
        
        for (IBatteryModule iBatteryModule : iBatteryModuleList)
        {                    
            ArrayList<IBatteryCartridge> iBatteryCartridgeList = iBatteryModule.getBatteryCartridges();
            
            if (needToShowInstallationDate && iBatteryModule.isFrameInstallationDateSupported())
            {
                needToShowInstallationDate = false;
            }
           
            if (needToShowReplacementDate && iBatteryModule.isFrameReplacementDateSupported())
            {
                needToShowReplacementDate = false;
            }
           
            if (needToShowSKU && iBatteryModule.isSKUSupported())
            {
                // A frame-based module with SKU support does not suppress the system SKU; only a
                // non-frame one does.
                if (!iBatteryModule.isFrameBased())
                {
                    needToShowSKU = false;
                }
            }
           
            if (!isFrameBased)
            {
                if (iBatteryModule.isFrameBased())
                    isFrameBased = true;
            }
           
            // Cartridge support suppresses the system dates just as module support does. Example:
            // one module without date support holding a cartridge that supports an installation
            // date hides the system installation date but still shows the replacement date.
            for (IBatteryCartridge iBatteryCartridge : iBatteryCartridgeList)
            {                
                if (needToShowInstallationDate && iBatteryCartridge.isCartridgeInstallationDateSupported())
                {
                    needToShowInstallationDate = false;                   
                }
                
                if (needToShowReplacementDate && iBatteryCartridge.isCartridgeReplacementDateSupported())
                {
                    needToShowReplacementDate = false;
                }
            }            
        }
        
        // System level values are used only when no module or cartridge provides them
        if (needToShowInstallationDate)
        {
            try
            {
                // The UPS date model builds both the label-value pair and its hidden inputs from
                // the top-level date and the disconnected flag.
                BatteryInstallationDateUIModel bidtm = iUPSDateUIModel.getInstallationDate(iBatterySystem.getTopLevelInstallationDate(), 
                        null, null, isDisconnected);
                batteryInstallationDateLVP = bidtm.getBatteryCartridgeInstallationDateLVP();
                hiddenInputs.addAll(bidtm.getHiddenInputs());
            }
            catch (DataModelException dme)
            {
                _log.error("Could not get battery installation date: " + dme);
            }
        }
                            
        if (needToShowReplacementDate)
        {        
            try
            {
                Date replacementDate = iBatterySystem.getTopLevelReplacementDate(); 
                // A null replacement date leaves batteryReplacementDateLVP null, so isPopulated
                // can still return false.
                if (null != replacementDate)
                {
                    String replacementDateLabelText = locale.getProperty("BatteryPredictedReplacementDate");
                    String replacementDateValueText = WebServerUtils.formatDateAsMonthString(locale, replacementDate);                    
                    StringValue replacementDateValue = new StringValue(kValueIdBatteryReplacementDate);
                    replacementDateValue.setValue(replacementDateValueText);
                    
                    LabelValuePair lvp = new LabelValuePair();
                    lvp.setLabel(replacementDateLabelText);
                    lvp.getValues().add(replacementDateValue);
                                    
                    batteryReplacementDateLVP = lvp;
                }
            }
            catch (DataModelException dme)
            {
                _log.error("Could not get battery replacment date: " + dme);
            }
            
        }

        if (needToShowSKU)
        {            
            try
            {
                internalRBCSKU = iBatterySystem.getBatterySystemSKU();
                // A non-null SKU selects one link; a null SKU or a failed lookup selects the
                // other.
                if (internalRBCSKU != null)
                    internalRBCURL = "http://www.ups-vendor.example/products/family/index.cfm?id=152";
                else
                    internalRBCURL = "http://www.ups-vendor.example/tools/upgrade_selector/index.cfm";
            }
            catch (DataModelException dme)
            {
                _log.error("Could not get top level battery sku: " + dme);
                internalRBCURL = "http://www.ups-vendor.example/tools/upgrade_selector/index.cfm";
            }            
        }
    }  

    public boolean isFrameBased()
    {
        return isFrameBased;
    }
    
    public String getInternalRBCSKU()
    {
        return internalRBCSKU;
    }
    
    public String getInternalRBCURL()
    {
        return internalRBCURL;
    }               
    
    public LabelValuePair getBatteryInstallationDateLVP()
    {
        return batteryInstallationDateLVP;
    }
        
    public LabelValuePair getBatteryReplacementDateLVP()
    {
        return batteryReplacementDateLVP;
    }
    
    public ArrayList<InputValue> getHiddenInputs()
    {
        return hiddenInputs;
    }
    
    /**
     * Determine if anything should be shown
     * @return if anything of use is populated.
     */
    public boolean isPopulated()
    {
        // The SKU fields are not counted, so a model holding only a SKU reports itself as not
        // populated.
        return (null != batteryInstallationDateLVP) || (null != batteryReplacementDateLVP);
    }
    
    @Override
    public String toString ()
    {
       
        String lbl = "No install date";
        String val = "No install value";
        
        if (null != batteryInstallationDateLVP)
        {
            lbl = batteryInstallationDateLVP.getLabel();
            // Only the first value of the installation pair is shown.
            val = batteryInstallationDateLVP.getValues().get(0).getValue();
        }            
        
        return " \n"
            + " BatteryCartridgeInstallationDate Label: " + lbl + " | Value: " + val + " \n HiddenInputs: "
            + hiddenInputs;
   
    }
}
