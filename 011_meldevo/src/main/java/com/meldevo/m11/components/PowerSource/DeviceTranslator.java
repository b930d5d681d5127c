package com.meldevo.m11.components.PowerSource;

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

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class contains the code talking to RS232 port.
 * It provides lock/unlock functionality to restrict access to
 * the serial port.  It also provides a way to read/write
 * which simplifies serial port access.
 */
public class DeviceTranslator implements IDeviceTranslator
{
	/**
	 * Configuration information for port.	
	 */
	private IPermanentStorage		thePermanentStorage;	//the class that holds persistent storage
	private ComponentID				theComponentId;			//holds the compnent ID.
	private final String			kWriteDelay =	"WriteDelay";					//the name of the write delay register in the config file
	private final String			kReadTimeout = 	"ResponseTimeout";				//the name of the read timeout register in the config file
	private final String			kPortName = 	"COMPort";						//the name of the comport name register in the config file
	private final String			kOpenTimeout = 	"OpenTimeout";	
	private final String            kPlugAndPlay = "PlugAndPlay";
		
	private final int				kCarriageReturn = 13;
	private final int				kLineFeed = 10;
	private final int				kNull = 0;
	private final int				kDefaultReadBufferSize = 10;
	private Integer					theWriteDelay;					//time we wait between writing successive characters
	private Integer					theReadTimeout;					//milliseconds we wait for a response after sending data.
	private Integer					theOpenTimeout;
	
	private boolean					theDeviceIsOpened = false;
	private boolean                    thePNPCableIsAttached;

	private SerialPort				thePort;						//our serial port.
	private InputStream				theInputStream;					//read data from this stream
	private OutputStream			theOutputStream;				//send data out this stream
	private String					thePortName;					//unique name of COM port we open.
	
	private Mutex					theLock = new Mutex();
	private Integer					theReadBufferSize;				//how many bytes to read at a time;
	
	
	/**
	 * Translator constructor.  Given the Configuration object, will initialize
	 * the Translator and pull out the Write Delay, Read Timeout, Open Timeout
	 * and Plug and Play setting
	 */
	public DeviceTranslator(IConfiguration theConfig)
	{
		// Every setting read below falls back to a default when its storage entry is missing, so a
		// sparse config still yields a usable translator; only the port name, read in openDevice,
		// is mandatory.
		thePermanentStorage = theConfig.getPermanentStorage();
		theComponentId = theConfig.getComponentId();

		try{
			theWriteDelay = (Integer)thePermanentStorage.readData(theComponentId,kWriteDelay);
		}catch(StorageEntryException see){
			//if we can't read "WriteDelay" then assign it a default of 50 milliseconds.
			//this way, if the config file is missing this value the system will work.
			theWriteDelay = new Integer(50);
		}

		try{
			theReadTimeout = (Integer)thePermanentStorage.readData(theComponentId,kReadTimeout);
		}catch(StorageEntryException see){
			theReadTimeout = new Integer(4000);					//read timeout of 4 seconds
		}

		try{
			theOpenTimeout = (Integer)thePermanentStorage.readData(theComponentId,kOpenTimeout);
		}catch(StorageEntryException see){
			theOpenTimeout = new Integer(4000);					//make default timeout of 4000 milliseconds
		}

		try {
		    // Any failure here, including a missing entry or a non-Boolean value, leaves
		    // thePNPCableIsAttached at its field default of false.
		    thePNPCableIsAttached = ((Boolean)thePermanentStorage.readData(theComponentId,kPlugAndPlay)).booleanValue();
		} catch (Exception e) {
		    /* don't have to do anything here since the default is false */
		}
	}



	/**
	 * This method attempts to acquire the device lock, but it will wait
	 * forever for the lock.
	 * Avoid deadlock by using unlockDevice in a finally block.
	 */
	public void lockDevice() throws DeviceClosedException, InterruptException
	{
		// Reentrant: a thread that already holds the lock only bumps the count, so each lockDevice
		// needs a matching unlockDevice before other threads can get in.
		theLock.lock();
	}



	/**
	 * This method will release the device lock.
	 */
	public void unlockDevice()
	{
		theLock.unlock();
	}



