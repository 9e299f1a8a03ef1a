/*
 * Checks that client addresses, uids and gids are shown as names. Host names come from
 * stubs/hosts; uid and gid names come from this machine's passwd and group databases, looked up
 * through getent, so the expected values hold on any machine. The monitor helper runs two
 * one-second samples of a table through server_stats, and main runs a bin/ script named after a
 * class. Expected maps are compared after parse reads the printed map back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Client addresses, uids and gids turned into names: through the mover's httpd stand-in (names
 * from stubs/hosts) and the task service stand-in (names from this machine's user and group
 * databases).
 */
public class NameResolutionTest {

    /** The name of an id in this machine's user or group database, null when it has none. */
    static String name(String database, String id) throws Exception {
        // getent prints the matching entry as colon-separated fields with the name first; when the
        // id has no entry it prints nothing, so the scanner has no token and null is returned.
        Process p = new ProcessBuilder("getent", database, id).start();
        java.util.Scanner out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A");
        return out.hasNext() ? out.next().split(":")[0] : null;
    }

    static Cli monitor(String table, String... more) throws Exception {
        // Two samples with no summary, so each expected row is counted twice in the output.
        List<String> args = new ArrayList<String>(Arrays.asList("-monitor", table, "-count", "2", "-interval", "1",
                "-terminationsummary", "no"));
        args.addAll(Arrays.asList(more));
        return ServerStatsMonitorTest.ss(args.toArray(new String[0]));
    }

    @Test
    public void clientTablesShowHostNames() throws Exception {
        Cli r = monitor("nfs.client");
        assertEquals(r.out, 2, ServerStatsMonitorTest.count(".* nfsclient2 +80 +200", r.out));
        r = monitor("cifs.client");
        assertEquals(r.out, 2, ServerStatsMonitorTest.count(".* cifsclient1 +60 +200", r.out));
        r = monitor("cifs.client", "-noresolve");
        // With -noresolve the client is shown as "id=" followed by its address instead of its host
        // name.
        assertEquals(r.out, 2, ServerStatsMonitorTest.count(".* id=127.0.0.22 +120 +400", r.out));
    }

    @Test
    public void userAndGroupTablesShowNames() throws Exception {
        Cli r = monitor("nfs.user", "-DEBUG", "ObjectResolver");
        assertEquals(r.out, 2, ServerStatsMonitorTest.count(".* " + name("passwd", "1") + " +60 +100", r.out));
        // a uid without a name is asked for once and keeps its placeholder
        assertEquals(r.out, 2, ServerStatsMonitorTest.count(" +id=424242 +90 +150", r.out));
        // With -DEBUG ObjectResolver the trace shows one "start" line for uid 424242 across both
        // samples, so the name lookup that failed is not repeated.
        assertEquals(1, ServerStatsMonitorTest.count(".*424242.*: start", r.err));
        r = monitor("nfs.group");
        assertEquals(r.out, 2, ServerStatsMonitorTest.count(".* " + name("group", "4") + " +40 +80", r.out));
    }

    /**
     * Runs the bin/ script named by the class, with the shared environment and no standard input.
     */
    static Cli main(String className) throws Exception {
        return Cli.run(StandIns.env(StandIns.shared()), null, className);
    }

    @Test
    public void macHandlerMainDropsInvalidAddressesAndNamesTheRest() throws Exception {
        Cli r = main("MACXMLHandler");
        // Invalid addresses are printed first, each as its own map with the key INVALID.
        assertTrue(r.out, r.out.startsWith("{INVALID=1asdf}\n{INVALID=foo}\n{"));
        // A known address maps to its host name, while an unknown one keeps its "id=" placeholder
        // as the value.
        assertTrue(r.out, r.out.contains("10.103.11.104=client104") && r.out.contains("10.103.11.106=id=10.103.11.106"));
    }

    @Test
    public void aplHandlerMainNamesTheUidsThisMachineKnows() throws Exception {
        Map<String, String> expected = new TreeMap<String, String>();
        // Ids that have no name on this machine are left out of the expected map, matching what
        // the handler prints.
        for (String id : new String[] {"600", "601", "602", "553", "554", "604"}) {
            String name = name("passwd", id);
            if (name != null) expected.put(id, name);
        }
        Cli r = main("APLTaskHandler");
        // Both sides are TreeMaps, so the comparison does not depend on the order in which the
        // script printed its entries.
        assertEquals(expected, new TreeMap<String, String>(parse(r.out.trim())));
    }

    /**
     * Reads Map.toString output such as "{600=alice, 601=id=601}". It strips the braces, splits
     * the entries on ", ", takes the key before the first '=' and keeps everything after it as the
     * value. An empty map "{}" gives one empty entry, which is skipped.
     */
    static Map<String, String> parse(String map) {
        Map<String, String> m = new TreeMap<String, String>();
        for (String entry : map.substring(1, map.length() - 1).split(", ")) {
            if (!entry.isEmpty()) m.put(entry.split("=")[0], entry.split("=", 2)[1]);
        }
        return m;
    }
}
