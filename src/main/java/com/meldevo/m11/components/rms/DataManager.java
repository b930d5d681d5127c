package com.meldevo.m11.components.rms;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.consolidatorEvents.DeviceList.ServerRemoval;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.rms.RMSFileException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 *
 * A class to manage Rms data.  The event table is read once from
 * the bundled rms.dat resource and cached.
 *
 *
 */
 final class DataManager
{
    /*================================ Variables =============================*/
    private static Hashtable eventTable;

    private final static String
            kDefaultRMSFile = "/com/meldevo/m11/components/rms/rms.dat",
            kDelimiter      = "|",
            kOidString      = "kOid",
            kSevereString   = "SEVERE",
            kWarningString  = "WARNING",
            kInfoString     = "INFORM";

    private final static int
            kSevereInt = 4,
            kWarningInt = 3,
            kInfoInt = 2,
            kUnknownInt = 1;

    /*================================= Methods ==============================*/

    /**
     * Get the rms worker notification oids
     * @return The oids
     * @throws RMSFileException If there is a problem with the rms data
     * @throws IOException If there is any io problem.
     */
    Hashtable getRMSWorkerOids() throws RMSFileException, IOException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);

        // This is the cached table itself, so the entries below are added to the shared cache.
        // Repeated calls only overwrite the same keys.
        Hashtable ht = getEventsTable();

        // Add the built in system events of interest
        ht.put(ServerRemoval.kOid, new Object());
        ht.put(NetworkCommStatusChanged.kOid, new Object());
        ht.put(AllComponentsStarted.kOid, new Object());

        ht.put(CommunicationEstablished.kOid, new Object());

        if(M11Debug.Invocations) M11Debug.exit(this);
        return ht;
    }

    
        
    
    
    
    /**
     * Get RMS event/data records added to internal storage.
     * The table is built on first use and cached afterwards.
     *
     */
    Hashtable getEventsTable()
            throws RMSFileException, IOException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        if (eventTable == null)
            eventTable = buildEventsTable();
        if(M11Debug.Invocations) M11Debug.exit(this);
        return eventTable;
    }

    /**
     * Reads the rms.dat resource and builds the rms event table that
     * holds the events of interest, keyed by the event's oid string.
     * Each line holds event, severity, description and event class,
     * separated by "|".
     */

    private Hashtable buildEventsTable()
            throws RMSFileException, IOException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);

        BufferedReader br = null;
        InputStream is = null;
        InputStreamReader isr = null;
        Hashtable ht = new Hashtable();

        try
        {
            is = getClass().getResourceAsStream(kDefaultRMSFile);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null)
            {
                // The "|" delimiter must not appear inside a description, or the fields shift.
                StringTokenizer st = new StringTokenizer(line, kDelimiter);
                RMSDataEvent rmsEvent = new RMSDataEvent();
                // Each line needs four fields. A shorter line throws at the first missing token
                // and stops the loop. StringTokenizer merges adjacent "|" characters, so an empty
                // field shifts the later fields left.
                String event = st.nextToken();
                String severity = st.nextToken();
                String description = st.nextToken();
                String oid = st.nextToken();

                ObjectId polledEventOid =
                    convertEventToOid(oid);
                rmsEvent.setEvent(event);

                // Severity text is matched without regard to case. Any other value, such as
                // "ERROR", becomes kUnknownInt (1).
                if (severity.equalsIgnoreCase(kSevereString))
                    rmsEvent.setSeverity(kSevereInt);
                else if (severity.equalsIgnoreCase(kWarningString))
                    rmsEvent.setSeverity(kWarningInt);
                else if (severity.equalsIgnoreCase(kInfoString))
                    rmsEvent.setSeverity(kInfoInt);
                else
                    rmsEvent.setSeverity(kUnknownInt);

                rmsEvent.setDescription(description);

                // A null oid from a class whose kOid could not be read fails here. That ends the
                // read, and the failure goes to the caller.
                ht.put(polledEventOid.toString(), rmsEvent);
            }
        }
        catch (Exception e)
        {
            if (M11Debug.Critical)
                M11Debug.log("Exception building event table.");
            throw new IOException("Exception building event table: " + e);
        }
        finally
        {
            // The streams are closed only when all three were opened.
            if (is != null && isr != null && br != null)
            {
                is.close();
                isr.close();
                br.close();
            }

            if(M11Debug.Invocations) M11Debug.exit(this);
        }
        // Any failure while reading is reported to the caller, so no partial table is cached.
        return ht;
    }
    


    /**
     * This will take the passed in String event class and create an
     * instance of the class.  From this instance it will return the
     * value of that event's kOid field.
     * @param event The event to create an instance of
     * @return the value of the events Oid, or null if it could not be read
     */
    private ObjectId convertEventToOid(String event)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);

        ObjectId retval = null;
        
        
        try
        {
            // Surrounding spaces in the class-name field are ignored.
            Class c = Class.forName(event.trim());
            Object o = c.newInstance();
            // getField finds only public fields, so each listed class needs a public kOid and a
            // public no-argument constructor for newInstance.
            Field f = c.getField(kOidString);
            // Reading through the instance also works when kOid is static.
            retval = (ObjectId)f.get(o);
        }
        catch(Exception e)
        {
            
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);

        return retval;
    }
}
