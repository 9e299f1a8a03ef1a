/*
 * Runs as a thread that stops the collection threads and then writes the final output. It
 * interrupts the line printer and the given threads and closes the shared collector socket. It
 * waits a bounded time for each thread to end. In CSV mode with a temp file, it rebuilds the
 * output file from the main copy, the monitor titles and the temp file under /tmp. It then prints
 * the summary titles and the min, avg and max lines if asked, and closes the global streams. Any
 * out-of-memory message recorded in Shutdown is printed last.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ShutdownSummary extends Thread{
	static boolean DEBUG = Global.DEBUG;

	//Memory tracking, controlled by this flag
	private static final boolean TRACKMEM = false;
	/**
	 * The wait, in milliseconds, for each join. With one printer and n threads, shutdown waits at
	 * most (n + 1) × 2000 ms for them.
	 */
	private static final long JOIN_TIME = 2000L;
	
	/** Locked printer*/
	private LinePrinter lpr;
	/** Memory monitor. */
	private MemMonitor memMonitor = null;
	/** Threads on which to call interrupt and join
	 *  in the shutdown. */
	private Thread[] threads;
	/** Local reference to formatter which has summary
	 * getter method calls. */
    private OutputFormatter formatter;
    
    /** True if we want to print summary, false if not. */
    private boolean printSummary;
    
    /** True if we want to print the summary titles as well. */
    private boolean printTitles;
    
    private String outputfilepath;
    
    private String tmpFileName;
    private String mainCopyFileName;
    
    private String dmName;
    
    /** BDB handle. */
    private BDBHandler db;
    
    /**
     * Constructor for the shutdown thread, takes the formatter
     * that provides the summary and the printing settings.
     * 
     * @param formatter formatter with the summary getter methods
     * @param printSummary true if the summary should be printed
     * @param printTitles true if the summary titles should be printed
     * @param db BDB handle
     */
    private ShutdownSummary(OutputFormatter formatter, boolean printSummary, boolean printTitles, BDBHandler db) {
    	this.formatter = formatter;
    	this.printSummary = printSummary;
    	this.printTitles = printTitles;
    	this.setName("ShutdownSummary");
    	this.db = db;
    	
    }
    /**
     * This form leaves the file names null, so the CSV file rebuild in run is skipped.
     */
    public ShutdownSummary(Thread[] t, LinePrinter lpr, MemMonitor mem, OutputFormatter f, boolean printSummary, boolean printTitles, BDBHandler db) {
    	this(f, printSummary, printTitles, db);
    	this.lpr = lpr;
    	memMonitor = mem;
    	threads = t;
    }

    /**
     * Only this form sets the output, temp and main-copy file names needed for the CSV rebuild.
     */
    public ShutdownSummary(Thread t, LinePrinter lpr, MemMonitor mem, OutputFormatter f, boolean printSummary, boolean printTitles, BDBHandler db, String filename, String tmpFileName, String mainCopyFileName, String dm) {
    	this(f, printSummary, printTitles, db);
    	this.lpr = lpr;
    	memMonitor = mem;
    	threads = new Thread[1];
    	threads[0] = t;
    	outputfilepath = filename;
    	this.tmpFileName = tmpFileName;
    	this.mainCopyFileName = mainCopyFileName;
    	dmName = dm;
    }
    
    
    public void run() {
    	try {
    		if(DEBUG) Global.err.println("[ShutdownSummary] Interrupting LinePrinter thread");
        	// The printer and every collector thread are interrupted before any join, so they all
        	// stop at the same time instead of one after another.
        	lpr.interrupt();
        	
        	for (int i = 0; i < threads.length; i++) {
        		threads[i].interrupt();
        	}	
    		try{
    			// Interrupting a thread does not unblock socket I/O in Java, but closing the
    			// socket makes any read blocked on it throw.
    			if (DMStatCollector.dmSocket!=null && !DMStatCollector.dmSocket.isClosed()){
    				DMStatCollector.dmSocket.close();
    				}
    		}catch (IOException e){
    			if (DEBUG){
    				e.printStackTrace();
				}  
    		}
    		if(DEBUG) Global.err.println("[ShutdownSummary] interrupted DMStatCollector(s)");
        	
        	try {
        		if(DEBUG) Global.err.println("[ShutdownSummary] joining LinePrinter thread, waiting for death");
				// The join is bounded, so a thread that ignores the interrupt delays shutdown by
				// at most JOIN_TIME and does not block it.
				lpr.join(JOIN_TIME);
        		if(DEBUG) Global.err.println("[ShutdownSummary] LinePrinter thread is dead");
				if(DEBUG) Global.err.println("[ShutdownSummary] joining all DMStatCollector threads, waiting for death");
				for (int i = 0; i < threads.length; i++) {
					threads[i].join(JOIN_TIME);
					if(DEBUG) Global.err.println("[ShutdownSummary] t[" + i + "] dead");
				}
			} catch (InterruptedException e) {
				if (DEBUG) e.printStackTrace();
			}
			
    		if (!(tmpFileName == null) && (formatter.getFormat()  == OutputFormatter.CSV)) {  
    			//copy and remove temp file
    			File outFile = new File(outputfilepath);
    			// The output file is deleted first, so that the rebuild starts from an empty file
    			// rather than appending to old content.
    			outFile.delete();
    			String[] copyThenDel = null;
    			if(mainCopyFileName!=null){
    				//file names are passed as arguments, not as part of the shell script
    				copyThenDel = new String[] { "/bin/sh", "-c", "/bin/cat \"$1\" > \"$2\"", "sh", "/tmp/" + mainCopyFileName, outputfilepath};

    				// Any text on the command's standard error counts as failure. The first line
    				// becomes an internal-error message and the process exits. The read blocks
    				// until the command writes a line or closes its error stream.
    				Process process = Runtime.getRuntime().exec(copyThenDel);
    				BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    				String cp = br.readLine();
    				if (null != cp) {
    					StatsException e = 
    						new StatsException(
    								MessageFactory.makeErrorInternalError(cp), null, true, false);
    					Global.err.println(OutputFormatter.getCCMDMessage(e, null));
    					System.exit(e.getExitCode());
    				}else{
    					// delete main file 
    					outFile = new File("/tmp/"+mainCopyFileName);
    					// The main copy is removed only after it was copied without error output.
    					outFile.delete();
    				}
    			}
    			// Both global streams now append to the rebuilt file, so the titles, the temp
    			// data, the summary and any later error text all go after the copied main data.
    			Global.out = new PrintStream(new FileOutputStream(outputfilepath, true));
      			Global.err = Global.out;
    			String monitorTitles = null;
    			
    			if (formatter.getShowMonitor()) {
    				// try to get monitor titles
    				if (OutputFormatter.monitorTitles != null) {
    					// The titles can be null when no monitor titles were ever collected. In
    					// that case nothing is written here.
    					monitorTitles = OutputFormatter.monitorTitles.toString();
    				}
    				if (null != monitorTitles ) {
    					Global.out.println(monitorTitles);
    				}
    			}
    			// This uses >>, so the temp data is appended after the main copy and titles
    			// instead of overwriting them.
    			copyThenDel = new String[] { "/bin/sh", "-c", "/bin/cat \"$1\" >> \"$2\"", "sh", "/tmp/" + tmpFileName, outputfilepath};

    			Process process = Runtime.getRuntime().exec(copyThenDel);
    			BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    			String cp = br.readLine();
    			if (null != cp) {
    				StatsException e = 
    					new StatsException(
    							MessageFactory.makeErrorInternalError(cp), null, true, false);
    				Global.err.println(OutputFormatter.getCCMDMessage(e, null));
    				System.exit(e.getExitCode());
    			}else{
    				// delete temp file 
    				outFile = new File("/tmp/"+tmpFileName);
    				outFile.delete();
    			}
        	}
        	
        	// The summary lines go to Global.out, which is the output file in CSV mode and
        	// otherwise whatever stream it already was.
        	if(printSummary) {
        		CharSequence s = null;
        		//ensure that we can get the summary line
        		if (formatter.canGetSummaryLine()) {
        			long time = 0L;
        			if (DEBUG) time = System.currentTimeMillis();
	        		try {
	        			//print the titles first when asked for
	        			if (printTitles) {
	        				s = formatter.getSummaryTitles(); 
	        				Global.out.println(s);
	        			}
	        			
	        			//print the rest
		        		s = formatter.getSummaryMin();
		        		Global.out.println(s);
		        		
		        		s = formatter.getSummaryAvg();
		        		Global.out.println(s);
		        		
		        		s = formatter.getSummaryMax();
		        		Global.out.println(s);
	        		} catch (IllegalStateException ise) {
	        			if (DEBUG) ise.printStackTrace();
	        			StatsException e = 
	    					new StatsException(
	    							MessageFactory.makeErrorInternalError(ise.getMessage()), ise, true, false);
	        			Global.err.println(OutputFormatter.getCCMDMessage(e, null));
	        		}
	        		
	        		if (DEBUG) Global.err.println("[ShutdownSummary] getsummary took: " + (System.currentTimeMillis()-time));
        		} else {
        			if (DEBUG) Global.err.println("[ShutdownSummary] Unable to get summary.");
        		}
        	}
        	
        	// Once output has been sent to a file, the console gets this one-line notice naming
        	// the data mover.
        	if (!Global.out.equals(System.out))
        		System.out.println(dmName+" : done");
        	Global.out.close();
        	// Global.err can be the same stream object as Global.out after the CSV redirect. It is
        	// closed again here.
        	Global.err.close();
        	
        	if (null != memMonitor && DEBUG ) {
				System.err.println("[ShutdownSummary] " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
				System.err.println("[ShutdownSummary] " + "Max memory used: "  + memMonitor.getMax());	
        	}
        } catch (IOException fnfe) {
        	if (DEBUG) fnfe.printStackTrace();
        	StatsException e = 
        		new StatsException(
        				MessageFactory.makeErrorInternalError(fnfe.getMessage()), fnfe, true, false);
        	Global.err.println(OutputFormatter.getCCMDMessage(e, null));
        	System.exit(e.getExitCode());
        	
        } catch (OutOfMemoryError oom) {
        	// Only the first thread to find the program alive records the out-of-memory message
        	// and requests an exit, so the message is stored once.
        	synchronized(Shutdown.class) {
				if (!Shutdown.isProgramDead()) {
					if (DEBUG) Global.err.println("[ShutdownSummary] " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
					Runtime.getRuntime().gc();
					if (DEBUG) Global.err.println("[ShutdownSummary] " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
					if (DEBUG) Global.err.println("[ShutdownSummary] I'm out of memory");
					StatsException se = new StatsException(
							MessageFactory.makeErrorOutOfMemory(), false, false);
					Shutdown.setProgramIsDead(OutputFormatter.getCCMDMessage(se, null));
					Shutdown.doShutdown(se.getExitCode());
				}
			}
        } finally {
    		// The recorded out-of-memory message is printed on every exit from run, including
    		// after an OutOfMemoryError from this thread or from another one.
    		synchronized(Shutdown.class) {
    			if (Shutdown.isProgramDead()) {
    				if (null != Shutdown.getProgramIsDeadErrorStr()) {
    					Global.err.println(Shutdown.getProgramIsDeadErrorStr());
    				}
    			}
    		}
    	}
    }
}
