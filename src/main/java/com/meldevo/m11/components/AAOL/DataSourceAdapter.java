/*
 * Serves AAOL values over the object-id data interface, and builds the packet that goes into the
 * PC Network Shutdown URL. Every get and set first checks that the synchronizer is in state 2. The
 * base URL, action, packet version and context ID start at defaults and can be overwritten through
 * set. Reading the PCNS URL oid rebuilds the binary packet from system properties, the product
 * version and the component list pulled from the upstream source given to setDataSource. The
 * packet is packed with AAOLversion.toInt, wrapped with header, lengths and CRC16, Base64-encoded
 * into theAAOLData, and appended as query parameters to the base URL. Without an upstream source
 * the packet still builds, with version 0.0.0 and zero components.
 */
package com.meldevo.m11.components.AAOL;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.m11component.Listof;
import com.meldevo.m11.ds.arch.m11component.M11Descriptor;
import com.meldevo.m11.ds.services.AAOL.AAOLAction;
import com.meldevo.m11.ds.services.AAOL.AAOLBaseURL;
import com.meldevo.m11.ds.services.AAOL.AAOLContextID;
import com.meldevo.m11.ds.services.AAOL.AAOLPCNetworkShutdownURL;
import com.meldevo.m11.ds.services.AAOL.AAOLVersion;
import com.meldevo.m11.ds.services.AAOL.Group;
import com.meldevo.m11.ds.services.omaha.ProductVersion;
import com.meldevo.m11.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

//===========================================================================================
// Class: DataSourceAdapter
//
// Abstract:
//
// A simple adapter class that will produce the AAOL Packet and URL that is sent
// to the AAOL servers.
// This DataSource will need to query the datasource above for various information
// about the components on the system so that it can build this AAOL Packet.
//-------------------------------------------------------------------------------------------
public class DataSourceAdapter implements IDataSource, IDataConsumer {

    //***********************************************************************************
    //  Constants used throughout this class.
    //
    //-----------------------------------------------------------------------------------
    private static final String kDefaultBaseAAOLURLString = "http://web2.vendor.example/cgi-apps/ce.exe?";  // Magic Number
    /**
     * These are the values of the Action and Version query parameters in the PCNS URL until set
     * replaces them.
     */
    private static final String kDefaultAAOLAction = "help";    //Magic Number.
    private static final String kDefaultAAOLVersion = "1.0";    //Magic Number.
    private static final String kPCNS_APP_COMP_NAME = "Application Component";
    /**
     * Fallback version text for the running product; it parses to 0.0.0, which toInt packs to 0.
     */
    private static final String kPCNS_DEFAULT_COMP_VER = "0.0.0";
    /**
     * Only the low 32 bits of the context ID reach the packet, written as four bytes with the most
     * significant first.
     */
    private static final long kDefaultContextID = 0;

    /**
     * Written as the second byte of the 7-byte MPA header, right after the leading 7.
     */
    private static final int kPNS_MPA_ID = 5;
    /**
     * Written as the flags byte, which is the last byte of the MPA header.
     */
    private static final int kMPA_DATA_VERSION = 1;



    //***********************************************************************************
    //  instance data
    //
    //-----------------------------------------------------------------------------------
    private M11ComponentSynchronizer theSynchronizer;
    /**
     * Upstream source for the product version and the component list; it stays null until
     * setDataSource is called.
     */
    private IDataSource    theDataSource;

    /**
     * This is null when the default URL fails to parse or when set stores a null value, and then
     * the base-URL and PCNS-URL reads both report an error.
     */
    private URL theBaseURL;
    private String theAAOLAction;
    private String theAAOLVersion;
    /**
     * Base64 text of the last packet built; each PCNS URL read rebuilds it, and if building hits
     * an IOException the previous text is kept.
     */
    private String theAAOLData;
    private long   theContextID;
    

