package com.meldevo.m11.components.WebServer.pages;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.WebServer.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.WebServer.html.layout.Break;
import com.meldevo.m11.debug.M11Debug;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <P>Shows the login page of the web server
 */
public class OmahaLoginPage implements HTML {
	/**
	 * Resource bundle where the labels are stored
	 */
	private String theResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";
	/**
	 * Key to get the Product label out of storage
	 */
	private static final String kProductId = "Login.Product";
	/**
	 * Key to get the Username label out of storage
	 */
	private static final String kUsernameId = "Login.Username";
	/**
	 * Key to get the Password label out of storage
	 */
	private static final String kPasswordId = "Login.Password";
	/**
	 * Key to get the Login button label out of storage
	 */
	private static final String kLoginId = "Login.Login";
	/**
	 * Key to get the first note label out of storage
	 */
	private static final String kNote1Id = "Login.Note1";
	/**
	 * Key to get the second note label out of storage
	 */
	private static final String kNote2Id = "Login.Note2";
	/**
	 * Key to get the Account Lockout label out of storage
	 */
	private static final String kLockoutId = "Login.Lockout";
	/**
	 * Product label
	 */
	private String theProductText;
	/**
	 * Username label
	 */
	private String theUsernameText;
	/**
	 * Password label
	 */
	private String thePasswordText;
	/**
	 * Login label
	 */
	private String theLoginText;
	/**
	 * First note label
	 */
	private String theNote1Text;
	/**
	 * Second note label
	 */
	private String theNote2Text;
	/**
	 * Account Lockout label
	 */
	private String theLockoutText;
	/**
	 * Username text entry field model
	 */
	private ApcBoundEntry theUsernameEntry = new ApcBoundEntry("user", "UsernameError");
	/**
	 * Password text entry field model
	 */
	private ApcBoundEntry thePasswordEntry = new ApcBoundEntry("pass", "PasswordError");
	/**
	 * Login page which has the section
	 */
	private ApcPage thePage = new ApcPage(ServiceManager.getInstance());

	/**
     * It at this method to dump the internal HTML
     * elements to a string and then return that object
     *
     * @param the Page Context that wrapps up the http elements
     * @return the Page with HTML content in a String
     */
	public StringBuilder toHTML(PageContext theContext) {

		// Get the locale out of the context and set up all of the labels to that particular locale if possible
		setupLanguage(theContext.getLocale());
		// Check whether a login already failed and whether the account is locked out
		boolean loginFailed = false;
		// Both flags default to false, so a missing or non-Boolean context value shows the normal
		// login form.
		boolean accountLockedOut = false;

		try {
			// The cast throws NullPointerException when the value is absent, and
			// ClassCastException when it is not a Boolean. Either exception is swallowed and the
			// flag stays false.
			loginFailed = (Boolean) theContext.getValue("Login");
		} catch (Exception e) {

		}

		try {
			// The same rule applies here: lockout is assumed only when the context holds
			// Boolean.TRUE.
			accountLockedOut = (Boolean) theContext.getValue("LockOut");
		} catch (Exception e) {

		}
		// Add the product name as the title
		thePage.addTitle(theProductText);

		// Script that moves the page out of any enclosing frame
		StringBuilder theScript = new StringBuilder();
		// This script breaks the page out of any enclosing frame by sending the top window to this
		// URL.
		theScript.append("<SCRIPT language=\"JavaScript\">\n");
		theScript.append("<!--\n");
		theScript.append("    if (self != top) { top.location.href = self.location.href; }\n");
		theScript.append("// -->\n");
		theScript.append("</SCRIPT>\n");
		Text theJavaScriptText = new Text(theScript);
		// thePage is a field that is never reset. Each toHTML call adds another title, another
		// script and more sections to the same page, so output grows with repeated calls on one
		// instance.
		thePage.addToHeader(theJavaScriptText);

		// Build the login section and return the page
		if (accountLockedOut) {
			// In the locked-out case no form is added, so there is no way to submit credentials
			// from this page.
			createAccountLockOutSection();
		} else {
			// If not locked out the product label is on top
			thePage.add(new ApcSectionLabel(theProductText));
			// Next is a break
			thePage.add(new Break());
			// Now the actual login page
			thePage.add(createLoginSection(loginFailed));
		}

		// Return the generated page
		StringBuilder theHTML = new StringBuilder();
		// The begin and end markers wrap exactly the page markup.
		HTMLDebug.htmlComment(theHTML, "Begin OmahaLoginPage");
		theHTML.append(thePage.toHTML(theContext));
		HTMLDebug.htmlComment(theHTML, "End OmahaLoginPage");
		return theHTML;
	}

	/*
	 * Creates the section to display the login page and returns the post form HTML
	 */
	private HTML createLoginSection(boolean showError) {
		ApcSectionLabel theUsernameLabel = new ApcSectionLabel(theUsernameText);
		ApcSectionLabel thePasswordLabel = new ApcSectionLabel(thePasswordText);

		ApcSection theLoginSection = new ApcSection();
		// Setting the type to PASSWORD keeps the browser from echoing the typed password.
		thePasswordEntry.getEntry().setType("PASSWORD");
		theLoginSection.add(theUsernameLabel, theUsernameEntry);
		theLoginSection.add(thePasswordLabel, thePasswordEntry);
		// The button is named Login. Its visible text comes from the localized bundle.
		theLoginSection.addButtons("Login", theLoginText);

		// The two notes are only shown when no login has failed yet
		if (!showError) {
			ApcStandardFont theNote1Font = new ApcStandardFont(theNote1Text);
			ApcStandardFont theNote2Font = new ApcStandardFont(theNote2Text);

			// Each note takes a label slot. The NonBlankSpace fills the entry column so the row
			// still lays out.
			theLoginSection.add(theNote1Font, new NonBlankSpace());
			theLoginSection.add(theNote2Font, new NonBlankSpace());
		}

		// The form posts the user and pass fields to /login.
		ApcForm theForm = new ApcForm("LOGIN", "/login");
		theForm.add(theLoginSection);

		return theForm;
	}

	/*
	 * Display an account lockout message from the webserver
	 */
	private void createAccountLockOutSection() {
		// Add the product label at the top of the page
		thePage.add(new ApcSectionLabel(theProductText));
		thePage.add(new Break());
		thePage.add(new Break());
		thePage.add(new ApcSectionLabel(theLockoutText));
		thePage.add(new Break());
	}

	/*
	 * Load up the resource bundle and get all of the labels
	 */
	private void setupLanguage(Locale theLocale) {
		String theName = theResourceFile;

		try {
			// The bundle is loaded for the request's locale, falling back through the normal
			// ResourceBundle lookup.
			ResourceBundle theI18nDispensary = ResourceBundle.getBundle(theName, theLocale);
			theName = kProductId;
			theProductText = theI18nDispensary.getString(theName);
			theName = kUsernameId;
			theUsernameText = theI18nDispensary.getString(theName);
			theName = kPasswordId;
			thePasswordText = theI18nDispensary.getString(theName);
			theName = kLoginId;
			theLoginText = theI18nDispensary.getString(theName);
			theName = kNote1Id;
			theNote1Text = theI18nDispensary.getString(theName);
			theName = kNote2Id;
			theNote2Text = theI18nDispensary.getString(theName);
			theName = kLockoutId;
			theLockoutText = theI18nDispensary.getString(theName);
		} catch (MissingResourceException e) {
			// A missing key stops loading at that key. The later labels keep their previous values
			// and nothing is logged outside development.
			if (M11Debug.Development) {
				M11Debug.log("Http cannot load a needed resource called: " + theName);
			}
		}
	}
}
