package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;

import java.util.HashMap;

/**
 * This class is designed to populate and return a HashMap of the USB records for the
 * supported data points.  The HashMap uses ObjectId.toString() as the key and a
 * USBRecord as the value.
 */

public class OIDTableLoader
{
    /**
     * All entries share a null converter.
     */
    private static final Object kNullConverter = null;  // no converter is used for the table entries

    private static final String kUsbUsage_Product = "0x84:0x04:0x84:0xFE";  // product code

    private static final String kUsbUsage_SerialNo = "0x84:0x04:0x84:0xFF";  // serial number

    /**
     * Returns a HashMap of the USB records for the supported data points.  The
     * ObjectId.toString() method is employed as the HashMap key.
     * <p>
     * @return table a HashMap of ObjectId strings to their corresponding USBRecord.
     */
    public static HashMap<String, USBRecord> loadTable()
    {
        HashMap<String, USBRecord> table = new HashMap<String, USBRecord>();

        /* Implementation specific implementation for USB USAGE pages, consisting of:
         * 1. Usage
         * 2. Trim Data - (if any)
         * 3. Validator (if any)
         * 4. Converter to temp structure (if any) - NOT USED YET
         */

        ObjectId theObjectId = null;
        USBRecord theUSBRecord = null;

        // MODEL NAME
        theObjectId = ModelName.kOid;

        // Model name validator uses 1 and 32 as its first two values.
        StringValidator theValidator = new StringValidator(1, 32, 0, null);

        theUSBRecord = new USBRecord(kUsbUsage_Product, 0, theValidator, kNullConverter);
        // Keys are ObjectId.toString(), so lookups must use the same string form, not the
        // ObjectId.
        table.put(theObjectId.toString(), theUSBRecord);

        // SERIAL NUMBER

        theObjectId = SerialNumber.kOid;

        // Serial number validator uses 1, 16 and 8, unlike the model name's 1, 32 and 0.
        theValidator = new StringValidator(1, 16, 8, null);

        theUSBRecord = new USBRecord(kUsbUsage_SerialNo, 0, theValidator, kNullConverter);
        table.put(theObjectId.toString(), theUSBRecord);

        return table;
    }
}
