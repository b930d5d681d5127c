package com.meldevo.m11.components.StdPowerSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The older power source's config page, parsed as its transport parses it. */
class ConfigHtmlPageParserTest
{
    @Test
    void theDependentDevicesListKeepsItsCLLines() throws Exception
    {
        Hashtable theConfig = ConfigHtmlPageParser.parse(new BufferedReader(new StringReader(
            "<HTML><BODY>\nCL=0A000001\nCL=0A000002\nSU=5\nMD=12ab\n</BODY></HTML>\n")));
        // The two CL lines share one key, and the parser joins them in their order with a comma
        // instead of keeping only the last.
        assertEquals("0A000001,0A000002", theConfig.get("CL"));
        assertEquals("5", theConfig.get("SU"));
    }
}
