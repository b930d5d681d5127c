package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Represents a translator that supports MicroLink messages
 * and uses a serial interface (physical or virtual) to 
 * communicate with a supported UPS device.
 * 
 */
public final class SerialTranslator implements IDeviceTranslator
{

	private static final Logger logger = Logger.getLogger(SerialTranslator.class);

	/**
	 * Read timeout in milliseconds given to the port when it is opened; a value of zero or less
	 * leaves the port's receive timeout unchanged.
	 */
	private final Integer theReadTimeout = new Integer(200);
	private final int kDefaultReadBufferSize = 10;

	/**
	 * The maximum amount of time, in milliseconds,
	 * allowed to elapse between characters in a packet.
	 */
	private static final int kInterCharacterTimeout = 25;
	private static final int kMaxPacketSize = 242;


	/**
	 * Longest a full packet may take to arrive when every character uses the whole gap: 242 * 25 =
	 * 6050 ms.
	 */
	private static final int kMaximumPacketDuration = kMaxPacketSize * kInterCharacterTimeout;



	/**
	 * the following field defines the delay between a write
	 * operation and a successive read operation. It defines
	 * how long to wait between sending a command to and reading
	 * the corresponding response from a given UPS device.
	 */

	private static final int kDelayBetweenWriteAndRead = 200;

	/**
	 * Row size assumed until a Row 0 header declares one; readRow overwrites it with each header's
	 * third character.
	 */
	private int theRowSize = 8;

	/**
	 * Is the synch serial connection open
	 */
	private boolean theDeviceIsOpened;

	/**
	 * The choosen serial port name identifier string
	 */
	private String thePortName;

	/**
	 * The SerialPort reference when open
	 */
	private SerialPort thePort;

	/**
	 * The input stream of the serial port when instantiated
	 */
	private InputStream theInputStream;

	/**
	 * The input buffer size of the serial port when instantiated
	 */
	private Integer theReadBufferSize;

	/**
	 * The output stream of the serial port when instantiated
	 */
	private OutputStream theOutputStream;

    /**
     * This lock is used to synchronize access to the serial connection
     */
    private Object theLockObject = new Object();

	/**
	 * Constructor
	 *
	 */
	public SerialTranslator(String thePortName)
	{
		this.thePortName = thePortName;
	}

	@Override
	public boolean isMicrolinkSupported()
	{
		boolean result = false;

		// ALL serial devices support ASCII and therefore MicroLink!
		result = true;

		return result;

	} // isMicrolinkSupported


