/*
 * Removes an agent's startup lines from the server's Autoexec.ncf by copying every other line into
 * Autoexec.tmp, then moving that copy into place, keeping the old file as Autoexec.bak if the
 * rename succeeds.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

class UninstallUpdate
{
    private static final String theAutoExecFileName = "SYS:\\System\\Autoexec.ncf";
    private static final String theAutoExecBackupFileName = "SYS:\\System\\Autoexec.bak";
    private static final String theAutoExecTempFileName = "SYS:\\System\\Autoexec.tmp";
    private static final String theStartString = "# Start APC's PowerChute Business Edition Agent";
    private static final String theEndLine = "pbeagent";

    public static void main (String[] args) {

		try {

		    String theLine;
		    File theAutoExecFile =  new File (theAutoExecFileName);
		    File theTempAutoexecFile = new File (theAutoExecTempFileName);

		    FileInputStream theFis = new FileInputStream (theAutoExecFile);
		    BufferedReader theBuffer = new BufferedReader (new InputStreamReader( theFis ));

		    FileOutputStream theFos = new FileOutputStream (theTempAutoexecFile);
		    PrintWriter theOut = new PrintWriter (theFos);

		    // Reading stops when readLine returns null at end of file; matching is on trimmed
		    // text, so "  load pbeagent " is dropped while "pbeagent.cfg" is kept.
		    while ((theLine = theBuffer.readLine()) != null)
			{
				// Drop the agent's start comment and launch line, copy everything else
				if (theLine.trim().equals(theStartString) || theLine.trim().endsWith(theEndLine)) {
				    ;
				} else {
				    theOut.println (theLine);
				}
			}

		    theBuffer.close();
		    theFis.close();
		    // Closing the writer flushes the copied lines into the temporary file before it is
		    // renamed.
		    theOut.close();
		    theFos.close();

		    // The original is moved aside, or deleted if that fails, before the copy takes its
		    // name.
		    if ((theTempAutoexecFile.exists()) && (theAutoExecFile.exists()))
			{
			    if (!theAutoExecFile.renameTo (new File(theAutoExecBackupFileName)))
				theAutoExecFile.delete();
			    theTempAutoexecFile.renameTo(new File(theAutoExecFileName));
			}
		} catch (Exception e) {

		}
	return;
    }
}
