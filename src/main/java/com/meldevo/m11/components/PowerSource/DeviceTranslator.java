package com.meldevo.m11.components.PowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.CableLostException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

public class DeviceTranslator implements IDeviceTranslator {

    private IPermanentStorage thePermanentStorage;

	// Stores the ComponentID of the PowerSource Component.
	private ComponentID theComponentId;

	private final String kWriteDelay = "WriteDelay";

	private final String kReadTimeout = "ResponseTimeout";

	private final String kPortName = "COMPort";

	private final String kOpenTimeout = "OpenTimeout";

	private final String kPlugAndPlay = "PlugAndPlay";

	// Stores the charater code for a Carriage Return(CR)
	private final int kCarriageReturn = 13;

	// Stores the charater code for a Line Feed(LF)
	private final int kLineFeed = 10;

	// Stores the charater code for a Null(NULL)
	private final int kNull = 0;

	// Default read buffer size.
	private final int kDefaultReadBufferSize = 10;

	// Stores the delay to wait after writing each character.
	private Integer theWriteDelay;

	// Stores the time to wait for the cable to respond.
	private Integer theReadTimeout;

	// Stores the time to wait to open the COM port.
	private Integer theOpenTimeout;

	// Determines if the device has been opened.
	private boolean theDeviceIsOpened = false;

	private boolean thePNPCableIsAttached;

	// Stores the port instance.
	private SerialPort thePort;

	// Stores the InputStream for reading.
	private InputStream theInputStream;

	// Stores the OutputStream for writing.
	private OutputStream theOutputStream;

	// Stores the name of the com port.
	private String thePortName;

	/**
	 * Creates the mutex member variable.
	 *
	 * @link aggregation
	 * @shapeType AggregationLink
	 * @clientCardinality 1
	 * @supplierCardinality 1
	 * @supplierRole theLock
	 * @label The lock called theLock
	 */
	private Mutex theLock = new Mutex();

	private Integer theReadBufferSize;

	// Constructors
		/**
		 * Fetches the necessary values from permanent storage and
		 * and initializes the timing member variables, falling back
		 * to defaults where no entry exists.
		 *
		 * @parameter  theConfiguration the DataObjectManager's
		 * configuration.
		 */
	public DeviceTranslator(IConfiguration theConfiguration) {
		// Get the necessary data from permanent storage
		thePermanentStorage = theConfiguration.getPermanentStorage();
		theComponentId = theConfiguration.getComponentId();

		try {
			// Each timing value falls back to its default only when the entry is absent: 50 ms
			// write delay, 4000 ms read and open timeouts.
			theWriteDelay = (Integer) thePermanentStorage.readData(theComponentId, kWriteDelay);
		} catch (StorageEntryException e) {
			theWriteDelay = new Integer(50);
		}
		try {
			theReadTimeout = (Integer) thePermanentStorage.readData(theComponentId, kReadTimeout);
		} catch (StorageEntryException e) {
			theReadTimeout = new Integer(4000);
		}
		try {
			theOpenTimeout = (Integer) thePermanentStorage.readData(theComponentId, kOpenTimeout);
		} catch (StorageEntryException e) {
			theOpenTimeout = new Integer(4000);
		}
		// With no PlugAndPlay entry, or a value of another type, the flag keeps its default of
		// false.
		try {
			thePNPCableIsAttached = ((Boolean) thePermanentStorage.readData(theComponentId, kPlugAndPlay)).booleanValue();
		} catch (Exception e) {
		}
	}

	// Instance Methods

		/**
		 * Locks the device for the exclusive read and write.
		 *
		 * @throws DeviceClosedException thrown if the device has
		 * been closed.
		 * @throws InterruptException thrown if the caller thread
		 * is interrupted.
		 */
	public void lockDevice() throws DeviceClosedException, InterruptException {
		theLock.lock();
	}

	/**
		 * Unlocks the device.
		 */
	public void unlockDevice() {
		theLock.unlock();
	}

