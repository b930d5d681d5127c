/*
 * Builds two trap arguments for an event: an SNMP integer fixed at construction, then the event's
 * formatted text.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpInt;
import Snmp.SnmpString;
import Snmp.SnmpVar;

import com.meldevo.m11.arch.event.Event;

class ContactArguments implements ITrapArgumentGenerator
{
    private SnmpInt theContactNumber;
    public ContactArguments( int numArg )
    {
        theContactNumber = new SnmpInt( numArg );
    }

    public SnmpVar[] generate( Event theEvent )
    {
        SnmpVar[] result = new SnmpVar[2];

        // The same SnmpInt instance goes into every array this generator returns.
        result[0] = theContactNumber;
        try
        {
            result[1] = new SnmpString( theEvent.getFormatter().format( theEvent ) );
        }
        catch ( Exception fmtThrown )
        {
            // Any formatting failure still yields two bindings, with empty text in the second.
            result[1] = new SnmpString( "" );
        }
        return result;
    }
}
