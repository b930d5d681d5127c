import com.meldevo.m11.util.Base64;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * Utility class for Installer. Use this class for any generic/default
 * installer functions that will be used among all platforms.
 * 
 * 
 */
public class OmahaInstallUtilities
{
	
	/**
	 * Search fileName for every occurance of a regex, and replace it with a newStr string. 
	 */
	public static void replaceString(String fileName, String regex, String newStr)
    {
		
        // Reads the whole file into memory and only then rewrites it, so reading and writing never
        // overlap on the same file.
        BufferedReader read = null;
        FileWriter write = null;
        String line = null;
        
        StringBuilder sb = new StringBuilder();
        String sysNewLine = System.getProperty("line.separator");
        
        
        
        try
        {
            read = null;
            FileReader inputFile = null;
            File inFile = null;

            inFile = new File(fileName);
            inputFile = new FileReader(inFile);
            read = new BufferedReader(inputFile);
            
            while ((line = read.readLine()) != null) {
            	// Applied line by line, so a pattern cannot match across line breaks.
            	String newLine = line.replaceAll(regex, java.util.regex.Matcher.quoteReplacement(newStr));
            	sb.append(newLine);
            	// Every line, the last included, is written back ending in the platform line
            	// separator.
            	sb.append(sysNewLine);
            }
            
            read.close();
            read = null;
            inputFile.close();
            inputFile = null;
            inFile = null;
            
            write = new FileWriter(fileName);
    		write.write(sb.toString());
            write.close();
            write = null;
            
        }
        catch (IOException e)
        {
			// IO failures are logged and swallowed; the caller gets no signal that the file was
			// left unchanged.
			OmahaInstallLogger.error(e);
        }
        finally{
        	if(read != null)try{read.close();read=null;}catch(IOException e){}
        	if(write != null)try{write.close();write=null;}catch(IOException e){}
        }
    }
	
	/**
	 * Opens a connection to a URL with a Basic Authentication header.
	 */
	
	public static URLConnection connectToURL(String aURLString, String aLogin, String aPassword) throws Exception
	{
	    URL aURL;
	    
	    try 
	    {
	    	// Only a malformed URL returns null; other failures propagate to the caller.
	    	aURL = new URL (aURLString);
	    	URLConnection aConn = aURL.openConnection ();
	    	
	    	aConn.setDoOutput (true);

	    	aConn.setDoInput (true);
  		    
	    	aConn.setUseCaches (false);
	      
	    	// add Basic Authentication header
	    	String userNamePass = aLogin+":"+aPassword;
	    	// Basic auth is "login:password" Base64-encoded; for example "a:b" becomes "YTpi".
	    	String encoding = new String (Base64.encode ((userNamePass).getBytes ()));
	    	aConn.setRequestProperty ("Authorization", "Basic " + encoding);
	    	
	    	return aConn;
	    	
	    } 
	    catch (MalformedURLException e) 
	    {
	    	System.out.println ("Invalid URL");
	    	OmahaInstallLogger.debug("Invalid URL: " + e.toString());
	    	return null;
	    }
	}   

	/**
	 * Returns the JVM home directory with the trailing ../ truncated
	 */
	public static String repairJVMHomeDir(String dir) {
		// Trims repeated trailing parts, e.g. "/usr/java/bin/.." gives "/usr/java/bin/", then
		// "/usr/java/bin", then "/usr/java/", then "/usr/java".
		String out = "";
		out = repairDoubleSlash(dir);
		out = stripTrailingSubString(out, "..");
		out = stripTrailingSubString(out, File.separator);
		out = stripTrailingSubString(out, "bin");
		out = stripTrailingSubString(out, File.separator);
		return out;
	}
	
	/**
	 * Modifies directories with a leading '//'
	 * 
	 * @param str String to truncate leading //
	 * @return Original string with any leading // removed.
	 */
	static String repairDoubleSlash(String str)
	{
		// Delimiters are returned as tokens, so rejoining the tokens rebuilds the path exactly.
		StringTokenizer sToken = new StringTokenizer(str, File.separator, true);
		StringBuilder sb = new StringBuilder();
		
		// Assumes at least two characters; a shorter string throws.
		char[] inputStr = str.toCharArray();
		
		// If double slash at beginning, remove first element. 
		if (inputStr[0] == '/' && inputStr[1] == '/')
			// Remove leading null element
			sToken.nextToken();
		
		while(sToken.hasMoreTokens())
		{
			String currToken = sToken.nextToken();
			
			sb.append(currToken);
		}
		return sb.toString();
	}
	
	/**
	 * Removes a substring beginning and ending with File.separator at the end of a string.
	 *
	 * @param path to remove substring from.
	 * @param subStr substring to remove.
	 * @return String without the substring between the last File.separator, and the end of the string.
	 */
	public static String stripTrailingSubString(String path, String subStr) {
		// Drops only the last token and only if it contains subStr, e.g. "a/bin" with "bin" gives
		// "a/".
		StringTokenizer st = new StringTokenizer(path, File.separator, true);
		StringBuilder sb = new StringBuilder();
		while (st.hasMoreTokens()) {
			String current = st.nextToken();
			if (!st.hasMoreTokens() && current.indexOf(subStr) != -1) {
				// Do nothing
			} else {
				sb.append(current);
			}
		}
		return sb.toString();
	}

	public static boolean isSilentInstall(PropertyList propList) {
		boolean isSilent = false;
		// Only the text "true", in any case, counts as silent; a missing property means
		// interactive.
		String tmp = propList.getProperty("silentInstall", "");
		if (tmp.equalsIgnoreCase("true"))
			isSilent = true;
		return isSilent;
	}
	
	
}
