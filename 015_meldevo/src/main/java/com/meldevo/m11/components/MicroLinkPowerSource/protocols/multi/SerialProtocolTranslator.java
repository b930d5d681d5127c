package com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParametersAllowedValues;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslatorClient;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.CommParametersAllowedValues;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.MicroLinkProtocolTranslator;
import com.meldevo.m11.debug.M11Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gnu.io.CommPortIdentifier;

/**
 * Serial-port variant; only the MicroLink slot is filled.
 */
public final class SerialProtocolTranslator extends BaseMultiProtocolTranslator
{
	/**
     * Windows operating system name string.
     */
    public static final String kWindows = "Windows";

	public SerialProtocolTranslator( IProtocolTranslatorClient theClient, 
							         IPermanentStorage thePermanentStorage,
	                                 ComponentID theComponentId,
								     Object theMutex )
	{
		super (theClient, thePermanentStorage, theComponentId, theMutex);	
	}
	
    @Override
    protected ISubprotocolTranslator [] initSupportedPTs()
    {
    	// Call superclass method; it creates the empty translator array.
    	//
    	ISubprotocolTranslator [] theSupportedPTs = super.initSupportedPTs();
    	
    	// Now add any handlers supported by this subclass, e.g.
		//
	    	ISubprotocolTranslator pt;

		// Built during the base constructor, before this class's constructor body has run; the
		// inherited fields passed here are already set.
		pt = new MicroLinkProtocolTranslator (this,
										      thePermanentStorage,
										      theComponentId,
										      theMutex,
										      null);
		if (pt.isSupported())
		{
			// The slot index is the protocol id, so the base constructor can pick it with the
			// stored id.
			theSupportedPTs [kProtocolMicroLink] = pt;
		}

    	
   		return theSupportedPTs;
    }
    
	
    /**
     * Returns the list of parameters needing to be Set in order
     * to communicate with a serial port.
     * 
     * @return	The communication parameters required to set.
     */
    @Override
    public String[] getCommParameterList() 
    {
    	// This key must match the key used in getCommParameterAllowedValues and read in
    	// startMonitoring.
    	return new String [] { "SerialPort" };    	
    }
    
    
	/**
	 * Gets allowable serial port values
	 * 
	 */
	@Override
	public ICommParametersAllowedValues getCommParameterAllowedValues() 
	{			
		// Populate the table of parameter values...			
		Map theCommParametersValueSets = new HashMap();
			
		String [] serialPorts = detectAvailableSerialPorts ();
			
		theCommParametersValueSets.put ("SerialPort",
										 serialPorts);

		return new CommParametersAllowedValues (getCommParameterList(),
												theCommParametersValueSets);
	}
	
			
    /**
     * This method will auto detect all available serial ports to choose from and returns a string array.
     * 
     * @return 		the string array containing the serial port names. If no serial port is found then 
     * 					a zero size list will be returned.
     */
    public static String [] detectAvailableSerialPorts()
	{
	    // Clears stale lock files first so that ports left locked by dead processes can be listed.
	    cleanupLocksOnSuseLinux();
	    
	    Enumeration ports = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		List portList = new ArrayList();
		
		// Parse through the available port list
		while (ports.hasMoreElements())
		{	
			portId = (CommPortIdentifier)ports.nextElement();
			
			if (M11Debug.Development)
			{
				M11Debug.log ("Port found - " + portId.getName());
			}
			
			// add to port list if the port is a serial port		
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{					
				// Add the port string name into the port string array
				portList.add (portId.getName());
			}
		}

		// Returns an empty array when no serial port is found.
		String [] serialPorts = new String[portList.size()];
		serialPorts = (String [])portList.toArray (serialPorts);
		
		return serialPorts;
	}
    
    /**
     * Deletes serial port lock files whose owning process no longer exists.
     * Only runs when /var/spool/locks exists.
     */
    private static void cleanupLocksOnSuseLinux()
    {
        File lockdir = new File( "/var/spool/locks" );
        boolean dirExists = lockdir.exists();
        if ( ! dirExists ) return;
        // Checks ttyS0 to ttyS99 only; an error on one port is logged and the loop moves on to the
        // next.
        for ( int i = 0; i < 100; i++ )
        {
            try
            {
                String lockname = "/var/spool/locks/LCK..ttyS" + i;
                File f = new File(lockname);
                if ( f.exists() )
                {
                   int size = (int)f.length();    
                   byte [] data = new byte [size];
                   // One read call is assumed to fill the buffer, and the stream is never closed.
                   new FileInputStream( f ).read( data );
                   // Keeps only the digits, e.g. "  1234\n" becomes "1234".
                   String PID = new String( data ).replaceAll(
                       "[^0-9]+", "" );
                   InputStream is = Runtime.getRuntime().exec( 
                       new String[]{ "ps", PID } ).getInputStream();
                   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                   int c = is.read();
                   while ( c != -1 ) 
                   {
                       baos.write( c );
                       c = is.read();
                   }
                   boolean thereIsAProcessWithThisId =
                       new String( baos.toByteArray() ).contains( PID );
                   if ( ! thereIsAProcessWithThisId )
                   {
                       f.delete();
                   }
                }
            }
            catch (Exception e)
            {
                M11Debug.log( e );
            }
        }    
    }
    
   
	//
	// startMonitoring
	// 
	@Override
	public void startMonitoring (ICommParameters theCommParameters,
								 IDeviceIdentity theDeviceIdentity)
	{
	    // The base method runs first; the lock step below is skipped when the lock directory does
	    // not exist.
	    super.startMonitoring( theCommParameters, theDeviceIdentity );
	    File lockdir = new File( "/var/spool/locks/" );
        boolean dirExists = lockdir.exists();
        if ( ! dirExists ) return;
        String theSerialComParams = 
            theCommParameters.getCommProperty( "SerialPort" );
        // Keeps only the device name, e.g. "/dev/ttyS0" becomes "ttyS0", giving "LCK..ttyS0".
        if ( theSerialComParams.contains( "/" ) )
        {
            theSerialComParams = theSerialComParams.substring(
                theSerialComParams.lastIndexOf( "/" ) + 1 );
        }
        File lockfile = new File( lockdir, 
            "LCK.." + theSerialComParams );
        // Deletion happens only when the JVM exits normally, so the lock stays while monitoring
        // runs.
        lockfile.deleteOnExit();
	}	
}
