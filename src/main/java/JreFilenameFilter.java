/*
 * Filters a directory listing so that the entry whose name matches the given JRE directory,
 * ignoring case, is excluded and every other name is accepted.
 */
import java.io.File;
import java.io.FilenameFilter;

public class JreFilenameFilter implements FilenameFilter {

	//
	// Data Members
	//

	private String jreDir;

	//
	// Constructors
	//

	public JreFilenameFilter(String jreDir) {

		this.jreDir = jreDir;

	} // JreFilenameFilter()



	//
	// Methods
	//

	public boolean accept(File dir, String name) {

		boolean ok = true;
		
		if (name.equalsIgnoreCase(jreDir)) {
		
			ok = false;
		
		} // if ... name.equalsIgnoreCase(jreDir);

		return ok;

	} // accept()

} // JreFilenameFilter
