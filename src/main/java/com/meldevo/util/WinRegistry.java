package com.meldevo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads string values of the Windows registry (for the Ali OS data objects).
 * Elsewhere than on Windows there is no registry and every value reads as missing (null).
 */
public class WinRegistry
{
  public static final int HKEY_CURRENT_USER = 0x80000001;
  public static final int HKEY_LOCAL_MACHINE = 0x80000002;

  public static String readString (int hkey,String key,String valueName)
    throws IllegalArgumentException,IllegalAccessException,InvocationTargetException
  {
    // The key root is checked before the platform, so a bad hkey throws even where no registry
    // exists.
    String root;
    if (hkey == HKEY_LOCAL_MACHINE)
      root = "HKLM";
    else if (hkey == HKEY_CURRENT_USER)
      root = "HKCU";
    else
      throw new IllegalArgumentException ("hkey=" + hkey);

    if (!System.getProperty ("os.name","").startsWith ("Windows"))
      return null;

    try
    {
      // Merging stderr into stdout lets a single reader drain the process; an error message never
      // matches the value pattern, so it reads as null.
      Process p = new ProcessBuilder ("reg","query",root + "\\" + key,"/v",valueName).redirectErrorStream (true).start ();
      BufferedReader in = new BufferedReader (new InputStreamReader (p.getInputStream ()));
      String value = null;
      for (String line; (line = in.readLine ()) != null; )
      {
        // a value line reads: "    ProductName    REG_SZ    text"
        String [] parts = line.trim ().split ("\\s{2,}|\\t",3);
        // Split on two or more spaces or a tab, at most three parts, so value text with single
        // spaces stays whole; the last matching line wins.
        if (parts.length == 3 && parts [0].equalsIgnoreCase (valueName))
          value = parts [2];
      }
      p.waitFor ();
      return value;
    }
    catch (Exception e)
    {
      // Every failure, including an interrupted wait, reaches the caller wrapped in this one
      // checked type.
      throw new InvocationTargetException (e);
    }
  }
}
