package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.NoScript;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.Password;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will provide the html for the login page which is seen
 * by the users before they have logged in or if they have logged out.
 * It uses the ApcPage to provide most structure around the login 
 * section which is build in a separate method.
 */
public class OmahaLoginPage implements HTML {

	private static final Logger logger = LogManager.getLogger(OmahaLoginPage.class);

	private static final String kProductId = "Login.Product";
	private static final String kUsernameId = "Login.Username";
	private static final String kPasswordId = "Login.Password";
	private static final String kLoginId = "Login.Login";
	private static final String kResetButtonId = "PCNS.ResetButton";
	private static final String kBackButtonId = "PCNS.BackButton";
	private static final String kLoginMsgId = "Login.LoginMsg";
	private static final String kNote1Id = "Login.Note1";
	private static final String kNote2Id = "Login.Note2";
	private static final String kLockoutId = "Login.Lockout";
	private static final String kInUseId = "Login.InUse";
	private static final String kNoJsId = "Login.NoJavaScript";
	private static final String kNoCookiesId = "Login.NoCookies";

	private String theProductText;
	private String theUsernameText;
	private String thePasswordText;
	private String theLoginText;
	private String theResetButtonText;
	private String theBackButtonText;
	private String theLoginMsgText;
	private String theNote1Text;
	private String theNote2Text;
	private String theLockoutText;
	private String theInUseText;
	private String theNoJsText;
	private String theNoCookiesText;

	private ApcBoundEntry theUsernameEntry = new ApcBoundEntry("user", "UsernameError");
	private ApcBoundEntry thePasswordEntry = new ApcBoundEntry("pass", "PasswordError");

	private ApcPage thePage;

	private static final Integer FROM_LOGIN_PAGE = 0;
	private static final Integer FROM_IN_USE_PAGE = 1;
	private static final Integer FROM_LOCKOUT_PAGE = 2;

	private Integer fromPage; //The page we came from
	private Integer showMsg;
	
	/**
	 * Constructor for the login page html objects.
	 * 
	 * @param sm the service manager
	 */
	public OmahaLoginPage(@NonNull ServiceManager sm) {
		// One ApcPage is built per instance and toHTML adds style sheets and scripts to it, so
		// each instance is meant to render a single page.
		thePage = new ApcPage(false,false,false,sm);
	}

