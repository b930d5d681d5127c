/*
 * Static helpers for selectable device settings: selectGetNonCached reads a setting,
 * eepromSelectSetCommon steps it through its choices until the device reports the wanted value,
 * and setAvailableValues turns an allowed-values string into per-record value lists. Parsing fills
 * three parallel static vectors, where index i holds a record's first character, its compatibility
 * character and its value list. theAllowedParamsString keeps the parsed input so the same string
 * is not parsed twice. This state is static and shared by every caller, and getAvailableCommands
 * sees only what the last setAvailableValues call parsed.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class EepromSelectDataObject
{
	private static final String kEditCommand				= "-";
	private static Vector theCommandVector				= null;
	private static Vector theCompatibilityVector		= null;
	private static Vector theValuesVector				= null;
	private static String theAllowedParamsString		= null;
	private static final int kMaxIterations				= 2;
	
	public static String selectGetNonCached( IDeviceTranslator deviceTranslator, String command ) throws CommunicationException
	{
		return( InquiryDataObject.inquiryGetNonCached( deviceTranslator, command ) );
	}
	
	public static String eepromSelectSet( IDeviceTranslator deviceTranslator, Object value, String command ) throws CommunicationException
	{
		// Uses "-" as the step command.
		return( eepromSelectSetCommon( deviceTranslator, value, command, "-" ) );
	}

	/**
	 * Holds the device lock for the whole exchange; each step sends the step command, and only an
	 * "OK" reply is followed by a fresh read of the setting, otherwise response becomes null and
	 * the loop ends, returning null.
	 */
	public static String eepromSelectSetCommon( IDeviceTranslator deviceTranslator, Object value, String command, String eepromSelectSetUpsLink ) throws CommunicationException
	{
		String					response = null;
		String					origValue;
		int						iNumMatchingResponses;
		
		try
		{
			deviceTranslator.lockDevice();
			
			response = deviceTranslator.queryDevice( command );
			response = BaseDataObject.cleanResponse(response);

			// origValue detects a full cycle: each time the read value equals it again the counter
			// grows, and on the third return (count 3 > kMaxIterations) CommunicationException is
			// thrown. Example: start "A", want "C", device cycles A, B: "A" comes back after steps
			// 2, 4 and 6, so step 6 throws.
			origValue = response;
			iNumMatchingResponses = 0;
			
			if( OEMDebug.OEM )
			{
				OEMDebug.log( command + ":" + origValue + ":" + (String)value );
			}
			
			while( (response != null) && ( !response.equals(value)) )
			{
				response = null;

				String tmpRsp = deviceTranslator.queryDevice( eepromSelectSetUpsLink );
				
				tmpRsp = BaseDataObject.cleanResponse(tmpRsp);
				
				if( tmpRsp != null )
				{
					if( tmpRsp.equals("OK"))
					{
						response = deviceTranslator.queryDevice( command );
					
						response = BaseDataObject.cleanResponse(response);
					}
				}
				
				if( origValue.equals( response ) )			// if not changed
				{
					iNumMatchingResponses++;
				}
				
				if( iNumMatchingResponses > kMaxIterations )
				{
					if( OEMDebug.OEM )
					{
						OEMDebug.log( "Can't find value " + value );
					}
					throw new CommunicationException( "Can't find value " + value );
				}
			}
		}
		catch( TimeoutException timeoutException )
		{
			throw new CommunicationException( timeoutException );
		}
		catch( DeviceClosedException deviceClosedException)
		{
			// Closed-device, lock and interrupt errors are only logged, so the method returns
			// whatever response held at that point, which may be null or a value other than the
			// target.
			if( OEMDebug.OEM )
			{
				OEMDebug.log( "EEprom Select: A read was attempted while the device was closed" );				
			}
		}
		catch( DeviceLockException deviceLockException)
		{
			if( OEMDebug.OEM )
			{
				OEMDebug.log( "EEprom Select: An attempt to read from the device was made when the lock was not owned" );
			}
		}
		catch( InterruptException interruptException )
		{
			if( OEMDebug.OEM )
			{
				OEMDebug.log( "EEprom Select: A read was attempted while the device was closed" );
			}
		}
		finally
		{
			// Runs on every exit, including when lockDevice itself threw.
			deviceTranslator.unlockDevice();
		}
		
		
		return( response );
	}
	
	/**
	 * A null or empty string clears all parsed state, giving an empty result. Otherwise the first
	 * character is dropped and the rest is parsed only when it differs from the cached copy; "##"
	 * anywhere in it selects the Rev1 layout.
	 */
	public static Vector setAvailableValues(String availableCommands, char modelCode, char revision)
	{
		Vector					availableValues;
		
		if( ( availableCommands == null ) || ( availableCommands.length() < 1 ) )
		{
			theCommandVector			= null;
			theCompatibilityVector		= null;
			theValuesVector				= null;
			theAllowedParamsString		= null;
		}
		else
		{
			if( (theAllowedParamsString == null ) || ( !theAllowedParamsString.equals(availableCommands.substring(1))) )
			{
				theCommandVector			= new Vector();
				theCompatibilityVector		= new Vector();
				theValuesVector 			= new Vector();
				
				theAllowedParamsString		= new String(availableCommands.substring(1));

				if( theAllowedParamsString.indexOf("##") != -1 )
				{
					parseAvailableCommandsRev1();
				}
				else
				{
					parseAvailableCommandsRev2();
				}
			}
		}

		// The clone lets callers change the returned list without altering the stored record; it
		// is a shallow copy.
		availableValues = (Vector)((Vector)getAvailableCommands( modelCode, revision)).clone();
		
		if( availableValues.isEmpty() )
		{
			if( OEMDebug.OEM )
			{
				OEMDebug.log( "0x" + Integer.toHexString( modelCode ) + ":" + modelCode + ":" + availableValues.size() );
			}
		}

		return( availableValues );
	}

	/**
	 * Rev1 records: first char, compatibility char, a value-count digit, a value-size digit, then
	 * count*size value characters and two more characters that are skipped. Example: at index 0
	 * with digits 2 and 3, the block is 2*3+6 = 12, values are read from 4 up to 10, and the next
	 * record starts at 12. A non-digit count or size, or any exception, stops parsing and keeps
	 * the records already stored.
	 */
	private static void parseAvailableCommandsRev1()
	{
		char				paramChar;
		char				modelChar;
		int					numValues;
		int					valueSize;
		int					availableParamIndex;
		int					lastIndex;
		int					valuesBlockSize;
		
		availableParamIndex			= 0;
		
		// Skip leading pound-signs.
		
		while( theAllowedParamsString.charAt(availableParamIndex) == '#' )
		{
			++availableParamIndex;
		}
		
		// Parse for individual command param value sets.
		
		while( availableParamIndex < theAllowedParamsString.length() )
		{
			try
			{
				paramChar				= theAllowedParamsString.charAt(availableParamIndex);
				modelChar				= theAllowedParamsString.charAt(availableParamIndex+1);
				numValues				= Character.digit(theAllowedParamsString.charAt(availableParamIndex+2),10);
				valueSize				= Character.digit(theAllowedParamsString.charAt(availableParamIndex+3),10);
		
				if( (numValues == -1) || ( valueSize == -1) )
				{
					break;			// Unusual case, but we'll terminate the search.
				}
				
				valuesBlockSize			= ( numValues * valueSize ) + 6;
				lastIndex				= (availableParamIndex + valuesBlockSize ) - 2;
				
				// Store off the individual pieces of info for each of the values.
				
				theCommandVector.addElement(new Character(paramChar));
				theCompatibilityVector.addElement(new Character(modelChar));
				theValuesVector.addElement( processValues( theAllowedParamsString.substring(availableParamIndex+4,lastIndex), valueSize ) );
				availableParamIndex += valuesBlockSize;
			}
			catch( Exception exception )
			{
				break;			// Unusual case, but we'll terminate the search.
			}
		}
	}

	/**
	 * Same layout as Rev1 without leading '#' and without the two trailing characters, so digits 2
	 * and 3 give a 10-character block: header at 0 to 3, values at 4 to 9.
	 */
	private static void parseAvailableCommandsRev2()
	{
		char				paramChar;
		char				modelChar;
		int					numValues;
		int					valueSize;
		int					availableParamIndex;
		int					lastIndex;
		int					valuesBlockSize;
		
		availableParamIndex			= 0;
		
		// Parse for individual command param value sets.
		
		while( availableParamIndex < theAllowedParamsString.length() )
		{
			try
			{
				paramChar				= theAllowedParamsString.charAt(availableParamIndex);
				modelChar				= theAllowedParamsString.charAt(availableParamIndex+1);
				numValues				= Character.digit(theAllowedParamsString.charAt(availableParamIndex+2),10);
				valueSize				= Character.digit(theAllowedParamsString.charAt(availableParamIndex+3),10);
		
				if( (numValues == -1) || ( valueSize == -1) )
				{
					break;			// Unusual case, but we'll terminate the search.
				}
				
				valuesBlockSize			= ( numValues * valueSize ) + 4;
				lastIndex				= availableParamIndex + valuesBlockSize;
				
				// Store off the individual pieces of info for each of the values.
				
				theCommandVector.addElement(new Character(paramChar));
				theCompatibilityVector.addElement(new Character(modelChar));
				theValuesVector.addElement( processValues( theAllowedParamsString.substring(availableParamIndex+4,lastIndex), valueSize ) );
				availableParamIndex += valuesBlockSize;
			}
			catch( Exception exception )
			{
				break;			// Unusual case, but we'll terminate the search.
			}
		}
	}

	/**
	 * Searches the stored first characters for the modelCode argument; the first hit whose
	 * compatibility equals revision, or is '4', which accepts any revision, wins. Returns the
	 * stored vector itself, or a new empty one when nothing matches or nothing was parsed.
	 */
	private static Vector getAvailableCommands( char modelCode, char revision )
	{
		Character				command;
		Character				compatibility;
		int					index;
		Vector					availValues;
		
		index = 0;
		availValues = new Vector();
		command = new Character(modelCode);
		
		while( (index != -1) && (theCommandVector != null ) )
		{
			index = theCommandVector.indexOf( command, index );
			
			if( index != -1 )
			{
				compatibility = (Character)theCompatibilityVector.elementAt (index);
				
				if( (compatibility.charValue() == revision) || (compatibility.charValue() == '4' ) )
				{
					availValues = (Vector)theValuesVector.elementAt(index);
					
					break;
				}

				index++;
			}
		}
		
		return( availValues );
	}
	
	/**
	 * Cuts values into valueSize-long pieces in order and keeps only the first occurrence of each,
	 * so "aaabbbaaa" with size 3 gives "aaa", "bbb".
	 */
	private static Vector processValues( String values, int valueSize )
	{		
		int						i;
		Vector					processedValues;
		String					newData;
		
		processedValues = new Vector();
		
		try
		{
			for( i = 0; i < values.length(); i += valueSize )
			{
				newData = values.substring( i, i + valueSize );
				
				if( !processedValues.contains( newData ) )
				{
					processedValues.addElement( newData );
				}
			}
		}
		catch( Exception dc )
		{
			// A truncated trailing value is dropped.
		}
		
		return( processedValues );
		
	}
}
