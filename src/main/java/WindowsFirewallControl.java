/**
 * This class controls the native MS Windows firewall code found in
 * fwallctl_32.dll and fwallctl_64.dll
 */
public class WindowsFirewallControl
{
    /**
     * The public codes share one int space. 0 and 1 report a disabled or enabled state, 2 reports
     * a completed change, and all failure codes defined here are negative. Callers must compare
     * against these constants rather than treat any non-zero value as success, because kEnabled is
     * also non-zero.
     */
    public static final int kSuccess = 2;                     // Success
    public static final int kEnabled = 1;                     // Firewall & Applications is enabled
    public static final int kDisabled = 0;                    // Firewall & Applications is disabled
    public static final int kUnknown = -1;                    // Unknown Firewall state
	public static final int kDoesntExist = -2;                // Firewall & application doent exist
	public static final int kFailed = -3;                     // Firewall & Applications Failure, fallback to OS and try again later
    public static final int kNativeLibraryNotLoaded = -4;     // Library was not fouund by System.loadLibrary
    /**
     * Values for the ip_protocol argument of the port methods. They are passed to native code
     * unchanged, and nothing in this class rejects other ints.
     */
    public static final int kTCP = 1;                         // Protocol TCP
	public static final int kUDP = 0;                         // Protocol UDP
    /**
     * File names of the native libraries as they sit on disk. System.loadLibrary takes the bare
     * names below and adds the ".dll" suffix itself on Windows, so the two pairs must stay in
     * step.
     */
    public static final String kNativeLibraryName32BIT = "fwallctl_32.dll";   // Native LIbrary
    public static final String kNativeLibraryName64BIT = "fwallctl_64.dll";   // Native LIbrary

    private static final String kNativeLibrary32BIT = "fwallctl_32";   // Native LIbrary
    private static final String kNativeLibrary64BIT = "fwallctl_64";   // Native LIbrary

    /**
     * Set only after loadLibrary returns normally, so true means this instance can reach native
     * code. Every public method checks it first and returns kNativeLibraryNotLoaded without
     * touching native code when it is false. Each instance tracks this separately.
     */
    private boolean theNativeLibraryLoadedFlag = false;              // Has the library been loaded during construction

//
// Native Method Declerations
//
	
    /** getFirewallState_Native
      * Returns the Firewall enablement state of the windows firewall
      * @return (int) Returns the current state.
      *         code =  2 kSuccess - Success
      *         code =  kEnabled = 1                   Firewall & Applications is enabled
      *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *         code =  kUnknown = -1                  Unknown Firewall state
      *         code =  kDoesntExist = -2              Firewall & application does not exist
      *         code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *         code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
      */
    private native int getFirewallState_Native();

    /** getApplicationState_Native
      * Returns the Firewall enablement state of an application
      * @param applicationPath (String) the full path to the application
      * @return (int) Returns the current state.
      *         code =  2 kSuccess - Success
      *         code =  kEnabled = 1                   Firewall & Applications is enabled
      *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
      */
    private native int getApplicationState_Native(String applicationPath);

    /** setApplicationState_Native
      * Sets the Firewall enablement state of an application
      * @param applicationPath (String) the full path to the application
      * @param state (int) enable=1 or disable=0
      * @return (int) Returns the current state.
      *         code =  2 kSuccess - Success
      *         code =  kEnabled = 1                   Firewall & Applications is enabled
      *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
      */
    private native int setApplicationState_Native(String applicationPath, int state);

    /** addApplication_Native
      * Adds an application to the Windows Firewall
      * @param applicationPath (String) the full path to the application
      * @param name (String) the name to assign to the application 
      * @return (int) Returns the current state.
      *         code =  2 kSuccess - Success
      *         code =  kEnabled = 1                   Firewall & Applications is enabled
      *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
      */
    private native int addApplication_Native(String applicationPath, String name);

    /** removeApplication_Native
      * Removes an application from the Windows Firewall
      * @param applicationPath (String) the full path to the application
      * @return (int) Returns the current state.
      *         code =  2 kSuccess - Success
      *         code =  kEnabled = 1                   Firewall & Applications is enabled
      *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
      */
    private native int removeApplication_Native(String applicationPath);

    /** getExceptionsNotAllowedState_Native
     * Returns the ExceptionsNotAllowedState (enablement state)
     * of the windows firewall.
     * @return (int) Returns the current state.
     *         code =  2 kSuccess - Success
     *         code =  kEnabled = 1                   Firewall & Applications is enabled
     *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
     */
    private native int getExceptionsNotAllowedState_Native();

    /** setExceptionsNotAllowedState_Native
     * Sets the state of the ExceptionsNotAllowedState (enablement state)
     * of the windows firewall.
	 * @param state (int) enable=1 or disable=0
     * @return (int) Returns the current state.
     *         code =  2 kSuccess - Success
     *         code =  kEnabled = 1                   Firewall & Applications is enabled
     *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
     */
    private native int setExceptionsNotAllowedState_Native(int state);

