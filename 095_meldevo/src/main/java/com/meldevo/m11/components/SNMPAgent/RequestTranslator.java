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

import java.util.Vector;

/**
 * The RequestTranslator handles incoming SNMP requests, answering them through the MIBMap.
 *
 * Summary of operation:
 *   <li>1. The request PDU is passed to RequestTranslator.callback(SnmpSession session, SnmpPDU pdu, int i)</li>
 *   <li>2. For gets, the data is retrieved and placed into the PDU; for sets, the values are translated
 *          and written through the matching MIBMap entries</li>
 *   <li>3. callback() sends the PDU back as a response through the session and returns false</li>
 *   
 *   <br/> 
 * This class implements {@link IDataConsumer}
 * This class translates requests received in SNMP format
 */
public class RequestTranslator implements IDataConsumer, SnmpClient
{
    /**
     * The setDataSource sets all the necessary data sources. Each translator, generator
     * and validator holds the dataSource as static.
     *
     * @param ds - a reference to {@link IDataSource} object
     */
    public void setDataSource(IDataSource ds)
    {
        theDataSource = ds;

        M11Get.setDataSource(ds);
        M11ContactGet.setDataSource(ds);
        M11CalibrationGet.setDataSource(ds);
        M11StateGet.setDataSource(ds);
        M11AvailableValues.setDataSource(ds);
        M11Set.setDataSource(ds);
        M11ConditionalSet.setDataSource(ds);
        M11BypassSet.setDataSource(ds);
        M11CalibrationSet.setDataSource(ds);
        M11RoundNearestSet.setDataSource(ds);
        M11RoundUpSet.setDataSource(ds);
        M11RoundDownSet.setDataSource(ds);

        IntegralGetGenerator.setDataSource(ds);

        MupsValidator.setDataSource( ds );
        NoBackUpsValidator.setDataSource( ds );
        MatrixOnlyValidator.setDataSource( ds );
        NoBuPsValidator.setDataSource( ds );
        OnlyMxSu3GValidator.setDataSource( ds );
    }
    
    /**
     * Implements: {@link SnmpClient} {@link #authenticate(SnmpPDU, String)}
     * Only requests from the local host carrying the given community are accepted.
     */
    public boolean authenticate(SnmpPDU pdu, String community)
    {
        // Requests are accepted only from the loopback address and only when the community matches
        // exactly.
        boolean authenticated = false;
        if(pdu.address.getHostAddress().equals("127.0.0.1"))
        {
          if(community.equals( pdu.community ) )
          {
            authenticated = true;
          }
        }
        return authenticated;
    }
    
