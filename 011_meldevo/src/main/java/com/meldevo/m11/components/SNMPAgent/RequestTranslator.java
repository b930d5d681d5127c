package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpClient;
import Snmp.SnmpException;
import Snmp.SnmpOID;
import Snmp.SnmpPDU;
import Snmp.SnmpSession;
import Snmp.SnmpVar;
import Snmp.SnmpVarBind;

import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.Translators.M11AvailableValues;
import com.meldevo.m11.components.SNMPAgent.Translators.M11BypassSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11CalibrationGet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11CalibrationSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ConditionalSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ContactGet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Get;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundDownSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundNearestSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundUpSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Set;
import com.meldevo.m11.components.SNMPAgent.Translators.M11StateGet;
import com.meldevo.m11.components.SNMPAgent.Validators.MatrixOnlyValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.MupsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBackUpsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBuPsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.OnlyMxSu3GValidator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Iterator;

/**
 * This class is an implementation of a SNMP callback handler. It accepts Get, GetNext and Set Protocol Data Units (PDU[s]),
 * translates them through the MIBMap into requests on the UPS data and sends back the response.
 */
public class RequestTranslator implements IDataConsumer, SnmpClient
{
	// Holds a reference to the data source.
	private IDataSource theDataSource = null;

	// This holds the last SNMP error that occured on this RequestTranslator object.
	//
	private int theLastError = 0;

	// Private community string.
	//
	public static final String kAliCommunity = "CHANGE_ME_COMMUNITY";

	/**
	 * Stores the data source and hands it to the translator and validator classes.
	 * 
	 * @param aDataSource
	 *            the data source to use.
	 */
	public void setDataSource(IDataSource aDataSource)
	{
		// Every translator and validator below keeps its own static copy of the source. Calling
		// this again rebinds all of them, which affects every RequestTranslator instance.
		theDataSource = aDataSource;

		// Initialize the static member variables for the M11 translator class.
		//
		M11Get.setDataSource(theDataSource);
		M11ContactGet.setDataSource(theDataSource);
		M11CalibrationGet.setDataSource(theDataSource);
		M11StateGet.setDataSource(theDataSource);
		M11AvailableValues.setDataSource(theDataSource);
		M11Set.setDataSource(theDataSource);
		M11ConditionalSet.setDataSource(theDataSource);
		M11BypassSet.setDataSource(theDataSource);
		M11CalibrationSet.setDataSource(theDataSource);
		M11RoundNearestSet.setDataSource(theDataSource);
		M11RoundUpSet.setDataSource(theDataSource);
		M11RoundDownSet.setDataSource(theDataSource);
		IntegralGetGenerator.setDataSource(theDataSource);

		// Initialize the validator classes...
		//
		MupsValidator.setDataSource(theDataSource);
		NoBackUpsValidator.setDataSource(theDataSource);
		MatrixOnlyValidator.setDataSource(theDataSource);
		NoBuPsValidator.setDataSource(theDataSource);
		OnlyMxSu3GValidator.setDataSource(theDataSource);
	}

	/**
	 * Decides whether a request is permitted. Returns true if permission is granted, and false if access is denied.
	 * 
	 * @param aPDU
	 *            SNMP PDU from the request.
	 * @param aCommunity
	 *            the community string to compare against.
	 * @return boolean
	 */
	public boolean authenticate(SnmpPDU aPDU, String aCommunity)
	{

		boolean lIsAuthenticated = false;

		// Only allow requests from the local host with the matching community.
		//
		if ((aPDU.address.getHostAddress().equals("127.0.0.1")) && (aCommunity.equals(aPDU.community)))
		{
			lIsAuthenticated = true;
		}

		return (lIsAuthenticated);
	}

