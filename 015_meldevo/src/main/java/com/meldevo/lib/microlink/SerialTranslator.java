/*
 * Drives a serial port through the javax.comm API to exchange raw MicroLink rows with the UPS.
 * openDevice sets the port to 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control,
 * and marks the device open only once every setup step has succeeded. Each write first discards
 * pending input and then sends bytes on the output stream. readRow pulls one row a character at a
 * time through readCharacter, which polls the input stream. theRowSize carries the row length
 * learned from the last row 0 into every later read, and theLockObject serializes writes, flushes
 * and single-character reads.
 */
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

/**
 * This class is responsible for low level communications to and from the UPS.
 * At this layer, raw rows go in and out of the UPS via calls to writeSingleByteCommand()
 * and readRow() which send and receive raw rows to and from the UPS.
 * Those raw rows consist of a starting character (row number) followed by the row data.
 * No beautification, filtering or parsing of the data gets done at this level.
 */
public final class SerialTranslator implements IDeviceTranslator
   {
   private static final Logger logger = Logger.getLogger(SerialTranslator.class);
   /**
    * Receive timeout in milliseconds, handed to enableReceiveTimeout in openDevice; any value
    * above zero enables it.
    */
   private final Integer theReadTimeout = new Integer( 200 );
   /**
    * Input buffer size requested when the port reports a size of zero.
    */
   private final int kDefaultReadBufferSize = 10;
   /**
    * Milliseconds readCharacter may wait for each character of a row after the first.
    */
   private static final int kInterCharacterTimeout = 25;
   private static final int kMaxPacketSize = 242;
   private static final int kMaximumPacketDuration = 6050;
   /**
    * Number of data characters in a row. It starts at 8 and is replaced by the size byte of each
    * row 0, so every later non-zero row is read with the length from the most recent row 0.
    */
   private int theRowSize = 8;
   /**
    * Set only at the end of a fully successful openDevice and cleared by closeDevice; every write,
    * flush and character read checks it first.
    */
   private boolean theDeviceIsOpened;
   private String  thePortName;
   private SerialPort thePort;
   private InputStream theInputStream;
   private Integer theReadBufferSize;
   private OutputStream theOutputStream;
   /**
    * Monitor shared by the write methods, flush and readCharacter. flush is also called from
    * inside the write methods' synchronized blocks, which works because Java monitors are
    * reentrant.
    */
   private Object theLockObject = new Object();
   /**
    *
    * @param pPortName
    */
   public SerialTranslator( String pPortName )
      {
      thePortName = pPortName;
      }
   /**
   * @return
   */
   public boolean isMicrolinkSupported()
      {
      return true;
      }
   /**
    * This function opens the device for read/write
    */
   public void openDevice()
   {
      if( isMicrolinkSupported() )
      {
         int dataBits    = SerialPort.DATABITS_8;
         int stopBits    = SerialPort.STOPBITS_1;
         int parity      = SerialPort.PARITY_NONE;
         int baudRate    = 9600;
         int flowControl = SerialPort.FLOWCONTROL_NONE;
         CommPortIdentifier portID = null;

         try
         {
            // Throws NoSuchPortException for an unknown name, which is logged at debug level only
            // and leaves the device closed.
            portID = CommPortIdentifier.getPortIdentifier(thePortName);
            // is this a serial device identifier?
            if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
               // if the device isn't currently owned, try to open it
               if (!portID.isCurrentlyOwned())
               {
                  try
                  {
                     // open the port
                     this.thePort = (SerialPort)portID.open("uLink Slave", 4000);

                     if (logger.isDebugEnabled()) {
                      logger.debug("Port(" + this.thePortName + ") opening serial port");}
                     // Each setup step below runs only while thePort is still non-null. A failing
                     // step closes the port and nulls it, so the remaining steps are skipped and
                     // the device stays closed.
                     if (this.thePort != null)
                     {
                        try
                        {
                           // set up the serial port
                           this.thePort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
                           this.thePort.setFlowControlMode(flowControl);
                        }
                        catch (UnsupportedCommOperationException e)
                        {
                           if (logger.isDebugEnabled()) {
                           logger.debug("Port(" + this.thePortName + ") UnsuppportedCommOperation");
                           }
                           try
                           {
                              this.thePort.close();
                           }
                           catch (Throwable t) {}

                           this.thePort       = null;
                        }
                     }

                     if (this.thePort != null)
                     {
                        try
                        {
                           this.theInputStream = this.thePort.getInputStream();
                        }
                        catch (IOException e)
                        {
                           if (logger.isDebugEnabled()) {
                              logger.debug("Port(" + this.thePortName + ") unable to open inputstream");}
                           try
                           {
                              this.thePort.close();
                           }
                           catch (Throwable t) {}

                           this.thePort       = null;
                        }
                     }
                     if (this.thePort != null)
                     {
                        // A reported input buffer size of zero means buffering is unavailable, so
                        // a 10-character buffer is requested and recorded instead.
                        theReadBufferSize = new Integer(this.thePort.getInputBufferSize());
                        if (theReadBufferSize.intValue() == 0) //  === buffering is not supported
                        {
                           this.thePort.setInputBufferSize(kDefaultReadBufferSize);
                           theReadBufferSize = new Integer(kDefaultReadBufferSize);
                        }
                        try
                        {
                           this.theOutputStream = this.thePort.getOutputStream();
                        }
                        catch (IOException e)
                        {
                           if (logger.isDebugEnabled()) {
                           logger.debug("Port(" + this.thePortName + ") Unable to open outputstream");}
                           try
                           {
                              this.thePort.close();
                           }
                           catch (Throwable t) {}

                           this.thePort       = null;
                        }
                     }
                     if (this.thePort != null)
                     {
                        // set the read Timeout
                        try
                        {
                           // Always true with the 200 ms value, so the receive timeout is enabled;
                           // a driver that rejects it fails the whole open.
                           if (theReadTimeout.intValue() > 0)
                           {
                              this.thePort.enableReceiveTimeout(theReadTimeout);
                           }
                        }
                        catch (UnsupportedCommOperationException e)
                        {
                           if (logger.isDebugEnabled()) {
                           logger.debug("Port(" + this.thePortName + ") UnsuppportedCommOperation");}
                           try
                           {
                              this.thePort.close();
                           }
                           catch (Throwable t) {}

                           this.thePort       = null;
                        }
                     }

                     if (this.thePort != null)
                     {
                        // Reached only when every step above left thePort non-null.
                        theDeviceIsOpened = true;
                     }
                  }
                  catch (PortInUseException e)
                  {
                     logger.error("Port(" + this.thePortName + ") in use by " + portID.getCurrentOwner());
                  }
               }
               else
               {
                  logger.error("Port(" + this.thePortName + ") in use by " + portID.getCurrentOwner());
               }
            }
            else
            {
               logger.error("Port(" + this.thePortName + ") not a serial port. Type=" + portID.getPortType());
            }
         }
         catch( NoSuchPortException nspe )
         {
            // no such port exists
            if (logger.isDebugEnabled()) {
               logger.debug("Port(" + this.thePortName + ") does not exist.");}
         }
         catch( Throwable t)   // catch-all
         {
            // Any other failure, including a runtime exception from the steps above, is logged and
            // forces the flag to false so the finally block releases the port.
            logger.error("Port(" + this.thePortName + ") bad problem opening serial port", t);
            theDeviceIsOpened = false;
         }
         finally
         {
            // release the port if we failed
            if( !theDeviceIsOpened )
            {
               // Runs on every exit path: a port that was opened but not fully configured is
               // closed and dropped, so it is not left owned by this process.
               if (this.thePort != null)
               {
                  try
                  {
                     this.thePort.close();
                  }
                  catch (Throwable t) {}

                  this.thePort       = null;
               }
            }
         }
      }
      else    // microlink serial is not supported for the device
      {
         if (logger.isDebugEnabled()) {
         logger.debug("MicroLink over USB is not supported for device");}
      }

      // Now, tell the opener "OK" or "BAD" for Port name
      if (logger.isDebugEnabled()) {
         logger.debug(
            "Opening device at port: " + thePortName + (theDeviceIsOpened ? " Succeeded" : " Failed"));
      }
   }
   /**
    * This function closes the serial device
    *
    */
   public void closeDevice()
   {
      // Closes the port only when the open succeeded, but always clears thePort and the flag,
      // leaving the object ready for another openDevice.
      if( theDeviceIsOpened )
      {
         if (logger.isDebugEnabled()) {
         logger.debug("Closing serial port: " + thePortName);}
         if (this.thePort != null)
         {
            try
            {
               this.thePort.close();
            }
            catch (Throwable t) {}
         }
      }
      this.thePort     = null;
      theDeviceIsOpened = false;
   }
   /**
    *
    * @return  boolean
    */
   public boolean isDeviceOpen()
      {
      return theDeviceIsOpened;
      }

   /**
    *
    * @return
    * @throws IOException
    */
   public Row readRow()
      throws IOException, TimeoutException
      {
      char rowChar;
      char[] row = null;
      Row result = null;
      int ACT_READ;

      // The first character, the row number, gets a full second to arrive. The rest of the row
      // uses the 25 ms inter-character timeout, so a gap inside a row raises TimeoutException.
      ACT_READ = 1000;

      //
      // the device must be open
      //
      rowChar = readCharacter( ACT_READ );
      // we must read row zero anyway, just like the others
      if( rowChar == 0 )
         {
         // read the header for row 0
         row = new char[10 + 1];
         // Row 0 is first read as an 11-character header. Index 0 is the row number, indices 1 to
         // 10 are filled here, and index 2 holds the row size.
         for( int i = 1; i < row.length; i++ )
            {
            row[i] = readCharacter( kInterCharacterTimeout );
            }
         // The size is kept for later rows. readCharacter returns the byte as a char from 0 to
         // 255, so the size is unsigned.
         theRowSize = row[2];

         // When the reported size exceeds 8, the row is longer than the header. For a size of 16
         // the array grows to 16 + 2 + 1 = 19 characters, the 11 already read are copied over, and
         // indices 11 to 18 are read next. A size of 8 or less keeps the 11-character header as
         // the whole row.
         if( (theRowSize - 8) > 0 )
            {
            //
            // Let's quickly go check the length to see if its packet data
            //
            char[] TempRow = new char[theRowSize + 2 + 1];
            System.arraycopy( row, 0, TempRow, 0, row.length );
            for( int i = row.length; i < TempRow.length; i++ )
               {
               TempRow[i] = readCharacter( kInterCharacterTimeout );
               }
            row = TempRow;
            }
         }
      else
         {
         //
         // read a normal row
         //
         row = new char[(theRowSize) + 2 + 1];
         // Other rows are sized from the last row 0. With the default size of 8 the array holds 8
         // + 2 + 1 = 11 characters: the row number plus the 10 read here.
         for( int i = 1; i < row.length; i++ )
            {
            row[i] = readCharacter( kInterCharacterTimeout );
            }
         }
         // In both branches the row number goes into index 0 only after the rest of the row has
         // been read.
         row[0] = rowChar;

      //
      // Turn this into a Row
      //
      if( rowChar == 0 )
         {
         // Row 0 is wrapped as Row0 and every other row as a plain Row, both over the same
         // character layout.
         result = new Row0( row );
         }
      else
         {
         result = new Row( row );
         }
      return result;
      }
   /**
    *
    * @param pCommand
    */
   public boolean writeSingleByteCommand( char pCommand )
      {
      // Despite its name, err holds the success result: true when the byte was written, false when
      // the device is closed or the write threw.
      boolean err = true;
      synchronized( theLockObject )
         {
         if( theDeviceIsOpened )
            {
            try
               {
               // Discards any unread input first, so bytes left from earlier traffic are not taken
               // as the reply to this command.
               this.flush();
               // Only the low 8 bits of the char are sent.
               theOutputStream.write( (byte)pCommand );
               }
            catch( IOException e )
               {
               err = false;
               logger.error( e );
               }
            }
         else
            {
            if( logger.isDebugEnabled() )
               {
               logger.debug(
                     "writeSingleByteCommand(" + MicroLinkTranslator.getPrintableChar( pCommand ) + ") - the device is closed!" );
               }
            err = false;
            }
         }
      return err;
      }
   /**
    *
    * @param pCommand
    */
   public boolean writeMultiByteMessage( char[] pCommand )
      {
      boolean err = true;
      synchronized( theLockObject )
         {
         if( theDeviceIsOpened )
            {
            try
               {
               this.flush();

               int Offset = 0;
               int Length = pCommand.length;

               // Each char is sent as its low byte, one write call per character, after the same
               // input flush used for single-byte commands. An IOException partway through returns
               // false, with the earlier bytes already sent.
               for( int i = 0; i < Length; i++ )
                  {
                  theOutputStream.write( (byte)pCommand[i] );
                  }
               }
            catch( IOException e )
               {
               err = false;
               logger.error( e );
               }
            }
         else
            {
            if( logger.isDebugEnabled() )
               {
               logger.debug(
                     "writeMultiByteMessage(\"" + MicroLinkTranslator.getPrintableRow( pCommand ) + "\") - the device is closed!" );
               }
            err = false;
            }
         }
         return err;
      }

   private void flush()
      {
      synchronized( theLockObject )
         {
         if( theDeviceIsOpened )
            {
            try
               {
               int Count = 0;
               // Reads and discards single bytes until available() reports nothing waiting. Any
               // exception is logged rather than thrown, so the write that follows still goes
               // ahead.
               int Available = theInputStream.available();
               while( Available > 0 )
                  {
                  Count += Available;
                  theInputStream.read();  // this just pulls a byte off the stream.
                  Available = theInputStream.available();
                  }

               if( Count > 0 )
                  {
                  if( logger.isDebugEnabled() )
                     {
                     logger.debug( "flushed " + Count + " characters" );
                     }
                  }
               }
            catch( Exception e )
               {
               logger.error( e.toString() );
               }
            }
         }
      }
   /**
    * Polls available() every 10 ms instead of blocking on read, so the wait is bounded by
    * pTimeout. With 25 ms it checks at 0, 10, 20 and 30 ms and gives up after the third sleep with
    * TimeoutException.
    */
   private char readCharacter( int pTimeout )
      throws IOException, TimeoutException
      {
      int result;

      result = -1;
      // The lock is held for one character at a time, so writes on other threads can run between
      // the characters of a row.
      synchronized( theLockObject )
         {
         if( theDeviceIsOpened )
            {
            int waitedMillis = 0;
            boolean waitMore = true;

            while( (waitMore) )
               {
               if( theInputStream.available() > 0 )
                  {
                  waitMore = false;
                  }
               else if( waitedMillis >= pTimeout )
                  {
                  waitMore = false;
                  }
               else
                  {
                  try
                     {
                     Thread.sleep( 10 );
                     waitedMillis += 10;
                     }
                  catch( InterruptedException e )
                     {
                     waitMore = false;
                     }
                  }
               }

            if( (waitedMillis >= pTimeout) )
               {
               throw new TimeoutException( "timeout" );
               }
            else
               {
               if( theInputStream.available() > 0 )
                  {
                  result = theInputStream.read();
                  }
               }
            }

         // result stays -1 when the device is closed, or when an interrupt ended the wait with
         // nothing available; both cases report as IOException. Otherwise read() returns 0 to 255,
         // so the cast to char keeps the byte unsigned.
         if( result == -1 )
            {
            throw new IOException( "-1 end of stream!" );
            }
         }
      return (char)result;
      }
   }
