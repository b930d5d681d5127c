import com.valbeza.JExpress.Installer.CustomInstaller;

class PicardNative
{
	static boolean theWinPkgFlag = false;

	static boolean isWinPackage()
	{
		return(theWinPkgFlag);
	}

	/**
	 * Writes the NLM and the javax.comm properties file out of the package onto disk.
	 */
	static void extractNativeCode()
	{
		// Copy the native code from the package file to disk.

		// Copy the jspNw.nlm
		CustomInstaller.extractFile("jspNw.nlm");

		// Extract the properties file
		CustomInstaller.extractFile("javax.comm.properties");
	}
}
