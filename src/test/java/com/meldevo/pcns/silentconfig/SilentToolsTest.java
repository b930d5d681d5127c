/*
 * Tests the configuration tools that work on an installation folder by starting each tool's main
 * in a separate JVM against a temporary folder, then checking the exit code, the printed output
 * and the files left behind. run builds the command line and collects the exit code and output,
 * group1 lays out the group1 folder with pcnsconfig.ini and an optional serialized m11.cfg, and
 * readM11 reads such a table back for comparison. The registration tests start an NmcStandIn on a
 * free loopback port, point the silent ini at it and inspect what the tool posted.
 */
package com.meldevo.pcns.silentconfig;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration tools that run on an installation folder: iniConfig, SilentConfig,
 * M11Converter and UpgradeIniConverter, each started as its README command starts it.
 */
class SilentToolsTest
{
    /**
     * JUnit gives each test a new empty directory, so files written by one test never reach
     * another; every tool runs with it as applicationDirectory.
     */
    @TempDir Path theDir;

    /**
     * Tests build variants with String.replace on exact pieces such as "VirtualInstall = " and
     * "[Networking]\n", so a change of spacing here makes those replacements match nothing; the
     * ssl_protocol line is there so its removal can be checked.
     */
    private static final String INI = "[NetworkManagementCard]\nmode = single\n\n[Networking]\nlocalHostAddress = 127.0.0.1\n"
        + "VirtualInstall = \nssl_protocol = TLSv1\nConfigComplete = true\n";

    /** Runs the tool's main in a JVM of its own, in theDir; returns the exit code and the output. */
    private Object[] run(String aClass, String... aArgs) throws Exception
    {
        // The child uses the test JVM's own java binary and classpath, so it loads the classes
        // under test with no extra setup.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-DapplicationDirectory=" + theDir));
        int i = 0;
        // Leading -D arguments are JVM options and must come before the class name; the loop stops
        // at the first other argument, so ("-Dgroup=2", "Networking", "httpPort=4000") puts
        // -Dgroup=2 before the class and the other two after it as program arguments.
        for (; i < aArgs.length && aArgs[i].startsWith("-D"); i++) cmd.add(aArgs[i]);
        cmd.add(aClass);
        for (; i < aArgs.length; i++) cmd.add(aArgs[i]);
        // Merging stderr into stdout lets one read collect everything, and reading to the end
        // before waitFor keeps the child from stalling on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(theDir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Returns {exit code as Integer, output}; callers compare r[0] with int literals, which
        // box to Integer for the Object overload of assertEquals.
        return new Object[] {p.waitFor(), out};
    }

