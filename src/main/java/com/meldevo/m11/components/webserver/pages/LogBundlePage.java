/*
 * Renders the log bundle download page. The constructor makes the page shell once. toHTML loads
 * the localized button text and adds the scripts and stylesheet. It then builds a form holding the
 * helper's content and a download button, followed by the helper's error panel. Because thePage is
 * kept in a field, each toHTML call on the same instance adds to the same page.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.util.LogBundleHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders the "Log bundle" page. It is used for user to download log bundle.
 */
public class LogBundlePage extends Html {
	private ApcPage thePage;
	private ServiceManager services;
	private static final String DOWNLOAD_BUTTON_TEXT = "LogBundle.Main.Download"; //$NON-NLS-1$

	private String theDownloadButtonText;

	private static final Logger logger =  LogManager.getLogger(LogBundlePage.class);

	public LogBundlePage(@NonNull ServiceManager sm) {
		// The explicit check throws before the page shell is created, so a null service manager
		// fails at construction.
		if(sm == null) {
			throw new IllegalArgumentException("services is marked non-null but is null");
		}

		services = sm;
		thePage = new ApcPage(true, true, true, sm);
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldevo.m11.components.webserver.html.HTML#toHTML(com.meldevo.m11.components.webserver.html.PageContext)
	 */
	@Override
	public StringBuilder toHTML(PageContext p) {
		logger.debug("toHTML() - start");
		LogBundleHTMLHelper logBundleHelper = new LogBundleHTMLHelper(p.getLocale(), services);
		// Must run before the button is built, since it fills theDownloadButtonText used as the
		// button label.
		setupLanguage(p.getLocale());
		thePage.addScript("scripts/jquery.validate.min.js"); //$NON-NLS-1$
		thePage.addScript("scripts/additional-methods.min.js"); //$NON-NLS-1$
		thePage.addScript("scripts/logBundlePage.js"); //$NON-NLS-1$
		thePage.addStyleSheet("styles/form.css"); //$NON-NLS-1$
		Form form = new Form();
		//setting the form id
		form.setId("CfgWizardForm"); //$NON-NLS-1$
		p.addFormToken(form);
		Division mainLogBundleDiv = new Division();
		form.add(mainLogBundleDiv);
		mainLogBundleDiv.add(logBundleHelper.createLogBundlePageHTML());
		// The button sits in its own division, indented by a 10px left margin, inside the form's
		// main division.
		Division buttonDiv = new Division();
		buttonDiv.setStyle("margin-left:10px;");//$NON-NLS-1$
		Button downloadLogButton = new Button("DownloadLogButton"); //$NON-NLS-1$
		downloadLogButton.setId("DownloadLogButton"); //$NON-NLS-1$
		downloadLogButton.setClassName("newbutton"); //$NON-NLS-1$
		downloadLogButton.setValue(theDownloadButtonText);
		//invokes download log bundle function
		downloadLogButton.setOnClick("downloadLogBundle()");//$NON-NLS-1$
		buttonDiv.add(downloadLogButton);
		mainLogBundleDiv.add(buttonDiv);
		thePage.add(form);
		//add error message
		thePage.add(logBundleHelper.createErrorPanel());
		
		StringBuilder theBuffer = new StringBuilder();
		theBuffer.append(thePage.toHTML(p));
		theBuffer.trimToSize();
		logger.trace("toHTML() - end");
		return theBuffer;
	}

	/**
	 * Looks up the download button label in the web server resource bundle for the request's
	 * locale.
	 */
	private void setupLanguage(Locale locale){
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
		theDownloadButtonText = Utils.getResourceString(rb, DOWNLOAD_BUTTON_TEXT);
	}
}
