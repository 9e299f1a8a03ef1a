import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The stand-ins of stubs/, set up by stubs/setup as the README says: a NAS_DB and the data mover. */
class StandIns {

    private static File shared;

    /** A NAS_DB with its own data mover stand-in listening on port; it is stopped when the tests end. */
    static File start(int port) throws Exception {
        File dir = new File(Files.createTempDirectory("nasdb").toFile(), "nas");
        Process p = new ProcessBuilder("stubs/setup", dir.getPath(), Integer.toString(port)).directory(Cli.HOME)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("stubs/setup failed");
        final String pid = new String(Files.readAllBytes(new File(dir, "datamover.pid").toPath())).trim();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("kill", pid).start().waitFor();
            } catch (Exception e) {
                // the stand-in ends with the machine's session anyway
            }
        }));
        return dir;
    }

    /** The NAS_DB that the tests share, its data mover on port 7777 (the port -SLIM uses). */
    static synchronized File shared() throws Exception {
        if (shared == null) shared = start(7777);
        return shared;
    }

    /** The environment a user sets after stubs/setup, with more variables as name, value... */
    static Map<String, String> env(File nasDb, String... more) {
        Map<String, String> env = new HashMap<String, String>();
        env.put("NAS_DB", nasDb.getPath());
        env.put("JAVA_OPTS", "-Djdk.net.hosts.file=" + new File(Cli.HOME, "stubs/hosts"));
        env.put("VIS", null);
        for (int i = 0; i < more.length; i += 2) env.put(more[i], more[i + 1]);
        return env;
    }
}
