/*
 * Renders the insecure event log header servlet into memory and checks the HTML it writes. Request
 * and response are JDK dynamic proxies, and the response's output stream copies each byte into a
 * buffer. The page is then decoded as UTF-8 and searched for its title cell and help link.
 */
package com.meldevo.m11.components.http.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The older frameset pages, rendered straight from their servlets.
 */
public class OlderPagesTest
{
    @Test
    public void insecureEventLogHeaderShowsItsTitleBarWithTheHelpLink() throws Exception
    {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { page.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        // Every request method other than getAttribute returns null, so a servlet call to a method
        // with a primitive return type would throw on unboxing. getAttribute answers "UTF-8" for
        // any name.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getAttribute") ? "UTF-8" : null);
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
        LocaleData ld = new LocaleData();
        ld.setLocale(Locale.ENGLISH);
        ld.setProperty("EventLogHeader", "Event Log");
        new EventLogHeaderInsecure().doGet(req, res, new Hashtable(), ld);
        String html = page.toString("UTF-8");
        assertTrue(html.contains("Event Log</td>") && html.contains("/contexthelp?page=Events.htm#Log"), html);
        // Equal piece counts after splitting on the opening and the closing table tag stand for
        // tables that are opened and closed in equal number.
        assertEquals(html.split("<table").length, html.split("</table>").length, html);
    }
}