    /** addPortException_Native
    * Adds a port exception to the Windows Firewall
	 * @param portName (String) the name to assign to the port
	 * @param new_port_no (int) the port number (0-65535)
	 * @param ip_protocol (int) 1=TCP, 0=UDP   
     * @return (int) Returns the current state.
     *         code =  2 kSuccess - Success
     *         code =  kEnabled = 1                   Firewall & Applications is enabled
     *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
     */
    private native int addPortException_Native(String portName, int new_port_no, int ip_protocol);

    /** removePortException_Native
    * Removes a port exception from the Windows Firewall
    * @param port_number (int) the port number to remove 
    * @param ip_protocol (int) 1=TCP 0=UDP
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    private native int removePortException_Native(int port_number, int ip_protocol);

    /** getPortState_Native
    * Returns the Firewall enablement state of a port
    * @param port_number (int) the port number
    * @param ip_protocol (int) 1=TCP 0=UDP
    * @return (int) Returns the current state.
    *        code =  2 kSuccess - Success
    *        code =  kEnabled = 1                   Firewall & Applications is enabled
    *        code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    private native int getPortState_Native(int port_number, int ip_protocol);

    /** setPortState_Native
    * Sets the Firewall enablement state of a port
    * @param port_number (int) the port number
    * @param ip_protocol (int) 1=TCP 0=UDP
    * @param state (int) enable=1 or disable=0
    * @return (int) Returns the current state.
    *        code =  2 kSuccess - Success
    *        code =  kEnabled = 1                   Firewall & Applications is enabled
    *        code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    private native int setPortState_Native(int port_number, int ip_protocol, int state);

    /**
     * Loads the native library matching the JVM's data model (32 or 64 bit).
     * If the data model is unknown or the library can't be loaded, every
     * method returns kNativeLibraryNotLoaded.
     */
    public WindowsFirewallControl()
    {
        // sun.arch.data.model is set by HotSpot-based JVMs to "32" or "64". When it is missing,
        // empty or any other value, no library is loaded and the flag stays false.
        String arch = System.getProperty("sun.arch.data.model");
        if(arch != null && arch.length() > 0){
    	try
        {
        	// A 32-bit JVM can only load a 32-bit DLL and a 64-bit JVM only a 64-bit one. That is
        	// why the choice follows the JVM's data model rather than the operating system's.
        	if ("32".equalsIgnoreCase(arch)){
                // The library must export JNI symbols for this class in the default package, such
                // as Java_WindowsFirewallControl_getFirewallState_1Native, where an underscore in
                // a method name is encoded as _1. Renaming the class, moving it into a package or
                // renaming a native method makes calls fail with UnsatisfiedLinkError. A second
                // instance calls loadLibrary again, and the JVM ignores a repeat load of a library
                // already loaded by the same class loader.
            	try{
                    System.loadLibrary(kNativeLibrary32BIT);
                    theNativeLibraryLoadedFlag = true;
            	}catch(UnsatisfiedLinkError ule){
            		OmahaInstallLogger.debug(ule);
            	}
        	}else if ("64".equalsIgnoreCase(arch)){
            	// A failed 64-bit load is logged and leaves the flag false. The instance stays
            	// usable and reports kNativeLibraryNotLoaded from every method.
            	try{
                    System.loadLibrary(kNativeLibrary64BIT);
                    theNativeLibraryLoadedFlag = true;
            	}catch(UnsatisfiedLinkError ule){
            		OmahaInstallLogger.debug(ule);
            	}
            }
        }
        catch(Exception e)
        {
        	OmahaInstallLogger.debug(e);
        	theNativeLibraryLoadedFlag = false;
        }
        }
    }

