/*
 * Wraps the event's formatted text as the sole trap argument, or empty text when formatting
 * throws.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpString;
import Snmp.SnmpVar;

import com.meldevo.m11.arch.event.Event;

import java.util.Locale;

class MessageText implements ITrapArgumentGenerator
{
    /**
     * One shared instance is enough, since the class holds no fields.
     */
    public static MessageText generator = new MessageText();

    public SnmpVar[] generate( Event theEvent )
    {
        SnmpVar[] result = new SnmpVar[1];

        try
        {
            // A default locale of ja_JP, in any letter case, formats with an empty Locale; other
            // locales use the formatter's default.
            if ( Locale.getDefault().toString().compareToIgnoreCase( "JA_JP" ) == 0 ) {
                result[0] = new SnmpString( theEvent.getFormatter().format( theEvent, new Locale( "", "", "" ) ) );
            }
            else {
                result[0] = new SnmpString( theEvent.getFormatter().format( theEvent ) );
            }
        }
        catch ( Exception fmtThrown )
        {
            result[0] = new SnmpString( "" );
        }

        return result;
    }
}
