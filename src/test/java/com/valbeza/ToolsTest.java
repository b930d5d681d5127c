package com.valbeza;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.valbeza.Convert.ConvertAPI;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.StringOverwriter;
import com.valbeza.io.TempFiles;
import com.valbeza.net.PingHost;
import com.valbeza.runtime.Exec;
import com.valbeza.util.PropertyList;
import com.valbeza.util.PropertyStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The installer library's tools, through their mains as the README runs them, and the rules they rest on. */
public class ToolsTest
{
    @Test
    public void stringOverwriterPatchesInPlaceAndPadsWithSpaces() throws Exception
    {
        File f = File.createTempFile("i16-patch", ".bin");
        byte[] before = ("\u0000\u0001QzHost              .\u0002" + "x".repeat(49990) + "QzHost              .tail").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(f.toPath(), before);
        StringOverwriter.main(new String[] {f.getPath(), "QzHost              .", "127.0.0.1"});
        String after = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(before.length, after.length());
        // both, the second one across the 50,000-byte read boundary
        String patched = "127.0.0.1" + " ".repeat(12);
        assertEquals("\u0000\u0001" + patched + "\u0002", after.substring(0, 24));
        assertTrue(after.endsWith("x" + patched + "tail"), after.substring(after.length() - 30));
    }

    @Test
    public void propertyListMainAndFileRoundTrip() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            PropertyList.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("test value", buf.toString().trim());

        File f = File.createTempFile("i16-props", ".properties");
        Files.writeString(f.toPath(), "a=1\r\nb=two words\r\n");
        PropertyList p = new PropertyList();
        assertTrue(p.load(f));
        assertEquals("two words", p.getProperty("b"));
        assertEquals(1, p.getIntProperty("a"));
        assertFalse(new PropertyList().load(new File(f.getPath() + ".missing")));
    }

    @Test
    public void propertyStoreKeepsASetUnderItsName() throws Exception
    {
        Assumptions.assumeTrue(new File("/var/local").canWrite(), "the store folder /var/local is writable");
        String name = "i16-" + System.nanoTime();
        PropertyStore store = new PropertyStore();
        store.setProperty("applicationDirectory", "/opt/demo");
        assertTrue(store.store(name));
        PropertyStore read = new PropertyStore();
        assertTrue(read.load(name));
        assertEquals("/opt/demo", read.getProperty("applicationDirectory"));
        assertTrue(read.remove(name));
        assertFalse(new PropertyStore().load(name));
    }

    @Test
    public void execRunsCommandsAndSplitsQuotedArguments() throws Exception
    {
        assertEquals(3, Exec.execCommand(new String[] {"sh", "-c", "exit 3"}));
        File f = File.createTempFile("i16-exec", ".txt");
        Exec.runCommand(new String[] {"sh", "-c", "echo ran > '" + f.getPath() + "'"});
        assertEquals("ran", Files.readString(f.toPath()).trim());
        String[] split = Exec.getCommandAsStringArray("ls \"a b\" c");
        assertTrue(split[0].endsWith("ls"), split[0]);
        assertEquals(List.of("a b", "c"), List.of(split).subList(1, 3));
    }

    @Test
    public void execReadsAnOutputLongerThanThePipe()
    {
        String out = assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> Exec.getCommandOutput(new String[] {"sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x"}));
        assertTrue(out.length() >= 50000 && out.startsWith("xxx"), "got " + out.length());
    }

    @Test
    public void pingHostEndsOnABodyWithoutALength() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Content-type", "text/plain");
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/status";
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new PingHost(url).isOk()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pingHostAndConvertEventReachALoopbackServer() throws Exception
    {
        List<String> requests = new Vector<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().toString());
            byte[] body = "<html><title>ok</title><body><a href=\"x.html\">x</a></body></html>".getBytes();
            x.getResponseHeaders().add("Content-type", "text/html");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(new PingHost(base + "/status").isOk());
            assertEquals("/status", requests.get(0));

            System.setProperty("convertEventUrl", base + "/convert/event");
            assertTrue(new ConvertAPI().sendEvent("Demo Agent", "http://localhost/demo", ConvertAPI.InstalledEvent));
            assertTrue(requests.get(1).startsWith("/convert/event?app=Demo+Agent&domain=localhost&event=install&ip="), requests.get(1));
        } finally {
            server.stop(0);
        }
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertFalse(new PingHost("http://127.0.0.1:" + closed + "/").isOk());
        assertFalse(new PingHost("not a url").isOk());
    }

    @Test
    public void aMissingFileWithNoHostIsNullNotAHang() throws Exception
    {
        // the installer's control file goes this way: a missing one is reported, not waited for
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> FileSystem.getFileStream("i16-no-such.control")));
    }

    @Test
    public void anUnarchivedJarsFilesAreDeletedInItsFolder() throws Exception
    {
        File dir = Files.createTempDirectory("i16-unjar").toFile();
        new File(dir, "META-INF").mkdir();
        Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\n\nName: a.txt\n\n");
        File a = new File(dir, "a.txt");
        Files.writeString(a.toPath(), "a");
        JarFile.addUnarchiveToTempFiles(dir);
        TempFiles.delete();
        assertFalse(a.exists());
        assertFalse(new File(dir, "META-INF").exists());
    }
}
