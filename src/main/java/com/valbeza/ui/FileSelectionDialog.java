/*
 * Shows a JFileChooser and returns the file or files the user approved, with static helpers for
 * common one-line requests. getSelection and getSelections each hand a Runnable to
 * SwingRunner.invokeAndWait; the Runnable calls setupFileChooser, which builds a fresh chooser
 * from the current settings and shows it, and the result is read back once invokeAndWait returns.
 * The static defaultDirectory is shared by every instance: it decides where each chooser opens and
 * is updated after each approved choice, so the next dialog starts where the last one ended.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public
class FileSelectionDialog
{
	private static final boolean debug=false;
	private static Log log=null;
	/**
	 * Static, so one dialog's last location becomes the starting point of every later dialog.
	 */
	private static File defaultDirectory;

	private JFrame parent;
	private boolean dirsOnly;
	private boolean filesOnly;
	private boolean allowMultiSelection=false;
	private FileFilter filter;
	private String prompt;
	private String approveText;
	/**
	 * Replaced on each call to setupFileChooser, so settings changed between calls take effect on
	 * the next showing.
	 */
	private JFileChooser filechooser;

	public
	FileSelectionDialog()
	{
		this(null);
	}

	public
	FileSelectionDialog(final JFrame parent)
	{
		super();
		this.parent=UiLayoutUtilities.forceJFrameParent(parent);
	}

	public static
	File getDefaultDirectory()
	{
		return defaultDirectory;
	}

	public static
	void setDefaultDirectory(final String filename)
	{
		if (filename!=null) {
			setDefaultDirectory(new File(filename));
		}
	}

	public static
	void setDefaultDirectory(final File directory)
	{
		defaultDirectory=directory;
	}

	public static
	File askForFileOrDirectory()
	{
		FileSelectionDialog fsd=new FileSelectionDialog();
		fsd.setPrompt("Select file or directory");
		return fixDoubledDirBug(fsd.getSelection());
	}

	public static
	File[] askForFilesOrDirectories()
	{
		FileSelectionDialog fsd=new FileSelectionDialog();
		fsd.setPrompt("Select files or directories");
		fsd.setMultiSelection(true);
		return fixDoubledDirBug(fsd.getSelections());
	}

	public static
	File askForExistingFileOrDirectory()
	{
		File file=askForFileOrDirectory();
		// A path that does not exist is reported to the user and turned into null, so callers only
		// ever get null or an existing path.
		if ((file!=null) && !(file.exists())) {
			new UserNotices().note(file.getPath()+" does not exist");
			file=null;
		}
		return file;
	}

	protected static
	File[] fixDoubledDirBug(final File files[])
	{
		File fixedFiles[]=files;

		if (fixedFiles!=null) {
			// Fixes the array in place and returns that same array; a null array passes through as
			// null.
			for (int i=0, n=fixedFiles.length; i<n; i++) {
				fixedFiles[i]=fixDoubledDirBug(fixedFiles[i]);
			}
		}
		return fixedFiles;
	}

	protected static
	File fixDoubledDirBug(File selection)
	{
		File fixedSelection=selection;

		// Only a path that does not exist and whose name equals its parent's name is changed:
		// "/home/me/docs/docs" becomes "/home/me/docs". Any other path is returned unchanged.
		if ((selection!=null) && !(selection.exists())) {
			String parentPath=selection.getParent();
			if ((parentPath!=null) && (parentPath.length()>0)) {
				File parentFile=new File(parentPath);
				if (selection.getName().equals(parentFile.getName())) {
					fixedSelection=parentFile;
				}
			}
		}
		return fixedSelection;
	}

	public
	boolean getDirectoriesOnly()
	{
		return dirsOnly;
	}

	public
	void setDirectoriesOnly(final boolean b)
	{
		dirsOnly=b;
	}

	public
	boolean getFilesOnly()
	{
		return filesOnly;
	}

	public
	void setFilesOnly(final boolean b)
	{
		filesOnly=b;
	}

	public
	boolean getMultiSelection()
	{
		return allowMultiSelection;
	}

	public
	void setMultiSelection(final boolean b)
	{
		allowMultiSelection=b;
	}

	public
	String getPrompt()
	{
		return prompt;
	}

	public
	void setPrompt(final String s)
	{
		prompt=s;
	}

	public
	String getApproveButtonText()
	{
		return approveText;
	}

	public
	void setApproveButtonText(final String s)
	{
		approveText=s;
	}

	public
	void setFileFilter(final FileFilter f)
	{
		filter=f;
	}

	public
	FileFilter getFileFilter()
	{
		return filter;
	}

	public
	File[] getSelections()
	{
		File selection[]=null;
		SelectFiles selFiles=new SelectFiles();

		// The selection is read only after invokeAndWait returns, once the Runnable has finished.
		SwingRunner.invokeAndWait(selFiles);
		selection=selFiles.getSelections();

		return selection;
	}

	public
	File getSelection()
	{
		File selection=null;  // expect the common, single selection
		SelectFile selFile=new SelectFile();

		SwingRunner.invokeAndWait(selFile);
		selection=selFile.getSelection();

		return selection;
	}

	private
	boolean setupFileChooser()
	{
		boolean shownOk=false;
		int filechooserSetting=-1;

		// With no directory chosen yet, the chooser starts in the user.dir system property, the
		// working directory.
		if (defaultDirectory==null) {
			String defaultDir=System.getProperty("user.dir");
			if (defaultDir!=null) {
				setDefaultDirectory(defaultDir);
			}
		}

		if (defaultDirectory!=null) {
			filechooser=new JFileChooser(defaultDirectory.getPath());
		} else {
			filechooser=new JFileChooser();
		}

		if (prompt!=null) {
			filechooser.setDialogTitle(prompt);
		}

		if (approveText!=null) {
			filechooser.setApproveButtonText(approveText);
		}

		if (filter!=null) {
			filechooser.setFileFilter(filter);
		}

		// Directories-only wins if both flags are set; with neither set, files and directories can
		// both be chosen.
		if (dirsOnly) {
			filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else if (filesOnly) {
			filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		} else {
			filechooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		filechooser.setMultiSelectionEnabled(allowMultiSelection);

		filechooserSetting=getSelectionResult();
		// Cancelling or closing the dialog gives false, so the Runnables leave their result null
		// and keep defaultDirectory as it was.
		shownOk=(filechooserSetting==JFileChooser.APPROVE_OPTION);

		return shownOk;
	}

	/**
	 * Shows the open dialog over the parent frame; the returned code is compared with
	 * APPROVE_OPTION.
	 */
	protected
	int getSelectionResult()
	{
		return getFilechooser().showOpenDialog(getParent());
	}

	protected
	JFrame getParent()
	{
		return parent;
	}

	protected
	JFileChooser getFilechooser()
	{
		return filechooser;
	}

	//
	//
	//

	private class SelectFiles implements Runnable
	{
		File selectedFiles[]=null;

		public
		void run()
		{
			boolean shownOk;

			shownOk=setupFileChooser();

			if (shownOk) {
				// The chooser's current directory, rather than a file's parent, becomes the next
				// starting point.
				selectedFiles=filechooser.getSelectedFiles();
				// Store the directory where the last
				// file was selected in the dialog.
				defaultDirectory=filechooser.getCurrentDirectory();

				if (selectedFiles!=null) {
				}
			}
		}

		public
		File[] getSelections()
		{
			return selectedFiles;
		}
	}

	//
	//
	//

	private class SelectFile implements Runnable
	{
		File selection=null;

		public
		void run()
		{
			boolean shownOk;

			shownOk=setupFileChooser();

			if (shownOk) {
				File tempFile=filechooser.getSelectedFile();
				if (tempFile!=null) {
					// Copy the temp variable to the return variable.
					String filename=tempFile.getPath();
					selection=new File(filename);
				}
				if (selection!=null) {
					// A chosen directory becomes the next starting point itself; for a file, its
					// parent directory does.
					if (selection.isDirectory()) {
						// Store the directory where
						// the last file was selected
						// in the dialog.
						defaultDirectory=selection;
					} else {
						// Store the directory where
						// the last file was selected
						// in the dialog.
						defaultDirectory=new File(selection.getParent());
					}
				} else {
					// No file was selected, so store
					// the current directory.
					defaultDirectory=filechooser.getCurrentDirectory();
					// Use this for our nonexistent selection.
					selection=defaultDirectory;
				}
			}
		}

		public
		File getSelection()
		{
			return selection;
		}
	}
}