	/**
	 * Given a session we will produce the html for the login page and return 
	 * the result.
	 * 
	 * @param state the session state
	 * 
	 * @return the html for the page
	 */
	@Override
	public StringBuilder toHTML(PageContext state) {
		// get the default style sheet
		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/login.css");
		thePage.addScript("scripts/login.js");
		
		// get the latest language based on the locale state
		Locale locale = state.getLocale();
		setupLanguage(locale);

		int val = 0;
		
		boolean blogin = false;
		//Check for a variable 
		Object retval = null;
		retval = state.getValue("Login");
		if(retval != null) {
			blogin =  ((Boolean)retval).booleanValue();
		}

		boolean lockout = false;
		retval = state.getValue("LockOut");
		if(retval != null) {		
			lockout = ((Boolean)retval).booleanValue();
		}

		
		String inuse = (String) state.getValue("InUse");
		//If we are coming from a page then note it
		fromPage = (Integer)state.getSession().getAttribute("fromPage");

		boolean isInUse = getIsInUse(state);
		
		try {
			//If a message has occurred note it; a missing message ends up in the catch block
			showMsg = (Integer)state.getSession().getAttribute("showMsg");
			// The value 2 is the only one set, by setAccountLockedMsgShown(true), after the
			// lockout notice has already been shown once; the next render then treats this as a
			// plain login and hides the notes.
			if (showMsg.intValue() == 2) { // 2 means the locked out message was shown
				blogin = true;
				fromPage = FROM_LOGIN_PAGE; //By setting this here we will clear the notes on the page
			}
			state.getSession().setAttribute("showMsg", 0);	// force no msg
		} catch(Exception e) {
			// Only reached when no message flag was stored; a true "LockedOut" value turns the
			// notes into the lockout text and marks the next visit as coming from the lockout
			// page.
			Boolean temp = (Boolean)state.getValue("LockedOut");
			if (temp != null && temp) {
				
				lockout = false;
				blogin = false;
				theNote1Text = theLockoutText;
				theNote2Text = "";
				fromPage = FROM_LOCKOUT_PAGE;
			}
			else
				fromPage = FROM_LOGIN_PAGE;  
		}
		try {
			// The flag is cleared again, replacing the 0 written above, so it is read at most once
			// per render.
			state.getSession().setAttribute("showMsg", null);
		} catch(Exception e) {
		}
		
		//fromPage is to manage note fields at bottom...	
		if (fromPage == null)
			fromPage = FROM_LOGIN_PAGE;
		
		// add the title and metas to the page
		thePage.addTitle(theProductText);

		// add the main division for the middle of the page and set it's id
		Division maindiv = new Division();
		maindiv.setId("maindiv");
		
		// The "InUse" value from the request takes priority over lockout; the session's "fromPage"
		// toggles between the in-use notice and the login form on successive requests.
		if (inuse != null) {
			if (fromPage.equals(FROM_LOGIN_PAGE)) {
				createInUseBySection(state,maindiv);
				setFromPage(state,FROM_IN_USE_PAGE);					
			}
			else if (fromPage.equals(FROM_IN_USE_PAGE)) {
				// The notes are blanked so the login form that follows the in-use notice shows no
				// stale notes.
				theNote1Text = ""; //Manage blank note fields 
				theNote2Text = ""; //Across state transition
				maindiv.add(createLoginSection(state,true));
				setFromPage(state,FROM_LOGIN_PAGE);
			}
		}
		else if (lockout) {
			// The lockout notice and the login form alternate on each request; the session
			// "fromPage" records which one was shown last.
			if (fromPage.equals(FROM_LOGIN_PAGE)) {
				createAccountLockOutSection(state,maindiv);
				setFromPage(state,FROM_LOCKOUT_PAGE);
				// Clearing the flag here means the next request goes through the catch path, where
				// the "LockedOut" value decides the notes.
				setAccountLockedMsgShown(state, false);
			}
			else if (fromPage.equals(FROM_LOCKOUT_PAGE)) {
				maindiv.add(createLoginSection(state,blogin));
				setFromPage(state,FROM_LOGIN_PAGE);
				setAccountLockedMsgShown(state, true);
			}
		}
		//Display regular Login Page
		else {			
			ApcSectionHeader hHead = new ApcSectionHeader(theProductText,theLoginMsgText);				
			hHead.setHelpId(ApcHelp.LOGIN_PASSWORD_RESET);
			maindiv.add(hHead);

			// A session flagged as in use gets a login form without the notes.
			if (isInUse)
				blogin = true;
			maindiv.add(createLoginSection(state,blogin));
			setFromPage(state,FROM_LOGIN_PAGE);	
		}

		NoScript noScript = new NoScript();
		maindiv.add(noScript);
		Division noJsDiv = new Division(new Text(theNoJsText));
		noScript.add(noJsDiv);
		noJsDiv.setCssClass("noscript-message");
		
		Division noCookiesDiv = new Division(new Text(theNoCookiesText));
		maindiv.add(noCookiesDiv);
		noCookiesDiv.setCssClass("noscript-message");		
		noCookiesDiv.setId("noCookies");
		
		thePage.add(maindiv);  // add the middle section to the page
		
		StringBuilder hret = new StringBuilder();
	    // The page text is copied into a new builder and trimmed, so the returned builder holds no
	    // spare capacity.
	    hret.append(thePage.toHTML(state));
	    hret.trimToSize();
		return hret;
	}
	
	private void setAccountLockedMsgShown(PageContext state, Boolean show) {
		state.setValue("LockedOut", show);
		try {
			// The value 2 marks that the lockout notice was shown; null removes the marker from
			// the session.
			showMsg = show ? Integer.valueOf(2) : null;
			state.getSession().setAttribute("showMsg", showMsg);
		} catch(Exception e) {
		}
	}
		
	
	/**
	 * Failures to write the session are ignored, so the next request may fall back to
	 * FROM_LOGIN_PAGE.
	 */
	private void setFromPage(PageContext state, Integer page) {
		try {
			state.getSession().setAttribute("fromPage",page);
		} catch(Exception e) {
		}		
	}

	/**
	 * A missing session, a missing attribute or a failed read all count as false.
	 */
	private Boolean getIsInUse(PageContext state) {
		Boolean thereturn = false;
		try {
			thereturn = (Boolean) state.getSession().getAttribute("isInUse");
		} catch(Exception e) {
		}
		if (thereturn == null)
			thereturn = false;
		return thereturn;
	}

