package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.serial.ComPort;
import com.meldevo.m11.ds.powersource.communication.usb.USBId;

import java.util.Vector;

public class DeviceURL extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	// Data object for the device URL; get and set are no longer supported

	private IPermanentStorage	thePermanentStorage;
	private ComponentID			theComponentId;
	
	
	// CACHE VALUES
	private	String				theCachedValue;
	private	Vector				theComPortAllowedValues;
	
	
	// CONST DATA OBJECT DATA
	private static final String 	kDataObjectName						= "DeviceURL";	
	private static final ObjectId	kObjectId							= com.meldevo.m11.ds.powersource.device.DeviceURL.kOid;
    private static final ObjectId	kComTypeId							= CommunicationType.kOid;
    private static final ObjectId	kComPortId							= ComPort.kOid;

	// CONST ENDPIONT DATA
	private final static String 		kConfigurationKey					= "DeviceURL";
	private static final String 		kDefaultValue						= "";


	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Constructor
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	public  DeviceURL(IConfiguration config)
	{ 
		thePermanentStorage 	= config.getPermanentStorage();	
		theComponentId 			= config.getComponentId();
		
		theComPortAllowedValues = new Vector();
			
		setDataObjectName( kDataObjectName );
		
		// Registering these four ids makes supportsOid accept them, so get and set reach the
		// critical-log path that names the id instead of the generic exception.
		addSupportedOid( kObjectId );
		addSupportedOid( kComTypeId );
		addSupportedOid( kComPortId );
		addSupportedOid( USBId.kOid );
		
		return;
	}
	
	
	
	public synchronized GetResult getData( ObjectId objectId, int iResponseMask ) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult getResult;

		if ( !supportsOid( objectId ) )
		{
			if(M11Debug.Development)  M11Debug.log("DeviceURL invalid oid exception");
			throw  new InvalidObjectIdException();
		}
		
		getResult = new GetResult();
		
        {
            // No response mask is examined here: every supported id fails with a logged critical
            // message, so no value is ever returned.
            M11Debug.log(M11Debug.kSeverityCritical, String.format("Get Oid %s NOT supported any more!",objectId));
            throw new InvalidObjectIdException (String.format("Get Oid %s NOT supported any more!",objectId));
        }

	}
	
	
	
	public synchronized GetResult getNonCachedData( ObjectId objectId ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
        // supportsOid is not consulted here; only the device URL id gets the logged message, while
        // every other id, including the three extra registered ids and null, gets a plain
        // InvalidObjectIdException.
        if ( null != objectId && objectId.equals( kObjectId ) )
        {
            M11Debug.log(M11Debug.kSeverityCritical, String.format("Get Oid %s NOT supported any more!",objectId));
            throw new InvalidObjectIdException (String.format("Get Oid %s NOT supported any more!",objectId));
        }
        throw  new InvalidObjectIdException();
	}

	
	
	public synchronized DataChange setData( ObjectId objectId, Object value, SetResult result ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if ( !supportsOid( objectId ) )
		{
			if(M11Debug.Development) M11Debug.log("DeviceURL invalid oid exception");
			throw  new InvalidObjectIdException();
		}

        {
            // The value and result arguments are never read, so nothing is stored and no
            // DataChange is produced for any id.
            M11Debug.log(M11Debug.kSeverityCritical, String.format("Set Oid %s NOT supported any more!",objectId));
            throw new InvalidObjectIdException (String.format("Set Oid %s NOT supported any more!",objectId));
        }
	}
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Checks that the URL is USB, or RS232 with a COM port
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	private boolean verifyValue( String newValue )
	{
		boolean		valid;
        valid = true;
		
		if( !isUSB( newValue ) )
		{
			if( isRS232( newValue ) )
			{
				String comPort = getCOMPort(newValue);
				if( comPort.equals( "" ) )
				{
					valid = false;
				}
			}
			else
			{
				valid = false;
			}
		}
		return valid;		
	}

	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Helps to build a valid url based on USB ID
	*               new URL will be: "USB://localhost:" + value
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	private String makeUSBURL( String value )
	{
		return( "USB://localhost:" + value );
	}
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Helps to build a valid url based on COM port
	*               new URL will be: "RS232://localhost:" + value + ":signaling"
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	private String makeRS232URL( String value, int signalingType )
	{
		String retVal;

        retVal = "RS232://localhost:" + value;

        // The codes match getRS232Signaling: 4 appends ":simple" and 1 appends ":smart"; any other
        // code adds no suffix, which getRS232Signaling reads back as 0.
        if ( 4 == signalingType )	// simple signaling
		{
			retVal = retVal + ":simple";
		}
		else if ( 1 == signalingType )	// smart signaling
		{
			retVal = retVal + ":smart";
		}

		return( retVal );
	}

	public static  boolean isUSB(String deviceUrl)
	{
		final String USBName = "USB";
        return ( 0 == getCommType(deviceUrl).compareToIgnoreCase( USBName ) );
	}
	
	
	
	public static boolean isRS232(String deviceUrl)
	{
		final String RS232Name = "RS232";
        return ( 0 == getCommType(deviceUrl).compareToIgnoreCase( RS232Name ) );
	}
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Returns the part of the URL before the first ':'
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	public static  String getCommType(String deviceUrl)
	{
		String commType = "";
		try
		{
            int iIndex;

            iIndex = deviceUrl.indexOf( ':' );
            commType = deviceUrl.substring( 0, iIndex );
        }
        catch (Exception exception )
        {
            // it's just to prevent any URL parsing error to effect the other services, so any erro will fallback to defaults value
		}
		return commType;
	}
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Returns everything after the ':' following "USB:"
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	public static  String getUSBId(String deviceUrl)
	{
		String usbId = "";
		if ( isUSB( deviceUrl ) )
		{
			// The search starts at index 4, just past "USB:", which skips the colon of "://" and
			// finds the one after the host; everything after that colon, including any further
			// colons, is the id.
			int 	iIndexStart 	= deviceUrl.indexOf( ':', "USB".length() + 1 );
		
			if (-1 != iIndexStart)
			{
				usbId 	= deviceUrl.substring( iIndexStart + 1 );
			}
		}	
		
		return usbId;
	}
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Returns the part between the ':' following "RS232:" and the next ':'
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	public static  String getCOMPort(String deviceUrl)
	{
		String comPort = "";
		
		if ( isRS232( deviceUrl ) )
		{
			int 	iIndexStart 	= deviceUrl.indexOf( ':', "RS232".length() + 1 );
			int		iIndexEnd;
			
			if (-1 != iIndexStart)
			{
				comPort 		= deviceUrl.substring( iIndexStart + 1 );
				iIndexEnd 		= comPort.indexOf( ':' );
				if (-1 != iIndexEnd)
				{
					comPort = comPort.substring( 0, iIndexEnd );
				}
			}
		}
		return comPort;
	}
	
	
	
	/*************************************************************************\
	*-------------------------------------------------------------------------*
	*  Description: Returns 1 for "smart", 4 for "simple", otherwise 0
	*-------------------------------------------------------------------------*
	\*************************************************************************/
	public static  int getRS232Signaling(String deviceUrl)
	{
		String signaling = "";
        int   retVal = 0;


        if ( isRS232( deviceUrl ) )
		{
			int 	iIndexStart 	= deviceUrl.indexOf( ':', "RS232".length() + 1 );
			int		iIndexEnd;

			if (-1 != iIndexStart)
			{
				String remainder = deviceUrl.substring( iIndexStart + 1 );

				iIndexEnd 		= remainder.indexOf( ':' );
				if (-1 != iIndexEnd)
				{
					signaling = remainder.substring( (iIndexEnd + 1) );
				} else {
                    signaling = "";
                }
			}
		}

		// Matching ignores case, so "SIMPLE" gives 4; an empty or unknown suffix, a non-RS232 URL
		// or a null URL leaves 0.
		if ( 0 == signaling.compareToIgnoreCase( "smart" ) )
		{
			retVal = 1;
		}
		else if ( 0 == signaling.compareToIgnoreCase( "simple" ) )
		{
			retVal = 4;
		}
		
		return retVal;
        
	}
}