    //***********************************************************************************
    // Constructor
    //
    //-----------------------------------------------------------------------------------
    DataSourceAdapter(M11ComponentSynchronizer s) {
	    theSynchronizer = s;
	    theDataSource = null;
	    theAAOLAction = kDefaultAAOLAction;
	    theAAOLVersion = kDefaultAAOLVersion;
	    theContextID = kDefaultContextID;
	    theAAOLData = "";


	    // If the constant fails to parse, the constructor only logs, and theBaseURL keeps its
	    // default of null.
	    try {
	        theBaseURL = new URL(kDefaultBaseAAOLURLString);
	    } catch (MalformedURLException ex) {
	        DEBUG.Log("Malformed URL:  DefaultBaseAAOLURL = " +
		     	kDefaultBaseAAOLURLString );
	    }
    }

    //***********************************************************************************
    // IDataSource Interface methods
    //-----------------------------------------------------------------------------------

    //===================================================================================
    // get the object with the passed in oid
    //-----------------------------------------------------------------------------------
    public GetResult get(ObjectId oid)
    throws InvalidObjectIdException, CommunicationException {
	DEBUG.Break();
	GetResult result = new GetResult();

        // A null oid is rejected with the same exception as a wrong synchronizer state.
        if ( theSynchronizer.getState() != 2 || oid==null) {
	    throw new CommunicationException();
        }

	if (oid.equals(AAOLBaseURL.kOid)) {

	    if (theBaseURL != null) {
		result.setValue(theBaseURL);
	    } else {
		result.setError();
	    }
	} else if (oid.equals(AAOLPCNetworkShutdownURL.kOid)) {
	    // Every read rebuilds the whole packet, so the URL reflects the current context ID,
	    // action, version and component list.
	    String url = computePCNSURL();
	    if (url != null) {
	        result.setValue(url);
	    } else {
		result.setError();
	    }
        } else if (oid.equals(AAOLContextID.kOid)) {
	    // The primitive is boxed because GetResult holds an Object.
	    result.setValue(new Long(theContextID));
	} else if (oid.equals(AAOLAction.kOid)) {
	    
	    if (theAAOLAction != null) {
	        result.setValue(theAAOLAction);
	    } else {
		result.setError();
	    }
	} else if (oid.equals(AAOLVersion.kOid)) {
	    
	    if (theAAOLVersion != null) {
	        result.setValue(theAAOLVersion);
	    } else {
		result.setError();
	    }
	} else {
	    // Oids not matched above get CommunicationException here, not InvalidObjectIdException as
	    // in the offset variant.
	    throw new CommunicationException();
	}

	return result;
    }

    //===================================================================================
    // get the object with the passed in oid and the specified offset
    //-----------------------------------------------------------------------------------
    public GetResult get(ObjectId oid, int offset)
    throws InvalidObjectIdException, CommunicationException {
	GetResult result = new GetResult();

        if ( theSynchronizer.getState() != 2  || oid==null) {
            // not in the correct state
	    throw new CommunicationException();
        }
	// Only oids under the Group prefix are accepted, which matches what getSupportedOids
	// advertises.
	if (!oid.hasPrefixOf(Group.kOid)) {
	    // the oid is invalid
	    throw new InvalidObjectIdException();
	}
	Object o = null;
	switch (offset) {

	case 0:
		break;
	case 1:
		break;
	case 2:
		break;
	case 3:
		break;
	default:
		// Offsets outside 0 to 3 mark the result as an error before the null value is stored.
		result.setError();
	}

	
	result.setValue(o);
		
	return result;
    }

    //===================================================================================
    // get the object with the passed in oid and the specified qualifier
    //-----------------------------------------------------------------------------------
    public GetResult get(ObjectId oid, Object qualifier)
    throws InvalidObjectIdException, CommunicationException,
    	InvalidValueException {

        // Qualified reads are never served, whatever the oid.
        throw new InvalidObjectIdException("This component does not support this method.");
    }

