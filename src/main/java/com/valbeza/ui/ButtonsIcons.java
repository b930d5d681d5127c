/*
 * Builds horizontal dialog button panels (Ok, Ok/Cancel, Ok/Cancel/Help) and the icon buttons in
 * them, loading each icon once and caching it by name. A panel method records how many buttons it
 * holds in totalButtons, creates the buttons through getButton, and then asks getFirstButton,
 * getSecondButton and getThirdButton for the order, which differs on Mac OS X. The created buttons
 * are kept in fields so callers can fetch them with the getters and attach their own listeners.
 * Icon lookup goes through getIcon, which tries the cache, a classpath resource, LangUtilities and
 * finally a file on disk.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.OS;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public final
class ButtonsIcons
{
	// Icon names
	public static final String AdvancedIconName="advanced-valbeza.png";
	public static final String AddIconName="add-valbeza.png";
	public static final String EditIconName="edit-valbeza.png";
	public static final String DeleteIconName="del-valbeza.png";
	public static final String UpIconName="up-valbeza.png";
	public static final String DownIconName="down-valbeza.png";
	public static final String ResetIconName="reset-valbeza.png";
	public static final String BrowseIconName="browse-valbeza.png";
	/**
	 * Shares its image file with BrowseIconName, so both names load the same picture.
	 */
	public static final String ViewIconName="browse-valbeza.png";
	public static final String Help2IconName="help2-valbeza.png";
	public static final String YesButtonName="yes-valbeza.png";
	public static final String NoButtonName="no-valbeza.png";
	public static final String ExitIconName="exit-valbeza.png";
	public static final String OkIconName="ok-valbeza.png";
	public static final String CancelIconName="cancel-valbeza.png";
	public static final String HelpIconName="help-valbeza.png";

	public static final String PreviousIconName="back-jexpress.png";
	public static final String NextIconName="forward-jexpress.png";
	public static final String InstallIconName="install-jexpress.png";
	public static final String FinishedIconName="ok-jexpress.png";
	public static final String QuitIconName="cancel-jexpress.png";

	/**
	 * These are applied with setName, so each dialog button can be identified through
	 * Component.getName.
	 */
	public static final String OkButtonName="OkButton";
	public static final String CancelButtonName="CancelButton";
	public static final String HelpButtonName="HelpButton";

	private static final String LogFilename="buttonsicons";
	private static final Log log=new Log(LogFilename);
	private static final boolean debugging=false;

	/**
	 * Cache from image name to a loaded icon; each loader stores an icon only when imageOk accepts
	 * it, so failed names are not cached and are retried on every call. Hashtable rejects null
	 * keys, so getIcon(null) throws NullPointerException.
	 */
	private final Map icons=new Hashtable();
	/**
	 * Read by the button-order helpers; each panel method sets it before laying out, so the order
	 * always matches the panel being built.
	 */
	private int totalButtons=1;
	/**
	 * These stay null until a panel method creates them, and each later panel call replaces them
	 * with new buttons.
	 */
	private JButton okButton=null;
	private JButton cancelButton=null;
	private JButton helpButton=null;

	//.................................................................
	// Public methods
	//.................................................................

	//
	// Dialog button panels
	//

	public
	JPanel getOkCancelPanel(String okButtonText, String okButtonToolTip, String cancelButtonText, String cancelButtonToolTip)
	{
		Box box=Box.createHorizontalBox();
		String center=BorderLayout.CENTER;

		// The number of buttons determines their order on Mac OS X.
		totalButtons=2;

		// Create the buttons, but don't assign any listeners.
		okButton=getButton(okButtonText, OkIconName, OkButtonName,
			okButtonToolTip);
		cancelButton=getButton(cancelButtonText, CancelIconName,
			CancelButtonName, cancelButtonToolTip);

		// Do the visual layout
		box.add(Box.createHorizontalGlue(), center);
		// Off Mac OS X this gives Ok, then Cancel; on Mac OS X, with totalButtons at 2, Cancel
		// comes first and Ok second.
		box.add(getFirstButton());
		box.add(Box.createHorizontalStrut(75));
		box.add(getSecondButton());

		// Add the panel.
		JPanel buttonPanel=new JPanel();
		buttonPanel.add(box);
		return buttonPanel;
	}

	public
	JPanel getOkPanel(String okButtonText, String okButtonToolTip)
	{
		Box box=Box.createHorizontalBox();
		String center=BorderLayout.CENTER;

		// The number of buttons determines their order on Mac OS X.
		totalButtons=1;

		// Create the buttons, but don't assign any listeners.
		okButton=getIconTextButton(okButtonText, OkIconName);
		okButton.setName(OkButtonName);
		if ((okButtonToolTip!=null) && (okButtonToolTip.length()>0)) {
			okButton.setToolTipText(okButtonToolTip);
		}

		// Do the visual layout
		box.add(Box.createHorizontalGlue(), center);
		// With a single button there is no order to choose, so the Ok button is added directly
		// rather than through getFirstButton.
		box.add(okButton);

		// Add the panel.
		JPanel buttonPanel=new JPanel();
		buttonPanel.add(box);
		return buttonPanel;
	}

	public
	JPanel getOkCancelHelpPanel(String okButtonText, String okButtonToolTip, String cancelButtonText, String cancelButtonToolTip, String helpButtonText, String helpButtonToolTip)
	{
		Box box=Box.createHorizontalBox();
		String center=BorderLayout.CENTER;

		// The number of buttons determines their order on Mac OS X.
		totalButtons=3;

		// Create the buttons, but don't assign any listeners.
		okButton=getButton(okButtonText, OkIconName, OkButtonName,
			okButtonToolTip);
		cancelButton=getButton(cancelButtonText, CancelIconName,
			CancelButtonName, cancelButtonToolTip);
		// On Mac OS X the help button gets neither HelpButtonName nor a tooltip; elsewhere it is
		// built like the other two buttons.
		if (OS.isMacOsX()) {
			// On Mac OS X, use an icon-only help button without a tooltip.
			helpButton=getIconButton(helpButtonText, Help2IconName);
		} else {
			helpButton=getButton(helpButtonText, Help2IconName,
				HelpButtonName, helpButtonToolTip);
		}

		// Do the visual layout
		box.add(Box.createHorizontalGlue(), center);
		box.add(getFirstButton());
		// Leave extra space for the buttons, on Mac OS X.
		if (OS.isMacOsX()) {
			// On Mac OS X the first slot is Help, so the wider gap sets it apart from the Cancel
			// and Ok pair; elsewhere the order is Ok, Cancel, Help with equal 75-pixel gaps.
			box.add(Box.createHorizontalStrut(150));
		} else {
			box.add(Box.createHorizontalStrut(75));
		}
		box.add(getSecondButton());
		box.add(Box.createHorizontalStrut(75));
		box.add(getThirdButton());

		// Add the panel.
		JPanel buttonPanel=new JPanel();
		buttonPanel.add(box);
		return buttonPanel;
	}

	/**
	 * These getters return null until a panel method has built the matching button; only
	 * getOkCancelHelpPanel sets the help button.
	 */
	public
	JButton getOkButton()
	{
		return okButton;
	}

	public
	JButton getCancelButton()
	{
		return cancelButton;
	}

	public
	JButton getHelpButton()
	{
		return helpButton;
	}

	//
	// Buttons
	//

	public
	JButton getIconButton(String altText, String imageName)
	{
		// Shows the icon alone when it loads; otherwise the button falls back to altText so it
		// still has a visible label.
		ImageIcon icon=getIcon(imageName);
		JButton button;

		if (icon!=null) {
			button=new JButton(icon);
		} else {
			button=new JButton(altText);
		}
		return button;
	}

	public
	JButton getIconTextButton(String altText, String imageName)
	{
		ImageIcon icon=getIcon(imageName);
		JButton button;

		if (icon!=null) {
			button=new JButton(altText, icon);
		} else {
			button=new JButton(altText);
		}
		return button;
	}

	//
	// Icons
	//

	public
	ImageIcon getIcon(String imageName)
	{
		// Each step runs only if the earlier ones found nothing, and the first success wins; when
		// all four fail the result is null and the miss is logged.
		ImageIcon icon=(ImageIcon)icons.get(imageName);

		if (icon==null) {
			icon=getIconAsResource(imageName);
		}
		if (icon==null) {
			icon=getIconAsImage(imageName);
		}
		if (icon==null) {
			log.write(imageName + " not in cache");
			icon=getIconAsFile(imageName);
		}
		if (icon==null) {
			log.write(imageName + " not found");
		}

		return icon;
	}

	//.................................................................
	// Private methods
	//.................................................................

	private
	ImageIcon getIconAsResource(String imageName)
	{
		ImageIcon icon=(ImageIcon)icons.get(imageName);

		if (icon==null) {
			// A leading slash makes Class.getResource search from the classpath root instead of
			// this class's package, so "ok-valbeza.png" becomes "/ok-valbeza.png".
			String resourcePath=imageName;
			if (!resourcePath.startsWith("/")) {
				resourcePath="/" + resourcePath;
			}
			URL url=getClass().getResource(resourcePath);
			if (url!=null) {
				ImageIcon tempIcon=new ImageIcon(url);
				if (imageOk(tempIcon, imageName)) {
					icon=tempIcon;
					log("got image icon "+imageName+" as a resource: "+resourcePath);
					icons.put(imageName, icon);
				} else {
					log("unable to get image "+imageName+" as resource: "+resourcePath);
				}
			} else {
				log("unable to get url for "+resourcePath);
			}
		}

		return icon;
	}

	private
	ImageIcon getIconAsFile(String imageName)
	{
		ImageIcon icon=(ImageIcon)icons.get(imageName);

		if (icon==null) {
			try {
				File imageFile;
				// The name is first tried relative to the working directory; if no such file
				// exists, "add-valbeza.png" becomes "icons/add-valbeza.png". The cache key stays
				// the bare name either way.
				imageFile=new File(imageName);
				if (!imageFile.exists()) {
					// Try prepending "icons/".
					imageFile=new File("icons", imageName);
				}
				ImageIcon tempIcon=new ImageIcon(imageFile.getPath());
				if (imageOk(tempIcon, imageFile.getPath())) {
					icon=tempIcon;
					log("got "+imageName+" as a file: "+imageFile.getPath());
					icons.put(imageName, icon);
				} else {
					log("unable to get "+imageName+" as a file: "+imageFile.getPath());
				}
			} catch (Exception e) {
				log(e);
			}
		}

		return icon;
	}

	private
	ImageIcon getIconAsImage(String imageName)
	{
		ImageIcon icon=(ImageIcon)icons.get(imageName);

		if (icon==null) {
			try {
				// Any exception here is caught and logged, so the lookup falls through to the file
				// search instead of failing.
				ImageIcon tempIcon=LangUtilities.getImageIcon(imageName, "");
				if (imageOk(tempIcon, imageName)) {
					icon=tempIcon;
					log("got "+imageName+" as an image");
					icons.put(imageName, icon);
				} else {
					log("unable to get "+imageName+" as an image");
				}
			} catch (Exception e) {
				log("Error: Unable to getImageIcon "+imageName);
				log(e);
			}
		}

		return icon;
	}

	private
	boolean imageOk(ImageIcon imageIcon, String imageName)
	{
		// Rejects a null icon or one with a non-positive width or height, which is how an image
		// that failed to load shows itself, and logs why.
		boolean imageOk=true;

		// Validate that the icon is ok.
		if (imageIcon==null) {
			imageOk=false;
			log("image icon "+imageName+" is null");
		} else if ((imageIcon.getIconWidth()<=0) || (imageIcon.getIconHeight()<=0)) {
			String width=String.valueOf(imageIcon.getIconWidth());
			String height=String.valueOf(imageIcon.getIconHeight());
			imageOk=false;
			log("image icon "+imageName+" size: "+width+" x "+height);
		}
		return imageOk;
	}

	//
	// Button panels
	//

	private
	JButton getFirstButton()
	{
		// Put the OK button first, unless we're on Mac OS X.
		// The order of the OK and Cancel buttons on Mac OS X
		// is as follows:
		// * one button: Ok
		// * two buttons: Cancel, Ok
		// * three buttons: Help, Cancel, Ok
		//
		JButton firstButton=okButton;

		if (OS.isMacOsX()) {
			// Any other count keeps Ok first, which covers the one-button case.
			if (totalButtons==2) {
				firstButton=cancelButton;
			} else if (totalButtons==3) {
				firstButton=helpButton;
			}
		}
		return firstButton;
	}

	private
	JButton getSecondButton()
	{
		// Put the Cancel button second, unless we're on Mac OS X.
		// See the notes in getFirstButton, above.
		JButton secondButton=cancelButton;

		if (OS.isMacOsX()) {
			if (totalButtons==2) {
				secondButton=okButton;
			} else if (totalButtons==3) {
				// With three buttons Cancel stays in the middle on every platform; only the outer
				// two swap.
				secondButton=cancelButton;
			}
		}
		return secondButton;
	}

	private
	JButton getThirdButton()
	{
		// See the explanation in getFirstButton, above.
		JButton thirdButton=helpButton;

		// Only the three-button panel calls this, so on Mac OS X the last slot is Ok and elsewhere
		// Help.
		if (OS.isMacOsX()) {
			thirdButton=okButton;
		}
		return thirdButton;
	}

	//
	// Buttons
	//

	private
	JButton getButton(String buttonText, String iconName, String buttonName, String toolTipText)
	{
		// Used for every named dialog button: an icon with text, a component name, and a tooltip
		// only when one is given and not empty.
		JButton button=getIconTextButton(buttonText, iconName);
		button.setName(buttonName);
		if ((toolTipText!=null) && (toolTipText.length()>0)) {
			button.setToolTipText(toolTipText);
		}
		return button;
	}

	private
	void log(String str)
	{
		log.write(str);
		debug(str);
	}

	private
	void log(Exception e)
	{
		log.write(e);
	}

	private
	void debug(String str)
	{
		// Echoes log text to standard error only when the debugging constant is true.
		if (debugging) {
			System.err.println(str);
		}
	}
}
