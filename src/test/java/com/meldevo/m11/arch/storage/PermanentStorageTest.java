/*
 * Tests the XML and hash-based permanent stores against files in a per-test temporary directory.
 * Each store gets a config path and a backup path; after writes the two files match, and a store
 * later built on a damaged config takes its values from the backup. Values are checked through a
 * new store on the same paths, so each check goes through the files rather than memory.
 */
package com.meldevo.m11.arch.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.component.ComponentID;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The xml and hash stores: written values read back, the backup kept and used. */
class PermanentStorageTest
{
    /**
     * All entries are kept under this one component, which appears as Probe in the XML layout and
     * in the keys of dumpData.
     */
    private static final ComponentID kComponent = new ComponentID("Probe");

    /**
     * JUnit creates a fresh directory for each test, so files from one test never reach another.
     */
    @TempDir Path theDir;

    private String file(String aName)
    {
        return theDir.resolve(aName).toString();
    }

    @Test
    void xmlStoreWritesReadsAndRestoresFromBackup() throws Exception
    {
        XmlPermanentStorage store = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        Vector list = new Vector();
        list.add("a");
        list.add(Integer.valueOf(3));
        store.writeData(kComponent, "Name", "first value");
        store.writeData(kComponent, "Count", Integer.valueOf(7));
        store.writeData(kComponent, "List", list);
        store.writeData(kComponent, "Gone", Boolean.TRUE);
        // Removing after writing checks that removal also reaches the files: the reread below
        // throws for Gone.
        store.removeData(kComponent, "Gone");

        assertTrue(Files.readString(theDir.resolve("m11.cfg")).startsWith("<?xml"));
        // The backup equals the config after the last write, which is what lets the broken config
        // be recovered below.
        assertEquals(Files.readString(theDir.resolve("m11.cfg")), Files.readString(theDir.resolve("m11.bak")));

        // a broken config is restored from the backup
        Files.writeString(theDir.resolve("m11.cfg"), "<?xml version='1.0'?>\n<M11Cfg>\n<Probe>\n<String><Name>");
        // The written config stops in the middle of a String entry, so the new store cannot read
        // it and takes every value, the Vector included, from the backup.
        XmlPermanentStorage reread = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        assertEquals("first value", reread.readData(kComponent, "Name"));
        assertEquals(Integer.valueOf(7), reread.readData(kComponent, "Count"));
        assertEquals(list, reread.readData(kComponent, "List"));
        assertThrows(StorageEntryException.class, () -> reread.readData(kComponent, "Gone"));
        // Removing an absent entry throws as well, not only reading it.
        assertThrows(StorageEntryException.class, () -> reread.removeData(kComponent, "Gone"));
    }

    @Test
    void xmlStoreKeepsTheValueLastWritten() throws Exception
    {
        XmlPermanentStorage store = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        // Writing the same name twice must replace the entry, not add a second one.
        store.writeData(kComponent, "Phrase", "wrong phrase");
        store.writeData(kComponent, "Phrase", "right phrase");
        assertEquals("right phrase", new XmlPermanentStorage(file("m11.cfg"), file("m11.bak")).readData(kComponent, "Phrase"));
    }

    @Test
    void xmlStoreKeepsALongValueAndTheOtherEntries() throws Exception
    {
        XmlPermanentStorage store = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        store.writeData(kComponent, "Name", "first value");
        // A Long must read back as a Long, and writing it must leave the earlier Name entry
        // intact.
        store.writeData(kComponent, "AutoUpdateInterval", Long.valueOf(86400000L));
        XmlPermanentStorage reread = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        assertEquals(Long.valueOf(86400000L), reread.readData(kComponent, "AutoUpdateInterval"));
        assertEquals("first value", reread.readData(kComponent, "Name"));

        // a stored object that no longer decodes fails the read, so the backup is used
        Path cfg = theDir.resolve("m11.cfg");
        // Each value the pattern matches, a single token between spaces inside Value, is replaced
        // by AAAA, while the backup still holds the original.
        Files.writeString(cfg, Files.readString(cfg).replaceAll("<Value> \\S+ </Value>", "<Value> AAAA </Value>"));
        assertEquals(Long.valueOf(86400000L), new XmlPermanentStorage(file("m11.cfg"), file("m11.bak")).readData(kComponent, "AutoUpdateInterval"));
    }

    @Test
    void xmlStoreRestoresFromBackupWhenATagIsSplitAcrossLines() throws Exception
    {
        new XmlPermanentStorage(file("m11.cfg"), file("m11.bak")).writeData(kComponent, "Name", "first value");
        // The String start tag is split by a newline before its closing bracket; the store treats
        // the file as unreadable, so the value comes from the backup and not the "x" written here.
        Files.writeString(theDir.resolve("m11.cfg"), "<?xml version='1.0'?>\n<M11Cfg>\n<Probe>\n<String\n><Name>Name</Name><Value>x</Value></String>\n</Probe>\n</M11Cfg>\n");
        assertEquals("first value", new XmlPermanentStorage(file("m11.cfg"), file("m11.bak")).readData(kComponent, "Name"));
    }

    @Test
    void xmlStoreKeepsObfuscation() throws Exception
    {
        XmlPermanentStorage store = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        store.writeData(kComponent, "Name", "hidden");
        // Turning the setting on after the write rewrites the existing file so the plain value no
        // longer appears in it; a new store reads the setting back from the file and still returns
        // the plain value.
        store.setObfuscate(true);
        assertFalse(Files.readString(theDir.resolve("m11.cfg")).contains("hidden"));

        XmlPermanentStorage reread = new XmlPermanentStorage(file("m11.cfg"), file("m11.bak"));
        assertTrue(reread.getObfuscate());
        assertEquals("hidden", reread.readData(kComponent, "Name"));
    }

    @Test
    void hashStoreWritesReadsAndRestoresFromBackup() throws Exception
    {
        HashPermanentStorage store = new HashPermanentStorage(file("m11.cfg"), file("m11.bak"));
        // An empty store throws for an unknown entry rather than returning null.
        assertThrows(StorageEntryException.class, () -> store.readData(kComponent, "Name"));
        store.writeData(kComponent, "Name", "first value");
        store.writeData(kComponent, "Count", Integer.valueOf(7));
        store.writeData(kComponent, "Gone", Boolean.TRUE);
        store.removeData(kComponent, "Gone");
        // The hash store's config and backup are compared as raw bytes.
        assertArrayEquals(Files.readAllBytes(theDir.resolve("m11.cfg")), Files.readAllBytes(theDir.resolve("m11.bak")));

        // Three arbitrary bytes replace the config, so the new store reads every value from the
        // backup; dumpData then shows entries keyed as component name and entry name joined by a
        // dot.
        Files.write(theDir.resolve("m11.cfg"), new byte[] {1, 2, 3});
        HashPermanentStorage reread = new HashPermanentStorage(file("m11.cfg"), file("m11.bak"));
        assertEquals("first value", reread.readData(kComponent, "Name"));
        assertEquals(Integer.valueOf(7), reread.readData(kComponent, "Count"));
        assertThrows(StorageEntryException.class, () -> reread.readData(kComponent, "Gone"));
        assertEquals("first value", reread.dumpData().get("Probe.Name"));
    }
}
