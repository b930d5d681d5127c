import gnu.io.CommPortIdentifier;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The devices the installer looks for. The serial ports are the machine's own (gnu.io, as the
 * agent's UPS link lists them). Finding a UPS on a port is the UPS link's work and a device
 * that is not here: this is a plain stand-in that finds none, unless the setting
 * -DpicardUps=TYPE,SERIAL,PORT names one.
 */
class PicardDeviceManager
{
    static Object findDevice(String aDeviceType)
    {
        String ups = System.getProperty("picardUps");
        // Only a UPS can be found, and only when picardUps is set and not empty. Everything else
        // gives null.
        if (!"UPS".equals(aDeviceType) || ups == null || ups.length() == 0)
            return null;
        // The limit of 3 keeps any further commas in the port. "T,S,P" gives type T, serial S and
        // port P; "T" alone gives a null serial and port.
        String[] fields = ups.split(",", 3);
        return new PicardUPS(fields[0], fields.length > 1 ? fields[1] : null, fields.length > 2 ? fields[2] : null);
    }

    static Vector getSerialPorts()
    {
        Vector ports = new Vector();
        try
        {
            Enumeration e = CommPortIdentifier.getPortIdentifiers();
            while (e.hasMoreElements())
            {
                CommPortIdentifier port = (CommPortIdentifier) e.nextElement();
                if (port.getPortType() == CommPortIdentifier.PORT_SERIAL)
                    ports.add(port.getName());
            }
        }
        catch (Throwable t)
        {
            // Throwable is caught because a missing gnu.io native library fails with an Error, not
            // an Exception. The list is then empty.
            PicardInstallLogger.debug("Unable to list the serial ports: " + t);
        }
        return ports;
    }
}
