/*
 * Checks that the start scripts report a missing NAS_DB and an unknown option as one error line on
 * stderr with exit code 2, and print the usage for the bad option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** The start scripts: each command starts, loads what it needs and reports its errors. */
public class StartTest {

    @Test
    public void serverStatsWithoutNasDbSaysSo() throws Exception {
        Cli r = Cli.run(Collections.singletonMap("NAS_DB", (String) null), null, "server_stats", "server_2", "-list");
        // With (?s), matches needs stderr to be exactly this one line, with any message number in
        // the parentheses.
        assertTrue(r.err, r.err.matches("(?s)Error \\(\\d+\\): The NAS_DB environment variable is not defined\\.\n"));
        assertEquals(2, r.code);
    }

    @Test
    public void nasStatsUnknownOptionPrintsMessageAndUsage() throws Exception {
        File db = Files.createTempDirectory("nasdb").toFile();
        Cli r = Cli.run(Collections.singletonMap("NAS_DB", db.getPath()), null, "nas_stats", "-groups", "-nosuchoption");
        assertTrue(r.err, r.err.startsWith("Error (") && r.err.contains("): Unknown option: -nosuchoption."));
        // The usage is searched for in out and err together, so the test passes whichever stream
        // carries it.
        assertTrue(r.out + r.err, (r.out + r.err).contains("USAGE:\nnas_stats\n   -groups\n"));
        assertEquals(2, r.code);
    }
}
