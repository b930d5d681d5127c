package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.eventLoggingGroup.ExportLogFile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * PCBEProxy, started by the agent host on a copy of run-picard, publishes its loopback port in its ini file and
 * relays a request line to the component that serves the data it names (here the event log export, served by
 * a recording component of the test); an unknown request gets no answer.
 */
class PCBEProxyRelayTest
{
    /**
     * The host creates the recorder by class name, so the values it records reach the test through
     * this static; a Vector because set may run on a host thread while the test reads.
     */
    static final Vector<Object> theExports = new Vector<>();

    /** Serves the event log export on the data bus and records each value set. */
    public static class ExportRecorder implements IM11Component, IDataSource
    {
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("ExportRecorder"); }
        public String getComponentName() { return "Export recorder"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            // It answers only as a component and as a data source. Any other interface request
            // fails, so the host uses it for nothing else.
            if (anOid.equals(M11Component.kOid) || anOid.equals(DataSource.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        /**
         * Every get fails: the recorder only takes values, it never serves them.
         */
        public GetResult get(ObjectId anOid) throws InvalidObjectIdException { throw new InvalidObjectIdException(); }
        public GetResult get(ObjectId anOid, Object aValue) throws InvalidObjectIdException { throw new InvalidObjectIdException(); }
        public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException { throw new InvalidObjectIdException(); }
        /**
         * The export is the only oid it lists, which makes it the component that serves the export
         * named by a request.
         */
        public Enumeration getSupportedOids() { Vector<ObjectId> v = new Vector<>(); v.add(ExportLogFile.kOid); return v.elements(); }
        public SetResult set(ObjectId anOid, Object aValue)
        {
            // It records whatever is set, whatever the oid, and always reports success. The test
            // checks the value the proxy relayed, not the proxy's handling of a failure.
            theExports.add(aValue);
            SetResult r = new SetResult();
            r.setSuccessful(true);
            return r;
        }
    }

    /** The client's side of the link's line form: each character c goes as the byte 2c+2, the line ends with a newline. */
    static void send(Socket aSocket, String aLine) throws Exception
    {
        byte[] b = new byte[aLine.length() + 1];
        // Example: 'A' (65) goes as the byte 132. A character above 126 wraps in the byte cast:
        // 127 gives 256, which becomes 0.
        for (int i = 0; i < aLine.length(); i++) b[i] = (byte) (2 * aLine.charAt(i) + 2);
        // Only the line end goes as a raw byte.
        b[aLine.length()] = '\n';
        aSocket.getOutputStream().write(b);
        aSocket.getOutputStream().flush();
    }

    @Test
    void aLocalRequestIsRelayedToTheComponentItNames() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // The host reads m11.cfg from the working directory, so the copy from run-picard replaces
        // any left there.
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Path ini = Paths.get(".utils\\pcbeproxy.ini");
        // Deleted first, so finding the file later shows that this run's proxy wrote it.
        Files.deleteIfExists(ini);
        // The host reads comps.m11 from the working directory and starts the classes it lists, one
        // per line.
        Files.writeString(Paths.get("comps.m11"), ExportRecorder.class.getName() + "\n"
            + "com.meldevo.m11.components.PCBEProxy.PCBEProxy\n" + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        // main runs on its own daemon thread, so the test can go on while the host runs. A host
        // that never returns does not keep the JVM alive.
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> Files.exists(ini)));
        // The file can exist before its Port line is written, so wait for that line too.
        HostProbe.waitFor(() -> { try { return Files.readString(ini).contains("Port"); } catch (Exception e) { return false; } });
        // The port is the digits of the first Port line, for example "Port=50123" gives 50123.
        int port = Integer.parseInt(Files.readAllLines(ini).stream().filter(l -> l.startsWith("Port"))
            .findFirst().get().replaceAll("\\D", ""));
        try
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                send(s, "EXPORT events?2026.txt");
                // The answer comes back as a plain text line, not in the coded form of send.
                assertEquals("OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
            // The proxy relays what follows the task word, and the '?' in the name arrives as a
            // space.
            assertEquals("[events 2026.txt]", theExports.toString());

            // a task it does not know: the link is closed without an answer, and nothing is relayed
            try (Socket s = new Socket("127.0.0.1", port))
            {
                send(s, "REBOOT now");
                // null means the proxy closed the stream without writing a line.
                assertNull(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
            // Still the one value from the first request.
            assertEquals(1, theExports.size());
        }
        finally
        {
            // In finally, so the host stops even when an assertion fails.
            HostProbe.theInstance.stopHost();
        }
    }
}