	/**
	 * Handles all incoming PDUs (Protocol Data Units). Get, GetNext and Set requests are processed and a response is sent back
	 * on the session. Always returns false.
	 * 
	 * @param aSession
	 *            SNMP session object.
	 * @param aPDU
	 *            SNMP PDU for the request.
	 * @param aRequestID
	 *            SNMP request id.
	 * @return boolean
	 */
	public boolean callback(SnmpSession aSession, SnmpPDU aPDU, int aRequestID)
	{

		// Check to see what type of command we have (GET, SET or GETNEXT)
		//
		switch (aPDU.command)
		{
			// These cases compare against the BER tags of SNMP PDUs read as signed bytes: 0xA1
			// (GetNext) is -95 and 0xA0 (Get) is -96. Both share one loop, and the command is
			// checked again inside it to pick the lookup.
			case -95: // Get next (continue processing.)
			case -96: // Get metric => just fall through.
			{
				int lReplyIndex = 0;

				// walk the vb's
				//
				Iterator<SnmpVarBind> lIterator = aPDU.variables.iterator();

				while (lIterator.hasNext())
				{
					SnmpVarBind lBind = (SnmpVarBind) lIterator.next();

					SnmpOID lCurrentOID = lBind.oid;
					SnmpVar lCurrent;
					MIBMapEntry lCurrentEntry = null;

					if (aPDU.command == -95)
					{
						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, lCurrentOID, "SNMP Get Next OID");

						// determineNext sets the last error to noSuchName when nothing follows, so
						// getLastError below reports 2 for the end of the MIB.
						lCurrentEntry = determineNext(lCurrentOID);

						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, lCurrentOID, "SNMP Next Valid OID");

						if (lCurrentEntry == null)
						{
							// Set error.
							//
							aPDU.errstat = getLastError();
							// errindex is the one-based position of the failing binding: the first
							// gets 1, the third gets 3.
							aPDU.errindex = lReplyIndex + 1;
							// Stops at the first failure. Later bindings keep their request
							// values, but the response is still sent below.
							break;
						}

						lCurrent = doGet(lCurrentEntry);

						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, lCurrent, "SNMP Response value");
					}
					else
					{
						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, lCurrentOID, "SNMP Get OID");

						lCurrent = doGet(lCurrentOID);

						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, lCurrent, "SNMP Response value");
					}

					// doGet has already recorded noSuchName (2) or badValue (3) in theLastError
					// before returning null.
					if (lCurrent == null)
					{
						// Set error.
						//
						aPDU.errstat = getLastError();
						aPDU.errindex = lReplyIndex + 1;
						break;
					}

					if (aPDU.command == -95)
					{
						// Set new OID.
						//
						lBind.oid = lCurrentEntry.getSNMPOID();
					}

					// else leave the OID alone.
					//
					lBind.variable = lCurrent;
					lReplyIndex++;

				}

				// turn the command into a response and send it...
				aPDU.command = -94;

				try
				{
					aSession.send(aPDU);
				}
				catch (SnmpException e)
				{
				}
			}
				break;

			// -93 is 0xA3, the SetRequest tag. Bindings are applied in order, and a failure stops
			// the loop. Sets made before the failing binding stay applied.
			case -93: // Set metric.
			{
				int lReplyIndex = 0;

				// walk the vb's
				//
				Iterator<SnmpVarBind> lIterator = aPDU.variables.iterator();

				while (lIterator.hasNext())
				{
					SnmpVarBind lBind = (SnmpVarBind) lIterator.next();

					SnmpOID lCurrentOID = lBind.oid;
					SnmpVar lNewValue = lBind.variable;

					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, lCurrentOID, "SNMP Set OID");

					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, lNewValue, "SNMP Set value");

					if (!doSet(lCurrentOID, lNewValue))
					{
						if (M11Debug.Development)
							M11Debug.log(M11Debug.kSeverityDevelopment, new Integer(getLastError()), "SNMP Set error");

						// Set error.
						//
						aPDU.errstat = getLastError();
						aPDU.errindex = lReplyIndex + 1;
						break;
					}

					// leave the OID alone.
					lReplyIndex++;
				}

				// turn the command into a response and send it...
				aPDU.command = -94;

				try
				{
					aSession.send(aPDU);
				}
				catch (SnmpException e)
				{
				}
			}
				break;
		}

		// Returns false on every path. The reply, if any, has already been sent from within this
		// method.
		return (false);

	}

	/**
	 * Records the last SNMP error status.
	 * 
	 * @param aSNMPError
	 *            the SNMP error status.
	 */
	public void setLastError(int aSNMPError)
	{
		theLastError = aSNMPError;
	}

	/**
	 * Returns the last error that might have occurred when this class is executing.
	 * 
	 * @return int
	 */
	public int getLastError()
	{
		return theLastError;
	}

	/**
	 * Prints a debugging message.
	 * 
	 * @param aMessageStr
	 *            the message to print.
	 */
	public void debugPrint(String aMessageStr)
	{
		if (M11Debug.Development)
		{
			M11Debug.log(M11Debug.kSeverityDevelopment, "SNMP: " + aMessageStr);
		}
	}

	/**
	 * determineNext asks the MIBMap for the next entry after the given OID. If there is none, the last error is set to
	 * noSuchName and null is returned.
	 **/
	MIBMapEntry determineNext(SnmpOID aLastOid)
	{

		// Entry in the MIBMap to return.
		//
		MIBMapEntry lMIBEntry = null;

		// A null OID is passed straight to the MIBMap. The logging below handles a null OID
		// without calling toString on it.
		lMIBEntry = MIBMap.getNextEntry(aLastOid);

		// OID is not in the MIBMap
		//
		if (lMIBEntry == null)
		{
			if (aLastOid != null)
			{
				if (OEMDebug.OEM)
					OEMDebug.log("No Such entry in MIBMap :" + aLastOid.toString());
			}
			else
			{
				if (OEMDebug.OEM)
					OEMDebug.log("No Such entry in MIBMap : null");
			}

			// Set the error (noSuchName) and return null.
			//
			setLastError(2);
		}

		return (lMIBEntry);
	}

	/**
	 * Given an SNMP OID, it will retieve the value and return it as an SnmpVar object (or null)
	 * 
	 * @param theOID
	 *            SnmpOID
	 * @return SnmpVar
	 */
	SnmpVar doGet(SnmpOID theOID)
	{
		// Make the call to the version that takes a MIBMapEntry.
		//
		return (doGet(MIBMap.getMatchingEntry(theOID)));
	}

	/**
	 * Given an MIBMapEntry the associated metric will be retrieved. This function should work regardless of the type, Scalar or
	 * Tabular as long as the MIBMapEntry is specific enough to know the exact metric you wish to get.
	 * 
	 * @param theMIBEntry
	 *            MIBMapEntry
	 * @return SnmpVar
	 */
	SnmpVar doGet(MIBMapEntry theMIBEntry)
	{
		if (theMIBEntry != null)
		{

			try
			{
				Object lValue = null;

				// An unreadable entry is reported as noSuchName rather than readOnly, so it looks
				// the same as an OID that is not mapped.
				if (!theMIBEntry.isReadable())
				{
					// noSuchName
					setLastError(2);
					if (OEMDebug.OEM)
						OEMDebug.log("Entry is not readable :" + theMIBEntry.getSNMPOID().toString());
					return null;
				}
				// A NullPointerException or ClassCastException from retrieve or from the
				// translation is caught below and reported as badValue (3).
				lValue = theMIBEntry.retrieve();

				// lValue now contains a PICARD type object..
				// Now it needs to be translated into an SnmpVAr Object.
				//
				Object lTranslatedValue = theMIBEntry.translateToSNMP(lValue);

				// This cast throws ClassCastException if translateToSNMP returns something other
				// than an SnmpVar, and the exception is turned into badValue; a null is badValue too.
				if (lTranslatedValue == null)
					setLastError(3);
				return (SnmpVar) lTranslatedValue;
			}
			catch (NullPointerException npe)
			{
				// badValue
				setLastError(3);
				if (OEMDebug.OEM)
					OEMDebug.log(theMIBEntry.getSNMPOID().toString() + " :" + npe.toString());
				return null;
			}

			catch (ClassCastException cce)
			{
				// badValue
				setLastError(3);
				if (OEMDebug.OEM)
					OEMDebug.log(theMIBEntry.getSNMPOID().toString() + " :" + cce.toString());

				return null;

			}
		} // theMIBEntry is null.

		// noSuchName
		setLastError(2);
		if (OEMDebug.OEM)
			OEMDebug.log("Entry is null");

		return null;
	}

	/**
	 * Given an SNMP OID, it will attempt to set the value in the metric and determine success or failure. The last error may be
	 * retrieved using getLastError()
	 * 
	 * @param theOID
	 *            SnmpOID
	 * @param theValue
	 *            SnmpVar
	 * @return boolean
	 */
	boolean doSet(SnmpOID theOID, SnmpVar theValue)
	{
		// Get the appropriate MIBMapEntry from the MIBMap
		//
		MIBMapEntry theMIBMapEntry = MIBMap.getMatchingEntry(theOID);

		if (theMIBMapEntry != null)
		{
			try
			{
				// The writable check comes before translation, so a read-only OID gives readOnly
				// (4) even when the value is malformed.
				if (!theMIBMapEntry.isWritable())
				{
					// readOnly
					setLastError(4);
					if (OEMDebug.OEM)
						OEMDebug.log("Entry is not writable :" + theOID.toString());
					return false;
				}
				// Translate the SNMP value into the PICARD form and apply it.
				Object requestBack = theMIBMapEntry.translateToPicard(theValue);

				// A false result from update is turned into badValue. Only a true result counts as
				// success.
				if (!theMIBMapEntry.update(requestBack))
				{
					// badValue
					setLastError(3);
					if (OEMDebug.OEM)
						OEMDebug.log("SNMP_ERR_BADVALUE :" + theOID.toString());
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (NullPointerException npe)
			{
				// badValue
				setLastError(3);
				if (OEMDebug.OEM)
					OEMDebug.log(theOID.toString() + " :" + npe.toString());
				return false;
			}

			catch (ClassCastException cce)
			{
				// badValue
				setLastError(3);
				if (OEMDebug.OEM)
					OEMDebug.log(theOID.toString() + " :" + cce.toString());

				return false;

			}
		} // end null check
		else
		{
			// noSuchName
			setLastError(2);
			if (OEMDebug.OEM)
				OEMDebug.log("Entry is null");
			return false;
		}

	}

}
