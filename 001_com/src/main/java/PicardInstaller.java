/*
 * Holds the installer-wide objects that the wizard panels share through static fields, and answers
 * questions about the runtime and an existing installation. initSystem must run before any panel
 * touches configuration or silentConfiguration: it loads the resource text, refuses to continue on
 * too old a Java runtime, and creates the managers once. The upgrade checks read the server
 * startup file SYS:\System\Autoexec.ncf line by line, looking for lines that end with the current
 * or the older start command from PicardNetwarePlatform.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.io.FileSystem;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

class PicardInstaller extends CustomInstaller
{
	/**
	 * Shared objects that panels read directly as PicardInstaller.configuration,
	 * silentConfiguration and platform. initSystem assigns the first four; platform is not
	 * assigned in this class.
	 */
	public static PicardComponentManager componentManager = null;
	public static PicardPanelManager panelManager = null;
	public static PicardConfiguration configuration = null;
	public static PicardSilent silentConfiguration = null;
	public static PicardPlatform platform = null;

	public static String getMajorVersion()
	{
		return "6";
	}

	public static String getMinorVersion()
	{
		return "3";
	}

	/**
	 * Cached result of checkUpgrade; it stays null until isUpgrade is first called.
	 */
	private static Boolean theUpgradeFlag;

	public static void initSystem(PropertyList list)
	{
		// componentManager doubles as the done-once flag, so repeated calls do nothing.
		if (componentManager == null)
		{
			// Resources must load first because the JVM check and its error messages read
			// PicardResources fields.
			PicardResources.LoadResourceFile();
            if( !isCorrectJVMRunning() )
			{
				System.out.println(PicardResources.WrongJVMDescriptionMsg01);
				System.out.println(PicardResources.WrongJVMDescriptionMsg02);
				System.out.println(PicardResources.CheckRequirementsMinJVMVersion);
				PicardInstallLogger.debug(PicardResources.WrongJVMDescriptionMsg01);
				PicardInstallLogger.debug(PicardResources.WrongJVMDescriptionMsg02);
				PicardInstallLogger.debug(PicardResources.CheckRequirementsMinJVMVersion);
				JOptionPane.showMessageDialog(null, PicardResources.WrongJVMDescriptionMsg01 + "  "
							  + PicardResources.WrongJVMDescriptionMsg02 + "  "
							  + PicardResources.CheckRequirementsMinJVMVersion,
							  "PowerChute Business Edition",
							  JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}

			componentManager = new PicardComponentManager();
			panelManager = new PicardPanelManager();
			configuration = new PicardConfiguration();
			silentConfiguration = new PicardSilent();
		}
	}

	/**
	 * Compares the java.version property with the minimum from PicardResources, field by field on
	 * '.', left to right. The first unequal field decides; if every compared field is equal, the
	 * result is true. Example: running 1.8.0 against a minimum of 1.3 compares 1 with 1 (equal, go
	 * on), then 8 with 3 (greater), giving true. A field that is not a plain integer throws and
	 * ends the loop, leaving the flags as the last compared field set them.
	 */
	private static boolean isCorrectJVMRunning()
	{
		boolean bIsReqVersion = false;
		boolean bTempRes      = false;
		String  theJVMVersion = System.getProperty( "java.version" );
		String theMinVersion = PicardResources.CheckRequirementsMinJVMVersion;
		try
		{
			StringTokenizer JVMVersion = new StringTokenizer( theJVMVersion, "." );
			StringTokenizer MinVersion = new StringTokenizer( theMinVersion, "." );
			while( MinVersion != null && MinVersion.hasMoreTokens() )
			{
				Integer ThisMinOctet = new Integer( MinVersion.nextToken() );
				Integer ThisJVMOctet = null;
				if(JVMVersion.hasMoreTokens())
				{
					ThisJVMOctet = new Integer( JVMVersion.nextToken() );
				}
				// If the running version has fewer fields than the minimum, the loop stops here
				// and the equality flag from the earlier fields decides.
				if( ThisJVMOctet == null ) break; // theMinVersion longer than theJVMVersion? Not good.
				if( ThisJVMOctet.intValue() >  ThisMinOctet.intValue() ) { bIsReqVersion = true;
		bTempRes = false; break; };
				if( ThisJVMOctet.intValue() <  ThisMinOctet.intValue() ) { bIsReqVersion = false;
		bTempRes = false; break; };
				if( ThisJVMOctet.intValue() == ThisMinOctet.intValue() ) { bIsReqVersion = false;
		bTempRes = true; continue; };
			}
		}
		catch(Exception e)
		{
			// Who cares? Something wrong with the JVMVersion structure?
		}
		if( bTempRes ) bIsReqVersion = true;

		return( bIsReqVersion );
	}

	/**
	 * Creates the target's parent directories if needed, then copies and deletes the source. Any
	 * exception is only logged at debug level, so callers cannot tell whether the move happened.
	 */
	static void moveFile(String oldPath, String newPath)
	{
	    try
	    {
			// Move the old file to the new location
			File newDir = new File(newPath);
			File newDirParent = newDir.getParentFile();
			if ( !newDirParent.exists())
			{
					newDirParent.mkdirs();
			}
			FileSystem.copyFile(oldPath, newPath);
			FileSystem.removeFile(oldPath);
	    }
	    catch (Exception e)
	    {
			PicardInstallLogger.debug("Unable to move file: " + oldPath + " to " + newPath);
	    }
	}

	/**
	 * The startup file is read at most once; later calls return the cached answer even if the file
	 * has changed since.
	 */
	public static boolean isUpgrade()
	{
		if (theUpgradeFlag == null)
		{
			theUpgradeFlag = new Boolean(checkUpgrade());
		}
		return theUpgradeFlag.booleanValue();
	}

	/**
	 * Reads the whole file into memory using its length, splits it on newlines, and stops at the
	 * first trimmed line that ends with either start command. A missing, empty or unreadable file
	 * gives false.
	 */
	private static boolean checkUpgrade()
	{
		boolean theRet = false;
		boolean foundProductLine = false;

		// See if the server autoexec.ncf file contains the path to PCBE in it.
		File beFile = new File("SYS:\\System\\Autoexec.ncf");

		if (beFile != null)
		{
			try
			{
				FileReader reader = new FileReader(beFile);
				Long beFileLength = new Long(beFile.length());
				if (beFileLength.intValue() > 0)
				{
					char theData[] = new char[beFileLength.intValue()];
					reader.read(theData, 0, beFileLength.intValue());
					String theFileStr = new String(theData);
					String theLines = "\n";
					StringTokenizer theTok = new StringTokenizer(theFileStr, theLines);

					//Starting from the top of the file, try to find the PCBE application dir
					while (theTok.hasMoreTokens() && !foundProductLine)
					{
						String name = theTok.nextToken();
						name = name.trim();
						if (name.endsWith(PicardNetwarePlatform.theOldStartCommand))
						{
							theRet = true;
							foundProductLine = true;
						}
						else if (name.endsWith(PicardNetwarePlatform.theStartCommand))
						{
							theRet = true;
							foundProductLine = true;
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				theRet = false;
			}
			catch (IOException e)
			{
				theRet = false;
			}

			return(theRet);
	   }
		else
			theRet = false;


		return(theRet);
	}

	/**
	 * Unlike checkUpgrade, this scans every line, so the last matching line wins. The directory is
	 * the text before the command minus the one character just before it, which drops the
	 * separator between directory and command. Returns null when no line matches or the file
	 * cannot be read.
	 */
	public static String getExistingPCBEDir()
	{
		String  existingPCBEDir = null;

		// See if the server autoexec.ncf file contains the path to PCBE in it.
		File beFile = new File("SYS:\\System\\Autoexec.ncf");

		if (beFile != null)
		{
			try
			{
				FileReader reader = new FileReader(beFile);
				Long beFileLength = new Long(beFile.length());
				if (beFileLength.intValue() > 0)
				{
					char theData[] = new char[beFileLength.intValue()];
					reader.read(theData, 0, beFileLength.intValue());
					String theFileStr = new String(theData);
					String theLines = "\n";
					StringTokenizer theTok = new StringTokenizer(theFileStr, theLines);

					//Starting from the top of the file, try to find the PCBE application dir
					while (theTok.hasMoreTokens())
					{
						String name = theTok.nextToken();
						name = name.trim();
						if (name.endsWith(PicardNetwarePlatform.theStartCommand))
						{
							// PowerChute Business Edition found
							// So get the application directory
							existingPCBEDir = name.substring(0, name.indexOf(PicardNetwarePlatform.theStartCommand) - 1);
						}
						// Checked after the current command in the same pass, so a line that
						// matches both ends up with the old command's cut.
						if (name.endsWith(PicardNetwarePlatform.theOldStartCommand))
						{
							// PowerChute Business Edition found
							// So get the application directory
							existingPCBEDir = name.substring(0, name.indexOf(PicardNetwarePlatform.theOldStartCommand) - 1);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			}
		}

		return existingPCBEDir;
	}
}