	/**
	 * Creates the HTML for the login section. It is the default login
	 * page that is produced.
	 * 
	 * @param state The page state, used to add the form token
	 * @param blogin true to leave out the notes below the buttons
	 * 
	 * @return the html for the login section of the page
	 */
	private ApcForm createLoginSection(PageContext state, boolean blogin) {
		ApcForm loginform = new ApcForm("login","/login");
		loginform.setCssClass("formdiv");
		loginform.setAttribute("autocomplete", "off");
		
		Input user = new TextInput("user");
		user.setId("user");
		// These limits only restrict the browser input; a server-side check is not shown here.
		user.setMaxLength("64");
		user.setSize("34");
		user.setValue("");
		user.setAutoComplete(false);
		loginform.add(FormHelper.createLabelTextInputValueDiv(null, theUsernameText, user, null));

		Password pass= new Password("pass");
		pass.setId("pcnsmainpass");
		pass.setMaxLength("128");
		pass.setSize("34");
		pass.setValue("");
		pass.setAutoComplete(false);
		loginform.add(FormHelper.createLabelTextInputValueDiv(null, thePasswordText, pass, null));

		Division btndiv = new Division();
		loginform.add(btndiv);
		btndiv.setId("buttondiv");

		Input btn = new Input();
		btn.setName("apply");
	    btn.setValue(theLoginText);
	    btn.setId("apply");
	    btn.setType("submit");
	    btn.setClassName("newbutton");
	    btndiv.add(btn);

		btn = new Input();
		btn.setName("resetButton");
	    btn.setValue(theResetButtonText);
	    btn.setId("resetButton");
	    btn.setType("reset");
	    btn.setClassName("newbutton");
	    btndiv.add(btn);

		if (blogin == false) {
			// The notes are put together as raw HTML with a line break between them; either note
			// may be empty after the state handling in toHTML.
			Division notediv = new Division(new Text(theNote1Text + "<br/>" + theNote2Text));
			loginform.add(notediv);
			notediv.setCssClass("notediv");
		}

		
		// add the form token to the login form
		state.addFormToken(loginform);
		
		return loginform;
	}

	private void createInUseBySection(PageContext state,Division diva) {
		diva.add(buildErrorSection(state,theInUseText));
	}
	
	private void createAccountLockOutSection(PageContext state,Division divb) {
		divb.add(buildErrorSection(state,theLockoutText));
	}	

	private ApcForm buildErrorSection(PageContext state,String msg) {
		ApcForm loginform = new ApcForm("loginForm","/login");
		// The error form uses GET to /login, so pressing Back asks for the login page again; the
		// stored "fromPage" then chooses which section is shown next.
		loginform.setMethod("get");
		loginform.setCssClass("formdiv");
		
		Division errdiv = new Division(new Text(theProductText));
		errdiv.setCssClass("notediv");
		loginform.add(errdiv);
		
		errdiv = new Division(new Text(msg));
		errdiv.setCssClass("notediv");
		loginform.add(errdiv);
		
		errdiv = new Division();
		loginform.add(errdiv);
		Input button = new Input();
		button.setName("back");
		button.setValue(theBackButtonText);
		button.setType("submit");
		button.setClassName("newbutton");
		errdiv.add(button);
		
		// add the form token to the login form
		state.addFormToken(loginform);

		return loginform;
	}
	
	/**
	 * Loads the texts used on the login page for the given locale.
	 * 
	 * @param locale the locale from the session
	 */
	private void setupLanguage(Locale locale) {
		ResourceBundleWrapper resources = Utils.getWebServerResourceBundle(locale);
		
		theProductText = Utils.getResourceString(resources, kProductId);
		theUsernameText = Utils.getResourceString(resources, kUsernameId);
		thePasswordText = Utils.getResourceString(resources, kPasswordId);
		theLoginText = Utils.getResourceString(resources, kLoginId);
		theResetButtonText = Utils.getResourceString(resources, kResetButtonId);
		theBackButtonText = Utils.getResourceString(resources, kBackButtonId);
		theLoginMsgText = Utils.getResourceString(resources, kLoginMsgId);
		theNote1Text = Utils.getResourceString(resources, kNote1Id);
		theNote2Text = Utils.getResourceString(resources, kNote2Id);
		theLockoutText = Utils.getResourceString(resources, kLockoutId);
		theInUseText = Utils.getResourceString(resources, kInUseId);
		theNoJsText = Utils.getResourceString(resources, kNoJsId);
		theNoCookiesText = Utils.getResourceString(resources, kNoCookiesId);
	}
}
