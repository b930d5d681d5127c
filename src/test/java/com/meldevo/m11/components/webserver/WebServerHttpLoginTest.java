package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.pcns.ServiceManager;
import org.junit.jupiter.api.Test;

/**
 * Under the shipped protocol = http a browser-like client keeps the session cookie, so the login
 * opens the pages behind it.
 */
class WebServerHttpLoginTest
{
    @Test
    void loginOverHttpOpensTheHomePage() throws Exception
    {
        WebUi ui = new WebUi(new String[] {"protocol = https\n", "protocol = http\n"});
        try
        {
            // The credentials are set after the host has started, through the same helper the web
            // server reads.
            ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("webuser");
            ServiceManager.getInstance().getAuthHelper().setPowerChutePassword("Web-pass1");
            assertTrue(ui.theBase.startsWith("http:"));
            assertTrue(ui.login("webuser", "Web-pass1").headers().firstValue("Location").orElse("").endsWith("/index.html"));
            assertEquals(200, ui.get("/index.html").statusCode());
        }
        finally
        {
            // In finally so that a failed assertion still stops the host and restores its files.
            ui.stop();
        }
    }
}
