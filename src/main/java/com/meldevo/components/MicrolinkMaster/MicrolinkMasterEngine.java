/*
 * Bridges a polled power device to a row-based MicroLink exchange with a reader. On detection it
 * loads two dictionaries and a series file, probes every usage against the device, builds a
 * DataBlob from the remaining usages and starts a thread that repeatedly queries each usage and
 * copies the returned bytes into the blob. readRow hands out blob rows framed with a row number
 * and two checksum bytes, and single-byte ACK/NAK/STOP commands move or reset the row cursor.
 * Multi-byte messages write a payload to the device for the usage at a row and offset, repoll it
 * and force its row to be sent next. Device access from the poller and from writes is serialized
 * on a static lock, and liveData keeps readRow closed until one full poll pass has finished.
 */
package com.meldevo.components.MicrolinkMaster;

import com.meldevo.components.MicrolinkMaster.data.AbstractMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.DataBlob;
import com.meldevo.components.MicrolinkMaster.data.DataDictionary;
import com.meldevo.components.MicrolinkMaster.data.DataElement;
import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.data.SeriesFile;
import com.meldevo.components.MicrolinkMaster.data.Usage;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.lib.microlink.Checksum;
import com.meldevo.lib.microlink.Row;
import com.meldevo.lib.microlink.Row0;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.util.xml.Offuscate.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;

public class MicrolinkMasterEngine implements IDeviceTranslator, IDeviceListener 
{
	private final static Logger theLogger = LogManager.getLogger(MicrolinkMasterEngine.class);
	private DataBlob theBlob;
	private IAdapterPowerSource ps = null;
	private IMicroLinkTranslator theSlave = null;
	/**
	 * Static, so it is shared by every instance; it keeps a poll query and a device write from
	 * running at the same time.
	 */
	private static Object writeLock = new Object();
	/**
	 * Ensures the slave's doReadRow is called only on the first detection that reaches the slave
	 * block; later detections only restart its timer.
	 */
	boolean first = true;
	
	/**
	 * Set by closeDevice and by a communication failure in pollUsage; the polling loop checks it
	 * before each usage and after each pass.
	 */
	AtomicBoolean stopPolling = new AtomicBoolean();
	/**
	 * Becomes true only after the poller completes a pass with no stop request; readRow throws
	 * until then, and a close or a communication failure clears it again.
	 */
	AtomicBoolean liveData = new AtomicBoolean(false);
	
	/**
	 * Null until deviceDetected builds the blob; the polling loop and both getUsage lookups
	 * iterate it, so they depend on detection having run.
	 */
	Vector<Usage> usages = null;
	
	/**
	 * Cursor for the row readRow returns when no row is forced: 0 after STOP or repeated NAKs,
	 * otherwise advanced on each ACK and wrapped back to 1.
	 */
	private Integer nextRowNumber = 0;
	/**
	 * A row forced by a write or a handshake; readRow returns it instead of the cursor row until
	 * an ACK arrives after it has been read.
	 */
	Row nextRow = null ;
	boolean nextRowRead = false;
	
	Thread pollingThread = null;
	/**
	 * Counts consecutive NAKs; only an ACK sets it back to zero.
	 */
	int nakCount = 0;
	
	/**
	 * A write to the usage with the slave ID is not forwarded to the device; writeMultiByteMessage
	 * instead queues the row holding the master ID and updates the blob itself.
	 */
	public static final String kSlaveHandshakeUsageID = "02:04.08.05";
	public static final String kMasterHandshakeUsageID = "02:04.08.06";
	
