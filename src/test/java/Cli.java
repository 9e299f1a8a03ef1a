import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

/**
 * Runs a start script of bin/ the way a user does, and keeps what it printed and its exit code. A
 * run still going after 90 seconds is killed.
 */
class Cli {

    static final File HOME = new File(System.getProperty("user.dir"));

    final String out;
    final String err;
    final int code;

    private Cli(String out, String err, int code) {
        this.out = out;
        this.err = err;
        this.code = code;
    }

    /** env: variables to set, a null value unsets one; input goes to the program's standard input. */
    static Cli run(Map<String, String> env, String input, String... command) throws Exception {
        String[] cmd = command.clone();
        cmd[0] = new File(HOME, "bin/" + cmd[0]).getPath();
        ProcessBuilder pb = new ProcessBuilder(Arrays.asList(cmd)).directory(HOME);
        for (Map.Entry<String, String> e : env.entrySet()) {
            if (e.getValue() == null) pb.environment().remove(e.getKey());
            else pb.environment().put(e.getKey(), e.getValue());
        }
        File errFile = File.createTempFile("cli", ".err");
        pb.redirectError(errFile);
        final Process p = pb.start();
        Thread watchdog = new Thread(() -> {
            try {
                if (!p.waitFor(90, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly();
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = read(p.getInputStream());
        int code = p.waitFor();
        String err = new String(java.nio.file.Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        errFile.delete();
        return new Cli(out, err, code);
    }

    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
