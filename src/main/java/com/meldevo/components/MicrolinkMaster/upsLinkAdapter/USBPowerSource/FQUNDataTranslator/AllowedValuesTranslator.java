/*
 * Before a read, this translator builds the lists of allowed setting values for medium offer units
 * and hands them to the data model. It then delegates the read itself to FloatTranslator. The list
 * for one battery usage goes to the battery system as low-runtime warning values. The lists for
 * two output usages go to the output system as high or low voltage values. The init flag stays
 * unset while the inherited min/max range is unknown or building throws, so the next read tries
 * again.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Overrides FloatTranslator to initialize allowed values for medium offer units.
 *
 */
public class AllowedValuesTranslator extends FloatTranslator
{
   private static final Logger theLogger = LogManager.getLogger(AllowedValuesTranslator.class);
   /**
    * Step between allowed values for the two output voltage usages.
    */
   private static final int    TRANSFER_VOLTAGE_STEP_VALUE = 4;
   /**
    * Step between allowed values for the low-runtime warning usage.
    */
   private static final int    LOW_RUNTIME_STEP_VALUE = 180;
   /**
    * Set only when createMediumOfferAllowedValues runs to its end; it is never reset afterwards.
    */
   private boolean				init = false;
   
   
   public AllowedValuesTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
   }

   @Override
   public IMicroLinkDataType readData(IUsbUps ups)throws DeviceClosedException, UnsupportedUsageException
   {
	   theLogger.traceEntry(theUSBUsage);
	   if(!init){
		   try{
			   createMediumOfferAllowedValues();
		   }
         catch (Exception e){
        	 // The exception is logged and swallowed so the read below still happens; init stays
        	 // false, so the next read retries.
        	 theLogger.info("Exception whilst trying to create allowed values, will try again: "+e);
         }
	   }
      return super.readData(ups);
   }
   
   private void createMediumOfferAllowedValues()
   {
	   // If no capabilities model exists, or the unit is not medium offer, the method skips to
	   // init = true, so it is never retried.
	   IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
	   if(upsCaps!=null && upsCaps.isMediumOffer())
	   {
		 theLogger.debug("isMediumOffer, min: "+ theMinMaxArr[0] +", max: "+theMinMaxArr[1]); 
		 int stepValue = TRANSFER_VOLTAGE_STEP_VALUE;
         ArrayList<Integer> theAllowedValues = null;
         IOutputSystem outSys = null;
         IBatterySystem batSys = null;
		 if(theUSBUsage.equals("0x84:0x12:0x85:0x2A")){
			 batSys = DataModelRegistry.getDataModel(IBatterySystem.class);
			 stepValue = LOW_RUNTIME_STEP_VALUE;  
			 // range not known yet, leave init unset so it is retried
			 if(null == theMinMaxArr[0] || null == theMinMaxArr[1])
         {
            return;
         }
			 // With min 120, max 900 and step 180, the list is 120, 300, 480, 660, 840, and then
			 // 900 is appended because 780 is not a multiple of 180.
			 theAllowedValues = updateAllowedValues(theMinMaxArr[0],theMinMaxArr[1],stepValue);
			 if(batSys!=null)
			 {  
				batSys.setSelectedLowRuntimeWarningSettingValueNames(theAllowedValues);
			 }
		 }
		 else{
			 outSys = DataModelRegistry.getDataModel(IOutputSystem.class);
         if(null == theMinMaxArr[0] || null == theMinMaxArr[1])
         {
            return;
         }
			 theAllowedValues = updateAllowedValues(theMinMaxArr[0],theMinMaxArr[1],stepValue); 
			 // If the output system is missing, or the usage matches neither voltage usage, the
			 // list is dropped but init is still set.
			 if(outSys!= null)
			 {
				 if(theUSBUsage.equals("0x84:0x1A:0x84:0x54")){
					 outSys.setSelectedHighVoltageSettingValueNames(theAllowedValues);
				 }
				 else if(theUSBUsage.equals("0x84:0x1A:0x84:0x53")){
					 outSys.setSelectedLowVoltageSettingValueNames(theAllowedValues);
				 }
			 }
		 }
	   }
	   init = true;
   }
   
   /**
    * Builds the list of values from min to max in the given step; the
    * bound reached last is appended when the range is not a multiple of the step.
    */
   protected ArrayList<Integer> updateAllowedValues(int min,int max,int stepValue)
   {  
   	ArrayList<Integer> valuesList;
   	valuesList = new ArrayList<Integer>();
   	int theStartValue = min;
   	int theStepValue = stepValue;
    int size = 0;
   	boolean isStepNegative = false;
   	boolean hasRemainder = false;
   	
      // A negative step counts down from max instead of up from min; stepValue must not be zero,
      // or the division below throws ArithmeticException.
      if(stepValue < 0)
      {  
      	theStartValue = max;
      	theStepValue = -stepValue;//absolute value of step
      	isStepNegative = true;
      }
   	// With min 0, max 10 and step -4, size is 10/4 + 1 = 3, giving 10, 6, 2; the remainder 2 then
   	// appends min 0.
   	size = ((max - min)/theStepValue) + 1;
   	if((max - min)%theStepValue != 0)
   	{
   		hasRemainder = true;
   	}

   	for(int valueIndex = 0; valueIndex < size;valueIndex++){
   		valuesList.add(theStartValue);
        theLogger.debug("allowedValues "+ valueIndex +": "+valuesList.get(valueIndex));
   		// The signed step is added, so a negative step makes the values fall.
   		theStartValue += stepValue;
   	}
   	if(hasRemainder)
   	{
   		if(isStepNegative)
   		{
   			valuesList.add(min);
   		}
   		else
   		{
   			valuesList.add(max);
   		}
   	}
   	
      return valuesList;
   }
}
