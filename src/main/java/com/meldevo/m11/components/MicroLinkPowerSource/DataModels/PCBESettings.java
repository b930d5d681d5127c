/*
 * Stores and reports the agent's settings through three back ends: an M11 data source for shutdown
 * triggers and identification values, permanent storage entries keyed by component ID and entry
 * name, and the ini-style configuration manager. The power-failure condition is written as a fixed
 * set of add/remove trigger requests and read back by checking which triggers are active.
 * setDataSource must be called before any method that queries the data source. The private read
 * and write helpers turn storage failures into null or false, so their callers fall back to
 * defaults. The product version, and the communication type and port when their fields hold a
 * value, are kept in fields after the first lookup.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.util.IM11ConfigConstants;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.services.picard.OSDescription;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.webserver.util.JREUtils;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.util.configservice.ConfigurationKeys;
import com.meldevo.util.configservice.ConfigurationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import org.snmp4j.smi.OctetString;

import org.apache.log4j.Logger;

public class PCBESettings implements IPCBESettings 
{
   private static Logger logger = Logger.getLogger( PCBESettings.class );

   // Constants
   private static final ObjectId kContactPersonOid = ContactPerson.kOid;
   /**
    * Data source OIDs read through get() by getSystemLocation and getOSInfo.
    */
   private static final ObjectId kSystemLocationOid = Location.kOid;
   private static final ObjectId kOSDescriptionOid = OSDescription.kOid;
   private static final String kOSNameProperty = "os.name";
   private static final String kOSVersionProperty = "os.version";
   private static final String kOSName = "OSName";
   private static final String kOSVersion = "OSVersion";
   private static final String kOSDescription = "OSDescription";
   /**
    * Entry under the Picard component that holds the version string read by getProductVersion.
    */
   private static final String kVersionName = "VersionNum";      
   /**
    * Used when the version entry cannot be read; getBuildNumber would then yield "000".
    */
   private static final String kDefaultVersion = "9.1.1.000";
   /**
    * Only this exact stored value hides the wizard; a missing entry or any other value shows it.
    */
   private static final String kShowShutdownWizardValue = "0";
   /**
    * Entry under the MicroLinkPowerSource component whose value starts with "USB:" or "RS232:";
    * getCommType takes the part before the first colon.
    */
   private static final String kDeviceURLConfigurationKey = "DeviceURL";
   private static final String kUSB = "USB";
   private static final String PCBE_PRODUCT_CENTER_URL_DEFAULT_ENGLISH = "http://help.vendor.example/productcenter/en";
   private static final String PCBE_PRODUCT_CENTER_URL_DEFAULT_JAPANESE = "http://jp.vendor.example/info";
   private static final String kProductCenterUrlKey = "ProductCenterURL";
   private static final String kScheduleShutdownKey = "ScheduleShutdown";
   private static final String kServerIDKey = "ServerID";
   private static final String kProductTypeKey = "ProductType";
   /**
    * Storage entry is prefix plus user, ini key is user plus suffix; for user "admin" these are
    * "SNMPPassphrase_admin" and "admin_passphrase".
    */
   private static final String kSNMPPassphrasePrefix = "SNMPPassphrase_";
   private static final String kPassphraseSuffix = "_passphrase";
   /**
    * getProductType returns this when no ProductType entry is stored, so a missing entry counts as
    * a WW build.
    */
   private static final String kWW = "WW";
   private static final String kOEM = "OEM";
   private static final String kClubAPC = "ClubAPC";
   private static final String kJPBackUPS = "JPBackUPS";

   // Attributes
   private IPermanentStorage thePermanentStorage = null;
   private ComponentID thePicardComponentID = null;
      
   private ComponentID theMicroLinkPowerSourceComponentID = null;      
   private ComponentID thePowerChuteMenuComponentID = null;
   /**
    * Null until setDataSource is called; the trigger methods and get() depend on it.
    */
   private IDataSource theM11DataSource = null;
   /**
    * -1 means no cached value; getCommunicationType returns the field only when it is zero or
    * more.
    */
   private int theCommunicationType = -1;

   /**
    * Null means no cached port; getUPSCommunicationPort returns it directly when set.
    */
   private String theCommunicationPort = null;
   
   /**
    * Filled on the first getProductVersion call and then reused, including when it holds the
    * fallback.
    */
   private String productVersion = null; // product version
   


   
   /**
   * Constructs the PCBE Settings objects
   *
   * @param thePermanentStorage the registry to store the data
   */
   public PCBESettings(IPermanentStorage thePermanentStorage)
   {
      this.thePermanentStorage = thePermanentStorage;

      // Component IDs are built once here; the data source is supplied later through
      // setDataSource.
      this.thePicardComponentID = new ComponentID( "PicardComponent" );


      this.theMicroLinkPowerSourceComponentID = new ComponentID( "MicroLinkPowerSource" );
      this.thePowerChuteMenuComponentID = new ComponentID( "PowerChuteMenu" );
   }

   /**
   * Set the power failure condition by adding and removing shutdown
   * triggers on the data source to match the given condition.
   * 
   * @param condition the new power failure condition
   * @return true/false for success or failure
   */
   public boolean setPowerFailureCondition(IPCBESettings.PowerFailureCondition condition) 
   {
      logger.debug( String.format("setPowerFailureCondition(%s) - called ", condition));
      boolean result = false;
      // The condition must not be null, because toString runs outside any try block. Matching is
      // by name, ignoring case. A name outside the four handled here changes nothing and returns
      // false.
      String conditionName = condition.toString();
      // Trigger sets per condition: immediately adds PowerFailed; timed adds
      // TimeOnBatteryThresholdExceeded; run_limit adds LowBattery; never adds none of these. Each
      // branch removes the other two, and every branch adds LowRuntimeRemaining.
      if( conditionName.equalsIgnoreCase( "immediately" ) ) 
      {
         // add power failed trigger
         try
         {
            // The binding's OID names the trigger event, and the target OID (add or remove)
            // selects the action; the value 0 carries no meaning here. A null data source throws
            // inside the try and yields false.
            VariableBinding vbPowerFailed = new VariableBinding( PowerFailed.kOid, new Integer( 0 ) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbPowerFailed );
            
            // remove timed trigger
            VariableBinding vbTimeOnBattery = new VariableBinding( TimeOnBatteryThresholdExceeded.kOid, new Integer(0) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbTimeOnBattery );
   
            VariableBinding vbLowBattery = new VariableBinding( LowBattery.kOid, new Integer(0) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbLowBattery );
               
            // always keep the low runtime trigger
            VariableBinding vbLowRuntime = new VariableBinding( LowRuntimeRemaining.kOid, new Integer(0) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbLowRuntime );
               
            // True only when all four requests returned. An exception midway leaves the earlier
            // requests applied and returns false.
            result = true;
         }
         catch( Exception e )
         {
            result = false;
         }
      }         	
      else if( conditionName.equalsIgnoreCase( "timed" ) )
      {
         try 
         {
            VariableBinding vbPowerFailed = new VariableBinding( PowerFailed.kOid, new Integer( 0 ) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbPowerFailed );
            
            // add timer trigger
            VariableBinding vbTimeOnBattery = new VariableBinding( TimeOnBatteryThresholdExceeded.kOid, new Integer(0) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbTimeOnBattery );
   
            VariableBinding vbLowBattery = new VariableBinding( LowBattery.kOid, new Integer(0) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbLowBattery );
               
            // always keep the low runtime trigger
            VariableBinding vbLowRuntime = new VariableBinding( LowRuntimeRemaining.kOid, new Integer(0) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbLowRuntime );
               
            result = true;
         }
         catch( Exception e )
         {
            result = false;
         }
      }      
	else if( conditionName.equalsIgnoreCase( "run_limit" ) )
      {
         try 
         {
            VariableBinding vbPowerFailed = new VariableBinding( PowerFailed.kOid, new Integer( 0 ) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbPowerFailed );
            
            // remove timer trigger
            VariableBinding vbTimeOnBattery = new VariableBinding( TimeOnBatteryThresholdExceeded.kOid, new Integer(0) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbTimeOnBattery );

            // add low battery trigger
            VariableBinding vbLowBattery = new VariableBinding( LowBattery.kOid, new Integer(0) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbLowBattery );
               
            // always keep the low runtime trigger
            VariableBinding vbLowRuntime = new VariableBinding( LowRuntimeRemaining.kOid, new Integer(0) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbLowRuntime );
               
            result = true;
         }
         catch( Exception e )
         {
        	 result = false;
         }
      }	  
      else if( conditionName.equalsIgnoreCase( "never" ) )
      {
         try 
         {
            VariableBinding vbPowerFailed = new VariableBinding( PowerFailed.kOid, new Integer( 0 ) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbPowerFailed );
            
            // remove timer trigger
            VariableBinding vbTimeOnBattery = new VariableBinding( TimeOnBatteryThresholdExceeded.kOid, new Integer(0) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbTimeOnBattery );

            VariableBinding vbLowBattery = new VariableBinding( LowBattery.kOid, new Integer(0) );
            theM11DataSource.set( RemoveShutdownTrigger.kOid, vbLowBattery );
               
            // always keep the low runtime trigger
            VariableBinding vbLowRuntime = new VariableBinding( LowRuntimeRemaining.kOid, new Integer(0) );
            theM11DataSource.set( AddShutdownTrigger.kOid, vbLowRuntime );
            
            result = true;
         }
         catch( Exception e )
         {
            result = false;
         }
      }
      return result;
   }

   /**
   * Get the power failure condition by looking at the active shutdown triggers
   *
   * @return the condition
   */
   public IPCBESettings.PowerFailureCondition getPowerFailureCondition() 
   {
	   // Without a data source this reports INVALID instead of throwing.
	   if(theM11DataSource == null){
		   logger.info( "getPowerFailureCondition() - unable to establish Power Failure Condition" );
		   return IPCBESettings.PowerFailureCondition.INVALID;
	   }
    
      IPCBESettings.PowerFailureCondition condition = IPCBESettings.PowerFailureCondition.INVALID;
      Vector vb_list = null;
      try 
      {
         // The trigger value is cast to Vector and cloned (shallow), so the loop walks its own
         // list. Any failure here, such as a non-Vector value, leaves vb_list null and the method
         // returns INVALID.
         vb_list = (Vector)((Vector)this.theM11DataSource.get(ShutdownTriggers.kOid).getValue()).clone();
      }
      catch( Exception e )
      {
         logger.info( "getPowerFailureCondition() - Exception: ", e );
      }
   	   
      // Return invalid condition if Exception occurred
      if( vb_list == null )
      {
         return condition;
      }
   		
      boolean lowRuntime   = false;
      boolean timeOnBattery= false;
      boolean powerFailed  = false;
      Iterator iterator = vb_list.iterator();
      while( iterator.hasNext() ) 
      {
         ObjectId oid = (( VariableBinding )iterator.next() ).getObjectId();
         logger.debug( "getPowerFailureCondition() - inspecting triggers: " + oid );
                  
         // power failed
         if( oid.equals( PowerFailed.kOid ) ) 
         {
            powerFailed = true;
         } 
         // time on battery
         else if( oid.equals( TimeOnBatteryThresholdExceeded.kOid ) ) 
         {
            timeOnBattery = true;
         } 
         // low battery
         else if( oid.equals( LowBattery.kOid ) ) 
         {
            // LowRuntimeRemaining matches none of these branches, so the trigger that every setter
            // keeps has no effect on the result.
            lowRuntime = true;
         }           
      }
    
      // Priority runs PowerFailed, then time on battery, then low battery, then NEVER. For
      // example, triggers {LowBattery, LowRuntimeRemaining} give RUNTIMELIMIT, and an empty list
      // gives NEVER.
      if( powerFailed ) 
      {
         condition = IPCBESettings.PowerFailureCondition.IMMEDIATELY;
      }
      else if( timeOnBattery ) 
      {
         condition = IPCBESettings.PowerFailureCondition.TIMED;
      } 
      else if( lowRuntime ) 
      {
         condition = IPCBESettings.PowerFailureCondition.RUNTIMELIMIT;
      } 
      else  
      {
         condition = IPCBESettings.PowerFailureCondition.NEVER;
      } 
      
      logger.debug( "getPowerFailureCondition() - returns: " + condition);
      return condition;
   }
	
   /**
   * Get the power failure condition string
   * 
   * @return the condition string
   */
   public String getPowerFailureConditionString() 
   {
      // Yields the name of INVALID when no data source is set or the trigger list cannot be read.
      return getPowerFailureCondition().toString();
   }
   
   /**
   * @return the hostName
   */
   public String getServerName() 
   {
      String hostName = "";
      // Returns an empty string when no IShutdownHandler model is registered.
      IShutdownHandler dataModel = DataModelRegistry.getDataModel( IShutdownHandler.class );
      if( dataModel != null )
      {
         hostName = dataModel.getHostName();
      }
      logger.debug( "getServerName() - returns: " + hostName );
      return hostName;
   }

   
   /**
   * @return the OS info
   */
   public String getOSInfo() 
   {
      String osInfo = null;
      // Null when the value is missing or is not a String. get() does not guard a missing data
      // source, so setDataSource must come first.
      Object osObject = get( PCBESettings.kOSDescriptionOid );
   	
      if( osObject instanceof String ) 
      {
         osInfo = (String)osObject;
      }
      logger.debug( "getOSInfo() - returns: " + osInfo );
      return osInfo;
   }

   /**
   * Get the PCBE version
   * 
   */
   public String getProductVersion() 
   {
      // The default is assigned before the read, so a failed read leaves the default in place.
      // Either way the result is cached, and later changes in storage are not picked up by this
      // object.
      if (productVersion==null) {
	      productVersion = PCBESettings.kDefaultVersion; //default
	      try
	      {
	          // read the version number stored under the Picard component
	          productVersion = (String)this.thePermanentStorage.readData( 
	          thePicardComponentID, 
	          PCBESettings.kVersionName );
	      }
	      catch( Exception e )
	      {
	          // hard coded at kDefaultVersion
	          logger.info( "Could not retrieve the PCBE Version ingo from Perm storage, defaulting to: " + PCBESettings.kDefaultVersion );
	      }
	  	      logger.info( "getProductVersion() - returns: " + productVersion );
      }
      return productVersion;
   }
   
   @Override
   public void setDataSource(IDataSource dataSource) 
   {
      this.theM11DataSource = dataSource;
   }
   
   /**
   * @return whether or not the PCBE Shutdown Wizard should be shown on startup
   */
   public boolean isShowShutdownWizard() 
   {
      boolean show = true;
      try 
      {
          // A missing entry throws StorageEntryException and keeps the default of showing the
          // wizard.
          if( ((String)this.thePermanentStorage.readData( IM11ConfigConstants.kPicardComponentID, "ShowShutdownSetupWizard" )).equals( kShowShutdownWizardValue ) )
          {
              show = false;
          }
      }
      catch( StorageEntryException e ) 
      {
          // Can't retrieve the flag, then show the wizard
      }
      return show;
   }
   
   /**
   * Save the value that hides the shutdown wizard in permanent storage
   */
   public void setShowShutdownWizard() 
   {
      try 
      {
         // Writing "0" makes isShowShutdownWizard return false from then on. A write failure is
         // logged only at debug level.
         this.thePermanentStorage.writeData( IM11ConfigConstants.kPicardComponentID,
                                              "ShowShutdownSetupWizard",
                                              kShowShutdownWizardValue );
      }
      catch( StorageEntryException e ) 
      {
         logger.debug("Failure writing kShowShutdownWizard to permanent storage" ,e);
      }
   }   
   
   /**
   * return serial port ttyS0, ttyS1 etc. Also returns USB for communication type USB
   */
   public String getUPSCommunicationPort() 
   {
		String port = "";
		// returns USB for USB communication and the port name for serial communication
		if(theCommunicationPort != null) {
			// Otherwise storage is read on each call. "USB:..." gives "USB",
			// "RS232:dev:ttyS0:opts" gives "ttyS0", and any other value or a read failure gives
			// "".
			return theCommunicationPort;
		}
		
		try {
			String tmpUrl = (String)this.thePermanentStorage.readData(theMicroLinkPowerSourceComponentID, kDeviceURLConfigurationKey);
			if(tmpUrl != null){
				if(isUSB(tmpUrl)) {
					port = kUSB;
				} else if(isRS232(tmpUrl)){
					port = getCOMPort(tmpUrl);
				}
			}			
		} catch (StorageEntryException e) {
        // getting the devicePathValue from permanent storage
			logger.debug("getUPSCommunicationPort() - unable to retrieve Comm port. ", e);
		}

		logger.debug("getUPSCommunicationPort() - returns: " + port);
		return port;
   }

   @Override
   public int getCommunicationType() 
   {
		Integer commMethod = new Integer(0);
		// Otherwise storage is read on each call: 3 for a USB URL, 1 for RS232, and 0 for anything
		// else, a null entry or a read failure.
		if(theCommunicationType > -1) {
			return theCommunicationType;
		}     
      try 
      {
         String tmpUrl = (String)this.thePermanentStorage.readData(theMicroLinkPowerSourceComponentID, kDeviceURLConfigurationKey);
         if(tmpUrl != null){
	         if(isUSB(tmpUrl)) {
	         	commMethod = new Integer(3);
	         } else if(isRS232(tmpUrl)){
	         	commMethod = new Integer(1);
	         } 
      	}
      }
      catch( StorageEntryException e ) 
      {
         // getting the devicePathValue from permanent storage
         logger.debug("getCommunicationType() - unable to retrieve Comm type. ", e);
      }

		logger.debug("getCommunicationType() - returns: " + commMethod);
      return commMethod.intValue();
   }
   
   
   @Override
   public boolean isSmartSignaling() 
   {
		boolean commEstablished = false;
		int communicationType = getCommunicationType();
		// True exactly when the stored URL names USB or RS232; type 0 (unknown, or unreadable
		// storage) gives false.
		if(communicationType == 1 || communicationType == 3) 
		{
			commEstablished = true;
		}
        
		logger.debug("getCommunicationType() - returns: " + commEstablished);
		return commEstablished;
   }



   /* (non-Javadoc)
    * @see com.meldevo.datamodel.IPCBESettings#getContactName()
    */
   public String getContactName()
   {
      String contactName = null;

      // Same pattern as getOSInfo: null unless the data source returns a String, and setDataSource
      // is required first.
      Object contactObject = get( PCBESettings.kContactPersonOid );
      if( contactObject instanceof String )
      {
         contactName = (String)contactObject;
      }

      logger.debug( "getContactName() - returns: " + contactName );
      return contactName;
   }

   /* (non-Javadoc)
    * @see com.meldevo.datamodel.IPCBESettings#getSystemLocation()
    */
   public String getSystemLocation()
   {
      String systemLocation = null;

      Object systemLocationObject = get( PCBESettings.kSystemLocationOid );
      if( systemLocationObject instanceof String )
      {
         systemLocation = (String)systemLocationObject;
      }

      logger.debug( "getSystemLocation() - returns: " + systemLocation );
      return systemLocation;
   }   

	/* (non-Javadoc)
	 * @see com.meldevo.datamodel.IPCBESettings#getProductCenterUrl()
	 */
	public String getProductCenterUrl()
	{
		String url = "";
		String defaultURL = PCBE_PRODUCT_CENTER_URL_DEFAULT_ENGLISH;
		String logMessage = "";

		Locale locale = Locale.getDefault();

		// Only the language code "ja" selects the Japanese default; any other default locale gets
		// the English one.
		if( locale.getLanguage().equals( "ja" ) )
		{
			defaultURL = PCBE_PRODUCT_CENTER_URL_DEFAULT_JAPANESE;
		}
		url = defaultURL;

		try
		{
			// A stored entry overrides the locale-based default; StorageEntryException keeps the
			// default.
			url = (String) thePermanentStorage.readData( thePowerChuteMenuComponentID, kProductCenterUrlKey );
			logMessage = "Using user supplied Product Center URL: ";
		}
		catch( StorageEntryException ex )
		{
			// Just use default
			logMessage = "Using default Product Center URL: ";
		}

		logger.debug( "getProductCenterUrl() - " + logMessage + url );
		return url;
	}
   
   /*
    * The members below are those of the settings interface that this copy lacked, written from
    * the interface and its callers: permanent storage (m11.cfg) under the Picard component for
    * the agent's own values, and the ini file (ConfigurationService) where the interface names it.
    */

   public String getBuildNumber()
   {
      String version = getProductVersion();
      return version.substring( version.lastIndexOf( '.' ) + 1 );
   }

   public String getApplicationDirectory()
   {
      // Reads ApplicationDirectory under the "host" component and falls back to "." when it is
      // absent or is not a String.
      Object dir = read( new ComponentID( "host" ), "ApplicationDirectory" );
      return (dir instanceof String) ? (String)dir : ".";
   }

   public boolean isShareUPSPresent()
   {
      IUPSCapabilities capabilities = DataModelRegistry.getDataModel( IUPSCapabilities.class );
      // False when no IUPSCapabilities model is registered.
      return (capabilities != null) && capabilities.isShareUPSPresent();
   }

   public Integer getProtocolId()
   {
      Object id = read( thePicardComponentID, IM11ConfigConstants.kProtocolId );
      // Null when the entry is absent or unreadable, or when it is not stored as an Integer.
      return (id instanceof Integer) ? (Integer)id : null;
   }

   public void setProtocolId( final int value )
   {
      write( thePicardComponentID, IM11ConfigConstants.kProtocolId, Integer.valueOf( value ) );
   }

   public boolean setScheduleShutdown( ScheduleShutdown aScheduleShutdown )
   {
      // False when the storage write fails; the failure is logged as an error by write().
      return write( thePicardComponentID, kScheduleShutdownKey, aScheduleShutdown );
   }

   /**
    * The stored schedule, or an empty one (no entries, not enabled) when none is stored yet.
    */
   public ScheduleShutdown getScheduleShutdown() throws StorageEntryException
   {
      Object schedule = read( thePicardComponentID, kScheduleShutdownKey );
      // A missing or non-ScheduleShutdown entry yields a fresh object that is not stored;
      // upgradeScheduleShutdown is what persists one.
      return (schedule instanceof ScheduleShutdown) ? (ScheduleShutdown)schedule : new ScheduleShutdown();
   }

   /**
    * Stores the schedule when none is stored yet, so that later reads find it.
    */
   public void upgradeScheduleShutdown() throws StorageEntryException
   {
      // Writes only when nothing valid is stored, so an existing schedule is never overwritten;
      // later reads then return the stored object.
      if( !(read( thePicardComponentID, kScheduleShutdownKey ) instanceof ScheduleShutdown) )
      {
         setScheduleShutdown( new ScheduleShutdown() );
      }
   }

   public List<String> getAvailableJREUpdates()
   {
      List<String> names = new ArrayList<String>();
      // Reduces the update files to their names; applyJREUpdates takes such a name back.
      for( File update : JREUtils.getAvailableJREUpdates() )
      {
         names.add( update.getName() );
      }
      return names;
   }

   public void applyJREUpdates( String jre )
   {
      JREUtils.applyJREUpdates( jre );
   }

   /**
    * The language of the user interface (ini General/UI_Language), else the system's when it is
    * supported, else English.
    */
   public Locale getLocale()
   {
      String tag = config().getString( ConfigurationKeys.GENERAL, ConfigurationKeys.GENERAL_UI_LANGUAGE, (String)null );
      // Stored tags may use underscores: "ja_JP" becomes "ja-JP" and parses to Japanese, Japan. A
      // missing or empty tag uses the system default, and an unsupported result falls back to
      // English.
      Locale locale = (tag == null || tag.isEmpty()) ? Locale.getDefault() : Locale.forLanguageTag( tag.replace( '_', '-' ) );
      return isLocaleSupported( locale ) ? locale : Locale.ENGLISH;
   }

   public void setLocale( Locale aLocale )
   {
      // Writes the hyphen form from toLanguageTag, which getLocale reads back unchanged.
      config().setProperty( ConfigurationKeys.GENERAL, ConfigurationKeys.GENERAL_UI_LANGUAGE, aLocale.toLanguageTag() );
   }

   public boolean isOEM() throws DataModelException
   {
      // All four product-type checks compare the stored ProductType ignoring case. With no entry
      // stored, isWW is true and the others are false, because getProductType defaults to WW.
      return kOEM.equalsIgnoreCase( getProductType() );
   }

   public boolean isClubAPC() throws DataModelException
   {
      return kClubAPC.equalsIgnoreCase( getProductType() );
   }

   public boolean isJPBackUPS() throws DataModelException
   {
      return kJPBackUPS.equalsIgnoreCase( getProductType() );
   }

   public boolean isWW() throws DataModelException
   {
      return kWW.equalsIgnoreCase( getProductType() );
   }

   public boolean isJapaneseBuild() throws DataModelException
   {
      // A Japanese build is decided only by the JPBackUPS product type.
      return isJPBackUPS();
   }

   /**
    * There is no Windows registry on this platform.
    */
   public String readWindowsRegistry( String asshKey, String valueName )
   {
      // Always null here, whatever the arguments.
      return null;
   }

   /**
    * The ini's LostComms/WriteTimeout within MIN_WRITE_TIMEOUT..MAX_WRITE_TIMEOUT, else the default
    * of the build.
    */
   public int getWriteTimeout() throws StorageEntryException
   {
      int defaultTimeout = NON_OEM_DEFAULT_WRITE_TIMEOUT;
      try
      {
         // The default depends on the build type; if that cannot be determined, the non-OEM
         // default stays.
         defaultTimeout = isOEM() ? OEM_DEFAULT_WRITE_TIMEOUT : NON_OEM_DEFAULT_WRITE_TIMEOUT;
      }
      catch( DataModelException e )
      {
         logger.debug( "getWriteTimeout() - build type unknown", e );
      }
      Integer timeout = config().getInt( ConfigurationKeys.LOST_COMMS, ConfigurationKeys.WRITE_TIMEOUT, defaultTimeout );
      // An out-of-range ini value is not clamped but replaced by the default, so a value just
      // below MIN_WRITE_TIMEOUT yields the build's default.
      return (timeout < MIN_WRITE_TIMEOUT || timeout > MAX_WRITE_TIMEOUT) ? defaultTimeout : timeout;
   }

   public String getKSCredentialFromSecureStorage()
   {
      // Null when the entry is absent, unreadable or not a String.
      Object credential = read( thePicardComponentID, ConfigurationKeys.KS_ACCESS_DATA );
      return (credential instanceof String) ? (String)credential : null;
   }

   public String getKSCredentialFromINI()
   {
      // Null when the Credentials section lacks the key.
      return config().getString( ConfigurationKeys.CREDENTIALS, ConfigurationKeys.KS_ACCESS_DATA, (String)null );
   }

   public boolean setKSCredentialToSecureStorage( String aCredential )
   {
      // False when the storage write fails.
      return write( thePicardComponentID, ConfigurationKeys.KS_ACCESS_DATA, aCredential );
   }

   /**
    * No-op on Posix (the interface's contract).
    */
   public void deleteKSCredentialFromINI()
   {
   }

   public OctetString getSNMPEngineId()
   {
      Object id = read( thePicardComponentID, IM11ConfigConstants.kSnmpLocalEngineIDKey );
      // The engine ID is stored as a hex string; setSNMPEngineId writes the same form, so a value
      // round-trips. engineId must not be null there.
      return (id instanceof String) ? OctetString.fromHexString( (String)id ) : null;
   }

   public boolean setSNMPEngineId( final OctetString engineId )
   {
      return write( thePicardComponentID, IM11ConfigConstants.kSnmpLocalEngineIDKey, engineId.toHexString() );
   }

   public IPermanentStorage getPermanentStorage()
   {
      return thePermanentStorage;
   }

   public boolean containsKey( ComponentID componentID, String section, String key )
   {
      // Entries are named "section.key"; a read failure counts the same as an absent entry.
      return null != read( componentID, section + "." + key );
   }

   public boolean containsKeyUsingString( String componentName, String section, String key )
   {
      return containsKey( new ComponentID( componentName ), section, key );
   }

   public void clearProperty( ComponentID componentName, String section, String key )
   {
      try
      {
         // A missing entry is only logged at debug level, so clearing twice is harmless.
         thePermanentStorage.removeData( componentName, section + "." + key );
      }
      catch( StorageEntryException e )
      {
         logger.debug( "clearProperty() - nothing to remove: " + section + "." + key );
      }
   }

   public void clearPropertyUsingString( String componentName, String section, String key )
   {
      clearProperty( new ComponentID( componentName ), section, key );
   }

   /**
    * The server's unique id, made and stored the first time it is asked for.
    */
   public synchronized String getServerID()
   {
      // Synchronized so that two concurrent first calls cannot each make and store a different ID.
      Object id = read( thePicardComponentID, kServerIDKey );
      if( !(id instanceof String) )
      {
         id = UUID.randomUUID().toString();
         // The write result is ignored. If storage fails, the returned ID is not saved and the
         // next call makes a new one.
         write( thePicardComponentID, kServerIDKey, id );
      }
      return (String)id;
   }

   /**
    * The CEIP page is shown until the user has chosen (the ini holds CEIPEnabled).
    */
   public boolean isShowCEIPPage()
   {
      // Only the presence of the key counts, not its value, so setCEIPEnabled(false) also hides
      // the page.
      return !config().containsKey( ConfigurationKeys.CUSTOMER_EXPERIENCE_IMPROVEMENT, ConfigurationKeys.CEIP_ENABLED );
   }

   public boolean isCEIPEnabled()
   {
      // False until a value is written.
      return config().getBoolean( ConfigurationKeys.CUSTOMER_EXPERIENCE_IMPROVEMENT, ConfigurationKeys.CEIP_ENABLED, Boolean.FALSE );
   }

   public void setCEIPEnabled( boolean enabled )
   {
      config().setProperty( ConfigurationKeys.CUSTOMER_EXPERIENCE_IMPROVEMENT, ConfigurationKeys.CEIP_ENABLED, enabled );
   }

   public boolean isAutoUpdateConfigured()
   {
      // Like isShowCEIPPage, this tests presence only; a stored false still counts as configured.
      return config().containsKey( ConfigurationKeys.GENERAL, ConfigurationKeys.AUTO_UPDATE_ENABLED );
   }

   public boolean isAutoUpdateEnabled()
   {
      return config().getBoolean( ConfigurationKeys.GENERAL, ConfigurationKeys.AUTO_UPDATE_ENABLED, Boolean.FALSE );
   }

   public void setAutoUpdateEnabled( boolean enabled )
   {
      config().setProperty( ConfigurationKeys.GENERAL, ConfigurationKeys.AUTO_UPDATE_ENABLED, enabled );
   }

   /**
    * The agent is not an auto-update server.
    */
   public boolean isAutoUpdateSupported()
   {
      return false;
   }

   /**
    * A user is anonymous when the agent holds no web login (no user name in the ini's Credentials).
    */
   public boolean isAnonymousUser()
   {
      // Only a missing user name counts as anonymous; an empty string does not.
      return null == config().getString( ConfigurationKeys.CREDENTIALS, ConfigurationKeys.USERNAME, (String)null );
   }

   public String getServerDescription()
   {
      return config().getString( ConfigurationKeys.GENERAL, ConfigurationKeys.PCBE_DESC, "" );
   }

   public void setServerDescription( String description )
   {
      // A null description is stored as empty; longer text keeps its first SERVER_DESC_MAX_LENGTH
      // characters.
      String text = (description == null) ? "" : description;
      config().setProperty( ConfigurationKeys.GENERAL, ConfigurationKeys.PCBE_DESC,
            text.length() > SERVER_DESC_MAX_LENGTH ? text.substring( 0, SERVER_DESC_MAX_LENGTH ) : text );
   }

   /**
    * A passphrase still in the ini (SNMP/<user>_passphrase) moves to the permanent storage.
    */
   public String getSNMPPassphraseAndMoveFromINI( String userName )
   {
      String iniKey = userName + kPassphraseSuffix;
      String passphrase = config().getString( ConfigurationKeys.SNMP, iniKey, (String)null );
      if( passphrase != null )
      {
         // The ini copy is cleared only after the storage write succeeds, so a failed move keeps
         // it for the next call. The ini value is returned either way.
         if( write( thePicardComponentID, kSNMPPassphrasePrefix + userName, passphrase ) )
         {
            config().clearProperty( ConfigurationKeys.SNMP, iniKey );
         }
         return passphrase;
      }
      Object stored = read( thePicardComponentID, kSNMPPassphrasePrefix + userName );
      // Falls back to storage, and returns "" when neither place holds a passphrase.
      return (stored instanceof String) ? (String)stored : "";
   }

   public void setSNMPPassphrase( String userName, String passphrase )
   {
      // The write result is discarded, so a failed write goes unreported to the caller.
      write( thePicardComponentID, kSNMPPassphrasePrefix + userName, passphrase );
   }

   private String getProductType()
   {
      Object type = read( thePicardComponentID, kProductTypeKey );
      return (type instanceof String) ? (String)type : kWW;
   }

   private static ConfigurationManager config()
   {
      // Looked up on every call rather than held in a field.
      return ConfigurationService.getInstance().getConfigurationManager();
   }

   // a permanent storage entry, null when there is none
   private Object read( ComponentID aComponentID, String anEntry )
   {
      try
      {
         // Any exception, including a missing entry, becomes null, so a stored null looks the same
         // as an absent entry.
         return thePermanentStorage.readData( aComponentID, anEntry );
      }
      catch( Exception e )
      {
         return null;
      }
   }

   private boolean write( ComponentID aComponentID, String anEntry, Object aValue )
   {
      try
      {
         // Only StorageEntryException is handled; any other exception reaches the caller.
         thePermanentStorage.writeData( aComponentID, anEntry, aValue );
         return true;
      }
      catch( StorageEntryException e )
      {
         logger.error( "unable to write " + anEntry + " to permanent storage", e );
         return false;
      }
   }

	// parse out and return the com port. 
	private static String getCOMPort(String url) {
		String retval = "";
		if(isRS232(url)){
			// The search starts after "RS232:". "RS232:dev:ttyS0:opts" gives "ttyS0:opts" after
			// the second colon, then "ttyS0". Without that second colon the result is "".
			final int posRS232 = 5; // RS232: is 6 chars 0 indexed
			int posCOM = url.indexOf(':', posRS232+1);
			if(-1 != posCOM){
				retval = url.substring(posCOM+1);  // skip :
				posCOM = retval.indexOf(':');
				if(-1 != posCOM){
					retval = retval.substring(0,posCOM);
				}
			}
		}
		return retval;
	}
		   
	private static boolean isUSB(String pUrl) {
		// Matching ignores case, so "usb:..." also counts as USB.
		return (0 == getCommType(pUrl).compareToIgnoreCase(kUSB));
	}
	
	private static boolean isRS232(String pUrl){
		final String kRS232 = "RS232";
		return (0 == getCommType(pUrl).compareToIgnoreCase(kRS232));
	}
	
	// returns the part of the url before the first colon, or "" if there is none
	private static String getCommType(String pUrl){
	  String retval = "";
	  try {
		  // With no colon, indexOf gives -1 and substring throws; a null URL throws too. Both are
		  // caught and give "", which matches neither type.
		  int posColon = pUrl.indexOf(':');
		  retval = pUrl.substring(0,posColon );
	  } catch(Exception abc) {}
	  return retval;
  }

   /**
   * Read the value of an object from the data source
   *
   * @param oid the object id
   * @return the value, or null if it could not be read
   */
   private Object get( ObjectId oid ) 
   {
      Object value = null;
      // A null OID returns null without touching the data source.
      if(null == oid){
    	  return value;
      }
      try {
         // Only these two exceptions are caught and logged. A null data source throws a
         // NullPointerException to the caller.
         value= this.theM11DataSource.get( oid ).getValue();
      } catch(InvalidObjectIdException ex) {
         String eMsg = "getObject: InvalidObjectIdException - " + oid.toString();
         logger.error(eMsg);
      }catch(CommunicationException ex) {
         String eMsg = "getObject: CommunicationException - " + oid.toString();
         logger.error(eMsg);
      }
      return value;
   }
}
