/*
 * Serves the About section: a GET builds a division holding the product version, build, operating
 * system and JVM, writes its HTML rendering and, only when JRE update files exist, adds a picker,
 * an upgrade button wired to page script, a warning note and hidden spans of translated strings. A
 * POST checks the form token and the signed-in user's current password and replies 401 when either
 * check fails. Every label comes from getText, which looks the key up in the web server resource
 * bundle for the request's locale.
 */
package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.components.webserver.servlets.AJAXServlet;
import com.meldevo.m11.components.Omaha.ProductVersion;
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
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.OSVersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class AJAXAbout extends AJAXServlet
{
    public AJAXAbout()
    {
        super(ServiceManager.getInstance());
    }

    /**
     * Empty: the page needs no setup.
     */
    @Override
    protected void init(PageContext context) throws ServletException
    {
    }

    @Override
    protected void doGet(PageContext context) throws ServletException, IOException
    {
        context.getResponse().setContentType("application/json");
        Locale locale = context.getLocale();
        Division content = new Division();
        ApcSectionHeader header = new ApcSectionHeader(getText(locale, "About.ProductVersionHeader"), null);
        header.setHelpId(ApcHelp.JAVA_UPDATE);
        content.add(header);
        content.add(FormHelper.createLabelValueDiv("pcnsVersion", getText(locale, "About.PCNSVersion"),
                ProductVersion.kProductVersionNumber, null));
        content.add(FormHelper.createLabelValueDiv("pcnsBuild", getText(locale, "About.BuildNumber"),
                ProductVersion.kProductBuildNumber, null));
        OSVersionInfo ver = OSVersionInfo.getOSVersionInfo();
        // Name and version are joined as, for example, "Linux (5.15)".
        String os = ver.getName() + " (" + ver.getVersion() + ")";
        content.add(FormHelper.createLabelValueDiv("pcnsOS", getText(locale, "About.OS"), os, null));
        // A missing JVM property becomes an empty string, so the worst case shows " ()".
        String java = System.getProperty("java.vm.name", "") + " (" + System.getProperty("java.vm.version", "") + ")";
        content.add(FormHelper.createLabelValueDiv("java", getText(locale, "About.JavaVersion"), java, null));

        List availJREs = JREUtils.getAvailableJREUpdates();
        // With no update files the whole picker, button, note and hidden string block are left
        // out.
        if (!availJREs.isEmpty())
        {
            Iterator itor = availJREs.iterator();
            Vector options = new Vector();
            while (itor.hasNext())
            {
                // Each entry is a JRE update file, shown by its name.
                options.add(new Option(((File) itor.next()).getName()));
            }
            Division jre = FormHelper.createLabelSelectValueDiv(null, getText(locale, "About.JavaUpdate"), "", "",
                    "selectJRE", options, null);
            // The cast needs the second element of the row built by createLabelSelectValueDiv to
            // be a Span; the button is placed in it, beside the select.
            Span jreStr = (Span) jre.getContents().get(1);

            Button button = new Button();
            button.setId("jreUpdateid");
            button.setValue(getText(locale, "About.JavaUpgradeButton"));
            // we have a POST handler in this AJAX page to perform the upgrade.
            button.setOnClick("sendJREUpdatePost(event)");
            jreStr.add(button);

            content.add(jre);

            Division note = new Division();
            note.add(new Text(getText(locale, "About.JavaNote")));
            note.setCssClass("ui-state-error ui-corner-all");
            content.add(note);

            // div for resource strings to carry from Server-side to javascript
            Division res = new Division();
            // The ids of the hidden spans are how page script finds the confirm, restarting and
            // canceled texts, so they must match the ids the script looks for.
            res.setOption("hidden", "true");
            res.setId("res");
            Span sp = new Span("resUpgradeConfirmA", getText(locale, "About.UpgradeConfirmA"));
            res.add(sp);
            sp = new Span("resUpgradeConfirmB", getText(locale, "About.UpgradeConfirmB"));
            res.add(sp);
            sp = new Span("resUpgradeRestarting", getText(locale, "About.UpgradeRestarting"));
            res.add(sp);
            sp = new Span("resUpgradeCanceled", getText(locale, "About.UpgradeCanceled"));
            res.add(sp);
            content.add(res);
        }
        // The page is written as one string only after all parts have been added.
        context.getOutputWriter().print(content.toHTML(context));
    }

    @Override
    protected void doPost(PageContext context) throws ServletException, IOException
    {
        // verify the form token and the current password; reply 401 if either check fails.
        boolean xmlComplete = false;

        // The token check runs first; if it fails, neither the user name nor the password is read.
        if (verifyFormToken(context, false))
        {
            // The user name is the formatted value of the authenticated-user data object; null
            // leaves the result false.
            String userName = context.format(TCPIPCommunication.AuthUserName.getObjectId());
            if (userName != null)
            {
                String currentPW = context.getPostQueryValue("currentpw");
                if (currentPW != null)
                    xmlComplete = services.getAuthHelper().checkCredentials(userName, currentPW);
            }

        }
        // On success nothing is written, so the client gets an empty body with the default status.
        if (!xmlComplete)
        {
            context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * The bundle is fetched on every call, once for each label.
     */
    private String getText(Locale locale, String key)
    {
        return Utils.getResourceString(Utils.getWebServerResourceBundle(locale), key);
    }

}
