/*
 * Runs as a thread that closes the statistics database. It sets ownership and permissions on the
 * database destination path, clears the shared path map, closes the BDB handle and then deletes
 * the recovery temp directory under /tmp when one is named and still exists.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.io.File;

public class ShutdownEnv extends Thread{
	static boolean DEBUG = Global.DEBUG;
	private BDBHandler db;
	private String NAS_DB;
	public ShutdownEnv(BDBHandler handler, String db_dest_path) {
		db = handler;
		NAS_DB = db_dest_path;
}

	public void run() {
		try {
			if (DEBUG) System.err.println("[ShutdownEnv] chnage owner and user of database files ");
			nas_stats.setPermissions(NAS_DB);
			nas_stats.statpathinfoMap.clear();
			if (DEBUG) System.err.println("[ShutdownEnv] Shutting down env... ");
			// The handle is closed only after the permissions are set and the path map is cleared.
			db.close();
			if( nas_stats.tempDirForRecover != null && (new File("/tmp/"+nas_stats.tempDirForRecover+"/")).exists()) {
				nas_stats.runCommand(new String[] {"rm" , "-R" , "/tmp/"+nas_stats.tempDirForRecover+"/" });
			}
		} catch (OutOfMemoryError oom) {
			// The lock on the Shutdown class means that only a thread that finds the program not
			// yet dead requests an exit, using the out-of-memory exit code.
			synchronized(Shutdown.class) {
				if (!Shutdown.isProgramDead()) {
					if (DEBUG) System.err.println("[ShutdownEnv] " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
					Runtime.getRuntime().gc();
					if (DEBUG) System.err.println("[ShutdownEnv] " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
					if (DEBUG) System.err.println("[ShutdownEnv] I'm out of memory");
					StatsException se = new StatsException(
							MessageFactory.makeErrorOutOfMemory(), false, false);
					Shutdown.doShutdown(se.getExitCode());
				}
			}
			
		}
	}
}
