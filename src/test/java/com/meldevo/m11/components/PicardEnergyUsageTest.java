/*
 * Runs the energy usage components in three ways: on a running agent host, as standalone reporting
 * objects, and through the purge tool. The first test copies configuration into the working
 * directory and writes one month's load log there. It then starts the application on a daemon
 * thread and waits until the probe component exists and startup is complete. Only after that does
 * it fetch the reporting data model, set a cost history and a one-day period, and check the energy
 * and the cost. The second test builds two reporting objects over an in-memory storage proxy and
 * checks that their checker threads end after stop. The third fills a directory with sparse
 * monthly logs and runs the purge tool on it.
 */
package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.EnergyUsageResult;
import com.meldevo.datamodel.IEnergyUsageReporting;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.EnergyUsage.EnergyUsage;
import com.meldevo.m11.components.EnergyUsage.EnergyUsageReporting;
import com.meldevo.m11.components.EnergyUsage.PurgeLogFiles;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/**
 * EnergyUsage on the agent host, on a month's log of the UPS load: the energy used over a day is the
 * load of its 5 minute records (the calculated load where no real load was logged), the records of
 * other days are left out, and the cost follows the cost history. The purge tool deletes the oldest
 * monthly logs until the rest stay under 50 MB.
 */
class PicardEnergyUsageTest
{
    /**
     * Each log record's first field is the number of seconds since this instant. It is built in
     * the default time zone, like the record times below, so the offset between the two does not
     * depend on the zone.
     */
    static final long kYear2010 = new GregorianCalendar(2010, 0, 1, 0, 0, 0).getTimeInMillis();

    @Test
    void computesEnergyOfTheLoggedLoadOverAPeriod() throws Exception
    {
        // When the basedir property is unset, the path falls back to the working directory;
        // run-picard holds the files the host reads at start.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        for (String file : new String[] {"m11.cfg", "PCBE-EnergyUsageCountries.properties", "PCBE-EnergyUsageCostCO2.properties"})
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        // Removing any stored cost history means the history set below is the only one in effect,
        // which the equality check after setCostHistoryEntries relies on.
        Files.deleteIfExists(Paths.get("PCBE-EnergyUsageCostHistory.txt"));
        Path logs = Files.createDirectories(Paths.get("energylog"));
        // An interval of 300 seconds matches the 300000 ms step between the records written below.
        StringBuilder log = new StringBuilder("# $month=2025-03\n# $interval=300\n#\n");
        // GregorianCalendar counts months from 0, so index 2 is the month named in the log header.
        long start = new GregorianCalendar(2025, 2, 10).getTimeInMillis();
        // 288 records of 300 s each cover exactly 24 hours.
        for (int i = 0; i < 288; i++)   // one day: 1200 W logged, or 600 W calculated where the real load is missing
            log.append((start + i * 300000L - kYear2010) / 1000).append(i % 2 == 0 ? ";1200.0;80.0;1100.0\n" : ";null;40.0;600.0\n");
        // This record sits at the end instant passed to calculateEnergyUsage, so if it were
        // counted, its 5000 W would push the result above 21.6 kWh.
        log.append((start + 288 * 300000L - kYear2010) / 1000).append(";5000.0;100.0;5000.0\n");   // the next day
        Files.writeString(logs.resolve("2025-03.log"), log);
        // comps.m11 names the components the host loads: the energy usage component and the probe
        // the test waits on.
        Files.writeString(Paths.get("comps.m11"), EnergyUsage.class.getName() + "\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        // Running main on its own daemon thread means a main that does not return cannot hold up
        // the test or keep the JVM from exiting.
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && PicardApplication.isStartupComplete()));
        IEnergyUsageReporting reporting = DataModelRegistry.getDataModel(IEnergyUsageReporting.class);