	/**
	 * Registers this engine with the power source through startCommunicating right away, passing
	 * itself as the listener; any exception from that call propagates out of the constructor.
	 */
	public MicrolinkMasterEngine(IMicroLinkTranslator theSlave, IAdapterPowerSource ps) throws Exception
	{
		this.ps = ps;
		this.theSlave = theSlave;	
		this.ps.startCommunicating(this);
	}
	
	
	/**
	 * Called when a device is detected.
	 * 
	 * Waits for the device series, flags the UPS capabilities accordingly,
	 * loads the dictionaries and the series file, builds the blob from them
	 * and starts the polling thread. If a slave is attached it waits for
	 * live data and then starts the slave's row reading.
	 */
	@Override
	public synchronized void deviceDetected() 
	{
		theLogger.debug("Device Detected");
		
		Object QStationaryDocument = null;	
		String series = null;

		// Wait until the device reports its series
		while( (series = ps.getSeries()) == null)
		{
			try 
			{
				// No retry limit: detection blocks here for as long as getSeries returns null, and
				// interrupts are ignored.
				Thread.sleep(500);
			} catch (InterruptedException ix) 
			{
			}
		}
		
		theLogger.info("Device Detected got series:"  +  series);
		int count =0;

		/** Wait for the UPS capabilities data model to become available */
		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		// Bounded to 60 tries of 500 ms, about 30 seconds; after that detection goes on without
		// the capabilities model.
		while(upsCapabilities == null && count < 60)
		{
			try
			{
				theLogger.info("Waiting to get upsCapabilities...");
				Thread.sleep(500);
			} catch (InterruptedException ix) 
			{
			}
			upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
			count++;
		}
		
		// At most one capability flag is set, chosen by the series name; any series not listed
		// below leaves the model untouched.
		if(upsCapabilities == null )
		{
			theLogger.error("Could not get UPSCapabilities DM, unit will be treated as non Medium Offer UPS");
		}
		else if(series.equals("SerialMedium") || series.equals("USBMedium"))
		{
			theLogger.info("Detected Medium Offer UPS ");
			upsCapabilities.setMediumOffer(true);
		}
		else if(series.equals("USBCougar") || series.equals("SerialCougar"))
		{
			theLogger.info("Detected Cougar UPS ");
			upsCapabilities.setCougar(true);
		}
		else if(series.equals("USBBackUPS"))
		{
			theLogger.info("Detected BackUPS");
			IPCBESettings ipcbe = DataModelRegistry.getDataModel(IPCBESettings.class);
			if (ipcbe != null && ipcbe.getProtocolId().equals(5))
			{
				theLogger.info("deviceDetected - switching from USB UPSLink to USB Back-UPS protocol");
				ipcbe.setProtocolId(7);
			}
		}
		
		QStationaryDocument = null;
		String seriesFileName = null;
		
		String theDictionaryFile = "ulDictMaster-63.xml";
		String theFactoryDictionaryFile = "ulDictFactorySeries18-9.xml";
		
		// Only SimpleSignaling uses its own series file; every other series shares the same one.
		if(series.equals("SimpleSignaling"))
		{
			seriesFileName = "ulFactorySeries1201-1-SimpleSignaling.xml";
		}
		else
		{
			seriesFileName = "ulFactorySeries1201-1.xml";
		}
		
		theLogger.debug("Create blob from seriesfile:" + seriesFileName + ", UPSSeries:"  );
		
		try 
		{
			// Collects parse problems from both dictionaries and the series file instead of
			// stopping at the first one.
			Vector<Throwable> exceptions= new Vector<Throwable>();
			DataDictionary dd = new DataDictionary();
			
			Document theMasterDictionary = null;
			// Each of the three files is handled the same way: decrypt into a Document, and if
			// that throws an Exception or runs out of memory, parse the plain file from
			// ../dev/microLinkData, or from the working directory when that path does not exist.
			try
			{
				theLogger.debug("Decrypt MasterDict");		
				theMasterDictionary = XMLUtil.decryptMicrolinkFile(theDictionaryFile);		
			}
			catch(OutOfMemoryError ex)
			{
				theMasterDictionary = null;
				theLogger.error("Out Of Memory errror decrypting dictionary");
			}
			catch (Exception e)
			{
				theLogger.error("error decrypting Master Disctionary:" + e.getClass() + "  " + e.getMessage() );
			}
			
			if(theMasterDictionary != null)
			{
				theLogger.debug("Parse Master Dictionary");
				dd.parseDictionaryFile(theMasterDictionary, exceptions);
			}
			else
			{
				theLogger.error("Unable to decode Dictionary File, Loading local version instead");
				File fullMasterDictionary = new File("../dev/microLinkData/" + theDictionaryFile);
				if(!fullMasterDictionary.exists())
				{
					fullMasterDictionary = new File(theDictionaryFile);
				}
				// If neither file exists, the working-directory path is still handed to the
				// parser.
				dd.parseDictionaryFile(fullMasterDictionary.getAbsolutePath(), exceptions);
			}
			
			// Dropping the decrypted document and requesting a collection before the next
			// decryption lowers peak memory, which matters because decryption is guarded against
			// OutOfMemoryError.
			theMasterDictionary = null;
			System.gc();
			
			Document theFactoryDictionary = null;
			try
			{
				theLogger.debug("Decrypt Factory Dict.");	
				theFactoryDictionary = XMLUtil.decryptMicrolinkFile(theFactoryDictionaryFile);
			}
			catch(OutOfMemoryError ex)
			{
				theFactoryDictionary = null;
				theLogger.error("Out Of Memory errror decrypting factory dictionary");
			}
			catch (Exception e)
			{
				theLogger.error("error decrypting factory dictionary:" + e.getClass() + "  " + e.getMessage() );
			}
			
			if(theFactoryDictionary != null)
			{	
				theLogger.debug("Parse Factory Dictionary");
				dd.parseDictionaryFile(theFactoryDictionary, exceptions);
			}
			else
			{
				theLogger.error("Unable to decode Factory File, Loading local version instead");
				File fullFactoryDictionary = new File("../dev/microLinkData/" + theFactoryDictionaryFile);
				if(!fullFactoryDictionary.exists())
				{
					fullFactoryDictionary = new File(theFactoryDictionaryFile);
				}
			
				dd.parseDictionaryFile(fullFactoryDictionary.getAbsolutePath(), exceptions);
			}
			
			
			theFactoryDictionary = null;
			System.gc();
			
			theLogger.debug("loading series file");
			// SeriesFile is built on top of the dictionary, so both dictionaries have to be parsed
			// before the series file.
			SeriesFile sf = new SeriesFile(dd);
			
			theLogger.debug("Device Detected got series" );
			Document theSeriesFile = null;
			
			try
			{
				theLogger.debug("Decrypt Series File.");
				theSeriesFile = XMLUtil.decryptMicrolinkFile(seriesFileName);
			}
			catch(OutOfMemoryError ex)
			{
				theSeriesFile = null;
				theLogger.error("Out Of Memory errror decrypting series file");
			}
			catch (Exception e)
			{
				theLogger.error("error decrypting Series File:"  + e.getClass() + "  " + e.getMessage() );
			}
			
			
			/** If decryption failed, the unencrypted file is loaded from the dev directory */
			if(theSeriesFile != null)
			{
				theLogger.debug("Parse Series File");
				sf.parse(theSeriesFile, series);
			}
			else
			{
				File fullOne = new File("../dev/microLinkData/" +seriesFileName);
			
				if(!fullOne.exists())
				{
					fullOne = new File(seriesFileName);
				}

				sf.parse(fullOne.getAbsolutePath(), series);
			}

			
			// Series file errors do not stop detection; the blob is still built from whatever was
			// parsed.
			if(sf.hasExceptions())
			{
				exceptions.addAll(sf.getExceptions());
				theLogger.error("Exceptions creating the blob from the series file.  Functionality may not work");
			}
			
			// see which translators override the series file settings
			ArrayList<String> translatorsOverridingSeriesFile = ps.getTranslatorsOverridingSeriesFile();	
			
			// The supported command list is refreshed before probing, as it is again at the start
			// of every poll pass.
			ps.updateSupportedCommands();
			// The usages are copied into a new Vector, so sf.removeUsage inside the loop does not
			// change the collection being iterated.
			Vector<Usage> availableUsages = new Vector<Usage>(java.util.Arrays.asList(sf.getAllUsages()));
			for(Usage u : availableUsages)
			{
				String fquid = u.getNewFquid();
				theLogger.debug("Row:" + u.getParentRef().getBlobRow() + " " + fquid +"\t\t" + u.getFormattedFqun() + "\t\t Type:" + u.getDataType() + u.getByteWidth());
				
				try{
					// this could result in sending commands to a ups that may or may not support the setting
					long start = System.nanoTime();
					// On the first detection theBlob is still null, so pollUsage only queries the
					// device here; an UnsupportedUsageException from it is what removes the usage
					// below.
					pollUsage(u);
					long end = System.nanoTime();
					long elapsedTimeMS = (end - start)/1000000;
					// Only probes slower than 500 ms are logged.
					if(elapsedTimeMS > 500)
					{
						theLogger.info("Polling: " + u.getName() + " took: \t\t\t\t" + elapsedTimeMS);
					}
					
					IMicroLinkDataType dataObj = u.getDataObject();
					theLogger.trace("Force set Usages");
					
					// range and mask handling needs the concrete data type
					if(dataObj instanceof AbstractMicroLinkDataType)
					{
						AbstractMicroLinkDataType theRealObject = (AbstractMicroLinkDataType)dataObj;
						if(theRealObject.hasMaxMinValue())
						{
							/** These two usages keep the range from the series file */
							if(!(	fquid.equals("02:04.0A.0D") 
									|| fquid.equals("02:04.0A.0E")	))
							{
								theLogger.trace("{} hasMaxMinValue ", u.getName());
								// queryRange yields [min, max]; a null result keeps the range from
								// the series file.
								Integer minMax[] = ps.queryRange(fquid);
								if(minMax != null)
								{
									theRealObject.setMinMaxFromInt(minMax[0],minMax[1]);
								}
							}
						}
						if(theRealObject instanceof MicroLinkBitfield)
						{
							// in some instances we want to just use the mask from series file
							// in other instances we need to overwrite it with what we get from UPS 
							
							if (translatorsOverridingSeriesFile.contains(fquid))
							{
								theLogger.debug("Overwriting bitfield bitmask with value from UPS for "+fquid);
								
								// note: this will change the mask used in the blob
								// need to cast to get to MicroLinkBitfield-specific functions
								IMicroLinkDataType dmd = ps.queryDevice(fquid);	
								if(dmd instanceof MicroLinkBitfield)
								{
									String maskFromTranslator = ((MicroLinkBitfield)dmd).getMaskHexStr(); // set this new mask
									theLogger.trace("maskFromTranslator: "+maskFromTranslator);
									((MicroLinkBitfield)theRealObject).setMaskHex(maskFromTranslator);
								}
							}
							
							else
							{
								theLogger.debug("Using bitfield bitmask from series file for "+fquid);
							}
						}
					}
				}
				catch(UnsupportedUsageException uue)
				{
					// the device does not support this usage, drop it from the series file
					sf.removeUsage(u);
					theLogger.error("Removing unsupported feature:" + u.getFqun() );
				}
				catch (Exception e)
				{
					// Any other failure is only logged, so the usage stays in the series file and
					// still ends up in the blob.
					theLogger.error("ERROR setting the range on:" + u.getFqun() + " " + e.getLocalizedMessage());
				}
				catch(Throwable t)
				{
					theLogger.error("ERROR setting the range on:" + u.getFqun() + " " + t.getLocalizedMessage());
				}
			}
			
			theLogger.debug("Create Blob");
			// Built after the removals, so the blob holds only usages that did not raise
			// UnsupportedUsageException.
			theBlob = new DataBlob(sf);
			synchronized (theBlob) 
			{
				theBlob.initialize();	
				usages = theBlob.getAllUsages();
			}
		
			theLogger.warn("Blob created with " + usages.size() + " usages");
			// Cleared here because a previous close or communication failure may have set it.
			stopPolling.set(false);
			
			// A new thread is started only if none is running; a thread still alive keeps polling
			// and reads the new usages list at its next pass, since each for loop reads the field
			// afresh.
			if(pollingThread == null || !pollingThread.isAlive())
			{
				theLogger.debug("Device Detected: Starting Polling thread");
				pollingThread = new Thread()
				{
					@Override
					public void run()
					{
						devicePollingThread();
					}
				
				};
				pollingThread.start();
			}
			
		} catch (Exception e) 
		{
			theLogger.error("Exception detecting device  " + e.getClass() + ":" + e.getMessage());
			theLogger.error("Exception detecting device  ",e );
		}	
		
		if(theSlave != null)
		{
			// Polls in 100 ms steps until the first full pass sets liveData or the polling thread
			// ends, so the slave does not start reading rows that readRow would still reject.
			while(pollingThread.isAlive() && !liveData.get() )
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					theLogger.debug("Waiting for live data");
				}
			}
					
