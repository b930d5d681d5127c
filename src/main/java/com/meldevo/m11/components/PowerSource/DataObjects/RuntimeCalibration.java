package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class is designed to perform the calibration requests of the
 * UPS.
 */
public class RuntimeCalibration extends BaseDataObject implements
    IDataObject
{
    private static final ObjectId kPerformId = PerformCalibration.kOid;

    private static final ObjectId kCancelId = CancelCalibration.kOid;
    
    private static final ObjectId kStatusRegId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

    private static final String kUPSLinkCommand = "";

    private static final String kExpectedResponse = "";
    
    private static final String kDataObjectName = "RuntimeCalibration";
    
    private static final int kCalibrationMask = 0x1;

    private IDeviceTranslator theDeviceTranslator = null;

    private IStateMonitor theStateMonitor;

	private IPowerSourceDataSource theDataSource;
    
    /**
     * Constructor.
     * 
     * @param theStateMonitor the state machine aggregation object
     * @param theDeviceTranslator the object that is used to translate commands
     * to send to the device
     * @param theDataSource the parent powerSource data source
     */
    public RuntimeCalibration(IStateMonitor theStateMonitor,
			IDeviceTranslator theDeviceTranslator,
			IPowerSourceDataSource theDataSource)
    {
        super();
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        this.theDataSource = theDataSource;
        setDataObjectName(kDataObjectName);
        // add our supported OIDs
        this.addSupportedOid(PerformCalibration.kOid);
        this.addSupportedOid(CancelCalibration.kOid);
    }

    /**
     * Starts or cancels a calibration sequence.
     * 
     * @param id the OID of the desired object
     * @param data is the data to be written to the data object
     * @param result is the object used to communicate back with data manager
     * @exception InvalidObjectIdException if the input OID is not supported
     * @exception InvalidValueException if a calibration is already running on
     * perform, or not running on cancel
     */
    public void setData(ObjectId id, Object data, SetResult result)
                throws InvalidObjectIdException, CommunicationException, 
                                InvalidValueException
    {
        if (id != null && (id.equals(kPerformId) || id.equals(kCancelId)))
        {
            String response = null;
            
        	try {
				theDeviceTranslator.lockDevice();
			} catch (Exception e) {
				result.setSuccessful(false);
				throw new CommunicationException(e);
			}

            // get the current status
            try {
                GetResult getResult = theDataSource.getNonCached(kStatusRegId);
                if (getResult != null && ! getResult.hasError()) {
                    Integer statusReg = (Integer) getResult.getValue();
                    // don't start a new calibration already started or if
                    // an attempt to cancel when already stopped
                    if (id.equals(kPerformId)
                        && isCalibrating(statusReg))
                    {
                        if (OEMDebug.OEM) OEMDebug.log("already performing calibration");
                        throw new InvalidValueException("already performing calibration");
                    }
                    else if (id.equals(kCancelId) && !isCalibrating(statusReg))
                    {
                        if (OEMDebug.OEM) OEMDebug.log("not currently in calibration");
                        throw new InvalidValueException("not currently in calibration");
                    }
                    else if (id.equals(kCancelId))
                    {
                        // let the state machine know about the cancel
                        if (OEMDebug.OEM) OEMDebug.log("cancel");
						theStateMonitor.dataChangeNotify(id, null);
                    }

                    response = ControlDataObject.controlObjectSet(theDeviceTranslator, kUPSLinkCommand);
                    response = cleanResponse(response);
                    if (OEMDebug.OEM) OEMDebug.log(response);
                }
            }
            finally {
                theDeviceTranslator.unlockDevice();
                
                boolean valid = validateResponse(response);
                result.setSuccessful(valid);
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }

    private boolean isCalibrating(Integer statusReg) {
    	return ((statusReg != null) && ((statusReg.intValue() & kCalibrationMask) != 0));
	}

	private boolean validateResponse(String response)
    {
        boolean result = false;

        if ((response != null) && (response.equals(kExpectedResponse)))
        {
            result = true;
        }
        else if (OEMDebug.OEM) OEMDebug.log(kDataObjectName +
            " unknown response " + response);

        return (result);
    }

}