        TreeMap<Date, Double> costs = new TreeMap<>();
        // The single price of 0.5 starts before the reported day, so the whole day is priced at
        // it.
        costs.put(new GregorianCalendar(2025, 0, 1).getTime(), 0.5);
        reporting.setCostHistoryEntries(costs);
        assertEquals(costs, reporting.getCostHistoryEntries());
        reporting.setReportingPeriod(new Date(start), new Date(start));
        EnergyUsageResult result = reporting.calculateEnergyUsage(new Date(start + 288 * 300000L));   // up to the next day's first record
        // Each record covers 5 minutes, which is 1/12 hour. 144 × 1200 W + 144 × 600 W = 259200,
        // divided by 12 gives 21600 Wh, and dividing by 1000 gives 21.6 kWh.
        assertEquals(144 * (1200 + 600) / 12000.0, result.getConsumedKWh(), 1e-9);   // 21.6 kWh
        // 21.6 kWh at 0.5 per kWh gives 10.8.
        assertEquals(21.6 * 0.5, result.getCostIncurred(), 1e-9);
        HostProbe.theInstance.stopHost();
    }

    @Test
    void stoppingTheReportingEndsItsWebServiceChecker() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        for (String file : new String[] {"PCBE-EnergyUsageCountries.properties", "PCBE-EnergyUsageCostCO2.properties"})
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        // The map must be mutable because the storage proxy stores every writeData call in it. The
        // URL points at port 1 on loopback, where the checker is expected to find no service.
        Map<String, Object> settings = new HashMap<>(Map.of("EnergyUsage.WebServiceURL", "http://127.0.0.1:1/?Country="));
        IPermanentStorage storage = (IPermanentStorage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IPermanentStorage.class},
            (proxy, method, args) -> {
                // Keys are built as the component id, a dot and the entry name; methods called
                // with no arguments get a null key.
                String key = args == null ? null : ((ComponentID) args[0]).getID() + "." + args[1];
                if (method.getName().equals("writeData")) settings.put(key, args[2]);
                // Reading an absent key throws StorageEntryException, and every method other than
                // readData returns null.
                if (method.getName().equals("readData") && !settings.containsKey(key)) throw new StorageEntryException();
                return method.getName().equals("readData") ? settings.get(key) : null;
            });
        // Threads that exist before the two objects are built are remembered, so only the checkers
        // those objects started are joined and checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // the first start finds the service down and waits to retry; the second, just after, waits its month
        EnergyUsageReporting first = new EnergyUsageReporting(new ComponentID("EnergyUsage"), storage, null);
        EnergyUsageReporting second = new EnergyUsageReporting(new ComponentID("EnergyUsage"), storage, null);
        // The pause gives both checkers time to start and reach their waits before stop is called.
        Thread.sleep(500);
        first.stop();
        second.stop();
        for (Thread checker : Thread.getAllStackTraces().keySet())
            if (!before.contains(checker) && checker.getName().endsWith("APCEnergyUsageWebServiceChecker")) {
                checker.join(5000);
                assertFalse(checker.isAlive(), checker.getName() + " still runs after stop");
            }
    }

    @Test
    void purgeDeletesTheOldestMonthsUntilTheLogsFitTheirLimit() throws Exception
    {
        Path logs = Files.createDirectories(Paths.get("purge-logs"));
        for (int month = 1; month <= 6; month++)   // 60 MB, the files sparse
            try (RandomAccessFile file = new RandomAccessFile(logs.resolve("2025-0" + month + ".log").toFile(), "rw")) { file.setLength(10L << 20); }
        Files.writeString(logs.resolve("notes.txt"), "kept");

        // After this call, only the oldest month is expected to be gone, leaving five 10 MiB
        // files.
        PurgeLogFiles.main(new String[] {logs.toString()});
        assertFalse(Files.exists(logs.resolve("2025-01.log")));
        for (int month = 2; month <= 6; month++)
            assertTrue(Files.exists(logs.resolve("2025-0" + month + ".log")), "month " + month);
        assertTrue(Files.exists(logs.resolve("notes.txt")));
    }
}
