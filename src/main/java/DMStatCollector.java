/*
 * Connects to a DM over TCP, sends one statmon command built from the requested stat names, and
 * turns its line-based reply into formatted output. The first reply line carries a protocol
 * version and bracketed title definitions, from which parseTitles builds single, computed and
 * table Stat objects. Each later line is a timestamp followed by values that processMetersLine
 * hands to those same objects in the same order. run connects, calls getStats for the
 * read-process-sleep loop, and on the way out writes a summary and closes the socket;
 * OutputFormatter receives titles, one value line per sample, then the summary. Errors become
 * StatsException when Global.DEPENDANT is set and otherwise print a message and exit, while the
 * static helpers parse the quote-aware bracket syntax.
 */
import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* DMStatCollector connects and retrieves stats from the DM and passes them to the output formatter */
public class DMStatCollector implements Runnable {

	// Constants
	static boolean DEBUG = Global.DEBUG;
    /**
     * Read timeout in milliseconds applied by initializeSocket; a readLine that blocks this long
     * throws SocketTimeoutException, which getStats reports as lost contact, apart from the retry
     * allowed for the first sample.
     */
    private static final int SO_TIMEOUT = 60000; //one minute
    /**
     * getStatmonCmd prefixes any command longer than this many characters with a "cmdSize=" field.
     */
    private static final int MAX_CMD_LENGTH = 1440;
    /**
     * Timeouts tolerated while waiting for the first sample after the titles line: with 1, the
     * first timeout loops back to readLine and the second (retries 2 > 1) ends collection, so that
     * wait can last about two SO_TIMEOUT periods.
     */
    private static final int MAX_FIRST_READLINE_RETRIES = 1; /* don't change me */
    /**
     * Highest protocol version checkStatmonVersion accepts: a titles line starting "v5 " or "v3 "
     * passes, one starting "v6 " is rejected.
     */
    private static final int STATMON_VERSION = 5;
    /**
     * Values for the byParent flag passed to update methods and makeComputedStat; getStats passes
     * CHILD only for the first sample line and PARENT for every later one.
     */
    private static final boolean CHILD = true;
    private static final boolean PARENT = false;

    // Configuration Variables
    private String dmhostname;
    private String dmusername;
    private int portNumber;
    /**
     * Sent verbatim as the "visibility=" field of the command.
     */
    private String VIS;
    /**
     * When set, the sent command and each received line are echoed to Global.err in quotes.
     */
    private boolean traceMode;

    // Key Variables
    private List<String> statnames;
    /**
     * Top-level stats built by parseTitles and updated in this order by processMetersLine;
     * formatTitles, outputLine and outputSummary read statnames at the same index, so the two
     * lists are walked in parallel.
     */
    private List<Stat> stats; 
    private OutputFormatter outFormat;
    /**
     * Value lines processed so far; 0 means the titles line has not been parsed yet, and the count
     * also selects CHILD updates and decides when titles and the summary are written.
     */
    private long actualCount = 0;
    private long interval;
    private boolean usingDefaultInterval;
    /**
     * interval converted to milliseconds; getStats subtracts processing and read time from it to
     * decide how long to sleep.
     */
    private long intervalMillis;
    /**
     * Samples to collect; -1 is sent as "count=-".
     */
    private long requestedCount;
    private ObjectResolver resolver;
    /**
     * Table options keyed by lower-case stat path; parseTitles removes each entry as it uses it,
     * and a present key with a null value means the path had no top parameters.
     */
    private Map<String, TableStat.Options> tableOpts;
    private boolean timingTrace;
    private boolean memTrace;
    
    /**
     * Public and static: the latest connection made, which ShutdownSummary closes to wake a
     * blocked read. Each collector reads from and closes its own socket.
     */
    public static Socket dmSocket = null;
    
	public static LinkedHashMap<String, Stat[]> newSetElementMap = new LinkedHashMap<>();
	public static LinkedHashMap<String, Stat> newSetElementreadwritecallMap = new LinkedHashMap<>();
	public static int counter = 0;
	/**
	 * Created on first use by dupCsUpdate and never reset in this class, so ids recorded during
	 * one call stay visible to every later call from any collector.
	 */
	public static HashMap<Long, Stat> dupStatMap = null;
	/**
	 * Copy of statnames taken at construction; parseTitles walks it beside the top-level title
	 * groups to check their count and choose each table's type.
	 */
	protected List<String> statPathList;

    /* Main entry point for DM Stat Collection */
    public DMStatCollector(String dmhostname, String dmusername, 
    					   int            portNumber, 
    					   List<String>   statnames, 
    				       OutputFormatter    outFormat, 
    				       boolean        usingDefaultInterval, 
    				       long           interval, 
    					   long           requestedCount, 
    					   Map<String, TableStat.Options> tableOpts,
    					   ObjectResolver resolver,
    					   boolean		  traceMode,
    					   boolean		  timingTrace,
    					   boolean		  memTrace,
    					   String         VIS)
    {
    	this.dmhostname          = dmhostname;
    	this.dmusername          = dmusername;
    	this.portNumber		     = portNumber;
    	
	    //Use this copy of the stat names to check for table stats
	    statPathList = new ArrayList<String>( statnames );

    	this.statnames           = statnames;
    	this.stats               = new ArrayList<Stat>();
    	this.outFormat               = outFormat;
    	this.usingDefaultInterval= usingDefaultInterval;
    	this.interval            = interval;
    	// Seconds to milliseconds: an interval of 5 gives 5000.
    	this.intervalMillis      = interval * 1000;
    	this.requestedCount      = requestedCount;
    	this.tableOpts           = tableOpts;
    	this.resolver			 = resolver;
    	this.traceMode			 = traceMode;
    	this.timingTrace		 = timingTrace;
    	this.memTrace			 = memTrace;
    	this.VIS				 = VIS;
    }

    /* constructor used by getRawResponse */
    private DMStatCollector (String dmhostname, int portNumber, String statName)
    {
    	// Sets only host, port and a one-element name list; every other field keeps its default,
    	// including a null outFormat, so getRawResponse only calls initializeSocket and
    	// closeSocket on this instance.
    	this.dmhostname		= dmhostname;
		this.portNumber		= portNumber;
		this.statnames		= Collections.singletonList(statName);
    }
    
    /* Main thread routine */
    public void run() 
    {
    	try {
	    
    		if (DEBUG)
    			Global.err.println(Thread.currentThread().getName() + " is running");

    		// Built before connecting; its count field depends on the formatter's data mode.
    		String statmonCmd = getStatmonCmd();

    		BufferedReader in = null;
    		PrintWriter out = null;
    		Socket socket = null;

    		try {
				// create socket and connection to DM, trying the host name and its variants in turn
    			String[] dmhostnameVariation =
    			{   
    				dmhostname,
    				dmhostname+"b",
    				dmhostname+"c"
    			};

    			// Tries the plain name, then with "b", then with "c" appended (for "h": "h", "hb",
    			// "hc"); the first socket that connects ends the loop, and only a failure on the
    			// last variant is fatal.
    			for ( int i = 0 ; i < dmhostnameVariation.length ; i++ ) {
    				try {
    					// dmSocket is static, so it holds the latest connection made by any
    					// collector; this one keeps its own in socket.
    					socket = dmSocket = initializeSocket( dmhostnameVariation[i], portNumber );
    					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    					out = new PrintWriter(socket.getOutputStream(), true);
    					
    					if (DEBUG) Global.err.println("Connect succeeded to: " + dmhostnameVariation[i]);
	    				break;
    				} catch (IOException ioe) {
    					if (DEBUG)
    						Global.err.println("Connect failed: " + dmhostnameVariation[i] + ": " + ioe.getMessage());
		            	if (i == dmhostnameVariation.length - 1) {
		        			if (Global.DEPENDANT)
		    		        	throw new StatsException(
		    		        		MessageFactory.makeErrorMoverConnectFailed(dmusername), 
		    		        		false, false);
		        			
		        			System.out.println("connection to DM failed");
		        			System.exit(1);
		        		}
    				}

    			}

    			// getStats signals both DM error lines and malformed data with
    			// IllegalArgumentException; the message prefix decides which error is reported
    			// below.
    			try {
	    			getStats( statmonCmd, socket, in, out );
    			} catch (IllegalArgumentException iae) {
    				if (DEBUG) iae.printStackTrace();
    				
    				// The stat name is the text between the first two single quotes, so "ERROR:
    				// unknown stat: 'a.b'" reports a.b.
    				if (iae.getMessage().startsWith("ERROR: unknown stat:") 
                || iae.getMessage().startsWith("ERROR: Incomplete stat:"))
    				{
    					if (Global.DEPENDANT)
    						throw new StatsException(
    								MessageFactory.makeErrorUnknownStat(iae.getMessage().split("'")[1]), 
    								false, false);

    					System.out.println("invalid stat: "+iae.getMessage().split("'")[1]);
    					System.exit(1);
    				} else if (iae.getMessage().startsWith("ERROR: Name not found")) {
    					
    					// The last space-separated word of the message is reported as the missing
    					// name.
    					String[] arr = iae.getMessage().split(" ");
    					
    					if (Global.DEPENDANT)
    						throw new StatsException(
    								MessageFactory.makeErrorNameNotFound(arr[arr.length-1]), 
    								false, false);

    					System.out.println("invalid params for default interval and/or min interval");
    					System.exit(1);
    				} else if (!iae.getMessage().equals("Socket closed")) {
    					if (Global.DEPENDANT)
    						throw new StatsException(
    								com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorMoverInvalidResponse(dmusername, 
    										iae.getMessage()), 
    										iae, true, false);

    					System.out.println("invalid response from DM: " + iae.getMessage());
    					System.exit(1);
    				}
    			} catch (IllegalStateException ise) {
    				if (DEBUG) ise.printStackTrace();
    				
    				if (Global.DEPENDANT)
    					throw new StatsException(
    							com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError(ise.getMessage()), 
    							ise, true, false);
    				
    				System.out.println(ise.getMessage());
    				System.exit(1);
    			}
    		} catch (StatsException e) {
    			// Shutdown.doShutdown runs with the exception's exit code even when building the
    			// message fails.
    			try {
    				Global.err.println(OutputFormatter.getCCMDMessage(e, dmusername));
    			} catch(Exception e2) {
    				if (DEBUG) e2.printStackTrace();
    			} finally {
    				Shutdown.doShutdown( e.getExitCode() );
    			}
    		} finally {
				// Runs on every path that leaves the inner try, including after a reported error,
				// so a summary of what was collected is attempted before the socket is closed.
				outputSummary();
    			closeSocket( socket, in, out );
    		}

    	} catch( OutOfMemoryError oom ) {

    		// Locking Shutdown.class together with the isProgramDead check lets only one collector
    		// thread report the out-of-memory condition.
    		synchronized( Shutdown.class ) {

    			if( !Shutdown.isProgramDead() ) {

    				if (DEBUG) Global.out.println(Runtime.getRuntime().freeMemory() + 
    						" / " + Runtime.getRuntime().totalMemory());
    				// Requests a collection before the error message is built; under DEBUG free
    				// memory is printed before and after it.
    				Runtime.getRuntime().gc();

    				if (DEBUG) Global.out.println(Runtime.getRuntime().freeMemory() + 
    						" / " + Runtime.getRuntime().totalMemory());
    				if( DEBUG ) Global.out.println( "[DMStatCollector] I'm out of memory" );
    				if (Global.DEPENDANT) {
	    				StatsException se = new StatsException(
	    					com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorOutOfMemory(), 
	    					false, false);
	    				Shutdown.setProgramIsDead( OutputFormatter.getCCMDMessage(se, dmusername) );
	    				Shutdown.doShutdown( se.getExitCode() );
    				} else {
    					System.out.println("out of memory");
    					System.exit(1);
    				}

    			}

    		}
    	}
    }

