package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.JREUtils;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.OSVersionInfo;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet to process requests from the About page. It shows the product
 * version, the operating system and Java runtime details, and the JRE
 * updates available for upgrade.
 */
public class AJAXAbout extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************

	private static final Logger logger = LogManager.getLogger(AJAXAbout.class);

	private static final long serialVersionUID = -8268519436105280407L;

	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXAbout(ServiceManager mgr)
	{
		super(mgr);
	}

	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doGet(PageContext context) throws ServletException, IOException
	{
		// The reply is typed as JSON, but its body is the HTML rendered from the details division.
		context.getResponse().setContentType("application/json");

		Locale l = context.getLocale();
		Division details = new Division();

		ApcSectionHeader header = new ApcSectionHeader(getText(l, "About.ProductVersionHeader"), null);
		header.setHelpId(ApcHelp.JAVA_UPDATE);
		details.add(header);
		details.add(FormHelper.createLabelValueDiv("pcnsVersion", getText(l, "About.PCNSVersion"), services.getProductVersion().getVersion(), null));
		details.add(FormHelper.createLabelValueDiv("pcnsBuild", getText(l, "About.BuildNumber"), services.getProductVersion().getBuildTag(), null));

		addOperatingSystemDetails(l, details);
		addJavaDetails(l, details);
		addJREUpgradePanel(l, details);

		String copyright = MessageFormat.format(getText(l, "About.Copyright"), services.getProductVersion().getCopyrightYear());
		Division copyrightDiv = new Division();
		copyrightDiv.setId("copyright");
		copyrightDiv.add(new Text(copyright));
		copyrightDiv.setCssClass("HelpDetails");
		details.add(copyrightDiv);

		PrintWriter writer = context.getOutputWriter();
		writer.print(details.toHTML(context));
	}

	// ************************************************************************
	// Private Methods.
	// ************************************************************************

	/**
	 * Add the JRE update panel to the Java info panel.
	 *
	 * @param l - the locale to use.
	 * @param details - the division to populate.
	 */
	private void addJREUpgradePanel(@NonNull Locale l, @NonNull Division details)
	{
		// The upgrade panel is offered only on Linux and Windows; on any other system it is left
		// out and only logged.
		if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_WINDOWS)
		{
			logger.info("addJREUpgradePanel() - JRE Upgrade function disabled for OS: {}", SystemUtils.OS_NAME);
			return;
		}

		// get list of available JRE files
		List<File> jres = JREUtils.getAvailableJREUpdates();
		// With no update files available, nothing is added at all, including the note and the
		// hidden texts.
		if (!jres.isEmpty())
		{
			Vector<Option> options = new Vector<Option>();
			for (File file : jres)
			{
				// Each option shows the file name only, not its full path.
				Option o = new Option(file.getName());
				options.add(o);
			}

			Division jreUpgradeDiv = FormHelper.createLabelSelectValueDiv(null, getText(l, "About.JavaUpdate"), "", "", "selectJRE", options, null);

			// the second element of the created division is the value span
			Span s = (Span) jreUpgradeDiv.getContents().get(1);
			Button submit = new Button();
			submit.setId("jreUpdateid");
			submit.setValue(getText(l, "About.JavaUpgradeButton"));
			// The button element's id and this click handler name are used by the page script that
			// posts the upgrade request.
			submit.setOnClick("sendJREUpdatePost(event)");

			s.add(submit);

			details.add(jreUpgradeDiv);

			Division noteDiv = new Division();
			Text note = new Text(getText(l, "About.JavaNote"));
			noteDiv.add(note);
			noteDiv.setCssClass("ui-state-error ui-corner-all");
			details.add(noteDiv);

			// hidden "res" div holding the texts used by the upgrade dialog
			Division resultsDiv = new Division();
			// These spans are never shown directly; the upgrade dialog script reads their texts by
			// id.
			resultsDiv.setOption("hidden", "true");
			resultsDiv.setId("res");
			resultsDiv.add(new Span("resUpgradeConfirmA", getText(l, "About.UpgradeConfirmA")));
			resultsDiv.add(new Span("resUpgradeConfirmB", getText(l, "About.UpgradeConfirmB")));
			resultsDiv.add(new Span("resUpgradeRestarting", getText(l, "About.UpgradeRestarting")));
			resultsDiv.add(new Span("resUpgradeCanceled", getText(l, "About.UpgradeCanceled")));

			details.add(resultsDiv);
		}
	}

	/**
	 * Add the Java runtime information to the details panel.
	 *
	 * @param l - the locale to use.
	 * @param details - the division to populate.
	 */
	private void addJavaDetails(@NonNull Locale l, @NonNull Division details)
	{
		// Blank properties become empty strings so the formatted text never contains "null".
		String runtimeName = StringUtils.defaultIfBlank(SystemUtils.JAVA_RUNTIME_NAME, "");
		String runtimeVersion = StringUtils.defaultIfBlank(SystemUtils.JAVA_RUNTIME_VERSION, "");
		String vmName = StringUtils.defaultIfBlank(SystemUtils.JAVA_VM_NAME, "");
		String vmVersion = StringUtils.defaultIfBlank(SystemUtils.JAVA_VM_VERSION, "");

		String pattern = "{0} ({1})";
		String value = null;
		// Prefers the runtime name and version; falls back to the VM name and version when the
		// runtime name is blank, for example "OpenJDK Runtime Environment (17.0.2+8)".
		if (StringUtils.isNotBlank(runtimeName))
		{
			value = MessageFormat.format(pattern, runtimeName, runtimeVersion);
		}
		else
		{
			value = MessageFormat.format(pattern, vmName, vmVersion);
		}

		details.add(FormHelper.createLabelValueDiv("java", getText(l, "About.JavaVersion"), value, null));
	}

	/**
	 * Add the operating system information to the details panel.
	 *
	 * @param l - the locale to use.
	 * @param details - the division to populate.
	 */
	private void addOperatingSystemDetails(@NonNull Locale l, @NonNull Division details)
	{
		OSVersionInfo osInfo = OSVersionInfo.getOSVersionInfo();

		// Formats as "name edition (version)"; blank parts are left empty, so spaces may remain.
		String pattern = "{0} {1} ({2})";
		String name = StringUtils.defaultIfBlank(osInfo.getName(), "");
		String edition = StringUtils.defaultIfBlank(osInfo.getEdition(), "");
		String version = StringUtils.defaultIfBlank(osInfo.getVersion(), "");
		String value = MessageFormat.format(pattern, name, edition, version);

		details.add(FormHelper.createLabelValueDiv("pcnsOS", getText(l, "About.OS"), value, null));
	}

	/**
	 * Returns the text with the given identifier and locale.
	 *
	 * @param l - the current locale.
	 * @param id - the text identifier.
	 * @return the text found with the given locale and ID.
	 */
	private String getText(Locale l, String id)
	{
		// The bundle is fetched again on every call instead of being kept.
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(l);

		return Utils.getResourceString(bundle, id);
	}
}