	/**
		 * This operation will open the COM port for the UPS and will
		 * detect if the PNP cable is attached.
		 *
		 * @throws DeviceOpenException if the device could not be
		 * opened.
		 */
	public void openDevice() throws DeviceOpenException {

		//  Local Reference Variables
		CommPortIdentifier thePortIdentifier;

		// Get the portname from configuration.
		try {
			thePortName = (String) thePermanentStorage.readData(theComponentId, kPortName);
		} catch (StorageEntryException e) {
			if(M11Debug.Critical) {
				M11Debug.log("ComPort not found in the config file.");
			}
			throw new DeviceOpenException();
		}

		// Get the port identifier.
		try {
			thePortIdentifier = CommPortIdentifier.getPortIdentifier(thePortName);
		} catch (NoSuchPortException e) {
			if(M11Debug.Critical) {
				M11Debug.log("Could not find port: " + thePortName);
			}
			throw new DeviceOpenException();
		}

		// Check if it is a serial port.
		if (!(thePortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL))  {
			// A port that is not serial returns without an exception and leaves theDeviceIsOpened
			// false.
			return;
		}

		// Make sure the port has not been opened.
		if (thePortIdentifier.isCurrentlyOwned()) {
			if(M11Debug.Critical) {
				M11Debug.log("Detected "
								+ thePortIdentifier.getName()
								+ " in use by "
								+ thePortIdentifier.getCurrentOwner()
								+ ".");
			}
			if (OEMDebug.OEM) {
				OEMDebug.log("Detected "
								+ thePortIdentifier.getName()
								+ " in use by "
								+ thePortIdentifier.getCurrentOwner()
								+ ".");
			}

			// When this component already owns the port it is closed first, so the open below can
			// succeed; an owner with any other name causes DeviceOpenException.
			if (thePortIdentifier.getCurrentOwner().equals(theComponentId.getID())) {
				// componentId owns the port ... close it before reopening
				if(M11Debug.Critical) {
					M11Debug.log("PCBE owns the port NOT throwing DeviceOpenException.");
				}
				closeDevice();
			}
			else {
				// some other process owns the port
				throw new DeviceOpenException();
			}
		}

		// Get a port instance.
		try {
			thePort = (SerialPort) thePortIdentifier.open(theComponentId.getID(), theOpenTimeout);
		} catch (PortInUseException e) {
			if(M11Debug.Critical) {
				M11Debug.log("Port " + thePortName + " is in use");
			}
			if (OEMDebug.OEM) {
				OEMDebug.log("Port " + thePortName + " is in use");
			}

			// A PortInUseException with this component as owner is tolerated, but thePort may then
			// still be null and the check below throws.
			if (thePortIdentifier.getCurrentOwner().equals(theComponentId.getID())) {
				// componentId owns the port ... do nothing
				if(M11Debug.Critical) {
					M11Debug.log("PCBE owns the port NOT throwing DeviceOpenException.");
				}
			}
			else {
				// some other process owns the port
				throw new DeviceOpenException(e.getMessage());
			}
		}

		// Make sure thePort is not null.
		if (thePort == null) {
		   if(M11Debug.Critical) {
		      M11Debug.log("DeviceTranslator: thePort was null");
		   }
		   throw new DeviceOpenException();
		}

		// Default port settings for UPS
		int baudRate = 2400;
		int dataBits = SerialPort.DATABITS_8;
		int stopBits = SerialPort.STOPBITS_1;
		int parity = SerialPort.PARITY_NONE;

		// Set the port parameters.
		try {
			thePort.setSerialPortParams(baudRate,
										dataBits,
										stopBits,
										parity);
		} catch (UnsupportedCommOperationException e) {
			thePort.close();
			if(M11Debug.Critical) {
				M11Debug.log("Couldn't set port parameters");
			}
			throw new DeviceOpenException(e.getMessage());
		}

		// Get the input stream.
		try {
			theInputStream = thePort.getInputStream();
		} catch (IOException e) {
			// Close the port
			thePort.close();
			if(M11Debug.Critical) {
				M11Debug.log("Couldn't get input stream");
			}
			throw new DeviceOpenException(e.getMessage());
		}

		theReadBufferSize = new Integer(thePort.getInputBufferSize());
		// A reported input buffer size of zero would make read() allocate an empty buffer and loop
		// until timeout, so a 10-byte buffer is set instead.
		if (theReadBufferSize.intValue() == 0) {
			thePort.setInputBufferSize(kDefaultReadBufferSize);
			theReadBufferSize = new Integer(kDefaultReadBufferSize);
		}
		// Get the output stream.
		try {
			theOutputStream = thePort.getOutputStream();
		} catch (IOException e) {
			// Close the port
			thePort.close();
			if(M11Debug.Critical) {
				M11Debug.log("Couldn't get output stream");
			}
			throw new DeviceOpenException(e.getMessage());
		}

		// Set the read timeout
		try {
			// A timeout of zero or less leaves the receive timeout disabled, so reads may block.
			if (theReadTimeout.intValue() > 0) {
				thePort.enableReceiveTimeout(theReadTimeout);
			}
		} catch (UnsupportedCommOperationException e) {
			// Close the port
			thePort.close();
			if (M11Debug.Critical) {
				M11Debug.log("Can't set read timeout");
			}
			throw new DeviceOpenException(e.getMessage());
		}

		// Check to see if the PNP cable is attached.
		if (M11Debug.IO) {
			M11Debug.log(M11Debug.kSeverityIO, "Checking for smart cable");
		}
		// First probe with RTS as the port left it; if no "SM" answer, drop RTS, wait 100 ms for
		// the line to settle and probe again. If the second probe also fails, RTS is raised again
		// before the device is marked open.
		if (!checkSmartMode()) {
			thePort.setRTS(false);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (M11Debug.IO) {
				M11Debug.log(M11Debug.kSeverityIO, "Checking for PNP cable");
			}
			if (!checkSmartMode()) {
				thePort.setRTS(true);
			}
		}



		// If all the opertions were sucessful then the
		// device is now opened.
		theDeviceIsOpened = true;

		if (OEMDebug.OEM) {
			OEMDebug.log(thePortName + " opened");
		}
	}

