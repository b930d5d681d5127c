/*
 * Drives outlet actions on Lynx devices by writing three countdown usages under the device's
 * OutputSystem collection, rather than a command word. The constructor resolves the three FQUNs
 * once and loads the turn on, turn off and stay off settings through the inherited readData, along
 * with a one-time stay off override. Shutdown, turn off and reboot reload those settings and use
 * the delay flags to pick either the configured countdown or a fixed no-delay value. They write
 * turn on and stay off before turn off, while cancel writes only the turn off countdown.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import org.apache.log4j.Logger;

public class LynxAdapter extends Adapter {

    private static Logger logger = Logger.getLogger(LynxAdapter.class);
    /**
     * True here because the countdown values carry the delays, unlike CadillacAdapter.
     */
    private static final boolean kWritesDelaysWithCommand = true;
    //The turn off countdown used when no off delay is requested
    private static final int kNoTurnOff = 0x1;
    //The turn on countdown used when no on delay is requested
    private static final int kNoTurnOn = 0x0;
    private static final int kNoReturn = 0xFFFFFFFF;
    /**
     * 0xFFFFFFFF is -1 as an int, the same value turnOff writes to the stay off countdown.
     */
    private static final int kCancellationValue = 0xFFFFFFFF;
    //Configurable FQUNs
    private String theTurnOffCountdownFQUN;
    private String theStayOffCountdownFQUN;
    private String theTurnOnCountdownFQUN;
    //Used to store Configuration
    private int turnOffCountdownSetting = 30;
    private int turnOnCountdownSetting = 0;
    private int stayOffCountdownSetting = 8;
    /**
     * Override read from the StayOffCountdown key; reboot uses it only when it is above 0.
     */
    private int stayOffCountdown = 0;

    /**
     * When the OutputSystem FQUN cannot be resolved, this throws the slave library's
     * CommunicationException, not the m11 one the command methods declare. ShutdownModule catches
     * it and keeps its previous adapter.
     */
    public LynxAdapter(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentID)
        throws CommunicationException {
        super(theMicroLinkSlave, thePermanentStorage, theComponentID);
        enumerateUsages();
        updateCountdownsFromConfig();
    }

    public boolean writesDelaysWithCommand() {
        return kWritesDelaysWithCommand;
    }

    public void shutdown(boolean useOffDelay, boolean useOnDelay, int theOutletsMask)
        throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException {

        if (logger.isDebugEnabled()) {
            logger.debug("New Shutdown Command Issued!");
        }

        // Settings are reloaded on every command, so configuration changes take effect without
        // rebuilding the adapter.
        updateCountdownsFromConfig();
        int turnOffCountdown;
        // With the defaults, useOffDelay false and useOnDelay true, this shutdown writes turn on
        // 0, stay off 8, then turn off 1.
        if (useOffDelay) {
            turnOffCountdown = turnOffCountdownSetting;
        } else {
            turnOffCountdown = kNoTurnOff;
        }
        int turnOnCountdown;
        if (useOnDelay) {
            turnOnCountdown = turnOnCountdownSetting;
        } else {
            turnOnCountdown = kNoTurnOn;
        }

        // None of these writes uses theOutletsMask. A failed write stops the sequence, so the
        // countdowns after it are not written.
        try {
            writeAndRetry(theTurnOnCountdownFQUN, turnOnCountdown);
            writeAndRetry(theStayOffCountdownFQUN, stayOffCountdownSetting);
            //Delays are written before the turn off countdown
            writeAndRetry(theTurnOffCountdownFQUN, turnOffCountdown);
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) {
            throw new MicroLinkWriteException(e);
        }

    }

    public void turnOff(boolean useOffDelay, int theOutletsMask)
        throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException {

        if (logger.isDebugEnabled()) {
            logger.debug("New TurnOff Command Issued!");
        }

        updateCountdownsFromConfig();
        int turnOffCountdown;
        if (useOffDelay) {
            turnOffCountdown = turnOffCountdownSetting;
        } else {
            turnOffCountdown = kNoTurnOff;
        }

        try {
            // Unlike shutdown, the turn on and stay off values here are fixed rather than taken
            // from configuration; only the turn off countdown follows useOffDelay.
            writeAndRetry(theTurnOnCountdownFQUN, 0x0);
            writeAndRetry(theStayOffCountdownFQUN, -1);
            writeAndRetry(theTurnOffCountdownFQUN, turnOffCountdown);
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) {
            throw new MicroLinkWriteException(e);
        }

    }

    public void turnOn(boolean useOnDelay, boolean coldBootAllowed, int theOutletsMask)
        throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException {
    }

    /**
     * Outlet Reboot command logic.
     * Writes the turn on, stay off and turn off countdowns. A stored stay off countdown,
     * if greater than zero, replaces the stay off setting for this reboot and is then reset to 0.
     */
    public void reboot(boolean useOffDelay, boolean useOnDelay, boolean coldBootAllowed, int theOutletsMask)
        throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException {

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Reboot Command Issued (isTurnOffDelay=%b, isTurnOnDelay=%b, isColdBootAllowed=%b, outletsBitTotal=%d, )", useOffDelay, useOnDelay, coldBootAllowed, theOutletsMask));
        }

        // coldBootAllowed and theOutletsMask appear only in the debug log above and do not change
        // what is written.
        updateCountdownsFromConfig();
        int turnOffCountdown;
        if (useOffDelay) {
            turnOffCountdown = turnOffCountdownSetting;
        } else {
            turnOffCountdown = kNoTurnOff;
        }
        int turnOnCountdown;
        if (useOnDelay) {
            turnOnCountdown = turnOnCountdownSetting;
        } else {
            turnOnCountdown = kNoTurnOn;
        }
        // A local copy shadows the field, so the override lasts for this reboot only and the field
        // keeps the configured value. With StayOff 8 and StayOffCountdown 120, this reboot writes
        // 120 and the next writes 8, provided the stored key then reads back 0.
        int stayOffCountdownSetting = this.stayOffCountdownSetting;
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("turnOffCountdownSetting=%d, stayOffCountdownSetting=%d, turnOnCountdownSetting=%d", turnOffCountdownSetting, this.stayOffCountdownSetting, turnOnCountdownSetting));
        }
        if (stayOffCountdown > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using stay off countdown timer as it is larger than min.  Will reset to min once used for this reboot");
            }
            stayOffCountdownSetting = stayOffCountdown;
            // The stored key is cleared before the device writes, so a write failure below still
            // consumes the override.
            writeData("StayOffCountdown", 0);
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("writing TOnD FQUN=%s value=%d, SOffD FQUN=%s value=%d, TOffD FQUN=%s value=%d",
                                           theTurnOnCountdownFQUN, turnOnCountdown,
                                           theStayOffCountdownFQUN, stayOffCountdownSetting,
                                           theTurnOffCountdownFQUN, turnOffCountdown));
            }
            writeAndRetry(theTurnOnCountdownFQUN, turnOnCountdown);
            writeAndRetry(theStayOffCountdownFQUN, stayOffCountdownSetting);
            writeAndRetry(theTurnOffCountdownFQUN, turnOffCountdown);
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) {
            logger.error("Problem writing delays to unit");
            throw new MicroLinkWriteException(e);
        }

    }

    public void cancelCommand(int theOutletsMask) throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException {
        try {
            // Only the turn off countdown is written and settings are not reloaded; the turn on
            // and stay off countdowns are left as last written.
            writeAndRetry(theTurnOffCountdownFQUN, kCancellationValue);
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) {
            throw new MicroLinkWriteException(e);
        }
    }

    /**
     * Takes the first FQUN found for OutputSystem and appends a dot and a suffix for each of the
     * turn off, stay off and turn on countdowns. An empty result or any query error becomes
     * CommunicationException, which aborts construction.
     */
    private void enumerateUsages() throws CommunicationException {
        try {
            String outputSystemFqun = theMicroLinkSlave.getFQUN("//collection[@name='OutputSystem']/fqun")[0];
            theTurnOffCountdownFQUN = outputSystemFqun + "." + "2D";
            theStayOffCountdownFQUN = outputSystemFqun + "." + "2E";
            theTurnOnCountdownFQUN = outputSystemFqun + "." + "2F";
        } catch (Exception anError) {
            throw new CommunicationException("There was an error while querying the device for FQUNs.", anError);
        }
    }

    /**
     * Each key is read and applied independently. A null or non-Integer result keeps the field's
     * current value, so a key missing from configuration leaves the default or last value in
     * place.
     */
    private void updateCountdownsFromConfig() {
        Object obj = readData("TurnOn");

        if (obj != null && obj instanceof Integer) {
            turnOnCountdownSetting = (Integer) obj;
        }

        obj = readData("TurnOff");

        if (obj != null && obj instanceof Integer) {
            turnOffCountdownSetting = (Integer) obj;
        }

        obj = readData("StayOff");

        if (obj != null && obj instanceof Integer) {
            stayOffCountdownSetting = (Integer) obj;
        }

        obj = readData("StayOffCountdown");

        if (obj != null && obj instanceof Integer) {
            stayOffCountdown = (Integer) obj;
        }


    }

}