    /**
     * Obtain exclusive access to the serial port
     */
    @Override
    public void openDevice()
 {
	// Always true here, so the USB message in the else branch is never logged by this class.
	if (isMicrolinkSupported())
	{
		// Open the chosen serial port

		int baudRate = 9600;
		int dataBits = 8;
		int stopBits = 1;
		int parity = 0;
		int flowcontrolmode = 0;

		CommPortIdentifier commPortIdentifier = null;

		try
		{
			// Enumerates the ports first so that the lookup by name below can find ports added
			// since the last scan.
			CommPortIdentifier.getPortIdentifiers();

			//	the following code may throw NoSuchPortException
			commPortIdentifier = CommPortIdentifier.getPortIdentifier(thePortName);

				if (commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
				{
					if (!commPortIdentifier.isCurrentlyOwned())
					{
						try
						{

							// Waits up to 4000 ms for ownership; a PortInUseException is logged
							// and leaves the device closed.
							thePort = (SerialPort) commPortIdentifier.open("uLink Slave", 4000);

							if(logger.isDebugEnabled())logger.debug("Port(" + thePortName + ") opening serial port");

							// Each step below runs only while thePort is still non-null, so the
							// first failure closes the port and skips the remaining setup.
							if (thePort != null)
							{
								try
								{
									thePort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
									thePort.setFlowControlMode(flowcontrolmode);
								}
								catch(UnsupportedCommOperationException unsupportedCommOperationException)
								{
									if(logger.isDebugEnabled())logger.debug("Port(" + thePortName + ") UnsuppportedCommOperation");
									try
									{
										thePort.close();
									}
									catch(Throwable t)
									{
										//	ignore
									}
									thePort = null;
								}
							}

							if (thePort != null)
							{
								try
								{
									theInputStream = thePort.getInputStream();
								}
								catch (IOException ioException)
								{
									if(logger.isDebugEnabled())logger.debug("Port(" + thePortName + ") unable to open inputstream");
									try
									{
										thePort.close();
									}
									catch(Throwable t)
									{
										//	ignore
									}
									thePort = null;
								}
							}

							if (thePort != null)
							{
								theReadBufferSize = new Integer(thePort.getInputBufferSize());
								// A reported input buffer size of zero is replaced by 10 so that
								// theReadBufferSize is never zero.
								if (theReadBufferSize.intValue() == 0)
								{
									thePort.setInputBufferSize(kDefaultReadBufferSize);
									theReadBufferSize = new Integer(kDefaultReadBufferSize);
								}

								try
								{
									theOutputStream = thePort.getOutputStream();
								}
								catch (IOException ioException)
								{
									if(logger.isDebugEnabled())logger.debug("Port(" + thePortName + ") Unable to open outputstream");
									try
									{
										thePort.close();
									}
									catch(Throwable t)
									{
										//	ignore
									}
									thePort = null;
								}
							}

							if (thePort != null)
							{
								try
								{
									if (theReadTimeout.intValue() > 0)
									{
										thePort.enableReceiveTimeout(theReadTimeout);
									}
								}
								catch(UnsupportedCommOperationException unsupportedCommOperationException)
								{
									if (logger.isDebugEnabled()) logger.debug("Port(" + thePortName + ") UnsuppportedCommOperation");
									try
									{
										thePort.close();
									}
									catch(Throwable t)
									{
										//	ignore
									}
									thePort = null;
								}
							}

							if (thePort != null)
							{
								// Set only after every setup step has succeeded; the finally block
								// below closes the port whenever this flag is still false.
								theDeviceIsOpened = true;
							}

						}
						catch (PortInUseException portInUseException)
						{
							logger.error("WARNING: Port(" + thePortName + ") in use: " + portInUseException.getMessage());
						}

					}
					else
					{
						logger.error("WARNING: Port(" + thePortName + ") in use by " + commPortIdentifier.getCurrentOwner());
					}

				} //if (commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL), ..
				else
				{
					logger.error("Port(" + thePortName + ") not a serial port. Type=" + commPortIdentifier.getPortType());
				}
		}	// try
		catch(NoSuchPortException noSuchPortException)
		{
			logger.error("Port(" + thePortName + ") could not be accessed (NoSuchPortException)");
		}
		catch(Throwable tableError)
		{
			logger.error("Port(" + thePortName + ") problem opening serial port",tableError);
			theDeviceIsOpened = false;
		}
		finally
		{
			// Releases a port that was opened but could not be fully set up, including after an
			// unexpected Throwable.
			if (!theDeviceIsOpened && thePort != null)
			{
				try
				{
					thePort.close();
				}
				catch(Throwable t)
				{
					//	ignore
				}
				thePort = null;
			}

		}	//	finally

	} //	if (isMicrolinkSupported()), ..
	else
	{
		if(logger.isDebugEnabled())logger.debug("MicroLink over USB is not supported for device");
	}

	if(logger.isDebugEnabled())logger.debug("Opening device at port: " + thePortName + (theDeviceIsOpened ? " Succeeded" : " Failed"));

	return;

}	//	openDevice


    /**
     * Close the access to the serial port
     */

    @Override
    public void closeDevice()
    {
	if (theDeviceIsOpened)
	{
		if(logger.isDebugEnabled())logger.debug("Closing serial port: " + thePortName);

		if (thePort != null)
		{
			try
			{
				thePort.close();
			}
			catch(Throwable t)
			{
				//	ignore
			}
		}
	} //	if (theDeviceIsOpened), ..

	// Cleared even when the device was never opened, so a later openDevice starts from a clean
	// state.
	thePort = null;
	theDeviceIsOpened = false;

	return;
    }


    /**
     * If the serial port (synch method) is currently open
     *
     * @return boolean
     */
    @Override
    public boolean isDeviceOpen()
    {
		return theDeviceIsOpened;
    }

    /**
	 * Reads one row from the serial port.
	 *
	 * A row whose first character is zero is a Row 0 (header) row;
	 * its third character defines the row size used for the rows
	 * that follow. All other rows are read using the last known
	 * row size.
	 * 
	 * @see IDeviceTranslator#readRow()
     */
    @Override
    public Row readRow()
    	throws IOException, TimeoutException
    {
		// Only a TimeoutException or IOException ends this method early; otherwise it always
		// returns a row.
		Row result = null;
		
		// Unused in this method; a row size read from a char may still exceed it.
		int kMaxRowComponentSize = (int)255;	//	max legal value of an unsigned byte
		char[] rowComponent = null;
		int baseCharacter = 0;

		//	allow 1 second for the first character of a packet
		char firstCharacter = readCharacter(1000, "IP_TO");

		//	a zero first character starts a Row 0 (header) packet,
		//	any other value starts a data packet
		switch ((int)firstCharacter)
		{

			// A header row is first read as 11 characters: the first one plus 10 more, each
			// allowed 25 ms.
			case 0:
			{

				{
					//	read the rest of the header
					rowComponent = new char[11];
					for (baseCharacter = 1;
						 (baseCharacter < 11);
						 ++baseCharacter)
					{
						rowComponent[baseCharacter] = readCharacter(kInterCharacterTimeout,
																	"Header char (" + baseCharacter + ")");
					}

					//	read and store the row size
					theRowSize = rowComponent[2];
					
					//	if a longer row is declared, read the remaining characters too
					if (theRowSize - 8 > 0)
					{
						// Row size plus two plus one characters in total; with a row size of 20,
						// that is 23 characters, 12 of them read after the first 11.
						char[] newRowComponent = new char[theRowSize+2+1];
						System.arraycopy(rowComponent, 0, newRowComponent, 0, rowComponent.length);

						for (int index = rowComponent.length;
							 index < newRowComponent.length;
							 ++index)
						{
							newRowComponent[index] = readCharacter(kInterCharacterTimeout,
																	"Row0 non header char (" + index + ")");
						}

						// When the declared size is 8 or less, the header stays at 11 characters,
						// so it can be longer than a data row of that size.
						rowComponent = newRowComponent;

					}

				}

			}	//	case 0:
			break;

			default:
			{

				{
					//	this is a data packet

					//	try and read as many bytes as we have declared... if no character
					// is received within kInterCharacterTimeout milliseconds we return a TO

					rowComponent = new char[theRowSize+2+1];
					// A data row holds theRowSize + 3 characters; with the default size of 8, that
					// is 11 characters, 10 read here.
					for (baseCharacter = 1;	//	character 0 has already been read
						 (baseCharacter < rowComponent.length);
						 ++baseCharacter)
					{
					//	throws IOException
					rowComponent[baseCharacter] = readCharacter(kInterCharacterTimeout,
																"Non Row0 char (" + baseCharacter + ")");

					}

				}

			}	//	default:
			break;

		}	//	switch (firstCharacter), ..

		// Filled last because the switch allocates the array only after the first character is
		// known.
		rowComponent[0] = firstCharacter;

		if (firstCharacter == 0)
		{
			result = new Row0(rowComponent);
		}
		else
		{
			result = new Row(rowComponent);
		}

		return result;

    }	//	readRow()


    /**
     * Write a constant string to the UPS
     * @param aMessage char[]
     * @return boolean
     * 
     * @see	IDeviceTranslator#writeMultiByteMessage(char[] aMessage)
     */
    @Override
    public boolean writeMultiByteMessage(char[] aMessage)
    {
		boolean result = true;

		synchronized (theLockObject)
		{
			if (theDeviceIsOpened)
			{
				try
				{
					// Drops any stale input before sending, so the next read matches the reply to
					// this command.
					flush();

					int numChars = aMessage.length;
					for (int i = 0; i < numChars; i++)
					{
						// Sends only the low byte of each char.
						theOutputStream.write((byte)(aMessage[i]));
					}
				}
				catch (IOException exception)
				{
					result = false;
					logger.error(exception);
				}
			}
			else
			{
				logger.debug("writeMultiByteMessage(\"" + MicroLinkTranslator.getPrintableRow(aMessage) + "\") - the device is closed!");
				result = false;
			}
		}	//	synchronized (theLockObject), ..

		return result;

    }	//	writeMultiByteMessage


	/**
	 * @see IDeviceTranslator#writeSingleByteCommand(char aCommand)
	 */
	@Override
	public boolean writeSingleByteCommand(char aCommand)
	{
		boolean result = true;

		synchronized (theLockObject)
		{
			if (theDeviceIsOpened)
			{
				try
				{
					flush();
					theOutputStream.write((byte)aCommand);
				}
				catch (IOException exception)
				{
					result = false;
					logger.error(exception);
				}
			}
			else
			{
				logger.debug("writeSingleByteCommand(" +
								MicroLinkTranslator.getPrintableChar(aCommand) +
								") - the device is closed!");
				result = false;
			}
		}	//	synchronized (theLockObject), ..

		return result;

	}

    /**
     * Discards and logs any characters waiting in the input stream
     */
    private void flush()
    {
	int read;
	int byteCount;
    int available;
	int totalByteCount;
	synchronized (theLockObject)
	{
		if(theDeviceIsOpened)
		{
			try
			{
				totalByteCount = 0;
				available = theInputStream.available();
				if(available > 0)
				{
					// Re-reads available() after each single-byte read, so bytes that arrive
					// during the flush are also discarded.
					for(byteCount = available; byteCount > 0; byteCount = theInputStream.available())
					{
						// Adds the whole available count on every pass, so the logged total can be
						// larger than the number of bytes read.
						totalByteCount += byteCount;
		                read = theInputStream.read();
		                logger.info(String.format("0x%02x",read));
					}

					if(totalByteCount > 0)
					{
						logger.info("flushed " + totalByteCount + " characters");
					}
				}
			}
			catch(Exception ex)
			{
				logger.error(ex.toString());
			}
		}
	}
    }

    /**
	 * Performs a read of a byte and
	 * throws a TimeoutException if the timeout
	 * expires while waiting for our byte
	 *
	 * @param timeout
	 * @param timeoutErrorSuffix
	 * @return char
	 * @throws IOException
	 * @throws TimeoutException
     */
     private char readCharacter(int timeout, String timeoutErrorSuffix)
			throws IOException, TimeoutException
     {
		// Stays -1 when the device is closed, which turns into an IOException below.
		int result = -1;
		synchronized (theLockObject)
		{
			if (theDeviceIsOpened)
			{
				int elapsed = 0;
				int pollInterval = 10;
				// poll in pollInterval ms steps until a character
				// arrives or the timeout expires
				while ((theInputStream.available() == 0) && (elapsed < timeout))
				{
					try
					{
						Thread.sleep(pollInterval);
						elapsed += pollInterval;
					}
					catch (InterruptedException e)
					{
						// An interrupt stops the wait early; if no byte is waiting by then, the
						// caller gets an IOException and not a TimeoutException.
						break;
					}
				}

				if (elapsed >= timeout)
				{
					// Timeout!
					throw new TimeoutException("timeout: " + timeoutErrorSuffix);
				}
				else if (theInputStream.available() > 0)
				{
					result = theInputStream.read();
				}
			}
			if (result == -1)
			{
				throw new IOException("-1 end of stream!: " + timeoutErrorSuffix);
			}
		} // synchronized (theLockObject), ..

		return (char) result;
    }	//	readCharacter


    /**
     * Standalone loop: it sends NAK until a Row 0 has been read and ACK after that, logging every
     * row until the process is stopped.
     */
    public static final void main(String[] args)
    {
    	DOMConfigurator.configure("etc/log4j.xml");

    	Logger.getLogger("com.meldevo.lib.microlink.SerialTranslator").setLevel(Level.DEBUG);
    	
		SerialTranslator sTranslator = new SerialTranslator("/dev/ttyS0");
		int goodPacket = 0;
		int kNAK = 0xFD;
		int kACK = 0xFE;
		sTranslator.openDevice();
		try
		{
			while (true)
			{
				try
				{
					if (goodPacket != 0)
					{
						logger.info("Sending ACK");
						sTranslator.writeSingleByteCommand((char)(kACK));
					}
					else
					{
						logger.info("Sending NAK");
						sTranslator.writeSingleByteCommand((char)(kNAK));
					}
					Row rowRead = null;
					rowRead = sTranslator.readRow();
					if (rowRead instanceof Row0)
					{
						goodPacket = 1;
					}
					// If readRow throws, this line is skipped and the loop sends the next ACK or
					// NAK.
					logger.info(MicroLinkTranslator.getPrintableRow(rowRead.getRow()));
				}
				catch (IOException e)
				{
					logger.info(e.getMessage());
				}
				catch (TimeoutException e)
				{
					logger.info(e.getMessage());
				}
			}	//	while (true), ..
		}
		finally
		{
			sTranslator.closeDevice();
		}
    }

	@Override
	public int getDelayBetweenWriteAndRead()
	{
		return kDelayBetweenWriteAndRead;
	}


}	//	class SerialTranslator, ..
