import com.meldevo.m11.util.Base64;
import com.valbeza.io.FileSystem;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;

/**
 * Utility functions
 */
public class OmahaInstallUtilities {

    // OS Constants
    private static final String kOsName = "os.name";
    private static final String kOsVersion = "os.version";
    private static final String kWindows95 = "Windows 95";
    private static final String kWindows98 = "Windows 98";
    private static final String kWindowsNT = "Windows NT";
    private static final String kWindows2000 = "Windows 2000";
    private static final double kOsVersion4_0 = 4.0;
    private static final double kOsVersion4_10 = 4.10;
    private static final double kOsVersion5_0 = 5.0;


    /**
     * Makes sure a path has a volume prefix. A path with no ':' gets "SYS:" in front, e.g. "apps"
     * becomes "SYS:" + separator + "apps". If a separator comes before the colon, everything up to
     * and including that first separator is dropped.
     */
    public static String getTargetDir(String targetPath) {
        StringBuffer targetDir = new StringBuffer();
        int deviceLetterIndex = targetPath.indexOf(":");
        int dirPathIndex = targetPath.indexOf(File.separator);

        // no device letter (i.e., not on NW4.x), use default SYS volume for our exe/dlls etc
        if (deviceLetterIndex == -1) {
            targetDir.append("SYS:");
            // The separator is added only when the path doesn't already start with one, so the
            // result never holds two separators in a row.
            if (dirPathIndex != 0) {
                targetDir.append(File.separator);
            }
        }

        // strip off device letter
        if (dirPathIndex < deviceLetterIndex) {
            targetDir.append(targetPath.substring(dirPathIndex + 1));
        }
        else {
            targetDir.append(targetPath);
        }
        return targetDir.toString();
    }


    /**
     * Replace a Sub-String
     *
     * @param path     the file path to operate on
     * @param oldStr   the sub-string to replace
     * @param newStr   the replacement sub-string
     *
     * @return count   the number of sub-strings replaced in the path
     */
    public static int replaceString(String path, String oldStr, String newStr)
    {
        File file = new File(path);
        // Uses a file named "temp" in the current working directory, so any existing file of that
        // name is overwritten and then deleted.
        String tmpFilePath = "temp";
        File tmpFile = new File(tmpFilePath);
        int count = 0;
        try {

        FileInputStream fis = new FileInputStream(file);
        FileOutputStream fos = new FileOutputStream(tmpFile);
        PrintWriter out = new PrintWriter(fos);
        BufferedReader bis = new BufferedReader(new InputStreamReader(fis));

        String line;
        while ((line = bis.readLine()) != null) {
            // Repeats on the same line until no match is left after the last replacement. An
            // empty oldStr matches nothing.
            int from = 0;
            while (oldStr.length() > 0 && line.indexOf(oldStr, from) != -1) {

                StringBuffer nameBuf = new StringBuffer();
                int head = 0;
                int tail = line.indexOf(oldStr, from);
                int iOldStrLen = oldStr.length();
                nameBuf.append(line.substring(head, tail)); //copy the head portion
                nameBuf.append(newStr); //append the new String
                nameBuf.append(line.substring(tail + iOldStrLen)); //copy the remaining portion
                line = nameBuf.toString();
                from = tail + newStr.length();
                count++;
            }
            out.println(line);
        }
        out.close(); //printwriter flushed
        fos.close();
        fis.close();
        // The original is replaced only after the whole file has been written. Any exception is
        // printed and the count so far is returned, with the file possibly unchanged.
        FileSystem.copyFile(tmpFilePath, path);
        FileSystem.removeFile(tmpFilePath);
        }
        catch (Exception e) {
            
            System.out.println("ERROR: " + e);
        }

        return count;
    }

