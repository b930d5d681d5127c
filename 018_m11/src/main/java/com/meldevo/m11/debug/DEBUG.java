package com.meldevo.m11.debug;

import java.io.OutputStream;
import java.util.Vector;

// /////////////////////////////////////////////////////////////////////////////
//
// Static debug helpers. The logging methods forward to M11Debug in
// development builds; the remaining methods are no-op stubs.
//
// /////////////////////////////////////////////////////////////////////////////
public class DEBUG
{
  // /////////////////////////////////////////////////////////////////////////
  //
  // Class methods
  //
  // /////////////////////////////////////////////////////////////////////////

  // /////////////////////////////////////////////////////////////////////////
  // Method : Log
  // Desc   : Log message
  // --------------------
  // Returns none
  //
  // Parameters
  //
  //  aMessage: Message
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void Log(String aMessage) 
  {
    // Every logging entry point checks M11Debug.Development first, so nothing is formatted or
    // written when it is false.
    if (M11Debug.Development)
    {
      M11Debug.log(M11Debug.kSeverityDevelopment, aMessage);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : Log
  // Desc   : Log message
  // --------------------
  // Returns none
  //
  // Parameters
  //
  //  category: Category
  //  aMessage: Message
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void Log(String category, String aMessage) 
  {
    if (M11Debug.Development)
    {
      // The category is forwarded as given, but severity is always kSeverityDevelopment whichever
      // overload is used.
      M11Debug.log(M11Debug.kSeverityDevelopment, category, aMessage);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : Log
  // Desc   : Log message (the model is ignored)
  // --------------------
  // Returns none
  //
  // Parameters
  //
  //  category: Category
  //  aMessage: Message
  //  aModel: Model
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void Log(String category, String aMessage, IDebugModel aModel) 
  {
    // aModel is accepted so callers compile against this signature, but it is never read; output
    // is the same as the two-argument overload.
    if (M11Debug.Development)
    {
      M11Debug.log(M11Debug.kSeverityDevelopment, category, aMessage);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : PreCondition
  // Desc   : check PreCondition. If !aValue, log message.
  // -----------------------------------------------------
  // Returns none
  //
  // Parameters
  //
  //  aValue: Value
  //  aMessage: Message
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void PreCondition(boolean aValue, String aMessage) 
  {
    // The check only logs; it never throws or stops the caller, so execution continues past a
    // failed precondition.
    if (!aValue && M11Debug.Development)
    {
      M11Debug.log(M11Debug.kSeverityDevelopment, aMessage);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : PostCondition
  // Desc   : check PostCondition. If !aValue, log message.
  // ------------------------------------------------------
  // Returns none
  //
  // Parameters
  //
  //  aValue: Value
  //  aMessage: Message
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void PostCondition(boolean aValue, String aMessage) 
  {
    // Same behaviour as PreCondition: a false value is only logged, at development severity, and
    // only in development builds.
    if (!aValue && M11Debug.Development)
    {
      M11Debug.log(M11Debug.kSeverityDevelopment, aMessage);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : EnableGroup
  // Desc   : Dummy method, does nothing.
  // -------------------------------------------------
  // Returns none
  //
  // Parameters
  //
  //  aName:   name of group
  //  aFlag:   Enabled value
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void EnableGroup(String aName, boolean aFlag)
  {
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : EnableAllGroups
  // Desc   : Dummy method, does nothing.
  // -------------------------------------------------
  // Returns none
  //
  // Parameters
  //
  //  aFlag:   Enabled value
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void EnableAllGroups(boolean aFlag)
  {
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : GetGroups
  // Desc   : Dummy method.
  // -------------------------------------------------
  // Returns an empty Vector
  //
  // /////////////////////////////////////////////////////////////////////////
  public static Vector GetGroups()
  {
    // A new empty Vector is returned on every call, so callers may change it without affecting
    // later calls.
    return new Vector();
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : Trace
  // Desc   : Trace message
  // ---------------------
  // Returns none
  //
  // Parameters
  //
  //  aMessage: Message
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void Trace(String aMessage) 
  {
    // Trace goes through the same log call and severity as Log(String), so trace and log output
    // cannot be told apart.
    if (M11Debug.Development)
    {
      M11Debug.log(M11Debug.kSeverityDevelopment, aMessage);
    }
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : CreateFileOutputStream
  // Desc   : Do nothing
  // -----------------------
  // Returns null
  //
  // Parameters
  //
  //  aFile  : Output file
  //
  // /////////////////////////////////////////////////////////////////////////
  public static OutputStream CreateFileOutputStream(String aFile)
  {
    // Always null; callers must check before writing to the result.
    return null;
  }
  
  // /////////////////////////////////////////////////////////////////////////
  // Method : SetOutputStream
  // Desc   : Do nothing
  // -------------------------
  // Returns false
  //
  // Parameters
  //
  //  aStream: Stream
  //
  // /////////////////////////////////////////////////////////////////////////
  public static boolean SetOutputStream(OutputStream aStream) 
  {
    // Always false: the stream is ignored and output stays wherever M11Debug sends it.
    return false;
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : SetLogging
  // Desc   : Do nothing
  // --------------------
  // Returns none
  //
  // Parameters
  //
  //  aState: State
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void SetLogging(boolean aState) 
  {
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : SetTracing
  // Desc   : Do nothing
  // --------------------
  // Returns none
  //
  // Parameters
  //
  //  aState: State
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void SetTracing(boolean aState) 
  {
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : IsLogging
  // Desc   : Do nothing
  // -------------------
  // Returns true
  //
  // /////////////////////////////////////////////////////////////////////////
  public static boolean IsLogging() 
  {
    // Always true even though SetLogging has no effect, so callers that guard work with this check
    // always do that work.
    return true;
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : IsTracing
  // Desc   : Do nothing
  // -------------------
  // Returns true
  //
  // /////////////////////////////////////////////////////////////////////////
  public static boolean IsTracing() 
  {
    return true;
  }

  // /////////////////////////////////////////////////////////////////////////
  // Method : Break
  // Desc   : Do nothing
  // -------------------
  // Returns none
  //
  // /////////////////////////////////////////////////////////////////////////
  public static void Break() 
  {
    // The method has no effect; the local assignment only gives the body a statement.
    int i = 0;
  }
}