    //===================================================================================
    // set the object represented by value into the object at the designated oid
    //-----------------------------------------------------------------------------------
    public SetResult set(ObjectId oid, Object value)
    throws InvalidValueException, InvalidObjectIdException,
    	CommunicationException {

	    SetResult result = new SetResult();

	    // Writes need synchronizer state 2 as well; a value of the wrong type is traced and
	    // answered unsuccessful.
	    if (theSynchronizer.getState() != 2) {
		throw new CommunicationException();
	    }

	    // The value is converted through toString, so a Long or its text both work, e.g. "42"
	    // gives 42. A null value or unparsable text is caught and reported as unsuccessful.
	    if (oid.equals(AAOLContextID.kOid)) {
		try {
		    // a Long on the bus, its text from a console
		    theContextID = Long.parseLong(value.toString());
		    result.setSuccessful(true);
		} catch (Exception ex) {
		    result.setSuccessful(false);

	            DEBUG.Trace(
			    "AAOL: set: could not write the Context ID");

		}
	    } else if (oid.equals(AAOLBaseURL.kOid)) {

		try {
		    // A value that is not a URL fails the cast and is reported as unsuccessful. A null
		    // value is accepted and leaves theBaseURL null.
		    theBaseURL = (URL) value;
		    result.setSuccessful(true);
		} catch (Exception ex) {
		    result.setSuccessful(false);
	            DEBUG.Trace(
			    "AAOL: set: could not set the AAOL Base URL");

		}
	    } else if (oid.equals(AAOLVersion.kOid)) {
		
		try {
		    // The cast accepts null, which makes later Version reads report an error.
		    theAAOLVersion = (String) value;
		    result.setSuccessful(true);
		} catch (Exception ex) {
		    result.setSuccessful(false);
	            DEBUG.Trace(
			    "AAOL: set: could not set the AAOL Packet Version");

		}
	    } else if (oid.equals(AAOLAction.kOid)) {
		
		try {
		    theAAOLAction = (String) value;
		    result.setSuccessful(true);
		} catch (Exception ex) {
		    result.setSuccessful(false);
	            DEBUG.Trace(
			    "AAOL: set: could not set the AAOL Packet Version");

		}
	    } else {
		
		    // Unlike get, set answers unknown oids with InvalidObjectIdException.
		    throw new InvalidObjectIdException();
	    }
	    return result;
    }
    
    //===================================================================================
    // return an Enumeration of Supported Oids
    //-----------------------------------------------------------------------------------
    public Enumeration getSupportedOids(){
	    Vector oidList = new Vector();

	    // Only the group prefix is listed; the individual AAOL oids are not enumerated.
	    oidList.addElement(Group.kOid);

	    return oidList.elements();
    }

    //***********************************************************************************
    //
    //  IDataConsumer Interface methods
    //
    //-----------------------------------------------------------------------------------
    public void setDataSource(IDataSource ds) {
	// The packet builder reads this field at build time, so a source set later takes effect on the
	// next PCNS URL read.
	theDataSource = ds;
    }



    //***********************************************************************************
    //
    //  private utility methods
    //
    //-----------------------------------------------------------------------------------


    //===================================================================================
    // Compute the PCNS URL based off of the Base URL, action, version, and data
    //-----------------------------------------------------------------------------------
    private String computePCNSURL() {

	String url = null;


	// This must run before the concatenation below so that theAAOLData holds the packet for the
	// current state.
	computePCNSDataPacket();

        try {
	    // The base URL is used as it stands, so it must already end where query parameters can
	    // follow; the default does. A null base URL throws here, which is caught, and null is
	    // returned.
	    url = new StringBuffer().
			    append(theBaseURL.toString()).
			    append("Version=").
			    append(theAAOLVersion).
			    append("&Action=").
			    append(theAAOLAction).
			    append("&Data=").
			    append(theAAOLData).toString();

        } catch (Exception ex) {
	    // no URL available, url stays null
        }
	  
	return url;
    }