    /**
     * Opens an HTTP connection to the given URL using basic authentication.
     *
     * @param urlString       the URL String to connect to
     * @param userName        the user name
     * @param passWord        the password used for authentication
     *
     * @return the URL connection, or null if the URL is invalid
     *
     * @exception Exception
     */
    public static URLConnection connectToURL(String urlString, String userName,
            String passWord) throws Exception
    {
        URLConnection uc;
        
        try {
        // The header value is "Basic " followed by the Base64 form of "user:password". A bad URL
        // returns null; other I/O errors are passed to the caller.
        URL nextURL = new URL(urlString);
        uc = (URLConnection)nextURL.openConnection();
        // Marked for both output and input so the caller can post to the connection and read the
        // reply from it.
        uc.setDoOutput(true);
        uc.setDoInput(true);
        uc.setUseCaches(false);

        // Adding an Authorization HTTP Request field
        String userpass = userName + ":" + passWord;
        Base64 id64 = new Base64();
        String basicAuth = new String(id64.encode(userpass.getBytes()));
        uc.setRequestProperty ("Authorization", "Basic " + basicAuth);

        }
            
        catch (MalformedURLException e) {
            System.out.println("Invalid URL");
            OmahaInstallLogger.debug("Invalid URL: " + e.toString());
            return null;
        }
        

        return uc;
    }


    /**
     * Derives the JVM's actual home dir from the 'java.home' system property by
     *  collapsing a leading double slash and stripping a trailing '..', 'bin'
     *  and separators.
     *
     * @param homeDir the java.home System property returned by the JVM
     *
     * @return  printDir the edited version of the java.home return by the JVM
     */

    public static String repairJVMHomeDir(String homeDir)
    {
        // Order matters: first "..", then the separator left in front of it, then "bin", then its
        // separator. For example, "C:\jre\bin\.." becomes "C:\jre".
        String printDir = OmahaInstallUtilities.repairDoubleSlash(homeDir);

        // remove any trailing '\\..'

       printDir = OmahaInstallUtilities.stripTrailingSubString(printDir, "..");

        // remove any trailing '\\'
       printDir = OmahaInstallUtilities.stripTrailingSubString(printDir, File.separator);

        // remove any trailing '\bin'
       printDir = OmahaInstallUtilities.stripTrailingSubString(printDir, "bin");

        // remove any trailing '\'
       printDir = OmahaInstallUtilities.stripTrailingSubString(printDir, File.separator);
       return printDir;
    }



    /**
    * @param str            the string to be checked for doublled slashes
    *
    * @return new String    the output string with a leading double slash collapsed
    */
    static String repairDoubleSlash(String str)
    {
        // A path of the form //server/applications/
        // is converted to /server/applications/
        StringTokenizer stk = new StringTokenizer(str,File.separator,true);
        StringBuffer stringBuff = new StringBuffer();
        char[] strarr = str.toCharArray();
        // Only a leading "//" is collapsed, by dropping the first "/" token. Doubled separators
        // later in the path are kept.
        if(strarr.length > 1 && strarr[0] == '/' &&  strarr[1] == '/')
        {
            //remove 1st '/'
            stk.nextToken();

        }
        while(stk.hasMoreTokens())
        {
            String currenttoken = stk.nextToken();
            stringBuff.append(currenttoken);
        }
        return stringBuff.toString();
    }

    /* To append a file separator at the end of the a string
     *  if it is not already there.
     *
     * @param str           the string to be checked for a trailing separator
     *
     * @return newItem      the input string, with a trailing separator appended
    */
    public static String appendSlash(String str)
    {

        // An empty string makes last() return DONE, which is never the separator, so the result is
        // just the separator.
        StringCharacterIterator i = new StringCharacterIterator(str);
        char c = i.last();
        String trailingslash = File.separator;
        String newItem =str;
        if(c != trailingslash.charAt(0))
        {
            StringBuffer stringbuff = new StringBuffer(str);
            stringbuff.append(File.separator);
            newItem = stringbuff.toString();
        }
        return newItem;
    }
    /**
    * Removes the last path element of the string if it contains the substring.
    *
    * @param inputStr     the string to be checked for trailing data on top of it
    *
    * @return stringBuff  the output String, excluding the substring
    */

