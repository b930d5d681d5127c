package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

/**
 * Interface for a data translator. Need one object per usage, multiple series per usage 
 * handled by individual translators
 */
public interface IFQUIDDataTranslator 
{
	  /**
	   * Storage namespace that all translators use when reading and writing permanent storage
	   * entries.
	   */
	  public final static ComponentID MICROLINKPOWERSOURCE_COMPONENT_ID = new ComponentID( "MicroLinkPowerSource" );
	    
	    /**
	     * Permanent storage key for "Turn off delay" value for BackUPS.
	     */
	    public static final String BACKUPS_TURN_OFF_DELAY_KEY = "BackUPSTurnOffDelay";
	    /**
	     * BackUPS turn off delay default value.
	     */
	    public static final int BACKUPS_DEFAULT_TOFFD = 120;
	    /**
	     * BackUPS turn off delay minimum value.
	     */
	    public static final int BACKUPS_MIN_TOFFD = 60;
	    /**
	     * BackUPS turn off delay maximum value.
	     */
	    public static final int BACKUPS_MAX_TOFFD = 360;
	    
	    /**
	     * Permanent storage key for "Low runtime warning" value for BackUPS.
	     */
	    public static final String BACKUPS_LOW_RUNTIME_WARNING_KEY = "BackUPSLowRuntimeWarning";
	    /**
	     * BackUPS low runtime warning default value.
	     */
	    public static final int BACKUPS_DEFAULT_LOW_RUNTIME_WARNING = 300;
	    /**
	     * BackUPS low runtime warning minimum value.
	     */
	    public static final int BACKUPS_MIN_LOW_RUNTIME_WARNING = 300;
	    /**
	     * BackUPS low runtime warning maximum value.
	     */
	    public static final int BACKUPS_MAX_LOW_RUNTIME_WARNING = 480;
	    
	    /**
	     * BackUPS low runtime warning maximum value for long runs.
	     */
	    public static final int BACKUPS_MAX_LONG_RUN_LOW_RUNTIME_WARNING = 7200;
	    
    /**
     * Reads the device specific data
     * @param upsLink the USB UPS device to be interrogated for the data
     * @return the data read from the device
     * @throws InvalidValueException if the current value from the UPS is invalid
     * @throws DeviceClosedException if the device has unexpectedly closed
     * @throws UnsupportedUsageException if the Usage is not supported by the USB device
     */
    IMicroLinkDataType readData( IUsbUps upsLink )
        throws InvalidValueException, 
        DeviceClosedException, 
        UnsupportedUsageException;
    
    /**
     * Writes data to the ups, allows a value to be written
     * @param upsLink the USB UPS device to write the translated data to
     * @param data the data to write to the USB UPS device
     * @return true if successful
     */
    boolean writeData(IUsbUps upsLink, char[] data);
    
    /**
     * Called to get range values
     * @param ups the USB device
     * @return array of range values
     */
    Integer[] getRange(IUsbUps ups);
}
