/*
 * Holds one row of the SNMP trap table. The row has an event id and active flag that form its
 * lookup key, a trap number, a severity on the 0 to 4 scale below, the OIDs of the trap's
 * variables, and a generator that produces their values from an event.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpOID;
import Snmp.SnmpVar;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

public class TrapMapEntry
    {
    public static final int kInformational = 0; // Whoa, this is easy!
    public static final int kWarning       = 1; // Look into it some day.
    public static final int kMinor         = 2; // Pay some attention now.
    public static final int kMajor         = 3; // This should be done half hour ago.
    public static final int kSevere        = 4; // Call out the tactical team.
    
    private String    theTextDescription;
    private ObjectId  thePicardOID;
    private boolean   theActive;
    private int       theTrapNumber;
    private int       theEventSeverity;
    private int       theTrapArgumentCount;
    private SnmpOID[] theTrapArgumentOIDs;
    
    private ITrapArgumentGenerator theTrapArgumentGenerator;
    
    public TrapMapEntry(String textDescription, 
                        ObjectId picardOID,
                        boolean active,
                        int trapNumber,
                        int eventSeverity,
                        int trapArgumentCount,
                        SnmpOID[] trapArgumentOIDs,
                        ITrapArgumentGenerator trapArgumentGenerator) 
        {
        theTextDescription    = textDescription; 
        thePicardOID          = picardOID;
        theActive             = active;
        theTrapNumber         = trapNumber;
        theEventSeverity      = eventSeverity;
        theTrapArgumentCount  = trapArgumentCount;
        // Stores the caller's array reference, so entries built from one shared array all see the
        // same OIDs.
        theTrapArgumentOIDs   = trapArgumentOIDs;
        theTrapArgumentGenerator = trapArgumentGenerator;
        }
        
    public ObjectId getOID()
        {
        return thePicardOID;
        }
    
    public boolean getActive()
        {
        return theActive;
        }
        
    public int getTrapNumber()
        {
        return theTrapNumber;
        }
        
    public int getSeverity()
        {
        return theEventSeverity;
        }
        
    public int getArgumentCount()
        {
        return theTrapArgumentCount;
        }
    
    /**
     * Indexes the stored array directly, without checking against the stored argument count. Any
     * index from 0 to the array length minus one works; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public SnmpOID getArgumentOID(int index)
        {
        return theTrapArgumentOIDs[index];
        }
    
    /**
     * Delegates to the generator given at construction and returns its array unchanged.
     */
    public SnmpVar[] getArgumentValues(Event event)
        {
        return theTrapArgumentGenerator.generate(event);
        }
    }
