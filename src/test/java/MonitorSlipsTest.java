/*
 * Checks server_stats monitor output for cases that once came out wrong or never ended: computed
 * columns, CSV column titles, error counters, rounded averages and merged tables. Every run goes
 * through ServerStatsMonitorTest's helpers, so it targets server_2 with the shared environment and
 * is matched line by line with anchored regexes. Each test starts its own processes and keeps no
 * state between runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Monitor output that came out wrong, or never ended, run through bin/server_stats. */
public class MonitorSlipsTest {

    /**
     * Prepends "server_stats server_2" to the arguments and runs the script against the shared
     * environment, so these cases see the same counters as ServerStatsMonitorTest.
     */
    static Cli ss(String... args) throws Exception {
        return ServerStatsMonitorTest.ss(args);
    }

    /**
     * Counts whole lines matching the regex, because the pattern is anchored with ^ and $ in
     * multiline mode.
     */
    static int count(String regex, String text) {
        return ServerStatsMonitorTest.count(regex, text);
    }

    @Test
    public void computedColumnOfATableIsARateWithItsFactor() throws Exception {
        // readSizeAvg = readBytes/s / reads/s = 409600 / 100 = 4096 bytes = 4 KiB, as on its own
        Cli r = ss("-monitor", "diskVolumes-std", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // The row for volume d7 must hold the computed 4 in the column after 100 and 400. A second
        // block of 50, 400 and 8 follows, which is the same calculation on that block's own
        // counters.
        assertEquals(r.out, 1, count("\\S+ +d7 +\\d+ +100 +400 +4 +50 +400 +8 +\\d+", r.out));
        r = ss("-monitor", "cifs.global.basic.readAvgSize", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Monitored on its own, the computed statistic must give the same 4 as the table column.
        assertEquals(r.out, 1, count("\\S+ +4", r.out));
    }

    @Test
    public void tableRowsKeepTheirTitles() throws Exception {
        String header = ss("-monitor", "net.device", "-format", "csv", "-type", "diff", "-count", "1", "-interval", "1",
                "-terminationsummary", "no").out.split("\n")[0];
        // In CSV each title joins the row name "cge0" with the column title, and the type "diff"
        // is appended once.
        assertTrue(header, header.contains("\"Device cge0 Pkts In diff\",\"Device cge0 Errs In diff\""));
        // A doubled suffix would mean the type was appended both to the column and again to the
        // row title.
        assertFalse(header, header.contains("diff diff"));
        header = ss("-monitor", "net.device", "-format", "csv", "-type", "raw", "-count", "1", "-interval", "1",
                "-terminationsummary", "no").out.split("\n")[0];
        // With -type raw the titles carry no type suffix.
        assertTrue(header, header.contains("\"Device fxg0 In Bytes\""));
    }

    @Test
    public void errorCounterShowsTheDifferenceByDefault() throws Exception {
        // cge0 counts 10 input errors a second: 20 over a 2 second interval
        Cli r = ss("-monitor", "net.device", "-count", "1", "-interval", "2", "-terminationsummary", "no");
        // With no -type given, the packet columns stay at their per-second values (100, 50) while
        // the error column shows the change over the interval: 10 errors/s × 2 s = 20.
        assertEquals(r.out, 1, count("\\S+ +cge0 +100 +20 +100 +50 +10 +50", r.out));
        r = ss("-monitor", "net.device.cge1.errorsInput", "-count", "1", "-interval", "2", "-terminationsummary", "no");
        // Monitored alone, cge1's error counter is also shown as the change over the 2 second
        // interval.
        assertEquals(r.out, 1, count("\\S+ +40", r.out));
    }

    @Test
    public void averageThatDoesNotEndIsRounded() throws Exception {
        // (200 + 100 + 50) / 3 operations a second
        Cli r = ss("-monitor", "nfs.basic.avgOps", "-count", "2", "-interval", "1", "-terminationsummary", "no");
        // (200 + 100 + 50) / 3 = 116.67, which must print as 117 in both of the two samples, and
        // the run must end with exit code 0.
        assertEquals(r.out + r.err, 2, count("\\S+ +117", r.out));
        assertEquals(0, r.code);
    }

    @Test
    public void mergedTablesWithoutResolvingStayMergedAndEnd() throws Exception {
        Cli r = ss("-monitor", "cifsOps-std", "-noresolve", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // With -noresolve, the merged table must still print all six operation rows in a single
        // sample.
        assertEquals(r.out, 6, count(".* (Close|ReadX|WriteX|Read|Write) +\\d+ +\\d+ +\\d+ +\\d+", r.out));
        // Only the first row of the sample carries a timestamp; the later rows begin with blanks.
        assertEquals(r.out, 1, count("\\d\\d:\\d\\d:\\d\\d .*", r.out));
        assertEquals(0, r.code);
        r = ss("-monitor", "nfsOps-std", "-noresolve", "-format", "csv", "-count", "1", "-interval", "1");
        String[] lines = r.out.split("\n");
        // Without -terminationsummary no, the CSV output must still stop at six lines instead of
        // running on.
        assertEquals(r.out + r.err, 6, lines.length);
        // The title line and the first data line must have the same number of comma-separated
        // fields.
        assertEquals(r.out, lines[0].split(",").length, lines[1].split(",").length);
    }

    @Test
    public void mergedTablesInCsvGainANewRowWithItsValues() throws Exception {
        // SMB2 "Lock" is first sent in the third sample
        Cli r = ss("-monitor", "cifsOps-std", "-format", "csv", "-count", "3", "-interval", "1", "-terminationsummary", "no");
        String[] lines = r.out.split("\n");
        // The title line checked is the third line from the end, and the Lock columns must be
        // added at its end.
        String header = lines[lines.length - 3];
        assertTrue(header, header.endsWith(",\"SMB Operation Lock Calls/s\",\"SMB Operation Lock Min uSec\","
                + "\"SMB Operation Lock Max uSec\",\"SMB Operation Lock Avg uSec/Call\""));
        // The last row must gain one field for each of the new titles, so it stays aligned with
        // them.
        assertEquals(header.split(",").length, lines[lines.length - 1].split(",").length);
        // The last row ends with the Lock call count of 160 followed by the min, max and average
        // times.
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches(".*,\"160\",\"\\d+\",\"\\d+\",\"\\d+\""));
    }
}
