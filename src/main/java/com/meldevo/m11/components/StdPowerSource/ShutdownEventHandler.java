/*
 * Reacts to shutdown events by deciding whether, and with what delay, the power source should be
 * told to turn off, using the data source exposed by the DataConsumerAdapter. The constructor
 * records this host's network addresses. Each event then reads the turn-off flag from
 * PowerSourceComponent and the pending state and delays from the data source. It writes a delay
 * only when isServerRegistered finds one of those addresses in the power source's device list.
 * Reads that fail or stay unready fall back to defaults instead of aborting, and
 * executeShutdownOnBattery, used by the subclass, requests an on-battery turn-off instead of the
 * normal one.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceShutdownDelay;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffOnBattery;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffTime;
import com.meldevo.m11.ds.services.shutdownGroup.TotalShutdownDelay;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

public class ShutdownEventHandler implements IEventHandler
{
    /**
     * Fallback total shutdown time, used whenever TotalShutdownDelay cannot be read; after the
     * rounding in processShutdownStartingEvent it becomes a delay of 1.
     */
    private static final int kDefaultShutdownTime = 60;

    /**
     * Used when the component is absent or its flag is not a Boolean, so by default the power
     * source is turned off.
     */
    private static final boolean kDefaultTurnOffPowerSourceFlag = true;

    /**
     * Sleep in milliseconds between polls of a data source result that is not yet ready.
     */
    private static final int kRequestTimeout = 1000;

    /**
     * Number of extra polls before an unready result is treated as unavailable, so each read waits
     * at most about three seconds.
     */
    private static final int kRequestRetryCount = 3;

    /**
     * Only this exact IPv4 loopback string is left out of the address list.
     */
    private static final String kLoopbackAddress = "127.0.0.1";

    private ObjectId theTriggerObjectId;

    private PowerSourceComponent thePowerSourceComponent;

    private DataConsumerAdapter theDataConsumerAdapter;

    /**
     * String host addresses of this machine, filled once by the constructor and compared by
     * isServerRegistered against the device list; set to null if enumerating the interfaces
     * throws.
     */
    private Vector theLocalServerAddress;

    ShutdownEventHandler(PowerSourceComponent thePowerSourceComponent,
                         DataConsumerAdapter theDataConsumerAdapter)
    {
        theLocalServerAddress = new Vector();

        this.thePowerSourceComponent = thePowerSourceComponent;
        this.theDataConsumerAdapter = theDataConsumerAdapter;
        // The subclass keeps its own field and getter, so this value is what the base class alone
        // reports.
        theTriggerObjectId = ShutdownStarting.kOid;

        try
        {
            Enumeration allNets = NetworkInterface.getNetworkInterfaces();

            while (allNets.hasMoreElements())
            {
                NetworkInterface netint = (NetworkInterface) allNets.nextElement();

                Enumeration addresses = netint.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress currentAddress = (InetAddress) addresses
                        .nextElement();
                    String currentHostAddress = currentAddress.getHostAddress();
                    // The contains check keeps an address seen on several interfaces from being
                    // stored twice.
                    if (!theLocalServerAddress.contains(currentHostAddress)
                        && !currentHostAddress.equals(kLoopbackAddress))
                    {
                        String ip = currentAddress.getHostAddress();
                        theLocalServerAddress.add(ip);
                    }
                }
            }
        }
        catch (Exception e)
        {
            M11Debug.log("ShutdownEventHandler exception :" + e);
            // With a null list, later registration checks throw inside their own catch and report
            // false.
            theLocalServerAddress = null;
        }
    }

    public void execute()
    {
        DEBUG.Trace("Shutdown starting event received");
        // false selects the normal turn-off rather than the on-battery one.
        processShutdownStartingEvent(false);
    }

    protected void executeShutdownOnBattery()
    {
        M11Debug.log("executeShutdownOnBattery entered");
        // Called by ShutdownOnBatteryEventHandler; true makes a new turn-off use
        // PowerSourceTurnOffOnBattery and keeps a pending turn-off's delay from being raised.
        processShutdownStartingEvent(true);
    }

    /**
     * processShutdownStartingEvent
     * 
     * @param onlyOnBattery
     */
    private void processShutdownStartingEvent(boolean onlyOnBattery)
    {
        DEBUG.Trace("Entering ShutdownEventhandler.processShutdownStartingEvent");

        // Both values are read before branching; if the flag is false nothing else is read or
        // written.
        boolean powerSourceTurnedOffOnShutdown = isPowerSourceTurnedOffOnShutdown();
        boolean turnOffPending = isTurnOffPending();

        if (powerSourceTurnedOffOnShutdown)
        {
            DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent turn off power source");

            Integer totalShutdownTime = getTotalShutdownTime();

            Integer remainingTurnOffDelayTime = getRemainingTurnOffDelayTime();

            // Divides by 60 and rounds up: a total of 60 gives 1, 61 gives 2 and 120 gives 2. A
            // total of 0 also gives 1, because integer division truncates -1/60 to 0.
            Integer requiredDelay = new Integer(
                                                (totalShutdownTime.intValue() - 1)
                                                    / 60 + 1);

            if (turnOffPending)
            {
                DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent power source already turning off");

                // A pending turn-off is only pushed later, never earlier. With a remaining delay
                // of 3 and a required delay of 2 nothing is written, while an unreadable (null)
                // remaining delay always leads to the write.
                if (remainingTurnOffDelayTime == null
                    || requiredDelay.intValue() > remainingTurnOffDelayTime
                        .intValue())
                {
                    if (this.isServerRegistered())
                    {
                        DEBUG.Trace("Increasing the adapter's shutdown delay to "
                                    + requiredDelay);

                        try
                        {
                            IDataSource m_pSource = theDataConsumerAdapter
                                .getDataSource();
                            // On-battery events take the else branch here, so they leave a pending
                            // turn-off's delay as it is.
                            if (m_pSource != null && !onlyOnBattery)
                            {
                                m_pSource.set(PowerSourceShutdownDelay.kOid,
                                              requiredDelay.toString());
                            }
                            else
                            {
                                M11Debug.log("Could not set RequiredShutdownDelay");
                            }
                        }
                        catch (Exception e)
                        {
                            DEBUG.Log("Could not set RequiredShutdownDelay");
                        }
                    }
                    else
                    {
                        M11Debug.log("Not registered server 1");
                    }
                }
            }
            else
            {
                DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent turning off power source");

                // With no turn-off pending, a new one is started, again only when this host
                // appears among the power source's devices.
                if (this.isServerRegistered())
                {
                    DEBUG.Trace("Signalling the adapter to turn off in  "
                                + requiredDelay);
                    try
                    {
                        IDataSource m_pSource = theDataConsumerAdapter
                            .getDataSource();

                        if (m_pSource != null)
                        {
                            // Both branches send the same rounded delay; only the object written
                            // differs.
                            if (onlyOnBattery)
                            {
                                M11Debug.log("ShutdownEventhandler OnlyOnBattery = true");

                                m_pSource.set(PowerSourceTurnOffOnBattery.kOid,
                                              requiredDelay.toString());
                            }
                            else
                            {
                                M11Debug.log("ShutdownEventhandler OnlyOnBattery = false");

                                m_pSource.set(PowerSourceTurnOffTime.kOid,
                                              requiredDelay.toString());
                            }
                        }
                        else
                        {
                            DEBUG.Log("Could not set shutdown adapter");
                        }
                    }
                    catch (Exception e)
                    {
                        DEBUG.Log("Could not set shutdown adapter");
                    }
                }
                else
                {
                    M11Debug.log("Not registered server 2");
                }
            }
        }

        DEBUG.Trace("Leaving ShutdownEventhandler.processShutdownStartingEvent");
    }

    /**
     * Returns true when any address in the power source's ListOfDevices equals one of this host's
     * addresses collected by the constructor. Any exception, including one from a null address
     * list, gives false.
     */
    public boolean isServerRegistered()
    {
        boolean bFound = false;

        try
        {
            IDataSource m_pSource = theDataConsumerAdapter.getDataSource();
            if (m_pSource != null)
            {
                /*
                 * Get the IP addresses of devices that are connected as slaves
                 * to local UPS
                 */
                Enumeration k = ((Vector) (m_pSource.get(ListOfDevices.kOid)
                    .getValue()))
                    .elements();
                int nFetchRetries = 0;
                // An empty list is taken as data not yet delivered, so it is re-read every two
                // seconds. After the eleventh re-read (about 22 seconds) the loop gives up, and an
                // empty list leaves bFound false.
                while (!k.hasMoreElements())
                {
                    /* Has the data been provided yet? */
                    Thread.sleep(2000);
                    k = ((Vector) (m_pSource.get(ListOfDevices.kOid).getValue()))
                        .elements();

                    nFetchRetries++;
                    if (nFetchRetries > 10)
                    {
                        M11Debug.log("Could not find ListOfDevices ");
                        break;
                    }
                }
                while (k.hasMoreElements())
                {
                    InetAddress addr = (InetAddress) k.nextElement();
                    Enumeration St = theLocalServerAddress.elements();
                    // The scan does not stop at the first match; bFound only ever changes from
                    // false to true.
                    while (St.hasMoreElements())
                    {
                        String tmpstr = (String) St.nextElement();
                        if (tmpstr.equals(addr.getHostAddress()))
                            bFound = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            M11Debug.log("No server IP in adapters table. " + e);
            bFound = false;
        }
        return bFound;
    }

    /**
     * Polls TotalShutdownDelay up to kRequestRetryCount times. It falls back to
     * kDefaultShutdownTime when there is no data source, the result is not ready in time, or the
     * read throws one of the two caught exceptions.
     */
    private Integer getTotalShutdownTime()
    {
        GetResult result = null;
        Integer totalShutdownTime;

        try
        {
            IDataSource m_pSource = theDataConsumerAdapter.getDataSource();
            if (m_pSource != null)
            {
                result = m_pSource.get(TotalShutdownDelay.kOid);

                // An interrupted sleep is ignored and still counts as one of the retries.
                for (int i = 0; !result.isReady() && i < kRequestRetryCount; i++)
                {
                    try
                    {
                        Thread.sleep(kRequestTimeout);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                if (result.isReady() && !result.hasError())
                {
                    // An error result falls back to the default, as in getRemainingTurnOffDelayTime.
                    totalShutdownTime = (Integer) result.getValue();
                }
                else
                {
                    totalShutdownTime = new Integer(kDefaultShutdownTime);
                }
            }
            else
            {
                totalShutdownTime = new Integer(kDefaultShutdownTime);
            }
        }
        catch (InvalidObjectIdException e)
        {
            totalShutdownTime = new Integer(kDefaultShutdownTime);
        }
        catch (CommunicationException e)
        {
            totalShutdownTime = new Integer(kDefaultShutdownTime);
        }

        return totalShutdownTime;
    }

    /**
     * Reads the current PowerSourceTurnOffTime with the same polling as getTotalShutdownTime but
     * returns null instead of a default, which processShutdownStartingEvent treats as permission
     * to set the required delay.
     */
    private Integer getRemainingTurnOffDelayTime()
    {
        GetResult result = null;
        Integer remainingTurnOffDelayTime;

        try
        {
            IDataSource m_pSource = theDataConsumerAdapter.getDataSource();
            if (m_pSource != null)
            {
                result = m_pSource.get(PowerSourceTurnOffTime.kOid);

                for (int i = 0; !result.isReady() && i < kRequestRetryCount; i++)
                {
                    try
                    {
                        Thread.sleep(kRequestTimeout);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                if (result.isReady() && !result.hasError())
                {
                    remainingTurnOffDelayTime = (Integer) result.getValue();
                }
                else
                {
                    remainingTurnOffDelayTime = null;
                }
            }
            else
            {
                remainingTurnOffDelayTime = null;
            }
        }
        catch (InvalidObjectIdException e)
        {
            remainingTurnOffDelayTime = null;
        }
        catch (CommunicationException e)
        {
            remainingTurnOffDelayTime = null;
        }

        return remainingTurnOffDelayTime;
    }

    /**
     * Reads the component's turn-off flag; a missing component or a null or non-Boolean flag gives
     * kDefaultTurnOffPowerSourceFlag, which is true.
     */
    private boolean isPowerSourceTurnedOffOnShutdown()
    {
        boolean execTurnOffUps;
        if (thePowerSourceComponent != null)
        {
            Object obj = thePowerSourceComponent.getTurnOffUpsFlag();
            if (obj != null && obj instanceof Boolean)
            {
                Boolean boolObj = (Boolean) obj;
                execTurnOffUps = boolObj.booleanValue();
            }
            else
            {
                execTurnOffUps = kDefaultTurnOffPowerSourceFlag;
            }
        }
        else
        {
            execTurnOffUps = kDefaultTurnOffPowerSourceFlag;
        }
        return execTurnOffUps;
    }

    /**
     * Reads PowerSourceTurnOffPending with the same polling. Every failure path gives false, so an
     * unreadable state leads processShutdownStartingEvent to start a new turn-off rather than
     * adjust a pending one.
     */
    private boolean isTurnOffPending()
    {
        GetResult result = null;
        Boolean boolObj;
        boolean isTurnOffPending;

        try
        {
            IDataSource m_pSource = theDataConsumerAdapter.getDataSource();

            if (m_pSource != null)
            {
                result = m_pSource.get(PowerSourceTurnOffPending.kOid);

                for (int i = 0; !result.isReady() && i < kRequestRetryCount; i++)
                {
                    try
                    {
                        Thread.sleep(kRequestTimeout);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                if (result.isReady() && !result.hasError())
                {
                    boolObj = (Boolean) result.getValue();
                }
                else
                {
                    boolObj = Boolean.FALSE;
                }

                isTurnOffPending = boolObj.booleanValue();
            }
            else
            {
                isTurnOffPending = false;
            }
        }
        catch (InvalidObjectIdException e)
        {
            isTurnOffPending = false;
        }
        catch (CommunicationException e)
        {
            isTurnOffPending = false;
        }

        return isTurnOffPending;
    }

    /**
     * Identifies the event this handler responds to, ShutdownStarting.
     */
    public ObjectId getTriggerObjectId()
    {
        return theTriggerObjectId;
    }
}
