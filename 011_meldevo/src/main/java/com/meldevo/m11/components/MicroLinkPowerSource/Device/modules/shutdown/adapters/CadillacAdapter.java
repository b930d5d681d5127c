/*
 * Drives outlet actions on non-Lynx devices by writing one bit-field command word to the device's
 * OutletCommand_BF usage. Each public command method passes its command bit and option flags to
 * setOutletCommand_BF. That method resolves the usage's FQUN and bit mask from the slave and adds
 * the delay and cold-boot bits the command permits. It then adds the outlet mask and a port source
 * bit chosen from ProtocolId, masks the result and writes it through the inherited writeAndRetry.
 * A static flag shared by all instances can cause the next non-turn-on command to be dropped.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import org.apache.log4j.Logger;

public class CadillacAdapter extends Adapter {

    private static Logger logger = Logger.getLogger(CadillacAdapter.class);
    /**
     * Command word bits. Each command starts from exactly one of the five action bits (cancel, on,
     * off, shutdown, reboot). The delay and cold-boot bits are options added by
     * setOutletCommand_BF, and getSourceBit chooses between the two source bits.
     */
    private static final int kOutletCommandCancel = 0x0001;
    private static final int kOutletCommandOutputOff = 0x0004;
    private static final int kOutletCommandOutputOn = 0x0002;
    private static final int kOutletCommandOutputShutdown = 0x0008;
    private static final int kOutletCommandOutputReboot = 0x0010;
    private static final int kOutletCommandColdBootAllowed = 0x0020;
    private static final int kOutletCommandUseOnDelay = 0x0040;
    private static final int kOutletCommandUseOffDelay = 0x0080;
    private static final int kOutletCommandSourceUSBPort = 0x1000;
    private static final int kOutletCommandSourceRJ45Port = 0x4000;
    private static final boolean kWritesDelaysWithCommand = false;
    /**
     * Static, so one call to ignoreShutdownCommand affects every CadillacAdapter instance; the
     * first command lacking the OutputOn bit consumes it.
     */
    private static boolean ignoreShutdownCommand = false;

    public CadillacAdapter(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentID) {
        super(theMicroLinkSlave, thePermanentStorage, theComponentID);
    }

    /**
     * Cancel passes no options, but the outlet mask and source bit are still added to its command
     * word.
     */
    public void cancelCommand(int theOutletsMask) throws MicroLinkWriteException, CommunicationException, TimeoutException {
        if (logger.isDebugEnabled()) {
            logger.debug("New Cancel command issued!");
        }
        setOutletCommand_BF(kOutletCommandCancel, false, false, false, theOutletsMask);
    }

    public void reboot(boolean useOffDelay, boolean useOnDelay, boolean coldBootAllowed, int theOutletsMask)
        throws MicroLinkWriteException, CommunicationException, TimeoutException {
        if (logger.isDebugEnabled()) {
            logger.debug("New Reboot command issued!");
        }
        setOutletCommand_BF(kOutletCommandOutputReboot, useOffDelay, useOnDelay, coldBootAllowed, theOutletsMask);
    }

    public void shutdown(boolean useOffDelay, boolean useOnDelay, int theOutletsMask)
        throws MicroLinkWriteException, CommunicationException, TimeoutException {
        if (logger.isDebugEnabled()) {
            logger.debug("New Shutdown command issued!");
        }
        setOutletCommand_BF(kOutletCommandOutputShutdown, useOffDelay, useOnDelay, false, theOutletsMask);
    }

    public void turnOff(boolean useOffDelay, int theOutletsMask)
        throws MicroLinkWriteException, CommunicationException, TimeoutException {
        if (logger.isDebugEnabled()) {
            logger.debug("New Turn off command issued!");
        }
        setOutletCommand_BF(kOutletCommandOutputOff, useOffDelay, false, false, theOutletsMask);
    }

    public void turnOn(boolean useOnDelay, boolean coldBootAllowed, int theOutletsMask)
        throws MicroLinkWriteException, CommunicationException, TimeoutException {
        if (logger.isDebugEnabled()) {
            logger.debug("New Turn On command issued!");
        }
        setOutletCommand_BF(kOutletCommandOutputOn, false, useOnDelay, coldBootAllowed, theOutletsMask);
    }

    private void setOutletCommand_BF(int theOutletCommand,
        boolean useOffDelay,
        boolean useOnDelay,
        boolean coldBootAllowed,
        int theOutletsMask)
        throws CommunicationException, MicroLinkWriteException, TimeoutException {

        /*
         * When told to ignore a shutdown command, skip the next command
         * that is not OutputOn once and clear the flag.
         */
        if (ignoreShutdownCommand) {
            // Every command except turn on is dropped while the flag is set, cancel and reboot
            // included. For example, cancelCommand's 0x0001 lacks bit 0x0002, so nothing is
            // written and the flag clears, whereas a turnOn passes through and leaves the flag
            // set.
            if (!hasBit(theOutletCommand, kOutletCommandOutputOn)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Told to ignore this shutdown command...");
                }
                ignoreShutdownCommand = false;
                // Returning here also skips the device queries below, so a dropped command never
                // contacts the device.
                return;
            }
        }

        String theFqun;
        try {
            // Only the first FQUN returned is used; an empty result or any query failure surfaces
            // as CommunicationException.
            theFqun = theMicroLinkSlave.getFQUN("//collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun")[0];
        } catch (Exception anError) {
            throw new CommunicationException("There was an error querying the device for FQUNs: ", anError);
        }

        int OutletCommandMask;
        try {
            MicroLinkBitFieldDescriptor theDescriptor =
                (MicroLinkBitFieldDescriptor) theMicroLinkSlave.getUsageDescriptor(theFqun);
            // This mask later limits which bits of the command word are written. A descriptor of
            // another type makes the cast fail, and that failure is reported as
            // CommunicationException.
            OutletCommandMask = (int) theDescriptor.getMask();
        } catch (Exception anError) {
            throw new CommunicationException("Could not retrieve the OutletCommand_BF descriptor: ", anError);
        }

        // throw an exception if no command bit has been set
        if (!((theOutletCommand == kOutletCommandOutputOff) ||
            (theOutletCommand == kOutletCommandOutputShutdown) ||
            (theOutletCommand == kOutletCommandOutputReboot) ||
            (theOutletCommand == kOutletCommandOutputOn) ||
            (theOutletCommand == kOutletCommandCancel))) {
            // The check uses equality, so the value must be exactly one action bit with no options
            // added yet. Each public method here passes one of the five constants, so their calls
            // pass.
            throw new CommunicationException("A command bit has not been set!");
        }

        // UseOffDelay is dropped for OutputOn, UseOnDelay for OutputOff, and ColdBootAllowed for
        // OutputOff and OutputShutdown, each with a debug log rather than an error. For example,
        // reboot(true, false, true, mask) builds 0x0010 | 0x0080 | 0x0020 = 0x00B0.
        if (useOffDelay) {
            if (hasBit(theOutletCommand, kOutletCommandOutputOn)) {
                logger.debug("Rejected UseOffDelay as command is OutputOn");
            } else {
                theOutletCommand = theOutletCommand | kOutletCommandUseOffDelay;
            }
        }

        if (useOnDelay) {
            if (hasBit(theOutletCommand, kOutletCommandOutputOff)) {
                logger.debug("Rejected UseOnDelay as command is OutputOff");
            } else {
                theOutletCommand = theOutletCommand | kOutletCommandUseOnDelay;
            }
        }

        if (coldBootAllowed) {
            if (!hasBit(theOutletCommand, kOutletCommandOutputOff) &&
                !hasBit(theOutletCommand, kOutletCommandOutputShutdown)) {
                theOutletCommand = theOutletCommand | kOutletCommandColdBootAllowed;
            } else {
                logger.debug("Rejected ColdBootAllowed as command is OutputOff or OutputShutdown");
            }
        }

        // The parts are combined by addition, which matches a bitwise OR only while the command,
        // outlet mask and source bit share no set bits. With the 0x00B0 reboot, an outlet mask of
        // 0 and the USB source, the sum is 0x10B0.
        int requestedOutletCommand = theOutletCommand + theOutletsMask + getSourceBit();
        // Bits outside the usage mask are cleared rather than rejected: with a mask of 0x00FF,
        // 0x10B0 becomes 0x00B0 and the difference is only logged.
        int actualOutletCommand = requestedOutletCommand & OutletCommandMask;

        if (actualOutletCommand != requestedOutletCommand) {
            logger.info(String.format("The requested outlet cmd (0x%x) conflicts with the usage bitmask (0x%x), applying mask results in: 0x%x", 
                                      requestedOutletCommand, OutletCommandMask, actualOutletCommand));
        }

        logger.info("Writing to outlet command: " + actualOutletCommand);

        try {
            // The slave library's write exception is rewrapped as this component's
            // MicroLinkWriteException.
            writeAndRetry(theFqun, actualOutletCommand);
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) {
            throw new MicroLinkWriteException(e);
        }

    }

    /**
     * ProtocolId 1 selects the RJ45 source bit and 4 selects the USB bit. Any other value, a
     * missing or non-Integer value, or a read failure yields 0, so no source bit is added.
     */
    private int getSourceBit() {
        int sourceBit = 0;

        try {
            int protocolId = (Integer) readData("ProtocolId");
            if (protocolId == 1) {
                sourceBit = kOutletCommandSourceRJ45Port;
            } else if (protocolId == 4) {
                sourceBit = kOutletCommandSourceUSBPort;
            }
        } catch (Exception error) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error while trying to determine the source bit: " + error.getMessage());
            }
        }
        return sourceBit;
    }

    /**
     * True only when every bit of theBit is set in theValue, so a multi-bit argument needs all of
     * its bits present.
     */
    private boolean hasBit(int theValue, int theBit) {
        boolean result = (theValue & theBit) == theBit;
        return result;
    }

    /**
     * Always false for this adapter, which only sets the UseOnDelay and UseOffDelay bits and
     * writes no delay values itself.
     */
    public boolean writesDelaysWithCommand() {
        return kWritesDelaysWithCommand;
    }

    /**
     * Sets the static flag for all instances; passing false cancels a pending skip before a
     * command consumes it.
     */
    public static void ignoreShutdownCommand(boolean ignoreCommand) {
        ignoreShutdownCommand = ignoreCommand;
    }

}
