package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Methods for creating and writing a JAR manifest.
 *
 * The JAR file specification is a supplement to the ZIP file
 * format for Java Archives (JARs).
 */
public class JarManifest implements Cancelable
{
	public static final String Name = "Name";

	public static final String DigestAlgorithms = "Digest-Algorithms";

	public static final String SHADigest = "SHA-Digest";

	public static final String MD5Digest = "MD5-Digest";

	public static final String ManifestVersion = "Manifest-Version";
	public static final String ManifestVersionNumber = "1.0";

	/**
	 * The name of the JAR directory where the manifest should be created, e.g., for ZIP files.
	 */
	public static final String MetaInformationPathname = "META-INF";

	static final String ManifestFilename = "MANIFEST.MF";
	static final char Space = ' ';
	static final char Colon = ':';

	static final int CarriageReturn = 13; // cr
	static final int EOL = 10; // lf
	static final int EOF = -1;

	static final String JarManifestLogFilename = "jarmanifest";
	private static com.valbeza.io.Log jarManifestLog;

	/**
	 * The JAR manifest flag.
	 */
	boolean isJar = false;

	/**
	 * The JAR manifest sections.
	 */
	Vector manifest = new Vector();

	InputStream in;
	Properties headerSection; // main section
	// this is for tokens
	boolean isPushedBack;
	int pushedBackToken;
	boolean isPushedBackRaw;
	int pushedBackTokenRaw;
	int lineNumber;
	boolean canceled = false;

	/**
	 * Create a JAR manifest from the zip file.
	 */
	JarManifest(ZipFile jar) throws Exception
	{
		jarManifestLog = new com.valbeza.io.Log(JarManifestLogFilename);
		if (jar != null) {
			ZipEntry e = jar.getEntry(getManifestPathname());
			if (e != null) {
				InputStream in = new ZipEntryInputStream(jar, e);
				parseManifest(in);
				in.close();
			}
		}
	}

	/**
	 * Create a JAR manifest from the file.
	 */
	public JarManifest(File manifestFile) throws Exception
	{
		jarManifestLog = new com.valbeza.io.Log(JarManifestLogFilename);
		InputStream in = new FileInputStream(manifestFile);
		parseManifest(in);
		in.close();
	}

	public JarManifest(InputStream in) throws JarException
	{
		jarManifestLog = new com.valbeza.io.Log(JarManifestLogFilename);
		parseManifest(in);
	}

	public JarManifest()
	{
		jarManifestLog = new com.valbeza.io.Log(JarManifestLogFilename);
	}

	/**
	 * Returns whether this is a JAR manifest.
	 */
	public boolean isJar()
	{
		return (isJar);
	}

	/**
	 * Return the JAR manifest header section.
	 *
	 * @see #JarManifest
	 */
	public Properties getHeader()
	{
		return (headerSection);
	}

	/**
	 * Add a header section value to the JAR manifest.
	 *
	 * @see #getHeader
	 */
	void addHeader(String key, String value)
	{
		// The header is created lazily, so it stays null until a key is added or a non-empty
		// manifest is parsed.
		if (headerSection == null) {
			headerSection = new Properties();
		}
		headerSection.put(key, value);
	}

	/**
	 * Returns the JAR manifest file entries.
	 */
	public List getItems()
	{
		// A shallow copy: callers may reorder or drop entries without touching this manifest, but
		// the Properties inside are shared.
		return ((Vector)manifest.clone());
	}

	/**
	 * Clears the JAR manifest items.
	 */
	public void clear()
	{
		manifest = new Vector();
	}

	/**
	 * Adds the specified set of properties as a section in the JAR manifest.
	 *
	 * @param s  Properties comprising the manifest section
	 *
	 * @see #getItems
	 */
	public void addSection(Properties s)
	{
		// Once canceled, sections are silently dropped, which also ends the add loop in
		// parseManifest.
		if (!isCanceled()) {
			manifest.add(s);
		}
	}

