package com.meldevo.m11.components.webserver.servlets.cfgwizard;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.WebUi;
import com.meldevo.m11.components.webserver.cfgwizard.states.UpsGroups;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpSession;
import nmcstandin.NmcStandIn;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The wizard walks from the welcome page to the last one against the card stand-in: a wrong
 * authentication phrase fails the connect with the page's failure message and its fix button
 * leads back to the login page; the right one connects, and finishing saves the card, its
 * credentials and the shutdown choice and marks the configuration complete.
 */
class CfgWizardTest
{
    /** The form's fields with the values a browser would send, the wanted ones set over them. */
    static List<String> form(String aPage, Map<String, String> aWanted)
    {
        // Keeps the page's field order.
        Map<String, String> fields = new LinkedHashMap<>();
        // Group 1 holds an input's attributes, group 2 a select's, and group 3 the select's
        // options.
        Matcher m = Pattern.compile("<input\\s([^>]*)>|<select\\s([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(aPage);
        while (m.find())
        {
            String attrs = m.group(1) != null ? m.group(1) : m.group(2);
            String name = attr(attrs, "name");
            if (name == null) continue;
            if (m.group(2) != null)
            {
                Matcher o = Pattern.compile("<option([^>]*)>").matcher(m.group(3));
                String value = null;
                while (o.find()) if (value == null || o.group(1).contains("selected")) value = attr(o.group(1), "value");
                // A select with no option that has a value sends an empty string.
                fields.put(name, value == null ? "" : value);
                continue;
            }
            // A missing type becomes "null" and is treated as a text field.
            String type = String.valueOf(attr(attrs, "type"));
            if (type.equals("submit") || type.equals("button")) continue;
            // an unchecked box is not sent; of radios none checked, the user picks the first
            if ((type.equals("radio") || type.equals("checkbox")) && !attrs.contains("checked")) { if (type.equals("radio")) fields.putIfAbsent(name, attr(attrs, "value")); continue; }
            // A missing value attribute is sent as empty.
            fields.put(name, String.valueOf(attr(attrs, "value")).replace("null", ""));
        }
        // Wanted values win over the page's and add fields that the page lacks.
        fields.putAll(aWanted);
        List<String> pairs = new ArrayList<>();
        // A null value, such as an unchecked radio with no value attribute, is not sent.
        fields.forEach((k, v) -> { if (v != null) { pairs.add(k); pairs.add(v); } });
        return pairs;
    }

    static String attr(String anAttrs, String aName)
    {
        // Only double-quoted values. The leading start or whitespace keeps "name" from matching
        // inside "data-name".
        Matcher m = Pattern.compile("(?:^|\\s)" + aName + "=\"([^\"]*)\"").matcher(anAttrs);
        return m.find() ? m.group(1) : null;
    }

    static String pageName(String aPage)
    {
        // The last dotted part of the "<!-- Begin:...-->" marker, for example "P01WelcomePage";
        // "?" when the page has no marker.
        Matcher m = Pattern.compile("<!-- Begin:[\\w.]*\\.(\\w+)-->").matcher(aPage);
        return m.find() ? m.group(1) : "?";
    }

    @Test
    void walksFromWelcomeToFinishAndABadPhraseSendsBackToTheLoginPage() throws Exception
    {
        NmcStandIn card = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, false, 3052, "apc", "authPhrase1");
        card.start();
        WebUi ui = new WebUi(new String[] {"ConfigComplete = true", "ConfigComplete = false"}, "com.meldevo.m11.components.powersourceproxy.PowerSourceProxy");
        try
        {
            // Mutable because the phrase is corrected after the first, failing connect.
            Map<String, String> wanted = new LinkedHashMap<>(Map.of("User", "apc", "Pass", "Card-pass1", "AuthPhrase", "wrongPhrase1",
                "Port", String.valueOf(card.getHttpPort()), "upsip", "127.0.0.1", "TurnOff", "TurnOffUPS"));
            List<String> pages = new ArrayList<>();
            String button = "next";
            // At most 20 pages, so a loop that never reaches the final page stops.
            for (String name = ""; !name.equals("P99FinalPage") && pages.size() < 20; )
            {
                String page = ui.get("/cfgwizard").body();
                pages.add(name = pageName(page));
                List<String> fields = form(page, wanted);
                if (name.equals("P08ConnectPage"))
                {
                    String status = "";
                    // Sleeps before each poll, so the status is read first after 500 ms; it gives
                    // up after 30 s.
                    for (int t = 0; t < 60 && !status.contains("StatusLogSuccess") && !status.contains("StatusLogFailure"); t++)
                    {
                        Thread.sleep(500);
                        status = ui.post("/AJAXApplyStatus").body();
                    }
                    String buttons = ui.post("/AJAXConnectButton").body();
                    boolean failed = status.contains("StatusLogFailure");
                    // The connect must fail exactly when the phrase is wrong.
                    assertEquals(failed, !wanted.get("AuthPhrase").equals("authPhrase1"), status);
                    // the fix button is offered only when the connect failed
                    assertEquals(failed, !buttons.matches("(?s).*id=\"previous\" disabled.*"), buttons);
                    if (failed)
                    {
                        assertTrue(status.contains("StatusLogFailure ui-state-error ui-corner-all\">Failure</div>"), status);
                        // "previous" is the fix button; the expected list shows that it leads back
                        // to LoginPage.
                        button = "previous";
                        wanted.put("AuthPhrase", "authPhrase1");
                    }
                }
                fields.add(name.equals("P99FinalPage") ? "cancel" : button);
                fields.add("x");
                // Reset, so only the post right after a failure uses "previous".
                button = "next";
                // Every post redirects back to the wizard, except the final cancel, which goes to
                // /index.html.
                assertEquals(name.equals("P99FinalPage") ? "/index.html" : "/cfgwizard",
                    ui.post("/cfgwizard", fields.toArray(new String[0])).headers().firstValue("Location").orElse(""));
            }
            // The login-to-connect stretch appears twice: the first pass fails on the wrong
            // phrase, the second connects.
            assertEquals(List.of("P01WelcomePage", "CEIPPage", "P11IpConfigurationPage", "UpsLayoutPage", "LoginPage", "UPSGroupsPage",
                "P07ConfirmPage", "P08ConnectPage", "LoginPage", "UPSGroupsPage", "P07ConfirmPage", "P08ConnectPage", "P06MiscPage", "P99FinalPage"), pages);
            String ini = Files.readString(Paths.get("pcnsconfig.ini"));
            for (String saved : new String[] {"IP_1 = 127.0.0.1", "port = " + card.getHttpPort(), "turnOffUps = true", "ConfigComplete = true"})
                assertTrue(ini.contains(saved), saved + " in " + ini);
            // the card's user and phrase are kept encrypted in m11.cfg
            assertEquals("apc", ServiceManager.getInstance().getAuthHelper().getPowerChuteUsername());
            assertEquals("authPhrase1", ServiceManager.getInstance().getAuthHelper().getAuthenticationPhrase());
        }
        finally
        {
            ui.stop();
            card.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theUpsGroupsStepCapsAGroupsRequiredUpsCountByItsOwnUpsCount()
    {
        Map<String, Object> attributes = new HashMap<>();
        // Only getAttribute and setAttribute work; every other call returns null, which throws if
        // the method returns a primitive.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
            (p, m, a) -> m.getName().equals("getAttribute") ? attributes.get(a[0]) : m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
        UPSSetup groupB = new UPSSetup();
        groupB.setName("B");
        groupB.setUpsRequiredForLoad(3);
        // A mutable list, because the step writes advSettings back.
        attributes.put("advSettings", new ArrayList<>(List.of(groupB)));
        // group B needed all of its three UPSs; the user keeps one of them in it
        new UpsGroups().doUpdateSession(session, new HTTPServletParameterMap(Map.of("upsgroup", new String[] {"A|127.0.0.1|127.0.0.2", "B|127.0.0.3"})));
        List<UPSSetup> groups = (List<UPSSetup>) attributes.get("advSettings");
        // B comes second, after A, and its required count of 3 is cut to its one UPS.
        assertEquals(List.of("B", 1), List.of(groups.get(1).getName(), groups.get(1).getUpsRequiredForLoad()));
    }
}
