package com.meldevo.util.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The tool as the README runs it, on a folder whose m11.cfg holds a shutdown schedule: each entry becomes
 * a line of old_shutdown_schedule.txt, its duration lengthened by the OS shutdown's delay and run time.
 */
class ExportShutdownScheduleTest
{
    @Test
    void writesEachScheduleEntryToTheTextFile() throws Exception
    {
        // The folder is relative and reused, so the old files are deleted and the result comes
        // from this run only.
        Path dir = Files.createDirectories(Paths.get("export-schedule"));
        Files.deleteIfExists(dir.resolve("m11.cfg"));
        Files.deleteIfExists(dir.resolve("old_shutdown_schedule.txt"));
        HashPermanentStorage cfg = new HashPermanentStorage(dir.resolve("m11.cfg").toString(), dir.resolve("m11.bak").toString());
        ScheduleShutdown schedule = new ScheduleShutdown();
        // GregorianCalendar months count from 0, so 11 is December, which shows as "/12/" in the
        // file.
        schedule.addEntry(true, ScheduleShutdown.kWeekly, new GregorianCalendar(2026, 11, 19, 22, 30).getTime(), 90, "Weekend", new ArrayList<>(Arrays.asList(1, 2)));
        schedule.addEntry(true, ScheduleShutdown.kDaily, new GregorianCalendar(2026, 11, 13, 1, 0).getTime(), 30, "", null);
        cfg.writeData(new ComponentID("ShutdownBehavior"), "ScheduleShutdown", schedule);
        // Run time 240 plus delay 120 is 360, which adds 6 to each duration: 90 → 96 and 30 → 36.
        cfg.writeData(new ComponentID("OSShutdownerlet"), "TotalExecutionTime", 240);
        cfg.writeData(new ComponentID("OSShutdownerlet"), "ExecutionDelay", 120);

        ExportShutdownSchedule.main(new String[] {dir.toString()});

        List<String> lines = Files.readAllLines(dir.resolve("old_shutdown_schedule.txt"));
        // One header line, then a second line, then one line per entry.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("Periodicity"));
        assertEquals(List.of("Weekly", "2026/12/19 22:30", "96", "Weekend", "[1, 2]"), cells(lines.get(2)));
        // An empty name is written as "None" and a null list as "[All]".
        assertEquals(List.of("Daily", "2026/12/13 01:00", "36", "None", "[All]"), cells(lines.get(3)));
    }

    static List<String> cells(String aLine)
    {
        // Cells are split on tabs and trimmed, so column padding does not matter.
        return Arrays.stream(aLine.split("\t")).map(String::trim).toList();
    }
}
