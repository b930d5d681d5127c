/*
 * Restricts the inherited file chooser to directories: both constructors apply the same
 * directory-only settings, and every selection passes through fixDoubledDirBug before it is
 * returned.
 */
package com.valbeza.ui;

import com.valbeza.io.DirectoriesFileFilter;

import java.awt.Container;
import java.io.File;

public
class DirectorySelectionDialog extends FileSelectionDialog
{
	//.................................................................
	// Constructors
	//.................................................................

	public
	DirectorySelectionDialog()
	{
		super();
		acceptOnlyDirectories();
	}

	public
	DirectorySelectionDialog(final Container parent)
	{
		super(UiLayoutUtilities.forceJFrameParent(parent));
		acceptOnlyDirectories();
	}

	//.................................................................
	// Public methods
	//.................................................................

	public
	File getSelection()
	{
		// Corrects a non-existent path whose last name repeats its parent's name, as described in
		// the inherited helper.
		return fixDoubledDirBug(super.getSelection());
	}

	//.................................................................
	// Package methods
	//.................................................................

	void acceptOnlyDirectories()
	{
		// Sets the button text, a directory filter, directory-only mode and the dialog title
		// before any dialog is shown.
		setApproveButtonText("Ok");
		setFileFilter(new DirectoriesFileFilter());
		setDirectoriesOnly(true);
		setPrompt("Select a directory");
	}
}