			theLogger.debug("Detected, start the readRow");
			// The timer is restarted on every detection, while doReadRow runs only once for the
			// engine's lifetime.
			theSlave.startReadRowTimer();
			if(first)
			{
				first = false;
				theLogger.debug("Detected, start the readRow2");
				theSlave.doReadRow();
				theLogger.debug("Detected, start the readRow3");
			}
		}
		theLogger.debug("Device Detected DONE");
	}
	
	/**
	 * Body of the polling thread: it logs the usage layout, then repeats passes that refresh the
	 * supported commands, poll each usage under writeLock with a 10 ms pause between usages, mark
	 * the data as live and sleep one second, until stopPolling is set.
	 */
	private void devicePollingThread()
	{
		theLogger.debug("-------------Supported Usages---------------------");
		for(Usage u: usages)
		{
			theLogger.debug("Row:" + u.getParentRef().getBlobRow() + " " + u.getNewFquid() + "\t\t" + u.getFormattedFqun() + "\t\t Type:" + u.getDataType() + u.getByteWidth());
		}
		theLogger.debug("------------------------------------------------------");

		stopPolling.set(false);
		
		while(!stopPolling.get())
		{
			long start = 0;
			theLogger.debug("------------Poll the USB UPS------------------");

			ps.updateSupportedCommands();
			for(Usage u: usages)
			{
				start = System.nanoTime();
				
				// Checked before each usage, so a close or a communication failure ends the pass
				// without querying the remaining usages.
				if(stopPolling.get())
				{
					// allow instantaneous jump out so we can shutdown asap! 
					break;
				}
				try
				{
					// especially important to lock here to make sure no read/writes go to UPS at same time 
					synchronized(writeLock)
					{
						theLogger.trace("poll gotWriteLock");
						pollUsage(u);
						theLogger.trace("poll gotWriteLock DONE");
					}
					Thread.sleep(10);	// short pause between usages
				} 
				catch (Throwable e) 
				{
					theLogger.error("Error polling for usage:" + u.getFqun() + ". " + e.getLocalizedMessage());
				}
				long end = System.nanoTime();
				long elapsedTimeMS = (end - start)/1000000;
				if(elapsedTimeMS > 500)
				{
					theLogger.info("Polling: " + u.getName() + " took: \t\t\t\t" + elapsedTimeMS);
				}
			}
			theLogger.trace("-------------Poll DONE--------------------------");

			// A pass cut short by a stop request does not set liveData, and the loop then exits.
			if(!stopPolling.get())
			{
				liveData.set(true);
				/** Notify anyone waiting on a live blob that their wait is over */
				
				/**
				 * Sleep between every poll loop
				 */
				try
				{
					Thread.sleep(1000);
				}catch(InterruptedException ix)
				{
					theLogger.debug("poll loop sleep got intereupted");
				}
			}
		}
		theLogger.debug("-------------Poll LOOP EXIT-------------------");

	}
	
	/**
	 * Queries the device for the usage's ID and copies the value bytes into the blob at the
	 * usage's row and offset. UnsupportedUsageException is passed on to the caller; a closed
	 * device or communication failure stops polling, clears liveData and reports the device as not
	 * responding, but the caller's loop still goes on.
	 */
	private void pollUsage(Usage u) throws UnsupportedUsageException
	{
		try
		{
			theLogger.trace("pollUsage:" + u.getNewFquid());
			IMicroLinkDataType data = ps.queryDevice(u.getNewFquid());
			// A null blob, as on the first detection's probe, means the value is queried but not
			// stored.
			if(data != null && theBlob != null)
			{
				writetoBlob(u,data.getValueByteArray());
			}
			else
			{
				theLogger.debug("query device returned null for " + u.getName());
			}
		}
		catch(DeviceClosedException | CommunicationException dce)
		{
			// stop polling and report the device as not responding
			theLogger.debug("Communication with the device failed:" + dce.getLocalizedMessage());
			stopPolling.set(true);
			liveData.set(false);
			ps.deviceNotResponding();
		}
		/**
		 * In the case of other errors simply log the message and continue 
		 */
		catch(DeviceLockException | InvalidValueException | InvalidObjectIdException ix )
		{
			theLogger.error("Error polling for usage:" + u.getNewFquid() + ". " + ix.getLocalizedMessage());
		}
	}
	
	/**
	 * You have to pass this method the byte array that you are getting from the
	 * device.  This method checks the data length against the usage width and
	 * writes the data to the blob at the usage's location.
	 * 
	 * @param byteData - usage=tradition byte array
	 * @return the result of the blob write 
	 */
	private int writetoBlob(Usage u, byte[] byteData)
	{
		int result = 1;
		
		DataElement de = u.getParentRef();
		int myRow = de.getBlobRow();
		int myOffset = de.getBlobOffsetInRow();
		
		// A length mismatch is only logged; the write below still uses the usage's declared byte
		// width.
		if(u.getByteWidth() != byteData.length)
		{
			theLogger.error("Incorrect length Data provided by device for usage:" + u.getName());
		}
		
		result = theBlob.masterSetData((byte)myRow, (byte) myOffset, (byte)u.getByteWidth(), byteData);
		
		return result;
	}

	public void openDevice() {
		theLogger.debug("openDevice");
	}

	/**
	 * Stops the poller at its next check and closes readRow at once, then terminates the power
	 * source without waiting for the polling thread to end.
	 */
	public void closeDevice() {
		theLogger.debug("closeDevice");
		stopPolling.set(true);
		liveData.set(false);
		ps.terminate();
	}

	public boolean isDeviceOpen() {
		// Returns false if deviceDetected has not yet created the polling thread.
		theLogger.debug("isDeviceOpen");
		// Reads the field once, so the null check and isAlive use the same thread reference.
		Thread thread = pollingThread;
		return thread != null && thread.isAlive();
	}

	/**
	 * Throws an IOException with no message until a full poll pass has finished. A forced row is
	 * returned again on every call until an ACK clears it; otherwise the cursor row is returned,
	 * and only an ACK advances the cursor.
	 */
	public synchronized Row readRow() throws IOException, TimeoutException 
	{
		if( ! liveData.get()){
			theLogger.debug("Device is not active");
			throw new IOException();
		}
		
		Row rowtoSend = null;
		synchronized(nextRowNumber)
		{
			if(nextRow != null)
			{
				theLogger.trace("readRow(): Forced Row:"+nextRow.getRowNumber() );
				rowtoSend = nextRow;
				nextRowRead = true;
			}
			else
			{
				theLogger.trace("readRow():"+ nextRowNumber);
				rowtoSend = getRow(nextRowNumber);
			}
		}

		return rowtoSend;
	}

	public boolean isMicrolinkSupported() 
	{
		theLogger.trace("isMicrolinkSupported");
		return true;
	}

	public synchronized boolean writeSingleByteCommand(char c) 
	{	
		// Single byte commands are as such
		//   ACK = 0xfe
		//	 NAK = 0xfd
		//   STOP = 0xf7
		
		synchronized(nextRowNumber)
		{
			// Any other character is ignored, and the method returns true whatever it receives.
			switch (c)
			{
				case (char)0xF7:
				{
					theLogger.debug("kSTOP");
					nextRowNumber = 0;
				}
				break;
				case (char)0xFD:
				{
					theLogger.debug("NAK");
					nakCount ++;
					// Example: two NAKs leave the cursor alone, the third resets it to 0; since
					// only an ACK clears nakCount, every further NAK resets it again.
					if(nakCount >= 3)
					{
						theLogger.debug("Too many naks, returning to row 0");
						nextRowNumber = 0;
					}
				}
				break;
				case (char)0xFE:
				{
					theLogger.trace("ACK nextRowRead: " + nextRowRead +", nextRow: " + nextRow);
					nakCount = 0;
					
					// An ACK while a forced row is pending clears it only once readRow has
					// returned it, and the cursor does not move, so the normal sequence resumes
					// where it left off.
					if(nextRow != null)
					{
						if(nextRowRead)
						{
							nextRow = null;
						}
					}
					else
					{
						// The wrap goes to 1, not 0: with theNumRows 10, an ACK after row 9 gives
						// row 1, so row 0 is sent only after STOP or NAKs.
						nextRowNumber ++;
						if(nextRowNumber >= theBlob.theNumRows)
						{
							nextRowNumber = 1;
						}
					}
					theLogger.trace("ACK nextRowNumber: " + nextRowNumber);
				}
				break;
			}
		}
		return true;
	}

	public synchronized boolean writeMultiByteMessage(char[] message) 
	{
		long start = System.nanoTime();
		theLogger.debug("=================writeMultiByteMessage:" + String.copyValueOf(message));

		boolean returnCode = true; 
		
		// message layout: row, offset, length, payload
		if(message.length < 3 || message[2] > message.length - 3)
		{
			theLogger.error("Malformed multi-byte message, length:" + message.length);
			return false;
		}
		char row = message[0];
		char offset = message[1];
		char length = message[2];
		char[] payload = new char[length];
		for (int i = 0; i < length; i++)
		{
			payload[i] = message[i + 3];
		}
		// Matches only a usage whose start lies exactly at this row and offset; the first match
		// wins.
		Usage u = getUsage(row,offset);
		
		// An unknown usage is only logged and the method still returns true.
		if(u == null)
		{
			theLogger.warn("Writing to an unknown usage");
		}
		/** Special case -- Shouldn't get this command, its for the slave master relationship */
		else if (u.getNewFquid().equals(kSlaveHandshakeUsageID))
		{
			synchronized(nextRowNumber)
			{
				u = getUsage(kMasterHandshakeUsageID);
				assert(u != null );
				
				// The row holding the master handshake usage is queued to be sent next.
				nextRow = getRow(u.getParentRef().getBlobRow());
				nextRowRead = false;
				
				// Sets the first two bytes of this usage's value to 0 and 1 and stores it straight
				// into the blob; nothing is written to the device.
				u = getUsage("02:04.08.09");
				assert(u != null);
				DataElement de = u.getParentRef();
				int myrow = de.getBlobRow();
				int myoffset = de.getBlobOffsetInRow();
				
				byte[] dataBytes = u.getValueByteArray();
				try
				{
					dataBytes[0] = 0;
					dataBytes[1] = 1;
					u.setValue(dataBytes);
					theBlob.masterSetData((byte)myrow, (byte)myoffset, (byte)u.getByteWidth(), u.getValueByteArray() );
				} catch (Exception ix) {
					theLogger.error("Error setting the AuthenticationUsage:" + ix.getLocalizedMessage());
				}
			}
		}
		else
		{
			theLogger.debug("writeMultiByteMessage: usage:" + u.getName()  + " Row:" + row + " Offset:" + (int)offset + " length:" + (int)length );
			
			theLogger.debug("write message:" + u.getName());
			try
			{

					theLogger.trace("write to the device");
					// writeLock keeps the poller from querying during the write. The same usage is
					// then repolled so the blob holds the value the device reports, and its row is
					// queued so the reader sees the change on its next readRow.
					synchronized(writeLock)
					{
						theLogger.trace("write to the device, GOT writeLock");
						ps.writeToDevice(u.getNewFquid(), payload);
						theLogger.trace("write to the device: DONE");
						synchronized(nextRowNumber)
						{
							theLogger.trace("poll the device");
							pollUsage(u);
							theLogger.trace("poll the device done");

							nextRow = getRow(u.getParentRef().getBlobRow());
							nextRowRead = false;
						}
					}	
				theLogger.trace("got Lock DONE");

				returnCode = true;
			}
			catch (DeviceLockException | DeviceClosedException |
						InvalidValueException | InvalidObjectIdException | UnsupportedUsageException | CommunicationException e) 
			{
				theLogger.error("error writing to the device:"+ e.getLocalizedMessage());
				returnCode = false;
			}
		}
					
		long end = System.nanoTime();
		long elapsedTimeNS = end - start;
		theLogger.debug("end writeMultiByteMessage:" + elapsedTimeNS);
		return returnCode;
	}
	
	/**
	 * Frames a row as its number's low byte, the row bytes and two checksum bytes computed over
	 * everything before them; for example, a 16-byte row gives 19 chars, with the checksum over
	 * the first 17. Row 0 becomes a Row0, and an invalid row is still returned after it is logged.
	 */
	private Row getRow(Integer number)
	{
		theLogger.trace("rowNo: " + number);
		
		Row theRow = null;
		byte[] rowToSend = theBlob.getRowCopy(number);
		
		char[] rowChars = new char[rowToSend.length + 3];
		rowChars[0] = (char)(number.byteValue() & 0xFF);
		for (int i = 0; i < rowToSend.length; i++)
		{
			rowChars[i+1] = (char)(rowToSend[i] & 0xFF);
		}
		
		short[] rowCrcs = Checksum.calcChecksum(rowChars, rowChars.length - 2);
		assert(rowCrcs != null);
		rowChars[rowChars.length - 2] = (char)(rowCrcs[0] & 0xFF);
		rowChars[rowChars.length - 1] = (char)(rowCrcs[1] & 0xFF);
		
		if(number == 0)
		{
			theRow = new Row0(rowChars);
		}
		else
		{
			theRow = new Row(rowChars);
		}
		
		if(!theRow.isValid()){
			theLogger.error("something wrong creating the row:" + number);
		}
		
		return theRow;
	}

	public int getDelayBetweenWriteAndRead() {
		return 5;
	}
	
	/**
	 * Linear search over usages; returns null when nothing matches.
	 */
	private Usage getUsage(int row, int offset)
	{
		Usage out = null;
		
		for(Usage u: usages)
		{
			DataElement de = u.getParentRef();
			int myRow = de.getBlobRow();
			int myOffset = de.getBlobOffsetInRow();
			if((myRow == row) && ((myOffset == offset)))
			{
				out = u;
				break;
			}
		}
		
		return out;
	}
	
	/**
	 * Returns the first usage with this ID, or null if none has it.
	 */
	private Usage getUsage(String fquid)
	{
		Usage out = null;
		
		for(Usage u: usages)
		{
			if(u.getNewFquid().equals(fquid))
			{
				out = u;
				break;
			}
		}
		
		return out;
	}

}
