/*
 * Strips an agent startup block from Autoexec.ncf by copying it line by line to Autoexec.tmp,
 * dropping the marker line and, when it ends with bin\startup, the line after it. The original
 * then becomes Autoexec.bak (or is deleted), and the copy takes its name.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

class UninstallUpdate {
	private static final String theAutoExecFileName= "SYS:\\System\\Autoexec.ncf";
	private static final String theAutoExecBackupFileName= "SYS:\\System\\Autoexec.bak";
	private static final String theAutoExecTempFileName= "SYS:\\System\\Autoexec.tmp";
	private static final String theStartString= "# Start APC's PowerChute Business Edition Agent";
	private static final String theEndLine= "bin\\startup";

	public static void main(String[] args) {
		try {
			File iOldFile= new File(theAutoExecFileName);
			File iAutoexecFile= new File(theAutoExecTempFileName);
		
			FileInputStream iInputStream= new FileInputStream(iOldFile);			
			BufferedReader iBufferedReader= new BufferedReader(new InputStreamReader(iInputStream));
			
			FileOutputStream iOutPutStream= new FileOutputStream(iAutoexecFile);
			PrintWriter iOutPrintWriter= new PrintWriter (iOutPutStream);			
			
			String iInputLine;
			
			while(((iInputLine= iBufferedReader.readLine()) != null)) {
				// Matching is on the trimmed line, so surrounding spaces still match, and the
				// marker itself is never copied.
				if (iInputLine.trim().equals(theStartString)) {
					// The loop does not re-examine this line. For example, "load bin\startup" is
					// dropped, while "echo done" is kept.
					String iSecondLine= iBufferedReader.readLine();
					if ((iSecondLine != null) && !iSecondLine.trim().endsWith(theEndLine)) {
						iOutPrintWriter.println(iSecondLine);
					}
				} else {
					iOutPrintWriter.println(iInputLine);
				}
			}
			
			// Closing before the renames ensures the copy is completely written.
			iBufferedReader.close();
			iInputStream.close();
			iOutPrintWriter.close();
			iOutPutStream.close();
			
			
			if ((iAutoexecFile.exists()) && (iOldFile.exists())) {
				//
				//	Keep the old file as a backup; if that fails, delete it.
				//
				File iOldBakFile= new File(theAutoExecBackupFileName);
				if (!iOldFile.renameTo(iOldBakFile)) {
					iOldFile.delete();
				}
				
				// This runs last, so the original name is reused only after the old file has been
				// moved or deleted.
				iAutoexecFile.renameTo(new File(theAutoExecFileName));
			}
		} catch (Exception e) {
		}
		
		return;
	}
}
