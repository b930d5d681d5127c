/*
 * Writes two values into a jar by overwriting fixed marker strings in it: the properties filename
 * and an alternate properties directory. The constructor does all the work, so creating the object
 * is the whole call. Each patch builds its own StringOverwriter on the same jar and reports to the
 * shared error log. The filename is patched before the directory.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.StringOverwriter;

public class JavaAppPatcher implements JExpressConstants
{
    public JavaAppPatcher(String startMenuNameOfJar, String startMenuPropertiesFilename, String startMenuAltPropertiesDir)
    {
        patchPropertiesLocation(startMenuNameOfJar, startMenuPropertiesFilename, startMenuAltPropertiesDir);
    }

    void patchPropertiesLocation(String startMenuNameOfJar, String startMenuPropertiesFilename, String startMenuAltPropertiesDir)
    {
        patchPropertiesFilename(startMenuNameOfJar, startMenuPropertiesFilename);
        patchPropertiesAltDir(startMenuNameOfJar, startMenuAltPropertiesDir);
    }

    private void patchPropertiesFilename(String jar, String propertiesFilename)
    {
        // The from string, trailing spaces included, must match the marker text in the jar exactly
        // for change to find it. The directory patch below follows the same steps with its own
        // marker.
        StringOverwriter o = new StringOverwriter();
        o.setFilename(jar);
        o.setErrorLog(ErrorLog.getLog());
        o.setFromString("QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ");

        o.setToString(propertiesFilename);
        o.change();
    }

    private void patchPropertiesAltDir(String jar, String propertiesAltDir)
    {
        StringOverwriter o = new StringOverwriter();
        o.setFilename(jar);
        o.setErrorLog(ErrorLog.getLog());
        o.setFromString("QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ");
        o.setToString(propertiesAltDir);
        o.change();
    }

}
