/*
 * Drives server_stats -service and -monitor -action end to end. Each stateful test gets its own
 * NAS_DB from StandIns.start with a data mover on its own port, so one test's start, stop or
 * delete cannot reach another's service; the option-clash test reuses the shared one. Commands go
 * through ss, eof reads the slot_2 eof file that -start and -delete rewrite, and assertMonitors
 * checks that a freshly started service answers a one-sample monitor run. Within a test the steps
 * form a sequence: each expected output depends on the service state the step before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * server_stats -service and -monitor -action, through bin/server_stats and the .server_config
 * stand-in, each on a NAS_DB of its own whose statistics service starts running.
 */
public class ServiceTest {

    /**
     * Runs server_stats with args under the environment that StandIns.env builds for nasDb.
     */
    static Cli ss(File nasDb, String... args) throws Exception {
        return ServerStatsMonitorTest.run(StandIns.env(nasDb), args);
    }

    static String eof(File nasDb) throws Exception {
        // The tests expect this file to hold a dpinit line first, then the statmonService start
        // line while settings exist, then the httpd line.
        return new String(Files.readAllBytes(new File(nasDb, "server/slot_2/eof").toPath()));
    }

    /** Monitoring works once the service that was just started listens. */
    static void assertMonitors(File nasDb) throws Exception {
        // Gives the service that was just started half a second to listen before the monitor
        // connects.
        Thread.sleep(500);
        Cli r = ss(nasDb, "-monitor", "net.basic.inBytes", "-count", "1", "-interval", "1", "-terminationsummary", "no");
        // Exactly one line must show a time stamp followed by the value 1000; out and err are
        // joined only to explain a failure.
        assertEquals(r.out + r.err, 1, ServerStatsMonitorTest.count("\\d\\d:\\d\\d:\\d\\d +1000", r.out));
    }

    @Test
    public void statusOfRunningAndStoppedService() throws Exception {
        File db = StandIns.start(7781);
        assertEquals("server_2 : statmonService is running\ninterface=any\nport=7781\nallow=127.0.0.1\n",
                ss(db, "-service", "-status").out);
        ss(db, "-service", "-stop");
        assertEquals("server_2 : the statmonService is not running\n", ss(db, "-service", "-status").out);
    }

    @Test
    public void startWritesEofAndMovesThePort() throws Exception {
        File db = StandIns.start(7782);
        Cli r = ss(db, "-service", "-start");
        // Starting a service that is running fails with exit code 2 and names the port it runs on.
        assertTrue(r.err, r.err.contains("): The statmonService of server_2 is already running on port 7782."));
        assertEquals(2, r.code);
        ss(db, "-service", "-stop");
        // After a stop, -port moves the service, and its start line goes between dpinit and the
        // httpd line of the eof file.
        assertEquals("server_2 : statmonService started on port: 7783.\n", ss(db, "-service", "-start", "-port", "7783").out);
        assertEquals("dpinit\nstatmonService start port=7783 allow=127.0.0.1\nhttpd start port=5082\n", eof(db));
        assertMonitors(db);
        ss(db, "-service", "-delete");
        // Once -delete has dropped the settings, the service can start again on the first port;
        // only the start of the eof line is compared, not its allow value.
        assertEquals("server_2 : statmonService started on port: 7782.\n", ss(db, "-service", "-start", "-port", "7782").out);
        assertTrue(eof(db), eof(db).startsWith("dpinit\nstatmonService start port=7782 allow="));
    }

    @Test
    public void stopAndStopAgain() throws Exception {
        File db = StandIns.start(7784);
        assertEquals("server_2 : done.\n", ss(db, "-service", "-stop").out);
        Cli r = ss(db, "-service", "-stop");
        // A second stop is an error with exit code 2 rather than a second "done.".
        assertTrue(r.err, r.err.contains("): The statmonService of server_2 is already stopped."));
        assertEquals(2, r.code);
        // A start without -port must still leave a service that monitoring can reach.
        ss(db, "-service", "-start");
        assertMonitors(db);
    }

    @Test
    public void deleteStopsAndRemovesTheEofLine() throws Exception {
        File db = StandIns.start(7785);
        Cli r = ss(db, "-service", "-delete");
        // Deleting a running service only warns, and the next lines show that it stops the service
        // and removes its eof line.
        assertTrue(r.err, r.err.startsWith("Warning (") && r.err.contains("): The statmonService of server_2 is running"));
        assertEquals("dpinit\nhttpd start port=5082\n", eof(db));
        assertEquals("server_2 : the statmonService is not running\n", ss(db, "-service", "-status").out);
        // With the settings gone, a second delete is an error.
        r = ss(db, "-service", "-delete");
        assertTrue(r.err, r.err.contains("): The statmonService settings of server_2 cannot be deleted"));
    }

    @Test
    public void actionsEnableDisableAndReset() throws Exception {
        File db = StandIns.start(7786);
        assertEquals("server_2 : Statistics are enabled.\n", ss(db, "-monitor", "-action", "status").out);
        // The confirmation of disable is expected on stderr, not stdout.
        assertEquals("server_2 : done.\n", ss(db, "-monitor", "-action", "disable").err);
        assertEquals("server_2 : Statistics are disabled.\n", ss(db, "-monitor", "-action", "status").out);
        ss(db, "-monitor", "-action", "enable");
        assertEquals("server_2 : 'net' disabled.\n", ss(db, "-monitor", "-action", "disable", "net", "-vis", "eng").out);
        String status = ss(db, "-monitor", "-action", "status", "-vis", "support").out;
        assertTrue(status, status.contains("net                 Disabled       Network statistics\n"));
        Thread.sleep(3000);
        // Resetting two groups prints one line per group, in the order given.
        assertEquals("server_2 : 'net' reset.\nserver_2 : 'store' reset.\n",
                ss(db, "-monitor", "-action", "reset", "net,store", "-vis", "support").out);
        Cli r = ss(db, "-monitor", "net.basic.inBytes,kernel.cpu.utilization.cpuUtil", "-type", "raw", "-vis", "eng",
                "-count", "1", "-interval", "1", "-terminationsummary", "no", "-titles", "never");
        // With titles off, the second space-separated field of the single output line is the raw
        // inBytes count. It must stay below 2 * 1024000 = 2048000, which the test takes to mean
        // that the counter restarted at the reset.
        long bytes = Long.parseLong(r.out.trim().split(" +")[1]);
        assertTrue(r.out, bytes < 2 * 1024000);
        r = ss(db, "-monitor", "-action", "reset", "nosuch", "-vis", "eng");
        // An unknown group name is refused with an internal error that names it.
        assertTrue(r.err, r.err.contains("): Internal error: unknown control group or action: nosuch"));
    }

    @Test
    public void modesAreMutuallyExclusive() throws Exception {
        // Only option parsing is exercised here, so the shared NAS_DB is enough.
        File db = StandIns.shared();
        Cli r = ss(db, "-list", "-info");
        // The error joins the clashing options with a comma and is followed by the usage.
        assertTrue(r.err, r.err.contains("): The options -list,-info are mutually exclusive.\nUSAGE:"));
        r = ss(db, "-service", "-start", "-stop");
        assertTrue(r.err, r.err.contains("): The options -start,-stop are mutually exclusive.\nUSAGE:"));
        assertEquals(2, r.code);
    }
}