	/**
	 * Write the manifest to a jar file.
	 *
	 * @see #write(PrintWriter)
	 */
	public void write(ZipOutputStream zipOutputStream) throws Exception
	{
		// The flag is set even when canceled and nothing is written.
		isJar = true;
		if (!isCanceled()) {
			ZipEntry zipEntry = new ZipEntry(getManifestPathname());
			zipOutputStream.putNextEntry(zipEntry);
			PrintWriter writer = new PrintWriter(zipOutputStream);
			write(writer);
			// This is a string comparison of the version, so "1.10" would sort below "1.2".
			// Closing the writer would also close the zip stream and block later entries, so newer
			// runtimes only flush.
			if (System.getProperty("java.version").compareTo("1.2") < 0) {
				writer.close();
			}
			else {
				writer.flush();
			}
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Write the manifest to an output stream.
	 *
	 * @see #write(PrintWriter)
	 */
	public void write(OutputStream out) throws Exception
	{
		if (!isCanceled()) {
			PrintWriter writer = new PrintWriter(out);
			write(writer);
			if (System.getProperty("java.version").compareTo("1.2") < 0) {
				writer.close();
			}
			else {
				writer.flush();
			}
		}
	}

	/**
	 * Write the manifest to a PrintWriter.
	 */
	public void write(PrintWriter writer) throws Exception
	{
		if (manifest != null) {
			if (!isCanceled()) {

				// write the manifest name-value pair
				writer.println(JarManifest.ManifestVersion + ":" + Space + JarManifest.ManifestVersionNumber);

				// write any additional header name-value pairs
				// go through the hashtable and write all the name-value pairs
				if (headerSection != null) {
					PropertyList h = new PropertyList(headerSection);
					if (h != null) {
						Vector names = h.propertyNamesList();
						String pair;
						String pname;
						String pvalue;
						int length = names.size();
						for (int i = 0; i < length; ++i) {
							pname = (String)names.get(i);
							// The empty default guards against a listed name with no string value.
							pvalue = headerSection.getProperty(pname, "");
							pair = pname + Colon + Space + pvalue;
							writer.println(pair);
						}
					}
				}
				// another newline after the main section
				writer.println();

				// go through the sections
				Iterator isec = manifest.iterator();
				while (isec.hasNext() && ! isCanceled()) {
					Properties s = (Properties)isec.next();
					// Only these four attributes are written per section, in this order; a missing
					// one prints as "null".
					writeAVPair(s, Name, writer);
					writeAVPair(s, DigestAlgorithms, writer);
					writeAVPair(s, SHADigest,  writer);
					writeAVPair(s, MD5Digest, writer);
					writer.println();
					TimeSharer.yield();
				}
			}
		}
	}

	/**
	 * Write an attribute-value pair to the manifest.
	 *
	 * Delimits name and value with a colon and space.
	 * Ends each pair with an end-of-line.
	 *
	 * @param section  The manifest section which has the value
	 * @param name  The attribute, e.g., "Name" or "SHA-Digest"
	 *
	 * @see #write(PrintWriter)
	 */
	public void writeAVPair(Properties section, String name, PrintWriter writer) throws Exception
	{
		String value = section.getProperty(name);
		// Values are written on one line with no wrapping at any line length.
		writer.println(name + Colon + Space + value);
	}

	/**
	 * Return a set of properties for the digest and name-value pairs for a file.
	 *
	 * @param pathname  The absolute file pathname
	 * @param name  The name attribute
	 *
	 * @see #getManifestPathname
	 */
	/* the goal of this method is to return a properties list like this:
	Name: Name1/Name2/Name3
	Digest-Algorithms: SHA MD5 
	SHA-Digest: <base64 digest>
	MD5-Digest: <base64 digest>
	*/
	public static Properties createSection(String pathname, String name)
	{
		Properties s = null;
		try {
			// create an input stream of the file
			File f = new File(pathname);
			// The digests are chained: each read passes through the SHA stream and then the MD5
			// stream, so one pass updates both.
			InputStream in = new FileInputStream(f.getPath());
			// create digest instances
			MessageDigest shaDigest = MessageDigest.getInstance("SHA");
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			// we will run the data through these digest stream instances
			DigestInputStream shain = new DigestInputStream(in, shaDigest);
			DigestInputStream md5in = new DigestInputStream(shain, md5Digest);
			byte[] b = new byte[30000];
			int c = 0;
			// read and digest
			c = md5in.read(b);
			// The final read returns -1, so total ends one lower than the bytes read; an empty
			// file gives -1.
			long total = c;
			while (c > 0) {
				TimeSharer.yield();
				c = md5in.read(b);
				total = total + c;
			}
			log ("totalBytesRead: " + String.valueOf(total));
			// Names use forward slashes and a colon becomes '|', since a colon would end the
			// attribute name when the manifest is parsed.
			name = name.replace(File.separatorChar, '/');
			name = name.replace(Colon, '|');
			// build the Attribute-Value pairs
			s = new Properties();
			s.put(Name, name);
			s.put(DigestAlgorithms, "SHA MD5");
			s.put(SHADigest, base64(shain));
			s.put(MD5Digest, base64(md5in));
			// log
			log ("created section for " + name + " (" + pathname + ")");
			// close streams
			md5in.close();
			shain.close();
			in.close();
		}
		catch (Exception e) {
			log ("Error adding entry to manifest " + name);
			log(e);
		}

		return (s);
	}

	/**
	 * Parse the input stream and add the manifest to the properties.
	 */
	public void parseManifest(InputStream in) throws JarException
	{
		isJar = true;
		lineNumber = 1;
		log ("started to parse manifest");
		try {
			this.in = in;

			// this is the first section in the manifest
			try {
				// The first section, if any, is always the header; every later one becomes an
				// item.
				if (moreTokens()) {
					headerSection = parseSection();
				}

				log ("starting to add sections");
				while (moreTokens() && ! isCanceled()) {
					addSection(parseSection());
					TimeSharer.yield();
				}
				log ("finished adding sections");
			}
			catch (IOException e) {
				e.printStackTrace();
				JarException je = new JarException("Unable to parse manifest at line " + lineNumber +
											   ": " + e);
				throw (je);
			}
			
			// The stream is closed here even when the caller passed it in; a stream closed twice
			// by a constructor is expected to tolerate it.
			this.in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			JarException je = new JarException("Manifest stream not readable: " + e);
			throw (je);
		}
		log ("finished parsing manifest");
	}

	/**
	 * Return the manifest pathname inside a jar.
	 */
	public static String getManifestPathname()
	{
		String pathname = MetaInformationPathname + "/" + ManifestFilename;
		return (pathname);
	}

	/**
	 * Return the manifest directory name.
	 */
	public static String getManifestDirname()
	{
		String dirname = MetaInformationPathname;
		return (dirname);
	}

	/**
	 * Return the manifest file name.
	 */
	public static String getManifestFilename()
	{
		String filename = ManifestFilename;
		return (filename);
	}

	/**
	 * Parse the next section in the JAR manifest file.
	 */
	Properties parseSection() throws JarException, IOException
	{
		log("starting to parseSection");

		// use the java properties object for the manifest name-value pairs
		Properties s = new Properties();
		int token = 0;
		token = nextToken();
		// A section is a run of non-blank lines; the first EOL seen at a line start is the blank
		// line that ends it.
		while (token != EOL && token != EOF && ! isCanceled()) {
			pushBack(token);
			parseAvPair(s);
			token = nextToken();
			TimeSharer.yield();
		}
		// throw away any blank lines between this section and the next
		while (token == EOL && token != EOF && ! isCanceled()) {
			token = nextToken();
			TimeSharer.yield();
		}
		// don't eat the last token -- it's not part of the section
		// so, put it back for the next section
		pushBack(token);

		log("finished parseSection");

		return (s);
	}

	void parseAvPair(Properties s) throws JarException, IOException
	{
		log("starting to parseAvPair");
		StringBuffer av = new StringBuffer();
		int token = 0;
		token = nextToken();
		// The attribute name stops at the first colon; reaching EOL or EOF before one is an error.
		while (token != Colon && token != EOL && token != EOF && ! isCanceled()) {
			av.append( (char)token );
			token = nextToken();
			TimeSharer.yield();
		}
		if (! isCanceled()) {
			if (token != Colon) {
				throw (new JarException("Colon expected in manifest at line " + lineNumber));
			}
			token = nextToken();
			// Exactly one space must follow the colon, and it is not stored in the value.
			if (token != Space) {
				throw (new JarException("Space expected in manifest at line " + lineNumber));
			}
			StringBuffer value = new StringBuffer();
			boolean cont = true;
			token = nextToken();
			while (cont) {
				if (token == EOL) {
					// look ahead to see what the next character is
					// if it is not a space,
					// then it is the end of the value
					// and we don't want to eat it
					token = nextToken();
					if (token != Space) {
						pushBack(token);
						cont = false;
						s.put(av.toString(), value.toString());
						log ("   attribute: " + av.toString() + " value: " + value.toString());
					}
				}
				else {
					if (token == EOF) {
						// A value ending at EOF without a final newline is not stored.
						cont = false;
					}
					else {
						value.append( (char)token );
					}
				}
				if (cont) {
					token = nextToken();
				}
				TimeSharer.yield();
			}
		}

		log("finished parseAvPair");
	}

	/**
	 * Check to see if the manifest stream has any more tokens.
	 */
	boolean moreTokens()
	{
		boolean more;

		try {
			int token = nextToken();
			pushBack(token);
			// Peeking at EOF never consumes it, because nextToken keeps EOF pushed back.
			more = (token != -1);
		}
		catch (Exception e) {
			more = false;
		}

		return more;
	}

	int nextToken() throws IOException
	{
		int token;
		if (isPushedBack) {
			token = pushedBackToken;
			// EOF stays pushed back so every later call returns EOF again.
			if (token != -1) {
				isPushedBack = false;
			}
		}
		else if (isPushedBackRaw) {
			token = pushedBackTokenRaw;
			isPushedBackRaw = false;
		}
		else {
			token = in.read();
			// treat a lone CR or a CR LF pair as a single EOL
			if (token == CarriageReturn) {
				token = in.read();
				if (token != EOL) {
					// The byte after a lone CR is held in a second slot so that it does not
					// overwrite an ordinary pushback.
					pushBackRaw(token);
					token = EOL;
				}
			}
			if (token == EOL) {
				++lineNumber;
			}
			// keep returning EOF once the end is reached
			if (token == EOF) {
				pushBack(token);
			}
		}
		return (token);
	}

	private static String base64(DigestInputStream d)
	{
		byte[] b = d.getMessageDigest().digest();
		String s = Base64.toString(b);
		return (s);
	}

	void pushBack(int token)
	{
		isPushedBack = true;
		pushedBackToken = token;
	}

	void pushBackRaw(int token)
	{
		isPushedBackRaw = true;
		pushedBackTokenRaw = token;
	}

	public void setCancel(boolean cancel)
	{
		canceled = cancel;
	}

	public boolean isCanceled()
	{
		return (canceled);
	}

	private static void log(String s)
	{
		if (jarManifestLog != null) {
			jarManifestLog.write(s);
		}
	}

	private static void log(Exception e)
	{
		if (jarManifestLog != null) {
			jarManifestLog.write(e);
		}
	}
}
