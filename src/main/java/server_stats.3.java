import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Reads the command line into the static Settings fields. Every handler removes the tokens it
 * consumes, and any token left at the end is reported as an unknown option. Each error is thrown
 * as a StatsException when Global.DEPENDANT is set. Otherwise it is printed to standard output and
 * the process exits with status 1.
 */
public class server_stats {
	private static boolean DEBUG = Global.DEBUG;
	
	/**
	 * Keys are lowercase stat names. Values are comma-separated info strings whose first field is
	 * the stat path and whose third field is a kind such as "set", "eset" or "setElement". The map
	 * is filled by initializeStatInfoMap on the first -monitor set.
	 */
	private static  Map<String, String> statinfoMap = new LinkedHashMap<String, String>();
	/**
	 * Set once a -port value is accepted and never cleared in this class. Any later -port counts
	 * as a duplicate.
	 */
	private static boolean isPortInCmd = false;
	
	// Counts the extra merge table entries put into the table options.
	public static int mergeTableCount = 0;
	
	/** Parse the command line arguments and put the relevant pieces of information in Settings
	 * @throws StatsException 
	 */
	private static void parseArgs(CmdArgParser cmd) throws StatsException {
		/* Read in/strip all of the options */
		
		String arg = null;
		
		// get the datamover, used for monitoring and actions
		arg = cmd.getArg();
		// The first plain argument is the datamover and is taken before any option. When it is
		// absent, advanced usage is chosen first, so the usage printed matches a support or eng
		// VIS level.
		if (null != arg) {
			Settings.datamover = arg;
			Settings.dmhostname = resolveDatamover(arg);
		}
		else {
			if (Settings.VIS.equals("support") || Settings.VIS.equals("eng")) {
				setAdvancedUsage();
			}
			printUsage();
		}

		List<String> DebugArg = null;
		try {
			DebugArg = cmd.getSwitchMultiArg("-DEBUG");
		} catch (IllegalArgumentException ie) {
			// The parser's exception message is the only thing that tells a repeated option from a
			// missing value. Here both cases throw, whatever Global.DEPENDANT is.
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				throw new StatsException(MessageFactory.makeErrorDuplicateOption("-DEBUG"), false, false);
			}
			throw new StatsException(MessageFactory.makeErrorMissingArgument("-DEBUG",""), false, false);
		}
		if (null != DebugArg) {
			// Class names are compared case-insensitively. Unrecognised names are ignored.
			for(String debugClass : DebugArg){
				if (debugClass.equalsIgnoreCase("APLTaskHandler")) {
					APLTaskHandler.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("BDBHandler")) {
					BDBHandler.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("CifsNfsMergeTable")) {
					CifsNfsMergeTable.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("ComputedStat")) {
					BDBHandler.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("DMStatCollector")) {
					DMStatCollector.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("Global")) {
					// This class's DEBUG was copied from Global.DEBUG when the class loaded, so
					// both must be set.
					Global.DEBUG = true;
					DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("LinePrinter")) {
					LinePrinter.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("MACXMLHandler")) {
					MACXMLHandler.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("MemMonitor")) {
					MemMonitor.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("nas_stats")) {
					nas_stats.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("NfsTable")) {
					NfsTable.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("ObjectResolver")) {
					ObjectResolver.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("OutputFormatter")) {
					OutputFormatter.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("server_stats")) {
					DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("ShutdownEnv")) {
					ShutdownEnv.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("ShutdownSummary")) {
					ShutdownSummary.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("TableStat")) {
					TableStat.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("TfsvolTable")) {
					TfsvolTable.DEBUG = true;
				}
			}
		}
		// check for duplicate args
		
