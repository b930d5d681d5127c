package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the month and year inputs for a battery or cartridge installation date, bounded by the
 * manufacture date and the battery system's maximum installation date. The bounds are read once,
 * in the constructor.
 */
public class UPSDateUIModel
{
   private static Logger logger = LogManager.getLogger(UPSDateUIModel.class);

   public static final String  kValueIdBatteryCartridgeStatus = "value_BatteryCartridgeStatus";
   public static final String  kValueIdBatteryInstallation = "BatteryInstallation";
   public static final String  kValueIdBatteryInstallationMonth = "value_BatteryInstallationMonth";
   public static final String kValueIdBatteryInstallationYear = "value_BatteryInstallationYear";

   private LocaleData locale = null;
   private int yearNow = 0;
   private int monthNow = 0;
   private int manuYear = 0;
   private int manuMonth = 0;
   private int minYear = 0;
   private int maxMonth = 0;
   private int maxYear = 0;
   
   public int getYearNow() { return yearNow; }
   public int getMonthNow() { return monthNow; }
   public int getManuYear() { return manuYear; }
   public int getManuMonth() { return manuMonth; }
   public int getMinYear() { return minYear; }
   public int getMaxMonth() { return maxMonth; }
   public int getMaxYear() { return maxYear; }
   
   public UPSDateUIModel(LocaleData aLocale)
   {
      super();
      if (null == aLocale)
         throw new IllegalArgumentException("aLocale is null");

      locale = aLocale;
      createInstallationDateData();
   }


