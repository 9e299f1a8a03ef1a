/*
 * Runs bin/server_stats against server_2 to check its catalogue (-list, -info) and its monitoring
 * jobs. Counters grow at fixed rates, so each sample's values are exact. The run helper puts
 * "server_stats server_2" before the arguments. ss runs with the shared environment, and count
 * matches each anchored regex against whole lines of the output. Most monitor runs pass
 * "-terminationsummary no", so only sample rows are printed. Tests that need other settings change
 * the environment passed to run or call Cli.run directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * server_stats' catalogue and monitoring jobs, run through bin/server_stats against the data mover
 * stand-in. Its counters grow at fixed rates: net.basic.inBytes 1024000 B/s (1000 KiB/s),
 * outBytes 500 KiB/s, store.readBytes 2000 KiB/s, writeBytes 1000 KiB/s; net.device rows cge0,
 * cge1, fxg0 receive 100, 200, 300 packets/s.
 */
public class ServerStatsMonitorTest {

    /**
     * One basic-std sample: a timestamp, any CPU value, then 1000, 500, 2000 and 1000 KiB/s for
     * net in and out and disk read and write.
     */
    static final String BASIC_ROW = "\\d\\d:\\d\\d:\\d\\d +\\d+ +1000 +500 +2000 +1000";

    static Cli run(Map<String, String> env, String... args) throws Exception {
        // The server name always follows the script name, and the test's own arguments are added
        // after it.
        List<String> cmd = new ArrayList<String>(Arrays.asList("server_stats", "server_2"));
        cmd.addAll(Arrays.asList(args));
        return Cli.run(env, null, cmd.toArray(new String[0]));
    }

    static Cli ss(String... args) throws Exception {
        return run(StandIns.env(StandIns.shared()), args);
    }

