/*
 * Writes a dictionary and a series file under a "microlink" directory in the working directory,
 * parses them the way the engine does, and checks the usages and the device descriptor they
 * produce. The dictionary is fixed and only the usage section of the series changes per test, so
 * each test controls exactly which usages and constraints are parsed. Whether a series is accepted
 * is judged by the boolean that SeriesFile.parse returns, not by an exception.
 */
package com.meldevo.components.MicrolinkMaster;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkMaster.data.DataDictionary;
import com.meldevo.components.MicrolinkMaster.data.SeriesFile;
import com.meldevo.components.MicrolinkMaster.data.Usage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The master engine's data layer: a series file read with its dictionary, as the engine reads
 * them, gives the usages their ids and initial values and the device descriptor that the UPS
 * link's slave parses (namespace, bit mask, collection, size and limits operators).
 */
public class SeriesDescriptorTest
{
    /**
     * The dictionary declares namespace ups with id 02, collection battery with id 05, and three
     * usages: status 0A as a non-exclusive bit field, runtime 20 as a 4-byte unsigned binary point
     * integer, and model 44 as a string of at most 32 bytes; a series may only name usages found
     * here.
     */
    private static final String kDictionary =
        "<ulDictionary><ulDictVersion>63</ulDictVersion>"
      + "<namespace><idHex>02</idHex><name>ups</name>"
      + "<collection><idHex>05</idHex><name>battery</name></collection>"
      + "<usage><idHex>0A</idHex><name>status</name><access>R</access><description><text>UPS status</text></description>"
      + "<type><bitField><exclusive>false</exclusive>"
      + "<bitFieldValue><bitFieldIndex>1</bitFieldIndex><name>online</name><description><text>On line</text></description></bitFieldValue>"
      + "<bitFieldValue><bitFieldIndex>2</bitFieldIndex><name>onBattery</name><description><text>On battery</text></description></bitFieldValue>"
      + "</bitField></type></usage>"
      + "<usage><idHex>20</idHex><name>runtime</name><access>R</access><description><text>Runtime</text></description>"
      + "<type><binaryPointInteger><size>4</size><mode>unsigned</mode><binPointLocation>0</binPointLocation>"
      + "<displayDecPointLocation>0</displayDecPointLocation></binaryPointInteger></type></usage>"
      + "<usage><idHex>44</idHex><name>model</name><access>R</access><description><text>Model</text></description>"
      + "<type><string><maxSize>32</maxSize></string></type></usage>"
      + "</namespace></ulDictionary>";

    /**
     * Wraps the given usage XML in a fixed header and a ups namespace, so tests differ only in the
     * usages they list.
     */
    private static String series(String aUsages)
    {
        return "<series><ulSeriesVersion>1</ulSeriesVersion>"
             + "<ulHeader><protocolVersion>1</protocolVersion><lengthOfRow>8</lengthOfRow><numberOfRows>16</numberOfRows>"
             + "<seriesId>1201</seriesId><seriesDataVersion>1</seriesDataVersion></ulHeader>"
             + "<data><namespace><name>ups</name>" + aUsages + "</namespace></data></series>";
    }

    /**
     * Both files are rewritten on each call, so the second read in a test sees only its own
     * series. The dictionary must parse with no collected exceptions before the series is read,
     * since the series resolves usage names against it; when the parse result differs from the
     * expected one, the assertion message shows the series' collected exceptions.
     */
    private static SeriesFile read(String aSeries, boolean anExpectedResult) throws Exception
    {
        Path dir = Files.createDirectories(Paths.get("microlink"));
        Files.writeString(dir.resolve("dict.xml"), kDictionary);
        Files.writeString(dir.resolve("series.xml"), aSeries);
        DataDictionary dictionary = new DataDictionary();
        Vector<Throwable> exceptions = new Vector<Throwable>();
        dictionary.parseDictionaryFile(dir.resolve("dict.xml").toString(), exceptions);
        assertTrue(exceptions.isEmpty(), exceptions.toString());
        SeriesFile series = new SeriesFile(dictionary);
        assertEquals(anExpectedResult, series.parse(dir.resolve("series.xml").toString(), "any"), String.valueOf(series.getExceptions()));
        return series;
    }

    @Test
    void aSeriesGivesItsUsagesAndTheDeviceDescriptor() throws Exception
    {
        // status sits directly in the namespace while runtime is nested in the battery collection,
        // so the descriptor has to open and close a collection between them; runtime alone sets
        // descriptorLimits, and it alone has limits in the expected descriptor.
        SeriesFile series = read(series(
            "<usage><name>status</name><size>2</size><constraints><defaultConstraint>"
          + "<initValBitFieldHex>0002</initValBitFieldHex><bitMaskHex>0006</bitMaskHex></defaultConstraint></constraints></usage>"
          + "<collection><name>battery</name><usage><name>runtime</name><size>4</size><constraints>"
          + "<descriptorLimits>true</descriptorLimits><defaultConstraint><initBinaryPointIntegerVal>00000E10</initBinaryPointIntegerVal>"
          + "<maxHex>0000FFFF</maxHex><minHex>00000000</minHex></defaultConstraint></constraints></usage></collection>"
          + "<usage><name>model</name><size>12</size><constraints><defaultConstraint>"
          + "<initStringVal>Smart-UPS</initStringVal></defaultConstraint></constraints></usage>"), true);

        // namespace 02: status 0A with its bit mask; collection 05: runtime 20 of 4 bytes with
        // its limits; model 44 of 12 bytes; the ends of collection, namespace and descriptor
        assertEquals("F8020AFB0006FE0520FC04FA0000FFFF00000000FF44FC0CFFF6", series.getDescriptorBytes(false));
        // Usages come back in series order, so index 0 is status and index 1 is runtime.
        Usage[] usages = series.getAllUsages();
        assertEquals(3, usages.length);
        Usage runtime = usages[1];
        // The qualified name joins namespace, collection and usage names, while the formatted id
        // lists the namespace and usage ids in lowercase hex.
        assertEquals("ups:battery.runtime", runtime.getFqun());
        assertEquals("0x02, 0x0a", usages[0].getFormattedFquid());
        // Initial values come back as the hex text given in the series, keeping their width: eight
        // digits for the 4-byte runtime, four for the 2-byte status.
        assertEquals("00000E10", runtime.getStringHexValue());
        assertEquals("0002", usages[0].getStringHexValue());
    }

    @Test
    void aUsageTheDictionaryLacksOrAValueOutsideTheMaskIsRefused() throws Exception
    {
        // voltage is not in the dictionary, so this series is refused.
        read(series("<usage><name>voltage</name><constraints><defaultConstraint>"
          + "<initBinaryPointIntegerVal>00E6</initBinaryPointIntegerVal></defaultConstraint></constraints></usage>"), false);
        // The value 0008 sets a bit outside the mask 0006 (0x0008 & ~0x0006 is 0x0008, not zero),
        // so it is refused, whereas 0002 in the first test lies inside the mask.
        read(series("<usage><name>status</name><size>2</size><constraints><defaultConstraint>"
          + "<initValBitFieldHex>0008</initValBitFieldHex><bitMaskHex>0006</bitMaskHex></defaultConstraint></constraints></usage>"), false);
    }
}
