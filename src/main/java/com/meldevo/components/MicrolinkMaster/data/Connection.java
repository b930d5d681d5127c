/*
 * Holds the parameters for a link: master or slave mode, COM port, baud rate, bit rate, row
 * geometry and factory mode, plus a connected flag and a range-check flag shared by all instances.
 * The no-argument constructor applies defaults(), while the serial constructor stores its
 * arguments directly and accepts only the master or slave link mode. toString lists most fields
 * one per line.
 */
package com.meldevo.components.MicrolinkMaster.data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* *
 * Basic data holder class for the connection parameters.
 */

public class Connection {	
			
	private static final Logger Logger = LogManager.getLogger( Connection.class );

	private static final String kNEWLINE          = System.getProperty( "line.separator" ) ;
   	private static final int    kDEFAULT_BITRATE  = 500 ;

    public static final short kMasterMode   	  = 0 ;
    public static final short kSlaveMode    	  = 1 ;

    public static final short kCANTransportMode   = 1 ;
    public static final short kSerialTransportMode= 2 ;
    public static final short kUSBTransportMode   = 3 ;
    public static final short kPCANTransportMode  = 4 ;
    public static final short kUSBCANTransportMode= 5 ;
    public static final short kNICANTransportMode = 6 ;
    
	/**
	 * Both an unset mode and a mode rejected by the serial constructor leave this at 0, which
	 * equals kMasterMode.
	 */
	private short theULinkMode           	              ;
	private String theComPort            	              ;
	private String theBaudRate           	              ;
	/**
	 * Only this initializer and defaults() set the field, so both constructors end up with 500.
	 */
	private int    theBitRate            	= kDEFAULT_BITRATE   ;
	private short  theRowWidth    	                      ;
	private short  theNumOfRows   	                      ;
	protected short    theFactoryMode         	              ;
	private boolean 	theConnectedFlag    	              ;
	/**
	 * Static, so every Connection shares one flag, and each no-argument construction resets it to
	 * true through defaults().
	 */
	private static boolean   theRangeCheckFlag 	= true        ;

    

	public Connection() throws Exception {
		Logger.debug( "Connection ctor 1 invoked" ) ;
		// connection defaults
		defaults();
	}
 
   /**
	 * Creates a UL Connection for a serial UL Link
	 * @param aULinkMode
	 * @param aComPort  
	 * @param aBaudRate 
	 * @param aRowWidth 
	 * @param aNumOfRows
	 * @param aFactoryMode
	 */
	public Connection( short    aULinkMode
                          , String aComPort  
	                      , String aBaudRate 
	                      , short  aRowWidth 
	                      , short  aNumOfRows
	                      , short aFactoryMode ) {
                                                        
  		Logger.debug( "Connection: serial connection invoked" ) ;
		
		// This constructor does not call defaults(), so theRangeCheckFlag keeps whatever value it
		// already had.
		theConnectedFlag   = false ;
			 
  		this.theBaudRate = aBaudRate ;
	    this.theComPort  = aComPort  ;
	    this.theRowWidth = aRowWidth ;
	    this.theNumOfRows= aNumOfRows;
	    this.theFactoryMode = aFactoryMode ;
	    
	    // Any other mode, for example 2, is only logged at debug level, and the object is still
	    // built with mode 0.
	    if( ( aULinkMode == kMasterMode ) || ( aULinkMode == kSlaveMode )) {
	    	this.theULinkMode = aULinkMode ;
	    } else {
	    	Logger.debug( "Connection:  Invalid link mode specified" ) ;
	    } 
	}

   	/**
	 * returns a string of all the connection parameters.
	 *
	 * @return String of all the connection parameter
	 *
	 */
    @Override
	public String toString(){
       	StringBuffer aBuffer = new StringBuffer();
       	
       	// Factory mode is left out of this listing, and the output begins with a line separator
       	// before the heading.
       	aBuffer	.append( kNEWLINE )
	            .append( "=== Connection ===" )
	            .append( kNEWLINE )
	            .append( "Connected  : " ).append( this.theConnectedFlag )
	            .append( kNEWLINE ) 
	            .append( "BaudRate   : " ).append( this.theBaudRate )
	            .append( kNEWLINE ) 
	            .append( "BitRate    : " ).append( this.theBitRate )
	            .append( kNEWLINE ) 
	            .append( "ComPort    : " ).append( this.theComPort )
	            .append( kNEWLINE )
	            .append( "rowWidth   : " ).append( this.theRowWidth )
	            .append( kNEWLINE )
	            .append( "numOfRows  : " ).append( this.theNumOfRows )
	            .append( kNEWLINE )	            
	            .append( "linkMode   : " ).append( this.theULinkMode )
	            .append( kNEWLINE ) ;

  		return aBuffer.toString(); 
	}

	private void defaults() {
		theConnectedFlag 	= false; 
	   	theBaudRate 		= "9600" ;
	   	// The defaults describe a serial port on COM4 at 9600 baud with no row geometry set.
	   	theComPort  		= "COM4" ;
	   	theBitRate			= kDEFAULT_BITRATE ;
	   	theRowWidth 		= 0 ;
	   	theNumOfRows    	= 0 ;
		theRangeCheckFlag	= true;
	}

	public static boolean getRangeCheck(){
		return theRangeCheckFlag;
	}
	
} // class Connection -----------------------------------------------------------------------------------
