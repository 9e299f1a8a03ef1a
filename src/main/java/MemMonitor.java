/*
 * Runs as a daemon thread that samples heap use every 100 ms and keeps the largest used amount in
 * KiB, which other threads read through getMax. Sampling stops when the thread is interrupted.
 * With LOG set, each sample's total and free KiB would also be appended to a CSV file.
 * printMemUsage is a separate static helper that forces a collection and prints used and total KiB
 * to Global.err.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Samples heap usage periodically and records the maximum
 */

public class MemMonitor extends Thread {
	static boolean DEBUG = Global.DEBUG;

	/** Local Vars */
	private Runtime		runtime	= Runtime.getRuntime();
	/**
	 * Volatile, so getMax in another thread sees the latest peak; it is 0 until the first sample.
	 */
	private volatile double	max		= 0;

	/** Log Settings */
	private static final boolean	LOG			= false;
	private static final String		LOG_FILE	= "test/memlog.csv";

	/** sample intervals */
	private static final long		SAMPLE_INTERVAL	= 100;
	private static final double		KiB				= 1024;

	/** constructor */
	public MemMonitor() {

		this.setName("MemMonitor");
		// Must be set before start. As a daemon, this thread does not keep the JVM running.
		this.setDaemon(true);
	}

	public void run() {
		try {
			PrintWriter ml = (LOG ? new PrintWriter(new FileWriter(LOG_FILE,
					true)) : null);
			StringBuffer sb = new StringBuffer();
			boolean run = true;
			while (run) {
				// sample memory
				double totMem = runtime.totalMemory() / KiB;
				double freeMem = runtime.freeMemory() / KiB;
				// Used memory is total minus free: total 200000 KiB and free 50000 KiB give 150000
				// KiB, and max changes only if this is larger.
				double curMem = totMem - freeMem;
				max = Math.max(max, curMem);

				if (LOG) {
					sb.setLength(0);
					sb.append(Global.ts());
					sb.append(",");
					// Integer division here, so logged values are whole KiB.
					sb.append(Runtime.getRuntime().totalMemory() / 1024);
					sb.append(",");
					sb.append(Runtime.getRuntime().freeMemory() / 1024);
					ml.println(sb);
					ml.flush();
				}
				// wait for interval
				try {
					Thread.sleep(SAMPLE_INTERVAL);
				} catch (InterruptedException ie) {
					// Interruption is the only way to end the loop normally.
					run = false;
				}
			}
			// shutdown
			if (LOG)
				ml.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (OutOfMemoryError pe) {
			/** To Prevent cascading errors, making this is block synchronous 
			 * with itself and ensure that isProgramDead is false */
			synchronized (Shutdown.class) {
				// Same guard as LinePrinter uses: under the Shutdown class lock, only the first
				// thread to run out of memory reports it.
				if (!Shutdown.isProgramDead())
				{
					if (DEBUG) Global.out.println(Runtime.getRuntime().freeMemory() + " / " 
														+ Runtime.getRuntime().totalMemory());
					Runtime.getRuntime().gc();
					if (DEBUG) Global.out.println(Runtime.getRuntime().freeMemory() + " / " 
							+ Runtime.getRuntime().totalMemory());
					if (DEBUG) Global.out.println("[MemMonitor] I'm out of memory");
					
					StatsException err = new StatsException(MessageFactory.makeErrorOutOfMemory(), 
															false, false);						
					Shutdown.setProgramIsDead(OutputFormatter.getCCMDMessage(err, null));
					Shutdown.doShutdown(err.getExitCode());							
				}
			}
		}
	}

	public double getMax() {
		return max;
	}
	
	/** 
	 * Prints a memUsage message to stderr
	 * @param msg
	 */
	public static void printMemUsage(String msg) {
		
		Runtime 	rt = Runtime.getRuntime();
		double		total, used;
		
		// Collecting first makes the used figure count mainly reachable data; both figures are
		// fractional KiB.
		rt.gc();
		
		total = rt.totalMemory() / 1024.0D;
		used = (rt.totalMemory() - rt.freeMemory()) / 1024.0D;
		
		Global.err.println(msg + ": " + used + " / " + total);
	}

}