    /** getFirewallState
    * Returns the Firewall enablement state of the windows firewall
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int getFirewallState()
    {
        // Starts at kNativeLibraryNotLoaded so that value comes back whenever the library is
        // absent. Otherwise the native result is returned as is, with no mapping onto the listed
        // codes.
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            code = getFirewallState_Native();
        }
        return code;
    }

    /** getApplicationState
    * Returns the Firewall enablement state of an application
    * @param applicationPath (String) the full path to the application
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int getApplicationState( String applicationPath )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // A null path returns kFailed without calling native code. An empty or nonexistent
            // path is passed through, and the native side decides the result.
            if( applicationPath != null )
            {
                code = getApplicationState_Native(applicationPath);
            }
        }
        return code;
    }

    /** setApplicationState
    * Set the Firewall enablement state of an application
    * @param applicationPath (String) the full path to the application
    * @param state (int) enable=1 or disable=0
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int setApplicationState( String applicationPath, int state )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            if( applicationPath != null )
            {
                // state is passed through unchanged. kEnabled (1) and kDisabled (0) are the
                // documented values, and other ints are not filtered here.
                code = setApplicationState_Native(applicationPath,state);
            }
        }
        return code;
    }

    /** addApplication
    * Adds an application to the Windows Firewall
    * @param applicationPath (String) the full path to the application
    * @param name (String) the name to assign to the application 
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int addApplication( String applicationPath, String name )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // Both the path and the name must be non-null. If either is null the result is kFailed
            // and nothing is added.
            if( ( applicationPath != null ) && ( name != null ) )
            {
                code = addApplication_Native( applicationPath, name );
            }
        }
        return code;
    }

    /** removeApplication
    * Removes an application from the Windows Firewall
    * @param applicationPath (String) the full path to the application
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int removeApplication( String applicationPath )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // A null path returns kFailed and nothing is removed. Any other string is left for the
            // native side to match.
            if( applicationPath != null )
            {
                code = removeApplication_Native(applicationPath);
            }
        }
        return code;
    }

    /** getExceptionsNotAllowedState
    * Returns the ExceptionsNotAllowedState (enablement state)
    * of the windows firewall.
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int getExceptionsNotAllowedState()
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // Takes no argument, so the only Java-side outcomes are kNativeLibraryNotLoaded or the
            // native result.
            code = getExceptionsNotAllowedState_Native();
        }
        return code;
    }

    /** setExceptionsNotAllowedState
     * Sets the state of the ExceptionsNotAllowedState (enablement state)
     * of the windows firewall.
     * @param state (int) enable=1 or disable=0
     * @return (int) Returns the current state.
     *         code =  2 kSuccess - Success
     *         code =  kEnabled = 1                   Firewall & Applications is enabled
     *         code =  kDisabled = 0                  Firewall & Applications is disabled
       *        code =  kUnknown = -1                  Unknown Firewall state
       *        code =  kDoesntExist = -2              Firewall & application does not exist
       *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
       *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
     */
    public int setExceptionsNotAllowedState( int state )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // state is passed through unchanged with no range check. kEnabled (1) and kDisabled
            // (0) are the documented values.
            code = setExceptionsNotAllowedState_Native( state );
        }
        return code;
    }

    /** addPortException
    * Adds a port exception to the Windows Firewall
	 * @param portName (String) the name to assign to the port
	 * @param port_number (int) the port number (0-65535)
	 * @param ip_protocol (int) 1=TCP, 0=UDP   
	 * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int addPortException( String portName, int port_number, int ip_protocol )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // Only portName is checked. port_number and ip_protocol reach native code unchanged,
            // so a value outside 0-65535 or a protocol other than kTCP or kUDP is left for the
            // native side to reject.
            if( ( portName != null ) )
            {
                code = addPortException_Native( portName, port_number, ip_protocol );
            }
        }
        return code;
    }

    /** removePortException
    * Removes a port exception from the Windows Firewall
    * @param port_number (int) the port number to remove 
    * @param ip_protocol (int) 1=TCP 0=UDP
    * @return (int) Returns the current state.
    *         code =  2 kSuccess - Success
    *         code =  kEnabled = 1                   Firewall & Applications is enabled
    *         code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
     */
    public int removePortException( int port_number,  int ip_protocol )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // There is no argument check. For example, removePortException(8080, kTCP) passes 8080
            // and 1 straight to native code.
            code = removePortException_Native( port_number, ip_protocol );
        }
        return code;
    }

    /** getPortState
    * Returns the Firewall enablement state of a port
    * @param port_number (int) the port number
    * @param ip_protocol (int) 1=TCP 0=UDP
    * @return (int) Returns the current state.
    *        code =  2 kSuccess - Success
    *        code =  kEnabled = 1                   Firewall & Applications is enabled
    *        code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
    */
    public int getPortState( int port_number, int ip_protocol )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // The port and protocol are not validated here. A port that was never added is
            // reported by whatever code the native side returns.
            code = getPortState_Native( port_number, ip_protocol );
        }
        return code;
    }

    /** setPortState
    * Sets the Firewall enablement state of a port
    * @param port_number (int) the port number
    * @param ip_protocol (int) 1=TCP 0=UDP
    * @param state (int) enable=1 or disable=0
    * @return (int) Returns the current state.
    *        code =  2 kSuccess - Success
    *        code =  kEnabled = 1                   Firewall & Applications is enabled
    *        code =  kDisabled = 0                  Firewall & Applications is disabled
      *        code =  kUnknown = -1                  Unknown Firewall state
      *        code =  kDoesntExist = -2              Firewall & application does not exist
      *        code =  kFailed -3                     Firewall & Applications Failure, fallback to OS and try again later
      *        code =  kNativeLibraryNotLoaded = -4   Library was not fouund by System.loadLibrary
     */
    public int setPortState( int port_number, int ip_protocol, int state )
    {
        int code = kNativeLibraryNotLoaded;
        if( theNativeLibraryLoadedFlag )
        {
            code = kFailed;
            // All three ints go to native code unchanged. For example, setPortState(443, kTCP,
            // kEnabled) passes 443, 1 and 1.
            code = setPortState_Native( port_number, ip_protocol, state );
        }
        return code;
    }
}
