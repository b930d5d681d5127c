/*
 * Downloads one named file into an "install" folder under the running JRE's home. It creates the
 * folder if needed and deletes any existing copy before calling the inherited downloadFile, so a
 * stale file is never reused. JExpressLoader then asks the inherited isOk and isFirewallError for
 * the outcome.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.JarInstaller;
import com.valbeza.runtime.JRE;

import java.io.File;

public class InstallerInstaller extends JarInstaller implements JExpressConstants
{


    public static File getDirectory()
    {
        // The java home string is followed directly by "bin", so the result is correct only if
        // getJavaHome ends with a separator: "/opt/jre/" gives "/opt/jre/bin/install".
        String dirPath = new StringBuffer()
            .append( JRE.getJavaHome() )
            .append( "bin" )
            .append( File.separator )
            .append( "install" )
            .toString();
        return new File( dirPath );
    }

    public boolean getFile( String remote_filename, String the_control_url )
    {
        // Ensure that installer directory exists
        getDirectory().mkdirs();

        // Set up file specifications
        File defaultLocalFile = new File( getDirectory(), remote_filename );
        defaultLocalFile.delete();

        // Get the file
        File f = downloadFile( remote_filename, the_control_url, getDirectory() );
        boolean result = false;
        if ( f != null )
        {
            result = true;
        }
        return result;
    }
}
