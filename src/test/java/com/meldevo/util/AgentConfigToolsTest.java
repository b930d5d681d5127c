package com.meldevo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The agent's m11.cfg tools, run through their main as the README runs them, on a hash m11.cfg made here. */
class AgentConfigToolsTest
{
    /**
     * This is a relative name, so the file lands in the working directory and each test overwrites
     * it through write.
     */
    private static final String kCfg = "agent-tools.cfg";

    /**
     * The config is one serialized Hashtable, written whole, so each test starts from only the
     * entries it puts.
     */
    private static void write(Hashtable aCfg) throws Exception
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(kCfg))) { out.writeObject(aCfg); }
    }

    private static Map read() throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(kCfg))) { return (Map) in.readObject(); }
    }

    /**
     * System.out is restored in finally, so a tool that throws cannot leave later output captured
     * here; the stream autoflushes.
     */
    private static String printed(Runnable aTool)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try { aTool.run(); } finally { System.setOut(saved); }
        return out.toString();
    }

    @Test
    void updatePathsRewriteTheirUrlAndDumpConfigPrintsIt() throws Exception
    {
        Hashtable cfg = new Hashtable();
        cfg.put("Application.Application_Name", "Agent");
        cfg.put("AutoUpdate.ServerUpdateAvailable", "true");
        cfg.put("AutoUpdate.UpdateDescription", "1.2");
        write(cfg);

        // With "prod_new", KEY becomes PROD_NEW and both AutoUpdate update-offer entries are
        // dropped, as the asserts below check.
        AutoUpdatePath.main(new String[] {kCfg, "prod_new"});
        EnergyUsageUpdatePath.main(new String[] {kCfg, "http://127.0.0.1:8080/GetAgentInfo.cfm?Country="});
        Map rewritten = read();
        assertEquals(AutoUpdatePath.PROD_NEW, rewritten.get(AutoUpdatePath.KEY));
        assertFalse(rewritten.containsKey("AutoUpdate.ServerUpdateAvailable"));
        assertFalse(rewritten.containsKey("AutoUpdate.UpdateDescription"));
        assertEquals("http://127.0.0.1:8080/GetAgentInfo.cfm?Country=", rewritten.get(EnergyUsageUpdatePath.KEY));

        String dump = printed(() -> DumpConfig.main(new String[] {kCfg}));
        assertTrue(dump.contains(">> Application.Application_Name: Agent"), dump);
        assertTrue(dump.contains(">> " + AutoUpdatePath.KEY + ": " + AutoUpdatePath.PROD_NEW), dump);
    }

    @Test
    void aUrlWithoutHttpAndAnEmptyConfigAreRefusedWithTheFileUntouched() throws Exception
    {
        Hashtable cfg = new Hashtable();
        cfg.put(EnergyUsageUpdatePath.KEY, "http://old");
        write(cfg);
        // The bytes are kept so the test can prove a refusal does not rewrite the file at all, not
        // even with the same content.
        byte[] before = Files.readAllBytes(Paths.get(kCfg));
        assertThrows(RuntimeException.class, () -> EnergyUsageUpdatePath.main(new String[] {kCfg, "ftp://127.0.0.1/x"}));
        // "dev" is refused as well, and the file must still be unchanged afterwards.
        assertThrows(RuntimeException.class, () -> AutoUpdatePath.main(new String[] {kCfg, "dev"}));
        assertArrayEquals(before, Files.readAllBytes(Paths.get(kCfg)));

        // An empty config is refused even with a path name that was accepted above.
        write(new Hashtable());
        assertThrows(RuntimeException.class, () -> AutoUpdatePath.main(new String[] {kCfg, "prod_new"}));
    }

    @Test
    void anObjectWrittenUnderAnotherSerialVersionUidIsReadOnlyWhereTheReplacementMatches() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStreamUIDReplace out = new ObjectOutputStreamUIDReplace(bytes))
        {
            // The stream records 42 as ArrayList's serialVersionUID, so a plain ObjectInputStream
            // throws InvalidClassException.
            out.addSerialVersionUIDReplacement(ArrayList.class, 42L);
            ArrayList<String> list = new ArrayList<>();
            list.add("entry");
            out.writeObject(list);
        }
        byte[] stream = bytes.toByteArray();
        assertThrows(InvalidClassException.class, () -> new ObjectInputStream(new ByteArrayInputStream(stream)).readObject());

        // The reader reads the object only when it is given the same replacement (42); any other
        // value, such as 7 below, still fails.
        ObjectInputStreamUIDReplace in = new ObjectInputStreamUIDReplace(new ByteArrayInputStream(stream));
        in.addSerialVersionUIDReplacement(ArrayList.class, 42L);
        assertEquals(java.util.List.of("entry"), in.readObject());

        ObjectInputStreamUIDReplace other = new ObjectInputStreamUIDReplace(new ByteArrayInputStream(stream));
        other.addSerialVersionUIDReplacement(ArrayList.class, 7L);
        assertThrows(InvalidClassException.class, other::readObject);

        // Runnable cannot throw checked exceptions, so main's exception is wrapped in a
        // RuntimeException.
        assertTrue(printed(() -> { try { ObjectOutputStreamUIDReplace.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); } })
            .contains("found object: class java.util.ArrayList"));
    }
}
