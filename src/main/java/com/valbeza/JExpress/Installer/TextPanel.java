package com.valbeza.JExpress.Installer;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * This panel shows a wizard panel that displays information
 * from a text or html file.
 */
public class TextPanel extends WizardPanel implements InstallPropertyNames
{
	private static final String Loading = "loading"; //NON-NLS
	private static final String Displaying = "displaying"; //NON-NLS

	private static final boolean debugging = false;

	private static final long MaxSilentLoadingTime = 1;

	/**
	 * This is set when the class loads, so an Installer must already be available by then.
	 */
	private static final String LoadingString = getLocalizedString("LoadingFile");
	private static Log log = new Log("textpanel"); //NON-NLS

	protected String filename = null;
	protected StringBuffer text = null;

	protected boolean waitingForFile = true;
	protected boolean gotFile = false;
	protected boolean textShown = false;
	protected boolean stoppedWaiting = false;
	protected boolean isHtml = false;
	protected boolean active = false;

	protected JEditorPane textPane = null;
	protected JScrollPane textScrollPane = null;
	protected Color backgroundColor = null;
	private Color foregroundColor = null;

	private Thread waitThread = null;
	private boolean startedRun = false;

	public TextPanel(PropertyList properties, String filename)
	{
		super(properties);

		// The filename must not be null here, because trimFilename dereferences it.
		this.filename = trimFilename(filename);

		add(getPanel());
		// Loading runs on its own thread from the constructor, so it may finish before or after
		// enter(). Whichever runs last calls stopWaiting to show the text.
		loadFile();
	}

	public static String getLocalizedString(String key)
	{
		return Installer.getInstaller().getLocalizedString(key);
	}

	/**
	 *	When this panel is displayed, either skip it for a silent
	 *	install, or display the file contents once the background
	 *	load has finished.
	 */
	@Override
	public void enter()
	{
		// A silent install leaves this panel without displaying anything.
		if (getPropertyList().getBooleanProperty("silentInstall", false)) {
			gotFile = true;
			log("silent install; skipping " + getName()); //NON-NLS
			showNextPanel();
		}
		else synchronized (this) {
			active = true;

			// Wait for the text to load.
			if (waitingForFile) {
				log("waiting for file to be loaded"); //NON-NLS
			}
			// The file has already been loaded, so show it now.
			else {
				log("already stopped waiting"); //NON-NLS
				stopWaiting();
			}
		}
	}

	@Override
	public void leave()
	{
		active = false;
	}

	@Override
	public boolean isNextButtonEnabled()
	{
		// Next stays disabled until showText has actually put text in the pane, including after a
		// failed or null display.
		return textShown;
	}

	@Override
	public void setNextButtonEnabled(boolean enabled)
	{
		// This is ignored while the panel is inactive, so a load that finishes after leave()
		// cannot change the buttons.
		if (active) {
			super.setNextButtonEnabled(enabled);
			setDefaultButton(NextButton);
		}
	}

	protected void setTextFilename(String filename)
	{
		log("Setting filename to " + filename); //NON-NLS

		if (this.filename == null)
			log.write(new Throwable());

		this.filename = trimFilename(filename);
	}

	protected void setBackgroundColor(Color color)
	{
		backgroundColor = color;
		if (textPane != null) {
			textPane.setBackground(backgroundColor);
			log("set background color"); //NON-NLS
		}
	}

