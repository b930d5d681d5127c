package com.meldevo.m11.arch.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//
// This class is {@link.term package private} and not part of the public API.
// It provides some handy file manipulation functions that are useful for 
// the package.
//
class FileUtility
{
  // /////////////////////////////////////////////////////////////////////////
  //
  // Class constants
  //
  // /////////////////////////////////////////////////////////////////////////
  
  public static final int kEOFSignal = -1;

  // /////////////////////////////////////////////////////////////////////////
  //
  // Class methods
  //
  // /////////////////////////////////////////////////////////////////////////

  // /////////////////////////////////////////////////////////////////////////
  // Method : copyIfSourceExists
  // Desc   : copy data from one file to another
  // ---------------------------
  // Returns none
  //
  // Parameters
  //
  //  sourceFile : source filename
  //  destFile   : destination filename
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void copyIfSourceExists(String sourceFile,String destFile) 
    throws StorageEntryException
  {
    // Despite the name, a missing source is not skipped: FileInputStream throws
    // FileNotFoundException, which is rethrown as StorageEntryException, and the destination is
    // then never opened or truncated.
    File src, dest;
    FileInputStream fis  = null;
    FileOutputStream fos = null;
    
    src  = new File(sourceFile);
    dest = new File(destFile);
    
    // open the streams
    try {
      fis  = new FileInputStream(src);
      fos  = new FileOutputStream(dest);
      
      // if both are valid, do the write
      if ( fis != null && fos != null ) {
        // read a byte
        int b;
        // Copies one byte per read() call until read() returns -1, so an empty source leaves an
        // empty destination, created or truncated.
        while ( (b = fis.read()) != kEOFSignal ) {
          fos.write(b);
        }
      }
    } catch ( FileNotFoundException nfe ) {
    	// Only the exception's toString() text is carried into StorageEntryException, so the
    	// caller gets the message but not the original stack trace.
    	throw new StorageEntryException(nfe.toString());
    } catch ( IOException ioe ) {
    	throw new StorageEntryException(ioe.toString());
    } finally {
      // close the streams down
      if ( fis != null ) {
    // Close failures are swallowed so the second stream is still closed and any exception from the
    // try block is not replaced.
    try { fis.close(); } catch (Exception e ) { };
      }
      if ( fos != null ) {
    try { fos.close(); } catch (Exception e ) { };
      }
    }
  }
  
}
