/*
 * Keeps StatGroup objects in a transactional Berkeley DB environment under baseDir/stat_groups.
 * Each record is keyed by its lowercased UTF-8 name, and its value is serialized through a class
 * catalog held in a second database. setup or dbinstall must run first, because they open the
 * environment and both databases and build the binding that put, get, delete and the cursor scans
 * all use. Each write runs in its own transaction, then a checkpoint and log cleanup follow. Most
 * database failures print a message to Global.err and end the process with that exception's exit
 * code instead of propagating. dbupgrade and dbrecover drive install, upgrade and
 * restore-from-backup using external db_verify and tar processes.
 */
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.db.Cursor;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.DatabaseType;
import com.sleepycat.db.Environment;
import com.sleepycat.db.EnvironmentConfig;
import com.sleepycat.db.LockMode;
import com.sleepycat.db.OperationStatus;
import com.sleepycat.db.StatsConfig;
import com.sleepycat.db.Transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BDBHandler {

  /**
   * Null until setup or dbinstall opens it; close skips it while it is still null.
   */
  private Database statGroupsDb = null;
  private Database classCatalogDb = null;
  private String statGroupsDbName = "StatGroups";
  private String classCatalogDbName = "ClassCatalogDB";
  /**
   * Static, so every instance shares these two buffers and each call overwrites them; they only
   * ever hold the key or data of the last operation.
   */
  private static DatabaseEntry theKey = new DatabaseEntry();
  private static DatabaseEntry theData = new DatabaseEntry();
  private StoredClassCatalog classCatalog;
  private SerialBinding serialbinding;
  private Environment myEnv = null;
  private File envHome = null;
  /**
   * Used both to open the named database and to build the file paths checked by verifyDatabase,
   * dbinstall and dbupgrade.
   */
  public static String dbFileName = new String("statgroups.db");
  /**
   * Holds a transaction only between begin and commit or abort, and is reset to null after either.
   */
  private Transaction txn = null;
  private DatabaseConfig myDbConfig = null;
  /**
   * Copied from Global.DEBUG once, when the class loads.
   */
  static boolean DEBUG = Global.DEBUG;
  /**
   * Set only after all three handles close without error, so a second close call does nothing.
   */
  protected boolean closed = false;

  public void setup(String baseDir) throws StatsException {
    // Opens the databases for writing.
    setup(baseDir, false);
  }

  /**
   * Verification runs before anything opens, so a missing or corrupt file raises StatsException at
   * the start. No allowCreate is set, so a missing environment raises FileNotFoundException, which
   * becomes a not-exist StatsException. Library argument or database errors end the process.
   */
  public void setup(String baseDir, boolean readOnly) throws StatsException {
    envHome = new File(baseDir + "/stat_groups/");
    myDbConfig = new DatabaseConfig();
    myDbConfig.setErrorStream(Global.err);
    myDbConfig.setErrorPrefix("SG");
    myDbConfig.setType(DatabaseType.BTREE);
    myDbConfig.setTransactional(true);
    // The same config object is used for both databases, so readOnly applies to the catalog as
    // well as the groups.
    myDbConfig.setReadOnly(readOnly);
    try {
      try {
        //Check here if DB is valid using db_verify.
        verifyDatabase(baseDir, false);
        EnvironmentConfig config = new EnvironmentConfig();
        config.setInitializeCache(true);
        config.setTransactional(true);
        config.setInitializeLocking(true);
        config.setMaxLogFileSize(16384);
        // With auto-removal on, the library deletes log files it no longer needs; put and delete
        // also checkpoint and remove old logs after each commit.
        config.setLogAutoRemove(true);
        myEnv = new Environment(envHome, config);
        statGroupsDb = myEnv.openDatabase(null, dbFileName, statGroupsDbName, myDbConfig);
        // The groups live as the named database StatGroups inside statgroups.db, while the catalog
        // uses classCatalogDbName as its own file with no database name.
        classCatalogDb = myEnv.openDatabase(null, classCatalogDbName, null, myDbConfig);
      } catch (FileNotFoundException e) {
        throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeCriticalBdbNotExist(), false, false);
      }
      // The binding depends on the open catalog, so it can only be built after both databases have
      // opened.
      classCatalog = new StoredClassCatalog(classCatalogDb);
      serialbinding = new SerialBinding(classCatalog, StatGroup.class);
    } catch (IllegalArgumentException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),e, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    } catch (DatabaseException e) {
      // Any DatabaseException here is reported with the user-not-authorized message.
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    }
  }

  public Database getStatGroupsDB() {
    return statGroupsDb;
  }

  public Environment getEnvironment() {
    return myEnv;
  }

  public StoredClassCatalog getClassCatalogDB() {
    return classCatalog;
  }

  /**
   * Lowercasing the key makes "Abc" and "abc" the same record, so a put with either name
   * overwrites the other. Returns the library's status, or null if the put, commit, checkpoint or
   * log removal throws.
   */
  public OperationStatus put(StatGroup group) {
    try {
      // Serializing before the transaction begins means a serialization failure never leaves a
      // transaction open.
      serialbinding.objectToEntry(group, theData);
      theKey = new DatabaseEntry(group.name.toLowerCase().getBytes("UTF-8"));
      txn = myEnv.beginTransaction(null, null);
      try {
        OperationStatus status = statGroupsDb.put(txn, theKey, theData);
        // txn is cleared right after commit, so a later failure in checkpoint or log removal skips
        // the abort and returns null with the record already committed.
        txn.commit();
        txn = null;
        myEnv.checkpoint(null); // updates db file with changes.
        myEnv.removeOldLogFiles(); // now remove old log files after successful checkpoint.
        return status;
      } catch (Exception e) {
        if (txn != null) {
          txn.abort();
          txn = null;
        }
        return null;
      }
    } catch (IllegalArgumentException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),e, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
      return null;
    } catch (DatabaseException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
      return null;
    } catch (UnsupportedEncodingException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
      return null;
    } catch ( NullPointerException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
      return null;
    }
  }

  /**
   * Returns null when no record matches; the name is lowercased the same way put does it, so
   * lookups ignore case.
   */
  public StatGroup get(String name) {
    StatGroup group = null;
    // A fresh entry keeps bytes left by an earlier call from being read as this record.
    theData = new DatabaseEntry();
    try {
      theKey = new DatabaseEntry(name.toLowerCase().getBytes("UTF-8"));
      if (statGroupsDb.get(null, theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
        group = (StatGroup) serialbinding.entryToObject(theData);
      }
    } catch (IllegalArgumentException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),e, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    } catch (DatabaseException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    } catch (UnsupportedEncodingException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    } catch (NullPointerException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    }
    return group;
  }

  /**
   * A visLevel of 0 returns every group; any other value keeps groups whose vis is at most
   * visLevel. For example, visLevel 2 keeps vis 0, 1 and 2 but drops 3. The cursor runs without a
   * transaction.
   */
  public List<StatGroup> getAllRecord(int visLevel) {
    List list = new ArrayList();
    Cursor cursor = null;
    StatsException statsEx = null;

    try {
      cursor = statGroupsDb.openCursor(null, null);
      // The shared static entries serve as the cursor's buffers and are overwritten on each step.
      while (cursor.getNext(theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
        StatGroup group = (StatGroup) serialbinding.entryToObject(theData);
        if (visLevel == 0 ) {
          list.add(group);
        } else {
          if (group.vis <= visLevel) {
            list.add(group);
          }
        }

      }
    } catch (IllegalArgumentException ex) {
      // Errors are only recorded here; the exit waits for the finally block so the cursor gets
      // closed first.
      statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),ex, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
    } catch (DatabaseException e) {
      statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
    } catch (NullPointerException e) {
      statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (IllegalArgumentException ex) {
        // A library argument error while closing ends the process at once with status 1, while a
        // DatabaseException on close is only shown in DEBUG mode.
        System.exit(1);
      } catch (DatabaseException ex) {
        if (DEBUG) {
          ex.printStackTrace();
        }
      }

      // Exits after the cursor has closed, using the code of the error recorded during the scan.
      if (statsEx != null) {
        System.exit(statsEx.getExitCode());
      }
    }
    return list;
  }

  public List<StatGroup> getAllRecordWithoutVis() {
      // A visLevel of 0 disables the vis filter.
      return getAllRecord(0);
  }
  
  /**
   * Returns the stored name of each group marked isSysDefined, with its case as held in the object
   * rather than the lowercased key.
   */
  public List<String> getSystemDefinedStatisticGroupRecords() {
    List list = new ArrayList();
    Cursor cursor = null;
    StatsException statsEx = null;

    try {
      cursor = statGroupsDb.openCursor(null, null);
      while (cursor.getNext(theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
        StatGroup group = (StatGroup) serialbinding.entryToObject(theData);
        if (group.isSysDefined) {
          list.add(group.name);
        }
      }
    } catch (IllegalArgumentException ex) {
      statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),ex, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
    } catch (DatabaseException e) {
      statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
    } catch (NullPointerException e) {
      statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (IllegalArgumentException ex) {
        // Unlike getAllRecord, errors on close here are recorded and end the process through the
        // same check below.
        statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),ex, true, false);
        Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      } catch (DatabaseException ex) {
        statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
        Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      }
      if (statsEx != null) {
        System.exit(statsEx.getExitCode());
      }
    }
    return list;
  }
  
  /**
   * Only the lowercased name selects the record; the group serialized into theData is not passed
   * to the delete call. Returns NOTFOUND when no record has that key, or null on other failures.
   */
  public OperationStatus delete(StatGroup group) {
    try {
      serialbinding.objectToEntry(group, theData);
      theKey = new DatabaseEntry(group.name.toLowerCase().getBytes("UTF-8"));

      txn = myEnv.beginTransaction(null, null);
      try {
        OperationStatus status = statGroupsDb.delete(txn, theKey);
        txn.commit();
        txn = null;
        myEnv.checkpoint(null); // updates db file with changes.
        myEnv.removeOldLogFiles(); // now remove old log files after successful checkpoint.
        return status;
      } catch (IllegalArgumentException e) {
        // A library argument error inside the transaction ends the process before the generic
        // handler below can abort.
        System.exit(1);
      } catch (Exception e) {
        if (txn != null) {
          txn.abort();
          txn = null;
        }
        return null;
      }
      return null;
    } catch (IllegalArgumentException e) {
      System.exit(1);
      return null;
    } catch (Exception e) {
      if (DEBUG) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Refuses to run when the database file already exists. Otherwise it creates the environment and
   * both databases, builds the binding, then adds the default records through handler. Those
   * records reach the databases opened here only if handler is this instance or is opened on the
   * same files.
   */
  public void dbinstall(String baseDir, BDBHandler handler, CreateSystemGroupsDB db) throws StatsException {
    envHome = new File(baseDir + "/stat_groups/");
    File dbFile = new File(baseDir + "/stat_groups/" + dbFileName);

    if (dbFile.exists()) {
      throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbExist(), false, false);
    }
    DatabaseConfig config = new DatabaseConfig();
    config.setErrorStream(System.err);
    config.setErrorPrefix("SG");
    config.setType(DatabaseType.BTREE);
    config.setTransactional(true);
    config.setAllowCreate(true);

    try {
      try {
        EnvironmentConfig config1 = new EnvironmentConfig();
        config1.setAllowCreate(true);
        config1.setInitializeCache(true);
        config1.setTransactional(true);
        config1.setInitializeLocking(true);
        config1.setMaxLogFileSize(16384);
        // Unlike setup, no db_verify runs, because no file exists yet, and log auto-removal is not
        // enabled.
        myEnv = new Environment(envHome, config1);
        statGroupsDb = myEnv.openDatabase(null, dbFileName, statGroupsDbName, config);
        classCatalogDb = myEnv.openDatabase(null, classCatalogDbName, null, config);
      } catch (FileNotFoundException e) {
        throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeCriticalBdbNotExist(), false, false);
      }
      classCatalog = new StoredClassCatalog(classCatalogDb);
      serialbinding = new SerialBinding(classCatalog, StatGroup.class);
      db.addDefaultSgRecords(handler);
    } catch (IllegalArgumentException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),e, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    } catch (DatabaseException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    }
    // Only reached when no error has ended the process.
    nas_stats.setPermissions(baseDir);
  }

  /**
   * When the database file is missing, it installs it, prints success and ends the process with 0.
   * So upgradeSgRecords runs only on a database that already existed.
   */
  public void dbupgrade(String baseDir, BDBHandler handler, CreateSystemGroupsDB db) throws StatsException {
    try {
      // install StatGroupsDB if not exists.
      File dbFile = new File(baseDir + "/stat_groups/" + dbFileName);
      if (!dbFile.exists()) {
        dbinstall(baseDir, handler, db);
        System.out.println("nas_stats: upgrade completed successfully.");
        System.exit(0);
      } else {
        // An existing database gets its permissions reapplied before its records are upgraded.
        nas_stats.setPermissions(baseDir);
      }
      db.upgradeSgRecords(baseDir, handler);
    } catch (FileNotFoundException e) {
      throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeCriticalBdbNotExist(), false, false);
    } catch (IllegalArgumentException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),e, true, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    } catch (DatabaseException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
      if (DEBUG) {
        System.err.println("DatabaseLoad: " + e.toString());
        e.printStackTrace();
      }
    }
  }

  /**
   * Prints only in DEBUG mode and needs myEnv to have been opened.
   */
  public void printMutexStats() {
    try {
      if (DEBUG) {
        System.out.println(myEnv.getMutexStats(new StatsConfig()).toString());
      }
    } catch (DatabaseException e) {
      StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
      Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
      System.exit(statsEx.getExitCode());
    }
  }

  /**
   * Both databases close before the environment, because the environment cannot close while its
   * database handles are still open.
   */
  public void close() {
    if (!closed) {
      try {
        if (statGroupsDb != null) {
          statGroupsDb.close();
        }
        if (classCatalogDb != null) {
          classCatalogDb.close();
        }
        if (myEnv != null) {
          myEnv.close();
        }
        closed = true;
      } catch (IllegalArgumentException e) {
        StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(),e, true, false);
        Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
        System.exit(statsEx.getExitCode());
      } catch (DatabaseException e) {
        StatsException statsEx = new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
        Global.err.println(OutputFormatter.getCCMDMessage(statsEx, null));
        System.exit(statsEx.getExitCode());
      }
    }
  }

  /**
   * Removes every record outside any transaction, with false asking for no record count. Any
   * failure is swallowed unless DEBUG is on.
   */
  public void truncate() {
    try {
      statGroupsDb.truncate(null, false);
    } catch (Exception e) {
      if (DEBUG) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Treats any line on db_verify's standard error as a failure: a line containing "No such file or
   * directory" means the file is missing, and anything else means corruption. The exit code and
   * standard output are not examined. If the command cannot be started, the IOException is
   * swallowed and verification counts as passed.
   */
  public static void verifyDatabase(String baseDir, boolean verbose) throws StatsException {
    String[] command = {baseDir + "/sbin/bdb/db_verify",
      baseDir + "/stat_groups/" + dbFileName
    };
    try {
      Process process;
      String errLine;
      process = Runtime.getRuntime().exec(command);
      // Only the first error line is read, and readLine blocks until db_verify writes one or
      // closes its error stream.
      errLine = new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine();
      // Ends db_verify if still running and closes its pipes.
      process.destroy();
      if (errLine != null) {
        if (errLine.indexOf("No such file or directory") > -1) {
          throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeCriticalBdbNotExist(), false, false);
        } else {
          throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorBdbCorrupt(), false, false);
        }
      } else {
        if (verbose) {
          System.out.println("Database is healthy.");
        }
      }
    } catch (IOException e) {
      if (DEBUG) {
        System.err.println(" Couldn't run db_verify command on control station.");
      }
    }
  }

  /**
   * First tries to restore from the backup archive into a timestamped temp directory, for example
   * /tmp/stat_groups_12345 for timestamp 12345, verifying the copy before it replaces the live
   * files. If that yields nothing, it offers a fresh install instead. recovered becomes 1 after a
   * restore, or when the user answers N at the first prompt, which also skips the fresh-install
   * offer.
   */
  public void dbrecover(String baseDir, boolean force, BDBHandler handler, CreateSystemGroupsDB db) throws StatsException, DatabaseException {
    int recovered = 0;
    long timeStamp = new Date().getTime();
    //First try to recreate db from tar.gz
    //make dir /tmp/stat_groups_<timestamp>
    nas_stats.runCommand(new String[]{"/bin/mkdir", "/tmp/stat_groups_" + timeStamp});
    // untar directory to /tmp/stat_groups_<timestamp>
    String[] untarcommand = {"/bin/tar", "-xzvf",
      "/nas/var/backup/stat_groups_backup.tar.gz",
      "-C", "/tmp/stat_groups_" + timeStamp, "nas/stat_groups/"
    };
    Process process;

    // Shares the temp directory name with nas_stats.
    nas_stats.tempDirForRecover = "stat_groups_" + timeStamp;
    boolean tarFail = false;
    boolean verifyFail = false;
    try {
      process = Runtime.getRuntime().exec(untarcommand);
      // tar's -v listing goes to standard output, so only an error line marks failure. If tar
      // cannot start, tarFail stays false and verification still runs.
      if (new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine() != null) {
        tarFail = true;
      }
    } catch (IOException e) {
      if (DEBUG) {
        System.err.println("Couldn't run tar  command on control station.");
      }
    }
    if (!tarFail) {
      try {
        //verify db at /tmp/stat_groups_<timestamp>
        String[] verifycommand = {baseDir + "/sbin/bdb/db_verify",
          "/tmp/stat_groups_" + timeStamp + "/nas/stat_groups/statgroups.db"
        };
        Process process1;
        process1 = Runtime.getRuntime().exec(verifycommand);
        if (new BufferedReader(new InputStreamReader(process1.getErrorStream())).readLine() != null) {
          verifyFail = true;
        }
        // A failed verification removes the temp copy and leaves recovered at 0, so the
        // fresh-install path follows.
        if (verifyFail) {
          nas_stats.runCommand(new String[]{"rm", "-R", "/tmp/stat_groups_" + timeStamp + "/"});
        }
        if (!verifyFail) {
          File file = new File("/tmp/stat_groups_" + timeStamp + "/nas/stat_groups/statgroups.db");
          // Shows when the backed-up file was last modified, so the user can judge which changes
          // the restore will lose.
          System.out.println("Latest healthy database modified last on " + new Date(file.lastModified()) + ".");
          if (!force) {
            String yesno = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            // Re-prompts until the user types Y or N in any case, and also after an IOException.
            // At end of input readLine returns null, the loop ends, neither branch runs and
            // recovered stays 0.
            while (yesno != null) {
              System.out.print("Any updates performed after the latest backup will be lost. Continue? [Y/N] ");
              try {
                yesno = br.readLine();
              } catch (IOException ioe) {
              }
              if ("Y".equalsIgnoreCase(yesno) || "N".equalsIgnoreCase(yesno)) {
                break;
              }
            }
            if ("Y".equalsIgnoreCase(yesno)) {
              // Live files are deleted before the backup copy is moved in, then the temp directory
              // is removed.
              nas_stats.deleteAllFilesOfDb(baseDir);
              nas_stats.recoverAllFilesOfDb("/tmp/stat_groups_" + timeStamp + "/nas/stat_groups/", baseDir);
              nas_stats.runCommand(new String[]{"rm", "-R", "/tmp/stat_groups_" + timeStamp + "/"});
              System.out.println("nas_stats: recovery completed successfully.");
              recovered = 1;
            } else if ("N".equalsIgnoreCase(yesno)) {
              nas_stats.runCommand(new String[]{"rm", "-R", "/tmp/stat_groups_" + timeStamp + "/"});
              System.out.println("nas_stats: recovery cancelled.");
              recovered = 1;
            }
          } else {
            // force skips the prompt and restores straight away.
            nas_stats.deleteAllFilesOfDb(baseDir);
            nas_stats.recoverAllFilesOfDb("/tmp/stat_groups_" + timeStamp + "/nas/stat_groups/", baseDir);
            nas_stats.runCommand(new String[]{"rm", "-R", "/tmp/stat_groups_" + timeStamp + "/"});
            System.out.println("nas_stats: recovery completed successfully.");
            recovered = 1;
          }
        }
      } catch (IOException e) {
        if (DEBUG) {
          System.err.println(" Couldn't run mv  command on control station.");
        }
      }
    } else {
      // On a tar failure, only the temp directory is cleaned up.
      nas_stats.runCommand(new String[]{"rm", "-R", "/tmp/stat_groups_" + timeStamp + "/"});
    }
    // Reached after a tar failure, a failed verification, a launch error, or end of input at the
    // first prompt.
    if (recovered == 0) {
      System.out.println("Database was never backed up. A fresh database can be installed.");
      if (!force) {
        String yesno = "";
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        while (yesno != null) {
          System.out.print("Any updates performed after the latest backup will be lost. Continue? [Y/N] ");
          try {
            yesno = br.readLine();
          } catch (IOException ioe) {
          }
          if ("Y".equalsIgnoreCase(yesno) || "N".equalsIgnoreCase(yesno)) {
            break;
          }
        }
        if ("Y".equalsIgnoreCase(yesno)) {
          // The existing files must be deleted first, because dbinstall refuses to run while the
          // database file exists.
          nas_stats.deleteAllFilesOfDb(baseDir);
          dbinstall(baseDir, handler, db);
          System.out.println("nas_stats: recovery completed successfully.");

        } else if ("N".equalsIgnoreCase(yesno)) {
          System.out.println("nas_stats: recovery cancelled.");
        }
      } else {
        // force installs a fresh database without asking.
        nas_stats.deleteAllFilesOfDb(baseDir);
        dbinstall(baseDir, handler, db);
        System.out.println("nas_stats: recovery completed successfully.");
      }
    }
  }
}