    /* parse DM input and store retrieved values */
    private void getStats(String statmonCmd, Socket dmSocket, BufferedReader in, PrintWriter out) throws StatsException {
    	
    	// Sends the command once; each loop pass then reads one line, parses titles on the first
    	// pass, feeds the sample into the stats, writes output and sleeps out the rest of the
    	// interval, ending with continue after the sleep or with break.
    	if (DEBUG) Global.err.println("getstats");
    	
    	// Send Statmon Cmd to DM
    	out.println(statmonCmd);
    	if (DEBUG) Global.err.println("out: "+statmonCmd);
    	if (traceMode)
    		Global.err.println("sent: '" + statmonCmd + "'");
    	
    	///////////////// read-process-sleep loop //////////////////
    	
    	String responseLine = "";
    	// Ends when the socket is closed or disconnected, otherwise only through the break
    	// statements inside.
    	while (!dmSocket.isClosed() && dmSocket.isConnected()) {
    		
    		// Time this pass spent blocked in readLine; it is subtracted from the sleep so a slow
    		// read does not stretch the interval.
    		long longestReadLine = 0;
    		long readLineTime = System.currentTimeMillis();
    		long t1 = 0;
    		
    		// read line sent from DM
    		try{
    			t1 = System.currentTimeMillis();
    			responseLine = in.readLine();
    			
    			// A null line means the DM closed the stream; the loop ends without an error.
    			if (responseLine == null) {
    				break; //check for EOF
    			}
    			readLineTime = System.currentTimeMillis(); //get post-readLine time
    			longestReadLine = readLineTime - t1;

    			if (timingTrace) {
    				Global.err.println("Successful readLine");
    				Global.err.println("\treadLine() took: " + (readLineTime - t1));
    				Global.err.println("\tCS timestamp after readLine: " + readLineTime);
    			}
    			
    			if (memTrace) {
    				if (!timingTrace)
    					Global.err.println("Successful readLine(): ");
    				long tot = Runtime.getRuntime().totalMemory();
    				long free = Runtime.getRuntime().freeMemory();
	    			Global.err.println(
	    			  "\tMemory Used:\t" + (tot-free) + "\n" +
	    			  "\tTotal Memory:\t" + tot + "\n" + 
	    			  "\tFree Memory:\t" + free + "\n"
	    			);
    			}
    			
    			if (DEBUG) Global.err.println("[success]readLine() took: " + (System.currentTimeMillis() - t1));
    			
    			if (DEBUG) Global.err.println("after readline");
    			
    			if (traceMode)
    				Global.err.println("received: '" + responseLine + "'");
    			// check for errors returned from DM in line
    			if (responseLine.indexOf("ERROR:") != -1) {
    				throw new IllegalArgumentException(responseLine);
    			}
    		
    		} catch (SocketTimeoutException ste) {
    			readLineTime = System.currentTimeMillis();
    			
    			if (timingTrace) {
    				Global.err.println("Timeout during readLine");
    				Global.err.println("\treadLine() took: " + (readLineTime - t1));
    				Global.err.println("\tCS timestamp after readLine: " + readLineTime);
    			}
    			
    			if (Global.DEPENDANT)
    				throw new StatsException(
    						MessageFactory.makeErrorMoverLostContact(dmusername), 
    						false, false);
    			
    			System.out.println("lost contact with DM");
    			System.exit(1);
    		} catch (SocketException se) {
    			// A read failing with the message "Socket closed" is passed on as the quiet case
    			// in run rather than reported as lost contact.
    			if (se.getMessage().equals("Socket closed"))
    				throw new IllegalArgumentException("Socket closed");
    			
    			if (Global.DEPENDANT)
    				throw new StatsException(
    						MessageFactory.makeErrorMoverLostContact(dmusername), 
    						false, false);
    			
    			System.out.println("lost contact with DM");
    			System.exit(1);
    		} catch (IOException ioe) {
    			if (Global.DEPENDANT)
    				throw new StatsException(
    						MessageFactory.makeErrorMoverLostContact(dmusername), 
    						false, false);
    			
    			System.out.println("lost contact with DM");
    			System.exit(1);
    		}
    		
    		// An interrupted thread skips processing and drops to the else branch.
    		if (responseLine != null  && !Thread.currentThread().isInterrupted()) {

    			// init vars for timing
    			long mytime = 0;
    			long t = 0;

    			if (DEBUG) Global.err.println("responseLine size: " + responseLine.length());
    			
    			if (DEBUG) {
    				mytime = System.currentTimeMillis();
    				t = System.currentTimeMillis();
    			}
    			
    			if (timingTrace)
    				mytime = System.currentTimeMillis();
    			
    			// checkStatmonVersion either returns true or throws or exits, so on the first pass
    			// this branch always parses the titles and then reads the first sample into
    			// responseLine.
    			if (actualCount == 0 && checkStatmonVersion(responseLine)) {
   					parseTitles(responseLine);
   					
   					if (memTrace) {
	        			Global.err.println("After parseTitles(): ");
	        			long tot = Runtime.getRuntime().totalMemory();
	        			long free = Runtime.getRuntime().freeMemory();
	        			Global.err.println(
			    			  "\tMemory Used:\t" + (tot-free) + "\n" +
			    			  "\tTotal Memory:\t" + tot + "\n" + 
			    			  "\tFree Memory:\t" + free + "\n"
			    			);
	    			}
    				
   					if (DEBUG) Global.err.println("parsetitles: " + (System.currentTimeMillis() - t));
   					
   					// The titles line carries no values, so the first sample must be read here
   					// before processMetersLine runs below.
   					int firstSampleReceived = 0;
   					int firstSampleRetries = 0;
   					long t_inner = System.currentTimeMillis();

   					// This is for getting the first sample back from the DM in case the first sample times out.
   					while( firstSampleReceived == 0 ) {
   						try {
   							responseLine = in.readLine();
   							if (memTrace) {
    			        		Global.err.println("After readLine(): ");
    			        		long tot = Runtime.getRuntime().totalMemory();
    			        		long free = Runtime.getRuntime().freeMemory();
    		        			Global.err.println(
    				    			  "\tMemory Used:\t" + (tot-free) + "\n" +
    				    			  "\tTotal Memory:\t" + tot + "\n" + 
    				    			  "\tFree Memory:\t" + free + "\n"
    				    			);
    			        	}
   							// A null here is handled as a timeout, so end of stream right after
   							// the titles uses up the retry and a second null ends collection.
   							if( null == responseLine ) {
   								throw new SocketTimeoutException();
   							}
   							
   							readLineTime = System.currentTimeMillis();
   							// Adds the wait since the titles were parsed, so the sleep after the
   							// first sample also accounts for this read.
   							longestReadLine += readLineTime - t_inner;
   							
   							if (timingTrace)
   								Global.err.println("\tGot first sample from DM at: " + System.currentTimeMillis());
   							
   							firstSampleReceived = 1;
   							if (DEBUG) Global.err.println("responseLine size: " + responseLine.length());

   							if (traceMode)
   								Global.err.println("received: '" + responseLine + "'");
   						} catch( SocketTimeoutException ste2 ) {
   							firstSampleRetries++;
   							if (timingTrace)
   								Global.err.println("\tFirst sample timeout ("+firstSampleRetries+"/"+ MAX_FIRST_READLINE_RETRIES+") at: " + System.currentTimeMillis());
   							
   							// With MAX_FIRST_READLINE_RETRIES at 1 this is reached on the second
   							// failure.
   							if( firstSampleRetries > MAX_FIRST_READLINE_RETRIES ) {
   								if (DEBUG) Global.err.println( "firstSampleRetries (exception): " + firstSampleRetries );
   								if (Global.DEPENDANT)
   									throw new StatsException(
   											MessageFactory.makeErrorMoverLostContact(dmusername), 
   											false, false);

   								System.out.println("lost contact with DM");
   								System.exit(1);
   							}
   						} catch (SocketException se) {
   							if (se.getMessage().equals("Socket closed"))
   								throw new IllegalArgumentException("Socket closed");
   							
   							if (Global.DEPENDANT)
   								throw new StatsException(
   										MessageFactory.makeErrorMoverLostContact(dmusername), 
   										false, false);

   							System.out.println("lost contact with DM");
   							System.exit(1);
   						} catch (IOException ioe) {
   							if (Global.DEPENDANT)
   								throw new StatsException(
   										MessageFactory.makeErrorMoverLostContact(dmusername), 
   										false, false);

   							System.out.println("lost contact with DM");
   							System.exit(1);
   						}
   					}
   					
   					if( DEBUG ) Global.err.println( "firstSampleRetries (got readLine): " + firstSampleRetries );
   					if (DEBUG) Global.err.println("readline: " + (System.currentTimeMillis() - t)); 
   				}

    			if (DEBUG) {
    				Global.err.println("thread="+Thread.currentThread().getName()+" isInterrupted=" + Thread.currentThread().isInterrupted());
    				t = System.currentTimeMillis();
    			}

    			// Process meter line and return timestamp
    			String timeStamp = "";
    			try {
    				// The first sample updates with CHILD and every later one with PARENT.
    				if (actualCount == 0) {
    					timeStamp = processMetersLine(responseLine, CHILD);
    				} else {
    					timeStamp = processMetersLine(responseLine, PARENT);
    				}
    				// A non-numeric timestamp surfaces as NumberFormatException and, like an index
    				// error while slicing the line, is rethrown as IllegalArgumentException so run
    				// reports an invalid response.
    				Global.lastTimeStamp = Long.parseLong(timeStamp);
					
					if (memTrace) {
	        			Global.err.println("After processMetersLine(): ");
	        			long tot = Runtime.getRuntime().totalMemory();
	        			long free = Runtime.getRuntime().freeMemory();
	        			Global.err.println(
			    			  "\tMemory Used:\t" + (tot-free) + "\n" +
			    			  "\tTotal Memory:\t" + tot + "\n" + 
			    			  "\tFree Memory:\t" + free + "\n"
			    			);
        			}
    				
    				if( timingTrace ) {
    					Global.err.println("\tDM time of last sample: " + timeStamp);
    				} 
    			} catch (NumberFormatException nfe) {
    				if (DEBUG) nfe.printStackTrace();
    				throw new IllegalArgumentException(nfe.getMessage());
    			} catch (IndexOutOfBoundsException ioobe) {
    				if (DEBUG) ioobe.printStackTrace();
    				throw new IllegalArgumentException(ioobe.getMessage());
    			}	
    			
    			if (DEBUG) {
    				Global.err.println("processmeters took: " + (System.currentTimeMillis() - t));
    				t = System.currentTimeMillis();
    			}
    			// The formatter reads the current stat objects from this field.
    			outFormat.statsObjects = stats;

    			if( ObjectResolver.newElements ) {
    				ObjectResolver.newElements = false;
    			} 

    			try {
    				// Non-RAW output starts with the second sample (actualCount 1), since the
    				// first never reaches outputLine here; CSV titles are written right before
    				// that line, while TEXT and RAW titles are written on the first pass and RAW
    				// also outputs the first sample.
    				if (actualCount > 0) {
    					if (actualCount == 1 && outFormat.getFormat() == OutputFormatter.CSV && 
    							outFormat.getDataMode() != OutputFormatter.RAW) {
    						formatTitles();
    					}

    					if (DEBUG) Global.err.println("ts: outputLine call: " + System.currentTimeMillis());

    					outputLine(timeStamp);
    					
    					if (memTrace) {
    						Global.err.println("After outputLine(): ");
    	        			long tot = Runtime.getRuntime().totalMemory();
    	        			long free = Runtime.getRuntime().freeMemory();
    	        			Global.err.println(
    				    			  "\tMemory Used:\t" + (tot-free) + "\n" +
    				    			  "\tTotal Memory:\t" + tot + "\n" + 
    				    			  "\tFree Memory:\t" + free + "\n"
    				    			);
    	        			}

    					if (DEBUG) Global.err.println("ts: outputLine return: " + System.currentTimeMillis());

    				} else {
        				if (outFormat.getFormat() == OutputFormatter.TEXT || 
        						outFormat.getDataMode() == OutputFormatter.RAW)
        					formatTitles();

        				if (memTrace) {
	        				Global.err.println("After formatTitles(): ");
		        			long tot = Runtime.getRuntime().totalMemory();
		        			long free = Runtime.getRuntime().freeMemory();
	        				Global.err.println(
			    			  "\tMemory Used:\t" + (tot-free) + "\n" +
			    			  "\tTotal Memory:\t" + tot + "\n" + 
			    			  "\tFree Memory:\t" + free + "\n"
			    			);
	        			}
        				
        				if (actualCount == 0 && outFormat.getDataMode() == OutputFormatter.RAW) {
        					outputLine(timeStamp);
            			}
					}
    			} catch(InterruptedException ie) {    
            		if (DEBUG) Global.err.println(Thread.currentThread().getName() + " interrupted");
            		break; 
    			}

    			if (DEBUG) {
    				Global.err.println("outputline took: " + (System.currentTimeMillis() - t));
    				t = System.currentTimeMillis();
    			}
    			// Counted after output, so the sleep rules below see the number of samples already
    			// handled.
    			actualCount++;

    			if (DEBUG) {
    				Global.err.println("print overflowflag took: " + (System.currentTimeMillis() - t));
    				Global.err.println("Main loop took: " + (System.currentTimeMillis() - mytime));
    			}

    			if( timingTrace ) {
    				long currentTime = System.currentTimeMillis();
    				Global.err.println( "DMSC loop complete:" ); 
    				Global.err.println( "\tCS loop complete time: " + currentTime );
    				Global.err.println( "\tCS loop took (looptime): " + (currentTime - mytime) );
    				Global.err.println( "\tCS loop took (lineReadTime): " + (currentTime - readLineTime) );
				} 
										
    			// Sleep the remaining interval unless the delay is less
    			try {		    				
    				if( timingTrace )
    					Global.err.println( "Computing DMSC loop sleep time:" );
    				
    				if (DEBUG) Global.err.println("readLineTime: " + readLineTime);
    				// Time since the last readLine returned, which is the processing time of this
    				// pass.
    				long lineReadTime = System.currentTimeMillis() - readLineTime;

    				if( timingTrace ) {
    					Global.err.println( "\tCS loop took new (lineReadTime): " + lineReadTime );
    					Global.err.println( "\tInterval ms minus loop time: " + (intervalMillis - lineReadTime));
    				}
    				
    				// Remaining wait is interval minus processing minus blocking: with
    				// intervalMillis 5000, 200 ms of processing and a 1000 ms read, readTime is
    				// 3800 and the sleep below is 3750.
    				long readTime = (intervalMillis - (lineReadTime)) - longestReadLine;

    				if( timingTrace ) {
    					Global.err.println( "\t...calculated READLINE_BLOCK_TIME: " + longestReadLine );
    					Global.err.println( "\t...minus READLINE_BLOCK_TIME: " + readTime );
    				}
    				
					// Data already buffered means the collector is behind, so it skips the sleep.
					boolean moreInBuffer = false;
    				if( in.ready() )
    					moreInBuffer = true;

    				// Keeps a 50 ms margin; zero or negative results mean no sleep.
    				long tempSleep = readTime - 50;				    					
    				long sleepTime = (tempSleep > 0 && !moreInBuffer) ? tempSleep : 0;
    				    			
	    			if (DEBUG) Global.err.println("ts: before DMSC sleep: " + System.currentTimeMillis());
	    			if (DEBUG) Global.err.println("going to sleep...");

    				long isrs = 0;
    				if (DEBUG) isrs = System.currentTimeMillis();
    				if( timingTrace ) {
    					Global.err.println( "DMSC sleeping:" );
    					Global.err.println( "\tDMSC trying to sleep for: " + sleepTime );
    					Global.err.println( "\tCS time before sleep: " + System.currentTimeMillis() );
    				}

    				// RAW skips the sleep after the first sample and once requestedCount samples
    				// are done; other modes request requestedCount + 1 samples and skip it only
    				// once actualCount passes requestedCount.
    				if( outFormat.getDataMode() == OutputFormatter.RAW ) {
    					if( actualCount == 1 || (requestedCount > 0 && actualCount == requestedCount) ) {
							Thread.sleep( 0 );
    					} else {
	    					Thread.sleep( sleepTime );
    					}
    				} else {
    					if (requestedCount > 0 && actualCount > requestedCount) {
							Thread.sleep(0);
    					} else {
    						Thread.sleep( sleepTime );
    					}
    				}
	    			if (DEBUG) {
	    				long slept = System.currentTimeMillis() - isrs;
    					long diff = Math.abs(slept - sleepTime);
    					if (diff > 2) {
    						Global.err.println("!!! abs(sleep - sleepTime) = (" + 
    							slept + " - " + 
    							sleepTime + ") = " + diff + " > 2");
    					}
    				}
    				
    				if( timingTrace ) {
    					long now = System.currentTimeMillis();
    					Global.err.println( "\tCS time after sleep: " + now );
    				}

					if (DEBUG) Global.err.println("ts: after DMSC sleep: " + System.currentTimeMillis());
    				if (DEBUG) Global.err.println("sleeptime: " + sleepTime);
    				// The only path that returns to the top of the loop.
    				continue;
	    		} catch(InterruptedException ie) {
	    			if (DEBUG) Global.err.println(Thread.currentThread().getName() + " interrupted");
        			if (DEBUG) Global.err.println(Thread.currentThread().getName() + " closing");
    			} catch(IOException e) {
        			if (DEBUG) Global.err.println(Thread.currentThread().getName() + " interrupted");
        			if (DEBUG) Global.err.println(Thread.currentThread().getName() + " closing");
        		}

    		} else {
    			// Reached only when the thread was interrupted, since a null line breaks out
    			// before the branch above.
    			if (DEBUG) Global.err.println(Thread.currentThread().getName() + " closing");
    			if (DEBUG) Global.err.println("actualCount: " + actualCount);
    			if (actualCount == 0 && !Thread.currentThread().isInterrupted())
    			{
    				if (Global.DEPENDANT)
    				throw new StatsException(
    						MessageFactory.makeErrorMoverLostContact(dmusername), 
    						false, false);
    				
    				System.out.println("lost contact with DM");
    				System.exit(1);
    				continue;
    			}
    		}
    		// Ends the loop after an interrupt or a failed sleep.
    		break;
    	}

    	// Runs after end of stream, an interrupt or a failed loop condition; an exception thrown
    	// from the loop skips it.
    	ObjectResolver.killResolvers();
    	
    }