    //===================================================================================
    // Construct a temporary byte array (MPA AA Datas) and encode that stream in Base64, then
    // store off the string in theAAOLData.
    // theAAOLData ivar can be accessed via the computePCNSURL method
    //-----------------------------------------------------------------------------------
    private  void computePCNSDataPacket() {     

       String	  AAOLApplicationName;

       String     AAOLApplicationVersion="";
       String     vendor;
       String     k;
       String     hardwareArch;
       String     OSVersion;

       int	  PCNSversion;
       int	  Locale;
       
       
       byte[]	  pdata;

       ByteArrayOutputStream buffer;
       ByteArrayOutputStream mpaData;
   
        
       //*******************************************************************************
       // Read the Java and OS system properties:
       // AAOLApplicationName holds java.version, hardwareArch holds os.name
       // and AAOLApplicationVersion holds os.arch.
       //------------------------------------------------------------------------------ 
       vendor = System.getProperty("java.vendor");
       AAOLApplicationName = System.getProperty("java.version");
       k = System.getProperty("java.class.version");
       hardwareArch = System.getProperty("os.name");
       AAOLApplicationVersion = System.getProperty("os.arch");
       OSVersion = System.getProperty("os.version");
      
       // This only traces the properties; it has no effect on the packet.
       listSystemProperties();
     
       AAOLversion PCNSApplicationComponentVersion;

       PCNSApplicationComponentVersion = new AAOLversion("0.0.0");
       AAOLversion PCNSApplicationVersion = new AAOLversion("0.0.0");

       int      numComponents = 0;
	String		componentName = "";

       //****************************************************************************
       // Fill in my Data Packet here.  Actually are fields are inserted here -
       // but need to build to byte array to encode it
       //----------------------------------------------------------------------------
       buffer = new ByteArrayOutputStream();


       //***************************************************************************
       // Get the version of this running PCNS Network Shutdown
       //---------------------------------------------------------------------------
       AAOLversion PCNSnetworkShutdownVersion = getThisPCNSVersion();
       // The component version and the application version both come from the product version, so
       // the packet header and the data both carry the same value.
       PCNSApplicationComponentVersion = PCNSnetworkShutdownVersion;
       PCNSApplicationVersion = PCNSnetworkShutdownVersion;


       try {
	    ByteArrayOutputStream compNames = new ByteArrayOutputStream();



            //*******************************************************************************
	    // Get the Vector of M11 Components from the layer above and write the
	    // name and version of each of them.
	    //-------------------------------------------------------------------------------
	    Vector v = getM11ComponentsVector();
	    
	    // A null vector from getM11ComponentsVector is written as an empty component list.
	    numComponents = (v == null) ? 0 : v.size();

	    // ByteArrayOutputStream.write keeps only the low 8 bits, so the count takes one byte; for
	    // example 300 components would be written as 44.
	    compNames.write(numComponents);

	    //-------------------------------------------------------------------------------

	    for (int i = 0; i < numComponents; i++) {
		// A failure on one component is traced and the loop goes on with the next one.
		try {
		M11Descriptor component = (M11Descriptor )v.elementAt(i);
					
		componentName=component.getComponentName();
		AAOLversion componentVersion = new AAOLversion(component.getComponentVersion());
					
		int j;
		// Each component name takes exactly 30 bytes, one low byte per character, truncated or
		// padded with zeros; "Net" gives three bytes followed by 27 zeros.
		for ( j = 0; j < 30; j++ ) {
		       if ( j < componentName.length() ) {
	                    compNames.write( new Character( componentName.charAt(j) ).hashCode() );
	               } else
			    compNames.write( 0 );
		}
		// toInt packs major<<10 | minor<<5 | point into 16 bits, written high byte first; for
		// example 2.1.3 gives 2083 = 0x0823, written as 0x08 then 0x23.
		int CVint = componentVersion.toInt();
		int word = ( CVint>>> 8 & 0xFF );
		compNames.write( word );
		
		compNames.write( ( CVint &0xFF ) );
		} catch (Exception ex) {
		componentName = new String("Unknown");
		new AAOLversion (kPCNS_DEFAULT_COMP_VER);
		DEBUG.Trace("Error retrieving component name and version: "
				+ ex.toString());
		}

	    }
	    
            //******************************************************************************
            // Manual build out of the PCNS Data Packet MPA
            //------------------------------------------------------------------------------
            int pcns = PCNSApplicationVersion.toInt();
            // The first two bytes of the data are the packed product version, high byte first.
            buffer.write((pcns >>> 8) & 0xFF);
            buffer.write(pcns & 0xFF);

            int cpu = 0;  //Unknown
            // The CPU code comes from os.arch and is compared ignoring case; any other value is
            // written as 0.
            if (AAOLApplicationVersion.equalsIgnoreCase("x86"))
	            cpu = 1;
            else if (AAOLApplicationVersion.equalsIgnoreCase("Sparc"))
            	    cpu = 2;
            else if (AAOLApplicationVersion.equalsIgnoreCase("PA-RISC"))
            	    cpu = 3;
            else if (AAOLApplicationVersion.equalsIgnoreCase("POWER-PC"))
            	    cpu = 4;
            else if (AAOLApplicationVersion.equalsIgnoreCase("Alpha"))
            	    cpu = 5;

            buffer.write( cpu );

	    // write the ContextId
            buffer.write((int)(theContextID>>> 24) & 0xFF );
            buffer.write((int)(theContextID>>> 16) & 0xFF );
            buffer.write((int)(theContextID>>> 8) & 0xFF );
            buffer.write((int)(theContextID) & 0xFF );

            int OSType = 0;
            // Exact Windows names are checked before the generic "Windows" prefix, so "Windows
            // 2000" gives 3 while "Windows XP" falls through to 2. The NetWare prefix test is
            // case-sensitive, and unmatched names give 0.
            if (hardwareArch.equalsIgnoreCase("Windows NT"))										OSType = 1;
            else if (hardwareArch.equalsIgnoreCase("Windows 2000"))  OSType =3;
            else if (hardwareArch.equalsIgnoreCase("Solaris"))       OSType =4;
            else if (hardwareArch.equalsIgnoreCase("AIX"))           OSType =5;
            else if (hardwareArch.equalsIgnoreCase("HP-UX"))         OSType =6;
            else if (hardwareArch.startsWith("NetWare"))           OSType =7;
            else if (hardwareArch.equalsIgnoreCase("Linux"))         OSType =8;
            else if (hardwareArch.startsWith("Windows"))   OSType=2;

            buffer.write(OSType);

            // os.version is parsed like a component version; for example "5.1" becomes 5.1.0,
            // which packs to 5152, written as 0x14 then 0x20.
            AAOLversion OS = new AAOLversion(OSVersion);

	    int os = OS.toInt();

	    buffer.write(os>>> 8 & 0xFF);
            buffer.write(os & 0xFF);
	  
	    // set the locale to US
            int locale = 1033;
            // The two locale bytes are written high byte first, using the same 1033 that goes into
            // the header below.
            buffer.write(locale>> 8 & 0xFF);
            buffer.write(locale & 0xFF);

	    //***********************************************************************
	    // ------>> This is all Kit Information.  Anything up above
	    // 	         is PCNSNetworkShutdown information.
	    //--------------------------------------------------------------------
	    buffer.write(3);

            // The vendor is fixed at 32 bytes, truncated or zero-padded, keeping the low byte of
            // each character.
            for (int i = 0; i < 32; i++ ) {

                 if ( i < vendor.length() )
                     buffer.write( new Character( vendor.charAt(i) ).hashCode() );
                 else
                     buffer.write( 0 );
            }

	    // Kit Version is Java Version
	    AAOLversion tempVer = new AAOLversion(AAOLApplicationName);

	    // java.version is parsed by its leading digits; for example "1.4.2_05" becomes 1.4.2,
	    // which packs to 1024 + 128 + 2 = 1154.
	    int KV = tempVer.toInt();

            buffer.write(KV >>> 8 & 0xFF );
            buffer.write(KV & 0xFF);

	    // The component list goes last. The fixed part before it is 2+1+4+1+2+2+1+32+2 = 47 bytes,
	    // so pdata is 48 bytes plus 32 for each component.
	    buffer.write(compNames.toByteArray());

            pdata = buffer.toByteArray();


	    //********************************************************************
	    // MPA data header: 7, the data format (5), the PCNS version,
	    // the language id and the flags
	    //--------------------------------------------------------------------
            mpaData = new ByteArrayOutputStream();

	    // The header is 7 bytes: 7, the MPA id, two version bytes, two locale bytes and the flags.
	    mpaData.write((byte) 7);
	    mpaData.write( kPNS_MPA_ID );

	    // This is the same packed value that was written as the first two bytes of pdata.
	    PCNSversion = PCNSApplicationComponentVersion.toInt();
	    Locale = 1033;
       	    int flags = kMPA_DATA_VERSION;
	    mpaData.write(PCNSversion>>> 8 & 0xFF);
	    mpaData.write(PCNSversion & 0xFF);
	    mpaData.write(Locale>>> 8 & 0xFF);
	    mpaData.write(Locale & 0xFF);
	    mpaData.write(flags);

	    byte[] header = mpaData.toByteArray();


	    /*****************************************************************************
	     * Now put the header and the data packet just created into the one serial 
	     * stream.	
	     *-----------------------------------------------------------------------------
	     */
       	    ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream();

	    // The MPA block is laid out as a 1, then the 7-byte header, a 2-byte size, pdata, and two
	    // zero bytes.
	    tmpBuffer.write(1);
	    tmpBuffer.write(header);

	    //*******************************************************************************
	    // Write the number of data bytes.  
	    // Size is 2 + pdata.length
	    //-------------------------------------------------------------------------------
	    int size = pdata.length + 2;
	    // The size counts pdata plus 2; with no components, pdata is 48 bytes and the size is 50.
	    tmpBuffer.write(size >>> 8 & 0xFF);
	    tmpBuffer.write(size & 0xFF);

	    tmpBuffer.write(pdata);

            // These two zero bytes end the MPA block after pdata.
            tmpBuffer.write(0);
	    tmpBuffer.write(0);


	    /******************************************************************************
	     *	Time to build up the AAOL packet
	     *------------------------------------------------------------------------------
	     */
            buffer = new ByteArrayOutputStream();
            
            // The 10 covers the 4 length bytes, the 4 text bytes "01.0" and the 2 CRC bytes, so
            // totSize equals the final packet length. With no components, tmpBuffer is 1+7+2+48+2
            // = 60 bytes and totSize is 70.
            long totSize = 10 + tmpBuffer.size();
            buffer.write( (byte)((totSize >>> 24) & 0xFF) );
            buffer.write( (byte)((totSize >>> 16) & 0xFF) );
            buffer.write( (byte)((totSize >>>  8) & 0xFF) );
       	    buffer.write( (byte)(totSize & 0xFF) );
       	    buffer.write( (byte)'0' );
       	    buffer.write( (byte)'1' );
       	    buffer.write( (byte)'.' );
       	    buffer.write( (byte)'0' );

	    //******************************************************************************
	    // The CRC16 of MPA data
	    //------------------------------------------------------------------------------
	    int crc = CRC16.computeCRC16(tmpBuffer.toByteArray());

	    //******************************************************************************
	    // The Packet Checksum Value is placed here
	    //------------------------------------------------------------------------------
	    buffer.write(((crc >>> 8) & 0xFF));
            // The CRC16 is computed over the MPA block (tmpBuffer) only, not over the length or
            // text bytes written before it.
            buffer.write(crc & 0xFF);

	    byte[] data = tmpBuffer.toByteArray();
	    
       	    // The MPA block follows the 10-byte prefix, which completes the packet that totSize
       	    // measured.
       	    buffer.write(data);

	    pdata = buffer.toByteArray();	

	    // Encode this big buffer and store in the theAAOLData ivar
	    theAAOLData = new String(Base64.encode(pdata));
        } catch (IOException ie) {
	    DEBUG.Trace("[AAOL] IOException trying to write mpa data:"+ie);
	}
    }

