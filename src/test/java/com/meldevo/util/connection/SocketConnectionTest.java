/*
 * Checks both socket connection kinds end to end on loopback. pair builds two connected ends with
 * one factory and runs each, and every end feeds what it reads into theReads and its failures into
 * theErrors. Each test writes on one end, polls those queues with five-second timeouts, then stops
 * an end and expects its peer to be reported. The queues are static, so every test shares them.
 */
package com.meldevo.util.connection;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The links' socket connections on a free loopback port: what one end writes reaches the other end's
 * notifyRead, and a peer that closes is reported through IConnectionErrorNotification, as the console
 * and agent connections pass their reader's exception on.
 */
class SocketConnectionTest
{
    private static final LinkedBlockingQueue<Object> theReads = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<IConnection> theErrors = new LinkedBlockingQueue<>();
    /**
     * Each end's notifyException passes itself here, so reported can match the failing end by
     * identity.
     */
    private static final IConnectionErrorNotification kOnError = theErrors::add;

    static class LineConnection extends APCByteSocketConnection
    {
        LineConnection(Socket aSocket) throws java.io.IOException { super(aSocket); }
        public void notifyRead(Object aMessage) { theReads.add(aMessage.toString()); }
        public void notifyException(Exception e) { kOnError.notifyConnectionError(this); }
    }

    static class ObjectConnection extends APCSocketConnection
    {
        ObjectConnection(Socket aSocket) throws java.io.IOException { super(aSocket); }
        public void notifyRead(Object aMessage) { theReads.add(aMessage); }
        public void notifyException(Exception e) { kOnError.notifyConnectionError(this); }
    }

    interface Maker { IConnection make(Socket aSocket) throws Exception; }

    /** Connects two ends on loopback (each end's constructor may wait for the other's stream header). */
    private static IConnection[] pair(Maker aMaker) throws Exception
    {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Accepting and building the server end runs on another thread so the client's
            // constructor can proceed at the same time; done one after the other, the first
            // constructor could wait forever.
            CompletableFuture<IConnection> accepted = CompletableFuture.supplyAsync(() -> {
                // Supplier cannot throw checked exceptions, so they are wrapped and resurface from
                // get as ExecutionException.
                try { return aMaker.make(server.accept()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            IConnection client = aMaker.make(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            // Index 0 is always the client end and index 1 the accepted end.
            IConnection[] ends = { client, accepted.get(5, TimeUnit.SECONDS) };
            for (IConnection end : ends)
                ((Runnable) end).run();
            return ends;
        }
    }

    /** Whether the peer's error reaches the notification (the end that stops may report its own closed socket too). */
    private static boolean reported(IConnection aPeer) throws InterruptedException
    {
        // Errors from other ends, such as the stopping end's own, are taken off the queue and
        // skipped.
        for (IConnection c; (c = theErrors.poll(5, TimeUnit.SECONDS)) != null; )
            if (c == aPeer)
                return true;
        return false;
    }

    @Test
    void lineConnectionDeliversLinesAndReportsAClosedPeer() throws Exception
    {
        IConnection[] ends = pair(LineConnection::new);
        // The first line ends in CR LF yet arrives as "<hello/>", so the CR is not part of the
        // delivered line.
        ends[0].write("<hello/>\r\n\nsecond\n");
        assertEquals("<hello/>", theReads.poll(5, TimeUnit.SECONDS));
        assertEquals("second", theReads.poll(5, TimeUnit.SECONDS), "empty lines are not passed on");

        ends[0].stop();
        assertTrue(reported(ends[1]));
        ends[1].stop();
        assertThrows(java.io.IOException.class, () -> ends[0].write("late\n"));
    }

    @Test
    void objectConnectionDeliversObjectsAndReportsAClosedPeer() throws Exception
    {
        IConnection[] ends = pair(ObjectConnection::new);
        ends[1].write(new ArrayList<>(List.of("a", "b")));
        ends[1].write("c");
        assertEquals(List.of("a", "b"), theReads.poll(5, TimeUnit.SECONDS));
        assertEquals("c", theReads.poll(5, TimeUnit.SECONDS));

        ends[1].stop();
        assertTrue(reported(ends[0]));
        ends[0].stop();
    }

    @Test
    void objectConnectionRefusesAClassOutsideTheAllowedPackages() throws Exception
    {
        IConnection[] ends = pair(ObjectConnection::new);
        // The reading end is expected to refuse this commons-lang3 class and report an error
        // instead of delivering it.
        ends[1].write(org.apache.commons.lang3.tuple.MutablePair.of("a", "b"));
        assertTrue(reported(ends[0]));
        // Without a timeout, poll returns at once; reported has already waited for the error.
        assertNull(theReads.poll(), "the refused object is not passed on");
        ends[1].stop();
        ends[0].stop();
    }
}
