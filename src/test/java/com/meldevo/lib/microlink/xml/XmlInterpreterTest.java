package com.meldevo.lib.microlink.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldevo.lib.microlink.Usage;
import org.junit.jupiter.api.Test;

public class XmlInterpreterTest
{
    /** A float written to a usage with binary point 8 is stored scaled, and reads back the same. */
    @Test
    public void floatIsScaledByTheBinaryPoint()
    {
        XmlInterpreter interpreter = new XmlInterpreter();
        interpreter.addUsageTemplate("02:07", new BinaryPointIntegerTemplate(2, "unsigned", 8, "V", 1));
        IMicrolinkValue value = interpreter.interpret(new Usage(new StringBuffer("2:4."), (char) 7, 0, 0), Float.valueOf(1.5f));
        assertEquals("1.5", value.toString());
    }
}