    //***************************************************************************
    // Get the version of this PCNS
    //---------------------------------------------------------------------------
    private AAOLversion getThisPCNSVersion() {
	    // The result stays 0.0.0 unless the upstream product version is read and parsed.
	    AAOLversion PCNSnetworkShutdownVersion = new AAOLversion(kPCNS_DEFAULT_COMP_VER);

	    try {
	        // A missing data source or a non-String value throws here; it is caught below and
	        // gives 0.0.0.
	        GetResult result = theDataSource.get(ProductVersion.kOid);
	        String PCNSnetworkShutdownVersionString = (String) (result.getValue());
	        PCNSnetworkShutdownVersion = 
			new AAOLversion(PCNSnetworkShutdownVersionString);

	    } catch (Exception e) {
	        PCNSnetworkShutdownVersion = new AAOLversion("0.0.0");
	        DEBUG.Trace("[AAOL] Error retrieving PCNS version: " + e.toString() );
	    }

	    return PCNSnetworkShutdownVersion;
    }

    //***************************************************************************
    // Get components from layer above
    //---------------------------------------------------------------------------
    private Vector getM11ComponentsVector() {
	    Vector v = null;

	    if (theDataSource != null) {
	        try {
		    // The upstream source must return a Vector of M11Descriptor under Listof. A failure is
		    // traced and returns null, which the packet writes as zero components.
		    v = (Vector) (theDataSource.get(
				    	Listof.kOid).getValue());
	        } catch (Exception ex) {
		    DEBUG.Trace("[AAOL] Error retrieving components Vector: "
			+ ex.toString());
		}
	    } else {
		DEBUG.Trace("[AAOL] Error: Could not get components (No DataSource).");
	    }

	    return v;
    }


