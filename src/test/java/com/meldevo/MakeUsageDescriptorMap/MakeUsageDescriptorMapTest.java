package com.meldevo.MakeUsageDescriptorMap;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlaveConfigData.MicrolinkSlaveConfigurationData;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The tool run as its README says: a master dictionary goes into an agent's m11.cfg (hash form),
 * whose other entries stay, and the agent's MicroLink slave settings read it from there; without
 * "generate" the dictionary entry of a second m11.cfg is copied.
 */
public class MakeUsageDescriptorMapTest
{
    /**
     * Keys are the component name, a dot, then the entry name, as "host" and
     * "ApplicationDirectory" are read back below.
     */
    private static final String kKey = "MicroLinkPowerSource.MasterDictionary";

    /**
     * A small dictionary covering all four type kinds: bit field, binary point integer,
     * enumeration and string.
     */
    private static final String kDictionary =
        "<ulDictionary><ulDictVersion>63</ulDictVersion>"
      + "<namespace><idHex>2</idHex><name>ups</name>"
      + "<collection><idHex>5</idHex><name>battery</name></collection>"
      + "<usage><idHex>0a</idHex><name>status</name><access>R</access>"
      + "<type><bitField><exclusive>false</exclusive>"
      + "<bitFieldValue><bitFieldIndex>1</bitFieldIndex><name>online</name><description><text>On line</text></description></bitFieldValue>"
      + "<bitFieldValue><bitFieldIndex>2</bitFieldIndex><name>onBattery</name><description><text>On battery</text></description></bitFieldValue>"
      + "</bitField></type></usage>"
      + "<usage><idHex>20</idHex><name>runtime</name><access>R</access>"
      + "<type><binaryPointInteger><size>4</size><mode>signed</mode><binPointLocation>6</binPointLocation>"
      + "<displayUnits>s</displayUnits><displayDecPointLocation>1</displayDecPointLocation></binaryPointInteger></type></usage>"
      + "<usage><idHex>31</idHex><name>sensitivity</name><access>RW</access>"
      + "<type><enumeration><size>1</size>"
      + "<enumValue><enumIndex>1</enumIndex><name>normal</name><description><text>Normal</text></description></enumValue>"
      + "<enumValue><enumIndex>2</enumIndex><name>reduced</name><description><text>Reduced</text></description></enumValue>"
      + "<enumRange><enumStartIndex>1</enumStartIndex><enumEndIndex>2</enumEndIndex><description><text>levels</text></description></enumRange>"
      + "</enumeration></type></usage>"
      + "<usage><idHex>44</idHex><name>model</name><access>R</access>"
      + "<type><string><maxSize>32</maxSize><encoding>US-ASCII</encoding></string></type></usage>"
      + "</namespace></ulDictionary>";

    /**
     * m11.cfg in hash form is a serialized Hashtable of these entries.
     */
    private static void writeConfig(String aFile, Hashtable<String, Object> someEntries) throws Exception
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(aFile)))
        {
            out.writeObject(someEntries);
        }
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> readConfig(String aFile) throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(aFile)))
        {
            return (Hashtable<String, Object>) in.readObject();
        }
    }

    @Test
    void generateWritesTheDictionarysDescriptorsIntoM11Cfg() throws Exception
    {
        // The folder is relative to the working folder and shared by both tests, each of which
        // writes its own files.
        Path dir = Files.createDirectories(Paths.get("usagemap"));
        Files.writeString(dir.resolve("dictionary.xml"), kDictionary);
        String cfg = dir.resolve("m11.cfg").toString();
        Hashtable<String, Object> entries = new Hashtable<String, Object>();
        entries.put("host.ApplicationDirectory", ".");
        writeConfig(cfg, entries);

        // "generate" parses the XML. Without it, the second argument is read as another m11.cfg.
        MakeUsageDescriptorMap.main(new String[] { cfg, dir.resolve("dictionary.xml").toString(), "generate" });

        // The file is read through the agent's own storage class, with m11.bak named as its
        // backup.
        HashPermanentStorage storage = new HashPermanentStorage(cfg, dir.resolve("m11.bak").toString());
        assertEquals(".", storage.readData(new ComponentID("host"), "ApplicationDirectory"));
        Map<String, Serializable> map = new MicrolinkSlaveConfigurationData(storage).getMicrolinkUsageMap();
        // Version is the ulDictVersion, kept as text.
        assertEquals("63", map.get("Version"));
        // Keys have the form namespace:id:kind, in two-digit upper-case hex. "__" stands for the
        // missing id of a namespace, and idHex 0a becomes 0A.
        assertEquals("ups", ((IUsageDescriptor) map.get("02:__:NS")).getName());
        assertEquals("battery", ((IUsageDescriptor) map.get("02:05:C")).getName());

        IBitFieldDescriptor status = (IBitFieldDescriptor) map.get("02:0A:U");
        assertEquals("status", status.getName());
        // Index 1 is the second bitFieldValue, whose bitFieldIndex is 2.
        assertEquals("onBattery", status.getValueList().get(1).getName());

        IBinaryPointIntegerDescriptor runtime = (IBinaryPointIntegerDescriptor) map.get("02:20:U");
        assertEquals(4, runtime.getSize());
        // The mode "signed" becomes the signed flag.
        assertTrue(runtime.getSignedFlag());
        assertEquals(6, runtime.getBinPointLocation());
        assertEquals("s", runtime.getUnits());

        IEnumerationDescriptor sensitivity = (IEnumerationDescriptor) map.get("02:31:U");
        assertEquals("RW", sensitivity.getAccess());
        assertEquals(2, sensitivity.getValueList().size());
        // This is enumEndIndex of the range, not the number of values.
        assertEquals(2, sensitivity.getEnumRange().getEndIndex());

        assertEquals("US-ASCII", ((IStringDescriptor) map.get("02:44:U")).getEncoding());
    }

    @Test
    void withoutGenerateTheDictionaryOfTheSecondFileIsCopied() throws Exception
    {
        Path dir = Files.createDirectories(Paths.get("usagemap"));
        String made = dir.resolve("made.cfg").toString();
        String agent = dir.resolve("agent.cfg").toString();
        // Any bytes will do, since the copy is compared byte for byte and not parsed.
        byte[] dictionary = new byte[] { 1, 2, 3 };
        Hashtable<String, Object> madeEntries = new Hashtable<String, Object>();
        madeEntries.put(kKey, dictionary);
        // The source file's other entries must not travel with the dictionary.
        madeEntries.put("host.ApplicationDirectory", "elsewhere");
        writeConfig(made, madeEntries);
        Hashtable<String, Object> agentEntries = new Hashtable<String, Object>();
        agentEntries.put("host.ApplicationDirectory", ".");
        // An older dictionary that the copy must replace.
        agentEntries.put(kKey, new byte[] { 9 });
        writeConfig(agent, agentEntries);

        // The file to change comes first and the source second.
        MakeUsageDescriptorMap.main(new String[] { agent, made });

        Hashtable<String, Object> written = readConfig(agent);
        assertArrayEquals(dictionary, (byte[]) written.get(kKey));
        // The agent's own entry stays as it was.
        assertEquals(".", written.get("host.ApplicationDirectory"));
    }
}
