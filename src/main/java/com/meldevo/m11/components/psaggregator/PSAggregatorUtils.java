/*
 * Resolves the address of one power source as a string. It reads the source's IpAddress OID
 * through the rule manager's dataBusGet and passes the result to HostNameLookUpTable. Any
 * exception along the way, including a failed cast, returns null.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.net.InetAddress;

public class PSAggregatorUtils {
    /**
     * The index selects which power source's address is read from the data bus.
     */
    public static String getAddress(int index, EventAggregatorRuleManager manager) {
        String ipAddressStr = null;

        try {
            InetAddress ip4Address = (InetAddress) manager.dataBusGet(index, TCPIPCommunication.IpAddress.getObjectId());
            ipAddressStr =  HostNameLookUpTable.getInstance().lookUp(ip4Address);

        } catch (Exception e) {
            ipAddressStr = null;
        }

        return ipAddressStr;
    }

    public static String getAddress( AggregatorState state, EventAggregatorRuleManager manager ) {
        String ipAddressStr = null;

        //  Let's get the DMG that is on battery and find a DMG that is on battery
        boolean []onBatteryArray = state.getOnBattery();
        int onBatteryIdx = 0;
        // Stops at the first power source whose onBattery flag is true; if none is set,
        // onBatteryIdx ends equal to the array length, and that value is passed to dataBusGet.
        for(onBatteryIdx = 0; onBatteryIdx < onBatteryArray.length; onBatteryIdx++)
        {
            if(onBatteryArray[onBatteryIdx] == true)
            {
                break;
            }
        }

        try {
            InetAddress ip4Address = (InetAddress) manager.dataBusGet(onBatteryIdx, TCPIPCommunication.IpAddress.getObjectId());
            ipAddressStr =  HostNameLookUpTable.getInstance().lookUp(ip4Address);

        } catch (Exception e) {
          ipAddressStr = null;
        }

        return ipAddressStr;
    }
}