	protected void setForegroundColor(Color color)
	{
		foregroundColor = color;
		if (textPane != null) {
			textPane.setForeground(foregroundColor);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//		handling load failures
	//
	//////////////////////////////////////////////////////////////////////////

	protected void loadFile()
	{
		LoadFile loader = new LoadFile(this);
		loader.start();
	}

	/**
	 *	Called when the file fails to load.
	 */
	protected void reportLoadFileFailed()
	{
		String msg = "Unable to load file " + filename; //NON-NLS
		log(msg);
		new UserNotices().noteError(msg, "OK"); //NON-NLS
	}

	/**
	 *	Called when the file fails to load.
	 *	Simply shows the next panel.
	 */
	protected void quitAfterFailure()
	{
		log("skipping to next panel"); //NON-NLS
		showNextPanel();
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//		user interface
	//
	//////////////////////////////////////////////////////////////////////////

	protected JPanel getPanel()
	{
		setLayout(new BorderLayout());
		setBorder(UiLayoutUtilities.getMarginBorder(12));

		JPanel panel = new JPanel();

		GridBagControl control = new GridBagControl(panel);

		// The default text background is taken from the panel's own background.
		backgroundColor = panel.getBackground();

		textPane = new JEditorPane();
		textPane.setEditable(false);
		textPane.setBorder(UiLayoutUtilities.getMarginBorder(5));

		if (OS.isMac() && JRE.getJavaVersion().startsWith("1.4")) {
			// On Mac with Java 1.4, show a loading message until the text is shown
			textPane.setText(LoadingString);
		}

		textScrollPane = new JScrollPane(textPane);
		textScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		textScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		GridBagConstraints c = control.getConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;

		control.endRow(c, textScrollPane);

		return panel;
	}

	protected StringBuffer getText()
	{
		return text;
	}

	protected Color getBackgroundColor()
	{
		return backgroundColor;
	}

	protected Color getForegroundColor()
	{
		return foregroundColor;
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//	displaying text and helpers
	//
	//////////////////////////////////////////////////////////////////////////

	// show the text that we just read
	protected void showText()
	{
		showText(text.toString(), isHtml);
	}

	protected void showText(String s)
	{
		showText(s, false);
	}

	/**
	 * When the text is null, only a stack trace is logged, and textShown keeps its previous value.
	 */
	protected synchronized void showText(String s, boolean isHtml)
	{
		if (s != null) {
			log("Showing text: " + s); //NON-NLS

			try {
				String contentType;
				if (isHtml)
					contentType = "text/html"; //NON-NLS
				else
					contentType = "text/plain"; //NON-NLS

				log("content type: " + contentType); //NON-NLS
				textPane.setContentType(contentType);

				log("updating text"); //NON-NLS
				textPane.setText(s.toString());
				// This moves the view back to the top of the newly set text.
				textPane.setCaretPosition(0);
				textShown = true;

				log("text shown"); //NON-NLS
			}
			catch (Exception exc) {
				Installer.getInstaller().logException(
					this, "Unexpected exception displaying text", exc); //NON-NLS
			}
		}
		else {
			log("Attempted to show null text"); //NON-NLS
			log.write(new Throwable());
		}
	}

	protected void log(String s)
	{
		log.write(s);
		debug(s);
	}

	protected void log(Throwable exc)
	{
		log.write(exc);
		exc.printStackTrace();
		debug(exc.getMessage());
	}

	private void debug(String s)
	{
		if (debugging)
			System.out.println(s);
	}

	private synchronized void stopWaiting()
	{
		// Each call creates a new worker, so calls from both enter() and the loader each display
		// the text.
		TextSwingWorker t = new TextSwingWorker();
		t.execute();
	}

	private String getLocalizedName()
	{
		String localizedFilename = filename;

		try {
			if (filename == null) {
				log("filename not defined"); //NON-NLS
				throw new FileNotFoundException("null"); //NON-NLS
			}
			else if (filename.length() <= 0) {
				log("file not found: filename"); //NON-NLS
				throw new FileNotFoundException(filename);
			}
			// For example, "license.txt" with language "fr" gives "license.txt.fr". When the name
			// is null or empty, the unchanged name is returned and the failure is logged.
			localizedFilename = filename + "." + Installer.getInstaller().getLanguage();
		}
		catch (Exception exc) {
			localizedFilename = filename;
			String msg = "Unable to get localized file for " + filename; //NON-NLS
			log(msg);
			Installer.getInstaller().logException(this, msg, exc);
		}

		return localizedFilename;
	}

	private boolean readFile(InputStream stdin, String filename)
	{
		BufferedReader in = null;
		boolean success = false;

		InputStreamReader reader = null;
		InputStream inputStream = null;
		int linesRead = 0;

		try {
			// HTML is recognized only by a lower-case ".html" or ".htm" ending. Any other name is
			// read as plain text.
			isHtml = filename.endsWith(".html") || filename.endsWith(".htm"); //NON-NLS
			if (isHtml) {
				log("reading html file"); //NON-NLS

				// pass directly through to the new instance
				inputStream = stdin;
			}
			else {
				log("reading text file"); //NON-NLS

				// open an instance of our input filter, which converts line separators
				LineEndingInputFilter filter = new LineEndingInputFilter(filename, stdin);
				inputStream = filter;
			}

			reader = new InputStreamReader(inputStream);
			in = new BufferedReader(reader);

			text = new StringBuffer();
			log("instantiated text"); //NON-NLS

			for (String line=in.readLine(); line != null; line=in.readLine()) {
				// The counter resets after 1001 lines, so every 1001 lines other threads get a
				// turn. Macs skip this.
				if (linesRead > 1000 && !OS.isMac()) {
					linesRead = 0;
					// Yield to ensure that other threads get a chance.
					TimeSharer.yield();
				}

				linesRead++;
				// In plain text, whitespace-only lines become a single space. HTML lines are kept
				// as read.
				if (line.trim().length() <= 0 && !isHtml) {
					line = " "; //NON-NLS
					log("added blank space to line"); //NON-NLS
				}
				// Every line, including the last, ends with the platform line separator.
				text.append(line + System.getProperty("line.separator")); //NON-NLS
				log(line);
			}
			success = true;
			in.close();

			// close the line ending filter we opened ourselves
			if (inputStream != stdin)
				inputStream.close();

			log("finished reading file"); //NON-NLS
		}
		catch (Exception exc) {
			success = false;

			String msg = "Unable to load file: " + this.filename; //NON-NLS
			log(msg);
			Installer.getInstaller().logException(this, msg, exc);
		}

		return success;
	}

	/**
	 * Only the part after the last backslash is kept, and a slash is checked only when there is no
	 * backslash. For example, "docs\license.txt" gives "license.txt", but "a\b/c.txt" gives
	 * "b/c.txt".
	 */
	private String trimFilename(String filename)
	{
		String trimmed = filename;
		int pos = trimmed.lastIndexOf('\\');
		if (pos < 0)
			pos = trimmed.lastIndexOf('/');
		if (pos >= 0)
			trimmed = trimmed.substring(pos+1);

		return trimmed;
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//		private inner classes
	//
	//////////////////////////////////////////////////////////////////////////

	/**
	 *	reads file contents to a StringBuffer
	 */
	private class LoadFile extends Thread
	{
		private TextPanel textPanel;

		private LoadFile(TextPanel textPanel)
		{
			this.textPanel = textPanel;
		}

		@Override
		public void run()
		{
			log("getting file"); //NON-NLS

			waitingForFile = true;
			try {
				String filename = TextPanel.this.filename;

				// First look for a file with this language as a suffix,
				// eg, license.txt.fr.  If there isn't one, look for
				// the base filename, eg, license.txt.
				InputStream input = null;
				String localizedFilename = getLocalizedName();
				File localizedFile = new File(localizedFilename);
				try {
					log("trying localized filename " + localizedFilename); //NON-NLS
					// Only the last path component is looked up as a resource, so directories in
					// the name are ignored.
					input = Installer.getInstaller().getResourceAsStream(localizedFile.getName());
				}
				catch (Exception exc) {
					log(exc);
				}

				if (input == null) {
					log("trying default filename " + TextPanel.this.filename); //NON-NLS
					File file = new File(TextPanel.this.filename);
					input = Installer.getInstaller().getResourceAsStream(file.getName());
				}

				if (input == null) {
					throw new FileNotFoundException(TextPanel.this.filename);
				}

				// A false result makes the worker report the error and skip to the next panel
				// instead of showing text.
				gotFile = readFile(input, filename);
				log("gotFile after readFile() " + gotFile); //NON-NLS

				input.close();

				synchronized (TextPanel.this) {
					waitingForFile = false;
					// If the panel is already showing, display the text now.
					if (active) {
						log("finished waiting for file"); //NON-NLS
						stopWaiting();
					}
				}
			}
			catch (Exception exc) {
				String msg = "Unable to load file: " + TextPanel.this.filename; //NON-NLS
				log(msg);
				Installer.getInstaller().logException(this, msg, exc);
			}
			// This is cleared even when loading fails, so a later enter() still calls stopWaiting,
			// which reports the failure and moves on.
			waitingForFile = false;
		}
	}

	/**
	 *	Displays the text in a swing thread.
	 */
	private class TextSwingWorker extends SwingWorker
	{
		@Override
		public Object doInBackground()
		{
			// Just keep track of when we're stopped waiting.
			if (! stoppedWaiting)
				stoppedWaiting = true;

			return new Object();
		}

		@Override
		public void done()
		{
			// On success the text is shown before Next is enabled. On failure the error dialog
			// comes first, then the next panel.
			if (gotFile) {
				showText();
				TextPanel.this.setNextButtonEnabled(gotFile);
			}
			else {
				reportLoadFileFailed();
				quitAfterFailure();
			}
		}
	}


}