    private Path group1(String anIni, Hashtable<String, Object> anM11) throws Exception
    {
        Path g = Files.createDirectories(theDir.resolve("group1"));
        Files.writeString(g.resolve("pcnsconfig.ini"), anIni);
        // With null no m11.cfg is written, which is how tests model an installation that has none.
        if (anM11 != null)
            try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(g.resolve("m11.cfg").toFile()))) { o.writeObject(anM11); }
        return g;
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> readM11(Path aFile) throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(aFile.toFile()))) { return (Hashtable<String, Object>) in.readObject(); }
    }

    @Test
    void iniConfigSetsAndClearsKeysOfOneSectionAndRefusesAMissingIni() throws Exception
    {
        Path g = group1(INI, null);
        // The section comes first, then a key=value to set, a bare key to remove, and "a=b=c",
        // which the assertions expect split at the first '=' only, giving key a with value b=c.
        Object[] r = run("com.meldevo.pcns.silentconfig.iniConfig", "Networking", "httpPort=4000", "ssl_protocol", "a=b=c");
        assertEquals(0, r[0], (String) r[1]);
        String ini = Files.readString(g.resolve("pcnsconfig.ini"));
        assertTrue(ini.matches("(?s).*httpPort\\s*=\\s*4000.*"), ini);
        assertFalse(ini.contains("ssl_protocol"), ini);
        assertTrue(ini.contains("a = b=c"), ini);

        // Only group1 was created, so -Dgroup=2 names a group without a folder; the tool is
        // expected to stop with exit code 25 and print the abort message.
        r = run("com.meldevo.pcns.silentconfig.iniConfig", "-Dgroup=2", "Networking", "httpPort=4000");
        assertEquals(25, r[0]);
        assertTrue(((String) r[1]).contains("Configuration aborted with exit code 25."), (String) r[1]);
    }

    @Test
    void silentConfigAppliesTheSettingsWithoutRegistrationAndRunsTheUnmanagedHyperVStep() throws Exception
    {
        // Setting VirtualInstall turns on the virtualization step; with
        // CONFIGURATION_MODE=Unmanaged the ini is expected to end up with enable_hvstopcluster =
        // false.
        Path g = group1(INI.replace("VirtualInstall = ", "VirtualInstall = Hyper-V"), new Hashtable<>());
        Files.writeString(theDir.resolve("silentInstall.ini"), "REGISTER_WITH_NMC=NO\nMODE=redundant\nIP_1=10.0.0.1\nIP_2=10.0.0.2\nIP_2_Outlet=1\n"
            + "PORT=80\nPROTOCOL=http\nUSERNAME=apc\nPASSWORD=secret\nAUTHENTICATION_PHRASE=admin user phrase\n"
            + "LOCAL_IP_ADDRESS=" + InetAddress.getLocalHost().getHostAddress() + "\nCONFIGURATION_MODE=Unmanaged\n");
        Object[] r = run("com.meldevo.pcns.silentconfig.SilentConfig", "-DsilentConfig=silentInstall.ini");
        assertEquals(0, r[0], (String) r[1]);
        String ini = Files.readString(g.resolve("pcnsconfig.ini"));
        for (String line : new String[] {"mode = redundant", "enrolWithNMC = false", "IP_2 = 10.0.0.2", "port = 80",
                                         "ConfigurationMode = Unmanaged", "enable_hvstopcluster = false"})
            assertTrue(ini.contains(line), line + " in\n" + ini);
        // kept in the credentials helper's form, in which the host reads them
        com.meldevo.pcns.configservice.AuthHelper auth = new com.meldevo.pcns.configservice.AuthHelper();
        // The ini holds no credentials, so they are read back through AuthHelper over the m11.cfg
        // the tool wrote.
        auth.setPermanentStorage(new com.meldevo.m11.arch.storage.HashPermanentStorage(g.resolve("m11.cfg").toString()));
        assertEquals("apc", auth.getPowerChuteUsername());
        assertEquals("secret", auth.getPowerChutePassword());
        assertEquals("admin user phrase", auth.getAuthenticationPhrase());
    }

    @Test
    void silentConfigRunInTheGroupFolderRegistersWithTheCard() throws Exception
    {
        // the tool hears the card's answer on UDP 3052, which a host on this machine may hold
        int eventPort = 3052;
        boolean answerHeard = true;
        // If binding 3052 fails another process holds it and the tool cannot hear the card; the
        // socket closes at once so the port is free for the tool.
        try (java.net.DatagramSocket free = new java.net.DatagramSocket(eventPort)) { } catch (java.net.SocketException e) { answerHeard = false; }
        // a card port the tool accepts (5000-32768)
        nmcstandin.NmcStandIn card = null;
        // The random start in 20000-29999 lowers the chance of clashing with other runs; on
        // BindException the card is dropped and the next port is tried.
        for (int port = 20000 + new java.util.Random().nextInt(10000); card == null; port++)
        {
            // The username and phrase given here must match USERNAME and AUTHENTICATION_PHRASE in
            // the silent ini, or the card would refuse the tool.
            card = new nmcstandin.NmcStandIn(InetAddress.getLoopbackAddress(), port, false, eventPort, "apc", "admin user phrase");
            try { card.start(); } catch (java.net.BindException e) { card = null; }
        }
        try
        {
            Path g = group1(INI.replace("[Networking]\n", "[Networking]\nhttpPort = 0\n"), new Hashtable<>());
            Files.writeString(theDir.resolve("silentInstall.ini"), "REGISTER_WITH_NMC=YES\nMODE=single\nIP_1=127.0.0.1\nPORT=" + card.getHttpPort()
                + "\nPROTOCOL=http\nUSERNAME=apc\nPASSWORD=secret\nAUTHENTICATION_PHRASE=admin user phrase\nLOCAL_IP_ADDRESS=127.0.0.1\nIPV6NETWORKCONFIG=\n");
            // Unlike run, the tool starts inside group1, so applicationDirectory and the silent
            // ini are given as ".." paths that lead back to theDir.
            List<String> cmd = List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DapplicationDirectory=..", "-DsilentConfig=../silentInstall.ini", "com.meldevo.pcns.silentconfig.SilentConfig");
            Process p = new ProcessBuilder(cmd).directory(g.toFile()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            int exit = p.waitFor();
            // A registration shows as a post starting with the client config key that holds no
            // "=null," field; the message lists the posts and the tool output.
            assertTrue(card.getPosts().stream().anyMatch(post -> post.startsWith("macontrol1_config_client_1=") && !post.contains("=null,")), card.getPosts() + out);
            // The exit code is checked only when port 3052 was free, since otherwise the card's
            // answer cannot reach the tool.
            if (answerHeard) assertEquals(0, exit, out);
        }
        finally
        {
            // Stopping in finally frees the card's ports even when an assertion fails.
            card.stop();
        }
    }

    @Test
    void silentConfigFailsWhenTheCardKeepsItsChallengeInUse() throws Exception
    {
        nmcstandin.NmcStandIn card = null;
        for (int port = 20000 + new java.util.Random().nextInt(10000); card == null; port++)
        {
            card = new nmcstandin.NmcStandIn(InetAddress.getLoopbackAddress(), port, false, 3052, "apc", "admin user phrase");
            // Set before start so the card reports its challenge busy from the very first request.
            card.getState().challengeInUse = true;
            try { card.start(); } catch (java.net.BindException e) { card = null; }
        }
        Process p = null;
        try
        {
            Path g = group1(INI.replace("[Networking]\n", "[Networking]\nhttpPort = 0\n"), new Hashtable<>());
            Files.writeString(theDir.resolve("silentInstall.ini"), "REGISTER_WITH_NMC=YES\nMODE=single\nIP_1=127.0.0.1\nPORT=" + card.getHttpPort()
                + "\nPROTOCOL=http\nUSERNAME=apc\nPASSWORD=secret\nAUTHENTICATION_PHRASE=admin user phrase\nLOCAL_IP_ADDRESS=127.0.0.1\nIPV6NETWORKCONFIG=\n");
            // Output goes to a file rather than a pipe: the test waits with a timeout instead of
            // reading, and a full pipe could stall the child.
            p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DapplicationDirectory=..", "-DsilentConfig=../silentInstall.ini", "com.meldevo.pcns.silentconfig.SilentConfig")
                .directory(g.toFile()).redirectErrorStream(true).redirectOutput(theDir.resolve("out.txt").toFile()).start();
            // the tool gives up the challenge as a connect failure instead of asking the card forever
            assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "SilentConfig still asks for the challenge");
            assertEquals(SilentConfig.EXIT_CANT_CONNECT, p.exitValue(), Files.readString(theDir.resolve("out.txt")));
            // No posts means the tool stopped before writing any configuration to the card.
            assertTrue(card.getPosts().isEmpty(), card.getPosts().toString());
        }
        finally
        {
            // After a timed-out wait this ends the child; on a process that already exited it does
            // nothing.
            if (p != null) p.destroyForcibly();
            card.stop();
        }
    }

    @Test
    void silentConfigReportsABadValueWithTheBundleMessage() throws Exception
    {
        group1(INI, new Hashtable<>());
        // 99 lies below the accepted card port range of 5000-32768, so the tool must exit with
        // EXIT_INVALID_PORT and print the bundle's message for PORT.
        Files.writeString(theDir.resolve("silentInstall.ini"), "REGISTER_WITH_NMC=YES\nMODE=single\nIP_1=10.0.0.1\nPORT=99\n");
        Object[] r = run("com.meldevo.pcns.silentconfig.SilentConfig", "-DsilentConfig=silentInstall.ini");
        assertEquals(SilentConfig.EXIT_INVALID_PORT, r[0]);
        assertTrue(((String) r[1]).contains("An invalid value was entered for PORT."), (String) r[1]);

        // Without any IP_1 the tool has no card address and must exit with
        // EXIT_INSUFFICIENT_NMC_ADDRESSES.
        Files.writeString(theDir.resolve("silentInstall.ini"), "REGISTER_WITH_NMC=YES\nMODE=single\n");
        r = run("com.meldevo.pcns.silentconfig.SilentConfig", "-DsilentConfig=silentInstall.ini");
        assertEquals(SilentConfig.EXIT_INSUFFICIENT_NMC_ADDRESSES, r[0]);
    }

    @Test
    void m11ConverterWritesTheOldSettingsIntoTheNewIniAndKeepsBackups() throws Exception
    {
        // Old values of different types: an Integer port, a Boolean protocol flag expected as
        // "protocol = http" when false, and an InetAddress expected as IP_1.
        Hashtable<String, Object> old = new Hashtable<>();
        old.put("Application.Application_Name", "UPS agent");
        old.put("WebServer.HTTPPortNumber", 4000);
        old.put("WebServer.WebProtocol", false);
        old.put("StdPowerSource.PowerSourceHostAddress", InetAddress.getByName("10.0.0.7"));
        Path g = group1(INI, null);
        Files.createDirectories(theDir.resolve("old"));
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(theDir.resolve("old/m11.cfg").toFile()))) { o.writeObject(old); }
        // A custom section in the old ini is expected to be carried into the new one unchanged.
        Files.writeString(theDir.resolve("old/pcnsconfig.ini"), "[Custom]\nkept = yes\n");

        Object[] r = run("com.meldevo.pcns.m11converter.M11Converter", "-Dm11Path=old/m11.cfg", "-DoldIniPath=old/pcnsconfig.ini");
        assertEquals(0, r[0], (String) r[1]);
        String ini = Files.readString(g.resolve("pcnsconfig.ini"));
        for (String line : new String[] {"httpPort = 4000", "protocol = http", "IP_1 = 10.0.0.7", "kept = yes"})
            assertTrue(ini.contains(line), line + " in\n" + ini);
        // Both backups must equal the files just written, so they hold the converted state.
        assertEquals(ini, Files.readString(g.resolve("pcnsconfig_backup.ini")));
        assertEquals(readM11(g.resolve("m11.cfg")), readM11(g.resolve("m11.bak")));

        // A path to an m11 file that does not exist must end the converter with exit code 30.
        assertEquals(30, run("com.meldevo.pcns.m11converter.M11Converter", "-Dm11Path=none.cfg")[0]);
    }

    @Test
    void upgradeIniConverterMigratesTheIniAndM11AndKeepsABackup() throws Exception
    {
        Hashtable<String, Object> m11 = new Hashtable<>();
        // A Validation key already present must survive the upgrade unchanged.
        m11.put("StdPowerSourceShared.Validation", "plain base key");
        Path g = group1(INI, m11);
        Object[] r = run("com.meldevo.pcns.configservice.UpgradeIniConverter");
        assertEquals(0, r[0], (String) r[1]);
        String ini = Files.readString(g.resolve("pcnsconfig.ini"));
        assertTrue(ini.contains("ConfigComplete = false"), ini);
        assertTrue(ini.contains("CEIPEnabled = true"), ini);
        // The upgrade resets ConfigComplete, turns CEIPEnabled on and drops ssl_protocol, and the
        // backup must equal the result.
        assertFalse(ini.contains("ssl_protocol"), ini);
        assertEquals(ini, Files.readString(g.resolve("pcnsconfig_backup.ini")));
        assertEquals("plain base key", readM11(g.resolve("m11.cfg")).get("StdPowerSourceShared.Validation"));
    }

    @Test
    void upgradeIniConverterWithAnM11WithoutBaseKeysStoresANewOne() throws Exception
    {
        Path g = group1(INI, new Hashtable<>());
        Object[] r = run("com.meldevo.pcns.configservice.UpgradeIniConverter");
        assertEquals(0, r[0], (String) r[1]);
        // An m11 with no Validation entry gets a new non-blank one.
        assertFalse(((String) readM11(g.resolve("m11.cfg")).get("StdPowerSourceShared.Validation")).isBlank());
    }

    @Test
    void upgradeIniConverterWithoutM11StillConvertsTheIni() throws Exception
    {
        Path g = group1(INI, null);
        Object[] r = run("com.meldevo.pcns.configservice.UpgradeIniConverter");
        assertEquals(0, r[0], (String) r[1]);
        assertTrue(Files.readString(g.resolve("pcnsconfig.ini")).contains("ConfigComplete = false"));
        // With no m11.cfg the ini is still converted and no m11.cfg is created.
        assertFalse(Files.exists(g.resolve("m11.cfg")));
    }
}