	/**
	 * This method will open the device and set it up for
	 * communications.
	 */
	public void openDevice() throws DeviceOpenException
	{
		//see if we can get the COM Port name value from the Config file.
		try{
			thePortName = (String)thePermanentStorage.readData(theComponentId,kPortName);
		}catch(StorageEntryException see){
			if(M11Debug.Critical)M11Debug.log("ComPort not found in the config file.");
			throw new DeviceOpenException();
		}
	
		
		CommPortIdentifier portId;
		try {
			portId = CommPortIdentifier.getPortIdentifier(thePortName);
		}catch (NoSuchPortException nsp) {
			if(M11Debug.Critical){M11Debug.log("Could not find port: " + thePortName);}
			throw new DeviceOpenException();
		}
		
		// Ports that are not serial are skipped silently: no exception is thrown and
		// theDeviceIsOpened stays false.
		if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
  		{
  			if (portId.isCurrentlyOwned()) 
  			{
  				if(M11Debug.Critical)M11Debug.log("Detected " + portId.getName() + " in use by " + portId.getCurrentOwner() + ".");
  				if(OEMDebug.OEM)OEMDebug.log("Detected " + portId.getName() + " in use by " + portId.getCurrentOwner() + ".");
  				throw new DeviceOpenException();
  			} 
  			else 
  			{
	
	  			try
	  			{
	  				// theOpenTimeout is in milliseconds; the component ID string is given as the
	  				// owner name shown to other users of the port.
	  				thePort = (SerialPort)portId.open(theComponentId.getID(),theOpenTimeout.intValue());
	  			}
	  			catch (PortInUseException pe)
	  			{
	  				if(M11Debug.Critical)M11Debug.log("Port " + thePortName + " is in use");
	  				if(OEMDebug.OEM)OEMDebug.log("Port " + thePortName + " is in use");
	  				throw new DeviceOpenException(pe.getMessage());
	  			}
	  			

	  			if(thePort != null)
	  			{
		  			// If we got a port, set it's parameters 
		  			//	- 2400 baud
		  			// 	- 8 data bits
		  			// 	- 1 stop bit
		  			//	- no parity
		  			//
		  			int		baud = 2400;
		  			int		dataBits = SerialPort.DATABITS_8;
		  			int		stopBits = SerialPort.STOPBITS_1;
		  			int		parity = SerialPort.PARITY_NONE;
		  			
		  			try {
		  				thePort.setSerialPortParams(baud, dataBits, stopBits, parity);
		  			}
		  			catch (UnsupportedCommOperationException uco)
		  			{
		  				// Each failure after the port is opened closes it before throwing, so a
		  				// failed open never leaves the port owned.
		  				thePort.close();		  				
		  				if(M11Debug.Critical) M11Debug.log("Couldn't set port parameters");
		  				throw new DeviceOpenException(uco.getMessage());
		  			}
		  			
		  			//
		  			// Create our input and output streams and if a read timeout is set,
		  			// set it.
		  			//
		  			try
		  			{
		  				theInputStream = thePort.getInputStream();
		  			}
		  			catch(IOException ioe)
		  			{
		  				thePort.close();
		  				if(M11Debug.Critical) M11Debug.log("Couldn't get input stream");
		  				throw new DeviceOpenException(ioe.getMessage());
		  			}
		  			
		  			theReadBufferSize = new Integer(thePort.getInputBufferSize());
		  			// A reported buffer size of zero would make read() allocate an empty array and
		  			// never get data, so a 10 byte default is forced.
		  			if(theReadBufferSize.intValue() == kNull)
		  			{
		  				//
		  				//no read buffer size was detected.  make a default.
		  				//
		  				thePort.setInputBufferSize(kDefaultReadBufferSize);
		  				theReadBufferSize = new Integer(kDefaultReadBufferSize);
		  			}
		  			
		  			
		  			try
		  			{
		  				theOutputStream = thePort.getOutputStream();
		  			}
		  			catch (IOException ioe)
		  			{
		  				thePort.close();		  				
		  				if(M11Debug.Critical) M11Debug.log("Couldn't get output stream");
		  				throw new DeviceOpenException(ioe.getMessage());	  				
		  			}
		  			
		  			try
		  			{
		  				// A timeout of zero or less leaves the stream blocking; read() then only
		  				// checks its own deadline after a read returns.
		  				if (theReadTimeout.intValue() > 0)
		  				{
		  					thePort.enableReceiveTimeout(theReadTimeout.intValue());
		  				}
		  			}
		  			catch (UnsupportedCommOperationException uco)
		  			{
		  				thePort.close();		  				
		  				if(M11Debug.Critical) M11Debug.log("Can't set read timeout");
		  				throw new DeviceOpenException(uco.getMessage());	  				
		  			}
		  			
	  			}
	  			else //port was null
	  			{
	  				if(M11Debug.Critical) M11Debug.log("DeviceTranslator: thePort was null");
	  				throw new DeviceOpenException();
	  			}
  			}

  			if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Checking for smart cable");
            // The first probe runs with RTS at its default. If that fails, RTS is dropped and the
            // line is given 100 ms to settle before a second probe; if the second probe also
            // fails, RTS is restored to true.
            if (!checkSmartMode()) {
                thePort.setRTS(false);
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                }
                if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Checking for PNP cable");
                if (!checkSmartMode()) {
                    thePort.setRTS(true);
                }
            }
  			
  			// Reached even when a probe fails; failing to detect smart mode does not stop the
  			// device from opening.
  			theDeviceIsOpened = true;
	  		if(OEMDebug.OEM)OEMDebug.log(thePortName + " opened");
			
			
		} 
	}



	/**
	 * This method will close the device.
	 */
	public void closeDevice()
	{
		if(theDeviceIsOpened)
		{
			// thePort is closed only after a full open, since a partial open already closed it and
			// a never-opened port is null.
			thePort.close();
		}
		
		theDeviceIsOpened = false;

		if(M11Debug.Development)M11Debug.log(thePortName + " was successfully closed");
		if(OEMDebug.OEM)OEMDebug.log(thePortName + " was successfully closed");
	}



	/**
	 * This method will open communications to the power source, write a command to it and
	 * then wait for and read out the response.
	 */
	public String queryDevice(String theData) throws TimeoutException, DeviceClosedException, DeviceLockException
	{
		String		theResponse;
		
		theResponse = null;

		// Callers must hold the device lock first; checking ownership before the open state means
		// a thread without the lock gets DeviceLockException even when the port is closed.
		if (!theLock.checkCurrentOwner(Thread.currentThread()))
		{
			throw(new DeviceLockException());
		}
		
		if(!theDeviceIsOpened)
		{
			throw(new DeviceClosedException());
		}

		try
		{
			write(theData);
			theResponse = read();
		}
		catch(java.io.IOException ioe)
		{
			throw(new DeviceClosedException(ioe.getMessage()));
		}
		
		return(theResponse);
	}



	/**
	 * write a message to the device.  Will cause an error if lock was not acquired.
	 */
	public void writeToDevice(String theMessage)  throws DeviceLockException, DeviceClosedException
	{
		if (!theLock.checkCurrentOwner(Thread.currentThread()))
		{
			throw(new DeviceLockException());
		}
		
		if(!theDeviceIsOpened)
		{
			throw(new DeviceClosedException());
		}

		try
		{
			write(theMessage);
		}
		catch(java.io.IOException ioe)
		{
			throw(new DeviceClosedException());
		}
		
	}


	/**
	 * return true if device is open.  Does not check for lock
	 */
	public boolean isDeviceOpen()
	{
		return(theDeviceIsOpened);
	}
	


	/**
	 * Read from the data, return when we encounter an EOLN character
	 * or if we hit the timeout.
	 */
	private String read() throws TimeoutException, DeviceClosedException
	{
		Date			theStartTime;
		Date			theCurrentTime;
		int				theLength;
		byte[]			theBuffer;
		String			theReturnBuffer;
		String			theTimeoutMessage;
		int				theNumBytesRead;
		boolean			theFoundTerminatorFlag;
		
		// Reads arrive in chunks of at most the port input buffer size, which is at least 10 once
		// openDevice has run.
		theLength = theReadBufferSize.intValue();
		theBuffer = new byte[theLength];
		theReturnBuffer = new String();
		theNumBytesRead = 0;

		
		try{
			theFoundTerminatorFlag = false;
			theStartTime = new Date();
			while(!theFoundTerminatorFlag)
			{				
				theNumBytesRead = theInputStream.read(theBuffer,0,theLength);
				if (theNumBytesRead>0)
				{
					String buf = validateBuffer(theBuffer,theNumBytesRead);
					theReturnBuffer = theReturnBuffer.concat(buf);
					//
					// The response will be in the form <data><CR><LF>
					// so search theReturnBuffer for CR immediately
					// followed by LF.
					//
					int crLoc = theReturnBuffer.lastIndexOf(kCarriageReturn);
					int lfLoc = theReturnBuffer.lastIndexOf(kLineFeed);
					if (crLoc > 0)
					{
						if (lfLoc == (crLoc + 1))
						{
							theFoundTerminatorFlag = true;
						}
					}
				}

				//
				//see if we are timing out.
				//
				theCurrentTime = new Date();
				// The deadline is measured from the start of the whole read, not from the last
				// byte received, so a slow but steady reply still times out after theReadTimeout
				// ms, 4000 by default.
				if((theCurrentTime.getTime()-theStartTime.getTime()) > theReadTimeout.intValue())
				{
					theTimeoutMessage = ":" + theReturnBuffer.length() + ":" + theReturnBuffer;
					if(theReturnBuffer.length()==0)
					{
						// An empty reply is treated as a lost cable; a partial reply gets a plain
						// timeout whose message is ":<length>:<text>".
						throw(new TimeoutException(theTimeoutMessage,new CableLostException()));
					}
					else
					{
						throw(new TimeoutException(theTimeoutMessage));
					}
				}
			}//end while
		}//end try

		catch(java.io.IOException ioe)
		{
			throw(new DeviceClosedException(ioe.getMessage()));
		}

		return(theReturnBuffer);
	}
	
	private String validateBuffer(byte[] theBuffer, int theNumBytesRead)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<theNumBytesRead; i++) {
			// Bytes above 0x7F are negative in Java; they are logged and then widened with sign
			// extension, so they become chars in the U+FF80 to U+FFFF range rather than Latin-1.
			if (theBuffer[i] < 0 && OEMDebug.OEM) {
				OEMDebug.log("0x" + Integer.toHexString(theBuffer[i]) + ":" + theBuffer[i]);
			}
			sb.append((char)theBuffer[i]);
		}
		return sb.toString();
	}



	/**
	 * Write a string out the serial port.  Send 1 character at a time.
	 * theWriteDelay contains the number of milliseconds between characters
	 */
	private void write(String theBuffer) throws IOException
	{
		int		theStringIterator;
		int		theStringLength;
		
		if(theBuffer==null)
		{
			throw(new IOException("Write buffer is null"));
		}

		try{
		theStringLength = 0;
		theStringLength = theBuffer.length();
		for(theStringIterator = 0; theStringIterator<theStringLength; theStringIterator++)
		{
			// Only the low 8 bits of each char are sent.
			theOutputStream.write((byte)theBuffer.charAt(theStringIterator));
		    synchronized(this)
			{
				try{
					// Waiting on this instead of sleeping releases the monitor between characters;
					// with the default of 50 ms, a 4 character command takes about 200 ms.
					// A delay of zero would wait forever, so it means no wait.
					if (theWriteDelay.intValue() > 0)
						this.wait(theWriteDelay.intValue());
				}catch(InterruptedException e){
				}
			}//end synchronized
		}//end for

		}catch(java.io.IOException ex){
			if(OEMDebug.OEM)OEMDebug.log("IOException :" + ex.toString());
			throw(new IOException(ex.getMessage()));
		}
	}

    /**
     * Checks whether the serial port is configured for Smart Mode.  When Smart Mode
     * signalling is enabled, querying for "Y" will return "SM".
     * 
     * @return true if in Smart Mode.
     */
    private boolean checkSmartMode() {
        boolean smartMode = false;
        try {
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Stale bytes in the input buffer: " + theInputStream.available());
            // Clears stale input so the probe reply is not mixed with old bytes.
            theInputStream.skip(theInputStream.available()); //clear out buffer of any stale bytes
            theOutputStream.write('Y');           
            
            // read until linefeed or carriage return
            boolean gotEndOfLine = false;
            StringBuffer sb = new StringBuffer();
            while (!gotEndOfLine) {
               // This blocks until a byte arrives or the receive timeout set in openDevice
               // expires, which returns -1 and ends the loop.
               int val = theInputStream.read();
               if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Read from port: " + val);
               if (val == -1) {
                   gotEndOfLine = true;
               } else if (((char)val == '\n') || ((char)val == '\r')) {
                   gotEndOfLine = true;
               } else {
                   sb.append((char)val);
               }
            }
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, "Complete Y response:" + sb.toString());
            if (sb.toString().equals("SM")) {
                smartMode = true;
            }
        } catch (Exception e) {
            if (M11Debug.Critical) M11Debug.log(e);
        }
		if(OEMDebug.OEM)OEMDebug.log("check smart mode " + smartMode);
        return smartMode;
    }
    
}// end of class