    static int count(String regex, String text) {
        // With (?m), ^ and $ match at every line, and "." does not cross a newline. So a regex
        // matches within one line unless it contains "\n", as the Close check below does.
        Matcher m = Pattern.compile("(?m)^" + regex + "$").matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    @Test
    public void listShowsGroupsAndStatistics() throws Exception {
        Cli r = ss("-list");
        // The list gives each entry's kind: groups as System, tables as Set and single rows as
        // Element.
        assertEquals(1, count("System +basic-std", r.out));
        assertEquals(1, count("Set +net.device", r.out));
        assertEquals(1, count("Element +store.diskVolume.d7", r.out));
        assertEquals(0, r.code);
    }

    @Test
    public void infoDescribesStatisticsAndGroups() throws Exception {
        Cli r = ss("-info", "kernel.cpu.utilization.cpuUtil,basic-std");
        assertTrue(r.out, r.out.contains("name            = kernel.cpu.utilization.cpuUtil\n"
                + "description     = CPU utilization in percent\ntype            = Fact\n"));
        assertTrue(r.out, r.out.contains("name\t\t= basic-std\n"));
        // -info -all must describe all nine system groups.
        assertEquals(9, count("name\t\t= .*-std", ss("-info", "-all").out));
        r = ss("-info", "store.diskVolume.d7,nfs.basic.avgOps,nfs.client");
        // A set element lists the statistics it is made of.
        assertTrue(r.out, r.out.contains("member_stats    = store.diskVolume.d7.currentQueueDepth,store.diskVolume.d7.reads,"));
        assertTrue(r.out, r.out.contains(" write and getattr operations\ntype            = Computed Counter - Average\n"));
        // A table lists its rows, here the two client addresses.
        assertTrue(r.out, r.out.contains("member_elements = nfs.client.127.0.0.11,nfs.client.127.0.0.12\n"));
        r = ss("-info", "no.such.stat");
        assertTrue(r.err, r.err.contains("): Unknown statistic: no.such.stat."));
        // An unknown statistic is refused with exit code 2.
        assertEquals(2, r.code);
    }

    @Test
    public void monitorExpandsGroupIntoRates() throws Exception {
        Cli r = ss("-monitor", "basic-std", "-count", "3", "-interval", "1", "-terminationsummary", "no");
        // One row per sample: three samples give three rows.
        assertEquals(r.out, 3, count(BASIC_ROW, r.out));
        r = ss("-monitor", "caches-std,net.basic.inBytes", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // The group's three columns come first and inBytes is added last at 1000 KiB/s.
        assertEquals(r.out, 1, count("\\d\\d:\\d\\d:\\d\\d( +\\d+){3} +1000", r.out));
    }

    @Test
    public void tablesSortOrderAndLimitRows() throws Exception {
        Cli r = ss("-monitor", "netDevices-std", "-sort", "pktsIn", "-order", "desc", "-lines", "2",
                "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Sorted by pktsIn in descending order and limited to two rows: fxg0 (300) comes first on
        // the timestamped line, then cge1 (200) on a line that begins with blanks, and cge0 is cut
        // off.
        assertTrue(r.out, r.out.matches("(?s).*\n\\S+ +fxg0 +300 .*\n +cge1 +200 [^\n]*\n"));
        r = ss("-monitor", "diskVolumes-std", "-sort", "reads", "-order", "asc", "-lines", "1", "-count", "1",
                "-interval", "1", "-terminationsummary", "no");
        // In ascending order by reads with one row, d7 comes first, with 100 reads/s.
        assertEquals(r.out, 1, count("\\S+ +d7 +\\d+ +100 +400 .*", r.out));
        r = ss("-monitor", "metaVolumes-std", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // The metaVolumes row shows both the file system and volume names.
        assertEquals(r.out, 1, count(" +fs02 +v202 +160 +640 .*", r.out));
        r = ss("-monitor", "cifsOps-std", "-sort", "calls", "-lines", "2", "-count", "1", "-interval", "1",
                "-terminationsummary", "no");
        // Sorting by calls puts Write (120) first, then WriteX (90).
        assertTrue(r.out, r.out.matches("(?s).*\n\\S+ +Write +120 .*\n +WriteX +90 [^\n]*\n"));
        r = ss("-monitor", "cifsOps-std", "-sort", "op", "-count", "1", "-interval", "1");
        assertEquals(r.out, 4, count("\\S+ +Close +30 .*\n +Close +40 .*", r.out)); // the sample, min, avg, max
        r = ss("-monitor", "nfsOps-std", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Three NFS versions times four operations give 12 rows.
        assertEquals(r.out, 12, count(".* v[234](Getattr|Lookup|Read|Write) .*", r.out));
        // the op % column is left out of the merged table, and the columns after it keep their values
        assertEquals(r.out, 1, count(".* v3Getattr +30 +3 +15\\d +3 +27\\d", r.out));
        r = ss("-monitor", "nfs.v3.op", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Monitored on its own, the table differs from the merged row only in its fourth number,
        // which is 10 here instead of 3.
        assertEquals(r.out, 1, count(".* v3Getattr +30 +3 +15\\d +10 +27\\d", r.out));
    }

    @Test
    public void csvAndTitleRepetition() throws Exception {
        Cli r = ss("-monitor", "basic-std", "-format", "csv", "-count", "1", "-interval", "1",
                "-terminationsummary", "no");
        // The CSV title line quotes every field and gives each column its unit.
        assertEquals("\"Timestamp\",\"CPU Util %\",\"Net In KiB/s\",\"Net Out KiB/s\",\"Dsk Read KiB/s\",\"Dsk Write KiB/s\"",
                r.out.split("\n")[0]);
        assertTrue(r.out, r.out.split("\n")[1].matches("\"[0-9/: ]+\",\"\\d+\",\"1000\",\"500\",\"2000\",\"1000\""));
        r = ss("-monitor", "basic-std", "-titles", "never", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // With -titles never, the whole output is the single data row.
        assertTrue(r.out, r.out.matches(BASIC_ROW + "\n"));
        r = ss("-monitor", "basic-std", "-titles", "2", "-count", "3", "-interval", "1", "-terminationsummary", "no");
        // Titles repeated every two samples give two title lines over three samples.
        assertEquals(r.out, 2, count("Timestamp .*", r.out));
    }

    @Test
    public void typesGiveRateDiffAndAccumulation() throws Exception {
        Cli r = ss("-monitor", "net.basic.inBytes", "-type", "diff", "-count", "1", "-interval", "2", "-terminationsummary", "no");
        // A diff over a 2 second interval is shown in KiB under a "diff" title: 1000 KiB/s × 2 s =
        // 2000.
        assertTrue(r.out, r.out.matches("(?s).* KiB +\n +diff +\n.* 2000\n"));
        r = ss("-monitor", "net.basic.inBytes", "-type", "accu", "-count", "2", "-interval", "1", "-terminationsummary", "no");
        // accu adds the samples together: 1000 after the first second and 2000 after the second.
        assertTrue(r.out, r.out.matches("(?s).* 1000\n.* 2000\n"));
        r = ss("-monitor", "net.basic.inBytes", "-type", "rate", "-count", "1", "-interval", "2", "-terminationsummary", "no");
        // A rate stays at 1000 KiB/s whatever the interval.
        assertTrue(r.out, r.out.contains("KiB/s") && r.out.matches("(?s).* 1000\n"));
        // a 16-bit counter wraps about every two seconds; its total keeps growing past the wrap
        r = ss("-monitor", "kernel.interrupts", "-type", "accu", "-count", "5", "-interval", "1", "-terminationsummary", "no");
        // The counter grows by 30000 a second, so 90000 and more are already past the 16-bit limit
        // of 65535, yet the totals keep adding 30000 each sample.
        assertTrue(r.out, r.out.matches("(?s).* 30000\n.* 60000\n.* 90000\n.* 120000\n.* 150000\n"));
        // an error counter is a diff in its own ten-wide column
        r = ss("-monitor", "net.device.cge0.errorsInput", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Eleven spaces before the 10 pad it to the width of its column.
        assertTrue(r.out, r.out.matches("(?s).*\n +diff +\n.*\\d {11}10\n"));
    }

    @Test
    public void terminationSummaryChoices() throws Exception {
        Cli only = ss("-monitor", "basic-std", "-count", "2", "-interval", "1", "-terminationsummary", "only");
        assertEquals(only.out, 0, count(BASIC_ROW, only.out));
        // With "only", the sample rows are left out and just the summary rows are printed, so the
        // Average row has the rates.
        assertEquals(only.out, 1, count("Average +\\d+ +1000 +500 +2000 +1000", only.out));
        Cli yes = ss("-monitor", "basic-std", "-count", "2", "-interval", "1", "-terminationsummary", "yes");
        assertEquals(yes.out, 2, count(BASIC_ROW, yes.out));
        // With "yes", the two sample rows are printed and then the summary, including Maximum.
        assertEquals(yes.out, 1, count("Maximum +\\d+ +1000 +500 +2000 +1000", yes.out));
    }

    @Test
    public void fileOutputAppendsOrOverwrites() throws Exception {
        // A new temporary directory, so the first run always starts with no file.
        File dir = Files.createTempDirectory("out").toFile();
        String text = new File(dir, "basic.txt").getPath(), csv = new File(dir, "basic.csv").getPath();
        for (int i = 0; i < 2; i++) {
            Cli r = ss("-monitor", "basic-std", "-count", "1", "-interval", "1", "-file", text);
            // With -file, standard output only reports that the run is done, and the rows go to
            // the file.
            assertEquals("server_2 : done\n", r.out);
            ss("-monitor", "basic-std", "-format", "csv", "-count", "1", "-interval", "1", "-file", csv);
        }
        // Running twice without -overwrite appends, so the text file holds two rows.
        assertEquals(2, count(BASIC_ROW, new String(Files.readAllBytes(new File(text).toPath()))));
        // Each appended CSV run writes its own title line.
        assertEquals(2, count("\"Timestamp\",.*", new String(Files.readAllBytes(new File(csv).toPath()))));
        ss("-monitor", "basic-std", "-count", "1", "-interval", "1", "-file", text, "-overwrite");
        // -overwrite replaces the file, leaving one row.
        assertEquals(1, count(BASIC_ROW, new String(Files.readAllBytes(new File(text).toPath()))));
    }

    @Test
    public void noresolveKeepsVolumeIds() throws Exception {
        Cli r = ss("-monitor", "diskVolumes-std", "-noresolve", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Without resolving, volumes are shown by id, here 102 with 200 reads/s.
        assertEquals(r.out, 1, count(" +id=102 +\\d+ +200 +800 .*", r.out));
    }

    @Test
    public void directPrintsTheRawReply() throws Exception {
        Cli r = ss("-DIRECT", "list=3", "net.device");
        // The reply for "list=3 net.device" is printed as received: each entry's name and title,
        // with the nested ones indented.
        assertTrue(r.out, r.out.startsWith("device - Device\n    pktsIn - Pkts In\n"));
    }

    @Test
    public void visibilityChoosesStatistics() throws Exception {
        // By default kernel.memory.freeBytes is hidden from the list.
        assertFalse(ss("-list").out.contains("kernel.memory.freeBytes"));
        assertTrue(ss("-list", "-vis", "eng").out.contains("Fact              kernel.memory.freeBytes"));
        Cli r = run(StandIns.env(StandIns.shared(), "VIS", "support"), "-list");
        // "support" visibility shows cpuIdle but still hides freeBytes.
        assertTrue(r.out.contains("kernel.cpu.utilization.cpuIdle") && !r.out.contains("kernel.memory.freeBytes"));
        r = ss("-monitor", "kernel.memory.freeBytes", "-vis", "eng", "-type", "raw", "-count", "1", "-interval", "1",
                "-terminationsummary", "no");
        // Once shown with -vis eng, the raw value prints as the whole byte count under the title
        // "Free Bytes".
        assertTrue(r.out, r.out.contains("Free Bytes") && r.out.matches("(?s).* 52428800\\d\n"));
    }

    @Test
    public void olderFormsAndShortOptions() throws Exception {
        // The older -table form and the short options -c, -i and -te must still work; "net" gives
        // one row per device.
        Cli r = ss("-table", "net", "-c", "1", "-i", "1", "-te", "no");
        assertEquals(r.out, 3, count(".* (cge0|cge1|fxg0) .*", r.out));
        // The older -summary form with "basic" gives the same row as basic-std.
        r = ss("-summary", "basic", "-c", "1", "-i", "1", "-te", "no");
        assertEquals(r.out, 1, count(BASIC_ROW, r.out));
    }

    @Test
    public void slimModeNeedsNoNasDb() throws Exception {
        // Called only for what it does; the value it returns is not used here.
        StandIns.shared();
        // The null value removes NAS_DB from the environment, and the server is given as
        // localhost.
        Cli r = Cli.run(StandIns.env(new File(""), "NAS_DB", null), null, "server_stats", "localhost", "-SLIM",
                "-monitor", "kernel.cpu.utilization.cpuUtil,net.device", "-count", "2", "-interval", "1");
        // The CPU value and the first device row share one line, with two spaces before cge0.
        assertEquals(r.out, 2, count("\\d\\d:\\d\\d:\\d\\d +\\d+  cge0 +100 .*", r.out));
        assertEquals(0, r.code);
    }

    @Test
    public void traceOptionsPrintTraces() throws Exception {
        Cli r = ss("-monitor", "net.basic.inBytes", "-count", "1", "-interval", "1", "-MEMTRACE", "-TIMINGTRACE",
                "-DEBUG", "DMStatCollector");
        // Memory, timing and DMStatCollector traces go to standard error.
        assertTrue(r.err, r.err.contains("Memory Used:") && r.err.contains("readLine() took:")
                && r.err.contains("Connect succeeded to: server_2"));
        // The trace options leave standard output with the normal row.
        assertEquals(1, count("\\d\\d:\\d\\d:\\d\\d +1000", r.out));
    }

    @Test
    public void badValuesAndUnknownStatisticsAreRefused() throws Exception {
        Cli r = ss("-monitor", "basic-std", "-count", "x");
        // A bad option value is reported together with the usage text, and the exit code is 2.
        assertTrue(r.err, r.err.contains("): Invalid argument for the option -count.") && r.err.contains("USAGE:"));
        assertEquals(2, r.code);
        r = ss("-DIRECT");
        assertTrue(r.err, r.err.contains("): The option -DIRECT is missing its argument."));
        r = ss("-monitor", "no.such.stat", "-count", "1");
        assertTrue(r.err, r.err.contains("): Unknown statistic: no.such.stat."));
        assertEquals(2, r.code);
        // nas_server lists slot 3 with its fields blank
        r = Cli.run(StandIns.env(StandIns.shared()), null, "server_stats", "server_3", "-list");
        // The server_3 slot is reported as not online instead of being contacted.
        assertTrue(r.err, r.err.contains("): The Data Mover server_3 is not online."));
    }
}
