/*
 * Runs bin/nas_stats -groups against statistics-group databases to check creating, listing,
 * changing and deleting user groups, and the -database jobs install, verify, recover and upgrade.
 * Most tests share the one database that setUp starts before any test runs. Because of that, each
 * test uses group names of its own, so the tests do not depend on their order. Tests that damage,
 * remove or restore a database call StandIns.start with a different number and work on that copy
 * through nsIn. Error tests match the message text after "): " on standard error and check the
 * exit code, which is 2 for refused commands and 1 for warnings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** nas_stats' group and database jobs, run through bin/nas_stats on a NAS_DB made by stubs/setup. */
public class NasStatsTest {

    /**
     * Shared by every test in the class, so groups created by one test stay visible to the tests
     * that run after it.
     */
    static File nasDb;

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once before all tests; the File returned is passed as NAS_DB by ns.
        nasDb = StandIns.start(7792);
    }

    static Cli ns(String input, String... args) throws Exception {
        // Runs against the shared database; input is sent to the script's standard input, or
        // nothing when it is null.
        return nsIn(StandIns.env(nasDb), input, args);
    }

    static Cli nsIn(Map<String, String> env, String input, String... args) throws Exception {
        // Builds "nas_stats -groups" followed by args. The array is two longer than args to leave
        // room for those first two words.
        String[] cmd = new String[args.length + 2];
        cmd[0] = "nas_stats";
        cmd[1] = "-groups";
        System.arraycopy(args, 0, cmd, 2, args.length);
        return Cli.run(env, input, cmd);
    }

    static String info(String group) throws Exception {
        return ns(null, "-info", group).out;
    }

    @Test
    public void installMadeTheNineSystemGroupsOnce() throws Exception {
        // The install must have made exactly nine system groups ending in "-std".
        assertEquals(9, ServerStatsMonitorTest.count("System +\\S+-std", ns(null, "-list").out));
        Cli r = ns(null, "-database", "-install");
        // Installing again is refused with exit code 2, leaving the existing database as it was.
        assertTrue(r.err, r.err.contains("): The statistics group database already exists."));
        assertEquals(2, r.code);
    }

    @Test
    public void listAndInfoShowUserGroups() throws Exception {
        ns(null, "-create", "lst1", "-description", "first one", "net.basic.inBytes");
        ns(null, "-create", "lst2", "lst1,store.readBytes");
        assertEquals(1, ServerStatsMonitorTest.count("User +lst1", ns(null, "-list").out));
        String r = ns(null, "-info", "lst1,lst2").out;
        // The -info block lists fields in a fixed order with tabs. lst1's member_of names lst2,
        // because lst2 was created with lst1 as a member.
        assertTrue(r, r.contains("name\t\t= lst1\ndescription \t= first one\ntype\t\t= User-defined\n"
                + "member_stats \t= net.basic.inBytes\nmember_elements\t= \nmember_of \t= lst2\n"));
        assertTrue(r, r.contains("member_stats \t= lst1,store.readBytes\n"));
        Cli all = ns(null, "-info", "-all");
        // -info -all includes the system groups and writes nothing to standard error.
        assertTrue(all.out, all.out.contains("name\t\t= nfsOps-std\n") && all.err.isEmpty());
        // -info with no name describes every group, including user groups such as lst2.
        assertTrue(ns(null, "-info").out.contains("name\t\t= lst2\n"));
    }

    @Test
    public void createRefusesStdExistingAndUnknownNames() throws Exception {
        assertEquals("'crt1' created successfully\n", ns(null, "-create", "crt1", "kernel.cpu.utilization.cpuUtil").out);
        Cli r = ns(null, "-create", "mine-std", "kernel.cpu.utilization.cpuUtil");
        // Names ending in "-std" are refused for user groups.
        assertTrue(r.err, r.err.contains("): mine-std is not a valid statistics group name."));
        r = ns(null, "-create", "crt1", "net.basic.inBytes");
        assertTrue(r.err, r.err.contains("): The statistics group crt1 already exists."));
        r = ns(null, "-create", "crt2", "no.such.stat");
        assertTrue(r.err, r.err.contains("): Unknown statistic: no.such.stat."));
        // A statistic name cannot be used as a group name, even when all of its members are valid.
        r = ns(null, "-create", "net.basic.inBytes", "store.readBytes");
        assertTrue(r.err, r.err.contains("): net.basic.inBytes is not a valid statistics group name."));
        assertEquals(2, r.code);
        // Failed creates leave nothing behind: crt2 never shows up in the list.
        assertFalse(ns(null, "-list").out.contains("crt2"));
    }

    @Test
    public void modifyRenamesAndKeepsNestingWhateverTheCase() throws Exception {
        ns(null, "-create", "mod1", "kernel.cpu.utilization.cpuUtil");
        // Group names are matched without regard to case, so "MOD1" makes mod1 a member of mod2.
        ns(null, "-create", "mod2", "MOD1");
        Cli r = ns(null, "-modify", "mod1", "-rename", "mod1new", "-description", "renamed", "net.basic.outBytes");
        assertEquals(r.err, "'mod1' modified successfully.\n", r.out);
        // Renaming mod1 also updates its entry in mod2's member list.
        assertTrue(info("mod2"), info("mod2").contains("member_stats \t= mod1new\n"));
        // The new member list replaces the old one instead of adding to it, and the rename keeps
        // member_of at mod2.
        assertTrue(info("mod1new"), info("mod1new").contains("description \t= renamed\ntype\t\t= User-defined\n"
                + "member_stats \t= net.basic.outBytes\nmember_elements\t= \nmember_of \t= mod2\n"));
        // The old name must be gone from the list; the "\n" keeps "mod1new" from matching.
        assertFalse(ns(null, "-list").out.contains("mod1\n"));
        r = ns(null, "-modify", "mod2", "mod2");
        // A group cannot be modified to contain itself.
        assertTrue(r.err, r.err.contains("): A statistics group cannot contain itself."));
    }

    @Test
    public void addAndRemoveMembers() throws Exception {
        ns(null, "-create", "ar1", "kernel.cpu.utilization.cpuUtil");
        ns(null, "-create", "ar2", "store.readBytes");
        assertTrue(ns(null, "-add", "ar2", "AR1,net.basic.inBytes").out.contains("Statistics added to 'ar2' successfully."));
        // Added members are put after the existing ones, in the order given, and are stored in
        // lower case.
        assertTrue(info("ar2"), info("ar2").contains("member_stats \t= store.readBytes,ar1,net.basic.inBytes\n"));
        assertTrue(ns(null, "-remove", "ar2", "Ar1,store.readBytes").out.contains("Statistics removed from 'ar2' successfully."));
        assertTrue(info("ar2"), info("ar2").contains("member_stats \t= net.basic.inBytes\n"));
        // Removing ar1 from ar2 also clears ar1's member_of.
        assertTrue(info("ar1"), info("ar1").contains("member_of \t= \n"));
        Cli r = ns(null, "-remove", "ar2", "net.basic.inBytes");
        assertTrue(r.err, r.err.contains("): The statistics group ar2 is now empty."));
        // Removing the last member is allowed but gives a warning and exit code 1.
        assertEquals(1, r.code);
    }

    @Test
    public void deleteAsksWhenTheGroupIsNested() throws Exception {
        ns(null, "-create", "del1", "kernel.cpu.utilization.cpuUtil");
        ns(null, "-create", "del2", "del1");
        Cli r = ns("N\n", "-delete", "del1");
        // The prompt is written without a newline, so the output ends right after "[Y/N] ".
        assertEquals("'del1' is used in group(s): del2.\nClear 'del1' from other groups? [Y/N] ", r.out);
        assertTrue(r.err, r.err.contains("): The statistics group del1 is not deleted: it is a member of del2."));
        // Answering N keeps the group and exits with 1.
        assertEquals(1, r.code);
        assertTrue(ns(null, "-list").out.contains("del1"));
        r = ns("", "-delete", "del1");
        // At end of input with no answer, the script ends after the prompt with no error and keeps
        // del1.
        assertTrue(r.out, r.out.endsWith("[Y/N] ") && r.err.isEmpty() && ns(null, "-list").out.contains("del1"));
        r = ns("Y\n", "-delete", "del1");
        assertTrue(r.out, r.out.endsWith("[Y/N] 'del1' deleted successfully.\n"));
        // Answering Y clears del1 from del2, leaving del2 with no members, and then deletes del1.
        assertTrue(info("del2"), info("del2").contains("member_stats \t= \n"));
        // -Force deletes without asking.
        assertEquals("'del2' deleted successfully.\n", ns(null, "-delete", "del2", "-Force").out);
        Cli sys = ns(null, "-delete", "basic-std", "-Force");
        assertTrue(sys.err, sys.err.contains("): basic-std is a system statistics group and cannot be deleted."));
    }

    @Test
    public void verifyReportsHealthyAndCorruptDatabases() throws Exception {
        assertEquals("Database is healthy.\n", ns(null, "-database", "-verify").out);
        File corrupt = StandIns.start(7793);
        byte[] page = new byte[4096];
        // Overwrites the first 4096 bytes of the database file in the separate copy, so the shared
        // database is not touched.
        Arrays.fill(page, (byte) 0x5a);
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(corrupt, "stat_groups/statgroups.db"), "rw")) {
            f.write(page);
        }
        // "-d -v" are the short forms of -database -verify.
        Cli r = nsIn(StandIns.env(corrupt), null, "-d", "-v");
        assertTrue(r.err, r.err.contains("): The statistics group database is corrupted."));
        assertEquals(2, r.code);
        new File(corrupt, "stat_groups/statgroups.db").delete();
        r = nsIn(StandIns.env(corrupt), null, "-database", "-verify");
        // A missing database is reported as Critical with exit code 3, one level above the exit
        // code 2 used for a corrupt one.
        assertTrue(r.err, r.err.startsWith("Critical (") && r.err.contains("): The statistics group database does not exist."));
        assertEquals(3, r.code);
    }

    @Test
    public void recoverFromTheBackupOrAfresh() throws Exception {
        // A fixed path outside the test copy, so it is deleted again below before the test ends.
        File backup = new File("/nas/var/backup/stat_groups_backup.tar.gz");
        File saved = StandIns.start(7794);
        Map<String, String> env = StandIns.env(saved);
        nsIn(env, null, "-create", "kept", "store.readBytes");
        backup.getParentFile().mkdirs();
        // Archives the stat_groups directory from the copy, and --transform puts "nas/" before
        // every stored path.
        Process tar = new ProcessBuilder("tar", "-czf", backup.getPath(), "--transform", "s,^,nas/,", "-C",
                saved.getPath(), "stat_groups").start();
        assertEquals(0, tar.waitFor());
        nsIn(env, null, "-delete", "kept", "-Force");
        // The recovery asks before going ahead, and "Y" lets it restore the archived database,
        // which still holds "kept".
        Cli r = nsIn(env, "Y\n", "-database", "-recover");
        assertTrue(r.out, r.out.startsWith("Latest healthy database modified last on ")
                && r.out.endsWith("Continue? [Y/N] nas_stats: recovery completed successfully.\n"));
        assertTrue(nsIn(env, null, "-list").out.contains("User              kept\n"));
        // After the restore, no file in stat_groups may be writable by others.
        for (File f : new File(saved, "stat_groups").listFiles())
            assertFalse(f.getName(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        nsIn(env, null, "-delete", "kept", "-Force");
        // -Force restores without asking.
        assertTrue(nsIn(env, null, "-database", "-recover", "-Force").out.endsWith("recovery completed successfully.\n"));
        assertTrue(nsIn(env, null, "-list").out.contains("kept"));
        backup.delete();
        r = nsIn(env, "N\n", "-database", "-recover");
        // With the backup gone and the answer N, the recovery is cancelled and "kept" stays.
        assertTrue(r.out, r.out.startsWith("Database was never backed up.") && r.out.endsWith("recovery cancelled.\n"));
        assertTrue(nsIn(env, null, "-list").out.contains("kept"));
        assertTrue(nsIn(env, null, "-database", "-recover", "-Force").out.endsWith("recovery completed successfully.\n"));
        // With no backup, a forced recovery leaves a database without "kept".
        assertFalse(nsIn(env, null, "-list").out.contains("kept"));
    }

    @Test
    public void upgradeKeepsTheGroups() throws Exception {
        ns(null, "-create", "upg1", "store.writeBytes");
        // Upgrading the shared database must keep upg1 and its members.
        assertEquals("nas_stats: upgrade completed successfully.\n", ns(null, "-database", "-upgrade").out);
        assertTrue(info("upg1").contains("member_stats \t= store.writeBytes\n"));
        File fresh = StandIns.start(7796);
        new File(fresh, "stat_groups/statgroups.db").delete();
        Cli r = nsIn(StandIns.env(fresh), null, "-database", "-upgrade");
        // With the database file deleted, the upgrade still succeeds with exit code 0.
        assertTrue(r.out, r.out.endsWith("nas_stats: upgrade completed successfully.\n") && r.code == 0);
    }

    @Test
    public void shortFormsAndVisibility() throws Exception {
        // -vis eng makes kernel.memory.freeBytes a known statistic, and -c is the short form of
        // -create.
        assertEquals("'vis1' created successfully\n", ns(null, "-vis", "eng", "-c", "vis1", "kernel.memory.freeBytes").out);
        Cli r = ns(null, "-c", "vis2", "kernel.memory.freeBytes");
        assertTrue(r.err, r.err.contains("): Unknown statistic: kernel.memory.freeBytes."));
        assertFalse(ns(null, "-l").out.contains("vis1"));
        assertTrue(ns(null, "-vis", "eng", "-l").out.contains("User              vis1\n"));
        // Visibility can also come from the VIS variable; "support" does not show the group vis1.
        assertFalse(nsIn(StandIns.env(nasDb, "VIS", "support"), null, "-l").out.contains("vis1"));
        assertTrue(nsIn(StandIns.env(nasDb, "VIS", "eng"), null, "-i", "vis1").out.contains("name\t\t= vis1\n"));
    }

    @Test
    public void testSetsFillTheDatabaseAtNas() throws Exception {
        File nas = new File("/nas");
        // Sets up a database under /nas, separate from the shared one, and waits for the setup
        // script to succeed.
        Process setup = new ProcessBuilder("stubs/setup", nas.getPath(), "7795").directory(Cli.HOME).start();
        assertEquals(0, setup.waitFor());
        try {
            Cli r = Cli.run(StandIns.env(nas), null, "CreateSystemGroupsDB", "small");
            assertEquals(r.err, "All done.\n", r.out);
            String list = nsIn(StandIns.env(nas), null, "-list").out;
            // The "small" set must have added exactly 10000 system groups whose names begin with
            // basic-std1234567890 and then more digits.
            assertEquals(10000, ServerStatsMonitorTest.count("System +basic-std1234567890\\d+", list));
        } finally {
            // Kills the process whose id is stored in /nas/datamover.pid, even when an assertion
            // above fails.
            new ProcessBuilder("sh", "-c", "kill $(cat /nas/datamover.pid)").start().waitFor();
        }
    }

    @Test
    public void serverStatsUsesTheGroups() throws Exception {
        ns(null, "-create", "ssg", "-description", "for server_stats", "net.basic.inBytes,store.readBytes");
        // server_stats reads the same NAS_DB, so it can describe a group that nas_stats made.
        Cli r = ServerStatsMonitorTest.run(StandIns.env(nasDb), "-info", "ssg");
        assertTrue(r.out, r.out.contains("name\t\t= ssg\ndescription \t= for server_stats\n"));
        r = ServerStatsMonitorTest.run(StandIns.env(nasDb), "-monitor", "ssg", "-count", "1", "-interval", "1",
                "-terminationsummary", "no");
        // The group's row holds the rates of its two members, in the order they were given.
        assertEquals(r.out, 1, ServerStatsMonitorTest.count("\\d\\d:\\d\\d:\\d\\d +1000 +2000", r.out));
    }
}