    /*
     * Implements: {@link SnmpClient} {@link #callback(SnmpSession, SnmpPDU, int)}
     */
    public boolean callback(SnmpSession session, SnmpPDU pdu, int i)
    {
        switch(pdu.command)
        {
            case -96://SNMP3C_GETREQPDU 
            case -95: // SNMP3C_GETNEXTREQPDU
            {
                int errorIndex = 0;
                // Varbinds are processed in order; the first failure stops the loop and the PDU is
                // still sent back.
                for(SnmpVarBind var: (Vector<SnmpVarBind>) (Vector) pdu.variables)
                {
                    SnmpVar valueResponse = null;
                    SnmpOID oidSearch = var.oid;
                    MIBMapEntry matchingEntry = null;
                    if(pdu.command == -95)  // SNMP3C_GETNEXTREQPDU
                    {
                        if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, oidSearch, "SNMP Get Next OID" );
                        matchingEntry = determineNext( oidSearch );
                        if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, oidSearch, "SNMP Next Valid OID" );
                        if ( matchingEntry == null )
                        {
                            // errindex is the one-based position of the failing varbind, counted
                            // from the bindings answered before it.
                            pdu.errstat = getLastError();
                            pdu.errindex = errorIndex + 1;
                            // This break only leaves the for loop; the response is still sent.
                            break;
                        }
                        valueResponse = doGet( matchingEntry );
                        if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, valueResponse, "SNMP Response value");
                    }
                    else
                    {
                        if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, oidSearch, "SNMP Get OID");
                        valueResponse = doGet( oidSearch );
                        if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, valueResponse, "SNMP Response value");
                    }
                    
                    if(valueResponse == null)
                    {
                        pdu.errstat = getLastError();
                        pdu.errindex = errorIndex + 1;
                        break;
                    }
                    else
                    {
                        // a get-next answers with the OID of the entry actually found
                        if(pdu.command == -95)
                            var.oid = matchingEntry.getSNMPOID();
                        
                        var.variable = valueResponse;
                        errorIndex++;
                    }
                }
                try
                {
                    // The request PDU is reused as the response, so varbinds already answered keep
                    // their new values.
                    pdu.command = -94; //SNMP3C_RESPONSEPDU
                    session.send(pdu);
                }
                catch(SnmpException se)
                {
                    ;
                }
                break;
            }
            case -93: //SNMP3C_SETREQPDU
            {
                int errorIndex = 0;
                // Sets are applied one at a time and are not rolled back, so bindings before a
                // failure stay written.
                for(SnmpVarBind var: (Vector<SnmpVarBind>) (Vector) pdu.variables)
                {
                    SnmpOID setOID = var.oid;
                    SnmpVar setValue = var.variable;
                    if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, setOID, "SNMP Set OID");
                    if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, setValue, "SNMP Set value");
                    boolean rc = doSet(setOID, setValue);
                    if(!rc)
                    {
                        if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, new Integer( getLastError() ), "SNMP Set error");
                        pdu.errstat = getLastError();
                        pdu.errindex = errorIndex + 1;
                        break;
                    }
                    errorIndex++;
                }
                try
                {
                    pdu.command = -94; //SNMP3C_RESPONSEPDU
                    session.send(pdu);
                }
                catch(SnmpException se)
                {
                    ;
                }
                break;
            }
        }
        // Always returns false, whatever the command; any other command gets no reply.
        return false;
    }

    /**
     * Sets the value of theLastError, which is reported as the error status
     * of the response PDU when a request fails.
     *
     * @param error - the SNMP error status to report
     */
    public void setLastError(int error)
    {
        theLastError = error;
    }

    /**
     * Retrieves the error status recorded by the last failed operation.
     *
     * @return the SNMP error status last set
     */
    public int getLastError()
    {
        return theLastError;
    }

    /**
     * Simple helper function to log debug messages with an SNMP prefix
     * @param s - String to pass in debug message
     */
    public void debugPrint(String s)
    {
        if (M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "SNMP: " + s );
    }

    /**
     * Helper function that locates the next MIBMap entry for a Get-Next PDU OID.
     * This method sets lastError and returns null if it does not find a match to this OID.
     *
     * @param incoming - the SnmpOID provided in the SnmpVarBind of the PDU
     * @return the next MIBMap entry, may be null in which case lastError is set
     */
    MIBMapEntry determineNext(SnmpOID incoming)
    {
        // A null result means there is no entry after the incoming OID, which ends a walk.
        MIBMapEntry next = MIBMap.getNextEntry(incoming);

        if(next == null)
            setLastError(2); // noSuchName: essentially, no OID matched

        return next;
    }

    /**
     * Helper function that looks up the MIBMap and retrieves data for this SnmpOID.
     * This method sets lastError and returns null if it cannot retrieve data for this OID.
     *
     * @param var - the SnmpOID provided in the SnmpVarBind of the PDU
     * @return the value retrieved from the server, may be null in which case lastError is set
     */
    SnmpVar doGet(SnmpOID var)
    {
        return doGet(MIBMap.getMatchingEntry(var));
    }

    /**
     * Helper function that retrieves data for this MIBMapEntry. This method sets
     * lastError and returns null if it cannot retrieve data for this entry.
     *
     * @param entry - the MIBMap entry currently being processed
     * @return the value retrieved from the server, may be null in which case lastError is set
     */
    SnmpVar doGet(MIBMapEntry entry)
    {
        /* This retrieves data based on picard OID and translates
         * to the SNMP equivalent based on the MIBMap entry.
         */
        if(entry != null)
        {
            try
            {
                Object obj = null;

                // Unreadable entries report noSuchName rather than an access error, so they look
                // absent.
                if(!entry.isReadable())
                {
                    setLastError(2); // noSuchName
                    return null;
                }

                // A null translated value is reported as badValue.
                obj = entry.retrieve();

                SnmpVar value = (SnmpVar)entry.translateToSNMP(obj);
                if(value == null)
                    setLastError(3); // badValue
                return value;
            }
            catch ( NullPointerException exc )
            {
                setLastError(3); // badValue
                return null;
            }
            catch ( ClassCastException exc )
            {
                setLastError(3); // badValue
                return null;
            }
        }
        else
        {
            setLastError(2); // noSuchName: essentially, no OID matched
            return null;
        }
    }


    /**
     * Helper function that looks up the MIBMap, locates the proper entry and sets data.
     * This method sets lastError and returns false on failure.
     *
     * @param var - the SnmpOID provided in the SnmpVarBind of the PDU
     * @param val - the SnmpVar provided in the SnmpVarBind of the PDU holding the value to set
     * @return return code, false if unable to set value
     */
    boolean doSet(SnmpOID var, SnmpVar val)
    {
        boolean result = false;
        MIBMapEntry entry;

        /* This translates the SNMP value to the picard equivalent based on
         * the MIBMap entry and updates the picard OID with it.
         */
        entry = MIBMap.getMatchingEntry(var);

        if(entry != null)
        {
            try
            {
                // SNMP status 4 is readOnly; an entry whose OID is unavailable also falls here.
                if(!entry.isWritable())
                {
                    setLastError(4); // readOnly
                    return false;
                }

                Object obj = entry.translateToPicard(val);
                // Status 3 is badValue; an update rejected by the server is reported the same way
                // as a bad type.
                if(!entry.update(obj))
                {
                    setLastError(3); // badValue
                    return false;
                }

                result = true;
            }
            catch ( NullPointerException exc )
            {
                setLastError(3); // badValue
                return false;
            }
            catch ( ClassCastException exc )
            {
                setLastError(3); // badValue
                return false;
            }
        }
        else
        {
            setLastError(2); // noSuchName: essentially, no OID matched
            return false;
        }

        return result;
    }

    /**
     * This is the reference to the IDataSource set through setDataSource.
     */
    private IDataSource theDataSource = null;
    
    /**
     * This is the logical store for the error status of the last failed operation.
     * The field is set through setLastError and retrieved through getLastError.
     */
    private int theLastError = 0;
    
    /**
     * Special community string constant
     */
    public static final String kAliCommunity = "COMMUNITY_PLACEHOLDER";
}
