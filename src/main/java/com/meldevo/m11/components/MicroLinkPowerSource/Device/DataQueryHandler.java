package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataQueryHandler implements IDataQueryHandler
{
    private static final Logger theLogger = LogManager.getLogger(DataQueryHandler.class);

    private final IMicroLinkSlave theMicroLinkClient;
    /**
     * Keys are OID strings; values are updated in place by oidToFqun when their FQUNs are checked
     * against the UPS.
     */
    private HashMap<String, FQUNMapping> theOIDsToFQUNs = new HashMap<String, FQUNMapping>();

    public DataQueryHandler(IMicroLinkSlave pMicroLinkClient)
    {
        theMicroLinkClient = pMicroLinkClient;
        initOIDToFQUNMapping();

        theLogger.debug("DataQueryHandler constructed");
    }


    /***************************************************************************
     ** See {@link IDataQueryHandler#getData(String) getData()}.
     ***************************************************************************/
    @Override
    public IUsageData[] getData(String pOid) throws InvalidObjectIdException, CommunicationException
    {
        String[] fquns = oidToFqun(pOid);
        // Slots for empty FQUNs stay null, so callers must allow null entries in the returned
        // array.
        IUsageData[] result = new IUsageData[fquns.length];

        for(int i=0; i<fquns.length; i++)
        {
            try
            {
                // This compares references, not contents; it matches the "" literal that oidToFqun
                // returns for an unmapped OID.
                if(fquns[i] !="")
                {
                    result[i] = theMicroLinkClient.getData(fquns[i]);
                }
                else
                {
                    theLogger.debug(String.format("FQUNs[%d] == \"\", returning empty usagedata object", i));
                }
            }
            catch(Exception ex)
            {
                // Any failure on one FQUN aborts the whole read and discards the results already
                // gathered.
                throw(new CommunicationException("Error retrieving data with with OID: " + pOid + " FQUN: " + fquns[i], ex));
            }
        }

        return(result);
    }


    /***************************************************************************
     ** See {@link IDataQueryHandler#isOidMappedToFQUNInDOM(String) isOidMappedToFQUNInDOM()}.
     ***************************************************************************/
    @Override
    public boolean isOidMappedToFQUNInDOM(String pOid) throws InvalidObjectIdException, CommunicationException
    {
        String[] fqun = oidToFqunReturningNull(pOid);
        return(fqun != null);
    }


    /***************************************************************************
     ** See {@link IDataQueryHandler#getUsageDescriptors(String) getUsageDescriptors()}.
     ***************************************************************************/
    @Override
    public IUsageDescriptor[] getUsageDescriptors(String pOid) throws InvalidObjectIdException, CommunicationException
    {
        String[] fquns = oidToFqun(pOid);
        IUsageDescriptor[] result = new IUsageDescriptor[fquns.length];

        for(int i=0; i<fquns.length; i++)
        {
            try
            {
                // Unlike getData, the "" placeholder for an unmapped OID is also passed to the
                // client here.
                result[i] = theMicroLinkClient.getUsageDescriptor(fquns[i]);
            }
            catch(Exception ex)
            {
                throw(new CommunicationException("Error retrieving descriptor with with OID: " + pOid, ex));
            }
        }

        return(result);
    }


    /***************************************************************************
     ** See {@link IDataQueryHandler#set(String, Object) set()}.
     ***************************************************************************/
    @Override
    public void set(String pOid, Object value) throws InvalidObjectIdException, CommunicationException, TimeoutException, MicroLinkWriteException
    {
        String[] fquns = oidToFqun(pOid);
        try
        {
            for(int i=0; i<fquns.length; i++)
            {
                // FQUNs are written in order; a failure part way leaves the earlier ones already
                // written.
                theMicroLinkClient.setData(fquns[i], value);
            }

        }
        catch(MicroLinkWriteException ex)
        {
            // Rethrown as it is so callers can tell a rejected write from a communication failure.
            throw(ex);
        }
        catch(Exception ex)
        {
            throw(new CommunicationException("Error writing value with OID:" + pOid, ex));
        }

    }


    /***************************************************************************
     ** See {@link IDataQueryHandler#xpathToFQUN(String) xpathToFQUN()}.
     ***************************************************************************/
    @Override
    public String[] xpathToFQUN(String pXpath)
    {
        String[] fquns = null;

        try
        {
            fquns = theMicroLinkClient.getFQUN(pXpath);
        }
        catch(com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException ex)
        {
            if(theLogger.isDebugEnabled())
            {
                theLogger.debug("failed to get FQUN using query: " + pXpath + " due to :" + ex);
            }
        }

        // An empty array is turned into null, so callers only need to test for null.
        return((fquns == null || 0 == fquns.length) ? null : fquns);
    }


    /***************************************************************************
     ** See {@link IDataQueryHandler#oidToFqun(String) oidToFqun()}.
     ***************************************************************************/
    @Override
    public String[] oidToFqun(String pOid) throws InvalidObjectIdException, CommunicationException
    {
        // Unmapped OIDs and mappings whose FQUNs were all removed both yield this single-entry
        // placeholder instead of null.
        String[] result = { "" };

        FQUNMapping mapping = theOIDsToFQUNs.get(pOid);

        //Check to see if OID-FQUN is mapped.
        if(mapping == null)
        {
            theLogger.debug("Can not map OID: " + pOid);
        }

        else if (!mapping.isCheckedOnUPS())
        {
            //if not, check to see if the FQUNs are still valid (on the UPS). Otherwise remove mappings.
            String[] fquns = mapping.getFquns();
            boolean commFailed = false;
            // getFquns returns a copy, so removing from the mapping inside this loop does not
            // disturb the iteration.
            for(int i=0; i<fquns.length; i++)
            {
                String fqun = fquns[i];
                boolean result2 = true;
                try
                {
                    // A null descriptor is treated as the FQUN being absent on the UPS; a
                    // communication error keeps the FQUN and leaves the mapping to be checked again.
                    if(theMicroLinkClient.getUsageDescriptor(fqun) == null)
                    {
                        result2 = false;
                    }
                }
                catch(com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException  ex)
                {
                    theLogger.debug("Could not find FQUN on UPS: " + fqun);
                    commFailed = true;
                }

                if(result2 == false)
                {
                    mapping.removeFqun(fqun);
                }
            }

            // Marked checked even when every FQUN was removed, unless the UPS could not be
            // reached, in which case the check is repeated on the next lookup.
            if(!commFailed)
            {
                mapping.setCheckedOnUPS(true);
            }
        }

        if(mapping != null)
        {
            result = mapping.getFquns();

            if(result.length == 0)
            {
                result = new String[] { "" };
            }

        }
        else
        {
            theLogger.warn("Unable to map " + pOid);
        }

        theLogger.debug("OID - " + pOid + ", FQUNs - " + String.join(", ", result));

        return(result);
    }

    //Returns null instead of {""}
    public String[] oidToFqunReturningNull(String pOid) throws InvalidObjectIdException, CommunicationException
    {
        String[] fqun = oidToFqun(pOid);
        // Reference comparison with the "" literal placed by oidToFqun; a real FQUN never matches
        // it.
        if(fqun[0] == "")
        {
            fqun = null;
        }

        return(fqun);
    }


    /**
     * Several OIDs share one FQUNMapping object, so FQUNs removed while checking one of them are
     * also gone for the others.
     */
    private void initOIDToFQUNMapping()
    {
        // initialize the mapping from OID to FQUN

        // Battery Data Objects
        theOIDsToFQUNs.put(".3.1.8.3",    new FQUNMapping("2:4.5.48"));     // Battery Capacity
        theOIDsToFQUNs.put(".3.1.8.4",    new FQUNMapping("2:4.5.20"));     // Battery Voltage
        theOIDsToFQUNs.put(".3.1.8.5",    new FQUNMapping("2:4.5.9F").addFqun("2:4.5.24"));     // Battery Temperature
        theOIDsToFQUNs.put(".3.1.8.9",    new FQUNMapping("2:4.5.22"));     // Battery Current
        theOIDsToFQUNs.put(".3.1.8.10",   new FQUNMapping("2:4.5.21"));     // Battery Voltage Nominal
        theOIDsToFQUNs.put(".3.1.9.1",    new FQUNMapping("2:4.5.31"));     // Battery Attached
        theOIDsToFQUNs.put(".3.1.9.11",   new FQUNMapping("2:4.5.18"));     // Battery Present
        theOIDsToFQUNs.put(".3.1.8.13",    new FQUNMapping("2:4.5.1F"));    // Battery is Bad (Replace Command)
        theOIDsToFQUNs.put(".3.1.8.16",   new FQUNMapping("2:4.5.1F"));     // Battery Replace Needed
        //MicroLink Slave data objects
        theOIDsToFQUNs.put(".3.1.11.1.5",    new FQUNMapping("2:4.5.10"));     // Battery Low Runtime Warning Trigger
        theOIDsToFQUNs.put(".3.1.11.1.6",    new FQUNMapping("2:4.5.11"));     // Battery Low Charge Warning Trigger
        theOIDsToFQUNs.put(".3.1.11.2.6",    new FQUNMapping("2:4.5.13"));    // bat.RunTimeToShutdown
        theOIDsToFQUNs.put(".3.1.11.2.5",    new FQUNMapping("2:4.5.12"));     // Battery Low Runtime Warning
        theOIDsToFQUNs.put(".3.1.11.2.4",    new FQUNMapping("2:4.5.12")); // Battery Nominal Time


        //device Data Objects
        theOIDsToFQUNs.put(".3.1.4.2",    new FQUNMapping("2:4.6.25"));     // Alarm Inhibit Time (PEUs only)
        theOIDsToFQUNs.put(".3.1.4.5",    new FQUNMapping("2:4.6.27"));     // Alarm Repeat Time (PEUs only)
        theOIDsToFQUNs.put(".3.1.4.6",    new FQUNMapping("2:4.B"));     // ACK Alarm
        theOIDsToFQUNs.put(".3.1.16.25",    new FQUNMapping("2:4.6.16"));     // LED Flashes
        theOIDsToFQUNs.put(".3.1.16.24",    new FQUNMapping("2:4.6.16"));     // LED Flashes

        //input Data Objects
        theOIDsToFQUNs.put(".3.1.9.7",    new FQUNMapping("2:4.7.3:25"));     // Input Transfer Reason
        theOIDsToFQUNs.put(".3.1.5.3",    new FQUNMapping("2:4.7.25"));     // Feed Back Interruption
        theOIDsToFQUNs.put(".3.1.5.9",    new FQUNMapping("2:4.7.27"));     // High Transfer Point
        theOIDsToFQUNs.put(".3.1.5.8",    new FQUNMapping("2:4.7.28"));     // Low Transfer Point
        theOIDsToFQUNs.put(".3.1.5.11",    new FQUNMapping("2:4.7.2A"));     // Voltage Sensitivity
        theOIDsToFQUNs.put(".3.1.9.2",    new FQUNMapping("2:4.7.2C"));     // Input Nominal Voltage
        theOIDsToFQUNs.put(".3.1.8.25",    new FQUNMapping("2:4.7.26"));     // Rated RMS Input Voltage
        theOIDsToFQUNs.put(".3.1.8.26",    new FQUNMapping("2:4.7.2B"));     // Rated RMS Input Region
        theOIDsToFQUNs.put(".3.1.8.27",    new FQUNMapping("2:4.7.49"));     // Rated Input Frequency
        theOIDsToFQUNs.put(".3.1.8.30",   new FQUNMapping("2:4.7.3:26")); // Transfer Reason Min Max
        theOIDsToFQUNs.put(".3.1.9.4",    new FQUNMapping("2:4.7.E").addFqun("2:4.A.E")); // Redundant Phase Count Rating
        theOIDsToFQUNs.put(".3.1.9.3",    new FQUNMapping("2:4.7.D").addFqun("2:4.A.D")); // Transfer Phase Count Rating

        // phase count Data Objects
        String prefix = "2:4.3D[";
        String suffixB8 = "].B8";
        String suffixB9 = "].B9";
        String suffix2E = "].2E";
        String suffix30 = "].30";
        FQUNMapping mapping1;
        FQUNMapping mapping2;
        FQUNMapping mapping3;
        FQUNMapping mapping4;

        mapping1 = new FQUNMapping();
        mapping2 = new FQUNMapping();
        mapping3 = new FQUNMapping();
        mapping4 = new FQUNMapping();

        // Adds the indexed forms 0 to 5 of each reading, ahead of the fallback FQUNs appended
        // below.
        for(int i=0; i<6;i++)
        {
            mapping1.addFqun(prefix + i + suffixB8);
            mapping2.addFqun(prefix + i + suffixB9);
            mapping3.addFqun(prefix + i + suffix2E);
            mapping4.addFqun(prefix + i + suffix30);
        }

        mapping1.addFqun("2:4.3E.B8").addFqun("2:4.7.2D");
        theOIDsToFQUNs.put(".3.1.9.9", mapping1); // Transfer Phase Reading

        mapping2.addFqun("2:4.3E.B9").addFqun("2:4.7.2F");
        theOIDsToFQUNs.put(".3.1.9.8", mapping2); // Redundant Transfer Phase Reading

        mapping3.addFqun("2:4.3E.2E").addFqun("2:4.7.2E");
        theOIDsToFQUNs.put(".3.1.9.10", mapping3); // Battery Runtime Remaining Raw (WHERE: xpath)
        // Both OIDs share mapping3, so the UPS check for either one decides the FQUNs of both.
        theOIDsToFQUNs.put(".3.1.9.18", mapping3); // Battery Runtime Remaining (WHERE: xpath)

        mapping4.addFqun("2:4.3E.30").addFqun("2:4.7.30");
        theOIDsToFQUNs.put(".3.1.9.6", mapping4);  // Input Phase Reading



        theOIDsToFQUNs.put(".3.1.10.10",   new FQUNMapping("2:4.B5").addFqun("2:4.7.2E"));     // Battery Output
        theOIDsToFQUNs.put(".3.1.10.11",   new FQUNMapping("2:4.14").addFqun("2:4.7.2D"));     // Bypass Voltage
        theOIDsToFQUNs.put(".3.1.10.15",   new FQUNMapping("2:4.B5").addFqun("2:4.7.2F"));     // Load Output Watts

        //output Data Objects
        theOIDsToFQUNs.put(".3.1.1.10",    new FQUNMapping("2:4.82"));     // Output Crest Factor
        theOIDsToFQUNs.put(".3.1.1.1",    new FQUNMapping("2:4.9.44"));     // Output Voltage Spec
        theOIDsToFQUNs.put(".3.1.1.3",    new FQUNMapping("2:4.9.40"));     // Output Nominal Frequency Spec

        //MicroLink Slave data objects
        theOIDsToFQUNs.put(".3.1.1.4",    new FQUNMapping("2:4.9.19"));     // Output Frequency

        //output phase count Data Objects
        theOIDsToFQUNs.put(".3.1.10.12",    new FQUNMapping("2:4.B.3B"));    // Output Phase Voltage Spec
        theOIDsToFQUNs.put(".3.1.1.5",    new FQUNMapping("2:4.9.3:10[00].2:4A").addFqun("2:4.9.4A")); // Output Phase Current
        theOIDsToFQUNs.put(".3.1.1.15",    new FQUNMapping("2:4.9.3:10[00].2:4A").addFqun("2:4.9.4A")); // Output Phase Current
        theOIDsToFQUNs.put(".3.1.9.5",   new FQUNMapping("2:4.B.3A"));     // Output Phase Voltage

        //load data objects
        theOIDsToFQUNs.put(".3.1.15.5",    new FQUNMapping("2:4.36"));     // Output Overload
        theOIDsToFQUNs.put(".3.1.15.24",    new FQUNMapping("2:4.A"));     // Load NetWatts
        theOIDsToFQUNs.put(".3.1.15.23",    new FQUNMapping("2:4.A"));     // Load UsedWatts
        theOIDsToFQUNs.put(".3.1.15.22",    new FQUNMapping("2:4.A"));     // Load Watts
        theOIDsToFQUNs.put(".3.1.15.18",    new FQUNMapping("2:4.34"));     // LoadVA
        theOIDsToFQUNs.put(".3.1.15.17",    new FQUNMapping("2:4.6.16"));     // LoadPower
        theOIDsToFQUNs.put(".3.1.15.19",    new FQUNMapping("2:4.34"));     // LoadVAAtReduce

        //output line objects
        theOIDsToFQUNs.put(".3.1.16.12.1",    new FQUNMapping("2:4.38"));     // Load Output High Limit
        theOIDsToFQUNs.put(".3.1.16.12.2",    new FQUNMapping("2:4.34"));     // Load Output New Limit
        theOIDsToFQUNs.put(".3.1.16.12.3",    new FQUNMapping("2:4.36"));     // Load Output Critical Limit

        //outlet group data objects
        theOIDsToFQUNs.put(".3.1.6.10.1",    new FQUNMapping("2:4.A"));     // Outlet Group Load Power
        theOIDsToFQUNs.put(".3.1.6.10.2",    new FQUNMapping("2:4.38"));     // Outlet Group High Power
        theOIDsToFQUNs.put(".3.1.6.10.3",    new FQUNMapping("2:4.36"));     // Outlet Group Low Power

        //other Data Objects
        theOIDsToFQUNs.put(".3.1.15.11",      new FQUNMapping("2:4.A")); // Load NetWatts
        theOIDsToFQUNs.put(".3.1.6.4",        new FQUNMapping("2:4.14"));//input voltage nominal
        theOIDsToFQUNs.put(".3.1.6.5",        new FQUNMapping("2:4.14"));//input voltage region
        theOIDsToFQUNs.put(".3.1.6.7",        new FQUNMapping("2:4.7.27")); //output frequency high warning trigger
        theOIDsToFQUNs.put(".3.1.6.8",        new FQUNMapping("2:4.A.D"));//input phase count rating
        theOIDsToFQUNs.put(".3.1.6.9",        new FQUNMapping("2:4.A.E"));//redundant input phase count rating
        theOIDsToFQUNs.put(".3.1.6.10",       new FQUNMapping("2:4.36"));//output overload warning trigger
    }

}