   /**
    * This method is to return the UI data model for cartridge installation month and year of the battery pack and cartridge.
    *
    * @param cartridgeInstallationDate   installation date of the cartridge, may be null
    * @param iPackNumber     number of the current battery pack
    * @param iCartridgeNumber     number of the cartridge in the current battery pack
    *           This can be null (battery pack level screen), or it can be bigger than -1 (cartridge level screen).
    * @param isPCIMUpdatePending   disables the month and year inputs when true
    *  
    * @return                the items
    */
   public BatteryInstallationDateUIModel getInstallationDate(Date cartridgeInstallationDate,
                                                                 Integer iPackNumber, 
                                                                 Integer iCartridgeNumber,
                                                                 boolean isPCIMUpdatePending)
   {
      logger.info("Entered getInstallationDate(), cartridgeInstallationDate: " + cartridgeInstallationDate + 
		      ", packNumber: " + iPackNumber + ", cartridgeNumber: " + iCartridgeNumber);
      // Variables
      LabelValuePair lvp = null;
      BatteryInstallationDateUIModel bidm = new BatteryInstallationDateUIModel();
      
      
      // When no installation date is given, no label is built and the returned model carries a
      // null label value pair.
      if(null != cartridgeInstallationDate){ 
	      Object a, b;
	      a = b = null;
	
	      Integer lInstallationMonth = Integer.parseInt(new SimpleDateFormat("MM").format(cartridgeInstallationDate));
	      Integer lInstallationYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(cartridgeInstallationDate));
          
          
	      // Battery installation date value model coming from the battery pack UI model
	      if ((null != lInstallationMonth) && 
	            (null != lInstallationYear) && 
	            (getMinYear() > 0) &&
	            (getMaxYear() > 0) &&
	            (getMaxMonth() > 0))
	      {
	         // Installation date label value pair
	         // Provide hardcoded UI Manager Code name for Label meta data.
	         lvp = new LabelValuePair( locale, "BatteryInstallationDate" );
	
	         // Installation month value
	         String id_append_part = "";
	         // The id suffix is the pack number, plus "_" and the cartridge number when both are
	         // given. Pack 2, cartridge 3 gives "new_value_BatteryInstallationMonth2_3". A
	         // cartridge number without a pack number is ignored.
	         if(iPackNumber!= null)
	         {
	            id_append_part = Integer.toString(iPackNumber);
	            if(iCartridgeNumber!= null)
	            {
	               id_append_part = id_append_part + "_" + iCartridgeNumber;
	            }
	         }
	         String lId = "new_"+kValueIdBatteryInstallationMonth+id_append_part;
	         InputValue lInstallationMonthValue = new InputValue( lId, lId );
	         lInstallationMonthValue.setMaxValue( 12 );
	         lInstallationMonthValue.setMinValue( 1 );
	         lInstallationMonthValue.setMaxLength( 2 );
	         lInstallationMonthValue.setMinLength( 1 );
	         lInstallationMonthValue.setUnit( locale, "MonthsShort" );
	         lInstallationMonthValue.setValue( lInstallationMonth.toString() );
	
	         lInstallationMonthValue.setRequired( true );
	         lInstallationMonthValue.setReadOnly( false );
	         lInstallationMonthValue.setDisabled(isPCIMUpdatePending);
	         
	         // This id and value has to be sent to UI but it must not be written.                
	         String old_lId = "old_"+kValueIdBatteryInstallationMonth+id_append_part;
	         InputValue old_lInstallationMonthValue = new InputValue( old_lId, old_lId );
	         old_lInstallationMonthValue.setValue(lInstallationMonthValue.getValue());
	         bidm.getHiddenInputs().add(old_lInstallationMonthValue);
	
	         // Installation year value
	         lId = "new_"+kValueIdBatteryInstallationYear+id_append_part;
	         InputValue lInstallationYearValue = new InputValue( lId, lId );
	         lInstallationYearValue.setMaxValue( getMaxYear() );
	         lInstallationYearValue.setMinValue( getMinYear() );
	         lInstallationYearValue.setMaxLength( 4 );
	         lInstallationYearValue.setMinLength( 4 );
	         lInstallationYearValue.setUnit( locale, "YearsShort" );
	         lInstallationYearValue.setValue( lInstallationYear.toString() );
	
	         lInstallationYearValue.setRequired( true );
	         lInstallationYearValue.setReadOnly( false );
	         lInstallationYearValue.setDisabled(isPCIMUpdatePending);
	         
	         // This id and value has to be sent to UI but it must not be written.                
	         String old_lId2 = "old_"+kValueIdBatteryInstallationYear+id_append_part;
	         InputValue old_lInstallationYearValue = new InputValue( old_lId2, old_lId2 );
	         old_lInstallationYearValue.setValue(lInstallationYearValue.getValue());
	         bidm.getHiddenInputs().add(old_lInstallationYearValue);
	
	               
	         // Add the two values to the label in order
	         if(WebServerUtils.getDateFormatPattern(locale.getResourcesLocale(),0).equals("yyyy/MM/dd"))
	         {
	              lvp.getValues().add( lInstallationYearValue );
	              lvp.getValues().add( lInstallationMonthValue );
	         }
	         else
	         {
	        	 lvp.getValues().add( lInstallationMonthValue );
	        	 lvp.getValues().add( lInstallationYearValue );
	         }
         
	      }
      }
      bidm.setBatteryCartridgeInstallationDateLVP( lvp );
      
      
      
      
      return bidm;
      
   }





   public String toString()
   {
      return "yearNow: " + yearNow + " | monthNow: " + monthNow + " | manuYear: " + manuYear + " | manuMonth: " + manuMonth + " | minYear: " + minYear + " | maxMonth: " + maxMonth + " | maxYear: " + maxYear;
   }
   
   
   private void createInstallationDateData()
   {
      logger.info("Entered createInstallationDateData()");
   
      // 1. Get UPS manufacturing date range info ////////////////////////////////////////////////////
      yearNow = Calendar.getInstance().get(Calendar.YEAR);
      // Calendar months are 0-based, so 1 is added to get 1 to 12.
      monthNow = Calendar.getInstance().get(Calendar.MONTH)+1;
      IManufacturerData ud = DataModelRegistry.getDataModel ( IManufacturerData.class );
      assert ud != null;
      
      Date manuDate = ud.getManufactureDate();
      if(null != manuDate)
      {
         Calendar calendar = new GregorianCalendar();
         calendar.setTime(manuDate);
         // The manufacture year is raised to at least this floor, and the same value is used later
         // as the fallback year.
         minYear = 2000;               // Year is hardcoded. 
         manuYear = calendar.get(Calendar.YEAR);
         manuMonth = calendar.get(Calendar.MONTH)+1;
         if(manuYear < minYear)
         {
            manuYear = minYear;
         }
      }
      else
      {
         // log output
         logger.error("manufacturerDate from UPS was null!!");
      }
         
      
      // Get BatteryPack info
      IBatterySystem lBatterySystem = DataModelRegistry.getDataModel ( IBatterySystem.class );
      assert lBatterySystem != null;
      
      // A failure here is only logged, leaving maxYear and maxMonth at 0.
      try
      {
         // Max date from battery pack
         Date lMaxInstallationDate = lBatterySystem.getMaxBatteryInstallationDate();
         
         if(null != lMaxInstallationDate)
         {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lMaxInstallationDate);
            maxYear = calendar.get(Calendar.YEAR);
            maxMonth = calendar.get(Calendar.MONTH)+1;
         }
         
         else
         {
            // log output
            logger.error("maxDate from UPS was null!!");
         }
      }
         
      catch( DataModelException dme )
      {
         // log output
         logger.error("Problem getting max battery installation date");
      }  
        

      // If the manufacture year is later than the maximum year, it falls back to minYear. This
      // includes the case where maxYear stayed 0. In the same year, the month is capped at
      // maxMonth.
      if( manuYear > maxYear )
      {
         manuYear = minYear;
      }
      else if(manuYear == maxYear)
      {
         if(manuMonth > maxMonth)
         {
            manuMonth = maxMonth;
         }
      }
      
      
   }
   
}
