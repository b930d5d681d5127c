/*
 * Builds a list of InetAddress objects from the configuration item "CL", a comma-separated string
 * of 8-digit hex values read from the DataStore given to the constructor. getValue cuts the string
 * at each comma and passes every piece to get_inet_address, keeping only pieces that convert.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IpAddressFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.debug.DEBUG;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class ListOfDependentDevices implements IDataObject {

    private DataStore theDataStore;

    // Separator string between the IP addresses
    private static final String kDeviceSeparator = ",";

    // Converts an 8-digit hex string into a dotted IPv4 address
    private InetAddress get_inet_address(String iadrString)
    {
        InetAddress ipac = null;
        String iadrhex[] = new String[4];
        String iadr;

        // Any other length, including an empty piece, gives null and the piece is skipped; a
        // non-hex pair throws NumberFormatException, which is not caught here and goes back to
        // getValue.
        if (iadrString.length() == 8) {
            iadrhex[0] = iadrString.substring(0, 2);
            iadrhex[1] = iadrString.substring(2, 4);
            iadrhex[2] = iadrString.substring(4, 6);
            iadrhex[3] = iadrString.substring(6, 8);

            iadr = String.valueOf(Integer.valueOf(iadrhex[0],16))+"."+String.valueOf(Integer.valueOf(iadrhex[1],16))+"."+String.valueOf(Integer.valueOf(iadrhex[2],16))+"."+String.valueOf(Integer.valueOf(iadrhex[3],16));

            try {
                ipac = InetAddress.getByName(iadr);
            }
            catch(UnknownHostException e) {
                ipac = null;
            }
        }
        return ipac;
    }
	
    public ListOfDependentDevices(DataStore aDataStore) {
        theDataStore = aDataStore;
    }

    public Object getValue() throws CommunicationException {
        Object              value      = null;
        String              listString = null;
        InetAddress         ipac       = null;
        Vector<InetAddress> devices    = new Vector<InetAddress>();

        if (theDataStore == null) {
            throw new CommunicationException(1);
        }
        
        // Any exception here, including the CommunicationException(1) thrown for a null list or an
        // unparsable piece, reaches the final catch, so callers get code 3.
        try {
            listString = theDataStore.readConfigItem("CL");
            if (listString == null) {
                throw new CommunicationException(1);
            }
            
            try {
                int sPos = 0;
		// ePos is one past the next comma and 0 when there is none, which ends the loop; for "A,B"
		// the loop takes "A" and the line after the loop takes "B".
		int ePos = listString.indexOf(kDeviceSeparator)+1;
		
		while (ePos > 0) {
                    ipac = get_inet_address(listString.substring(sPos, ePos-1));
                    if (ipac != null) {
                        devices.addElement(ipac);
                    }
                    sPos = ePos;
                    ePos = (listString.indexOf(kDeviceSeparator,ePos) + 1);
		}
		// Takes the text after the last comma, or the whole string when there is no comma; a
		// trailing comma or an empty string leaves an empty piece, so the result can be an empty
		// Vector.
		ipac = get_inet_address(listString.substring(sPos,listString.length()));
                if (ipac != null) {
                    devices.addElement(ipac);
                }
                value = devices;
            }
            catch (NumberFormatException ex) {
                DEBUG.Log("StdPowerSource", ex.toString());
                throw new CommunicationException(1);
            }
        }
        catch (Exception ex) {
            DEBUG.Log("StdPowerSource", ex.toString());
            throw new CommunicationException(3);
        }
        
        return value;
    }

    public void setValue(Object value, SetResult theSetResult) throws InvalidValueException,CommunicationException {
        theSetResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    public IAvailability getAvailability() {
        return new Availability(true);
    }

    public IAllowedValues getAllowedValues() {
        return null;
    }
    
    public IFormatter getFormatter() {
        return new IpAddressFormatter();
    }
}
