/*
 * Builds two trap arguments for an event: an integer read from a data source under a fixed
 * ObjectId, then the event's formatted text. The data source is static and shared by all
 * instances, so setDataSource must run before generate can return real readings. Until then the
 * lookup throws, and the integer falls back to 0.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpInt;
import Snmp.SnmpString;
import Snmp.SnmpVar;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;

class IntegralGetGenerator implements ITrapArgumentGenerator
{
    private ObjectId theObjectId;
    private static IDataSource theDataSource;
    static Class floatClass;
    public IntegralGetGenerator( ObjectId oidArg )
    {
        theObjectId = oidArg;
    }

    public SnmpVar[] generate( Event theEvent )
    {
        SnmpVar[] result = new SnmpVar[2];
        try
        {
            Object data = theDataSource.get( theObjectId ).getValue();
            // Only Float values are reported as an integer; any other type reports 0
            if ( data.getClass() == (floatClass != null ? floatClass : (floatClass = loadClass( "java.lang.Float" ) )) ) {
                // intValue truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
                result[0] = new SnmpInt( ( (Float)data ).intValue( ) );
            }
            else {
                result[0] = new SnmpInt( 0 );
            }
        }
        catch ( Exception e )
        {
            result[0] = new SnmpInt( 0 );
        }

        try
        {
            result[1] = new SnmpString( theEvent.getFormatter().format( theEvent ) );
        }
        catch ( Exception fmtThrown )
        {
            result[1] = new SnmpString( "" );
        }
        return result;
    }

    public static void setDataSource( IDataSource ds )
    {
        theDataSource = ds;
    }

    static Class loadClass( String s )
    {
        try
        {
            return Class.forName( s );
        }
        catch ( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