		boolean sortCheck = false, orderCheck = false, linesCheck = false;
		// This scan only reads the arguments. -sort, -order and -lines may each appear once per
		// -monitor or -table group, since either of those resets the flags. For example, "-monitor
		// a -sort x -monitor b -sort y" is accepted.
		ListIterator<String> limitCheckIterator = cmd.iterator();
		String limitCheckOption = null;
		while(limitCheckIterator.hasNext()){
			limitCheckOption = limitCheckIterator.next();
			if(limitCheckOption.equals("-sort") || limitCheckOption.equals("-so")){
				if (sortCheck){
						if(Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorDuplicateOption("-sort"), false, false);
						}
						System.out.println("duplicate option for -sort");
						System.exit(1);
					}
					sortCheck = true;
				}
			if(limitCheckOption.equals("-order") || limitCheckOption.equals("-o")) {
				if (orderCheck){
					if(Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorDuplicateOption("-order"), false, false);
					}
					System.out.println("duplicate option for -order");
					System.exit(1);
				}
				orderCheck = true;
			}
			if(limitCheckOption.equals("-lines") || limitCheckOption.equals("-l")){
				if (linesCheck){
						if(Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorDuplicateOption("-lines"), false, false);
						}
						System.out.println("duplicate option for -lines");
						System.exit(1);
					}
				linesCheck = true;
			}
			if(limitCheckOption.equals("-monitor") || limitCheckOption.equals("-m")||
					limitCheckOption.equals("-table") || limitCheckOption.equals("-ta")){
				sortCheck = false;
				orderCheck = false;
				linesCheck = false;
			}
		}
		// determine if VIS mode is enabled (-vis arg)
		try {
			// A bare -vis is consumed as a switch so that it is not left over as unknown, and it
			// changes nothing. Values other than support, eng or product also leave Settings.VIS
			// unchanged.
			if(cmd.optExists("-vis", null))
				arg =  cmd.getSwitch1Arg("-vis");
			else{
				cmd.getSwitchBoolean("-vis");
				arg = null;
			}
		} 
		catch (IllegalArgumentException ie) {
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-vis"), false, false);
				}
				System.out.println("duplicate option for -vis");
				System.exit(1);
			}
		}
		if (null != arg || !Settings.VIS.equals("product")) {
			if (null != arg) {
				if (arg.equals("support")) {
					Settings.VIS = "support";
				}
				else if (arg.equals("eng")) {
					Settings.VIS = "eng";
				}
				else if (arg.equals("product")) {
					Settings.VIS = "product";
				}
			}
			
			if (Settings.VIS.equals("support") || Settings.VIS.equals("eng")) {
				setAdvancedUsage();
			}
		}

		// determine termination summary mode
		try{
		arg = cmd.getSwitch1Arg("-terminationsummary", "-te");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-terminationsummary"), false, false);
				}
				System.out.println("duplicate option for -terminationsummary");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-terminationsummary", ""), false, false);
			}
			System.out.println("missing arg for -terminationsummary");
			System.exit(1);
		}

		// Each stats option appends its name to statArgs. The -monitor handling later searches
		// that text for "-monitor".
		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-terminationsummary");
			if (arg.equals("yes")) {
				Settings.showSummary = true;
				Settings.showMonitor = true;
			}
			else if (arg.equals("no")) {
				Settings.showSummary = false;
				Settings.showMonitor = true;
			}
			else if (arg.equals("only")) {
				Settings.showSummary = true;
				Settings.showMonitor = false;
			}
			else {
				if (DEBUG) {
					Global.err.println("Invalid argument for -terminationsummary");
				}
				
				if (Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorInvalidArgument("-terminationsummary"), false, false);
				}
				
				else
				{
					System.out.println("invalid arg for -terminationsummary");
					System.exit(1);
				}
			}
		}

		// specify number of samples
		try{
			arg = cmd.getSwitch1Arg("-count", "-c");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-count"), false, false);
				}
				System.out.println("duplicate option for -count");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-count", ""), false, false);
			}
			System.out.println("missing arg for -count");
			System.exit(1);
		}

		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-count");
			// "-" asks for an unlimited count, stored as -1. Any other value must be from 1 to
			// Long.MAX_VALUE - 1. A throw of NumberFormatException routes every bad value to the
			// same invalid-argument error.
			if (arg.equals("-")) {
				Settings.requestedCount = -1;
			} else {
				try {
					Settings.requestedCount = Long.parseLong(arg);
					if(Settings.requestedCount<=0){
						throw new NumberFormatException("Count must be greater than 0");
					}
					if(Settings.requestedCount==Long.MAX_VALUE){
						throw new NumberFormatException("Interval must be less than " + Long.MAX_VALUE);
					}
				} catch (NumberFormatException e) {
					if (DEBUG) {
						Global.err.println("Invalid argument for -count");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorInvalidArgument("-count"), false, false);
					}
					else
					{
						System.out.println("invalid arg for -count");
						System.exit(1);
					}
				}
			}
		}

		// interval to sleep between samples
		try{
			arg = cmd.getSwitch1Arg("-interval");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-interval"), false, false);
				}
				System.out.println("duplicate option for -interval");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-interval", ""), false, false);
			}
			System.out.println("missing arg for -interval");
			System.exit(1);
		}

		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-interval");
			try {
				Settings.interval = Long.parseLong(arg);
				// The accepted range is 1 to 4294967296 inclusive. An invalid interval always
				// throws, whatever Global.DEPENDANT is.
				if (Settings.interval <= 0 || Settings.interval > 4294967296L){
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				throw new StatsException(MessageFactory.makeErrorInvalidArgument("-interval"), false, false);
			}
		} else {
			// Settings.interval keeps its existing value when -interval is not given.
			Settings.usingDefaultInterval = true;   
		}

		try{
			arg = cmd.getSwitch1Arg("-format", "-f");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-format"), false, false);
				}
				System.out.println("duplicate option for -format");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-format", ""), false, false);
			}
			System.out.println("missing arg for -format");
			System.exit(1);
		}

		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-format");
			// formatType is 0 for text and 1 for csv. -format is parsed before -table and -monitor
			// because both read it to decide whether table options may be parsed.
			if (arg.equals("text")) {
				Settings.formatType = 0;
			}
			else if (arg.equals("csv")) {
				Settings.formatType = 1;
			}
			else {
				if (DEBUG) {
					Global.err.println("Invalid argument for -format");
				}
				
				if (Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorInvalidArgument("-format"), false, false);
				}
				
				else
				{
					System.out.println("invalid arg for -format");
					System.exit(1);
				}
			}
		}

		// get data format type
		try{
			arg = cmd.getSwitch1Arg("-type", "-ty");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-type"), false, false);
				}
				System.out.println("duplicate option for -type");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-type", ""), false, false);
			}
			System.out.println("missing arg for -type");
			System.exit(1);
		}

		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-type");
			if (arg.equals("accu")) {
				Settings.dataFormat = 4;
			}
			else if (arg.equals("diff")) {
				Settings.dataFormat = 2;
			}
			else if (arg.equals("raw")) {
				Settings.dataFormat = 3;
			}
			else if (arg.equals("rate")) {
				Settings.dataFormat = 1;
			}
			else {
				if (DEBUG) {
					Global.err.println("Invalid argument for -type");
				}
				
				if (Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorInvalidArgument("-type"), false, false);
				}
				
				else
				{
					System.out.println("invalid arg for -type");
					System.exit(1);
				}
			}
		}

		// get titles mode
		try{
			arg = cmd.getSwitch1Arg("-titles", "-ti");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-titles"), false, false);
				}
				System.out.println("duplicate option for -titles");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-titles", ""), false, false);
			}
			System.out.println("missing arg for -titles");
			System.exit(1);
		}

		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-titles");
			if (arg.equals("once")) {
				Settings.showTitlesMode = 1;
			}
			else if (arg.equals("never")) {
				Settings.showTitlesMode = 0;
			}
			else {
				// Check to see if the argument is an integer (a frequency)
				if (arg.matches("\\d+")) {
					// "\d+" admits digit strings too long for an int, such as "99999999999".
					// parseInt then fails and the error is always thrown.
					try {
						Settings.showTitlesMode = 2;
						Settings.printTitleFreq = Integer.parseInt(arg);
					} catch (NumberFormatException e) {
						if (DEBUG) {
							Global.err.println("Invalid argument to -titles");
						}
						throw new StatsException(MessageFactory.makeErrorInvalidArgument("-titles"), false, false);
					}
				} else {
					if (DEBUG) {
						Global.err.println("Invalid argument to -titles");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorInvalidArgument("-titles"), false, false);
					}
					
					else
					{
						System.out.println("invalid arg for -titles");
						System.exit(1);
					}
				}
			}
		}


		// check if file mode is enabled
		ListIterator<String> argItr = cmd.iterator();
		// -file and its value are removed here. A value with a leading dash counts as missing
		// unless it has the form of a negative number. -overwrite is recognised only directly
		// after the file value. Anywhere else it is left over and reported as unknown.
		while (argItr.hasNext()) {
			String sval = argItr.next();
			if (sval.equals("-file") || sval.equals("-fi")) {
				if (Settings.fileMode){
					if(Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorDuplicateOption("-file"), false, false);
					}
					System.out.println("duplicate option for -file");
					System.exit(1);
				}
				
				Settings.statsmode = true;
				Settings.statArgs.append(",-file");
				Settings.fileMode = true;
				argItr.remove();
				if (argItr.hasNext()) {
					sval = argItr.next();
					if (sval.startsWith("-") && !sval.matches("-\\d+") ) {
						if (DEBUG) {
							Global.err.println("exception -file arg " + sval);
						}
						if(Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorMissingArgument("-file", ""), false, false);
						}
						System.out.println("missing arg for -file");
						System.exit(1);
					}
					
					if (DEBUG) {
						Global.err.println("-file arg " + sval);
					}
					Settings.filepath = sval;
					argItr.remove();
				}
				else {
					if (DEBUG) {
						Global.err.println("exception -file arg " + sval);
					}
					if(Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-file", ""), false, false);
					}
					System.out.println("missing arg for -file");
					System.exit(1);
				}
				
				// check to see if overwrite is enabled (for file mode)
				while (argItr.hasNext()) {
					sval = argItr.next();
					if (sval.equals("-overwrite") || sval.equals("-ov")) {
						if (Settings.overwriteFileMode){
							if(Global.DEPENDANT){
								throw new StatsException(MessageFactory.makeErrorDuplicateOption("-overwrite"), false, false);
							}
							System.out.println("duplicate option for -overwrite");
							System.exit(1);
						}
						else{
							Settings.overwriteFileMode = true;
							argItr.remove();
						}
					}
					else {
						// previous() returns the element just read, so the outer loop sees the
						// non-overwrite token again on its next call.
						if (argItr.hasPrevious()) {
							argItr.previous();
						}
						break;
					}
				}
			}
		}
		
		// -TRACE enables trace mode; every occurrence is removed
		while (cmd.getArgsList().contains("-TRACE")) {
			// List.remove returns true when it removes an element, so the loop drops every -TRACE
			// and leaves traceMode true. traceMode must be set before -monitor parsing, which
			// prints the info strings when it is on.
			Settings.traceMode = cmd.getArgsList().remove("-TRACE");
		}
		
		// -list enables list mode
		try{
			Settings.listmode = cmd.getSwitchBoolean("-list");
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-list"), false, false);
				}
				System.out.println("duplicate option for -list");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-list", ""), false, false);
			}
			System.out.println("missing arg for -list");
			System.exit(1);
		}
		
		// -info takes a comma separated list of stat names, or -all when no list is given
		try{
			// When -info has a value, the value is the list. Otherwise a directly following -all
			// is also consumed and the list becomes "-all".
			if(cmd.argExists("-info",null)){
				if(cmd.optExists("-info",null)){
					arg = cmd.getSwitch1Arg("-info");
				}else{
					String nextOpt = cmd.peekAtNextArg("-info",null);
					if(nextOpt!=null && nextOpt.equals("-all"))
						cmd.getSwitchBoolean("-all");
					cmd.getSwitchBoolean("-info");
					arg = "-all";
				}
			}
			else{
				arg = null;
			}
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-info"), false, false);
				}
				System.out.println("duplicate option for -info");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorMissingArgument("-info", ""), false, false);
			}
			System.out.println("missing arg for -info");
			System.exit(1);
		}
		
		if (null != arg) {
			Settings.infomode = true;
			
			// split into an array
			Settings.counters.addAll(Arrays.asList(splitOnComma(arg, true)));
		}
		try{
			// -start, -stop, -delete and -status are found anywhere in the remaining arguments,
			// not only next to -service, and each may appear once. -port or -p is recognised only
			// directly after -start.
			if(cmd.argExists("-service", "-se")){
				Settings.servicemode = cmd.getSwitchBoolean("-service","-se");
				if(cmd.isEmpty()) {
					if(DEBUG) {
						Global.err.println("Invalid argument for -service");
					}
					
					if(Global.DEPENDANT) {
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-service", ""), false, false);
					}
					
					System.out.println("missing arg for -service");
					System.exit(1);
				}else{
					ListIterator<String> serviceIterator = cmd.iterator();
					while(serviceIterator.hasNext()){
						String serviceOption = serviceIterator.next();
						String nextOpt;
						if (serviceOption.equals("-start")){
							if(Settings.serviceStartMode){
								if(Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorDuplicateOption("-start"), false, false);
								}
								System.out.println("duplicate option for -start");
								System.exit(1);
							}else{
								Settings.serviceStartMode = true;
								serviceIterator.remove();
							
								// The loop keeps taking -port pairs while they follow -start, so
								// "-start -port 1 -port 2" reaches the duplicate check through
								// isPortInCmd.
								while(serviceIterator.hasNext()){
									nextOpt = serviceIterator.next();
									if(nextOpt.equals("-port") || nextOpt.equals("-p")){
										serviceIterator.remove();
									
									}else{
										if(serviceIterator.hasPrevious())
											serviceIterator.previous();
										break;
									}
									if(serviceIterator.hasNext()){
										nextOpt = serviceIterator.next();
										// A value with a leading dash counts as missing unless it
										// has the form of a negative number. Such a number then
										// fails the range check below.
										if(nextOpt.startsWith("-") && !nextOpt.matches("-\\d+") ){
											if(Global.DEPENDANT){
												throw new StatsException(MessageFactory.makeErrorMissingArgument("-port",""), false, false);
											}
											System.out.println("missing arg for -port");
											System.exit(1);
										}else{
											// The only case that the -port option can get correct argument. 
											// The option should be only consumed once. 
											serviceIterator.remove();
											try{
												if(isPortInCmd){
													if(Global.DEPENDANT){
														throw new StatsException(MessageFactory.makeErrorDuplicateOption("-port"), false, false);
													}
													System.out.println("duplicate option for -port");
													System.exit(1);
												}
												Settings.portNumber = Integer.parseInt(nextOpt);
												isPortInCmd = true;
												// InetSocketAddress(int port) throws IllegalArgumentException if the port
												// is outside the range of valid port values, which is between 0 and 65535, inclusive. 
												try{
										             // The address object is built only for its range
										             // check of 0 to 65535 and is then discarded. Its
										             // IllegalArgumentException is turned into
										             // NumberFormatException so that an out-of-range port
										             // gets the same invalid-argument error as text that
										             // is not a number.
										             new InetSocketAddress(Settings.portNumber);
													
													} catch(IllegalArgumentException iae){
															if (DEBUG) {
																Global.err.println(iae.getLocalizedMessage());
															}
															throw new NumberFormatException();
													 }
													
												}catch(NumberFormatException e){
													if (DEBUG) {
														Global.err.println("Invalid argument for -port: " + nextOpt);
													}
													
													if(Global.DEPENDANT){
														throw new StatsException(MessageFactory.makeErrorInvalidArgument("-port"), false, false);
													}
													System.out.println("invalid arg for -port");
													System.exit(1);
												}
										}
									}else{
										if(Global.DEPENDANT){
											throw new StatsException(MessageFactory.makeErrorMissingArgument("-port",""), false, false);
										}
										System.out.println("missing arg for -port");
										System.exit(1);
									}
								}
							}						
						}else if (serviceOption.equals("-stop")){
							if(Settings.serviceStopMode){	
								if(Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorDuplicateOption("-stop"), false, false);
								}
								System.out.println("duplicate option for -stop");
								System.exit(1);
							}else{
								Settings.serviceStopMode = true;
								serviceIterator.remove();
							}
						}else if (serviceOption.equals("-delete")){
							if(Settings.serviceDeleteMode){	
								if(Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorDuplicateOption("-delete"), false, false);
								}
								System.out.println("duplicate option for -delete");
								System.exit(1);
							}else{
								Settings.serviceDeleteMode = true;
								serviceIterator.remove();
							}							
						}else if (serviceOption.equals("-status")){
							if(Settings.serviceStatusMode){
								if(Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorDuplicateOption("-status"), false, false);
								}
								System.out.println("duplicate option for -status");
								System.exit(1);
							}else{
								Settings.serviceStatusMode = true;
								serviceIterator.remove();
							}
						}
					}
				}
			}
				
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				if(Global.DEPENDANT){
					throw new StatsException(MessageFactory.makeErrorDuplicateOption("-service"), false, false);
				}
				System.out.println("duplicate option for -service");
				System.exit(1);
			}
			if(Global.DEPENDANT){
				throw new StatsException(MessageFactory.makeErrorInvalidArgument("-service"), false, false);
			}
			System.out.println("invalid arg for -service");
			System.exit(1);
		}		
		
		try{
			// Errors for -noresolve are thrown whatever Global.DEPENDANT is.
			if(cmd.getSwitchBoolean("-noresolve","-no")){
				arg = "-noresolve";
			}else
				arg = null;
		}catch(IllegalArgumentException ie){
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				throw new StatsException(MessageFactory.makeErrorDuplicateOption("-noresolve"), false, false);
			}
			throw new StatsException(MessageFactory.makeErrorMissingArgument("-noresolve", ""), false, false);
		}
		
		if (null != arg) {
			Settings.noresolve = true;
		}
		
		// Specific arguments
		
		Set<String> duplicateCheck = new HashSet<String>();
		// -summary may appear more than once, but each set name is accepted once across all
		// occurrences, since duplicateCheck is shared. A value that starts with a dash counts as
		// missing unless it has the form of a negative number.
		ListIterator<String> opItr = cmd.iterator();
		// set the summary counter set if need be
		while(opItr.hasNext()){
			arg = opItr.next();
			if (arg.equals("-summary") || arg.equals("-su")) {
				Settings.statsmode = true;
				Settings.statArgs.append(",-summary");
				opItr.remove();
				
				if (opItr.hasNext()) {		   
					arg = opItr.next();						
					if (arg.startsWith("-") && !arg.matches("-\\d+")) {
						if (DEBUG) {
							Global.err.println("-summary needs arguments");
						}
						
						if (Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorMissingArgument("-summary", ""), false, false);
						}
						
						else
						{
							System.out.println("missing arg for -summary");
							System.exit(1);
						}
					}
					else {
						opItr.remove();
						String[] setSplit = arg.split(",");
						for (int i = 0; i < setSplit.length; i++) {
							arg = setSplit[i];
							
							if (arg.equals("basic")) {
								Settings.counters.add("basic-std");
								// The lowercase name goes into check_monitor_dups so that a later
								// -monitor naming the same set does not add it to counters again.
								Settings.check_monitor_dups.add("basic-std".toLowerCase());
							}
							else if (arg.equals("cifs")) {
								Settings.counters.add("cifs-std");
								Settings.check_monitor_dups.add("cifs-std".toLowerCase());
							}
							else if (arg.equals("nfs")) {
								Settings.counters.add("nfs-std");
								Settings.check_monitor_dups.add("nfs-std".toLowerCase());
							}
							else if (arg.equals("caches")) {
								Settings.counters.add("caches-std");
								Settings.check_monitor_dups.add("caches-std".toLowerCase());
							}
							else {
								if (DEBUG) {
									Global.err.println("Invalid argument to -summary: " + arg);
								}
								
								if (Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorInvalidArgument("-summary"), false, false);
								}
								
								System.out.println("invalid arg for -summary");
								System.exit(1);
							}
							
							if (!duplicateCheck.add(arg)) {
								if (DEBUG) {
									Global.err.println("Duplicate stat set specified: " + arg);
								}
								
								if (Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorDuplicateStatSet(arg), false, false);
								}
								
								else
								{
									System.out.println("duplicate option for " + arg);
									System.exit(1);
								}
							}
						}
					}
				}
				else {
					if (DEBUG) {
						Global.err.println("-summary needs arguments");
					}
					
					if (Global.DEPENDANT) {
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-summary", ""), false, false);
					}else{
						System.out.println("missing arg for -summary");
						System.exit(1);
					}
				}
			}
		}
		// Cleared so that -table sets are checked apart from -summary sets: "-summary cifs -table
		// cifs" is accepted.
		duplicateCheck.clear();
		opItr = cmd.iterator();
		while(opItr.hasNext()){
			arg = opItr.next();
			if (arg.equals("-table") || arg.equals("-ta")) {
				Settings.statsmode = true;
				Settings.statArgs.append(",-table");
				opItr.remove();
				
				if (opItr.hasNext()) {
					arg = opItr.next();
					
					if (arg.startsWith("-") && !arg.matches("-\\d+")) {
						if (DEBUG) {
							Global.err.println("-table needs arguments");
						}
						
						if (Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorMissingArgument("-table", ""), false, false);
						}
						
						else{
							System.out.println("missing arg for -table");
							System.exit(1);
						}
					}
					else {
						opItr.remove();
						String[] setSplit = arg.split(",");
						// Any comma in the -table value marks multiple stats. The table-option
						// check later uses this to reject options such as -sort.
						if (setSplit.length > 1){
							Settings.multipleStats = true;
						}
						// table options are only parsed for a single set in text format
						boolean singleSet = setSplit.length == 1 && Settings.formatType == 0;
						// Options are read from the following tokens only when the value names one
						// set and the format is text, in which case lastSet is always true. Each
						// set passes its own fixed value to both parseTableOptions and
						// TableStat.Options, and the two branches for a set must keep the same
						// value.
						for (int i = 0; i < setSplit.length; i++) {
							boolean lastSet = (i == (setSplit.length - 1)) ? true : false;
							
							arg = setSplit[i];
							TableStat.Options options = null;
							
							if (arg.equals("net")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, 0);
								}
								else {
									options = new TableStat.Options(0);
								}
								
								Settings.counters.add("netDevices-std");
								Settings.check_monitor_dups.add("netDevices-std".toLowerCase());
								Settings.tableOpts.put("netDevices-std".toLowerCase(), options);
								Settings.tableMode = true;
							}
							else if (arg.equals("dvol")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, 3);
								}
								else {
									options = new TableStat.Options(3);
								}
								
								Settings.counters.add("diskVolumes-std");
								Settings.check_monitor_dups.add("diskVolumes-std".toLowerCase());
								Settings.tableOpts.put("diskVolumes-std".toLowerCase(), options);
								Settings.tableMode = true;
							}
							else if (arg.equals("cifs")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, -3);
								}
								else {
									options = new TableStat.Options(-3);
								}
								
								Settings.counters.add("cifsOps-std");
								Settings.check_monitor_dups.add("cifsOps-std".toLowerCase());
								Settings.tableOpts.put("cifsOps-std".toLowerCase(), options);
								// cifs registers a second options key, "cifsops-std2", and nfs
								// registers "nfsops-std2" and "nfsops-std3". All share one Options
								// object. mergeTableCount counts only these extra keys, so "-table
								// cifs,nfs" adds 3.
								Settings.tableOpts.put("cifsOps-std".toLowerCase() + "2", options);
								mergeTableCount++;
								Settings.tableMode = true;
							}
							else if (arg.equals("nfs")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, -3);
								}
								else {
									options = new TableStat.Options(-3);
								}
								
								Settings.counters.add("nfsOps-std");
								Settings.check_monitor_dups.add("nfsOps-std".toLowerCase());
								Settings.tableOpts.put("nfsOps-std".toLowerCase(), options);
								Settings.tableOpts.put("nfsOps-std".toLowerCase() + "2", options);
								mergeTableCount++;
								Settings.tableOpts.put("nfsOps-std".toLowerCase() + "3", options);
								mergeTableCount++;
								Settings.tableMode = true;
							}
							else if (arg.equals("fsvol")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, 2);
								}
								else {
									options = new TableStat.Options(2);
								}
								
								Settings.counters.add("metaVolumes-std");
								Settings.check_monitor_dups.add("metaVolumes-std".toLowerCase());
								Settings.tableOpts.put("metaVolumes-std".toLowerCase(), options);
								Settings.tableMode = true;
							}else {
								if (DEBUG) {
									Global.err.println("Unknown argument to -table: " + arg);
								}
								
								if (Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorInvalidArgument("-table"), false, false);
								}
								
								System.out.println("invalid arg for -table");
								System.exit(1);
							}
							
							if (!duplicateCheck.add(arg)) {
								if (DEBUG) {
									Global.err.println("Duplicate stat set specified: " + arg);
								}
								
								if (Global.DEPENDANT){
									throw new StatsException(MessageFactory.makeErrorDuplicateStatSet(arg), false, false);
								}
								
								else
								{
									System.out.println("duplicate option for " + arg);
									System.exit(1);
								}
							}
						}
					}
				}
				else {
					if (DEBUG) {
						Global.err.println("-table needs arguments");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-table", ""), false, false);
					}

					else{
						System.out.println("missing arg for -table");
						System.exit(1);
					}
				}
			}
		}
		// This loop runs after -summary and -table, so check_monitor_dups and tableOpts already
		// hold their sets. It also catches table options that no earlier parse consumed.
		opItr = cmd.iterator();
		
		// -monitor sets, -monitor -action, and validation of the table options
		while(opItr.hasNext()){

			arg = opItr.next();
			if (arg.equals("-monitor") || arg.equals("-m")){
				// A resolver is built for each -monitor. Its last argument is true only for text
				// format.
				boolean isVNX = Settings.formatType == 0;
				ObjectResolver or = new ObjectResolver(Settings.datamover, Settings.NAS_DB, "/bin", isVNX);
				opItr.remove();
				// The assignment inside the condition moves arg to the token after -monitor. If
				// that token is a set list (no leading dash, or a negative number such as "-5"),
				// it is taken as the sets. Otherwise arg now holds that option, such as -action,
				// and is tested below. If nothing follows, arg still reads -monitor or -m, so the
				// missing-argument branch is reached.
				if (opItr.hasNext() && (!(arg = opItr.next()).startsWith("-") || arg.matches("-\\d+"))) {
					// ",-monitor" is appended once, however many -monitor options are given.
					if (!Settings.statArgs.toString().contains("-monitor")) {
						Settings.statArgs.append(",-monitor");
						Settings.statsmode = true;
					}
					
					opItr.remove();

					// removeAllElementStr is applied to the whole list before it is split, and
					// again to each set before it is resolved.
					String[] setSplit = splitOnComma(removeAllElementStr(arg), true); 
					// table options are parsed for a single set in text format, or for an eset
					boolean parseOpts = setSplit.length == 1 && Settings.formatType == 0;
					for (int i = 0; i < setSplit.length; i++) {
						String setName = setSplit[i];
						String[] computeSplit = null;
						String[] parentSplit = null;

						// load the stat info map on first use
						if(statinfoMap.isEmpty()){
							initializeStatInfoMap();
						}
						
						String infoStr = "";
						// clear all id=, the id= has been used to check the resolved element is correct.
						String resolvedName = removeExtraEnding(or.resolveElementNames(removeAllElementStr(setName)).replaceAll("id=", ""));

						if(statinfoMap.containsKey(resolvedName.toLowerCase())){
							infoStr = statinfoMap.get(resolvedName.toLowerCase());
							computeSplit = splitOnComma(infoStr, false);
							// A stat path containing ".*." is an element of a parent set. The
							// parent key is everything before the last ".*.": for "a.b.*.c" the
							// key is "a.b". parentSplit is read later for an "eset" kind at index
							// 2.
							if (computeSplit[0] != null && computeSplit[0].contains(".*.")) {
						    	parentSplit = splitOnComma(statinfoMap.get(computeSplit[0].substring(0, computeSplit[0].lastIndexOf(".*.")).toLowerCase()), false);
						    }
						}else{
							// the entry is a table element, resolve it to its set name
							String elementSet = resolveSetElement(resolvedName); 

							// the element may be a top element
							if(!statinfoMap.containsKey(elementSet)) { 
								// A table element first resolves to its own set. If that name is
								// not a key, the second form tries the top element. If neither is
								// found, computeSplit stays null, infoStr stays empty and the
								// resolved name itself becomes the stat name.
								elementSet = resolveSetElement(resolvedName, true); 
							}  
							
							if (statinfoMap.get(elementSet) != null){
								String[] arraySplit = splitOnComma(statinfoMap.get(elementSet), false); 							
								if (arraySplit[0] != null && arraySplit[0].contains(".*.")) {
							    	parentSplit = splitOnComma(statinfoMap.get(arraySplit[0].substring(0, arraySplit[0].lastIndexOf(".*.")).toLowerCase()), false);
							    }
								// put the element's own path in place of the generic array name
								String correctedArrayName = correctStatPath(elementSet, resolvedName);
								// String.replace swaps every occurrence of the generic array path
								// in the info string for the element's own path, so the fields
								// after it stay the same.
								infoStr = statinfoMap.get(elementSet).replace(arraySplit[0], correctedArrayName);
								computeSplit = splitOnComma(infoStr, false);
							}
						}

						if (Settings.traceMode) {
							Global.err.println("received: '" + infoStr + "'");
						}

						String statName;
						if (computeSplit != null) {
							statName = computeSplit[0];
						} else {
							statName = resolvedName;
						}
						TableStat.Options options = null;
						
						// With a single set, the kind at index 2 of the info entry decides table
						// mode. "set", "eset" or a wildcard name turns table mode on. "setElement"
						// turns it on, sets setElementMode and skips option parsing. Any other
						// kind turns table mode off. The length check guards the read of index 2.
						if (setSplit.length == 1){
							Settings.multipleStats = false; // only have a single set do not enable multipleStats
							if (computeSplit != null && computeSplit.length > 2) {
								if (computeSplit[2].matches("e?set") || setName.contains(".*.")) {
									if (DEBUG) {
										Global.err.println(setName + " is a table stat/table Element!");
									}
									Settings.tableMode = true;
								} 
								else if (setName.equalsIgnoreCase("netDevices-std") || setName.equalsIgnoreCase("diskVolumes-std") || setName.equalsIgnoreCase("metaVolumes-std")) {
									Settings.tableMode = true;
								}
								else if (computeSplit[2].equals("setElement")) {
									Settings.tableMode = true;
									Settings.setElementMode = true;
									parseOpts = false;
								}
								else {
									Settings.tableMode = false;
									parseOpts = false;
								}
								// An "eset", on the set itself or on its parent, forces option
								// parsing back on, even where the earlier branches turned it off.
								if (computeSplit[2].equals("eset") || (parentSplit != null && parentSplit[2].equals("eset"))) {
									Settings.etrace = true;
									parseOpts = true;
								} else {
									Settings.etrace = false;
								}
							}
						} else {
							// With several sets, every per-set mode is cleared. Table options are
							// then rejected by the check further down.
							Settings.multipleStats = true;	
							Settings.tableMode = false;
							Settings.etrace = false;
							Settings.setElementMode = false;
						}
						                                                   					
						if (setName.toLowerCase().startsWith("net.device") || setName.equalsIgnoreCase("netDevices-std")) {
							if (Settings.tableMode || setName.equalsIgnoreCase("metaVolumes-std")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, 0);
								}else
									options = new TableStat.Options(0);
								checkDupTable(statName, options);
								Settings.tableOpts.put(statName.toLowerCase(), options);
							}
							// check_monitor_dups holds lowercase names, so a set named in
							// -summary, -table and -monitor is added to counters once. counters
							// keeps the name as typed.
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}
						}                                                                				
						else if (setName.toLowerCase().startsWith("store.diskvolume") || setName.equalsIgnoreCase("diskVolumes-std")) {
							if (Settings.tableMode || setName.equalsIgnoreCase("metaVolumes-std") || setName.equalsIgnoreCase("store.diskvolume")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, 3);
								}else
									options = new TableStat.Options(3);
								checkDupTable(statName, options);
								Settings.tableOpts.put(statName.toLowerCase(), options);
							}
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}
						}                                                                				
						else if (setName.equalsIgnoreCase("cifsOps-std")) {
							if (parseOpts) {
								options = parseTableOptions(opItr, statName, setName, -3);
							}else
								options = new TableStat.Options(-3);						
							// For the merged cifs and nfs sets, options and the extra merge keys
							// are registered only the first time the set is seen. A set already
							// registered by -table keeps the options it got there.
							checkDupTable(setName, options);
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase());
								Settings.counters.add(setName); 
								Settings.tableOpts.put("cifsOps-std".toLowerCase(), options);
								Settings.tableOpts.put("cifsOps-std".toLowerCase() + "2", options);
								mergeTableCount++;
								Settings.tableMode = true;
							}
						}
						else if (setName.equalsIgnoreCase("nfsOps-std")) {
							if (parseOpts) {
								options = parseTableOptions(opItr, statName, setName, -3);
							}else
								options = new TableStat.Options(-3);						
							checkDupTable(setName, options);
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase());
								Settings.counters.add(setName); 
								Settings.tableOpts.put("nfsOps-std".toLowerCase(), options);
								Settings.tableOpts.put("nfsOps-std".toLowerCase() + "2", options);
								mergeTableCount++;
								Settings.tableOpts.put("nfsOps-std".toLowerCase() + "3", options);
								mergeTableCount++;
								Settings.tableMode = true;
							}
						}
						else if (setName.toLowerCase().startsWith("store.logicalvolume.metavolume") || setName.equalsIgnoreCase("metaVolumes-std")) {
							if (Settings.tableMode || setName.equalsIgnoreCase("metaVolumes-std") || setName.equalsIgnoreCase("store.logicalvolume.metavolume")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, 2);
								}else
									options = new TableStat.Options(2);
								checkDupTable(statName, options);
								Settings.tableOpts.put(statName.toLowerCase(), options);									
							}

							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}
						}
                        else if (setName.toLowerCase().startsWith("fs.ufs.findnode") || setName.toLowerCase().startsWith("fs.ufs.indirectblk") || setName.toLowerCase().startsWith("fs.ufs.name")) {
                        	if (Settings.tableMode ||  setName.equalsIgnoreCase("fs.ufs.findnode")|| setName.equalsIgnoreCase("fs.ufs.indirectblk") || setName.equalsIgnoreCase("fs.ufs.name")) {
                        		int flag = 0;
								// flag is 1 only for the bare set name or the set name followed by
								// ".*." and anything, case-insensitive. For example,
								// "fs.ufs.name.*.x" gives 1, while a longer name such as
								// "fs.ufs.nameX" matches the prefix test above but gives 0.
								if(setName.matches("(?i)fs.ufs.findnode(\\.\\*\\..*){0,1}")||setName.matches("(?i)fs.ufs.indirectblk(\\.\\*\\..*){0,1}")||setName.matches("(?i)fs.ufs.name(\\.\\*\\..*){0,1}")){
									flag = 1;
								}
								
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, flag);
								}else
									options = new TableStat.Options(flag);
										
                        	checkDupTable(statName, options);
                        	Settings.tableOpts.put(statName.toLowerCase(), options);
							}
                            if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}
						}
                        else if (setName.toLowerCase().matches("store\\.volume.*")) {
                        	if (Settings.tableMode || setName.equalsIgnoreCase("store.diskvolume")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, 3);
								}else
									options = new TableStat.Options(3);
								
								checkDupTable(statName, options);
								Settings.tableOpts.put(statName.toLowerCase(), options);
							}
                        		
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
                   				Settings.check_monitor_dups.add(setName.toLowerCase()); 
                   				Settings.counters.add(setName);
                   			}
                        	
                        }
						else { 
							// A generic set is a table when its kind is set or eset or its name
							// has a wildcard. With parseOpts, options come from the following
							// tokens. An eset without parseOpts gets default options from
							// lookupDefaultOptions. Any other case gets plain defaults, sorted by
							// the child field when the parent is an eset.
							if (computeSplit != null && computeSplit.length > 2) {
								if (computeSplit[2].matches("e?set") || setName.contains(".*.")) {
									if (DEBUG) {
										Global.err.println(setName + " is a table stat!");
									}	
									
									if (parseOpts) {
										options = parseTableOptions(opItr, statName, setName, 0);
										Settings.tableMode = true;
									} else if (computeSplit[2].equals("eset")) {
										// select a default sort key
										options = lookupDefaultOptions(setName, 0);
									}else {
										options = new TableStat.Options(0);
										if (parentSplit != null && parentSplit[2] !=null && parentSplit[2].equals("eset")) {
											options.setDefaultSortColumn(1, true);
											// The sort field is the child path after the parent
											// path and the ".*." separator, which is why 3 is
											// added. For a parent "a.b" and a child "a.b.*.c", the
											// field is "c".
											options.setSortField(computeSplit[0].substring(parentSplit[0].length() + 3, computeSplit[0].length()).toLowerCase());
										}
									}
									
									checkDupTable(statName, options);
									Settings.tableOpts.put(statName.toLowerCase(), options);
								} else {
									Settings.tableMode = false;
								}		
							} 			
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}		
						}
					}
				}
				else if (arg.equals("-a") || arg.equals("-action")) {
					try {
						// The -action value must be enable, disable or status. reset is also
						// accepted, but only when VIS is not "product".
						if (cmd.peekAtNextArg("-action", "-a" ) == null) {
							if (Global.DEPENDANT){
								throw new StatsException(MessageFactory.makeErrorMissingArgument("-action",""), false, false);
							}
							
							else
							{
								System.out.println("missing arg for -action");
								System.exit(1);
							}
						}else if (!(cmd.peekAtNextArg("-action", "-a").equals("enable"))&&
								!(cmd.peekAtNextArg("-action","-a").equals("disable"))&&
								!(cmd.peekAtNextArg("-action", "-a").equals("status"))&&
								!(cmd.peekAtNextArg("-action", "-a").equals("reset")&&!Settings.VIS.equals("product"))){
							if (Global.DEPENDANT){
								throw new StatsException(MessageFactory.makeErrorInvalidArgument("-action"), false, false);
							}
							
							System.out.println("invalid arg for -action");
							System.exit(1);
						}
						Settings.actionmode = true;
						Settings.actionArg = new ArrayList<String>();
						
						// Each remove() drops the token last returned, first -action and then its
						// value. Outside product visibility, one further token is also taken as a
						// second action argument, and previous() steps back so the outer loop
						// resumes at the right place.
						if(Settings.VIS.equals("product")){
							opItr.remove();
							Settings.actionArg.add(opItr.next());
							opItr.remove();
						}else{
							opItr.remove();
							Settings.actionArg.add(opItr.next());
							opItr.remove();
							if(opItr.hasNext()){
								Settings.actionArg.add(opItr.next());
								opItr.remove();
							}
							if (opItr.hasPrevious()) {
								opItr.previous();
							}
							if(Settings.actionArg.size()>2){
								if (Global.DEPENDANT){
									throw new StatsException(			
										MessageFactory.makeErrorUnknownOption(Settings.actionArg.get(2)), false, false);				
								}
								System.out.println("unknown option " + Settings.actionArg.get(2));
								System.exit(1);
							}
						}
					} catch (IllegalArgumentException ie) {
						if (ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")) {
							if (Global.DEPENDANT){
								throw new StatsException(MessageFactory.makeErrorDuplicateOption("-action"), false, false);
							}
							System.out.println("duplicate option for -action");
							System.exit(1);
						}
					}
				}
				else {
					if (DEBUG) {
						Global.err.println("-monitor needs arguments");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-monitor", ""), false, false);
					}
					
					else
					{
						System.out.println("missing arg for -monitor");
						System.exit(1);
					}
				}				
			}
			else if (isTableOption(arg)) {
				// A table option still on the line here was not consumed by parseTableOptions.
				// Note the precedence in the second test: it reads (!tableMode && !multipleStats)
				// || setElementMode. In that case the error is raised only when -monitor was
				// given, and then always as a StatsException. Otherwise the token stays and is
				// reported by the unknown-option check at the end.
				if (Settings.formatType == 1 && !Settings.etrace && !Settings.multipleStats) {
					if (DEBUG) {
						Global.err.println("Table options are not valid if -format csv is set");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorTableOptsWhenNotValid(arg, "-format csv"), false, false);
					}
					
					System.out.println("Table options are not valid if -format csv is set");
					System.exit(1);
				}
				else if (!Settings.tableMode && !Settings.multipleStats || Settings.setElementMode) {
					if (Settings.statArgs.toString().contains("-monitor")) {
						throw new StatsException(MessageFactory.makeErrorTableOptWithoutSet(arg), false, false);
					}
				}
				else {
					if (DEBUG) {
						Global.err.println("Table options may only be set for -table or -monitor with one set as an argument");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorTableOptsWithMultipleSets(), false, false);
					}
					
					System.out.println("Table options may only be set for -table or -monitor with one set as an argument");
					System.exit(1);
				}
			}
		}

				// -titles sets only 0, 1 or 2, so -1 here means no -titles value was given, and
				// the default becomes once. Any explicit -titles, even "never", is rejected with
				// csv.
				if (Settings.showTitlesMode == -1) {
					Settings.showTitlesMode = 1;
				}
				else if(Settings.formatType == 1){
					if (DEBUG) {
						Global.err.println("-titles option is not valid if -format csv is set");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorTableOptsWhenNotValid("-titles","-format csv"), false, false);
					}
					
					System.out.println("-titles does not work with -format csv");
					System.exit(1);
				}

				// -overrideStats replaces every counter collected so far and clears the duplicate
				// tracking. -DIRECT does the same after it, so -DIRECT wins when both are given.
				// -DIRECT also sets directMode, which suppresses the basic-std default.
				List<String> counterArg = new ArrayList<String>();
				try {
					counterArg = cmd.getSwitchMultiArg("-overrideStats");
				} catch (IllegalArgumentException ie) {
					if (ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")) {
						if (Global.DEPENDANT) {
							throw new StatsException(MessageFactory.makeErrorDuplicateOption("-overrideStats"), false, false);
						}
						System.out.println("duplicate option for -overrideStats");
						System.exit(1);
					}
					if (Global.DEPENDANT) {
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-overrideStats", ""), false, false);
					}
					System.out.println("missing arg for -overrideStats");
					System.exit(1);
				}

				if (null != counterArg) {
					Settings.counters.clear();
					Settings.check_monitor_dups.clear();

					Settings.counters.addAll(counterArg);
				}
				
				try {
					counterArg = cmd.getSwitchMultiArg("-DIRECT");
				} catch (IllegalArgumentException ie) {
					if (ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")) {
						if (Global.DEPENDANT) {
							throw new StatsException(MessageFactory.makeErrorDuplicateOption("-DEBUG"), false, false);
						}
						System.out.println("duplicate option for -DEBUG");
						System.exit(1);
					}
					if (Global.DEPENDANT) {
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-DEBUG", ""), false, false);
					}
					System.out.println("missing arg for -DEBUG");
					System.exit(1);
				}

				if (null != counterArg) {
					Settings.counters.clear();
					Settings.check_monitor_dups.clear();
					
					Settings.counters.addAll(counterArg);
					Settings.directMode = true;
				}
				// -SLIM is accepted and ignored
				cmd.remove("-SLIM");

				//timingTrace
				try{
				Settings.timingTrace = cmd.getSwitchBoolean("-TIMINGTRACE");
				}catch(IllegalArgumentException ie){
					if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorDuplicateOption("-TIMINGTRACE"), false, false);
					}
					System.out.println("duplicate option for -TIMINGTRACE");
					System.exit(1);
				}
					if(Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-TIMINGTRACE", ""), false, false);
					}
					System.out.println("duplicate option for -TIMINGTRACE");
					System.exit(1);	
				}
				
				try{
					Settings.memTrace = cmd.getSwitchBoolean("-MEMTRACE");
					}catch(IllegalArgumentException ie){
						if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
						if (Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorDuplicateOption("-MEMTRACE"), false, false);
						}
						System.out.println("duplicate option for -MEMTRACE");
						System.exit(1);
					}
						if(Global.DEPENDANT){
							throw new StatsException(MessageFactory.makeErrorMissingArgument("-MEMTRACE", ""), false, false);
						}
						System.out.println("duplicate option for -MEMTRACE");
						System.exit(1);	
					}

				/* if no arguments are passed in we need to run basic-std */
				if (Settings.counters.isEmpty() && !Settings.directMode) {
					// basic-std is the default when no set was named and -DIRECT was not given.
					Settings.counters.add("basic-std");
				}

				/* if the command line isn't empty, we complain and terminate */

				if (!cmd.isEmpty()) {
					// Only the first leftover token is reported. This check must stay last, after
					// every handler that removes tokens.
					arg = cmd.getArg();

					if (DEBUG) {
						Global.err.println("Invalid/Unknown argument: " + arg);
					}
					
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorUnknownOption(arg), false, false);
					}
					else
					{
						System.out.println("unknown option: " + arg);
						System.exit(1);
					}
				}	
	}
}
