/*
 * Runs as its own thread that keeps taking the next formatted line from the OutputFormatter and
 * printing it to Global.out, with a title row first when the frequency or first-sample rules ask
 * for one. When Global.out is not System.out it is cast to MultiWrite, so CSV titles go only to
 * its main stream. The loop ends only through an exception: an interruption stops it quietly, an
 * IllegalStateException is reported and shuts the program down, and an OutOfMemoryError starts a
 * shutdown guarded by the Shutdown class lock.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

/**
 * Thread class for printing the new lines of data
 */
public class LinePrinter extends Thread {
	/**
	 * Copied from Global.DEBUG once, when the class is initialized; later changes to Global.DEBUG
	 * are not seen here.
	 */
	static boolean DEBUG = Global.DEBUG;
	
	private OutputFormatter	of;
	private boolean printTitles;
	/**
	 * When above zero this decides title rows on its own, and printTitles no longer matters; 0
	 * turns it off.
	 */
	private int printTitleFreq = 0;
	private boolean printMonitor;
	/**
	 * Cleared after the first pass, so printTitles alone yields titles at most once.
	 */
	private boolean firstSample = true;
	

	protected boolean csvMode;
	
	/**
	 * Constructor - Setup the formatter
	 * 
	 * @param of
	 */
	public LinePrinter(OutputFormatter of, boolean pt) {
		setName("LinePrinter");
		this.of = of;
		this.printTitles = pt;
		this.printMonitor = true;
		this.printTitleFreq = 0;		
		this.csvMode = (of.getFormat() == OutputFormatter.CSV);

	}
	
	/**
	 * Constructor - Setup the formatter
	 * 
	 * @param of
	 */
	public LinePrinter(OutputFormatter of, boolean pt, boolean m) {
		this(of, pt);
		this.printMonitor = m;
		// With monitor output off nothing is printed, so titles are switched off too.
		if (!m)
		{
			this.printTitles = false;
		}
	}
	
	
	public LinePrinter(OutputFormatter of, boolean pt, boolean m, int p) {
		this(of, pt, m);
		this.printTitleFreq = p;
	}
	
	/**
	 * Main method
	 */
	public void run() {
		String titles = null;
		long counter = 0;
		try {
			of.formatTitles();
			while (true) {
				titles = null;
				/** If printTitleFreq is not 0, then we should use it to determine when */
				/** to print titles instead of printTitles */
				if ((printTitleFreq > 0 && counter % printTitleFreq == 0)
						|| (printTitles && firstSample))
				{
					titles = of.getMonitorTitles();	
				}
				
				counter++; //Update counter
				
				StringBuffer sb = of.getLine();
				if (printMonitor)
				{				
					if (Global.out.equals(System.out))
					{
						if (csvMode)
						{
							// In CSV mode the shared monitorTitles text replaces whatever was
							// chosen above, so printing the header depends only on reprintTitles.
							titles = OutputFormatter.monitorTitles.toString();
						}
						if (null != titles)
						{
							if (csvMode)
							{
								/** In csvMode, check to see whether we should print titles **/
								if (OutputFormatter.reprintTitles)
								{
									Global.out.println(titles);
									// Clearing the flag prints the header once, until other code
									// sets reprintTitles again.
									OutputFormatter.reprintTitles = false;
								}
							}
							else
								Global.out.println(titles);
						}
						Global.out.println(sb);
					}
					else
					{
						if (null != titles)
						{
							if (csvMode)
							{
								// Global.out is cast to MultiWrite here, so CSV titles go to the
								// main stream only and are not repeated in the alternate one.
								String std_title = OutputFormatter.monitorTitles.toString();
								((MultiWrite)Global.out).println(std_title, MultiWrite.MAIN_STREAM);							
							}
							else
							{
								Global.out.println(titles);
							}
						}
						if (sb != null)					
							Global.out.println(sb);
					}
				}
				firstSample = false;
				// Gives other threads a turn between samples.
				yield();
			}
		} catch (InterruptedException ie) {
			if (DEBUG) ie.printStackTrace();
			if (DEBUG) Global.err.println("LinePrinter interrupted - caught exception");
		}
		catch (IllegalStateException e) {
			if (DEBUG) e.printStackTrace();
			StatsException err = new StatsException(
								MessageFactory.makeErrorInternalError(e.getMessage()),
								e, true, false);
			try {
				Global.err.println(OutputFormatter.getCCMDMessage(err, null));						
			}
			catch (Exception e2) {
				if (DEBUG) e2.printStackTrace();							
			}
			finally {
				// Runs in finally, so the program shuts down even if building or printing the
				// message fails.
				Shutdown.doShutdown(err.getExitCode());
			}
		}
		catch (OutOfMemoryError pe) {
			/** To Prevent cascading errors, making this is block synchronous 
			 * with itself and ensure that isProgramDead is false */
			synchronized (Shutdown.class) {
				// The check is made under the Shutdown class lock, so only the first thread to run
				// out of memory reports it and shuts down.
				if (!Shutdown.isProgramDead())
				{
					if (DEBUG) Global.out.println(Runtime.getRuntime().freeMemory() + " / " 
														+ Runtime.getRuntime().totalMemory());
					// Asks for a collection first, to free space for building the error message.
					Runtime.getRuntime().gc();
					if (DEBUG) Global.out.println(Runtime.getRuntime().freeMemory() + " / " 
							+ Runtime.getRuntime().totalMemory());
					if (DEBUG) Global.out.println("[LinePrinter] I'm out of memory");
					
					StatsException err = new StatsException(MessageFactory.makeErrorOutOfMemory(), 
															false, false);	
					Shutdown.setProgramIsDead(OutputFormatter.getCCMDMessage(err, null));
					Shutdown.doShutdown(err.getExitCode());							
				}
			}
		}
	}
}