	/**
		 * Closes the connection to the UPS.
		 */
	public void closeDevice() {
		// Close the port.
		if (theDeviceIsOpened) {
			thePort.close();
		}

		// Update the status flags.
		theDeviceIsOpened = false;

		// Let the world know that the device was closed.
		if (M11Debug.Development) {
			M11Debug.log(thePortName + " was successfully closed");
		}

		if (OEMDebug.OEM) {
			OEMDebug.log(thePortName + " was successfully closed");
		}
	}

	/**
		 * Writes the query to the device. This is an atomic operation
		 * that will write and read the answer.
		 *
		 * @parameter  theQuery  A String containing the query to be sent to
		 * the device.
		 * @throws TimeoutException if the device does not response within the
		 * allotted amount of time.
		 * @throws DeviceClosedException if the device has been closed.
		 * @throws DeviceLockException if the device lock has not been obtained.
		 * @return     java.lang.String
		 */
	public String queryDevice(String theQuery) throws TimeoutException, DeviceClosedException, DeviceLockException {
		// Make sure the Thread has the lock.
		if (!theLock.checkCurrentOwner(Thread.currentThread())) {
			throw new DeviceLockException();
		}

		// Make sure the device is opened.
		if (!theDeviceIsOpened) {
			throw new DeviceClosedException();
		}

		String theQueryResultStr = null;

		try {
			// Write to the port.
			write(theQuery);
			// Read the result.
			theQueryResultStr = read();
		} catch (IOException e) {
			throw new DeviceClosedException(e.getMessage());
		}

		return theQueryResultStr;
	}

	/**
		 * Writes the given data to the port.
		 *
		 * @parameter  theData  A String containing the data to be
		 * written tot the port.
		 * @throws DeviceLockException thrown if the device lock hasn't
		 * been obtained.
		 * @throws DeviceClosedException thrown if the device has been
		 * closed.
		 */
	public void writeToDevice(String theData) throws DeviceLockException, DeviceClosedException {
		// Make sure the Thread has the lock.
		if (!theLock.checkCurrentOwner(Thread.currentThread())) {
			throw new DeviceLockException();
		}

		// Make sure the device is opened.
		if (!theDeviceIsOpened) {
			throw new DeviceClosedException();
		}

		try {
			// Write to the port.
			write(theData);
		} catch (IOException e) {
			throw new DeviceClosedException();
		}
	}

	/**
		 * @return     boolean
		 */
	public boolean isDeviceOpen() {
		return theDeviceIsOpened;
	}

	/**
		 * This operation will read the input stream and will wait
		 * as long as the read timeout value. Read begins as soon
		 * as it is called, there is no write need prior to calling
		 * read.
		 *
		 * @throws TimeoutException thrown if the read operation
		 * could not be completed in the required time.
		 * @throws DeviceClosedException thrown if the device has
		 * been closed.
		 * @return     java.lang.String
		 */
	private String read() throws TimeoutException, DeviceClosedException {
		// Local Reference Variables
		int bytesRead = 0;
		int bytesExpected = theReadBufferSize.intValue();
		byte[] theBuffer = new byte[bytesExpected];
		Date startTime;
		boolean eodReceived = false;
		String theResultStr = new String();

		try {
			eodReceived = false;
			startTime = new Date();
			// Loop until the line terminator is received.
			while (!eodReceived) {
				// Try to read the expected amount of bytes.
				bytesRead = theInputStream.read(theBuffer, kNull, bytesExpected);
				if (bytesRead > 0) {
					// Append the bytes read to the result
					theResultStr = theResultStr.concat(validateBuffer(theBuffer, bytesRead));
					int loc1 = theResultStr.lastIndexOf(kCarriageReturn);
					int loc2 = theResultStr.lastIndexOf(kLineFeed);
					// A CR at index 0 does not count, so an empty line does not end the read; the
					// response must also end with CR immediately followed by LF, e.g. "OL\r\n" has
					// CR at 2 and LF at 3.
					if (loc1 > 0) {	// there is something in front of the CR
						if (loc2 == loc1+1) {	// LF after CR
							eodReceived = true;
						}
					}
				}
				// Make sure the timeout hasn't been exceeded.
				Date theCurrentTime = new Date();
				// The timeout is measured from the start of the whole read, not from the last byte
				// received, so a slow trickle of bytes still fails after theReadTimeout
				// milliseconds in total.
				if (theCurrentTime.getTime() - startTime.getTime() >= theReadTimeout.intValue()) {
					// The message carries the length and the partial text, e.g. ":2:OL" when only
					// "OL" arrived.
					String theErrorMessage = ":" + theResultStr.length() + ":" + theResultStr;

					// An empty result after the full timeout is reported with a CableLostException
					// cause, so callers can tell a silent line apart from a partial answer.
					if (theResultStr.length() == 0) {
						throw new TimeoutException(theErrorMessage, new CableLostException());
					} else {
						throw new TimeoutException(theErrorMessage);
					}
				}
			}
		} catch (IOException e) {
			throw new DeviceClosedException(e.getMessage());
		}
		return theResultStr;
	}

