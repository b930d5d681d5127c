package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

/** 
This class is the implementation of the IDataObject for the product version. It is a
read-only version of the current product version string.
*/
public class ProductVersion implements IDataObject{
/////////////////////////////////////////////////////////////////////////////////////////////
//Member Data
/////////////////////////////////////////////////////////////////////////////////////////////

   /**
   The static version number.
   */
   private final String kProductVersionNumber = "2.2.4";

   /**
   The IDataSourceContainer that allows us to call back into the IM
   */
   private IDataSourceContainer theDataSourceContainer;
   
/////////////////////////////////////////////////////////////////////////////////////////////
//Construction
/////////////////////////////////////////////////////////////////////////////////////////////
   /**
   Constructor - saves the reference to the DataSourceContainer for callbacks into the IM.
   @param container - the DataSourceContainer used for call backs to the IM
   */
   ProductVersion(IDataSourceContainer container){
      // The container is kept but not read by any method of this class.
      theDataSourceContainer = container;
   }
/////////////////////////////////////////////////////////////////////////////////////////////
//Method Implementation - IDataObject interface
/////////////////////////////////////////////////////////////////////////////////////////////
   /**
   @see IDataObject#getValue
   @return String - the version string
   */
   public Object getValue()throws CommunicationException{
      // The version is a compile-time constant inside this class, so it never comes from the
      // device or the data source and this call cannot fail with a CommunicationException.
      return kProductVersionNumber;
   }
   /**
   @see IDataObject#setValue
   @throws InvalidValueException - always, the version is read-only
   */
   public void setValue(Object v, SetResult result) 
      throws InvalidValueException,CommunicationException{
         // Every value is refused, including null and the current version string, and the
         // SetResult passed in is left untouched.
         throw new InvalidValueException();
   }
   /**
   @see IDataObject#getAvailability
   @return IAvailability - Availability set to true.
   */
   public IAvailability getAvailability(){
      // A fresh Availability is built on each call, and it is always true because reading a
      // constant needs no connection.
      return new Availability(true);
   }
   /**
   @see IDataObject#getAllowedValues
   @return IAllowedValues - null
   */
   public IAllowedValues getAllowedValues(){
      // Null here means no list of allowed values applies, since nothing can ever be written to
      // this object.
      return null;
   }
   /**
   @see IDataObject#getFormatter
   @return IFormatter - null
   */
   public IFormatter getFormatter(){
      return null;
   }    
}