    /* parseTitles handles the first line of statmon data to initialize all necessary stats */
    private void parseTitles(String titlesLine) 
    		throws StatsException
    {
	  // Each top-level group of the titles line describes one requested stat: no inner groups
	  // means a single stat, one inner group a computed or auto-extending stat, more than one a
	  // table whose first inner group is the table's own definition.
	  long startTime = 0;

	  if (DEBUG) startTime = System.currentTimeMillis();
      
	  // CSV output uses the legacy title layout for tables and strips "id=" prefixes from member
	  // titles below.
	  boolean dmLegacyTitlesSpec = (outFormat.getFormat() == OutputFormatter.CSV);
      int x = 0;
      int dataMode = outFormat.getDataMode();

      // The "vN " prefix lies outside any bracket, so getGroups returns only the stat groups.
      List<String> topLevel = getGroups( titlesLine );

      // A count mismatch is thrown as IllegalArgumentException and reported by run as an invalid
      // response.
      if (topLevel.size() != this.statPathList.size()){
				throw new IllegalArgumentException(
			      "Expected number of stats does not match number of stats received. " +
			      "(Expected " + this.statPathList.size() + " got " + topLevel.size() + ")"
			    );
      }
      	
    	if (DEBUG) Global.out.println("DMSC statnames: "+statnames);
      	if (DEBUG) Global.out.println("DMSC titlesLine: "+titlesLine);
      	if (DEBUG) Global.out.println("DMSC groups: "+topLevel);
      	
      // x indexes topLevel in step with the iterator over statPathList.
      for (Iterator it = this.statPathList.iterator(); it.hasNext(); x++) {
    	String statName = topLevel.get(x);
    	String statPath = (String) it.next();
    	
        List<String> statTitles = getGroups( statName );
        
        StatInfo si;
        TableStat.Options tableOptions;
        if (statTitles.isEmpty()) {
	      si = new StatInfo(statName);
	  	  si.title = resolver.resolveTitle(si.title);
	  	  if(DEBUG) Global.err.println("DMSC Single: "+si.title);
		  
	  	  Stat stat = new SingleStat(si.title, si.type, si.title, si.length, si.factor, dataMode);
	  	  stats.add(stat);
		  
        } else if (statTitles.size() == 1) {
        	  List<String> subtitles = getGroups(statTitles.get(0));
        	  
        	  // A single group that itself holds exactly one group is auto-extending: each of its
        	  // inner groups becomes a separate top-level stat, single or computed.
        	  if (subtitles.size() == 1) {
        		  // auto-extending stat: each member becomes a stat of its own
        		  for (String subtitle : getGroups(subtitles.get(0))) {
        			  List<String> subgroups = getGroups(subtitle);

        			  if (subgroups.isEmpty()) {
        				  si = new StatInfo(subtitle);
        				  si.title = resolver.resolveTitle(si.title);
        				  if(DEBUG) Global.err.println("DMSC Single in Auto-extend: "+si.title);

        				  // Member stats get an empty name, while top-level singles use their
        				  // title as the name.
        				  stats.add(new SingleStat(new String(), si.type, si.title, si.length, si.factor, dataMode));
        			  } else {
        				  ComputedStat newCs = makeComputedStat(subgroups, PARENT);
        				  if(DEBUG) Global.err.println("DMSC Computed in Auto-extend: "+newCs.title);
        				  stats.add(newCs);
        			  }
        		  }
        	  } else {
        		  ComputedStat newCs = makeComputedStat(statTitles, PARENT);
        		  if(DEBUG) Global.err.println("DMSC Computed: "+newCs.title);
        		  stats.add(newCs);
        	  }
          
        } else if (statTitles.size() > 1) {
			   // A present key is consumed even when its value is null, which means the table had
			   // no top parameters.
			   if (tableOpts.containsKey(statPath.toLowerCase())) {
				  tableOptions = tableOpts.remove(statPath.toLowerCase());
				   if (tableOptions == null) { //no top params
					   tableOptions = new TableStat.Options(ObjectResolver.NO_RESOLVE);
				   }
			   } else if (statPath.contains(".top_listLen:")||statPath.contains(".top_field:")||statPath.contains(".top_sortOrder:")) {
				   statPath = statPath.replaceAll(".top_listLen:\\d+", "");
				   statPath = statPath.replaceAll(".top_field:\\w+", "");
				   statPath = statPath.replaceAll(".top_sortOrder:\\w+", "");
				   tableOptions = tableOpts.remove(statPath.toLowerCase());
				   
				   if (tableOptions == null) { //no top params
					   tableOptions = new TableStat.Options(ObjectResolver.NO_RESOLVE);
				   } 
			   } else {
				   tableOptions = new TableStat.Options(ObjectResolver.NO_RESOLVE);
			   }

			   // The first inner group is the table's own definition; removing it leaves only
			   // column definitions in statTitles.
			   si = new StatInfo(statTitles.remove(0));
	          
			   si.title = resolver.resolveTitle(si.title);

	           Stat.AggregateStat stat;

        	  // The first matching branch picks the table class and resolver type, so branch order
        	  // matters; a metavolume table titled "MetaVol" with exactly 10 columns gets
        	  // TfsvolTable.
        	  if (tableOptions.getType() == ObjectResolver.METAVOL ||
        		  (statPath.toLowerCase().startsWith("store.logicalvolume.metavolume") && 
        				  (tableOptions.getType() == ObjectResolver.NO_RESOLVE ))) {
        		  if (si.title.equals("MetaVol") && statTitles.size() == 10) {
        			  stat = new TfsvolTable(
						  si.title,
						  si.length,
						  tableOptions,
						  resolver,
						  dmLegacyTitlesSpec,
						  dataMode
        			  );
        		  } else {
	        	  	stat = new TableStat(
						  si.title, 
						  si.length, 
						  tableOptions,
						  resolver,
						  dmLegacyTitlesSpec,
						  dataMode
					);
        		  }
        	  } else if (tableOptions.getType() == ObjectResolver.CIFSNFSMERGE) {
                 stat =  new CifsNfsMergeTable(
					 si.title, 
					 si.length, 
					 tableOptions,
					 resolver,
					 dmLegacyTitlesSpec,
					 dataMode
                 );

        	  }  else if (statPath.toLowerCase().matches("nfs\\.v\\d\\.op")) {
        		  
        		  stat =  new NfsTable(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
        		  );
        		  
        	  } else if (statPath.toLowerCase().startsWith("nfs.client") ||
        			  	 statPath.matches("(?i)cifs.client(\\..*){0,1}")) {
    	          // Client list paths set the resolver type to CIFSNFSCLIENTS, overriding the
    	          // stored option type.
    	          tableOptions.setType(ObjectResolver.CIFSNFSCLIENTS);
    	          stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
    	          );
    		  } else if (statPath.toLowerCase().startsWith("nfs.user")) {
		  		  tableOptions.setType(ObjectResolver.UID);
		  		  stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
		  		  );
    		  } else if (statPath.toLowerCase().startsWith("nfs.group")) {
				  tableOptions.setType(ObjectResolver.GID);
				  stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
				  );
				  
    		  } else if (statPath.toLowerCase().matches("store\\.volume\\.[^\\*]+?\\.filesystem.*?")) {
    	          tableOptions.setType(ObjectResolver.FS);
    	          stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
    	          );

    	      } else if (statPath.toLowerCase().startsWith("store.volume")) {
    	          tableOptions.setType(ObjectResolver.DVOL);
    	          stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
    	          );
    	      } else if ((statPath.toLowerCase().startsWith("store.diskvolume")) &&
    	    		     tableOptions.getType() == ObjectResolver.NO_RESOLVE) {
    	          tableOptions.setType(ObjectResolver.DVOL); // just change type to get to the default method for parsing extensions
    	          stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
    	          );

    	      } else if (statPath.toLowerCase().startsWith("fs.qtree") &&
    	    		  	 tableOptions.getType() == ObjectResolver.NO_RESOLVE) {
    	          tableOptions.setType(ObjectResolver.QTREE); // just change type to get to the default method for parsing extensions
    	          stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
    	          );

    	      } else if ((statPath.toLowerCase().startsWith("fs.ufs.findnode")||
    	    		  	  statPath.toLowerCase().startsWith("fs.ufs.indirectblk")||
    	    		  	  statPath.toLowerCase().startsWith("fs.ufs.name")) && 
    	    		  	  tableOptions.getType() == ObjectResolver.NO_RESOLVE) {

    	          // Only the bare path or a ".*." wildcard form resolves to file systems:
    	          // "fs.ufs.findnode.*.x" gets FS, while "fs.ufs.findnode.fs1" keeps NO_RESOLVE.
    	          if (statPath.matches("(?i)fs.ufs.findnode(\\.\\*\\..*){0,1}")||
    	        	  statPath.matches("(?i)fs.ufs.indirectblk(\\.\\*\\..*){0,1}")||
    	        	  statPath.matches("(?i)fs.ufs.name(\\.\\*\\..*){0,1}")) {
        	          tableOptions.setType(ObjectResolver.FS);
    	          }

    	          stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
    	          );

    	      } else { //its a normal table
	        	  stat = new TableStat(
					  si.title, 
					  si.length, 
					  tableOptions,
					  resolver,
					  dmLegacyTitlesSpec,
					  dataMode
					);
		  }
		  
		  // Each column definition becomes a member: no inner group gives a single stat, one group
		  // a computed stat, more a nested table.
		  for (String subtitle : statTitles) {
			  List<String> subgroups = getGroups(subtitle);
			  
			  if (subgroups.isEmpty()) {
				  if(DEBUG) Global.err.println("DMSC Single in Table: "+subtitle);	  

				  si = new StatInfo(subtitle);
				  // In CSV mode a title such as "id=3 Name" keeps only the text after the space
				  // that follows "id=", giving "Name"; with no such space indexOf returns -1 and
				  // the whole title is kept.
				  if (dmLegacyTitlesSpec && si.title.contains("id=")) {
					  int idIndex = si.title.indexOf("id=" );
					  int afterIdIndex = si.title.indexOf( ' ', idIndex) + 1;
					  si.title = si.title.substring(afterIdIndex, si.title.length());
				  } else {
					  si.title = resolver.resolveTitle(si.title);
				  }
				  
				  SingleStat s = new SingleStat(new String(), si.type, si.title, si.length, si.factor, dataMode);
				  stat.addStat(s);
			  } else if (subgroups.size() == 1) {
				  if(DEBUG) Global.err.println("DMSC Computed in Table: "+subtitle);
				  
				  stat.addStat(makeComputedStat(subgroups, PARENT));
			  } else if (subgroups.size() > 1) {
				  if(DEBUG) Global.err.println("DMSC Table in Table: "+subtitle);	  
				  stat.addStat((TableStat) parseNestedTitles(subtitle));
			  }
		  }
		  stats.add(stat);
        } 
      }

      if( DEBUG )
       Global.err.println( "DMSC parseTitles took: " + (System.currentTimeMillis() - startTime) );
    }
    
    /**
     * Wraps the text in brackets and builds a stat from each group inside: one inner group gives a
     * CHILD computed stat, several give a table with fresh NO_RESOLVE options whose members are
     * built as in parseTitles. Only the stat from the last such group is returned, null if none
     * qualifies, and callers cast it to TableStat or ComputedStat.
     */
    private Stat parseNestedTitles(String titles) 
    		throws StatsException
    {
	  boolean dmLegacyTitlesSpec = (outFormat.getFormat() == OutputFormatter.CSV);
      
      StatInfo si;
      TableStat.Options tableOptions;
      int dataMode = outFormat.getDataMode();
		  
		  int x = 0;
		  Stat t = null;

          // The added brackets make the whole text one top-level group, so a single nested
          // definition is seen as one entry.
          List<String> tableTitlesLevel = getGroups("[ " + titles + " ]");
          for (String tableTitles : tableTitlesLevel) {
        	  List<String> subtitles = getGroups(tableTitles);

        	  if (subtitles.size() == 1) {
        		  if(DEBUG) Global.err.println("DMSC Inner Computed: "+tableTitles);
        		  t = makeComputedStat(subtitles, CHILD);
        	  } else if (subtitles.size() > 1) {
        		  tableOptions = new TableStat.Options(ObjectResolver.NO_RESOLVE);
        		  
        		  si = new StatInfo(subtitles.remove(0));
            	  	  
        		  si.title = resolver.resolveTitle(si.title);
        		  if(DEBUG) Global.err.println("DMSC Inner Table: "+si.title);

				  Stat.AggregateStat stat;
				  
				  if (tableOptions.getType() == ObjectResolver.CIFSNFSMERGE) {
	                 stat =  new CifsNfsMergeTable(
						 si.title, 
						 si.length, 
						 tableOptions,
						 resolver,
						 dmLegacyTitlesSpec,
						 dataMode
	                 );

				  } else if (si.title.equals("Filesystem")) {
					  tableOptions.setType(ObjectResolver.FS);
					  stat = new TableStat(
						  si.title, 
						  si.length, 
						  tableOptions,
						  resolver,
						  dmLegacyTitlesSpec,
						  dataMode
					  );
		  
				  } else {
					  stat = new TableStat(
						  si.title, 
						  si.length, 
						  tableOptions,
						  resolver,
						  dmLegacyTitlesSpec,
						  dataMode
					  );
				  }
		  
				  for (String subtitle : subtitles) {
					  List<String> subsubtitles = getGroups(subtitle);
		
					  if (subsubtitles.isEmpty()) {
						  si = new StatInfo(subtitle);
		            	  	  
						  si.title = resolver.resolveTitle(si.title);
				  
						  if(DEBUG) Global.err.println("DMSC Single in Inner Table: "+si.title);		  
						  SingleStat s = new SingleStat(new String(), si.type, si.title, si.length, si.factor, dataMode);
						  stat.addStat(s);
					  } else if (subsubtitles.size() == 1) {
						  if(DEBUG) Global.err.println("DMSC Computed in Inner Table: "+tableTitles);	  

						  stat.addStat(makeComputedStat(subsubtitles, PARENT));
					  } else if (subsubtitles.size() > 1) {
						  if(DEBUG) Global.err.println("DMSC Table in Inner Table: "+subtitle);	  
						  stat.addStat((TableStat) parseNestedTitles(subtitle));
					  }
				  }
				  
				  t = stat;
        	  }
        	  x++;
          }
      return t;
    }
    
    /**
     * The first group of titles.get(0) is the computed stat's definition and the rest are its
     * operands: a plain operand becomes a DiffStat, a group with two inner groups a table, any
     * other group a nested computed stat.
     */
    public ComputedStat makeComputedStat(List<String> titles, boolean byParent) 
    		throws StatsException
    {
    	boolean dmLegacyTitlesSpec = (outFormat.getFormat() == OutputFormatter.CSV);

    	List<String> csTitles = getGroups( titles.get(0) );
    	// Local operand list, separate from the stats field.
    	List<Stat> stats = new ArrayList<Stat>();
    	
    	// An empty definition group is rejected.
    	if (csTitles.size() < 1) {
    		throw new IllegalArgumentException("Invalid computed stat meta format");
    	}

        StatInfo csInfo = new StatInfo(csTitles.remove(0));
        
        int dataMode;
		// Operands of a type containing "c_", or any operand in RAW mode, use the formatter's
		// mode; all others are fed as RATE.
		if (csInfo.type.contains("c_") || outFormat.getDataMode() == OutputFormatter.RAW) { //is dependant on parent
			dataMode = outFormat.getDataMode();
		} else {
			dataMode = OutputFormatter.RATE;
		}
        
        for (String title : csTitles) {
        	List<String> position = getGroups(title);
        	if (position.size() > 0) {
        		// The first inner group is the table's definition; removing it leaves one member
        		// definition, which must be a single or computed stat.
        		if (position.size() == 2) {
        			//parsing table in computedstat
        			TableStat.Options tableOptions = new TableStat.Options(ObjectResolver.NO_RESOLVE);
        			StatInfo tableInfo = new StatInfo(position.remove(0));
        			
               	  	tableInfo.title = resolver.resolveTitle(tableInfo.title);
                
               	  	if(DEBUG) Global.err.println("DMSC Inner Table: "+tableInfo.title);
                	  	
               	  	Stat.AggregateStat stat = new TableStat(
						  tableInfo.title, 
						  tableInfo.length, 
						  tableOptions,
						  resolver,
						  dmLegacyTitlesSpec,
						  dataMode
               	  	);
      	         
        			for (String subtitle : position) {
        				List<String> subgroups = getGroups(subtitle);
					  
        				if (subgroups.isEmpty()) {
        					StatInfo memberInfo = new StatInfo(subtitle);
		            	  	  
        					memberInfo.title = resolver.resolveTitle(memberInfo.title);

        					if(DEBUG) Global.err.println("DMSC Single in Inner Table: "+memberInfo.title);
        			  
        					stat.addStat(new DiffStat(new String(), memberInfo.type, memberInfo.title, memberInfo.length, memberInfo.factor, dataMode));
        				} else if (subgroups.size() == 1) {
        					if(DEBUG) Global.err.println("DMSC Computed in Inner Table: "+csInfo.title);		  
        					ComputedStat newCs = makeComputedStat(subgroups, CHILD);
        					stat.addStat(newCs);
        				} else {
        					throw new IllegalArgumentException("Tables inside Computed Stats must only have a single or computed stat");
        				}
        			}
        			stats.add(stat);
        		} else {
        			if(DEBUG) Global.err.println("DMSC Computed in Computed: [ " + position.get(0) + " ]");
			  
        			// The doubled brackets make parseNestedTitles see exactly one group with one
        			// inner group, so it returns a CHILD computed stat built from it.
        			ComputedStat newCs = (ComputedStat) parseNestedTitles("[ " + position.get(0) + " ]");
			  
        			newCs.title = resolver.resolveTitle(newCs.title);
			  
        			stats.add(newCs);
        		}
        	} else {
        		StatInfo memberInfo = new StatInfo(title);
            	        	  
        		memberInfo.title = resolver.resolveTitle(memberInfo.title);
        		
        		stats.add(new DiffStat(new String(), memberInfo.type, memberInfo.title, memberInfo.length, memberInfo.factor, dataMode));
        	}
        }
        // Computed stats built for a parent get factor 1.0 whatever factor was received.
        if (byParent) {
        	csInfo.factor = 1.0;
        }
		
		// The computed stat itself always uses the formatter's data mode, even when its operands
		// were set to RATE above.
		dataMode = outFormat.getDataMode();

        csInfo.title = resolver.resolveTitle(csInfo.title);
        
    	ComputedStat cs = new ComputedStat(csInfo.type, csInfo.length, csInfo.title, csInfo.factor, stats, csInfo.title, dataMode);
        return cs;
    }
    
    /* outputs stat titles to the output formatter */
    private void formatTitles() {
			try {
	    		// Pairs stats[x] with statnames[x], one title entry per top-level stat; an
	    		// IllegalArgumentException from the formatter becomes IllegalStateException, which
	    		// run reports as an internal error.
	    		for (int x = 0; x < stats.size(); x++) {
	    			Stat stat = stats.get(x);
	    			String tn = statnames.get(x);
	    			
	    			if( DEBUG ) Global.err.println( "DMSC stat.getTitles(): " + stat.getTitles() );

		    		outFormat.addTitle(
		    			stat.getTitles(),
		    			tn, 
		    			stat.getLengths()
		    		);
				}
			} catch (IllegalArgumentException iae) {
				if (DEBUG) iae.printStackTrace();
				throw new IllegalStateException(iae.getLocalizedMessage());
			} 	
    }

    /* Parse a values line, update all stats and return the line's timestamp */
    private String processMetersLine(String valuesLine, boolean byParent) 
    		throws StatsException 
    {	
    	// Pointer groups are expanded first so the positional walk below sees plain groups.
    	if (valuesLine.contains(" #"))
    		valuesLine = resolvePointers(valuesLine);

		String responseLine = valuesLine;

		int x = 0;
		// The timestamp is the text before the first space; a line with no space makes substring
		// throw, which getStats turns into an invalid response.
		int y = responseLine.indexOf(" ");
		String timeStamp = responseLine.substring(x,y);
		
		int index = 0;
		long longTimeStamp = Long.parseLong(timeStamp);
		// Each stat consumes the next value in order, and y is left on the separator before the
		// next value.
		for (index = 0; index < stats.size(); index++) {
			Object st = stats.get(index);

			if (st instanceof SingleStat) {
				// x is the start of the value, y the end, including open and close "
				x=y+1;
				String value = null;
				
				y = x;
				// A quoted value ends at the first quote not preceded by a backslash, and y++
				// moves past it so the quotes stay in the value: for `7 "a b" 9` the value is `"a
				// b"`.
				if( responseLine.charAt( x ) == '"' ) // if( isString )
				{
					for (int q = responseLine.indexOf('"', x+1); q > -1; q = responseLine.indexOf('"', q+1))
					{
						if( q > 0 && responseLine.charAt(q-1) != '\\' ) {
							y = q;
							break;
						}
					}
					
					y++;
				}
				else
					y = responseLine.indexOf(" ", x);

				// No later space means this was the last value on the line.
				if (y == -1) {
					value = responseLine.substring(x);
				} else {
					value = responseLine.substring( x, y );
				}

				((SingleStat)st).update(value,longTimeStamp,byParent);
				// Stopping here leaves the remaining stats to the invalidate loop below.
				if (y == -1) {
					index++;
					break;
				}

			} else if (st instanceof Stat.AggregateStat) {
				x=y+1;

				// The first group of the rest of the line is this table's content, trimmed by
				// getGroups.
				String tableContents = getGroups( responseLine.substring(x) ).get(0);

				// skip past the group and its enclosing brackets
				y = x + tableContents.length();
				// Skips "[ ", the content and " ]": for "[ 1 2 ]" the content "1 2" is 3
				// characters and y = x + 7, the space after the bracket; an empty "[ ]" is 3
				// characters.
				if (tableContents.length() == 0) {
					y += 3;
				} else {
					y += 4;
				}

				((Stat.AggregateStat) st).update(getGroups(tableContents),longTimeStamp,byParent );
				if (y >= responseLine.length()) {
					index++;
					break;
				}
			} else if (st instanceof ComputedStat) {
				x=y+1;
				char[] cs = responseLine.toCharArray();

				// The group opens at x, so the loop below finds its matching close bracket by
				// counting depth outside quotes.
				y = indexOfChar(cs, x, ']');
				int qq = indexOfChar(cs, x, '[');
				if (qq < y) {
					// nested groups: find the matching close bracket
					boolean quoted = false;
					int b = 1;
					int i = qq;
					while (true) {
						i++;
						
						if (responseLine.charAt(i) == '"' &&
								(i == 0 || i > 0 && responseLine.charAt(i -1) != '\\')) {
							if (!quoted) {
								quoted = true;
							} else {
								quoted = false;
							}
						}
						if (!quoted && responseLine.charAt(i) == '[') {
							b++;
						}
						if (!quoted && responseLine.charAt(i) == ']') {
							b--;
						}
						if (b == 0) break;
					}
					y = i;
				}
				
				// Drops the leading "[ " and keeps text up to the close bracket; y++ then moves
				// past the bracket to the separator.
				String tableContents = responseLine.substring(x+2,y++);
				
				((ComputedStat)st).update(tableContents,longTimeStamp, byParent);
				if (y >= responseLine.length()) {
					index++;
					break;
				}
			} else {
				throw new IllegalStateException("Encountered unexpected object: "+st.getClass());
			}
			
			if (memTrace) {
				Global.err.println("Updated stat \"" + ((Stat)st).getTitles().get(0) + "\": ");
				long tot = Runtime.getRuntime().totalMemory();
				long free = Runtime.getRuntime().freeMemory();
	        	Global.err.println(
	        			  "\tMemory Used:\t" + (tot-free) + "\n" +
	        			  "\tTotal Memory:\t" + tot + "\n" + 
	        			  "\tFree Memory:\t" + free + "\n"
	        			);
			}
		}
	    // invalidate the rest of the stats
		for ( ; index < stats.size(); index++) {
	    	Object st = stats.get(index);
	    	if (st instanceof Stat) {
	    		((Stat)st).invalidate();
	    	} else {
	    		throw new IllegalStateException("Encountered unexpected object: "+st.getClass());
	    	}
	    }
	    
	      return timeStamp;
    }

    /* Replaces pointer groups (" #id [ ... ] ") by the collected contents of all groups with that id */
    public static String resolvePointers(String responseLine) throws StatsException{
    	// A pointer reads "#<id> [ ... ] " and must match the pattern below; the first pass
    	// concatenates the groups of every matching pointer per id, the second replaces the first
    	// pointer of each id with "[ #id " plus all its groups plus "] " and every other pointer
    	// with "[ #id ] ".
    	StringBuffer result = new StringBuffer();
    	try {
    	String rl = responseLine;
    	
    	Pattern p = Pattern.compile("#\\d+ \\[ \"*\\w+.*\"* \\d+ \\] ");
    	
    	int c = 0;
    	
    	Map<String,String> table = new HashMap<String,String>();
    	
    	// First pass: collect the contents of the pointer groups by id
    	while( true )
    	{
    		// Each candidate runs from a " #" to just past the next " ] ".
    		int c_ = rl.indexOf(" #", c);
        	c = rl.indexOf(" ] ", c_) + 3;

			if( c_ == -1 )
			{
				break;
			}

			c_++;
			String aa = rl.substring(c_,c);

			if( p.matcher(aa).matches() )
			{
				// a is the id between "#" and the first space, b the "[ ... ] " group with its
				// trailing space.
				String a = aa.substring(1,aa.indexOf(" ",1));
				String b = aa.substring(aa.indexOf(" [ ") + 1, aa.indexOf(" ] ") + 3);

				if( !table.containsKey(a) )
					table.put(a, "");
    			table.put( a, table.get(a).concat(b) );
			}
			// Steps back one so the next search can find a " #" whose space also ends the previous
			// " ] ".
			c--;
    	}
    	
    	if( DEBUG )
    		Global.err.println("DMSC: resolvePointers(): done parsing, now to replace...");
    	
    	// Second pass: replace the pointer groups
    	if( !table.isEmpty() )
		{
			int g = 0;
			int f = 0;
			int o = 0;
			
			while( true )
			{
				g = rl.indexOf(" #", f); 
    
				if( g != -1 )
				{
					// indexOf returning -1 gives f == 2, which ends the replacement pass.
					f = rl.indexOf(" ]", g ) + 3;

					if( f != 2 )
					{
						g++;
						String aa = rl.substring(g, f);
						Matcher m = p.matcher(aa);

						String a = "";
						if( aa.length() > 5 )
							a = aa.substring(1, aa.indexOf(" ", 1));

						StringBuffer rlBuffer = new StringBuffer();
						rlBuffer.append( "[ #" );
						rlBuffer.append( a );
						// Removing the entry gives only the first pointer of an id the collected
						// groups: ` #1 [ "x" 5 ] ` becomes `[ #1 [ "x" 5 ] ] ` and a later #1
						// pointer becomes `[ #1 ] `.
						if( m.matches() && table.containsKey(a) )
						{
							rlBuffer.append( ' ' );
							rlBuffer.append( table.remove( a ) );
							rlBuffer.append( "] " );
						}
						else
						{
							rlBuffer.append( " ] " );
						}

						// o marks where the previous replacement ended, so text between pointers
						// is copied through unchanged.
						result.append(rl.substring(o, g));
						result.append(rlBuffer.toString());
						o = f;
						continue;
					}
				}

				result.append(rl.substring(o));
				break;
			}
		}
		else
		{
			result.append(rl);
		}
    	}
    	catch (StringIndexOutOfBoundsException siooe) {
			// An index error in either pass is reported as an internal error or ends the program.
			if( DEBUG ) siooe.printStackTrace();
			
			if( Global.DEPENDANT)
				throw new StatsException(
					com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError( 
						"Index out of bounds exception while parsing pointers!"
				), false, false);
			
			System.out.println( "Index out of bounds exception while parsing pointers!" );
			System.exit(1);
    	}
    	
    	return result.toString();
    }

    private	void outputLine(String timeStamp) throws InterruptedException
    {
	    // get statValues
    	Stat stat;
    	String statName;
		boolean nfsv2 = false;
    	// Merge tables are joined into one line: cifs.smb1.op gets the next stat's values
    	// appended, nfs.v2.op the next two and sets nfsv2; cifs.smb2.op, and nfs.vN.op after
    	// nfs.v2.op, produce no line of their own, so merged stats must directly follow their
    	// first table.
    	for (int x = 0; x < this.stats.size(); x++) {
    		stat = this.stats.get(x);
   		    statName = this.statnames.get(x);
    		    if (stat instanceof TableStat) {
    		    	if (((TableStat) stat).opts.getType() == ObjectResolver.CIFSNFSMERGE) {
    		    		// merged tables are output together with their first table only
    		    		boolean cifsnfsmerge = statName.equalsIgnoreCase("cifs.smb2.op") || statName.matches("nfs\\.v\\d\\.op") && nfsv2;

    		    		// A merge table that is neither skipped nor one of the two first tables
    		    		// produces no line.
    		    		if (!cifsnfsmerge && (statName.equalsIgnoreCase("cifs.smb1.op") || statName.equalsIgnoreCase("nfs.v2.op"))) {
    		    			List columnTitles;
    		    			if (statName.equalsIgnoreCase("nfs.v2.op")) {
    		    				nfsv2 = true;
    		    				columnTitles = stat.getValues();
    		    				for (Object o : this.stats.get(x+1).getValues()) {
    		    					columnTitles.add(o);
    		    				}
    		    				for (Object o : this.stats.get(x+2).getValues()) {
    		    					columnTitles.add(o);
    		    				}
    		    			} else {
    		    				Stat next = this.stats.get(x+1);
    		    				columnTitles = stat.getValues();
    		    				for (Object o : next.getValues()) {
    		    					columnTitles.add(o);
    		    				}
    		    			}
    		    			outFormat.addValueMonitor(
    		    		    	    				columnTitles,
    		    			                    	statName,
    		    			                    	timeStamp
    		    			      	);
    		    		}
    		    	} else {
    		    		outFormat.addValueMonitor(
    		    			stat.getValues(),
    		    			statName,
    		    			timeStamp
    		    		);
    		    	}
    		    } else {
    		     	outFormat.addValueMonitor(
    		    		stat.getValues(),
    		    		statName,
    		    		timeStamp
    		    	);
    		    }
    	}
    	
    	if (DEBUG) Global.err.println("ts: outputLine() before return: " + System.currentTimeMillis());
    }
    
	/**
	 * Mirrors outputLine's merging but uses getSummary; a summary is written only in RAW mode or
	 * once two or more samples were processed.
	 */
	private	void outputSummary() {
	    long startTime = 0;

	    if( DEBUG ) startTime = System.currentTimeMillis();

	    // get statValues
		Stat stat;
		String statName;
		boolean nfsv2 = false;

		try {
	  		// If the formatter cannot take summary values yet, it is switched to summary mode
	  		// first.
	  		if (!outFormat.canAddSummaryValues()) {
	  			outFormat.setSummaryMode();
	  		}

	  		if (outFormat.getDataMode() == OutputFormatter.RAW || actualCount > 1) {
			    for (int x = 0; x < this.stats.size(); x++) {
				    stat = this.stats.get(x);
			   	    statName = this.statnames.get(x);
			    	    if (stat instanceof TableStat) {
		   	    	    	if (((TableStat) stat).opts.getType() == ObjectResolver.CIFSNFSMERGE) {
		   	    	    		// merged tables are summarized together with their first table only
			    	    		boolean cifsnfsmerge = statName.equalsIgnoreCase("cifs.smb2.op") || statName.matches("nfs\\.v\\d\\.op") && nfsv2;

			    	    		if (!cifsnfsmerge) {
				    	    		Stat first = this.stats.get(x);
				    	    		if (statName.equalsIgnoreCase("cifs.smb1.op") || statName.equalsIgnoreCase("nfs.v2.op")) {
				    	    			List columnTitles;
				    	    			if (statName.equalsIgnoreCase("nfs.v2.op")) {
					    	    			nfsv2 = true;
				    	    				columnTitles = first.getSummary();
				    	    				for (Object o : this.stats.get(x+1).getSummary()) columnTitles.add(o);
				    	    				for (Object o : this.stats.get(x+2).getSummary()) columnTitles.add(o);
				    	    			} else {
				    	    				Stat next = this.stats.get(x+1);
				    	    				columnTitles = first.getSummary();
				    	    				for (Object o : next.getSummary()) {
				    	    					columnTitles.add(o);
				    	    				}
				    	    			}

				    	    			// The merged columns are re-sorted with SumSort when
				    	    			// isTsSorted is set on the first table's options.
				    	    			if (((TableStat) first).getOpts().isTsSorted()) {
				    	    				columnTitles = CifsNfsMergeTable.SumSort(((TableStat) first).getOpts(), columnTitles);
				    	    			}
				    	    			outFormat.addValueSummary(
				    	    		    	columnTitles,
				    	                	statName
				    	      			);
				    	    		}
			    	    		}
			    	    	} else {
				     	   		outFormat.addValueSummary(
				     	   			stat.getSummary(),
				     	   			statName
				    		    );
				     	   	}
		    	    	} else {
				     	   	outFormat.addValueSummary(
				     	   		stat.getSummary(),
				     	   		statName
				    		   );
			    	}
		    	}
	  		}
		} catch (IllegalStateException ise) {
			// no summary can be written
		}

  		if( DEBUG )
  			Global.err.println( "outputSummary took: " + (System.currentTimeMillis() - startTime) );
  	}
    
	private Socket initializeSocket(String host, int port) throws IOException {
  		// Resolves the host and connects; the read timeout applies to every later read on this
  		// socket.
  		Socket socket = new Socket(InetAddress.getByName(host), port);
  		socket.setSoTimeout(SO_TIMEOUT);

  		if (DEBUG)
  			Global.err.println("Socket Buffer Size: " + socket.getReceiveBufferSize());

  		return socket;
 	}

	private void closeSocket(Socket dmSocket, BufferedReader in, PrintWriter out) {
  		// Closes the writer, the reader and then the socket if still open; a null socket means no
  		// connection was made and nothing is closed, and an IOException is only printed under
  		// DEBUG.
  		try {
  			if (null != dmSocket) {
  				if (null != out)
  					out.close();

  				if (null != in)
  					in.close();

  				if (!dmSocket.isClosed()) {
  					dmSocket.close();
  				}
  			}
  		} catch (IOException ioe) {
  			if (DEBUG) { 
  				ioe.printStackTrace();
  				Global.err.println(ioe);
  			}
  		}
	}

  	private String getStatmonCmd() {
  		// For two stats, requestedCount 3 and a non-RAW mode this builds "format=sar visibility=V
  		// count=4 interval=5 a.b c.d".
  		StringBuffer buf = new StringBuffer();

  		buf.append("format=sar ");  
  		buf.append("visibility=" + VIS + " ");
  		buf.append("count=");

		// RAW asks for requestedCount samples, other modes for one more because their first sample
		// is never output; -1 is sent as "count=-".
		if( outFormat.getDataMode() == OutputFormatter.RAW ) {
			buf.append(requestedCount == -1 ? "-" : Long.toString(requestedCount));
		} else {
			buf.append(requestedCount == -1 ? "-" : Long.toString(requestedCount + 1));
		}

  		buf.append(" ");

  		if (!usingDefaultInterval) {
  			buf.append("interval=");
  			buf.append(interval);
  			buf.append(" ");
  		}

  		for (Iterator i = statnames.iterator(); i.hasNext();) {
  			buf.append((String)i.next());

	  		if (i.hasNext()) {
	  			buf.append(" ");
	  		}
		}
  		
  		if( DEBUG ) Global.err.println( "statmonCmd.length(): " + buf.length() );
  		
  		// long commands are prefixed with their size
  		if( buf.length() > MAX_CMD_LENGTH )
  		{
  			// The size is the command length plus one and excludes the prefix itself: a
  			// 1500-character command gets "cmdSize=1501 ".
  			StringBuffer cmdSize = new StringBuffer( "cmdSize=" );
  			cmdSize.append( buf.length() + 1 );
  			cmdSize.append( " " );
  			
  			buf.insert( 0, cmdSize );
  		}

  		return buf.toString();
  	}
  
  	private boolean checkStatmonVersion( String titles ) 
  			throws StatsException {
  		// The titles line must begin "v<digits> "; versions up to STATMON_VERSION return true, a
  		// missing prefix or a higher version throws StatsException in dependant mode and otherwise
  		// exits, and a number too large for int becomes IllegalStateException.
  		Pattern p = Pattern.compile(
  			"^v(\\d+) "
  		);
	    
  		boolean versionMatch = false;
  		Matcher m = p.matcher( titles );
	    
  		int v = 0;
	    if( m.find() ) { 
	    	try {
	    		v = Integer.parseInt( m.group(1) );
	    		if( v <= STATMON_VERSION )
	    			versionMatch = true;
	    	}
	    	catch(Exception e) {
	    		if( DEBUG ) e.printStackTrace();
		    	throw new IllegalStateException( 
		    		"Error checking statmon version: " + e.getMessage()
	    		);
	    	}
	    } else {
	    	if (Global.DEPENDANT)
	    		throw new StatsException(
	    				com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorMoverInvalidResponse(dmusername, "Could not get statmon version"), 
	    				true, false);
	    	System.out.println("Could not get statmon protocol version!");
	    	System.exit(1);
	    }
	    
	    if( !versionMatch ) {
	    	if (Global.DEPENDANT)
	    		throw new StatsException(
	    				MessageFactory.makeErrorInvalidStatmonProtocol(dmusername, Integer.toString(v), Integer.toString(STATMON_VERSION)), 
	    				false, false);
	    	System.out.println("Invalid statmon protocol version!");
	    	System.exit(1);
	    }
	    
	    return versionMatch;
  	}
	
	/**
	 * One-shot query on a fresh socket to the given host only, without the name variants run
	 * tries; it sends "visibility=VIS " plus the command and returns the reply lines.
	 */
	public static String[] getRawResponse(
		String hostname,
		int portNumber,
		String statmonCmd,
		String VIS,
		boolean singleLine,
		boolean returnError,
		boolean enableTimeout
	)
	{
		List<String> responseLines = new ArrayList<String>();

		String queryCmd = "visibility=" + VIS + " " + statmonCmd;
		DMStatCollector temp = new DMStatCollector(hostname, portNumber, queryCmd);

		Socket dmSocket = null;
		BufferedReader in = null;
		PrintWriter out = null;

		try {
			try {
				dmSocket = temp.initializeSocket( hostname, temp.portNumber );

				// Without enableTimeout, setSoTimeout(0) removes the timeout initializeSocket set,
				// so reads block without limit.
				if (enableTimeout)
					dmSocket.setSoTimeout(SO_TIMEOUT);
				else
					dmSocket.setSoTimeout(0);

				in = new BufferedReader(new InputStreamReader(dmSocket.getInputStream()));
				out = new PrintWriter(dmSocket.getOutputStream(), true);

				out.println(queryCmd);
				String firstReadLine = in.readLine();

				// in single line mode the first line is skipped
				if (singleLine) {
					// singleLine discards the first reply line and returns only the second, which
					// is null if the stream ended.
					responseLines.add(in.readLine());
				} else {
					// Otherwise every line up to end of stream is returned, the first included.
					while (firstReadLine !=  null) {
						responseLines.add(firstReadLine);
						firstReadLine = in.readLine();
					}
				}
			} catch (IOException ioe) {			
				// Any IOException, whether from connecting or reading, is reported as a failed
				// connection.
				if( Global.DEPENDANT )
					throw new StatsException(
						MessageFactory.makeErrorMoverConnectFailed( hostname ),
						false,
						false
					);

				System.out.println( "connection to DM failed" );
				System.exit( 1 );			
			}
		} catch (StatsException e) {
			// With returnError the message is returned as a one-element array and the program
			// continues; the finally block still closes the socket and skips the exit.
			try {
				// Hand the error back to the caller, or display it and exit
				if (returnError)
					return new String[] {OutputFormatter.getCCMDMessage(e, hostname)};
				Global.err.println(OutputFormatter.getCCMDMessage(e, hostname));
			} catch(Exception e2) {
				if (DEBUG) e2.printStackTrace();
			} finally {
				temp.closeSocket( dmSocket, in, out );
				if (!returnError)
					System.exit(e.getExitCode());
			}
		}

		temp.closeSocket( dmSocket, in, out );
		return responseLines.toArray(new String[responseLines.size()]);
	}
	
	/* Splits a string into its top-level bracket groups, ignoring brackets inside quotes */
	protected static List<String> getGroups( String titles )
	{
		// Returns the trimmed content of each top-level bracket group and skips text outside
		// groups: `v5 [ a [ b ] ] [ c ]` gives "a [ b ]" and "c". Brackets inside quotes are
		// ignored, and any imbalance throws IllegalArgumentException prefixed "Invalid response:
		// ".
		int openBracketPos = 0;
		int closeBracketPos = 0;
		int bracketDepth = 0;
		int titleStart = 0;

		List<String> titleList = new ArrayList<String>();
		
		char[] cs = titles.toCharArray();
		
		try {
			while (true) {
				// Both searches restart just past the last bracket handled, so each step handles
				// whichever bracket comes first.
				openBracketPos = indexOfChar(cs, openBracketPos, '[');
				closeBracketPos = indexOfChar(cs, closeBracketPos, ']');

				if (bracketDepth == 0) {
					if ((openBracketPos == -1) && (closeBracketPos == -1)) {
						break;
					} else if (openBracketPos == -1) {
						throw new IllegalArgumentException("Unmatched ]");
					} else if (closeBracketPos == -1) {
						throw new IllegalArgumentException("Unmatched [");
					} else if (closeBracketPos < openBracketPos) {
						throw new IllegalArgumentException("Unmatched ]");
					} else {
						titleStart = openBracketPos;
						bracketDepth++;
					}
				} else {
					if ((openBracketPos == -1) && (closeBracketPos == -1)) {
						throw new IllegalArgumentException("Unterminated group");
					} else if (openBracketPos == -1) {
						bracketDepth--;
					} else if (closeBracketPos == -1) {
						throw new IllegalArgumentException("Unmatched [");
					} else if (closeBracketPos < openBracketPos) {
						bracketDepth--;
					} else {
						bracketDepth++;
					}
				}

				int smallestPos;
				if (openBracketPos == -1) {
					smallestPos = closeBracketPos;
				} else {
					smallestPos = openBracketPos;
				}
				// smallestPos is the bracket reached first; when no open bracket remains it is the
				// close bracket.
				smallestPos = Math.min(smallestPos, closeBracketPos);

				openBracketPos = smallestPos + 1;
				closeBracketPos = smallestPos + 1;

				// Returning to depth 0 right after a close bracket completes a group that began at
				// titleStart.
				if (bracketDepth == 0) {
					titleList.add(titles.substring(titleStart + 1, openBracketPos - 1).trim());
				}
			}
		} catch( Exception e )
		{
			if( DEBUG )
				e.printStackTrace();

			throw new IllegalArgumentException( "Invalid response: " + e.getMessage() );
		}
		return titleList;
	}

	/*
	 * A static map keeps the id of a duplicated stat mapped to the computed stat
	 * that carried it first; later duplicates in a parent are replaced by that stat.
	 */
	public static void dupCsUpdate( 
		ComputedStat parentCs, 
		ComputedStat cs, 
		long id,
		long timestamp,
		String alteredstring,
		boolean byParent
	) throws StatsException
	{
		// Created lazily on the first call.
		if( dupStatMap == null )
			dupStatMap = new HashMap<Long, Stat>();

		// A string shorter than 5 characters marks cs as a duplicate: it is swapped, at the same
		// position in parentCs.stats, for the stat first stored under id, unless it already is
		// that stat; a longer string records cs if the id is new and then updates it.
		if( alteredstring.length() < 5 ) {

			// This is a duplicate stat.

			if( dupStatMap.get( id ) == cs ) {
				return;
			}
			
			// The duplicated stat is replaced with the stored one
			int pos = parentCs.stats.indexOf( cs );
			parentCs.stats.remove( cs );
			parentCs.stats.add( pos, dupStatMap.get( id ) );
		}
		else {
			
			// This is a new stat that needs to be added to the dupStatMap
			if( ! dupStatMap.containsKey( id ) ) {
    			dupStatMap.put(id, cs);
			}
			
			cs.update( alteredstring, timestamp, byParent );
		}
	}
	
	public static String removeAndEscapeQuotes( String s ) {
		// Outer quotes are removed only when the string both starts and ends with one; then each
		// \" becomes ", so `"a\"b"` gives `a"b`.
		int start = s.indexOf('"');
		int end = s.lastIndexOf('"');
		
		if( start == 0 && end == s.length() - 1 ) {
			s = s.substring( start + 1, end );
		}
		
		return s.replaceAll( "\\\\\"", "\"" );
	}
	
	/**
	 * Splits text at spaces outside of quotes.
	 * 
	 * This handles escaped quotes.
	 */
	public static String[] splitGroup(String str, String delim) {
		// Quote characters stay in the words and escaped quotes do not toggle quoting: `a "b c" d`
		// gives a, "b c" and d. Each unquoted space ends a word, so two spaces in a row produce an
		// empty word, while a trailing empty word is not added.
		boolean inStr = false;
		StringBuffer word = new StringBuffer();
		
		int i, l = str.length();
		
		ArrayList<String> w = new ArrayList<String>();
		
		for (i = 0; i < l; i++) {
			if (str.charAt(i) == '"') {
				if ((i != 0) && (str.charAt(i-1) == '\\')) {
					word.append(str.charAt(i));					
				}
				else {
					word.append(str.charAt(i));
					if (inStr == false) {
						inStr = true;
					} else {
						inStr = false;
					}
				}
			} else if ((str.charAt(i) == ' ') && (inStr == false)) {
				w.add(word.toString());
				word.delete(0, word.length());
			} else {
				word.append(str.charAt(i));
			}
		}
		if (word.length() > 0) {
			w.add(word.toString());
		}
	
		String[] result = new String[w.size()];
		w.toArray(result);
		
		return result;
	}
	
	/* indexOf for character arrays that skips characters inside quotes */
	public static int indexOfChar( char[] cs, int start, char c ) {
		// Quote state starts as outside at start and a quote preceded by a backslash does not
		// toggle it; a quote character itself is never returned, and -1 means no match.
		boolean inStr = false;
		
		for( int x = start, t = cs.length; x < t; x++ )
		{
			if( cs[x] == '"' )
			{
				if( x == 0 || x > 0 && cs[x-1] != '\\' )
				{
					if( !inStr )
						inStr = true;
					else
						inStr = false;
				}
			}
			else if( !inStr && cs[x] == c )
			{
				return x;
			}
		}
		
		return -1;
	}
	
	/**
	 * Parses one definition of the form `type length "title" ["subtitle"] factor`; the whole
	 * string must match.
	 */
	protected static class StatInfo {

	  /**
	   * Column width used for output.
	   */
	  protected int length = 0;
	  protected double factor = 0;
	  protected String type = null;
	  protected String title = null;

	  protected static final int DEFAULT_COLUMN_WIDTH = 10;
	  /**
	   * For example `rate 8 "Ops" "/s" 1.5` gives type rate, length 8, title "Ops /s" and factor
	   * 1.5.
	   */
	  protected static final Pattern META_INFO_PATTERN = Pattern.compile(
	  		"(\\w+) (-)?(\\d+) "
	  		+ "\"(.*?)\"" // title
	  		+ "(?: \"(.*?)\")?" // subtitle
	  		+ " ((?:\\d+)|(?:(?:\\d+)?\\.\\d+)?)" // factor
	  );

	  public StatInfo(String castString) {
	    Matcher metaInfoMatcher = META_INFO_PATTERN.matcher(castString);

	    boolean paramsValid = false;
	    if (metaInfoMatcher.matches()) {
	      type = metaInfoMatcher.group(1);
	      title = metaInfoMatcher.group(4);

	      String title2 = metaInfoMatcher.group(5);
	      if (null != title2 && title2.length() > 0) {
	        title = title + " " + title2;
	      }

	      try {
		// A minus before the number ignores the digits and uses DEFAULT_COLUMN_WIDTH: `rate -3 "X"
		// .5` gets length 10 and factor 0.5.
		if (null == metaInfoMatcher.group(2)) {
		  length = Integer.parseInt(metaInfoMatcher.group(3));
		} else {
		  length = DEFAULT_COLUMN_WIDTH;
		}
	
		// The factor group may match empty text; parseDouble then fails and the definition is
		// rejected below.
		factor = Double.parseDouble(metaInfoMatcher.group(6));
		paramsValid = true;
	      } catch (Exception e) {
		if (DEBUG) e.printStackTrace();
	      }
	    }

	    if (!paramsValid) {
	      throw new IllegalArgumentException("Received invalid stat definition.");
	    }
	  }

	}
}