    public static String stripTrailingSubString(String inputStr, String subString)
    {

        // The separators are kept as tokens, so only the final element is examined. That element
        // is dropped if it contains subString anywhere, e.g. "cabin" is dropped when subString is
        // "bin".
        StringTokenizer stk = new StringTokenizer(inputStr, File.separator, true);
        StringBuffer stringBuff = new StringBuffer();

        while (stk.hasMoreTokens()) {
            String currenttoken = stk.nextToken();
            if (stk.hasMoreTokens()) {

                stringBuff.append(currenttoken);
            }

            else {
                // A trailing separator is itself the final token, so stripping File.separator
                // removes exactly one trailing separator.
                int index = currenttoken.indexOf(subString);
                if (index == -1) {

                    stringBuff.append(currenttoken);
                }
            }
        }
        String newstring = stringBuff.toString();
        return newstring;
    }

    /**
     * Replace any single occurances of the '\' backslash escape character with
     * a double '\\' backslash in the given path.
     *
     * @param inputStr     the path to operate on
     *
     */

    public static String doubleSlashes(String inputStr)
    {

        String delimChar = "\\";

        StringTokenizer stk = new StringTokenizer(inputStr, delimChar, true);
        StringBuffer stringBuff = new StringBuffer();

        while (stk.hasMoreTokens()) {
            String currenttoken = stk.nextToken();
            // Every backslash token except the final one gets an extra backslash, so a trailing
            // single backslash stays single.
            if (stk.hasMoreTokens()) {
                int index = currenttoken.indexOf('\\');
                if (index != -1) {
                    stringBuff.append('\\');
                }
            }
            stringBuff.append(currenttoken);
        }
        String newstring = stringBuff.toString();

        return newstring;
    }

    //To check if the installer should run in silent mode
    public static boolean isSilentInstall(PropertyList pl)
    {
        boolean isSilentInstall = false;
        String silentInstall = pl.getProperty("silentInstall", "");
        // Any case of "true" turns on silent mode; a missing property counts as false.
        if(silentInstall.equalsIgnoreCase("true"))
        {
            isSilentInstall = true;
        }
        return isSilentInstall;

    }

    public static boolean isWindows95()
    {
      boolean isTrue = false;
      String strOSName = new String(System.getProperty(kOsName) );
      // Throws NumberFormatException when os.version isn't a plain number, e.g. "4.10.2222".
      double dOSVersion = Double.parseDouble( System.getProperty(kOsVersion) );


      if( (0 == strOSName.compareToIgnoreCase(kWindows95)) &&
            ((dOSVersion >= kOsVersion4_0) && (dOSVersion < kOsVersion4_10))
        )
      {
          isTrue = true;
      }

      return isTrue;
    }

    public static boolean isWindows98()
    {
        boolean isTrue = false;
        String strOSName = new String(System.getProperty(kOsName) );
        double dOSVersion = Double.parseDouble( System.getProperty(kOsVersion) );

        // An os.name of "Windows 95" with a version of 4.10 or above is counted here, the same
        // range that isWindows95 leaves out.
        if (0 == strOSName.compareToIgnoreCase(kWindows95)) {

          //
          // An os.name of "Windows 95" with an os.version of 4.10
          // or later is treated as Win98
          //
          if (dOSVersion >= kOsVersion4_10) {
              isTrue = true;
          }
        }
        else if (0 == strOSName.compareToIgnoreCase(kWindows98)) {
            isTrue = true;
        }
        return isTrue;
    }

    public static boolean isWindowsNT()
    {
        boolean isTrue = false;
        String strOSName = new String(System.getProperty(kOsName) );
        double dOSVersion = Double.parseDouble( System.getProperty(kOsVersion) );

        if( (0 == strOSName.compareToIgnoreCase(kWindowsNT)) &&
            (dOSVersion >= kOsVersion4_0) && (dOSVersion < kOsVersion5_0)
          )
        {
            isTrue = true;
        }

        return isTrue;
    }

    public static boolean isWindows2000()
    {
        boolean isTrue = false;
        String strOSName = new String(System.getProperty(kOsName) );
        double dOSVersion = Double.parseDouble( System.getProperty(kOsVersion) );

        // An os.name of "Windows NT" at version 5.0 or above counts as 2000 here, not as NT.
        if (0 == strOSName.compareToIgnoreCase(kWindowsNT)) {
            if (dOSVersion >= kOsVersion5_0) {
                isTrue = true;
            }
        }
        else if (0 == strOSName.compareToIgnoreCase(kWindows2000)) {
            isTrue = true;
        }
        return isTrue;
    }

}
