/*
 * Builds a read-only list of dependent device addresses from the comma-separated config item "CL"
 * in the data store. getValue splits the text on commas and hands each entry to get_inet_address,
 * which either decodes an 8-character hex form or resolves the entry with InetAddress.getByName.
 * Entries that cannot be turned into an address are silently dropped, so the returned Vector may
 * be empty. Any failure while reading or parsing surfaces as a CommunicationException; writes are
 * always rejected.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.dependentdevices;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.IpAddressFormatter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListOfDependentDevices extends AbstractDataObject {

  private static final Logger logger = LogManager.getLogger(ListOfDependentDevices.class);

  /**
   * Single-character separator; the index arithmetic in getValue relies on its length being one.
   */
  private static final String kDeviceSeparator = ",";

  public ListOfDependentDevices(DataStore theDataStore) {
    super(theDataStore);
  }

  // An 8 character entry is a hex-encoded IPv4 address; longer ones are resolved as given.
  private InetAddress get_inet_address(String str) {
      InetAddress ia = null;
      String ip = "";

      // Four hex pairs become four octets, e.g. "0A000001" gives 10, 0, 0, 1 and the text
      // 10.0.0.1. A non-hex pair makes Integer.valueOf throw NumberFormatException, which is not
      // caught here and reaches getValue.
      if (str.length()==8) {
          String hex1 = str.substring(0,2);
          String hex2 = str.substring(2,4);
          String hex3 = str.substring(4,6);
          String hex4 = str.substring(6,8);

          int octet1 = Integer.valueOf(hex1, 16);
          int octet2 = Integer.valueOf(hex2, 16);
          int octet3 = Integer.valueOf(hex3, 16);
          int octet4 = Integer.valueOf(hex4, 16);

          ip = octet1 + "." + octet2 + "." + octet3 + "." + octet4;

          try {
              ia = InetAddress.getByName(ip);
          } catch (UnknownHostException e) {
              // unresolvable entries yield null
          }
      } else if (str.length() > 2) {
          ip = str.toString();
          
          try {
              ia = InetAddress.getByName(ip);
          } catch (UnknownHostException e) {
              // unresolvable entries yield null
          }
      }
      return ia;
  }

  @Override
  public Object getValue() throws CommunicationException {
      // Raw Vector holding InetAddress elements in the order they appear in the config text.
      Vector v = new Vector();

      if (getDataStore() != null) {
          String resp = null;

          try {
              resp = getDataStore().readConfigItem("CL");

              if (resp != null) {
                  try
                  {
                      int curPos=0, idx=0, idx1=0;

                      // idx is one past each comma, and 0 once no comma remains, which ends the
                      // loop. For "a,b,c": idx 2 gives entry "a" and idx1 2; idx 4 gives "b" and
                      // idx1 4; then indexOf returns -1 and the loop stops, leaving "c" for the
                      // tail step.
                      for (idx = resp.indexOf(kDeviceSeparator) + 1; idx > 0; idx = resp.indexOf(kDeviceSeparator, idx) + 1) {
                          curPos = idx;

                          InetAddress tmpInetAddr; 
                          // Empty entries, such as between two adjacent commas, give an empty
                          // substring and therefore a null address.
                          tmpInetAddr = get_inet_address(resp.substring(idx1, idx-1));

                          if (tmpInetAddr != null) {
                              v.addElement(tmpInetAddr);
                          }

                          idx1 = curPos;
                      }

                      InetAddress tmpInetAddr;
                      // The text after the last comma, or the whole string when there is no comma,
                      // is handled here.
                      tmpInetAddr = get_inet_address(resp.substring(idx1, resp.length()));

                      if (tmpInetAddr != null) {
                              v.addElement(tmpInetAddr);
                      }
                  }
                  catch( NumberFormatException e )
                  {
                      logger.warn(e);
                      // This throw is inside the outer try, so the outer catch rethrows it as code
                      // 3; the same happens to the null-response throw below.
                      throw new CommunicationException(1);
                  }
              } else {
                  throw new CommunicationException(1);
              }
          } catch (Exception e) {
              logger.warn(e);
              throw new CommunicationException(3);
          }
      } else {
          throw new CommunicationException(1);
      }
      return v;
  }

  @Override
  public void setValue(Object value, SetResult theResult) throws InvalidValueException,
      CommunicationException {
        // The list is read-only; every write is refused with code 3.
        theResult.setSuccessful(false);
        throw new InvalidValueException(3);
      }

  @Override
  public IAvailability getAvailability() {
    return Availability.AVAILABLE;
  }

  @Override
  public IAllowedValues getAllowedValues() {
    return null;
  }

  @Override
  public IFormatter getFormatter() {
    return new IpAddressFormatter();
  }
}