	/**
		 * This operation converts the bytes read into a string,
		 * logging any negative byte values.
		 *
		 * @parameter  theBuffer  The actual byte buffer
		 * @parameter  theThreshold  The number of bytes read.
		 * @return     java.lang.String  Note: Finding the line termination
		 * is done in read()
		 */
	private String validateBuffer(byte[] theBuffer, int theThreshold) {
		StringBuffer theReadBuffer = new StringBuffer();
		for (int i = 0; i < theThreshold; i++) {
			if ((theBuffer[i] < 0) && OEMDebug.OEM) {
				OEMDebug.log("0x" + Integer.toHexString(theBuffer[i])+":"+theBuffer[i]);
			}
			// Negative bytes are appended as (char) of a negative value, giving characters in the
			// 0xFF80 to 0xFFFF range rather than 0x80 to 0xFF.
			theReadBuffer.append((char)theBuffer[i]);
		}
		return theReadBuffer.toString();
	}

	/**
		 * The purpose of this operation is to write characters to the serial
		 * port.
		 *
		 * @parameter  The string to write.
		 * @throws IOException thrown if the write fails.
		 */
	private void write(String theBufferToSend) throws IOException {
		// Make sure the string buffer is not null
		if (theBufferToSend == null) {
			throw new IOException("Write buffer is null");
		}

		try {
			int theNumberOfCharDelivered = 0;
			int theBufferLength = theBufferToSend.length();
				for (int i = 0; i < theBufferLength; i++) {
					// Each char is cast to a byte, so only the low 8 bits of each character are
					// sent.
					theOutputStream.write((byte)theBufferToSend.charAt(i));
					// Synchronize the wait.
					synchronized (this) {
						try {
							if (theWriteDelay.intValue() > 0) {
								wait(theWriteDelay.intValue());
							}
						} catch (InterruptedException e) {
						}
					}
				}
		} catch (IOException e) {
			if (OEMDebug.OEM) {
				OEMDebug.log("IOException :" + e.toString());
			}
			// Any write failure closes the device, so later calls see it closed until openDevice
			// runs again.
			theDeviceIsOpened = false;
			closeDevice();
			throw new IOException(e.getMessage());
		}
	}

	/**
		 * This operation checks to see if the smart cable signaling is
		 * present.
		 *
		 * @return     boolean
		 */
	private boolean checkSmartMode() {
		boolean isSmartMode = false;
		// Discard everything in the buffer and then send the "Y".
		try {
			if (M11Debug.IO) {
				M11Debug.log(M11Debug.kSeverityIO, "Stale bytes in the input buffer: " + theInputStream.available());
			}
			// Stale bytes are discarded first so the reply to the "Y" probe is not mixed with
			// earlier output.
			theInputStream.skip(theInputStream.available());
			theOutputStream.write(0x59);
			int theChar;
			boolean theDoneReadingFlag = false;
			StringBuffer theResponse = new StringBuffer();
			while (!theDoneReadingFlag) {
				// Read one byte at a time looking for the termination.
				theChar = theInputStream.read();
				if (M11Debug.IO) {
					M11Debug.log(M11Debug.kSeverityIO, "Read from port: " + theChar);
				}
				if (theChar == -1) {
					theDoneReadingFlag = true;
				}else if ((char)theChar == '\n') {
					theDoneReadingFlag = true;
				} else if ((char)theChar == '\r') {
					theDoneReadingFlag = true;
				} else {
					theResponse.append((char)theChar);
				}
			}
			if (M11Debug.IO) {
				M11Debug.log(M11Debug.kSeverityIO, "Complete Y response:" + theResponse.toString());
			}
			// Only an exact "SM" reply before CR, LF or end of stream counts as smart signaling;
			// any other text, an empty reply or an exception yields false.
			if (theResponse.toString().equals("SM")) {
				isSmartMode = true;
			}
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
			}
		}

		if (OEMDebug.OEM) {
			OEMDebug.log("check smart mode " + isSmartMode);
		}
		return isSmartMode;
	}
}
