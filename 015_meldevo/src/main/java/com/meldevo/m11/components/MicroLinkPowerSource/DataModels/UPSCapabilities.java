package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.debug.M11Debug;

/**
 * UPSCapabilities.java
 * This class holds the capabilities of the UPS in the System.
 * The capabilities are provided as a bunch of flags.
 * 
 */
public class UPSCapabilities implements IUPSCapabilities
{
    private IMicroLinkSlave        theMicroLinkSlave         = null;

    /**
     * UPSCapabilities()
     */
    public UPSCapabilities( IMicroLinkSlave inMicroLinkSlave )
    {
        theMicroLinkSlave = inMicroLinkSlave;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean isBypassSupported() {
        // isBitPresentInBF returns false when there is no slave, when the descriptor is not a bit
        // field, or when the read fails. Every capability therefore reads as unsupported whenever
        // it cannot be confirmed.
        return isBitPresentInBF( "2:4.A", 0x08 );
    }

    /**
     * returns true if failure bypass is supported. The relevant information will come from the bit field
     * attribute '2:4.A'
     * 
     * @return true if failure bypass is supported
     */
    public synchronized boolean isFailureBypassSupported() {
        // The mask is 0x08000, which is 0x8000, bit 15 of the same field.
        return isBitPresentInBF( "2:4.A", 0x08000 );
    }

    /** returns true if green mode is supported, taken from the bit field attribute '2:4.A' */
    public synchronized boolean isGreenModeSupported() {
        return isBitPresentInBF( "2:4.A", 0x2000 );
    }

    /** returns true if site wiring fault is supported, taken from the bit field attribute '2:4.38' */
    public synchronized boolean isSiteWiringFaultSupported() {
        return isBitPresentInBF( "2:4.38", 0x01 );
    }

    /** returns true if the external battery pack usage '2:4.5.1F' is present */
    public synchronized boolean isSetNumOfBatteryPacksSupported() {
        // Support here means only that the usage descriptor exists. Its value is never read. A
        // communication failure reports no support.
        boolean ret = false;
        if ( theMicroLinkSlave == null ) {
            return ret;
        }

        try {
            IUsageDescriptor extbatAttr = theMicroLinkSlave.getUsageDescriptor( "2:4.5.1F" );
            if ( extbatAttr != null ) {
                // all is good. Capability exists at the M11 end.
                if ( M11Debug.Development )
                    M11Debug.log( "isSetNumOfBatteryPacksSupported() - External battery pack usage is present" );
                ret = true;
            }
            else {
                // all is good. Capability DOES NOT exist at the M11 end.
                if ( M11Debug.Development )
                    M11Debug.log( "isSetNumOfBatteryPacksSupported() - External battery pack usage is NOT present" );
            }

        }
        catch ( CommunicationException e ) {
            // the retrieval of the descriptor failed. Assert the worst.
            M11Debug.log( "isSetNumOfBatteryPacksSupported() - failed to retrieve External battery pack usage descriptor" );
        }

        return ret;

    }

    // note: This method assumes that the field name is a bit field, and that it needs to support
    // only one bit as its input.
    private boolean isBitPresentInBF( String inBFName, int inBitVal ) {
        boolean ret = false;
        if ( theMicroLinkSlave == null ) {
            return ret;
        }

        try {
            IUsageDescriptor attr = theMicroLinkSlave.getUsageDescriptor( inBFName );
            if ( attr instanceof IBitFieldDescriptor ) {
                long mask = ( (IBitFieldDescriptor) attr ).getMask();
                // Every bit in inBitVal must be set in the mask. The int is widened to long, so a
                // negative inBitVal would also require the upper mask bits.
                ret = ( mask & inBitVal ) == inBitVal;
                if ( M11Debug.Development )
                    M11Debug.log( String.format( "isBitPresentInBF(BF: %s, bitvalue: %d) - mask reoprted is: %d result = %b", inBFName,
                            inBitVal, mask, ret ) );
            }
            else
                M11Debug.log( String.format( "isBitPresentInBF(%s) - could not retrieve the BF descriptor", inBFName ) );
        }
        catch ( CommunicationException e ) {
            // the retrieval of the descriptor failed. Assert the worst.
            M11Debug.log( String.format( "isBitPresentInBF(%s) - could not retrieve the BF descriptor", inBFName ) );
        }

        return ret;
    }

}