    //----------------------------------------------------------------------------
    //
    // Print out the System Properties used for the AAOL packet.
    //----------------------------------------------------------------------------
    private void listSystemProperties() {
	    String vendor;
	    String PCNSnetworkShutdownVersion;
	    String k;
	    String hardwareArch;
	    String AAOLApplicationVersion;
	    String OSVersion;

	    // This reads the same properties as computePCNSDataPacket, but each is traced under its
	    // property name.
	    vendor                  = System.getProperty("java.vendor");
            PCNSnetworkShutdownVersion    = System.getProperty("java.version");
	    k                       = System.getProperty("java.class.version");
            hardwareArch            = System.getProperty("os.name");
            AAOLApplicationVersion  = System.getProperty("os.arch");
            OSVersion               = System.getProperty("os.version");   

	    DEBUG.Trace("[AAOL] java_vendor: " + vendor);
	    DEBUG.Trace("[AAOL] java_version: " + PCNSnetworkShutdownVersion);
	    DEBUG.Trace("[AAOL] java_class_version: " + k);
	    DEBUG.Trace("[AAOL] os_name: " + hardwareArch);
	    DEBUG.Trace("[AAOL] hardware_platform: " + AAOLApplicationVersion);
	    DEBUG.Trace("[AAOL] os_version: " + OSVersion);


    }
}
