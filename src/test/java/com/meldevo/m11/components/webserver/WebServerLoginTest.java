package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The web server listed in comps.m11 starts with the host on the HTTPS port of the ini, with the
 * keystore it makes itself; the user and password that the configuration set over the data bus
 * open a session that the pages need, a wrong password is refused and counted toward the lock-out
 * of the ini's count, and logout ends the session.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebServerLoginTest
{
    static WebHost web;

    @BeforeAll
    static void start() throws Exception { web = new WebHost(); }

    @AfterAll
    static void stop() throws Exception { web.stop(); }

    @Test
    @Order(1)
    void loginWithTheConfiguredUserOpensTheSessionThatPagesNeedAndLogoutEndsIt() throws Exception
    {
        // WebHost deleted the keystore before start, so this file was made by the web server.
        assertTrue(Files.exists(Paths.get("keystore")));
        // without a session the home page sends to the login page
        assertEquals(302, WebHost.status(web.get("/index.html")));
        assertTrue(web.get("/index.html").headers().firstValue("Location").orElse("").contains("/login"));

        assertTrue(web.login(WebHost.kUser, WebHost.kPassword).endsWith("/index.html"));
        assertEquals(200, WebHost.status(web.get("/index.html")));
        assertTrue(web.get("/index.html").body().contains("<html"));

        // Logout redirects as well, and after it the home page redirects again, so the session is
        // gone.
        assertEquals(302, WebHost.status(web.get("/logout")));
        assertEquals(302, WebHost.status(web.get("/index.html")));
    }

    @Test
    @Order(2)
    void wrongPasswordsAreRefusedAndLockTheAddressOutAfterTheConfiguredCount() throws Exception
    {
        WebHost intruder = web;
        // Runs after the first test's logout, so no session hides the refusals.
        for (int i = 0; i < 2; i++)
        {
            // the ini's LockoutFailCount is 2
            assertTrue(intruder.login(WebHost.kUser, "wrong-pass").contains("/login"));
            assertEquals(302, WebHost.status(intruder.get("/index.html")));
        }
        // locked out: the right password is refused too
        assertTrue(intruder.login(WebHost.kUser, WebHost.kPassword).contains("/login"));
        assertEquals(302, WebHost.status(intruder.get("/index.html")));
    }

    @Test
    @Order(3)
    void theAllowedOriginsPortIsWrittenWithoutGroupingInALocaleThatGroupsDigits() throws Exception
    {
        // a German locale writes the port 6547 as "6.547"
        Locale.setDefault(Locale.GERMANY);
        // The server shares this JVM, so the new default locale applies to the header built for
        // this request.
        String origin = web.get("/login").headers().firstValue("Access-Control-Allow-Origin").orElse("");
        // \d+ rejects a grouping dot in the port.
        assertTrue(origin.matches("https://127\\.0\\.0\\.1:\\d+"), origin);
    }
}
