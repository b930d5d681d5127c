/*
 * Tests that SSH actions log in to an SSH server started on loopback for each test and deliver
 * their command lines through a prompting shell. startServer and stopServer bracket every test
 * with a fresh server on a free port that accepts one user and password; action builds settings
 * with a temporary command file aimed at that port. Each shell channel runs PromptShell on its own
 * thread, which appends every line it reads to received, the list the tests compare. The cases
 * cover a plain run, a run through the manager from the ini, a missing file, a command with no
 * prompt after it and a refused login.
 */
package com.meldevo.pcns.sshservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An SSH action logs in, with sshj, to the host its settings name (an SSH server on loopback)
 * and sends each line of its command file to the remote shell through expectit.
 */
class SSHActionSupplierTest
{
    /**
     * Shell threads add to this list while the test thread reads it, so a thread-safe list is
     * needed.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private SshServer server;

    /** A remote shell that shows "$ " and records each line it is sent. */
    private class PromptShell implements Command, Runnable
    {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        public void start(ChannelSession channel, Environment env) { new Thread(this).start(); }
        public void destroy(ChannelSession channel) { }

        public void run()
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
            {
                // Starting from an empty line makes the first pass send the prompt before any
                // input is read.
                String line = "";
                do
                {
                    // After "hang" no prompt is sent, so the client waits for one until its own
                    // timeout.
                    if (!line.trim().equals("hang"))
                    {
                        out.write("$ ".getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    line = reader.readLine();
                    if (line != null)
                    {
                        // Trimmed so line endings such as \r do not affect the comparisons.
                        received.add(line.trim());
                    }
                }
                while (line != null);
            }
            catch (Exception e)
            {
                // the client closed the channel
            }
            // Reporting the exit once input ends lets the server close the channel, which the
            // tests see as no active sessions.
            exit.onExit(0);
        }
    }

    @BeforeEach
    void startServer() throws Exception
    {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; actions read it back with server.getPort().
        server.setPort(0);
        // The host key is kept in hostkey.ser in the working directory and reused by later tests.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("hostkey.ser")));
        // Only user pcns with password secret logs in; aRefusedLoginEndsTheActionInError relies on
        // "wrong" being rejected.
        server.setPasswordAuthenticator((user, password, session) -> "pcns".equals(user) && "secret".equals(password));
        server.setShellFactory(channel -> new PromptShell());
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception
    {
        server.stop(true);
    }

    private SSHSettings action(String password) throws Exception
    {
        Path commands = Files.createTempFile("sshaction", ".txt");
        // The empty middle line is absent from the expected list, so blank lines of the command
        // file are expected to be skipped.
        Files.write(commands, List.of("echo first", "", "uptime"));
        SSHSettings action = new SSHSettings("restart host", "pcns", "127.0.0.1", commands.toString());
        action.setPassword(password);
        action.setPort(server.getPort());
        action.setEnabled(true);
        action.setDuration(3);
        return action;
    }

    @Test
    void runsEachCommandOfTheFileOnTheSettingsHost() throws Exception
    {
        // get() runs the action on the test thread and returns how it ended.
        LatchRelease result = new SSHActionSupplier(action("secret"), new CountDownLatch(1), new SshSessionImpl()).get();

        assertEquals(LatchRelease.COMPLETE, result);
        assertEquals(List.of("echo first", "uptime"), received);
    }

    /** An action saved in the ini, as the web UI saves it, run by the manager that the Shutdowner starts. */
    @Test
    void theManagerRunsTheActionOfTheIniOnTheHostItsSettingsName() throws Exception
    {
        ServiceManager services = ServiceManager.getInstance();
        // ServiceManager is shared across the JVM; pointing its auth helper at ssh-m11.cfg gives
        // the password stored by create a place to go.
        services.getAuthHelper().setPermanentStorage(new XmlPermanentStorage("ssh-m11.cfg", "ssh-m11.bak"));
        // The command file goes into user_files one level above the working directory.
        Path commands = Files.createDirectories(Paths.get("..", "user_files")).resolve("sshcommands.txt");
        Files.write(commands, List.of("shutdown -h now"));
        SSHSettings action = new SSHSettings("before shutdown", "pcns", "127.0.0.1", commands.toAbsolutePath().normalize().toString());
        action.setPassword("secret");
        action.setPort(server.getPort());
        action.setEnabled(true);
        action.setDuration(3);
        action.setTrigger(SSHActionTrigger.BEFORE_HOST_SHUTDOWN);
        SSHActionConfigurator actions = new SSHActionConfigurator(services.getConfigurationManager(), services.getAuthHelper(), services.getAdvancedSetupHelper());
        // create saves the action as the web UI saves it, so the manager has to find it from the
        // configuration.
        actions.create(action);
        try
        {
            SSHActionManager manager = new SSHActionManager(null, services);
            services.getThreadService().execute(manager);
            // The assertion follows straight after, so the test expects the command delivered by
            // the time this call returns.
            manager.runSSHActions(null, SSHActionTrigger.BEFORE_HOST_SHUTDOWN);

            assertEquals(List.of("shutdown -h now"), received);
        }
        finally
        {
            // Deleting in finally keeps the saved action from reaching later tests even when the
            // assertion fails.
            actions.delete(action.getIndex());
        }
    }

    @Test
    void aMissingCommandFileEndsTheActionInErrorAndClosesTheConnection() throws Exception
    {
        SSHSettings action = action("secret");
        // The file is removed after the settings are built, so login succeeds but the command file
        // cannot be read.
        Files.delete(Paths.get(action.getCommandFilePath()));

        LatchRelease result = new SSHActionSupplier(action, new CountDownLatch(1), new SshSessionImpl()).get();

        assertEquals(LatchRelease.ERROR, result);
        // The supplier may end before the server notices the closed connection, so the check waits
        // until no sessions remain.
        assertTrue(HostProbe.waitFor(() -> server.getActiveSessions().isEmpty()), "the connection was left open");
    }

    /** A command after which no prompt shows: both the supplier and the runner give up and close the connection. */
    @Test
    void aCommandWithoutAPromptEndsTheActionAndClosesTheConnection() throws Exception
    {
        SSHSettings action = action("secret");
        // A shorter duration makes the missing prompt time out sooner.
        action.setDuration(1);
        Files.write(Paths.get(action.getCommandFilePath()), List.of("hang"));

        assertEquals(LatchRelease.TIMEOUT, assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> new SSHActionSupplier(action, new CountDownLatch(1), new SshSessionImpl()).get()));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new SSHActionRunner(action, new CountDownLatch(1)).run());
        // The supplier and the runner each send "hang" once, which gives two entries.
        assertEquals(List.of("hang", "hang"), received);
        assertTrue(HostProbe.waitFor(() -> server.getActiveSessions().isEmpty()), "the connection was left open");
    }

    @Test
    void aRefusedLoginEndsTheActionInError() throws Exception
    {
        LatchRelease result = new SSHActionSupplier(action("wrong"), new CountDownLatch(1), new SshSessionImpl()).get();

        assertEquals(LatchRelease.ERROR, result);
        // A refused login must send no command at all.
        assertEquals(List.of(), received);
    }
}
