package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.DataLogger.DataLogger;
import com.meldevo.m11.ds.services.dataLoggingGroup.Count;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetRange;
import com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.dataLoggingGroup.LogFileLocation;
import com.meldevo.m11.ds.services.dataLoggingGroup.RegisterDataObjectToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncateFileByDate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The agent host started on a copy of run-picard with the DataLogger listed in comps.m11 and a UPS value
 * on the bus: the logger samples it at its rate into its log file, the log reads back, a truncation
 * by date drops the records before it, a range of records reads back by index (the console's form), and with
 * truncation on the file keeps only the records of its truncation period.
 */
class PicardLogsDataLoggerTest
{
    static final ObjectId kVoltage = new ObjectId("9.9.9.1");

    /** The UPS value on the bus; it serves no formatter, so the logger writes the value as it is. */
    public static class UpsValues extends BusValues
    {
        /**
         * Type 3 gets a result with a null value; every other type falls back to the plain get.
         */
        public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException
        {
            if (aType != 3) return get(anOid);
            GetResult result = new GetResult();
            result.setValue(null);
            return result;
        }
    }

    @Test
    void logsUpsValueAtItsRateReadsBackAndTruncates() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // The host starts on the config of run-picard, copied into the working directory.
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        Path log = Paths.get("datalog-test.txt");
        Files.deleteIfExists(log);
        // The value is set before the host starts, so the first samples read 230.
        BusValues.theValues.put(kVoltage, 230);
        Files.writeString(Paths.get("comps.m11"), DataLogger.class.getName() + "\n" + UpsValues.class.getName() + "\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
        IDataSource bus = HostProbe.theInstance.theDataSource;

        // The file and the column are set before logging is enabled, so the header written names
        // this column.
        assertTrue(bus.set(LogFileLocation.kOid, log.toString()).wasSuccessful());
        assertTrue(bus.set(RegisterDataObjectToLog.kOid, new DataLogColumn(kVoltage, "Input Voltage")).wasSuccessful());
        assertTrue(bus.set(SampleRate.kOid, 300).wasSuccessful());
        assertTrue(bus.set(EnableLogging.kOid, Boolean.TRUE).wasSuccessful());
        // Header plus at least three records.
        assertTrue(HostProbe.waitFor(() -> lines(log) >= 4));
        List<String> text = Files.readAllLines(log);
        assertEquals("Date and Time\tInput Voltage", text.get(0));
        assertTrue(text.get(1).endsWith("\t230"), text.get(1));

        // the records written from the next second on carry the new value, given before it
        BusValues.theValues.put(kVoltage, 240);
        // The next whole second, e.g. now = 12.345 s gives cut = 13.000 s. The sleep ends 50 ms
        // past it, so the records counted next are sampled after both the new value and the cut.
        Date cut = new Date((System.currentTimeMillis() / 1000 + 1) * 1000);
        Thread.sleep(cut.getTime() - System.currentTimeMillis() + 50);
        int before = lines(log);
        // Three records after the cut guarantee that truncation leaves some behind.
        assertTrue(HostProbe.waitFor(() -> lines(log) >= before + 3));

        // After truncating by date, only records at or after cut remain, and every one was sampled
        // with 240.
        assertTrue(bus.set(TruncateFileByDate.kOid, cut).wasSuccessful());
        ILogAccessor accessor = (ILogAccessor) bus.get(GetLoggedData.kOid).getValue();
        Vector records = accessor.getAll();
        assertFalse(records.isEmpty());
        for (Object each : records)
        {
            DataLogRecord record = (DataLogRecord) each;
            assertFalse(record.getDate().before(cut), "older record kept");
            assertEquals("240", record.getValueByCol(0));
        }

        int count = (Integer) bus.get(Count.kOid).getValue();
        assertTrue(count >= 3, "count " + count);
        // in either order from the start up to the end index, the end itself left out
        Vector last = (Vector) bus.get(GetRange.kOid, (count - 2) + "," + count).getValue();
        // For count 5, "3,5" gives the records at indexes 3 and 4: two records, oldest first.
        assertEquals(2, last.size());
        assertFalse(((DataLogRecord) last.get(0)).getDate().after(((DataLogRecord) last.get(1)).getDate()));
        assertEquals("240", ((DataLogRecord) last.get(1)).getValueByCol(0));
        // DESC returns the same two records, newest first.
        Vector newestFirst = (Vector) bus.get(GetRange.kOid, (count - 2) + "," + count + ",DESC").getValue();
        assertEquals(2, newestFirst.size());
        assertEquals(((DataLogRecord) last.get(1)).formatLine(), ((DataLogRecord) newestFirst.get(0)).formatLine());
        assertEquals(((DataLogRecord) last.get(0)).formatLine(), ((DataLogRecord) newestFirst.get(1)).formatLine());
        // A non-numeric range fails only when the value is read, as a CommunicationException.
        GetResult wrong = bus.get(GetRange.kOid, "first,last");
        assertThrows(CommunicationException.class, wrong::getValue);

        // with truncation on, each sample drops the records older than the truncation period (1 s)
        assertTrue(HostProbe.waitFor(() -> lines(log) > 8));
        // The period is set before truncation is turned on, so the first truncating sample already
        // uses 1 s.
        assertTrue(bus.set(TruncationPeriod.kOid, 1).wasSuccessful());
        assertTrue(bus.set(EnableTruncation.kOid, Boolean.TRUE).wasSuccessful());
        // The file shrinks from more than 8 lines to at most 6, yet keeps its header and at least
        // one record.
        assertTrue(HostProbe.waitFor(() -> lines(log) >= 2 && lines(log) <= 6), "lines " + lines(log));
        HostProbe.theInstance.stopHost();
    }

    @Test
    void servesItsSettingsAgainAfterAStopAndStart() throws Exception
    {
        DataLogger logger = new DataLogger();
        // The logger is used on its own here, with no host around it.
        logger.init(null);
        logger.start();
        logger.stop();
        // After the stop, a second start must still serve set and get of the sample rate.
        logger.start();
        assertTrue(logger.set(SampleRate.kOid, 300).wasSuccessful());
        assertEquals(300, logger.get(SampleRate.kOid).getValue());
        logger.stop();
    }

    static int lines(Path aLog)
    {
        // A missing or unreadable file counts as 0 lines, so the waits simply try again.
        try { return Files.exists(aLog) ? Files.readAllLines(aLog).size() : 0; }
        catch (Exception e) { return 0; }
    }
}
