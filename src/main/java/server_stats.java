import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static. Settings holds the parsed options, statinfoMap and setStatInfoMap hold
 * catalog lines, and errorMode and isSyntaxError carry results from helpers back to callers and to
 * main. No method here resets the Settings fields, so a second call of main in the same JVM would
 * start from the first call's values.
 */
public class server_stats {

	/**
	 * ***********************************************************
	 * Constants
	 * Copied from Global.DEBUG when the class loads.
	 * Whether debug information is output.
	 */
	private static boolean DEBUG = Global.DEBUG;
	private static final boolean TRACKMEM = false;


	/**
	 * The message that gets printed if the user uses the -h option or gets the syntax
	 * wrong.
	 */
	private static String USAGE_MESSAGE =
		"USAGE:\n" +
		"server_stats <movername>\n" +
		"        -list   \n" +
		"      | -info [-all|<statpath_name>[,...]]\n" +
		"      | -service { -start [-port <port_number>]\n" +
		"                 | -stop \n"+
		"                 | -delete  \n"+
		"                 | -status } \n" +
		"      | -monitor -action {status|enable|disable}\n" +
		"      |[\n" +
		"        [{ -monitor {statpath_name|statgroup_name}[,...]\n" +
		"         | -monitor {statpath_name|statgroup_name}\n" +
		"               [-sort <field_name>]\n" +
		"               [-order {asc|desc}]\n" +
		"               [-lines <lines_of_output>]\n" +
		"         }...]\n" +
		"        [-count <count>]\n" +
		"        [-interval <seconds>]\n" +
		"        [-terminationsummary {no|yes|only}]\n" +
		"        [-format {text [-titles {never|once|<repeat_frequency>}]|csv}]\n" +
		"        [-type {rate|diff|accu}]\n" +
		"        [-file <output_filepath> [-overwrite]]\n" +
		"        [-noresolve]\n" +
		"      ]\n" + "";


	// Sections of the -info command.
	private static final String BASIC_COUNTERS = "basic-std";
	private static final String CIFS_COUNTERS = "cifs-std";
	private static final String NFS_COUNTERS = "nfs-std";
	private static final String CACHES_COUNTERS = "caches-std";

	// Table names
	private static final String TNET_COUNTER = "netDevices-std";
	/**
	 * These are the counter names that parseArgs adds for -table net, dvol, cifs, nfs and fsvol.
	 * lookupDefaultOptions and parseTableOptions also accept them, compared without case, when
	 * they choose one of the fixed field lists below.
	 */
	private static final String TDVOL_COUNTER = "diskVolumes-std";
	private static final String TFSVOL_COUNTER = "metaVolumes-std";
	private static final String TCIFS_COUNTER = "cifsOps-std";
	private static final String TNFS_COUNTER = "nfsOps-std";

	// Table fields
	private static final String[] STR_TNET_FIELDS = {"device", "pktsIn",
		"errorsInput", "bytesIn", "pktsOut", "errorsOutput", "bytesOut"};

	/**
	 * The position of each name is its sort column, because arrayToConstantMap maps the
	 * lower-cased name to its index. For a dvol table, -sort reads picks column 2 and -sort util
	 * picks column 8.
	 */
	private static final String[] STR_TDVOL_FIELDS = {"diskVolume",
		"currentQueueDepth", "reads", "readBytes", "readSizeAvg", "writes",
		"writeBytes", "writeSizeAvg", "util"};

	/**
	 * Twelve columns, so the valid sort columns for an fsvol table run from 0 for fsName to 11 for
	 * writesPct; -sort reads gives 5, not 2, because readRequests and readBytes come first.
	 */
	private static final String[] STR_TFSVOL_FIELDS = {"fsName",
		"metaVolume", "readRequests", "readBytes", "readSizeAvg",
		"reads", "readPct", "writeRequests", "writeBytes",
		"writeSizeAvg", "writes", "writesPct"};

	/**
	 * For a cifs table, -sort maxTime maps to column 3 and -sort calls to column 1.
	 */
	private static final String[] STR_TCIFS_FIELDS = {"op", "calls",
		"minTime", "maxTime", "avgCall"};

	/**
	 * For an nfs table, including any name that matches nfs.vN.op, -sort avgTime maps to column 3
	 * and -sort opPct to column 4.
	 */
	private static final String[] STR_TNFS_FIELDS = {"op", "calls",
  		"failures", "avgTime", "opPct"};

	/**
	 * main appends these labels, each followed by its value, to the name of a correlated-set
	 * counter to pass its table options on. A set with sort field calls, 10 lines and descending
	 * order becomes name + .top_field:calls.top_listLen:10.top_sortOrder:desc. During name
	 * resolution, main leaves a counter that holds any of these labels unchanged.
	 */
	public static final String ETRACE_FIELD_LABEL   = ".top_field:";
	public static final String ETRACE_LISTLEN_LABEL = ".top_listLen:";
	public static final String ETRACE_ORDER_LABEL   = ".top_sortOrder:";

	/**
	 * Column names, in column order, of the table whose options are being parsed.
	 * lookupDefaultOptions sets it either to one of the fixed arrays or to a list built from the
	 * mover's list=3 reply, where an empty string marks a column that cannot be sorted.
	 * parseTableOptions reads it right after its call to lookupDefaultOptions, so those two steps
	 * must stay in that order.
	 */
	private static String[] str_undefined_fields = null;

	// Implementation
	private static final boolean LOWERCASE = true;

	// For -info option
	private static List<String> infoList;

	/**
	 * Map used for printing out statistic info when '-i'/'-info' option is used
	 */
	private static Map<String, StatInfo> infoMap;

	/**
	 * Values are comma-separated. Token 2 is the set type ("set" or "eset"), and token 5, when
	 * present, is a sort number. Keys are looked up in lower case.
	 * Keys are lowercase stat names. Values are comma-separated info strings whose first field is
	 * the stat path and whose third field is a kind such as "set", "eset" or "setElement". The map
	 * is filled by initializeStatInfoMap on the first -monitor set.
	 * Map from the lower-cased statistic names to their comma separated info
	 * lines (name first, type third)
	 * Insertion order follows the info response, and the subtree scans depend on it.
	 * Keys are lower-cased statpaths; each value is a comma-separated stat line whose field 0 is
	 * the statpath in its stored case and field 2 its type. Insertion order is kept because
	 * correctStatPathElement scans keys in order, starting after a given key.
	 */
	private static Map<String, String> statinfoMap = new LinkedHashMap<String, String>();

	/**
	 * Map for the mapping between a statistic family and all of its sets
	 * Holds entries built for concrete set-element paths, keyed like statinfoMap.
	 */
	private static Map<String, String> setStatInfoMap = new LinkedHashMap<String, String>();

	/**
	 * Used only when the mover's version string is empty. A mover whose status starts with online
	 * is then reported as giving invalid nas_server results, and any other mover as having an
	 * invalid status.
	 */
	private static final String DM_ACTIVE_STATUS = "online";

	/**
	 * To check whether syntax error is there
	 * Defaults to true, so an error thrown during parsing prints the usage text unless the flag
	 * was cleared.
	 */
	private static boolean isSyntaxError = true;

	/**
	 * To check whether statmoner service is running or not
	 * Read after each status command to pick the start, stop or delete path.
	 */
	private static boolean isStatmonSerRun = true;

	/**
	 * To check whether port number is given in the command line or not
	 * Set once a -port value is accepted and never cleared in this class. Any later -port counts
	 * as a duplicate.
	 */
	private static boolean isPortInCmd = false;
	
	/**
	 * Set once getPortNumber has supplied the statmon port, so lookupDefaultOptions and
	 * initializeStatInfoMap share one status query per run instead of each asking the mover.
	 */
	private static boolean isSetPortNumber = false;
	
	/**
	 * Created in main only when Global.DEPENDANT is true, so it stays null after -SLIM. Info, list
	 * and sampling modes call setup before using it and close it when done or before exiting on an
	 * error.
	 */
	private static BDBHandler db;

	/**
	 * Counts the extra merge table entries put into the table options.
	 */
	public static int mergeTableCount = 0;
    
	//To check the format type to be csv or not.	
	public static int formatType =0;

	/**
	 * Read as a length test in main's counter resolution, and as the reported name in verifyStats
	 * when errorMode is NAMENOTFOUND. The local variable with the same name inside
	 * lookupDefaultOptions hides this field there.
	 */
	public static StringBuffer element = new StringBuffer();

	/**
	 * Error state and its possible values.
	 * Compared against 0 and 1. Value 1 makes an unresolved stat path a fatal error.
	 * Selects which error verifyStats reports for an unresolved set path: 1 for an unknown stat, 2
	 * for name not found.
	 * Set by resolveSetElement on every call: 0 when resolved, 1 when an element is unknown, 2
	 * when a set element is unknown in infomode. Read it right after the call, since the next call
	 * resets it.
	 */
	private static int errorMode = 0;
	private static final int VALID = 0;
	private static final int UNKNOWNSTAT = 1;
	private static final int NAMENOTFOUND = 2;

	// Upper bound for the sampling interval.
	private static final long MAX_INTERVAL = 4294967296L;
	

	/**
	 * Maps names in lowercase to actual names. Semi-immutable.
	 */
	private static Map<String, Integer> arrayToConstantMap(String[] strings, boolean lowercase){
		// Builds a map from each name to its array index; {"op", "calls"} gives op=0 and calls=1.
		// With lowercase set the keys are lower-cased, so lookups must lower-case too. A repeated
		// name keeps the index of its last occurrence, so the empty placeholder names in a built
		// field list all share one key.
		Map<String, Integer> map = new HashMap<String, Integer>(strings.length);

		if(lowercase){
			for(int i = 0; i < strings.length; i++){
				map.put(strings[i].toLowerCase(), new Integer(i));
			}			
		}else{
			for(int i = 0; i < strings.length; i++){
				map.put(strings[i], new Integer(i));
			}
		}

		// The returned map is read-only, and a put on it throws UnsupportedOperationException.
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Static holder for every option that parseArgs accepts. main reads these fields afterwards
	 * and hands them to the collector, formatter and printer. The initial values here are what a
	 * run gets when the matching switch is absent.
	 */
	protected static class Settings{

		/**
		 * Joined after NAS_DB to locate the nas_server program in resolveDatamover.
		 */
		private static final String BINPATH = "/bin";

		// The titles show once for the session, even if there multiple iterations.
		static final int SHOW_TITLES_NEVER = 0;
		static final int SHOW_TITLES_ONCE = 1;

		// The titles is shown every time the common data heading is shown.
		static final int SHOW_TITLES_REPEATING = 2;

		static String datamover;
		static String dmhostname;
		/**
		 * Port of the mover's statmon service. The 7777 default is replaced by a valid -port
		 * value, by the port in the eof file when no -port was given, by getPortNumber, or by the
		 * port seen in a status reply.
		 */
		static int portNumber=7777;
		/**
		 * Seconds between samples, parsed from -interval and kept between 1 and 4294967296
		 * inclusive. When -interval is absent it stays 0 and usingDefaultInterval is set instead.
		 */
		static long interval;
		static boolean usingDefaultInterval = false;
	//For format option
		static int formatType = 0;			//formatType = 0 for text format and formatType=1 for csv format		
		/**
		 * Lower-cased names already added to counters, checked before adding so a stat is not
		 * requested twice. -summary, -table, -monitor and extendStat all add to it, and main's
		 * storage-group expansion inserts into this list and into counters at matching places.
		 */
		static  List<String> check_monitor_dups =
			new ArrayList<String>();				
		/**
		 * One of the OutputFormatter type constants chosen by -type, or 0 when -type is absent.
		 */
		static int dataFormat = 0;
		/**
		 * -terminationsummary yes keeps both flags true, no turns the summary off, and only turns
		 * the per-interval monitor output off while keeping the summary.
		 */
		static boolean showSummary = true;
		static boolean showMonitor = true;

		// Can be NEVER, FIRST, or an integer greater then 0.
		static int showTitlesMode = -1;

		// Used when it is an integer greather then 0.
		static int printTitleFreq  = 0;

		/**
		 * Mode flags set by parseArgs. After the mutual-exclusion check, main tests directMode,
		 * infomode, listmode, servicemode and actionmode in that order, runs the first one that is
		 * set, and falls back to sampling.
		 */
		static boolean directMode  = false;
		static boolean traceMode   = false;
		static boolean statsmode   = false;
		static boolean infomode    = false;
		static boolean listmode    = false;
		static boolean servicemode = false;
		static boolean actionmode = false;
		/**
		 * Chosen by -service -start, -stop, -delete or -status. runServiceOpt picks how it reads
		 * the helper's output from whichever of these flags is set, so main switches
		 * serviceStartMode and serviceStopMode off and on around its calls.
		 */
		static boolean serviceStartMode    = false;
		static boolean serviceStopMode     = false;
		static boolean serviceDeleteMode   = false;
		static boolean serviceStatusMode   = false;
		/**
		 * True when the monitored stat is shown as a table. parseArgs sets and clears it per
		 * -monitor set, and its final value decides how leftover table options are reported.
		 */
		static boolean tableMode   = false;
		/**
		 * True when a single monitored set is a correlated set (eset) or an element of one. It
		 * lets -sort, -order and -lines through even with -format csv.
		 */
		static boolean etrace      = false;
		static boolean fileMode = false;
		static boolean overwriteFileMode = false;

		// Resolve IP addresses into names? Default is yes;
		static boolean noresolve = false;

		/**
		 * Set for a single monitored setElement. Table options are then refused, because the
		 * element is not treated as a set.
		 */
		static boolean setElementMode = false;				
		// Is there more than on statistics or group of statistics.
		static boolean multipleStats = false;
		/**
		 * Each sampling switch appends ",-name" here. main drops the first comma and, when more
		 * than one name remains, wraps them in braces, so -count with -interval is reported as
		 * {-count,-interval} in the mutual-exclusion message.
		 */
		static StringBuffer statArgs = new StringBuffer();
		/**
		 * Values taken after -monitor -action: the action word first and, outside product
		 * visibility, the next token as a control-group list.
		 */
		static List<String> actionArg = null;

		// Options for timing monitoring and other QA stuff.
		static boolean timingTrace = false;
		static boolean memTrace    = false;

		/**
		 * Number of samples. It is -1 when -count is absent or given as "-"; parseArgs rejects 0,
		 * negative values and Long.MAX_VALUE.
		 */
		static long requestedCount = -1;

		// The requested statistics and groups of statistics.
		static List<String> counters = new ArrayList<String>();

		// Key is the name of the table in lowercase, and the value is the table options.
		static Map<String, TableStat.Options> tableOpts = new HashMap<String, TableStat.Options>();

		// The key is the NAS variables name.
		static Map<String, String> nasVars = new HashMap<String, String>();

		// Where the NAS directory is.
		static String NAS_DB;

		// The version of the system.
		static String VIS = "product";

		// IP addresses allow to telnet localhost
		static String allowIp;
		/**
		 * When -port is given, holds the port text from the eof file's statmonService line so that
		 * updateStatmonSettingInEof can replace "port=<old>" with the new port.
		 */
		static String portNumberInEof;
		// Output file name if -file mode is set.
		static String filepath;

		/**
		 * showTitlesMode starts at -1 and parseArgs turns -1 into 1 at its end, so after parsing
		 * this is false only for -titles never.
		 */
		static boolean showTitles() {
			return showTitlesMode != SHOW_TITLES_NEVER;
		}
	}

	/**
	 * Gets important NAS variables for use later. Throws a Stats error if anything
	 * goes wrong.
	 */
	private static void getNasVars() throws StatsException{

		// Without Global.DEPENDANT the environment is not read and NAS_DB becomes the empty
		// string, so commands built as NAS_DB + "/bin/..." resolve from the root directory.
		if (Global.DEPENDANT) {

			// ===================================================================
			// Get all of the NAS_DB and the other variables from the environment.

			try {

				Runtime rt = Runtime.getRuntime();
				// The variables come from the output of a child env process, read line by line
				// until end of stream.
				Process p = rt.exec("env");

				BufferedReader in = new BufferedReader(
						new InputStreamReader(p.getInputStream()));

				String inputLine = "";

				while((inputLine = in.readLine()) != null){
					int indexEq = inputLine.indexOf('=');
					// Each line is split at its first '=', so "A=b=c" gives key A and value "b=c".
					// A line that starts with '=' or has nothing after it, such as "A=", is
					// skipped.
					if(indexEq > 0 && indexEq < inputLine.length() - 1){
						String key = inputLine.substring(0, indexEq);
						String value = inputLine.substring(indexEq + 1);	// The rest of the string including white space.

						Settings.nasVars.put(key, value);
					}
				}

				Settings.NAS_DB = Settings.nasVars.get("NAS_DB");

				// VIS changes only for the exact values eng and support; anything else, or no VIS
				// at all, leaves product. A -vis switch parsed later can still override it.
				if(Settings.nasVars.get("VIS") != null){
					if(Settings.nasVars.get("VIS").equals("eng")){
						Settings.VIS = "eng";
					}else if(Settings.nasVars.get("VIS").equals("support")){
						Settings.VIS = "support";
					}
				}

			}catch(IOException ioe){

				if(DEBUG)Global.err.println("Error initializing. Couldn't read system information.");
				
				isSyntaxError = false;

				throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("env"), false, false);
			}


			// A dependant run cannot go on without NAS_DB, because the nas_server, .server_config
			// and eof paths are all built under it.
			if(null == Settings.NAS_DB){
				if(DEBUG)Global.err.println("NAS_DB not defined");
				throw new StatsException(MessageFactory.makeErrorNasDbNotDefined(), false, false);
			}
			
		}else{

			// The empty NAS_DB keeps string joins such as NAS_DB + "/bin" from producing the text
			// "null".
			Settings.NAS_DB = "";

		}
	}

	/**
	 * Attempts to resovle the datamover name into a host name. This code gives low level errors which must
	 * be caught.
	 */
	private static String resolveDatamover(String dmName) throws StatsException{
		// The version that is required of the target system.
		int[] MIN_CMD_MOVER_VERSION = {6, 0, -1, -1};

		// Each nas_server output line becomes one entry keyed by mover name; if a name repeats,
		// its last line wins.
		Map<String, DatamoverInfo> dmHashMap = new HashMap<String, DatamoverInfo>();
		String dm = null;
		
		// The lookup runs only in dependant runs, and is also skipped in debug runs for the name
		// localhost, which is then returned unchanged. Sampling and initializeStatInfoMap treat
		// the hostname localhost as a reason to skip port lookup and name resolution.
		if(Global.DEPENDANT && (!DEBUG || !dmName.equals("localhost"))){
	
			// ************************************************
			// Looking up NFS Name for heading
	
			// nas_server -query:* -format:'%s %s %s %s %s' -fields:Name,Slot,Version,Type,StatusActual
	
			String command[] = {
				Settings.NAS_DB + Settings.BINPATH + "/nas_server",
				"-query:*",
				"-format:" + "%s %s %s %s %s\\n",
				"-fields:" + "Name,Slot,Version,Type,StatusActual"
			};
	
			try{
	
				Runtime rt = Runtime.getRuntime();
				// nas_server is started with an argument array, so the format string reaches it
				// without shell quoting. Each output line is read as five space-separated fields:
				// name, slot, version, type and status.
				Process p = rt.exec(command);
	
				BufferedReader dmReader = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
	
				String inLine = "";
	
				while(null != (inLine = dmReader.readLine())){
	
					// Check for blank splits because many of the other fields will be blank.
					String inList[] = inLine.split(" ", -1);
					int tmpSlot;
	
					// split(" ", -1) keeps empty fields, trailing ones too, so blank columns still
					// hold their position.
					// An empty slot is stored as -1.
					if(inList[1].length() > 0){
						// A slot that is not a number throws NumberFormatException, handled below
						// as invalid system data. An empty slot becomes -1, which gives the
						// hostname server_-1.
						tmpSlot = Integer.parseInt(inList[1]);
					}else{
						tmpSlot = -1;
					}
	
					// Blank fields keep their position because split with -1 keeps empty strings.
					// When the status holds one space, as in "down paused", the sixth field is
					// joined to the fifth without the space, giving downpaused; fields after the
					// sixth are ignored. Lines must have at least five fields.
					if(inList.length == 5){
						dmHashMap.put(inList[0], new DatamoverInfo(inList[0], tmpSlot, inList[2], inList[3], inList[4]));
					}else{
						dmHashMap.put(inList[0], new DatamoverInfo(inList[0], tmpSlot, inList[2], inList[3], inList[4].concat(inList[5])));
	                }
				}
	
				// Example output.
//				server_2 10 6.0.46-5 server down paused
//				server_3 11 6.0.46-0 server standby ready
//				server_4 12 6.0.46-0 server standby ready
//				server_5 13 6.0.46-0 server standby ready
	
			}catch(IOException e){
				if(DEBUG)Global.err.println("Unable to get system information.");
				isSyntaxError = false;
				throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("nas_server"), e, false, false);
			}catch(NumberFormatException e){
				if(DEBUG)Global.err.println("Got invalid data from system.");
				isSyntaxError = false;
				throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("nas_server"), e, false, false);
			}
	
			// ===================================================================
			// Checks that the datamover is valid.
	
			int localReturn;
	
			// 1: Is the Datamover in the list.
			if(!dmHashMap.containsKey(dmName)){
				if(DEBUG)Global.err.println("Invalid server.");
				// Bad datamover
				throw new StatsException(MessageFactory.makeErrorInvalidMover(dmName), false, false);
			}
	
			// 2: Check the version.
	/*
	 * Accepted version forms include:
	 *
	 * 6.0.S3-T
	 * 6.0.S3-P
	 * 6.0.M1-S
	 * 6.0.M1-P
	 * 5.6.x
	 * Anything greater then 6.0 is OK. Otherwise, fail.
	 *
	 */
	
			// Default to a fail.
			localReturn = 0;
	
			// Get the string and process it.
			DatamoverInfo dmInfo = dmHashMap.get(dmName);
			// The version is trimmed and its first character dropped. An empty version makes
			// substring throw, and the reported error then depends on whether the mover says it is
			// online.
			String tmp = dmInfo.version;
			tmp = tmp.trim();
			try{
				tmp = tmp.substring(1);
			}catch(StringIndexOutOfBoundsException e){
	
				if(dmInfo.statusActual.startsWith(DM_ACTIVE_STATUS)){
					isSyntaxError = false;
				                throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("nas_server"), false, false);
	
				}else{
					isSyntaxError = false;
					throw new StatsException(MessageFactory.makeErrorInvalidMoverStatus(dmName), false, false);
				}
			}

			// Each dotted part keeps only its digits. For a version read as "T6.0.46-5" the parts
			// become 6, 0 and 465, because "46-5" loses its dash.
			String[] strValue = tmp.split("\\.");
			int[] intValue = new int[strValue.length];
	
			for(int i = 0; i < strValue.length; i++){
				intValue[i] = Integer.parseInt(strValue[i].replaceAll("\\D",""));
			}
	
			// Parts are compared left to right against {6, 0, -1, -1}: a -1 slot accepts anything,
			// a larger part accepts, a smaller part rejects, and an equal part moves on. 6.0.465
			// is accepted at the third part, 7.1 at the first, and 5.6 is rejected at the first. A
			// plain 6.0 runs out of parts with no decision and is rejected.
			for(int j = 0; j < MIN_CMD_MOVER_VERSION.length && j < intValue.length; j++){
				if(MIN_CMD_MOVER_VERSION[j] < 0){
					// Carte Blanche
					localReturn = 1;
					dm = dmInfo.hostname;
					break;
				}else if(MIN_CMD_MOVER_VERSION[j] < intValue[j]){
					// Good, good.
					localReturn = 1;
					dm = dmInfo.hostname;
					break;
				}else if(MIN_CMD_MOVER_VERSION[j] > intValue[j]){
					// Bad, bad, bad.
					localReturn = 0;
					break;
				}
			}
			// A version below 6.0 gives the version error with the text 6.0. A vdm or standby
			// mover is refused only after the version check passes, so an old standby mover
			// reports the version error.
			if(localReturn == 0){
				throw new StatsException(MessageFactory.makeErrorInvalidMoverVersion(dmName, dmInfo.version, "" + MIN_CMD_MOVER_VERSION[0] + "." + MIN_CMD_MOVER_VERSION[1]), false, false);
			}else if(dmHashMap.get(dmName).type.equalsIgnoreCase("vdm")){
				isSyntaxError = false;
				throw new StatsException(MessageFactory.makeErrorVirtualDM(), false, false);
			}else if(dmHashMap.get(dmName).type.equalsIgnoreCase("standby")){
				throw new StatsException(MessageFactory.makeErrorStandbyMover(dmName), false, false);
			}
		} else {
			// Outside dependant runs the name itself is used as the host name, with no validation.
			dm = dmName;
		}
		
		if(DEBUG)Global.err.println("resolveDatamover::dm" + "\t" + dm);
		return dm;
	}

	/**
	 * Structure for holding data for each datamover
	 */
	private static class DatamoverInfo{
		/**
		 * One parsed nas_server line. hostname is built from the slot, not the name: slot 3 gives
		 * server_3, which the eof helpers split at '_' to find the directory slot_3.
		 */
		final String name, version, type, hostname, statusActual;
		final int slot;

		public DatamoverInfo(String name, int slot, String version, String type, String statusActual){
			this.name = name;
			this.slot = slot;
			this.version = version;
			this.type = type;
			this.hostname = "server_" + slot;
			this.statusActual = statusActual;
		}
	}

	// Check to see whether the option is part of a table.

	private static boolean isTableOption(String option){

		// Matches the short and long spellings of the three table options. By the time parseArgs
		// calls this, extendAmbiguousOptions has already turned each -l into -lines or -list.
		boolean tableOption = false;

		// Table options.
		if(option.equals("-sort")  || option.equals("-so") ||
				option.equals("-order") || option.equals("-o") ||
				option.equals("-lines") || option.equals("-l")) {

			tableOption = true;

		}

		return tableOption;
	}

    /**
     * Consumes the table options that follow a set name and turns them into TableStat.Options. It
     * reads from the caller's iterator, removes each option and its value, and stops at the first
     * other token, stepping back so the caller sees that token next. A repeated option also ends
     * the loop and stays in the list, where parseArgs' later isTableOption check reports it.
     */
    private static TableStat.Options parseTableOptions(ListIterator<String> statsCommand, String fullName, String context, int objectType) throws StatsException {

        // Must run before the field checks below: besides returning the defaults, it fills
        // str_undefined_fields with this table's column names.
        TableStat.Options options = lookupDefaultOptions(fullName, objectType);

        // Confirm valid arguments
        Map<String, Integer> validFields = arrayToConstantMap(str_undefined_fields, true);
        List<String> sortFields = new ArrayList<String>(Arrays.asList(str_undefined_fields));

        boolean isESet = false;
        // The set this name belongs to, found with getParent so that the set key comes back even
        // outside info mode. isESet switches on the eset row limit for -lines and feeds the fourth
        // Options argument below.
        String elementName = resolveSetElement(fullName, true);
        if (statinfoMap.containsKey(elementName)) {
            if (splitOnComma(statinfoMap.get(elementName), false)[2].equals("eset")) {
                isESet = true;
            }
        }

        String sortField = null;
        String sortOrder = null;
        String lines = null;
        boolean labelSort = false;
        boolean labelOrder = false;
        boolean labelLines = false;

        String arg;
        while (statsCommand.hasNext()) {
            arg = statsCommand.next();
            if ((arg.equals("-sort") || arg.equals("-so")) && !labelSort) {
                labelSort = true;
                statsCommand.remove();
                if (statsCommand.hasNext()) {
                    arg = statsCommand.next();
                    // A value starting with '-' counts as missing unless it is a negative number
                    // such as -5, which is kept and then fails the later field, order or line
                    // checks.
                    if (arg.startsWith("-") && !arg.matches("-\\d+")) {
                        StringBuffer syntax = new StringBuffer();

                        if (fullName.equals("net")
                                || fullName.equalsIgnoreCase("net.device")) {
                            for (int i = 0; i < STR_TNET_FIELDS.length; i++) {
                                syntax.append(STR_TNET_FIELDS[i]);
                                if (i + 1 < STR_TNET_FIELDS.length) {
                                    syntax.append(", ");
                                }
                            }
                        } else if (fullName.equals("dvol")
                                || fullName.equalsIgnoreCase("store.diskvolume")
                                || fullName.equalsIgnoreCase("diskVolumes-std")) {
                            for (int i = 0; i < STR_TDVOL_FIELDS.length; i++) {
                                syntax.append(STR_TDVOL_FIELDS[i]);
                                if (i + 1 < STR_TDVOL_FIELDS.length) {
                                    syntax.append(", ");
                                }
                            }
                        } else if (fullName.equals("fsvol")
                                || fullName.equalsIgnoreCase("store.logicalvolume.metavolume")
                                || fullName.equalsIgnoreCase("metaVolumes-std")) {
                            for (int i = 0; i < STR_TFSVOL_FIELDS.length; i++) {
                                syntax.append(STR_TFSVOL_FIELDS[i]);
                                if (i + 1 < STR_TFSVOL_FIELDS.length) {
                                    syntax.append(", ");
                                }
                            }
                        } else if (fullName.equals("cifs")
                                || fullName.equalsIgnoreCase("cifsOps-std")) {
                            for (int i = 0; i < STR_TCIFS_FIELDS.length; i++) {
                                syntax.append(STR_TCIFS_FIELDS[i]);
                                if (i + 1 < STR_TCIFS_FIELDS.length) {
                                    syntax.append(", ");
                                }
                            }
                        } else if (fullName.equals("nfs")
                                || (fullName.matches("nfs\\.v\\d\\.op"))
                                || fullName.equalsIgnoreCase("nfsOps-std")) {
                            for (int i = 0; i < STR_TNFS_FIELDS.length; i++) {
                                syntax.append(STR_TNFS_FIELDS[i]);
                                if (i + 1 < STR_TNFS_FIELDS.length) {
                                    syntax.append(", ");
                                }
                            }
                        } else {
                            // Empty names mark columns that cannot be sorted, so they are removed
                            // before the valid choices are listed; ["op", "", "calls"] lists as
                            // "op, calls".
                            if (!sortFields.isEmpty()) {
                                for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                    if (it.next().length() == 0) {
                                        it.remove();
                                    }
                                }
                                for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                    syntax.append(it.next());
                                    if (it.hasNext()) {
                                        syntax.append(", ");
                                    }
                                }
                            }
                        }

                        String invalidSort = "Valid -sort arguments for the \"" + fullName + "\" set statistic are: " + syntax.toString() + ".";
                        // In a dependant run the error goes to main as a StatsException; otherwise
                        // a short line is printed and the process exits with status 1. Most checks
                        // in this class branch the same way.
                        if (Global.DEPENDANT) {
                            throw new StatsException(MessageFactory.makeErrorMissingArgument("-sort", ""), false, false);
                        } else {
                            System.out.println("missing arg for -sort");
                            System.exit(1);
                        }
                    } else {
                        statsCommand.remove();
                        sortField = arg;
                    }
                } else if (Global.DEPENDANT) {
                    StringBuffer syntax = new StringBuffer();

                    if (fullName.equals("net")
                            || fullName.equalsIgnoreCase("net.device")) {
                        for (int i = 0; i < STR_TNET_FIELDS.length; i++) {
                            syntax.append(STR_TNET_FIELDS[i]);
                            if (i + 1 < STR_TNET_FIELDS.length) {
                                syntax.append(", ");
                            }
                        }
                    } else if (fullName.equals("dvol")
                            || fullName.equalsIgnoreCase("store.diskvolume")
                            || fullName.equalsIgnoreCase("diskVolumes-std")) {
                        for (int i = 0; i < STR_TDVOL_FIELDS.length; i++) {
                            syntax.append(STR_TDVOL_FIELDS[i]);
                            if (i + 1 < STR_TDVOL_FIELDS.length) {
                                syntax.append(", ");
                            }
                        }
                    } else if (fullName.equals("fsvol")
                            || fullName.equalsIgnoreCase("store.logicalvolume.metavolume")
                            || fullName.equalsIgnoreCase("metaVolumes-std")) {
                        for (int i = 0; i < STR_TFSVOL_FIELDS.length; i++) {
                            syntax.append(STR_TFSVOL_FIELDS[i]);
                            if (i + 1 < STR_TFSVOL_FIELDS.length) {
                                syntax.append(", ");
                            }
                        }
                    } else if (fullName.equals("cifs")
                            || fullName.equalsIgnoreCase("cifsOps-std")) {
                        for (int i = 0; i < STR_TCIFS_FIELDS.length; i++) {
                            syntax.append(STR_TCIFS_FIELDS[i]);
                            if (i + 1 < STR_TCIFS_FIELDS.length) {
                                syntax.append(", ");
                            }
                        }
                    } else if (fullName.equals("nfs")
                            || (fullName.matches("nfs\\.v\\d\\.op"))
                            || fullName.equalsIgnoreCase("nfsOps-std")) {
                        for (int i = 0; i < STR_TNFS_FIELDS.length; i++) {
                            syntax.append(STR_TNFS_FIELDS[i]);
                            if (i + 1 < STR_TNFS_FIELDS.length) {
                                syntax.append(", ");
                            }
                        }
                    } else {
                        if (!sortFields.isEmpty()) {
                            for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                if (it.next().length() == 0) {
                                    it.remove();
                                }
                            }
                            for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                syntax.append(it.next());
                                if (it.hasNext()) {
                                    syntax.append(", ");
                                }
                            }
                        }
                    }

                    String missingSort = "Valid -sort arguments for the \"" + fullName + "\" set statistic are: " + syntax.toString() + ".";
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-sort", ""), false, false);
                } else {
                    System.out.println("missing arg for -sort");
                    System.exit(1);
                }
            } else if ((arg.equals("-order") || arg.equals("-o")) && !labelOrder) {
                // -order and -lines follow the same pattern as -sort: each is taken once per call,
                // removed with its value, and checked only after all options for the set are
                // collected.
                labelOrder = true;
                statsCommand.remove();
                if (statsCommand.hasNext()) {
                    arg = statsCommand.next();
                    if (arg.startsWith("-") && !arg.matches("-\\d+")) {
                        if (Global.DEPENDANT) {
                            throw new StatsException(MessageFactory.makeErrorMissingArgument("-order", ""), false, false);
                        } else {
                            System.out.println("missing arg for -order");
                            System.exit(1);
                        }
                    } else {
                        statsCommand.remove();
                        sortOrder = arg;
                    }
                } else if (Global.DEPENDANT) {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-order", ""), false, false);
                } else {
                    System.out.println("missing arg for -order");
                    System.exit(1);
                }
            } else if ((arg.equals("-lines") || arg.equals("-l")) && !labelLines) {
                labelLines = true;
                statsCommand.remove();
                if (statsCommand.hasNext()) {
                    arg = statsCommand.next();
                    if (arg.startsWith("-") && !arg.matches("-\\d+")) {
                        if (Global.DEPENDANT) {
                            throw new StatsException(MessageFactory.makeErrorMissingArgument("-lines", ""), false, false);
                        } else {
                            System.out.println("missing arg for -lines");
                            System.exit(1);
                        }
                    } else {
                        statsCommand.remove();
                        lines = arg;
                    }
                } else if (Global.DEPENDANT) {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-lines", ""), false, false);
                } else {
                    System.out.println("missing arg for -lines");
                    System.exit(1);
                }
            } else {
                // The token is not a table option for this set, or is a repeat; stepping back
                // leaves it for the caller's loop.
                statsCommand.previous();
                break;
            }
        }

        int sortColumn = -1;
        int linesInt = 0;
        boolean asc = true;

        if (sortField != null) {
            // Sort fields match without case: for a cifs table, -sort MaxTime looks up maxtime and
            // gives column 3.
            if ((validFields != null) && (validFields.containsKey(sortField.toLowerCase()))) {
                sortColumn = validFields.get(sortField.toLowerCase()).intValue();
            } else {
                if (DEBUG) {
                    Global.err.println("Invalid argument to -sort: " + sortField);
                }

                StringBuffer syntax = new StringBuffer();
                if (fullName.equals("net")
                        || fullName.equalsIgnoreCase("net.device")) {
                    for (int i = 0; i < STR_TNET_FIELDS.length; i++) {
                        syntax.append(STR_TNET_FIELDS[i]);
                        if (i + 1 < STR_TNET_FIELDS.length) {
                            syntax.append(", ");
                        }
                    }
                } else if (fullName.equals("dvol")
                        || fullName.equalsIgnoreCase("store.diskvolume")
                        || fullName.equalsIgnoreCase("diskVolumes-std")) {
                    for (int i = 0; i < STR_TDVOL_FIELDS.length; i++) {
                        syntax.append(STR_TDVOL_FIELDS[i]);
                        if (i + 1 < STR_TDVOL_FIELDS.length) {
                            syntax.append(", ");
                        }
                    }
                } else if (fullName.equals("fsvol")
                        || fullName.equalsIgnoreCase("store.logicalvolume.metavolume")
                        || fullName.equalsIgnoreCase("metaVolumes-std")) {
                    for (int i = 0; i < STR_TFSVOL_FIELDS.length; i++) {
                        syntax.append(STR_TFSVOL_FIELDS[i]);
                        if (i + 1 < STR_TFSVOL_FIELDS.length) {
                            syntax.append(", ");
                        }
                    }
                } else if (fullName.equals("cifs")
                        || fullName.equalsIgnoreCase("cifsOps-std")) {
                    for (int i = 0; i < STR_TCIFS_FIELDS.length; i++) {
                        syntax.append(STR_TCIFS_FIELDS[i]);
                        if (i + 1 < STR_TCIFS_FIELDS.length) {
                            syntax.append(", ");
                        }
                    }
                } else if (fullName.equals("nfs")
                        || fullName.equalsIgnoreCase("nfsOps-std")) {
                    for (int i = 0; i < STR_TNFS_FIELDS.length; i++) {
                        syntax.append(STR_TNFS_FIELDS[i]);
                        if (i + 1 < STR_TNFS_FIELDS.length) {
                            syntax.append(", ");
                        }
                    }
                } else {
                    if (!sortFields.isEmpty()) {
                        for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                            if (it.next().length() == 0) {
                                it.remove();
                            }
                        }
                        for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                            syntax.append(it.next());
                            if (it.hasNext()) {
                                syntax.append(", ");
                            }
                        }
                    }
                }

                // An empty list means the table has no sortable column. That is reported as its
                // own error, with isSyntaxError cleared so main does not add the usage text.
                if (syntax.length() == 0) {
                    isSyntaxError = false;
                    throw new StatsException(MessageFactory.makeErrorNoSortableFields(context), false, false);
                } else if (Global.DEPENDANT) {
                    throw new StatsException(MessageFactory.makeErrorInvalidSort(syntax.toString(), context), false, false);
                } else {
                    System.out.println("invalid arg for -sort");
                    System.exit(1);
                }

            }

        }

        if (lines != null) {
            try {
                // -lines must be a positive int, and for a correlated set it may not exceed
                // Global.ESET_MAX_NUM_ROWS. "0", "abc" and values past int range all reach the
                // catch, which reports the eset lines error whatever the set type.
                linesInt = Integer.parseInt(lines);
                if (linesInt <= 0) {
                    throw (new NumberFormatException());
                }
                if ((isESet) && (linesInt > Global.ESET_MAX_NUM_ROWS)) {
                    throw (new NumberFormatException());
                }
            } catch (NumberFormatException nfe) {
                if (DEBUG) {
                    Global.err.println("Invalid argument to -lines: " + lines);
                }
                if (Global.DEPENDANT) {
                    throw new StatsException(MessageFactory.makeErrorInvalidEsetLines(context), nfe, false, false);
                } else {
                    System.out.println("invalid arg for -lines");
                    System.exit(1);
                }
            }
        }

        if (sortOrder != null) {
            // asc or a sorts ascending, desc or d descending. The comparison is case-sensitive, so
            // ASC is rejected.
            if ((sortOrder.equals("asc")) || (sortOrder.equals("a"))) {
                asc = true;
            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("d"))) {
                asc = false;
            } else {
                if (DEBUG) {
                    Global.err.println("Invalid argument to -order: " + sortOrder);
                }
                if (Global.DEPENDANT) {
                    throw new StatsException(MessageFactory.makeErrorInvalidArgument("-order"), false, false);
                } else {
                    System.out.println("invalid arg for -order");
                    System.exit(1);
                }
            }
        }

        // Use assigned or default sort field
        int sortIndex = options.getDefaultSortColumn();
        if ((!isESet) && (sortColumn < 0)
                && ((sortOrder != null) || (linesInt > 0))) {
            sortIndex = 0;
        }

        // Unset values fall back to the defaults from lookupDefaultOptions, so a table with a
        // built-in sort field keeps it when only -lines is given.
        if (sortField == null) {
            sortField = options.getSortField();
        }
        if (sortColumn == -1) {
            sortColumn = options.getSortColumn();
        }

        // Without -order the constructor without a direction is used, leaving the direction to
        // TableStat.Options; with -order, asc is passed.
        if (sortOrder == null) {
            return new TableStat.Options(objectType, sortField, sortColumn,
                    ((sortColumn > -1) && (isESet)),
                    sortIndex, linesInt);
        } else {
            return new TableStat.Options(objectType, sortField, sortColumn,
                    ((sortColumn > -1) && (isESet)),
                    sortIndex, linesInt, asc);
        }
    }

    /**
     * Returns default table options for a stat and sets str_undefined_fields to its column names.
     * The five built-in tables take fixed arrays. Any other name is looked up on the mover with
     * list=3 requests: one for each parent set that precedes a ".*." in the name, and one for the
     * stat itself.
     */
    private static TableStat.Options lookupDefaultOptions(String statName, int objectType) throws StatsException {

        String sortColumnField = null;
        int sortColumn = -1;
        int sortIndex = -1;

        List<String> sortFields = new ArrayList<String>();

        // The short names net, dvol, fsvol, cifs and nfs compare with case; the stat paths and
        // -std names compare without case.
        if ((statName.equals("net")) || statName.equalsIgnoreCase("net.device") || statName.equalsIgnoreCase("netDevices-std")) {
            str_undefined_fields = STR_TNET_FIELDS;
        } else if ((statName.equals("dvol")) || statName.equalsIgnoreCase("store.diskvolume") || statName.equalsIgnoreCase("diskVolumes-std")) {
            str_undefined_fields = STR_TDVOL_FIELDS;
        } else if ((statName.equals("fsvol")) || statName.equalsIgnoreCase("store.logicalvolume.metavolume") || statName.equalsIgnoreCase("metaVolumes-std")) {
            str_undefined_fields = STR_TFSVOL_FIELDS;
        } else if ((statName.equals("cifs")) || statName.equalsIgnoreCase("cifsOps-std")) {
            str_undefined_fields = STR_TCIFS_FIELDS;
        } else if ((statName.equals("nfs")) || (statName.matches("nfs\\.v\\d\\.op")) || statName.equalsIgnoreCase("nfsOps-std")) {
            str_undefined_fields = STR_TNFS_FIELDS;
        } else {
            // The mover is queried below, so the statmon port must be known first.
            if (!isSetPortNumber) {
                Settings.portNumber = getPortNumber(Settings.datamover, Settings.NAS_DB, "/bin", false);
                isSetPortNumber = true;
            }

            int idx = 0;
            int prevIdx = 0;
            String statPathSubstr;
            String element;

            // Each ".*." marks a parent set whose element column comes before the stat's own
            // fields. For "a.*.b.*.c" the loop queries the set "a" and then "a.*.b"; idx moves one
            // past the match, so the next search starts inside it.
            while ((idx = statName.indexOf(".*.", prevIdx)) != -1) {

                statPathSubstr = statName.substring(0, idx++);
                element = resolveSetElement(statPathSubstr, true);

                prevIdx = idx;
                String[] responseList = DMStatCollector.getRawResponse(Settings.dmhostname,
                        Settings.portNumber, " list=3 " + element,
                        Settings.VIS, false, false, false);

                // A failed lookup here is printed and ends the process at once, without returning
                // to main. The message depends on the reply text and names either the quoted stat
                // or the last word of the reply.
                if (responseList[0].startsWith("ERROR")) {
                    StatsException ex;
                    if ((responseList[0].startsWith("ERROR: unknown stat:"))
                            || (responseList[0].startsWith("ERROR: Incomplete stat:"))) {
                        ex = new StatsException(MessageFactory.makeErrorUnknownStat(responseList[0].split("'")[1]), false, false);
                    } else if (responseList[0].startsWith("ERROR: Name not found")) {
                        String[] tokens = responseList[0].split(" ");
                        ex = new StatsException(MessageFactory.makeErrorNameNotFound(tokens[tokens.length - 1]), false, false);
                    } else {
                        ex = new StatsException(com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError("Undefined fields for table " + statName), true, false);
                    }
                    Global.err.println(OutputFormatter.getCCMDMessage(ex, null));
                    System.exit(ex.getExitCode());
                } else if ((!splitOnComma(statinfoMap.get(element.toLowerCase()), false)[2].equals("eset"))) {
                    String[] fieldList = responseList[0].split("-");

                    sortFields.add(fieldList[0].trim());
                    if (DEBUG) {
                        Global.err.println(sortFields);
                    }

                } else {

                    sortFields.add("");

                }

            }

            String[] responseList = null;
            // While the reply says the last path part is an element, that part is dropped and the
            // request is sent again, so "fam.s.e1" becomes "fam.s" when e1 is reported as an
            // element.
            while (true) {
                responseList = DMStatCollector.getRawResponse(Settings.dmhostname, Settings.portNumber, " list=3 " + statName,
                        Settings.VIS, false, false, false);

                if (responseList[0].matches("\\w+ - An element")) {
                    statName = statName.substring(0, statName.lastIndexOf('.'));
                } else {
                    break;
                }

            }

            // An error reply is ignored when the stat's set is in the catalog; otherwise it ends
            // the process through Shutdown.doShutdown with the matching message.
            if (responseList[0].startsWith("ERROR")) {
                if (!statinfoMap.containsKey(resolveSetElement(statName))) {

                    StatsException ex;
                    if ((responseList[0].startsWith("ERROR: unknown stat:"))
                            || (responseList[0].startsWith("ERROR: Incomplete stat:"))) {
                        ex = new StatsException(MessageFactory.makeErrorUnknownStat(responseList[0].split("'")[1]), false, false);
                    } else if (responseList[0].startsWith("ERROR: Name not found")) {
                        String[] tokens = responseList[0].split(" ");
                        ex = new StatsException(MessageFactory.makeErrorNameNotFound(tokens[tokens.length - 1]), false, false);
                    } else {
                        ex = new StatsException(com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError("Undefined fields for table " + statName), true, false);
                    }
                    Global.err.println(OutputFormatter.getCCMDMessage(ex, null));
                    Shutdown.doShutdown(ex.getExitCode());

                }
            } else {

                for (int i = 0; i < responseList.length; i++) {

                    // The first reply line describes the stat itself. Field lines after it begin
                    // with four spaces and a word character, and each field name is the text
                    // before its first '-', trimmed.
                    if (responseList[i].matches("    \\w+.*") || i == 0) {
                        String[] columns = responseList[i].split("-");
                        String field = columns[0].trim();
                        String elementName2 = resolveSetElement(statName, true);
                        String elementName3;
                        // For the first line the catalog key is the stat, or its parent set when
                        // the stat is unknown. For a field line it is the set path plus ".*." plus
                        // the field, all lower-cased.
                        if (i == 0) {
                            elementName3 = resolveSetElement(statName);
                            if (!statinfoMap.containsKey(elementName3)) {
                                elementName3 = elementName2;
                            }
                        } else {
                            elementName3 = (elementName2 + ".*." + field).toLowerCase();
                        }

                        String[] tokens = new String[0];
                        String setType = "";
                        if (statinfoMap.containsKey(elementName3)) {
                            tokens = splitOnComma(statinfoMap.get(elementName3), false);
                            setType = tokens[2];
                        }

                        // When parent-set columns were already collected and the stat is a plain
                        // set, its own fields are not added, so the columns are just the element
                        // names.
                        if ((i == 0) && (!sortFields.isEmpty())) {

                            if (setType.equals("set")) {
                                break;
                            }

                        }

                        // Field lines that are themselves sets or correlated sets are skipped, so
                        // nested sets do not become columns.
                        if ((i != 0) && (setType.matches("e?set"))) {
                            continue;
                        }

                        // The parent is the part before the last ".*.", or the whole key when
                        // there is none; in that case parent and element are the same catalog
                        // line.
                        int tmpIdx = elementName3.contains(".*.") ? elementName3.lastIndexOf(".*.") : elementName3.length();
                        String[] parentTokens = splitOnComma(statinfoMap.get(elementName3.substring(0, tmpIdx).toLowerCase()), false);
                        String[] elementTokens = splitOnComma(statinfoMap.get(elementName3.toLowerCase()), false);

                        int sortNumber = -1;
                        // A field is sortable when neither it nor its parent is a correlated set,
                        // or when its info line has a positive sort number in field 5. Sort number
                        // 1 makes this field's position the default sort index: with sortFields
                        // ["a"], a field marked 1 gets index 1. Unsortable fields are kept as
                        // empty names so that positions still line up.
                        if (((!parentTokens[2].equals("eset")) && (!elementTokens[2].equals("eset")))
                                || ((elementTokens.length > 5) && (elementTokens[5] != null) && ((sortNumber = Integer.parseInt(elementTokens[5])) > 0))) {

                            if (sortNumber == 1) {
                                sortIndex = sortFields.size();
                            }

                            sortFields.add(field);

                            if (DEBUG) {
                                Global.err.println(sortFields);
                            }
                        } else {
                            sortFields.add("");
                        }

                        // A single element under a correlated set becomes the default sort field.
                        // With parent path "p" and stat "p.*.f", the substring from 1+3=4 to 5
                        // gives "f", and the sort column is set to 1.
                        if (i == 0) {
                            if ((!elementTokens[2].equals("eset")) && (parentTokens[2].equals("eset"))) {
                                sortColumnField = statName.substring(parentTokens[0].length() + 3, elementTokens[0].length());
                                sortColumn = 1;
                            }

                        }

                    }

                }

            }

            if (DEBUG) {
                Global.err.println("Sort fields list size: " + sortFields);
            }
            // The collected names, empty ones included, become the column list that
            // parseTableOptions checks -sort against.
            str_undefined_fields = new String[sortFields.size()];
            str_undefined_fields = sortFields.toArray(str_undefined_fields);
        }

        // The defaults carry 0 rows; parseTableOptions passes its own count when -lines was given.
        return new TableStat.Options(objectType, sortColumnField, sortColumn, false, sortIndex, 0, false);
    }

    /**
     * True only for text that Integer.parseInt accepts: "-5" counts, while "5.0", "" and
     * "99999999999" do not. extendAmbiguousOptions uses it to read the token after -l and -i.
     */
    public static boolean isNumber(String n) {
        boolean isNumber = true;

        try {
            Integer.parseInt(n);
        } catch (NumberFormatException ex) {
            isNumber = false;
        }

        return isNumber;
    }

    /**
     * Replaces the usage text with the wider form that also lists the reset action, the raw type
     * and -vis. Both callers do this only for support or eng visibility.
     */
    public static void setAdvancedUsage() {
        USAGE_MESSAGE = "USAGE:\n"
                + "server_stats <movername>\n"
                + "        -list   \n"
                + "      | -info [-all|<statpath_name>[,...]]\n"
                + "      | -service { -start [-port <port_number>]\n"
                + "                 | -stop \n"
                + "                 | -delete  \n"
                + "                 | -status } \n"
                + "      | -monitor -action {status|enable|disable|reset}\n"
                + "      |[\n"
                + "        [{ -monitor {statpath_name|statgroup_name}[,...]\n"
                + "         | -monitor {statpath_name|statgroup_name}\n"
                + "               [-sort <field_name>]\n"
                + "               [-order {asc|desc}]\n"
                + "               [-lines <lines_of_output>]\n"
                + "         }...]\n"
                + "        [-count <count>]\n"
                + "        [-interval <seconds>]\n"
                + "        [-terminationsummary {no|yes|only}]\n"
                + "        [-format {text [-titles {never|once|<repeat_frequency>}]|csv}]\n"
                + "        [-type {rate|diff|accu|raw}]\n"
                + "        [-file <output_filepath> [-overwrite]]\n"
                + "        [-noresolve]\n"
                + "      ]\n"
                + "      [-vis {product|support|eng}]\n";
    }

    /**
     * Rewrites the two ambiguous short switches before parsing, keeping every other token and the
     * array length. -l becomes -lines when the next token is an integer and -list otherwise, so
     * "-l 5" is -lines and a trailing -l is -list. -i becomes -interval when -m or -monitor
     * appears anywhere or the next token is "-" or an integer, and -info otherwise.
     */
    private static String[] extendAmbiguousOptions(String _args[]) {
        String[] rtn = new String[_args.length];

        List<String> args = Arrays.asList(_args);
        for (int i = 0; i < _args.length; ++i) {
            String token = _args[i];
            String extendedToken = null;
            if (0 == token.compareTo("-l")) {
                if (_args.length == i + 1
                        || !isNumber(_args[i + 1])) {
                    if (DEBUG) {
                        Global.err.println("Found -l --> -list");
                    }
                    extendedToken = "-list";
                } else {
                    if (DEBUG) {
                        Global.err.println("Found -l --> -lines");
                    }
                    extendedToken = "-lines";
                }
            } else if (0 == token.compareTo("-i")) {
                if ((args.contains("-m") || args.contains("-monitor"))
                        || (_args.length > i + 1
                        && (0 == _args[i + 1].compareTo("-") || isNumber(_args[i + 1])))) {
                    if (DEBUG) {
                        Global.err.println("Found -i --> -interval");
                    }
                    extendedToken = "-interval";
                } else {
                    if (DEBUG) {
                        Global.err.println("Found -i --> -info");
                    }
                    extendedToken = "-info";
                }
            } else {
                extendedToken = _args[i];
            }

            rtn[i] = extendedToken;
            if (DEBUG) {
                Global.err.println("rtn[" + i + "]\t" + rtn[i]);
            }
        }

        return rtn;
    }

	
	/** Parse the command line arguments and put the relevant pieces of information in Settings
	 * @throws StatsException 
	 */
	private static void parseArgs(CmdArgParser cmd) throws StatsException {
		/* Read in/strip all of the options */
		
		String arg = null;
		
		// get the datamover, used for monitoring and actions
		arg = cmd.getArg();
		// The first positional argument names the mover. resolveDatamover validates it before any
		// option is read, so a bad mover name is reported even when the options are also wrong.
		// With no mover, the usage is printed and the process exits.
		if (null != arg) {
			Settings.datamover = arg;
			Settings.dmhostname = resolveDatamover(arg);
		}
		else {
			// -vis has not been parsed yet, so this usage form follows the VIS environment value.
			if (Settings.VIS.equals("support") || Settings.VIS.equals("eng")) {
				setAdvancedUsage();
			}
			printUsage();
		}

		List<String> DebugArg = null;
		try {
			// -DEBUG takes one or more class names and turns on each matching class's DEBUG flag.
			// Names compare without case and unknown ones are ignored; Global also turns on this
			// class's own flag.
			DebugArg = cmd.getSwitchMultiArg("-DEBUG");
		} catch (IllegalArgumentException ie) {
			// An IllegalArgumentException whose message mentions Duplicate or duplicated is
			// reported as a duplicate option, and any other as a missing argument. The same test
			// follows most switch reads below.
			if(ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")){
				throw new StatsException(MessageFactory.makeErrorDuplicateOption("-DEBUG"), false, false);
			}
			throw new StatsException(MessageFactory.makeErrorMissingArgument("-DEBUG",""), false, false);
		}
		if (null != DebugArg) {
			for(String debugClass : DebugArg){
				if (debugClass.equalsIgnoreCase("APLTaskHandler")) {
					APLTaskHandler.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("BDBHandler")) {
					BDBHandler.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("CifsNfsMergeTable")) {
					CifsNfsMergeTable.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("ComputedStat")) {
					ComputedStat.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("DMStatCollector")) {
					DMStatCollector.DEBUG = true;
				} else if (debugClass.equalsIgnoreCase("Global")) {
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
		// Before anything is removed, the list is scanned for table options given twice for one
		// set. The three flags reset at each -monitor, -m, -table or -ta, so "-m a -sort x -m b
		// -sort y" passes while "-m a -sort x -sort y" is refused.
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
			// -vis with a value sets the visibility; a -vis with no value is consumed as a flag
			// and ignored.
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
		// A -vis value wins over the VIS environment value, and an unknown word keeps the current
		// visibility. The wider usage text is then chosen from the result.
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

		// Every sampling switch sets statsmode and records its name in statArgs. main uses that
		// record to refuse sampling switches together with -list, -info, -service or -action.
		if (null != arg) {
			Settings.statsmode = true;
			Settings.statArgs.append(",-terminationsummary");
			// yes shows both the monitor and the summary, no shows only the monitor, and only
			// shows only the summary; other words are refused.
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
			// "-" asks for an unbounded count, stored as -1, the same value used when -count is
			// absent.
			if (arg.equals("-")) {
				Settings.requestedCount = -1;
			} else {
				try {
					Settings.requestedCount = Long.parseLong(arg);
					// Zero and negative counts are refused, and so is Long.MAX_VALUE; text past
					// long range also reaches the catch through parseLong.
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
				// The interval must be 1 to 4294967296 seconds. Unlike most switches here, this
				// error is thrown in every run, dependant or not.
				Settings.interval = Long.parseLong(arg);
				if (Settings.interval <= 0 || Settings.interval > MAX_INTERVAL){
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				throw new StatsException(MessageFactory.makeErrorInvalidArgument("-interval"), false, false);
			}
		} else {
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
			// The format is stored before -table and -monitor are parsed, because their
			// table-option handling reads Settings.formatType.
			if (arg.equals("text")) {
				Settings.formatType = OutputFormatter.TEXT;
			}
			else if (arg.equals("csv")) {
				Settings.formatType = OutputFormatter.CSV;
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
			// raw is accepted here whatever the visibility.
			if (arg.equals("accu")) {
				Settings.dataFormat = OutputFormatter.ACCU;
			}
			else if (arg.equals("diff")) {
				Settings.dataFormat = OutputFormatter.DIFF;
			}
			else if (arg.equals("raw")) {
				Settings.dataFormat = OutputFormatter.RAW;
			}
			else if (arg.equals("rate")) {
				Settings.dataFormat = OutputFormatter.RATE;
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
			// once maps to 1 and never to 0. A string of digits maps to 2 with that repeat
			// frequency; "0" is accepted with frequency 0, while "-3" fails the digit test and too
			// many digits fail parseInt.
			if (arg.equals("once")) {
				Settings.showTitlesMode = 1;
			}
			else if (arg.equals("never")) {
				Settings.showTitlesMode = 0;
			}
			else {
				// Check to see if the argument is an integer (a frequency)
				if (arg.matches("\\d+")) {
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
		// -file and its path are removed here so that later passes do not see them. A second -file
		// is a duplicate, and the path must not look like an option.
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
					// A path beginning with '-' counts as missing unless it looks like a negative
					// number, so "-file -3" writes to a file named -3.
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
						// Stepping back leaves the non-overwrite token for the outer loop, which
						// checks whether it is another -file.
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
			// -info with a value takes it as the comma list of stats. -info alone, or -info
			// followed by -all, consumes those tokens and asks for everything as "-all".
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
			// After -service, the rest of the list is scanned for -start (with optional -port),
			// -stop, -delete and -status, each allowed once and removed; other tokens stay for the
			// later passes. -service with nothing else left is a missing argument.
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
							
								// Handles -port tokens that follow -start; each one must be
								// followed by a value, and the loop stops at the first other
								// token, stepping back so the outer scan sees it.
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
												// isPortInCmd stays set for the rest of the run, so
												// a second valid -port is refused even when both
												// give the same number.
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
										             // The InetSocketAddress constructor rejects ports
										             // outside 0 to 65535; that is turned into
										             // NumberFormatException so out-of-range and
										             // non-numeric values share one error.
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
			// Errors from this switch are thrown in every run, dependant or not.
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
		// -summary takes a comma list of basic, cifs, nfs and caches, each added as "<name>-std".
		// duplicateCheck is shared by every -summary on the line, so "-su basic -su basic" is
		// refused as well as "-su basic,basic".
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
							
							// The duplicate check comes after the name is added, so the error is
							// raised with the repeat already stored; the run stops there in any
							// case.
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
		// The set check starts over for -table, which follows the same one-use-per-name rule
		// across all its occurrences.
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
						if (setSplit.length > 1){
							Settings.multipleStats = true;
						}
						// table options are only parsed for a single set in text format
						boolean singleSet = setSplit.length == 1 && Settings.formatType == OutputFormatter.TEXT;
						for (int i = 0; i < setSplit.length; i++) {
							boolean lastSet = (i == (setSplit.length - 1)) ? true : false;
							
							arg = setSplit[i];
							TableStat.Options options = null;
							
							if (arg.equals("net")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, ObjectResolver.NO_RESOLVE);
								}
								else {
									options = new TableStat.Options(ObjectResolver.NO_RESOLVE);
								}
								
								Settings.counters.add("netDevices-std");
								Settings.check_monitor_dups.add("netDevices-std".toLowerCase());
								Settings.tableOpts.put("netDevices-std".toLowerCase(), options);
								Settings.tableMode = true;
							}
							else if (arg.equals("dvol")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, ObjectResolver.DVOL);
								}
								else {
									options = new TableStat.Options(ObjectResolver.DVOL);
								}
								
								Settings.counters.add("diskVolumes-std");
								Settings.check_monitor_dups.add("diskVolumes-std".toLowerCase());
								Settings.tableOpts.put("diskVolumes-std".toLowerCase(), options);
								Settings.tableMode = true;
							}
							else if (arg.equals("cifs")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, ObjectResolver.CIFSNFSMERGE);
								}
								else {
									options = new TableStat.Options(ObjectResolver.CIFSNFSMERGE);
								}
								
								Settings.counters.add("cifsOps-std");
								Settings.check_monitor_dups.add("cifsOps-std".toLowerCase());
								Settings.tableOpts.put("cifsOps-std".toLowerCase(), options);
								// The cifs table is stored under two keys and nfs under three
								// ("nfsops-std", "nfsops-std2", "nfsops-std3"); mergeTableCount
								// counts the extra keys. main later moves these keys to the member
								// stats that the storage-group resolver returns.
								Settings.tableOpts.put("cifsOps-std".toLowerCase() + "2", options);
								mergeTableCount++;
								Settings.tableMode = true;
							}
							else if (arg.equals("nfs")) {
								if (lastSet && singleSet) {
									options = parseTableOptions(opItr, arg, arg, ObjectResolver.CIFSNFSMERGE);
								}
								else {
									options = new TableStat.Options(ObjectResolver.CIFSNFSMERGE);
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
									options = parseTableOptions(opItr, arg, arg, ObjectResolver.METAVOL);
								}
								else {
									options = new TableStat.Options(ObjectResolver.METAVOL);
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
		// The third pass handles -monitor sets, -monitor -action, and any table option that no
		// earlier step consumed.
		opItr = cmd.iterator();
		
		// -monitor sets, -monitor -action, and validation of the table options
		while(opItr.hasNext()){

			arg = opItr.next();
			if (arg.equals("-monitor") || arg.equals("-m")){
				// A resolver is built for each -monitor. Names are truncated only in text format.
				boolean truncate = Settings.formatType == OutputFormatter.TEXT;
				ObjectResolver or = new ObjectResolver(Settings.datamover, Settings.NAS_DB, "/bin", truncate);
				opItr.remove();
				// The next token must be a value; a negative number counts as one. If it is -a or
				// -action the action branch runs, and any other case falls to the missing-argument
				// error.
				if (opItr.hasNext() && (!(arg = opItr.next()).startsWith("-") || arg.matches("-\\d+"))) {
					// "-monitor" is recorded once in statArgs, however many -monitor switches
					// appear.
					if (!Settings.statArgs.toString().contains("-monitor")) {
						Settings.statArgs.append(",-monitor");
						Settings.statsmode = true;
					}
					
					opItr.remove();

					// Every "all-elements" is turned into "*" before splitting, so
					// "fam.s.ALL-ELEMENTS.x" is handled as "fam.s.*.x".
					String[] setSplit = splitOnComma(removeAllElementStr(arg), true); 
					// table options are parsed for a single set in text format, or for an eset
					boolean parseOpts = setSplit.length == 1 && Settings.formatType == OutputFormatter.TEXT;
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

						// A path found directly in the catalog uses its own info line; when that
						// path holds ".*.", the info line of the part before the last ".*." is
						// kept as the parent.
						if(statinfoMap.containsKey(resolvedName.toLowerCase())){
							infoStr = statinfoMap.get(resolvedName.toLowerCase());
							computeSplit = splitOnComma(infoStr, false);
							if (computeSplit[0] != null && computeSplit[0].contains(".*.")) {
						    	parentSplit = splitOnComma(statinfoMap.get(computeSplit[0].substring(0, computeSplit[0].lastIndexOf(".*.")).toLowerCase()), false);
						    }
						}else{
							// the entry is a table element, resolve it to its set name
							String elementSet = resolveSetElement(resolvedName); 

							// the element may be a top element
							if(!statinfoMap.containsKey(elementSet)) { 
								elementSet = resolveSetElement(resolvedName, true); 
							}  
							
							if (statinfoMap.get(elementSet) != null){
								String[] arraySplit = splitOnComma(statinfoMap.get(elementSet), false); 							
								if (arraySplit[0] != null && arraySplit[0].contains(".*.")) {
							    	parentSplit = splitOnComma(statinfoMap.get(arraySplit[0].substring(0, arraySplit[0].lastIndexOf(".*.")).toLowerCase()), false);
							    }
								// put the element's own path in place of the generic array name
								String correctedArrayName = correctStatPath(elementSet, resolvedName);
								infoStr = statinfoMap.get(elementSet).replace(arraySplit[0], correctedArrayName);
								computeSplit = splitOnComma(infoStr, false);
							}
						}

						if (Settings.traceMode) {
							Global.err.println("received: '" + infoStr + "'");
						}

						// The counter name used for the table options is the catalog path when one
						// was found, otherwise the resolved user name.
						String statName;
						if (computeSplit != null) {
							statName = computeSplit[0];
						} else {
							statName = resolvedName;
						}
						TableStat.Options options = null;
						
						// For a single set the flags follow its catalog type: set, eset or any
						// ".*." path is a table; the three legacy -std names are tables; a
						// setElement is a table element that takes no options; anything else is
						// not a table.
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
								// A correlated set, or an element whose parent is one, enables
								// etrace and forces option parsing, even in csv format.
								if (computeSplit[2].equals("eset") || (parentSplit != null && parentSplit[2].equals("eset"))) {
									Settings.etrace = true;
									parseOpts = true;
								} else {
									Settings.etrace = false;
								}
							}
						} else {
							Settings.multipleStats = true;	
							Settings.tableMode = false;
							Settings.etrace = false;
							Settings.setElementMode = false;
						}
						                                                   					
						// Legacy table families each get their own object type. When the flags say
						// table, options are parsed or defaulted, checked against any earlier
						// options for the same table, and stored under the lower-cased stat name.
						if (setName.toLowerCase().startsWith("net.device") || setName.equalsIgnoreCase("netDevices-std")) {
							if (Settings.tableMode || setName.equalsIgnoreCase("netDevices-std")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, ObjectResolver.NO_RESOLVE);
								}else
									options = new TableStat.Options(ObjectResolver.NO_RESOLVE);
								// checkDupTable compares with options already stored for this
								// table, so a table monitored twice must use the same sort column,
								// order and row count.
								checkDupTable(statName, options);
								Settings.tableOpts.put(statName.toLowerCase(), options);
							}
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}
						}                                                                				
						else if (setName.toLowerCase().startsWith("store.diskvolume") || setName.equalsIgnoreCase("diskVolumes-std")) {
							if (Settings.tableMode || setName.equalsIgnoreCase("diskVolumes-std") || setName.equalsIgnoreCase("store.diskvolume")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, ObjectResolver.DVOL);
								}else
									options = new TableStat.Options(ObjectResolver.DVOL);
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
								options = parseTableOptions(opItr, statName, setName, ObjectResolver.CIFSNFSMERGE);
							}else
								options = new TableStat.Options(ObjectResolver.CIFSNFSMERGE);						
							// The cifs and nfs table keys are stored only on the first occurrence
							// of the set; a repeat must still pass checkDupTable.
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
								options = parseTableOptions(opItr, statName, setName, ObjectResolver.CIFSNFSMERGE);
							}else
								options = new TableStat.Options(ObjectResolver.CIFSNFSMERGE);						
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
									options = parseTableOptions(opItr, statName, setName, ObjectResolver.METAVOL);
								}else
									options = new TableStat.Options(ObjectResolver.METAVOL);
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
                        		int objectType = ObjectResolver.NO_RESOLVE;
								// objectType is FS only for the bare set name or the set name followed by
								// ".*." and anything, case-insensitive. For example,
								// "fs.ufs.name.*.x" gives FS, while a longer name such as
								// "fs.ufs.nameX" matches the prefix test above but gives NO_RESOLVE.
								if(setName.matches("(?i)fs.ufs.findnode(\\.\\*\\..*){0,1}")||setName.matches("(?i)fs.ufs.indirectblk(\\.\\*\\..*){0,1}")||setName.matches("(?i)fs.ufs.name(\\.\\*\\..*){0,1}")){
									objectType = ObjectResolver.FS;
								}
								
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, objectType);
								}else
									options = new TableStat.Options(objectType);
										
                        	checkDupTable(statName, options);
                        	Settings.tableOpts.put(statName.toLowerCase(), options);
							}
                            if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
								Settings.check_monitor_dups.add(setName.toLowerCase()); 
								Settings.counters.add(setName);
							}
						}
                        else if (setName.toLowerCase().matches("store\\.volume.*")) {
                        	// Disk-volume paths named with store.volume use the disk-volume object
                        	// type; options are stored when the flags say table.
                        	if (Settings.tableMode || setName.equalsIgnoreCase("store.diskvolume")) {
								if (parseOpts) {
									options = parseTableOptions(opItr, statName, setName, ObjectResolver.DVOL);
								}else
									options = new TableStat.Options(ObjectResolver.DVOL);
								
								checkDupTable(statName, options);
								Settings.tableOpts.put(statName.toLowerCase(), options);
							}
                        		
							if (!Settings.check_monitor_dups.contains(setName.toLowerCase())) {
                   				Settings.check_monitor_dups.add(setName.toLowerCase()); 
                   				Settings.counters.add(setName);
                   			}
                        	
                        }
						else { 
							// Other sets are tables when their type is set or eset or the name has
							// ".*."; otherwise tableMode is cleared.
							if (computeSplit != null && computeSplit.length > 2) {
								if (computeSplit[2].matches("e?set") || setName.contains(".*.")) {
									if (DEBUG) {
										Global.err.println(setName + " is a table stat!");
									}	
									
									if (parseOpts) {
										options = parseTableOptions(opItr, statName, setName, ObjectResolver.NO_RESOLVE);
										Settings.tableMode = true;
									} else if (computeSplit[2].equals("eset")) {
										// select a default sort key
										options = lookupDefaultOptions(setName, 0);
									}else {
										options = new TableStat.Options(ObjectResolver.NO_RESOLVE);
										// An element under a correlated set sorts on column 1 by
										// its own name. With parent "p.x" and element "p.x.*.cnt",
										// the substring from 3+3=6 gives "cnt".
										if (parentSplit != null && parentSplit[2] !=null && parentSplit[2].equals("eset")) {
											options.setDefaultSortColumn(1, true);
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
							// Valid actions are enable, disable and status, plus reset outside
							// product visibility; anything else, or no value at all, is refused.
							if (Global.DEPENDANT){
								throw new StatsException(MessageFactory.makeErrorInvalidArgument("-action"), false, false);
							}
							
							System.out.println("invalid arg for -action");
							System.exit(1);
						}
						// actionArg is rebuilt for each -monitor -action, so with several of them
						// the last one wins.
						Settings.actionmode = true;
						Settings.actionArg = new ArrayList<String>();
						
						// In product visibility only the action word is taken. Otherwise the token
						// after it, if any, is also taken as the control-group list, and the
						// iterator steps back once.
						if(Settings.VIS.equals("product")){
							opItr.remove();
							Settings.actionArg.add(opItr.next());
							opItr.remove();
						}else{
							// Removes -action itself, then takes and removes the action word.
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
				if (Settings.formatType == OutputFormatter.CSV && !Settings.etrace && !Settings.multipleStats) {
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
					// Without -monitor, a leftover table option is not reported here and stays in
					// the list, so the unknown-option check at the end names it.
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

				// When -titles was not given it defaults to once; when it was given, csv format
				// refuses it.
				if (Settings.showTitlesMode == -1) {
					Settings.showTitlesMode = 1;
				}
				else if(Settings.formatType == OutputFormatter.CSV){
					if (DEBUG) {
						Global.err.println("-titles option is not valid if -format csv is set");
					}
					
					if (Global.DEPENDANT){
						throw new StatsException(MessageFactory.makeErrorTableOptsWhenNotValid("-titles","-format csv"), false, false);
					}
					
					System.out.println("-titles does not work with -format csv");
					System.exit(1);
				}

				List<String> counterArg = new ArrayList<String>();
				try {
					// -overrideStats replaces the whole counter list with its values and clears
					// the duplicate list.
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
					// -DIRECT also replaces the counter list and switches to direct mode, where
					// main sends the names to the mover as a raw request.
					counterArg = cmd.getSwitchMultiArg("-DIRECT");
				} catch (IllegalArgumentException ie) {
					if (ie.getMessage().contains("Duplicate") || ie.getMessage().contains("duplicated")) {
						if (Global.DEPENDANT) {
							throw new StatsException(MessageFactory.makeErrorDuplicateOption("-DIRECT"), false, false);
						}
						System.out.println("duplicate option for -DIRECT");
						System.exit(1);
					}
					if (Global.DEPENDANT) {
						throw new StatsException(MessageFactory.makeErrorMissingArgument("-DIRECT", ""), false, false);
					}
					System.out.println("missing arg for -DIRECT");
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
				// -TIMINGTRACE and -MEMTRACE are plain flags; a value-related error is printed
				// with the duplicate text in non-dependant runs.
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
					Settings.counters.add("basic-std");
				}

				/* if the command line isn't empty, we complain and terminate */

				if (!cmd.isEmpty()) {
					// The first token that no step above removed is named in the error, for
					// example a stray -overwrite or a value with no switch.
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

    /**
     *        The server_stats class implements the server_stats command.
     *
     */

	private static void checkDupTable(String tableStr, TableStat.Options tableOpt) throws StatsException {
		// Checks only tables already in tableOpts. Sort column, sort order and row count must all
		// match, or the second request is refused; a first request always passes.
		TableStat.Options tableOptTemp = null;
		if (Settings.tableOpts.containsKey(tableStr.toLowerCase())) {
			tableOptTemp = Settings.tableOpts.get(tableStr.toLowerCase());
			if (tableOptTemp.getSortColumn() != tableOpt.getSortColumn()
				|| tableOptTemp.getSortOrder() != tableOpt.getSortOrder()
				|| tableOptTemp.getNumRows() != tableOpt.getNumRows()) {
				if(Global.DEPENDANT) {
					throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMonOptsForDuplicateStat(tableStr), false, false);
				}
				else {
					System.out.println("invalid arg for -sort");
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Exits with status 1 after printing, so callers never continue past it.
	 */
	private static void printUsage()
	{
		Global.err.println(USAGE_MESSAGE);
		System.exit(1);
	}

	public static boolean isStatmonSettingInEof()
		throws StatsException
	{
		// The eof file lives under NAS_DB/server/slot_<n>, where n is the text after '_' in the
		// mover hostname; server_3 gives slot_3.
		String eofPath = Settings.NAS_DB + "/server/slot_" + Settings.dmhostname.split("_")[1] + "/eof";

		if (DEBUG) Global.err.println("isStatmonSettingInEof:Settings.dmhostname\t"+Settings.dmhostname); //$NON-NLS-1$

		File eofFile = new File(eofPath);

		// A missing or unreadable file is an error; a readable file without the statmon line
		// returns false.
		if (!(eofFile.exists() && eofFile.canRead())) {
			if(Global.DEPENDANT) {
				throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorStatmonConfigFile(Settings.datamover), false, false);
			}
			else {
				System.out.println("error statmon config file");
				System.exit(1);
			}
		}

		try {
			BufferedReader in  = new BufferedReader(new FileReader(eofFile));

			String str = null;
			try {
				while ((str = in.readLine()) != null) {
					// Only the first line starting with "statmonService start" is read. Its port
					// applies only when no -port was given; with -port, the old port text is kept
					// in portNumberInEof for a later update. The allow value is kept for
					// restarting the service.
					if (str.startsWith("statmonService start")) {
						String temp[] = str.split(" ");
						for (int i = 0; i<temp.length; i++) {
							if (temp[i].startsWith("port")) {
								if (!server_stats.isPortInCmd) {
									try {
										Settings.portNumber  = Integer.parseInt(temp[i].split("=")[1]);
									}
									catch (NumberFormatException e) {
										// A port that is not a number is an error unless the run
										// is deleting the service, in which case the line is about
										// to be removed anyway.
										if (!Settings.serviceDeleteMode) {
											if(Global.DEPENDANT) {
												throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorInvalidStatmonServiceConfig(Settings.datamover), false, false);
											}
											else {
												System.out.println("invalid statmon service config");
												System.exit(1);
											}
										}
									}
								}
								else {
									Settings.portNumberInEof = temp[i].split("=")[1];
								}
							}
							else if (temp[i].startsWith("allow")) {
								Settings.allowIp = temp[i].split("=")[1];
							}
						}
						// Returns true as soon as that line is found, whether or not it held a
						// port or allow value.
						return true;
					}
				}
			}
			finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure after the file checks returns false.
			if (DEBUG) e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs the .server_config helper and reads its output line by line. The mode flag decides how
	 * each line is read: start, stop and status print results, and with none of them set the lines
	 * only decide isStatmonSerRun and the port. main clears the start or stop flag while it runs
	 * the status query, to use that last branch.
	 */
	public static void runServiceOpt(String[] args)
		throws StatsException
	{
		boolean is_statmon_header = false;

		try {
			Process p = Runtime.getRuntime().exec(args);
			String argList = Arrays.asList(args).toString();
			// The trace text is the argument list with its brackets removed and commas turned into
			// spaces.
			String str = argList.substring(1, argList.length()-1).replaceAll(",", " ");
			if (Settings.traceMode) {
				Global.err.println("ran: '" + str + "'");
			}
			BufferedReader results  = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;
			while ((line = results.readLine()) != null) {
				if (Settings.traceMode) {
					Global.err.println("received: '" + line + "'");
				}
				if (Settings.serviceStartMode) {
					// In start mode, the first "started on port:" line is echoed after the mover
					// name and ends the call; an allow-address error, an unknown command or any
					// error text is turned into the matching StatsException.
					if (line.indexOf("An invalid allow address was specified") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorInvalidStatmonServiceConfig(Settings.datamover), false, false);
						}
						else {
							System.out.println("invalid statmon service config");
							System.exit(1);
						}
					}
					else if (line.indexOf("started on port:") > -1) {
		    			Global.out.println(Settings.datamover + " : " + "statmonService " + line.substring(line.indexOf("started on port:")) + ".");
						return;
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.startsWith("ERROR:") || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						// this error code means the user is not authorized for the command
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
				}
				else if (Settings.serviceStopMode) {
					// In stop mode, the stop confirmation ends the call; "done." is printed unless
					// a delete is running, since delete prints its own result.
					if (line.indexOf("statmonManager service stop") > -1) {
						if (!Settings.serviceDeleteMode) {
			    			Global.out.println(Settings.datamover + " : " + "done.");
						}
						return;
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.startsWith("ERROR:") || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
				}
				else if (Settings.serviceStatusMode) {
					// In status mode, error text is checked first, then an unknown command, and
					// then the PERFSTATS and sar lines are echoed.
					if (line.indexOf("ERROR:") > -1 || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.indexOf("PERFSTATS: 6:") > -1
						|| line.indexOf("format=sar") > -1) {

						// The start-options line is reduced to its interface=, port= and allow=
						// tokens, each printed on its own line.
						if (line.indexOf("Start options:") > -1) {
							String temp[] = line.split(" ");
							for (int i = 0; i<temp.length; i++) {
								if (temp[i].startsWith("interface=")
									|| temp[i].startsWith("port=")
									|| temp[i].startsWith("allow=")) {
					    			Global.out.println(temp[i]);
								}
							}
						}
						else if (line.indexOf("format=sar") > -1) {
			    			Global.out.println(line.trim());
						}
						else {
							if (!is_statmon_header) {
								/* add statmon header */
				    			Global.out.print(Settings.datamover + " : ");
								is_statmon_header = true;
							}
			    			// The prefix is 13 characters long, so the text after "PERFSTATS: 6:"
			    			// is printed, trimmed, after a single "mover : " header printed before
			    			// the first such line.
			    			Global.out.println(line.substring(line.indexOf("PERFSTATS: 6:")+13).trim());
						}
					}
				}
				else {
					// With no mode flag set, the output only records whether the service runs. If
					// no recognised line appears, isStatmonSerRun keeps its earlier value, which
					// starts as true.
					if (line.indexOf("ERROR:") > -1 || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						if (line.startsWith("Error 13422428165") ) {
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
							}
							else {
								System.out.println("lost contact with DM");
								System.exit(1);
							}
						}
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
					}
					else if (line.indexOf("the statmonService is not running") > -1
						|| line.indexOf("statmonService is shutting down") > -1) {
						server_stats.isStatmonSerRun = false;
						return;
					}
					else if (line.indexOf("Unknown command") > -1) {
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
					}
					else if (line.indexOf("Start options:") > -1) {
						// A start-options line means the service is running, and its port= value
						// replaces Settings.portNumber.
						server_stats.isStatmonSerRun = true;
						String temp[] = line.split(" ");
						for (int i = 0; i<temp.length; i++) {
							if (temp[i].startsWith("port=")) {
								Settings.portNumber = Integer.parseInt(temp[i].split("=")[1]);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
			// The helper could not be run or read.
			if(Global.DEPENDANT) {
				throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverConnectFailed(Settings.dmhostname), false, false);
			}
			else {
				System.out.println("contact with DM failed");
				System.exit(1);
			}
		}
	}

	public static void updateStatmonSettingInEof(String str)
		throws StatsException
	{
		// The file must exist and be readable and writable, since it is read whole and written
		// back.
		String eofPath = Settings.NAS_DB + "/server/slot_" + Settings.dmhostname.split("_")[1] + "/eof";

		File eofFile = new File(eofPath);

		if (!(eofFile.exists() && eofFile.canRead() && eofFile.canWrite())) {
			if(Global.DEPENDANT) {
				throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorStatmonConfigFile(Settings.datamover), false, false);
			}
			else {
				System.out.println("error statmon config file");
				System.exit(1);
			}

		}

		try {
			// startupdate replaces every "port=<old>" text in the file with the new port, startadd
			// inserts a statmonService line after each dpinit line, and delete drops the service
			// line. A read or write failure is swallowed after an optional stack trace.
			if (str.equals("startupdate")) {
				setContentsOfEof(eofFile, getContentsOfEof(eofFile, "startupdate").replace("port=" + Settings.portNumberInEof, "port=" + Settings.portNumber));
			}
			else if (str.equals("startadd")) {
				setContentsOfEof(eofFile, getContentsOfEof(eofFile, "startadd"));
			}
			else if (str.equals("delete")) {
				setContentsOfEof(eofFile, getContentsOfEof(eofFile, "delete"));
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
		}
	}

	/**
	 * Reads the eof file; "delete" drops the statmonService line,
	 * "startadd" inserts one after the dpinit line.
	 */
	public static String getContentsOfEof(File file, String str) throws IOException
	{
		// Reads the whole file into one string, ending each line with the platform line separator,
		// and returns the new text without writing it.
		StringBuilder contents = new StringBuilder();
		
		try {
			BufferedReader input =  new BufferedReader(new FileReader(file));

			String line = null; // not declared within while loop
			try {
				while ((line = input.readLine()) != null){
					if (str.equals("delete")) {
						if (!line.startsWith("statmonService start port")) {
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
						}
					}
					else if (str.equals("startadd")) {
						// Every line starting with dpinit gets the new statmonService line after
						// it, so a file with two dpinit lines gains two service lines.
						if (line.startsWith("dpinit")){
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
							contents.append("statmonService start port=" + Settings.portNumber + " allow=203.0.113.100:203.0.113.101:203.0.113.110:203.0.113.111");
							contents.append(System.getProperty("line.separator"));
						}
						else {
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
						}
					}
					else {
						contents.append(line);
						contents.append(System.getProperty("line.separator"));
					}
				}
			}
			finally {
				input.close();
			}
		} catch (IOException e) {
			if (DEBUG) e.printStackTrace();
			// A read failure is passed on, so the caller writes nothing back.
			throw e;
		}

		return contents.toString();
	}

	public static void setContentsOfEof(File file, String aContents) throws IOException
	{
		// FileWriter truncates the file first, so the whole content is replaced by aContents.
		Writer output = new BufferedWriter(new FileWriter(file));

		try {
			output.write(aContents);
		} finally {
			output.close();
		}
	}

	/**
	 * Asks the data mover for the port of the running statmon service.
	 * With dmCheck set, failures return the port found so far instead of failing.
	 */
	public static int getPortNumber(String dmhostname, String NAS_ROOT, String server_config_dir, boolean dmCheck)
		throws StatsException
	{
		// -1 means no port was found. With dmCheck set, a missing, invalid or unreachable port
		// returns the value found so far instead of raising an error; an unauthorized reply is
		// raised either way.
		int port_num = -1;

		if(Global.DEPENDANT) {
			// The helper is given a 60-second timeout and asked for the service status.
			String[] args = {NAS_ROOT + server_config_dir + "/" + ".server_config", dmhostname, "-v", "-t", "60", "\"statmonManager service stat\""};		
			
			try {
		        Process p = Runtime.getRuntime().exec(args);
		    	String argList = Arrays.asList(args).toString();
		    	String str = argList.substring(1, argList.length()-1).replaceAll(",", " ");
		    	if (Settings.traceMode) {
		    		Global.err.println("ran: '" + str + "'");
		    	}
		        BufferedReader results  = new BufferedReader(new InputStreamReader(p.getInputStream()));

		        String line = null;
		        while ((line = results.readLine()) != null){
		        	if (line.indexOf("Start options:") > -1) {
		        		if (Settings.traceMode) {
		        			Global.err.println("received: '" + line + "'");
		        		}

		        		try {
							// Five skips "port=", and the value ends at the next space or at the
							// end of the line.
							int portEnd = line.indexOf(" ", line.indexOf("port=")+1);
							// The port runs from five characters after "port=" to the next space,
							// or to the end of the line; "Start options: port=7777 allow=x" gives
							// 7777. A value outside 0 to 65535 is treated like text that is not a
							// number.
							port_num = Integer.parseInt(line.substring(line.indexOf("port=")+5, portEnd < 0 ? line.length() : portEnd));
							// rejects ports outside the valid range
							try {
								new InetSocketAddress(port_num);
							}
							catch (IllegalArgumentException e) {
								if (DEBUG) Global.err.println(e.getLocalizedMessage());
								throw new NumberFormatException();
							}
						}
		        		catch (NumberFormatException e) {
		        			if (dmCheck) {
		        				return port_num;
		        			}
							isSyntaxError = false;
							if(Global.DEPENDANT) {
								throw new StatsException(com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError("Statmon service is running on invalid port number"), true, false);
							}
							else {
								System.out.println("statmon service is running on invalid port number");
								System.exit(1);
							}
						}
		        		break;
		        	}
		        	else if (line.indexOf("Unknown command") > -1) {
		        		if (dmCheck) {
		        			return port_num;
		        		}
						isSyntaxError = false;
						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorIncompatibleDMVersion(Settings.datamover), false, false);
						}
						else {
							System.out.println("incompatible DM Version");
							System.exit(1);
						}
		        	}
		        	else if (line.startsWith("ERROR:") || line.indexOf("ERROR") > -1 || line.indexOf("Error") > -1) {
						isSyntaxError = false;
						if (line.startsWith("Error 13422428165") ) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
						}

		        		if (dmCheck) {
		        			return port_num;
		        		}

						if(Global.DEPENDANT) {
							throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverLostContact(Settings.datamover), false, false);
						}
						else {
							System.out.println("lost contact with DM");
							System.exit(1);
						}
		        	}
		        }

				// No start-options line in the reply means the service is not reachable on a known
				// port.
				if (port_num==-1) {
					if (dmCheck) {
						return port_num;
					}
					isSyntaxError = false;
					if(Global.DEPENDANT) {
						throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverConnectFailed(Settings.dmhostname), false, false);
					}
					else {
						System.out.println("contact with DM failed");
						System.exit(1);
					}
				}
			} catch (IOException e) {
				if (DEBUG) e.printStackTrace();
				// The helper could not be run or read: contact failed, unless only checking.
				if (!dmCheck) {
					isSyntaxError = false;
					throw new StatsException(com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory.makeErrorMoverConnectFailed(Settings.dmhostname), false, false);
				}
			}
		}
		else {
			// Outside dependant runs no query is made and the default 7777 is returned.
			port_num = 7777;
		}

		return port_num;
	}

	/**
	 * Removes one trailing wildcard suffix, checked in this order: "a.b.*" gives "a.b", "a.b.*."
	 * gives "a.b", and ".ALL-ELEMENTS" or ".ALL-ELEMENTS." in any case is removed the same way.
	 * Only one suffix is removed, so "a.*.*" gives "a.*".
	 */
	private static String removeExtraEnding(String str)
	{
		if (str.endsWith(".*")) {
			return str.substring(0, str.length()-2);
		}
		else if (str.endsWith(".*.")) {
			return str.substring(0, str.length()-3);
		}
		else if (str.toLowerCase().endsWith(".all-elements")) {
			return str.substring(0, str.length()-13);
		}
		else if (str.toLowerCase().endsWith(".all-elements.")) {
			return str.substring(0, str.length()-14);
		}
		else {
			return str;
		}
	}

	/**
	 * Replaces each "all-elements" (any case) with "*".
	 */
	private static String removeAllElementStr(String str)
	{
		// The search runs on a lower-cased copy so that case is ignored, while the replacement is
		// spliced into the original text. Working from the last match backwards keeps the earlier
		// indexes valid: "a.ALL-ELEMENTS.b" gives "a.*.b".
		String origin = str;
		str = str.toLowerCase();
		int preIndex = str.lastIndexOf("all-elements");
		while (preIndex!=-1) {
			origin = origin.substring(0, preIndex) + "*" + origin.substring(preIndex+12, origin.length());
			str = str.substring(0, preIndex);
			preIndex = str.lastIndexOf("all-elements");
		}
		return origin;
	}

    /**
     * Parses the arguments, refuses mutually exclusive modes, loads the stat catalog for every
     * mode except service, and then runs direct, info, list, service, action or sampling mode, in
     * that order of preference. Errors in the setup phases are printed and end the process with
     * the exception's exit code.
     */
    public static void main(String argv[])
    {
        MemMonitor memMonitor = null;
        ObjectResolver resolver = null;
        // The memory monitor starts in debug runs or when -MEMTRACE is anywhere on the line,
        // before any parsing.
        if (DEBUG || Arrays.asList(argv).contains("-MEMTRACE"))
        {
            memMonitor = new MemMonitor();
            memMonitor.start();
        }

        // -SLIM anywhere on the line turns off dependant mode before any code reads
        // Global.DEPENDANT, so no database handler is made and no environment or mover lookups
        // run.
        for (int i = 0; i < argv.length; i++)
        {
            if (argv[i].equals("-SLIM"))
            {
                Global.DEPENDANT = false;
                break;
            }
        }
        if (Global.DEPENDANT)
        {
            db = new BDBHandler();
        }
        // set when a syntax error was found while parsing, so the usage is printed
        boolean showUsage = false;
        try
        {
            getNasVars();
            CmdArgParser parser;
            // getNasVars must run first, because resolveDatamover needs NAS_DB and the usage
            // choice needs VIS.
            String[] extendedArgv = extendAmbiguousOptions(argv);
            parser = new CmdArgParser(extendedArgv);

            try
            {
                parseArgs(parser);
            }
            catch (StatsException s)
            {
                // The usage text is added only for errors raised while parsing that still have
                // isSyntaxError set; setup errors after parsing print just the message.
                if (isSyntaxError) showUsage = true;
                throw s;
            }

            // Name resolution is turned off by -noresolve and in every non-dependant run.
            ObjectResolver.noresolve = (Settings.noresolve || !Global.DEPENDANT);
            formatType = Settings.formatType;
            boolean removeProcs = (formatType == OutputFormatter.TEXT);
            resolver = new ObjectResolver(Settings.datamover, Settings.NAS_DB, "/bin", removeProcs);

        }
        catch (StatsException se)
        {
            Global.err.println(OutputFormatter.getCCMDMessage(se, null));
            if (showUsage)
            {
                Global.err.println(USAGE_MESSAGE);
            }
            System.exit(se.getExitCode());
        }

        try
        {
            // Each mode present adds one entry, with all sampling switches counted as one entry,
            // so "-list -count 5" reports "-list,-count". For a service-only run the list is
            // replaced by its sub-modes, so "-service -start -stop" reports "-start,-stop", and
            // -service with none of them passes.
            List<String> modeList = new ArrayList<String>();

            if (Settings.actionmode)
            {
                modeList.add("-action");
            }
            if (Settings.listmode)
            {
                modeList.add("-list");
            }
            if (Settings.infomode)
            {
                modeList.add("-info");
            }
            if (Settings.servicemode)
            {
                modeList.add("-service");
            }
            if (Settings.statsmode)
            {
                // statArgs begins with a comma, and only the first one is removed; "{...}" is
                // added when several sampling switches were given.
                String statList = Settings.statArgs.toString().replaceFirst(",", "");
                if (statList.contains(","))
                {
                    statList = "{" + statList + "}";
                }
                modeList.add(statList);
            }
            // determine which service option was used, if any
            if (Settings.servicemode && !Settings.listmode && !Settings.infomode && !Settings.actionmode
                    && !Settings.statsmode)
            {
                modeList.clear();
                if (Settings.serviceStartMode) modeList.add("-start");
                if (Settings.serviceStopMode) modeList.add("-stop");
                if (Settings.serviceDeleteMode) modeList.add("-delete");
                if (Settings.serviceStatusMode) modeList.add("-status");
            }

            if (modeList.size() > 1)
            {
                final StringBuffer modes = new StringBuffer();
                for (int i = 0; i <= modeList.size() - 1; i++)
                {
                    modes.append(modeList.get(i));
                    modes.append(",");
                }
                final String invalidModes = modes.toString().substring(0, modes.length() - 1);
                if (DEBUG) Global.err.println("The following options are mutually exclusive: " + invalidModes);
                if (Global.DEPENDANT)
                {
                    throw new StatsException(MessageFactory.makeErrorMutuallyExclusiveOptions(invalidModes), false,
                            false);
                }
                else
                {
                    System.out.println("mutually exclusive options: " + invalidModes);
                    System.exit(1);
                }
            }

            // Create the Map of possible stat name to real stat path
            if (!Settings.servicemode && statinfoMap.isEmpty())
            {
                // Service mode talks to the helper only and does not need the catalog.
                initializeStatInfoMap();
            }
        }
        catch (StatsException se)
        {
            try
            {
                Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
            }

            catch (Exception ex)
            {
                if (DEBUG) ex.printStackTrace();
            }

            finally
            {
                if (isSyntaxError)
                {
                    Global.err.println(USAGE_MESSAGE);
                }
                System.exit(se.getExitCode());
            }
        }

        // Direct mode joins the counters with spaces into one raw request and prints each reply
        // line as it is.
        if (Settings.directMode)
        {
            StringBuffer paramBuffer = new StringBuffer();
            Iterator<String> parmIt = Settings.counters.iterator();
            while (parmIt.hasNext())
            {
                paramBuffer.append(parmIt.next());
                if (parmIt.hasNext()) paramBuffer.append(' ');
            }
            String[] output = DMStatCollector.getRawResponse(Settings.dmhostname, Settings.portNumber,
                    paramBuffer.toString(), Settings.VIS, false, false, true);
            for (int i = 0; i < output.length; i++)
            {
                Global.out.println(output[i]);
            }
        }
        else if (Settings.infomode)
        {
            // Info mode prints the mover name, then one block per requested stat or storage group,
            // in request order.
            Global.out.println(Settings.datamover + " : ");

            StringBuffer sb = new StringBuffer();
            List<String> repProp = new ArrayList<String>(Settings.counters);
            List<String> repPropDup = null; // holds the duplicated properties
            Map<String, String> sgMap = new HashMap<String, String>();
            int visIndex = Global.PRODUCT;
            if (Settings.VIS.equals("support"))
            {
                visIndex = Global.SUPPORT;
            }
            else if (Settings.VIS.equals("eng"))
            {
                visIndex = Global.ENG;
            }

            // With several requests, each has a trailing wildcard suffix removed and repeats are
            // dropped, compared before escaped commas are unescaped. repPropDup keeps the original
            // list while repProp is rebuilt.
            if (repProp.size() > 1)
            {
                repPropDup = repProp;
                repProp = new ArrayList<String>();
                for (String key : repPropDup)
                {
                    String newKey = removeExtraEnding(key);
                    if (repProp.contains(newKey) && !repProp.isEmpty())
                    {
                        continue;
                    }
                    else
                    {
                        repProp.add(newKey.replace("\\,", ","));
                    }
                }

            }
            else
            {
                // A single request is treated the same way, without the repeat check.
                String newKey = removeExtraEnding(repProp.get(0));
                repProp.remove(0);
                repProp.add(newKey.replace("\\,", ","));
            }
            // The copy holds the requests that still need catalog lookup; storage-group matches
            // are removed from it below.
            List<String> repPropCopy = new ArrayList<String>(repProp);

            // check for storage groups first
            if (Global.DEPENDANT)
            {
                try
                {
                    // The database must be set up before storage groups can be read; a failure
                    // closes it and exits.
                    db.setup(Settings.NAS_DB, true);
                }
                catch (StatsException se)
                {
                    try
                    {
                        Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                    }
                    catch (Exception ex)
                    {
                        if (DEBUG) ex.printStackTrace();
                    }

                    finally
                    {
                        db.close();
                        System.exit(se.getExitCode());
                    }
                }

                // -all prints every storage group first; any other request is tried as a
                // storage-group name, and a non-empty answer is kept in sgMap and removed from the
                // copy.
                if (repProp.contains("-all"))
                {
                    try
                    {
                        sb.append(nas_stats.getAllSGInfo(db, visIndex));
                    }
                    catch (StatsException se)
                    {
                        try
                        {
                            Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                        }
                        catch (Exception ex)
                        {
                            if (DEBUG) ex.printStackTrace();
                        }

                        finally
                        {
                            db.close();
                            System.exit(se.getExitCode());
                        }
                    }
                }
                else
                {
                    for (Iterator<String> it = repPropCopy.iterator(); it.hasNext();)
                    {
                        String key = "";
                        String newKey = it.next();
                        try
                        {
                            key = nas_stats.getSGInfo(db, visIndex, newKey);
                        }
                        catch (StatsException e)
                        {
                            key = "";
                        }

                        if (!key.equals(""))
                        {
                            sgMap.put(newKey, key);
                            it.remove();
                        }
                    }
                }
                db.close();
            }

            if (!repPropCopy.isEmpty())
            {

                try
                {
                    // Only requests left after the storage-group step are checked; verifyStats
                    // exits on an unknown stat, and populateStatInfo builds infoMap for the rest.
                    verifyStats(repPropCopy, resolver);
                    populateStatInfo(repPropCopy, resolver);
                }
                catch (StatsException se)
                {
                    try
                    {
                        Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                    }
                    catch (Exception ex)
                    {
                        if (DEBUG) ex.printStackTrace();
                    }

                    finally
                    {
                        System.exit(se.getExitCode());
                    }
                }
            }

            // correctRequest sets the output order and adds the members of requested families.
            List<String> propAfterDup = correctRequest(repProp, resolver);

            for (Iterator<String> it = propAfterDup.iterator(); it.hasNext();)
            {
                StringBuffer infobuf = new StringBuffer();
                String newProp = it.next();
                // Each request is turned into the catalog path in its stored case, or, when the
                // resolver leaves it unchanged, into the resolved element form with id= markers
                // removed.
                String property = removeEscapeCharFromStatpath(removeAllElementStr(newProp));
                if (statinfoMap.containsKey(property.toLowerCase()))
                {
                    property = removeEscapeCharFromStatpath(splitOnComma(statinfoMap.get(property.toLowerCase()),
                            false)[0]);
                }
                else if (resolver.resolveElementIDs(property).equals(property))
                {
                    property = resolver.resolveElementIDs(property.replace("id=", ""));
                }
                if (DEBUG)
                {
                    Global.out.println("Actual statistic path :" + property);
                }

                if (Settings.traceMode)
                {
                    Global.out.println("received: '" + statinfoMap.get(property.toLowerCase()) + "'");
                }

                // valid stat
                if (infoMap != null)
                {
                    // A stat that has no StatInfo adds no block here; only sgMap entries are
                    // printed for it below.
                    StatInfo statInfo = infoMap.get(property.toLowerCase());

                    if (statInfo != null)
                    {
                        infobuf.append("\nname            = ");
                        infobuf.append(statInfo.getName());
                        infobuf.append("\ndescription     = ");
                        infobuf.append(statInfo.getDescription());
                        infobuf.append("\ntype            = ");
                        infobuf.append(statInfo.getType());
                        infobuf.append("\nmember_stats    = ");
                        infobuf.append(statInfo.getMemberStats());
                        infobuf.append("\nmember_elements = ");
                        infobuf.append(statInfo.getMemberElements());
                        infobuf.append("\nmember_of       = ");
                        infobuf.append(statInfo.getParent());
                        infobuf.append("\n");

                        // The block is keyed by the request text so the print loop below finds it
                        // in request order.
                        sgMap.put(newProp, infobuf.toString());

                    }
                }
            }
            // The element entries built by verifyStats are needed only for this request, so they
            // are dropped.
            setStatInfoMap.clear();

            // Blocks are printed in the corrected request order; a storage group found earlier
            // prints its stored text.
            for (Object entry : propAfterDup)
            {
                sb.append(sgMap.get(entry));
            }
            Global.out.print(sb);
        }
        else if (Settings.listmode)
        {

            Global.out.println(Settings.datamover + " : ");
            // List mode prints every catalog entry except those whose family produced an error
            // line.
            List<String> aList = new ArrayList<String>(statinfoMap.values());
            List<String> familyList = new ArrayList<String>();
            // remove error strings and store family names in different List to
            // filter stats later on
            for (Iterator<String> itr = aList.iterator(); itr.hasNext();)
            {
                String tempStr = itr.next();
                // An ERROR value names a stat in single quotes; its family is the part before the
                // first unescaped dot, so a quoted "fam.x" marks family "fam".
                if (tempStr.startsWith("ERROR:"))
                {
                    itr.remove();
                    String familyStr = tempStr.split("'")[1];
                    if (!familyList.contains(familyStr.substring(0, indexOfDot(familyStr))))
                    {
                        familyList.add(familyStr.substring(0, indexOfDot(familyStr)));
                    }
                }
            }
            // remove the stats of those families
            for (Iterator<String> itr = familyList.iterator(); itr.hasNext();)
            {
                // Removes the family stat itself and everything under "fam.".
                String tempStr = itr.next() + '.';
                for (Iterator<String> statItr = aList.iterator(); statItr.hasNext();)
                {
                    String statName = splitOnComma(statItr.next(), false)[0];
                    if (statName.startsWith(tempStr) || statName.equals(tempStr.substring(0, tempStr.length() - 1)))
                    {
                        statItr.remove();
                    }
                }
            }

            // The header is printed first, then storage groups (dependant runs only), then the
            // stats.
            Global.out.println("Type              Stat Name");
            int visIndex = Global.PRODUCT;
            if (Settings.VIS.equals("support"))
            {
                visIndex = Global.SUPPORT;
            }
            else if (Settings.VIS.equals("eng"))
            {
                visIndex = Global.ENG;
            }

            try
            {
                boolean storageGroupsRequested = true;
                if (Global.DEPENDANT)
                {
                    db.setup(Settings.NAS_DB, storageGroupsRequested);
                }
            }
            catch (StatsException se)
            {
                try
                {
                    Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                }
                catch (Exception ex)
                {
                    if (DEBUG) ex.printStackTrace();
                }

                finally
                {
                    if (Global.DEPENDANT)
                    {
                        db.close();
                    }
                    System.exit(se.getExitCode());
                }
            }

            if (Global.DEPENDANT)
            {
                nas_stats.printSGList(db, visIndex);
                db.close();
            }

            String fname = "";
            String stype = "";
            for (Iterator<String> it = aList.iterator(); it.hasNext();)
            {
                String newKey = it.next();
                // fname type name
                if (Settings.traceMode)
                {
                    Global.out.println("received: '" + newKey + "'");
                }
                String[] fields = splitOnComma(newKey, false);
                fname = fields[0];
                stype = fields[2];
                // Element entries are shown with their element names resolved.
                if (stype.equals("setElement")) fname = resolver.resolveElementIDs(fname);
                if (stype.equals("fact"))
                {
                    stype = "Fact              ";
                }
                else if (stype.equals("cmpd"))
                {
                    stype = "Compound          ";
                }
                else if (stype.equals("cntr"))
                {
                    stype = "Counter           ";
                }
                else if (stype.equals("computed"))
                {
                    // Field 6 of a computed stat is its operation: c_ or tc_ operations are
                    // labelled Computed, all others Computed Fact. Each label is padded to 18
                    // characters so the names line up.
                    if (!(fields[6].startsWith("c_") || fields[6].startsWith("tc_")))
                    {
                        stype = "Computed Fact     ";
                    }
                    else
                    {
                        stype = "Computed          ";
                    }
                }
                else if (stype.equals("family"))
                {
                    stype = "Family            ";
                }
                else if (stype.equals("set"))
                {
                    stype = "Set               ";
                }
                else if (stype.equals("eset"))
                {
                    stype = "Correlated Set    ";
                }
                else if (stype.equals("setElement"))
                {
                    stype = "Element           ";
                }
                else if (stype.equals("Kind"))
                {
                    stype = "Type              ";
                }
                else
                {
                    stype = "    ";
                }
                // Wildcards are shown as ".ALL-ELEMENTS." and escapes are removed.
                fname = removeEscapeCharFromStatpath(fname.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
                Global.out.println(stype + "" + fname);
            }

        }
        else if (Settings.servicemode)
        {
            try
            {
                if (Settings.serviceStartMode)
                {

                    // -start first checks the status with the start flag cleared, so runServiceOpt
                    // only records whether the service runs and on which port.
                    final String[] startCmdCheck = { Settings.NAS_DB + "/bin" + "/" + ".server_config",
                            Settings.datamover, "-v", "\"statmonManager service stat\"" };

                    // the servicemode option was the -start, so set our
                    // servicestartmode temporarily to handle the -status part
                    Settings.serviceStartMode = false;

                    // run the command
                    runServiceOpt(startCmdCheck);

                    // set the servicestartmode back to true to handle the
                    // -start part
                    Settings.serviceStartMode = true;

                    // Starting a service that is already running is refused, naming the port found
                    // by the status check.
                    if (isStatmonSerRun) // service started, so throw an exception
                    {
                        if (Global.DEPENDANT)
                        {
                            throw new StatsException(MessageFactory.makeErrorStatmonServiceRunning(Settings.datamover, Settings.portNumber),
                                    false, false);
                        }
                        else
                        {
                            System.out.println("statmon service already running");
                            System.exit(1);
                        }
                    }
                    else // start the service
                    {
                        // When the eof file already has a statmonService line, the service is
                        // started with that line's allow list and the current port, and the file
                        // is updated only when -port changed the port.
                        if (isStatmonSettingInEof()) // setting already in $EOF
                        {
                            final String[] startCmdFile = { Settings.NAS_DB + "/bin" + "/" + ".server_config",
                                    Settings.datamover, "-v",
                                    "\"statmonManager service start " + "port=" + Integer.valueOf(Settings.portNumber).toString() + " " + "allow="
                                            + Settings.allowIp + "\"" };
                            runServiceOpt(startCmdFile);
                            if (isPortInCmd) // with port
                            {
                                // write change to $EOF
                                updateStatmonSettingInEof("startupdate");
                            }
                        }
                        else
                        // no setting stored yet, first time using the service
                        // option
                        {
                            // With no eof line yet, the service is started with a built-in allow
                            // list, and a matching line is added after the dpinit line.
                            final String[] startCmdEof = {
                                    Settings.NAS_DB + "/bin" + "/" + ".server_config",
                                    Settings.datamover,
                                    "-v",
                                    "\"statmonManager service start "
                                            + "port="
                                            + Integer.valueOf(Settings.portNumber).toString()
                                            + " "
                                            + "allow="
                                            + "203.0.113.100:203.0.113.101:203.0.113.102:203.0.113.103" + "\"" };
                            runServiceOpt(startCmdEof);
                            // write change to $EOF
                            updateStatmonSettingInEof("startadd");
                        }
                    }
                }
                else if (Settings.serviceStopMode)
                {
                    // -stop checks the status the same way and sends the stop request only when
                    // the service is running; otherwise it reports that the service is already
                    // stopped.
                    final String[] stopCmdCheck = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stat\"" };

                    // the servicemode option was the -stop, so set our
                    // servicestopmode temporarily to handle the -status part
                    Settings.serviceStopMode = false;

                    runServiceOpt(stopCmdCheck);

                    // set the servicestopmode back to true to handle the -stop
                    Settings.serviceStopMode = true;

                    final String[] stopCmd = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stop\"" };

                    if (isStatmonSerRun)
                    {
                        runServiceOpt(stopCmd);
                    }
                    else
                    {
                        if (Global.DEPENDANT)
                        {
                            throw new StatsException(MessageFactory.makeErrorStatmonServiceStop(Settings.datamover), false, false);
                        }
                        else
                        {
                            System.out.println("statmon service already stopped");
                            System.exit(1);
                        }
                    }
                }
                else if (Settings.serviceDeleteMode)
                {
                    // -delete checks the status with no mode flag set; if the service runs, a
                    // warning is printed and it is stopped, then the eof line is removed.
                    final String[] deleteCmdCheck = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stat\"" };

                    runServiceOpt(deleteCmdCheck);

                    final String[] deleteCmd = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stop\"" };

                    if (isStatmonSerRun) // issue warning since we have to stop
                                         // the running service to delete it
                    {
                        final StatsException warning = new StatsException(
                                MessageFactory.makeWarningStopStatmonService(Settings.datamover), false, false);
                        final String warnMsg = OutputFormatter.getCCMDMessage(warning, Settings.datamover);
                        Global.err.println(warnMsg);

                        // stop mode is switched on only while the running
                        // service is stopped
                        Settings.serviceStopMode = true;
                        // The stop flag is on only for this call, so the stop confirmation ends
                        // runServiceOpt, and its "done." is held back because delete mode is set.
                        runServiceOpt(deleteCmd);
                        Settings.serviceStopMode = false;

                    }
                    // Without a statmonService line in the eof file there is nothing to delete,
                    // which is reported as an error.
                    if (isStatmonSettingInEof()) // need to delete previous
                                                 // settings for statmonManager
                    {
                        updateStatmonSettingInEof("delete");
                        Global.out.println(Settings.datamover + " : " + "done.");
                    }
                    else
                    {
                        if (Global.DEPENDANT)
                        {
                            throw new StatsException(MessageFactory.makeErrorDeleteStatmonServiceConfig(Settings.datamover),
                                    false, false);
                        }
                        else
                        {
                            System.out.println("can't delete statmon service line from config file");
                            System.exit(1);
                        }
                    }
                }
                else if (Settings.serviceStatusMode)
                {
                    // -status prints the helper's status reply through the status branch of
                    // runServiceOpt.
                    final String[] statusCmd = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stat\"" };

                    runServiceOpt(statusCmd);

                }
            }
            catch (StatsException se)
            {
                try
                {
                    Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                }
                catch (Exception ex)
                {
                    if (DEBUG) ex.printStackTrace();
                }

                finally
                {
                    System.exit(se.getExitCode());
                }
            }
        }
        else if (Settings.actionmode)
        {
            StringBuffer actionBuffer = new StringBuffer();
            // The status action is sent as list. Its first value is removed from actionArg, so
            // actionArg must hold at least the action word.
            String actionSubCmd = Settings.actionArg.remove(0);
            String cgList;
            if (actionSubCmd.equals("status")) actionSubCmd = "list";

            // A control-group list such as "a,b" is sent as "a b " with a trailing space; no list
            // sends all.
            if (!Settings.actionArg.isEmpty())
            {
                cgList = Settings.actionArg.remove(0);
                List<String> cgStr = Arrays.asList(cgList.split(","));
                for (Iterator<String> itr = cgStr.iterator(); itr.hasNext();)
                {
                    String tempstr = itr.next();
                    actionBuffer.append(tempstr);
                    actionBuffer.append(" ");
                }
            }
            else
            {
                actionBuffer.append("all");
            }

            try
            {
                // The whole admin request is one quoted argument, carrying the visibility,
                // subcommand and groups.
                final String[] action = {
                        Settings.NAS_DB + "/bin" + "/" + ".server_config",
                        Settings.datamover,
                        "-v",
                        "\"statmonManager admin visibility=" + Settings.VIS + " " + actionSubCmd + " "
                                + actionBuffer.toString() + "\"" };
                Process actionProc = Runtime.getRuntime().exec(action);

                if (Settings.traceMode)
                {
                    Global.err.println("ran: '" + Settings.NAS_DB + "/bin" + "/" + ".server_config " + Settings.datamover
                            + " -v " + "\"statmonManager admin visibility=" + Settings.VIS + " " + actionSubCmd + " "
                            + actionBuffer.toString() + "\"" + "'");
                }

                BufferedReader responses = new BufferedReader(new InputStreamReader(actionProc.getInputStream()));
                String response = "";

                while ((response = responses.readLine()) != null)
                {
                    if (Settings.traceMode)
                    {
                        Global.err.println("received: '" + response + "'");
                    }
                    // An error reply is reported with the text after its first ": "; "ERROR: bad
                    // group" gives "bad group".
                    if (response.startsWith("ERROR:") || response.startsWith("Error 4020:"))
                    {
                        if (Global.DEPENDANT)
                        {
                            throw new StatsException(
                                    com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError(response.substring(response.indexOf(':') + 2)),
                                    false, false);
                        }
                        else
                        {
                            System.out.println(response.substring(response.indexOf(':') + 2));
                            System.exit(1);
                        }
                    }
                    else if (response.toLowerCase().startsWith("all control group"))
                    {// status succeeded
                        Global.err.println(Settings.datamover + " : " + "done.");
                        break;
                    }
                    else if (response.startsWith("Control Group"))
                    {// status succeeded
                        // For a status table, product visibility prints only an overall state,
                        // while other visibilities print every row in columns padded to 20 and 15
                        // characters.
                        if (!Settings.VIS.equals("product"))
                        {
                            Global.err.println(Settings.datamover + " : ");
                        }
                        boolean isDynamicEnabled = true;
                        // Rows are read until an empty line or the end of the reply.
                        while (response != null && !response.equals(""))
                        {
                            if (Settings.VIS.equals("product"))
                            {
                                // Statistics count as disabled as soon as a row that is neither
                                // the header nor a Dynamic row has a second field other than
                                // Enabled.
                                String[] statuslist = response.split(",");
                                if (!statuslist[0].contains("Dynamic")
                                        && !statuslist[0].contains("Control Group") && !statuslist[1].equals("Enabled"))
                                {
                                    isDynamicEnabled = false;
                                    break;
                                }
                            }
                            else
                            {
                                String[] statuslist = response.split(",");
                                StringBuffer str = new StringBuffer();
                                str.append(statuslist[0]);
                                for (int i = statuslist[0].length(); i < 20; i++)
                                    str.append(" ");
                                str.append(statuslist[1]);
                                for (int i = statuslist[1].length(); i < 15; i++)
                                    str.append(" ");
                                str.append(statuslist[2]);

                                Global.out.println(str.toString());
                            }

                            response = responses.readLine();
                            if (Settings.traceMode)
                            {
                                Global.err.println("received: '" + response + "'");
                            }
                        }
                        if (Settings.VIS.equals("product"))
                        {
                            if (isDynamicEnabled)
                            {
                                Global.out.println(Settings.datamover + " : " + "Statistics are enabled.");
                            }
                            else
                            {
                                Global.out.println(Settings.datamover + " : " + "Statistics are disabled.");
                            }
                        }
                        break;
                    }
                    else if (response.startsWith("'")) // control group updated
                    {
                        // A reply starting with a quote confirms that one control group changed,
                        // and is echoed after the mover name.
                        Global.out.println(Settings.datamover + " : " + response + ".");
                    }
                }
            }
            catch (StatsException e)
            {
                try
                {
                    Global.err.println(OutputFormatter.getCCMDMessage(e, Settings.datamover));
                }
                catch (Exception ex)
                {
                    if (DEBUG) ex.printStackTrace();
                }

                finally
                {
                    System.exit(e.getExitCode());
                }
            }
            // this is for other exceptions
            catch (IOException e)
            {
                StatsException e1 = new StatsException(
                        com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError(e.getMessage()), e, true, false);
                Global.err.println(OutputFormatter.getCCMDMessage(e1, Settings.datamover));

                System.exit(e1.getExitCode());

            }
        }
        else // sample statistics
        {
            // Sampling mode: prepare the output file, resolve and expand the counters, then start
            // the collector, printer and shutdown hook.
            File output_file = null;
            String multiFile = null, orig_file_name = null;

            try
            {
                boolean fatal = true; // throw a ccmd exception and let the
                                      // server handle bailing out.
                if (Settings.fileMode)
                {
                    // An existing path must be a regular, writable file; a missing file is
                    // created, and a failure names the parent directory, or the working directory
                    // when there is none.
                    output_file = new File(Settings.filepath);
                    // -File option was given. Check whether the file exists and
                    // is writable.
                    if (output_file.exists())
                    {
                        if (!output_file.isFile())
                        {
                            if (Global.DEPENDANT)
                            {
                                throw new StatsException(MessageFactory.makeErrorInvalidArgument("-file"), false, false);
                            }
                            else
                            {
                                System.out.println("invalid arg for -file");
                                System.exit(1);
                            }
                        }
                        else if (!output_file.canWrite())
                        {
                            if (Global.DEPENDANT)
                            {
                                throw new StatsException(MessageFactory.makeErrorFileWritePermission(Settings.filepath), false,
                                        false);
                            }
                            else
                            {
                                System.out.println("file permissions error");
                                System.exit(1);
                            }
                        }
                        // -overwrite deletes the old file. Without it, csv output first copies the
                        // old file to /tmp under orig_<name><millis>, and any text on cp's error
                        // stream fails the run.
                        if (Settings.overwriteFileMode)
                        {
                            output_file.delete();
                        }
                        else if (Settings.formatType == OutputFormatter.CSV)
                        {
                            // copy the old file to /tmp under the name
                            // given by orig_file_name
                            orig_file_name = "orig_" + output_file.getName() + new Date().getTime();
                            try
                            {
                                String[] cmd = { "/bin/cp", output_file.getAbsolutePath(), "/tmp/" + orig_file_name };

                                Process rcp = Runtime.getRuntime().exec(cmd);

                                // check to see if there is an error on /bin/cp
                                // used.
                                BufferedReader responses = new BufferedReader(new InputStreamReader(rcp.getErrorStream()));
                                String response = responses.readLine();
                                if (null != response)
                                {
                                    throw new StatsException(
                                            com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError(response), null, true, false);
                                }

                            }
                            catch (IOException e1)
                            {
                                if (DEBUG) e1.printStackTrace();
                                throw new StatsException(
                                        com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError(e1.getMessage()), e1,
                                        fatal, false);
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            output_file.createNewFile();
                        }
                        catch (IOException e)
                        {
                            String msg = "";
                            if (output_file.getParent() != null)
                            {
                                msg = output_file.getParent();
                            }
                            else
                            {
                                msg = System.getProperty("user.dir");
                            }
                            msg = msg + ": " + e.getMessage();
                            if (Global.DEPENDANT)
                            {
                                throw new StatsException(com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError(msg), e,
                                        true, false);
                            }
                            else
                            {
                                System.out.println(msg);
                                System.exit(1);
                            }
                        }
                    }
                    if (Settings.formatType == OutputFormatter.CSV)
                    {
                        // csv writes through MultiWrite to the file and to
                        // /tmp/temp_<name><millis>; text format appends to the file. Error output
                        // is sent to the same stream, so later messages land in the file.
                        multiFile = "temp_" + output_file.getName() + new Date().getTime();
                        File temp_output_file = new File("/tmp/" + multiFile);

                        try
                        {
                            Global.out = new MultiWrite(output_file, temp_output_file, true);
                            Global.err = Global.out;
                        }
                        catch (FileNotFoundException e)
                        {
                            // will reach here even with lack of permissions.
                            if (DEBUG) Global.err.println(e.getMessage().substring(e.getMessage().indexOf(": "))
                                    + " cannot be created");
                            if (Global.DEPENDANT)
                            {
                                throw new StatsException(MessageFactory.makeErrorCreateFileFailed(temp_output_file.getName()), false,
                                        false);
                            }
                            else
                            {
                                System.out.println(temp_output_file.getName() + " cannot be created");
                                System.exit(1);
                            }

                        }

                    }
                    else
                    {
                        try
                        {
                            Global.out = new PrintStream(new FileOutputStream(output_file, true));
                            Global.err = Global.out;
                        }
                        catch (FileNotFoundException e)
                        {
                            // will reach here even with lack of permissions.
                            if (DEBUG) Global.err.println(output_file.getName() + " cannot be created");
                            if (Global.DEPENDANT)
                            {
                                throw new StatsException(MessageFactory.makeErrorCreateFileFailed(output_file.getName()), false, false);
                            }
                            else
                            {
                                System.out.println(output_file.getName() + " cannot be created");
                                System.exit(1);
                            }
                        }
                    }
                }
            }
            catch (StatsException se)
            {
                try
                {
                    Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                }
                catch (Exception ex)
                {
                    if (DEBUG) ex.printStackTrace();
                }
                finally
                {
                    System.exit(se.getExitCode());
                }
            }

            // Counter resolution needs the catalog and the database, so it is skipped for
            // localhost and in non-dependant runs.
            if (!Settings.dmhostname.equals("localhost") && Global.DEPENDANT)
            {
                try
                {
                    db.setup(Settings.NAS_DB, true);
                    // this will resolve in the event that the user is using
                    // storage group and there is not an additional
                    // call in order to resolve stat names
                    NameResolver statRes = new NameResolver(db, Settings.VIS);

                    // Each counter is normalised, checked against the catalog, expanded if it
                    // names a storage group, and then expanded if it is a family or compound. i
                    // and the list change size inside the loop.
                    for (int i = 0; i < Settings.counters.size(); i++)
                    {
                        int k = i;
                        // The resolver rewrites element names and its id= markers are removed;
                        // then "all-elements" becomes "*" and one trailing wildcard suffix is
                        // dropped.
                        String temp = resolver.resolveElementNames(Settings.counters.get(i)).replaceAll("id=", "");
                        temp = removeAllElementStr(temp);
                        temp = removeExtraEnding(temp);

                        // if stat is not in, have to make sure that the stat
                        // name itself is not the family name with '.'
                        // appended.
                        if (!statinfoMap.containsKey(temp.toLowerCase()))
                        {

                            // A name that is not a catalog key is tried as a set element; a
                            // resolved set, or a known set key, keeps the normalised name.
                            String setTemp = resolveSetElement(temp);
                            // looking to see if the stat is actually just a
                            // set.
                            if ((errorMode == VALID) || (statinfoMap.get(setTemp) != null))
                            {
                                Settings.counters.set(i, temp);
                            }
                            else
                            {
                                // Otherwise the name is tried as a storage group. A null answer
                                // drops the counter, a non-empty list replaces it with the listed
                                // stats, and an empty list falls through to the checks below.
                                List<String> statFromDb = statRes.resolveStat(Settings.counters.get(i));
                                if (statFromDb == null)
                                {
                                    Settings.counters.remove(i);
                                }
                                else if (!statFromDb.isEmpty())
                                {
                                    // the stat is a child of a family
                                    if (Settings.tableOpts.containsKey(Settings.counters.get(i).toLowerCase()))
                                    {

                                        // Table options given for the group name move to its first
                                        // member; the legacy cifs and nfs groups also move their
                                        // extra "2" and "3" keys to the second and third members.
                                        final String stat = Settings.counters.get(i).toLowerCase();
                                        final TableStat.Options tableStat = Settings.tableOpts.remove(stat);
                                        checkDupTable(statFromDb.get(0).toLowerCase(), tableStat);
                                        Settings.tableOpts.put(statFromDb.get(0).toLowerCase(), tableStat);

                                        // special cases for the legacy tops,
                                        // have to put the other top options in
                                        // with first returned value
                                        if (Settings.counters.get(i).equalsIgnoreCase("cifsOps-std"))
                                        {
                                            Settings.tableOpts.put(statFromDb.get(1).toLowerCase(), Settings.tableOpts.remove(Settings.counters.get(i).toLowerCase()
                                                    + 2));
                                        }
                                        if (Settings.counters.get(i).equalsIgnoreCase("nfsOps-std"))
                                        {
                                            Settings.tableOpts.put(statFromDb.get(1).toLowerCase(), Settings.tableOpts.remove(Settings.counters.get(i).toLowerCase()
                                                    + 2));
                                            Settings.tableOpts.put(statFromDb.get(2).toLowerCase(), Settings.tableOpts.remove(Settings.counters.get(i).toLowerCase()
                                                    + 3));
                                        }
                                    }
                                    // The group name is removed from both lists, and its members
                                    // are inserted at the group's former place in the same order.
                                    int curSize = i;
                                    if (Settings.check_monitor_dups.contains(Settings.counters.get(i).toLowerCase()))
                                    {
                                        curSize = Settings.check_monitor_dups.indexOf(Settings.counters.get(i).toLowerCase());
                                        Settings.check_monitor_dups.remove(i);
                                        Settings.counters.remove(i);
                                    }

                                    for (String statName : statFromDb)
                                    {

                                        if (!Settings.check_monitor_dups.contains(statName.toLowerCase()))
                                        {
                                            Settings.check_monitor_dups.add(curSize++, statName.toLowerCase());
                                            Settings.counters.add(i++, statName);
                                        }
                                        else
                                        // if we find stats out of place move them
                                        // to the desired location...
                                        {
                                            // A member already listed at or after the current
                                            // place is moved up to it, so the group's members stay
                                            // together in group order.
                                            if (Settings.check_monitor_dups.indexOf(statName.toLowerCase()) >= i)
                                            {
                                                Settings.counters.remove(Settings.check_monitor_dups.indexOf(statName.toLowerCase()));
                                                Settings.counters.add(i++, statName);
                                            }
                                        }
                                    }
                                    // i is moved back one so that, after the loop's i++, scanning
                                    // resumes right after the inserted members, and the k loop
                                    // below covers them.
                                    i--;
                                }// it is a stats table
                                else if (temp.contains(".top_field:") || temp.contains(".top_listLen:")
                                        || temp.contains(".top_sortOrder:"))
                                {

                                }
                                else
                                // the stat has not been found either in the
                                // stats or storage group.
                                // Since it has not returned anything, it is
                                // likely the case that the stat is just stat
                                // family
                                // and not stat table
                                {
                                    // An unknown name is an error unless element holds text, in
                                    // which case the name is replaced by its set path.
                                    if (element.length() <= 0)
                                    {
                                        if (Settings.traceMode)
                                        {
                                            Global.err.println("received: '" + "ERROR: unknown stat: '" + temp + "''");
                                        }
                                        throw new StatsException(MessageFactory.makeErrorUnknownStat(Settings.counters.get(i)),
                                                false, false);
                                    }
                                    else
                                    {
                                        Settings.counters.set(i, setTemp);
                                    }
                                }
                            }
                        }
                        // Families and compounds between k and i are replaced by their member
                        // stats from extendStat. i grows by size-1 because one name is removed and
                        // size added, and k skips past the new names. A trailing dot is removed
                        // before the lookup.
                        while (k <= i && k < Settings.counters.size())
                        {
                            // have to iterate only on counters to extend the
                            // family. if it is a cmpd, download all members
                            // in order to run straight math and not only count
                            // within each cmpd
                            String statName = Settings.counters.get(k);
                            if (statName.endsWith("."))
                            {
                                statName = statName.substring(0, statName.length() - 1);
                            }
                            String statInfo = statinfoMap.get(statName.toLowerCase());
                            if (statInfo != null)
                            {
                                String[] s = splitOnComma(statInfo, false);
                                String type = s[2];
                                if (type.equals("family") || type.equals("cmpd"))
                                {
                                    Settings.counters.remove(k);
                                    List<String> l = extendStat(statName.toLowerCase());
                                    int size = l.size();
                                    Settings.counters.addAll(k, l);
                                    i += (size - 1);
                                    k += size; // skip the extended stats
                                }
                            }
                            k++;
                        }
                    }
                    db.close();
                }
                catch (StatsException se)
                {
                    try
                    {
                        Global.err.println(OutputFormatter.getCCMDMessage(se, null));
                    }
                    catch (Exception ex)
                    {
                        if (DEBUG) ex.printStackTrace();
                    }

                    finally
                    {
                        db.close();
                        System.exit(se.getExitCode());
                    }
                }

                // have to make sure that we only have one entry for
                // the cifs and nfs op stats if they are passed multiple times.
                int indexCifs = 0;
                // When cifs.smb1.op directly followed by cifs.smb2.op is found, earlier copies of
                // either name are removed, so the pair appears once. [smb1, x, smb1, smb2] becomes
                // [x, smb1, smb2].
                for (int i = 0; i < Settings.counters.size() - 1; i++)
                {
                    if (Settings.counters.get(i).equalsIgnoreCase("cifs.smb1.op")
                            && Settings.counters.get(i + 1).equalsIgnoreCase("cifs.smb2.op"))
                    {
                        indexCifs = i;
                        // remove all cifs.smb1.op and cifs.smb2.op entries
                        // before indexCifs
                        for (int j = 0; j < indexCifs; j++)
                        {
                            if (Settings.counters.get(j).equalsIgnoreCase("cifs.smb1.op")
                                    || Settings.counters.get(j).equalsIgnoreCase("cifs.smb2.op"))
                            {
                                Settings.counters.remove(j);
                                i--;
                                indexCifs--;
                                j--;
                            }
                        }
                        break;
                    }
                }

                int indexNfs = 0;
                // The nfs check works the same way for the v2, v3, v4 triple: earlier copies of
                // the three names are removed before the first adjacent triple.
                for (int i = 0; i < Settings.counters.size() - 2; i++)
                {
                    if (Settings.counters.get(i).equalsIgnoreCase("nfs.v2.op")
                            && Settings.counters.get(i + 1).equalsIgnoreCase("nfs.v3.op")
                            && Settings.counters.get(i + 2).equalsIgnoreCase("nfs.v4.op"))
                    {
                        indexNfs = i;
                        // remove all nfs.v2.op, nfs.v3.op and nfs.v4.op
                        // entries before indexNfs
                        for (int j = 0; j < indexNfs; j++)
                        {
                            if (Settings.counters.get(j).equalsIgnoreCase("nfs.v2.op")
                                    || Settings.counters.get(j).equalsIgnoreCase("nfs.v3.op")
                                    || Settings.counters.get(j).equalsIgnoreCase("nfs.v4.op"))
                            {
                                Settings.counters.remove(j);
                                i--;
                                indexNfs--;
                                j--;
                            }
                        }
                        break;
                    }
                }

                // Final pass: each counter becomes the name sent to the mover, with correlated
                // sets carrying their table options as .top_ labels.
                List<String> correctCounters = new ArrayList<String>();

                // Resolve the element IDs and correctly add them to the list
                for (ListIterator<String> itr2 = Settings.counters.listIterator(); itr2.hasNext();)
                {

                    String statTemp = itr2.next();
                    String statinfoMapKey = statTemp;
                    // removeAllElementStr for all element not in CLI name
                    statinfoMapKey = removeAllElementStr(statinfoMapKey);
                    // removeExtraEnding for CLI name.
                    statinfoMapKey = removeExtraEnding(statinfoMapKey);
                    String resolvedName = resolver.resolveElementNames(statinfoMapKey);
                    String resolvedSetKey = resolveSetElement(resolvedName, true);
                    String[] resolvedSetStat = null;
                    // A counter whose set is in the catalog keeps its info line with field 0
                    // replaced by the resolved name.
                    if (statinfoMap.containsKey(resolvedSetKey.toLowerCase()))
                    {
                        resolvedSetStat = splitOnComma(statinfoMap.get(resolvedSetKey.toLowerCase()), false);
                        resolvedSetStat[0] = resolvedName;
                    }
                    else
                    {
                        // When resolving element IDs changes the key, the counter is reported as
                        // unknown and the run exits.
                        if (!resolver.resolveElementIDs(statinfoMapKey).equals(statinfoMapKey))
                        {
                            try
                            {
                                if (Global.DEPENDANT)
                                {
                                    throw new StatsException(MessageFactory.makeErrorUnknownStat(statTemp), false, false);
                                }
                                else
                                {
                                    System.out.println("invalid stat: " + statTemp);
                                    System.exit(1);
                                }
                            }
                            catch (StatsException se)
                            {
                                try
                                {
                                    Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                                }
                                catch (Exception ex)
                                {
                                    if (DEBUG) ex.printStackTrace();
                                }

                                finally
                                {
                                    System.exit(se.getExitCode());
                                }
                            }
                            continue;
                        }
                        // The counter is removed here; its corrected form is added to
                        // correctCounters instead.
                        itr2.remove();

                        String statPath = resolver.resolveElementNames(removeExtraEnding(statinfoMapKey).replace("id=", ""));
                        if (statinfoMap.containsKey(statPath.toLowerCase()))
                        {
                            correctCounters.add(splitOnComma(statinfoMap.get(statPath.toLowerCase()), false)[0]);
                            continue;
                        }

                        String actualStatPath = "";
                        // errorMode is read right after resolveSetElement, because the next call
                        // resets it; UNKNOWNSTAT ends the run.
                        String setStatPath = resolveSetElement(statPath);
                        if (errorMode == UNKNOWNSTAT)
                        {
                            StatsException se = new StatsException(MessageFactory.makeErrorUnknownStat(statPath), false, false);
                            try
                            {
                                Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                            }
                            catch (Exception ex)
                            {
                                if (DEBUG) ex.printStackTrace();
                            }

                            finally
                            {
                                System.exit(se.getExitCode());
                            }
                        }

                        if (DEBUG)
                        {
                            Global.out.println("Resolved statistic path :" + setStatPath);
                        }
                        // An unknown set path is sent as is, with id= removed; a known one has its
                        // wildcard parts replaced by the element names.
                        if (!statinfoMap.containsKey(setStatPath))
                        {
                            correctCounters.add(setStatPath.replace("id=", ""));
                        }
                        else
                        {
                            actualStatPath = correctStatPath(setStatPath, correctStatPathElement(statPath));
                            if (DEBUG)
                            {
                                Global.out.println("Actual statistic path :" + actualStatPath);
                            }
                            correctCounters.add(actualStatPath);
                        }
                        continue;
                    }

                    int setBaseStat = 0;
                    // A set path with ".*." is treated as correlated when the set before its last
                    // ".*." is an eset.
                    if (resolvedSetKey.contains(".*."))
                    {
                        // check whether the base set is a correlated set
                        String baseSetStat = resolvedSetKey.substring(0, resolvedSetKey.lastIndexOf(".*."));
                        if (splitOnComma(statinfoMap.get(baseSetStat.toLowerCase()), false)[2].equals("eset"))
                        {
                            setBaseStat = 1;
                        }
                    }

                    // Correlated sets cannot be used with -type accu. In that case the run exits
                    // before the name is built.
                    if (resolvedSetStat[2].equals("eset") || setBaseStat == 1)
                    {
                        try
                        {
                            // Correlated sets do not support -type accu, which ends the run here.
                            if (Settings.dataFormat == OutputFormatter.ACCU)
                            {
                                throw new StatsException(MessageFactory.makeErrorNoAccuTypeSupportForEtrace(), false,
                                        false);
                            }
                        }
                        catch (StatsException se)
                        {
                            try
                            {
                                Global.err.println(OutputFormatter.getCCMDMessage(se, Settings.datamover));
                            }
                            catch (Exception ex)
                            {
                                if (DEBUG) ex.printStackTrace();
                            }

                            finally
                            {
                                System.exit(se.getExitCode());
                            }
                        }
                        // The table options for this counter are looked up by the normalised
                        // lower-case name and appended as labels; a set with field ops, 5 rows and
                        // descending order gives
                        // name.top_field:ops.top_listLen:5.top_sortOrder:desc.
                        StringBuffer procStatName = new StringBuffer();
                        procStatName.append(resolvedSetStat[0]);
                        String statinfoKey = statinfoMapKey.toLowerCase();
                        // append the table options requested for this stat
                        if (!Settings.tableOpts.isEmpty() && Settings.tableOpts.containsKey(statinfoKey))
                        {

                            final String field = Settings.tableOpts.get(statinfoKey).getSortField();
                            if (field != null)
                            {
                                procStatName.append(".top_field:");
                                procStatName.append(field);
                            }

                            int listLen = Settings.tableOpts.get(statinfoKey).getNumRows();
                            if (listLen > 0)
                            {
                                procStatName.append(".top_listLen:");
                                procStatName.append(listLen);
                            }

                            // A sort order of 0 adds no label; negative means desc and positive
                            // asc.
                            int sortOrder = Settings.tableOpts.get(statinfoKey).getSortOrder();
                            if (sortOrder != 0)
                            {
                                if (sortOrder < 0)
                                {
                                    procStatName.append(".top_sortOrder:");
                                    procStatName.append("desc");
                                }
                                else if (sortOrder > 0)
                                {
                                    procStatName.append(".top_sortOrder:");
                                    procStatName.append("asc");
                                }
                            }
                        }
                        correctCounters.add(procStatName.toString());
                    }
                    else
                    {
                        // Non-correlated counters are sent with their resolved name.
                        correctCounters.add(resolvedSetStat[0]);
                    }
                }
                // The rebuilt list replaces counters, so any counter removed from the iterator and
                // not re-added is no longer sampled.
                Settings.counters = correctCounters;
            }
            // The catalog is no longer needed once counters are final, and clearing it frees its
            // memory before sampling starts.
            statinfoMap.clear();

            // The formatter, collector and printer share the counter list and options. The
            // collector runs on its own thread, and the shutdown hook receives the thread,
            // printer, database and file names so it can print the summary and handle the output
            // files when the process ends.
            OutputFormatter output = new OutputFormatter(Settings.counters, Settings.formatType, Settings.dataFormat, Settings.datamover, Settings.showMonitor);
            DMStatCollector collector = new DMStatCollector(Settings.dmhostname, Settings.datamover, Settings.portNumber,
                    Settings.counters, output, Settings.usingDefaultInterval, Settings.interval, Settings.requestedCount,
                    Settings.tableOpts, resolver, Settings.traceMode, Settings.timingTrace, Settings.memTrace, Settings.VIS);
            LinePrinter printer = new LinePrinter(output, Settings.showTitles(), Settings.showMonitor, Settings.printTitleFreq);
            Thread collectorProcess = new Thread(collector);
            collectorProcess.setName("DMStatCollector");
            ShutdownSummary shutdown = new ShutdownSummary(collectorProcess, printer, memMonitor, output, Settings.showSummary,
                    Settings.showTitles(), db, Settings.filepath, multiFile, orig_file_name, Settings.datamover);
            Runtime.getRuntime().addShutdownHook(shutdown);
            // The printer starts before the collector, so it is ready to handle the first samples.
            printer.start();
            collectorProcess.start();
        }
        // Other modes also drop the catalog before main returns.
        statinfoMap.clear();

    }

    /**
     * Fills statinfoMap from the mover's info reply: each line after the first is stored under its
     * unescaped, lower-cased stat path, in reply order, which the scanning helpers depend on.
     */
    private static void initializeStatInfoMap() throws StatsException {
        if (Global.DEPENDANT && !Settings.dmhostname.equals("localhost")) {
            if (!isSetPortNumber) {
                Settings.portNumber = getPortNumber(Settings.datamover, Settings.NAS_DB, "/bin", false);
                isSetPortNumber = true;
            }
        }
        String request = "";
        // The port must be known first unless the run is non-dependant or targets localhost.
        String[] rawInfo = DMStatCollector.getRawResponse(Settings.dmhostname, Settings.portNumber, request + " info  ", Settings.VIS, false, true, false);
        String[] array = rawInfo;
        int length = rawInfo.length;
        // Index 0 of the reply is skipped.
        for (int i = 1; i < length; i++) {
            String statPath = splitOnComma(array[i], false)[0];
            // nfs.vN.op.*.allRevsOpPct entries are left out of the catalog.
            if (statPath.matches("nfs\\.v\\d\\.op\\.\\*\\.allRevsOpPct")) continue;
            statPath = removeEscapeCharFromStatpath(statPath);
            statinfoMap.put(statPath.toLowerCase(), array[i]);
        }
    }

    /**
     * Splits the stat path on unescaped dots and removes the escape characters
     * from each element, keeping quoted elements quoted.
     */
    public static String removeEscapeCharFromStatpath(String statPath) {
        // Splits the path on unescaped dots, unescapes each part, and joins them again with dots.
        // "a.b\.c" gives parts "a" and "b.c" and returns "a.b.c"; a quoted part such as "\"x\.y\""
        // keeps its quotes and becomes "\"x.y\"".
        List<String> list = new ArrayList<String>();
        int prevLoc = 0;
        int loc = statPath.indexOf('.');
        while (loc > -1) {
            // A dot at index 0 or 1, or one preceded by a backslash, is not a split point, so such
            // a dot stays inside the current part.
            if (loc > 1 && statPath.charAt(loc - 1) != '\\') {
                String subString = statPath.substring(prevLoc, loc);
                // Backslash pairs are unescaped first, then escaped dots, commas and quotes.
                if (subString.length() > 1 && subString.charAt(0) == '\"' && subString.charAt(subString.length() - 1) == '\"') {
                    subString = subString.substring(1, subString.length() - 1);
                    subString = subString.replace("\\\\", "\\").replace("\\.", ".").replace("\\,", ",").replace("\\\"", "\"");
                    subString = '\"' + subString + '\"';
                    list.add(subString);
                } else {
                    subString = subString.replace("\\\\", "\\").replace("\\.", ".").replace("\\,", ",").replace("\\\"", "\"");
                    list.add(subString);
                }
                prevLoc = loc + 1;
            }
            loc = statPath.indexOf('.', loc + 1);
        }
        if (loc == -1 && prevLoc < statPath.length()) {
            String subString = statPath.substring(prevLoc);
            if (subString.length() > 1 && subString.charAt(0) == '\"' && subString.charAt(subString.length() - 1) == '\"') {
                subString = subString.substring(1, subString.length() - 1);
                subString = subString.replace("\\\\", "\\").replace("\\.", ".").replace("\\,", ",").replace("\\\"", "\"");
                subString = '\"' + subString + '\"';
                list.add(subString);
            } else {
                subString = subString.replace("\\\\", "\\").replace("\\.", ".").replace("\\,", ",").replace("\\\"", "\"");
                list.add(subString);
            }
        }
        return (constructStatPath(list));
    }

    /**
     * Returns the catalog keys that follow statpath, in catalog order, and start with statpath
     * plus a dot. Sets, families, compounds, element entries, wildcard paths and names already
     * requested are left out; each returned name is added to check_monitor_dups. With keys fam,
     * fam.a, fam.b, other, it returns fam.a and fam.b.
     */
    public static List<String> extendStat(String statpath) {
        List<String> expanded = new ArrayList<String>();
        List<String> matchList = new ArrayList<String>(statinfoMap.keySet());
        int i = matchList.indexOf(statpath);
        int j = i + 1;
        while (j < matchList.size()) {
            String name = matchList.get(j);
            // ERROR entries are skipped without ending the scan.
            if (statinfoMap.get(name).startsWith("ERROR:")) {
                j++;
                continue;
            }
            String type = splitOnComma(statinfoMap.get(name), false)[2];
            // The scan stops at the first key outside the prefix, because catalog order keeps a
            // family's members together.
            if (!name.startsWith(statpath + ".")) {
                break;
            }

            if (!type.equals("setElement") && !type.equals("family") && !type.equals("cmpd") &&
                    !name.contains(".*.") && !Settings.check_monitor_dups.contains(name.toLowerCase())) {
                Settings.check_monitor_dups.add(name.toLowerCase());
                expanded.add(name);
            }
            j++;
        }
        return expanded;
    }

    /**
     * Splits on commas that are not escaped with a backslash.
     */
    public static String[] splitOnComma(String s, boolean removeComma) {
        // Splits on commas not preceded by a backslash; with removeComma, escaped commas become
        // plain commas. A comma at index 0 or 1 is not a split point, so "a,b" stays one piece
        // while "ab,c" gives "ab" and "c". An empty string gives an empty array.
        List<String> list = new ArrayList<String>();
        int prevLoc = 0;
        int loc = s.indexOf(',');
        while (loc > -1) {
            if (loc > 1 && s.charAt(loc - 1) != '\\') {
                String subString = s.substring(prevLoc, loc);
                if (removeComma)
                    subString = subString.replace("\\,", ",");
                list.add(subString);
                prevLoc = loc + 1;
            }
            loc = s.indexOf(',', loc + 1);
        }
        if (loc == -1 && prevLoc < s.length()) {
            String subString = s.substring(prevLoc);
            if (removeComma)
                subString = subString.replace("\\,", ",");
            list.add(subString);
        }
        String[] splits = new String[list.size()];
        list.toArray(splits);
        return (splits);
    }

    /**
     * Orders the info requests. -all lists every collected info line except element entries and
     * paths containing Statpath; otherwise each known request is added by its stored name,
     * followed by its family's non-element members. Unknown requests are kept as they are.
     */
    private static List<String> correctRequest(List<String> requestList, ObjectResolver reqResolver) {
        List<String> correctedRequests = new ArrayList<String>();
        if (requestList.contains("-all")) {
            for (String info : infoList) {
                String fixedPath = reqResolver.resolveElementIDs(removeEscapeCharFromStatpath(splitOnComma(info, false)[0]));
                if (fixedPath.contains("Statpath") || (infoMap.get(fixedPath.toLowerCase()).getType().equals("Element"))) {
                } else {
                    correctedRequests.add(fixedPath);
                }
            }
        } else if (infoMap != null) {
            for (String stat : requestList) {
                String fixedPath = reqResolver.resolveElementIDs(stat);
                if (infoMap.containsKey(fixedPath.toLowerCase())) {
                    StatInfo fixedInfo = infoMap.get(fixedPath.toLowerCase());
                    List<String> infoMapKeys = new ArrayList<String>(infoMap.keySet());
                    if (fixedInfo != null) {
                        // The stored name is lower-cased, which is how the print loop looks it up
                        // in statinfoMap.
                        correctedRequests.add(fixedInfo.getUnModifiedName().toLowerCase());
                        // The members are placed right after the family entry, in infoMap order,
                        // so a family prints before its members.
                        if (fixedInfo.getType().contains("Family")) {
                            int j = correctedRequests.indexOf(fixedPath.toLowerCase()) + 1;
                            ListIterator<String> li = infoMapKeys.listIterator(infoMapKeys.indexOf(fixedInfo.getName().toLowerCase()));
                            while (li.hasNext()) {
                                String key = li.next();
                                StatInfo statInfo = infoMap.get(key.toLowerCase());
                                if (key.contains(fixedInfo.getUnModifiedName().toLowerCase())) {
                                    if (!key.equals(fixedInfo.getUnModifiedName().toLowerCase())) {
                                        if (!statInfo.getType().equals("Element")) {
                                            correctedRequests.add(j, key);
                                            j++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Requests unknown to infoMap are kept, so storage-group names still print
                    // from sgMap.
                    correctedRequests.add(fixedPath);
                }
            }
        } else {
            // Without infoMap the requests are passed through unchanged.
            correctedRequests = new ArrayList<String>(requestList);
        }
        return correctedRequests;
    }

    /**
     * Checks each info request that is not a catalog key. Element names are resolved, unknown
     * stats end the run, and element paths get entries in setStatInfoMap built from their set's
     * catalog lines with the element's names put in.
     */
    protected static void verifyStats(List<String> correctRequest, ObjectResolver resolver) {
        if (!correctRequest.get(0).equals("-all")) {
            String sPath = "";
            ListIterator<String> li = correctRequest.listIterator();
            while (li.hasNext()) {
                boolean flag = false;
                String s = li.next();
                sPath = removeAllElementStr(s);
                // "all-elements" is first turned into "*", so "fam.s.ALL-ELEMENTS" is looked up as
                // "fam.s.*".
                if (!statinfoMap.containsKey(sPath.toLowerCase())) {
                    try {
                        // When resolving IDs leaves the path unchanged, element names are resolved
                        // and the request in the list is replaced by the result.
                        if (resolver.resolveElementIDs(sPath).equals(sPath)) {
                            String resolvedPath = resolver.resolveElementNames(sPath.replace("id=", ""));
                            if (!sPath.equals(resolvedPath)) {
                                li.remove();
                                li.add(resolvedPath);
                                sPath = resolvedPath;
                            }
                            if (!statinfoMap.containsKey(sPath.toLowerCase())) {
                                // resolveSetElement sets errorMode, which is read straight after;
                                // in info mode NAMENOTFOUND ends the run before the set is
                                // checked.
                                String setPath = resolveSetElement(sPath);
                                // In info mode with NAMENOTFOUND, the name is reported missing
                                // before the set path is even checked.
                                if (Settings.infomode && errorMode == NAMENOTFOUND) {
                                    throw new StatsException(MessageFactory.makeErrorNameNotFound(setPath.replaceAll("\\\\","")), true, false);
                                }
                                if (DEBUG) Global.out.println("Resolved statistic path :" + setPath);
                                if (statinfoMap.get(setPath) == null) {
                                    // UNKNOWNSTAT, or VALID with no entry, reports an unknown stat.
                                    // NAMENOTFOUND reports the name held in element. In dependant
                                    // mode both throw; otherwise they print and exit with status 1.
                                    if (errorMode != NAMENOTFOUND) {
                                        if(Global.DEPENDANT){
                                         throw new StatsException(MessageFactory.makeErrorUnknownStat(s), false, false);
                                        }else{
                                            System.out.println("invalid stat: " + s);
                                            System.exit(1);
                                        }
                                    } else if (errorMode == NAMENOTFOUND) {
                                        if(Global.DEPENDANT){
                                            throw new StatsException(MessageFactory.makeErrorNameNotFound(element.toString().replaceAll("\\\\","")), true, false);
                                        }else{
                                            System.out.println("name not found: " + element.toString().replaceAll("\\\\",""));
                                            System.exit(1);
                                        }

                                    }
                                }
                                // The set's stored path, with the element's names in place of the
                                // wildcard.
                                String correctPath = correctStatPath(setPath, sPath);
                                if (DEBUG) Global.out.println("Correct statistic path :" + correctPath);

                                List<String> statInfoMapKeys = new ArrayList<String>(statinfoMap.keySet());
                                // The path becomes a regex: dots are escaped, each ".*." matches
                                // any element between dots, and commas and brackets are escaped;
                                // "fam.s.*.x" matches "fam.s.e1.x".
                                Pattern pattern = Pattern.compile(removeEscapeCharFromStatpath(correctPath.toLowerCase()).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]"));
                                // The search starts just after the set's key and takes the first
                                // match; with no match the set's own line is used.
                                ListIterator<String> it = statInfoMapKeys.listIterator(statInfoMapKeys.indexOf(setPath) + 1);
                                while (it.hasNext()) {
                                    String key = it.next();
                                    if (pattern.matcher(key).matches()) {
                                        flag = true;
                                        String[] sSplits = splitOnComma(statinfoMap.get(key), false);
                                        setStatInfoMap.put(removeEscapeCharFromStatpath(sPath.toLowerCase()), statinfoMap.get(key).replace(sSplits[0], correctPath));
                                        break;
                                    }
                                }
                                if (!flag) {
                                    String[] sSplits = splitOnComma(statinfoMap.get(setPath), false);
                                    setStatInfoMap.put(removeEscapeCharFromStatpath(sPath.toLowerCase()), statinfoMap.get(setPath).replace(sSplits[0], correctPath));
                                }
                                // Each catalog key under the set also gets an entry with the
                                // element put in its path.
                                String setSubPath = setPath + ".";
                                it = statInfoMapKeys.listIterator(statInfoMapKeys.indexOf(setPath) + 1);
                                while (it.hasNext()) {
                                    String key = it.next();
                                    if (key.startsWith(setSubPath)) {
                                        String path = correctStatPath(key, sPath);
                                        String[] sSplits = splitOnComma(statinfoMap.get(key), false);
                                        setStatInfoMap.put(removeEscapeCharFromStatpath(path.toLowerCase()), statinfoMap.get(key).replace(sSplits[0], path));
                                    }
                                }
                                if (DEBUG) Global.out.println(" Contents of setStatInfoMap :" + setStatInfoMap);
                            }
                        } else {
                            // A request whose IDs resolve to something else is reported as
                            // unknown.
                            if(Global.DEPENDANT){
                                throw new StatsException(MessageFactory.makeErrorUnknownStat(s), false, false);
                            }
                            System.out.println("invalid stat: " + s);
                            System.exit(1);
                        }
                    } catch (StatsException e) {
                        try {
                            Global.err.println(OutputFormatter.getCCMDMessage(e, Settings.datamover));
                        } catch (Exception ex) {
                            if (DEBUG) {
                                ex.printStackTrace();
                            }
                        } finally {
                            System.exit(e.getExitCode());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds infoList, the catalog lines to describe in order, and then infoMap from it. For each
     * request the whole family is collected: its parent line, then every key under the parent, and
     * for an element, its set entries from setStatInfoMap. Families that produced an error are
     * removed from both.
     */
    private static void populateStatInfo(List<String> correctRequest, ObjectResolver resolver) throws StatsException {
        String name = "";

        String unknownStat = "";
        if (!correctRequest.get(0).equals("-all")) {
            List<String> infoMapKeys = new ArrayList<String>(statinfoMap.keySet());
            infoList = new ArrayList<String>();
            String[] info;
            String setPath = null;
            ListIterator<String> li = correctRequest.listIterator();
            while (li.hasNext()) {
                String temp = name = li.next();
                name = removeAllElementStr(name.toString());
                setPath = null;
                // Requests found in the catalog use their own line; others use the element entry
                // that verifyStats added, tried lower-cased and then as given.
                if (statinfoMap.get(removeEscapeCharFromStatpath(name.toLowerCase())) != null) {
                    info = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(name.toLowerCase())), false);
                } else {
                    setPath = setStatInfoMap.get(removeEscapeCharFromStatpath(name.toLowerCase()));
                    if (null == setPath) setPath = setStatInfoMap.get(removeEscapeCharFromStatpath(name));
                    info = splitOnComma(setPath, false);
                }
                // A trailing unescaped dot is removed.
                if (dotLastIndexOf(info[0]) == info[0].length() - 1)
                    info[0] = info[0].substring(0, info[0].length() - 1);
                // The parent is the part before the last ".*."; for a catalog hit it is the part
                // before the last unescaped dot, so "fam.x" looks up "fam".
                if (info[0].contains(".*.")) {
                    info[0] = info[0].substring(0, info[0].lastIndexOf(".*."));
                } else if (info[0].lastIndexOf('.') != -1 && setPath == null) {
                    info[0] = info[0].substring(0, dotLastIndexOf(info[0]));
                }
                // An unknown parent is tried as a set element; if that also fails, the request is
                // reported as unknown and the run ends.
                String statInfo = statinfoMap.get(removeEscapeCharFromStatpath(info[0].toLowerCase()));
                if (statInfo == null) {
                    String setPathAsStatPath = resolveSetElement(removeEscapeCharFromStatpath(info[0]));
                    if (statinfoMap.get(setPathAsStatPath) != null) {
                        statInfo = statinfoMap.get(setPathAsStatPath).replace(splitOnComma(statinfoMap.get(setPathAsStatPath), false)[0], correctStatPathElement(info[0]));
                    } else {
                        try {
                            if(Global.DEPENDANT){
                                throw new StatsException(MessageFactory.makeErrorUnknownStat(temp), false, false);
                            }
                            System.out.println("invalid stat: " + temp);
                            System.exit(1);

                        } catch (StatsException e) {
                            try {
                                Global.err.println(OutputFormatter.getCCMDMessage(e, Settings.datamover));
                            } catch (Exception ex) {
                                if (DEBUG) {
                                    ex.printStackTrace();
                                }
                            } finally {
                                System.exit(e.getExitCode());
                            }
                        }
                    }
                }
                // The parent line goes first so its StatInfo exists before its members are built.
                infoList.add(statInfo);
                info = splitOnComma(statInfo, false);
                if (setPath != null) infoList.add(setPath);
                info[0] = removeEscapeCharFromStatpath(info[0]);
                String focus = info[0].toLowerCase() + '.';
                if (DEBUG) Global.out.println("family statistic path :" + focus);
                // The scan starts just after the parent's key and adds each line under "parent."
                // once.
                ListIterator<String> it = infoMapKeys.listIterator(infoMapKeys.indexOf(info[0].toLowerCase()) + 1);
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith(focus)) {
                        statInfo = statinfoMap.get(key);
                        if (!infoList.contains(statInfo)) {
                            infoList.add(statInfo);
                        }
                    }
                }
                // Element entries from setStatInfoMap under the set path follow the catalog lines.
                if (setPath != null) {
                    info = splitOnComma(setPath, false);
                    List<String> setStatInfoMapKeys = new ArrayList<String>(setStatInfoMap.keySet());
                    it = setStatInfoMapKeys.listIterator(setStatInfoMapKeys.indexOf(removeEscapeCharFromStatpath(info[0].toLowerCase())) + 1);
                    while (it.hasNext()) {
                        String key = it.next();
                        if (key.startsWith(removeEscapeCharFromStatpath(info[0].toLowerCase()) + '.')) {
                            infoList.add(setStatInfoMap.get(key));
                        }
                    }
                }
            }
        } else {
            infoList = new ArrayList<String>(statinfoMap.values());
        }

        // infoMap keeps infoList order, which the print order and the StatInfo member scans rely
        // on.
        infoMap = new LinkedHashMap<String, StatInfo>();
        List<String> removePaths = new ArrayList<String>();
        int I = 0;
        for (String s : infoList) {
            try {
                if (!s.startsWith("ERROR:")) {
                    String[] info = splitOnComma(s, false);
                    // Element entries have their IDs resolved before the StatInfo is built.
                    if (info[2].equals("setElement")) {
                        info[0] = resolver.resolveElementIDs(info[0]);
                    }
                    StatInfo statInfo = new StatInfo(info, I, resolver);
                    infoMap.put(removeEscapeCharFromStatpath(statInfo.getUnModifiedName().toLowerCase()), statInfo);
                } else {
                    // An error line adds its family prefix with a trailing dot to removePaths; a
                    // quoted "fam.x" gives "fam.".
                    unknownStat = s.split("'")[1];
                    unknownStat = unknownStat.substring(0, indexOfDot(unknownStat) + 1);
                    if (!removePaths.contains(unknownStat))
                        removePaths.add(unknownStat);
                    // For specific requests, the error names the first request that starts with
                    // the failed path, trying shorter prefixes at each unescaped dot: "a.b.c",
                    // then "a.b", then "a". With no match the name is empty.
                    if (!correctRequest.get(0).equals("-all")) {
                        unknownStat = s.split("'")[1];
                        unknownStat = unknownStat + '.';
                        String unknown = "";
                        while (unknown.equals("") && dotLastIndexOf(unknownStat) != -1) {
                            unknownStat = unknownStat.substring(0, dotLastIndexOf(unknownStat));
                            for (String st : correctRequest) {
                                if (st.startsWith(unknownStat)) {
                                    unknown = st;
                                    break;
                                }
                            }
                        }

                        if(Global.DEPENDANT){
                            throw new StatsException(MessageFactory.makeErrorUnknownStat(unknown), false, false);
                        }else{
                            System.out.println(unknown);
                            System.exit(1);
                        }

                    }
                }
            } catch (StatsException e) {
                try {
                    Global.err.println(OutputFormatter.getCCMDMessage(e, Settings.datamover));
                } catch (Exception ex) {
                    if (DEBUG) {
                        ex.printStackTrace();
                    }
                } finally {
                    System.exit(e.getExitCode());
                }
            }
            I++;
        }
        String statPath;
        boolean flag;
        Iterator<String> it = infoMap.keySet().iterator();
        // Removes every entry at or under a failed family, matching either the prefix "fam." or
        // exactly "fam".
        while (it.hasNext()) {
            statPath = it.next();
            flag = false;
            for (String s : removePaths) {
                if (statPath.startsWith(s) || statPath.equals(s.substring(0, s.length() - 1))) {
                    flag = true;
                    break;
                }
            }
            if (flag)
                it.remove();
        }
        // infoList is pruned the same way and also loses its ERROR lines.
        it = infoList.iterator();
        while (it.hasNext()) {
            statPath = it.next();
            flag = false;
            if (statPath.startsWith("ERROR:")) {
                it.remove();
            } else {
                String path = splitOnComma(statPath, false)[0];
                for (String s : removePaths) {
                    if (path.startsWith(s) || path.equals(s.substring(0, s.length() - 1))) {
                        flag = true;
                        break;
                    }
                }
                if (flag)
                    it.remove();
            }
        }
    }

    /** The purpose of this class is to provide information about statistics from given stats file. */

	protected static class StatInfo {

		/**
		 * Shared by every StatInfo and set by each compound. A counter, fact or computed stat
		 * built later whose path contains it takes it as parent, so build order matters, and the
		 * value carries over from one compound to the stats after it.
		 */
		static String currentParent="";

		String statpath;
		String type;
		String description;
		String operation="";
		String[] line;
		String parent="";

		List<String> member_stats;
		List<String> member_elements;

		/**
		 * Reads the info line by position: 0 is the path, 2 the type, 4 the description, and for
		 * computed stats 6 is the operation and 7 onward the operands. Sets and compounds scan
		 * infoList after index seq for their members, so infoList must be in catalog order.
		 */
		@SuppressWarnings("unchecked")
		public StatInfo(String[] line , int seq, ObjectResolver resolver) {
			member_stats = new ArrayList<String>();
			member_elements = new ArrayList<String>();
			this.line = line;
			statpath = resolver.resolveElementIDs(line[0]);
			type = line[2];
			description = line[4];

			if(type.equals("computed")){
				operation = line[6];
				String member;
				// An operand without a dot names a sibling, so for "fam.ratio" the operand "reads"
				// becomes "fam.reads".
				for(int i=7; i< line.length;i++){
					if(line[i].contains("."))
						member = line[i];
					else
						member = statpath.substring(0,server_stats.dotLastIndexOf(statpath)+1) + line[i];
					member_stats.add(member);
				}
			}else if(type.equals("cmpd")){
				// Remember the compound so that the statistics following it can take it as their parent
				currentParent=statpath;
				// Compound members are the lines right after it whose path contains the compound's
				// path; the first line that does not ends the list.
				ListIterator it = infoList.listIterator(seq+1);
				while(it.hasNext()){
					String[] nextStatinfo=server_stats.splitOnComma((String)it.next(),false);
					String member = nextStatinfo[0];
					if(member.contains(statpath)){
						member_stats.add(member.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
					}else break;
				}
			} else if(type.matches("e?set")) {
				// Builds a regex for one level below the set: dots are escaped, ".*." matches any
				// element, and at least one more part is required, so "s" gives the pattern for
				// "s." followed by anything.
				String expr = statpath.replaceAll("\\\\.", "\\\\\\.");
				expr = expr.replaceAll("\\.", "\\\\.");
				//replace wildcard in statistic path with general regular expression
				expr = expr.replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.");
				expr = expr.replaceAll("\\,", "\\\\,");
				expr = expr.replaceAll("\\[","\\\\[");
				expr = expr.replaceAll("\\]","\\\\]");
				expr = expr.concat("\\..+?");
				Pattern min_level_pattern = Pattern.compile(expr);
				// size is the number of parts in the set's own path; lines with more than size+2
				// parts are skipped as too deep.
				List oneLevelEleList=server_stats.splitStatpathOnDot(statpath);
				// number of elements of the set's own statpath
				int size=oneLevelEleList.size();
				if(statpath.contains(".*.")) parent=statpath.substring(0,statpath.lastIndexOf(".*."));
				ListIterator it = infoList.listIterator(seq+1);
				while(it.hasNext()){
					String next=(String)it.next();
					String[] nextStatinfo=server_stats.splitOnComma(next,false);
					String members = nextStatinfo[0];
					//Find the statistics using the regular expression
					List childEleList=server_stats.splitStatpathOnDot(members);
					String[] childEle = new String[childEleList.size()];
					childEleList.toArray(childEle);
					Matcher matcher = min_level_pattern.matcher(members);
					if(matcher.matches()){
						//Get the full statpath of it's child
						String child=members;
						// For set "s" (size 1): "s.*.x" has three parts and is added as a member
						// stat, "s.e1" has two and is added as a member element, and "s.*.x.*.y"
						// has five and is skipped.
						if(childEle.length>size+2) {
							continue;
						}

						// Here we will replace the element ID with long index name
						child=resolver.resolveElementIDs(child);
						// A second-last part of "*" marks a member stat, shown with
						// ".ALL-ELEMENTS."; anything else is an element.
						if(childEle.length>=3 && childEle[childEle.length-2].equals("*"))
							member_stats.add(child.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
						else 
							member_elements.add(child);
					}else break;// the set's members end at the first statistic that does not match
				}
			} else if(type.equals("setElement")){
				// The set is the path before the last unescaped dot, and the remaining element is
				// the index. Members are copied only if the set's StatInfo is already in infoMap,
				// under its key: lower case, escapes removed.
				parent=statpath.substring(0,server_stats.dotLastIndexOf(statpath));
				// For "s.e1" the parent is "s" and the index is "e1"; the set's member stats
				// "s.ALL-ELEMENTS.x" become "s.e1.x".
				String arrayIndex = statpath.replace(parent.concat("."),"");
				String parentKey = server_stats.removeEscapeCharFromStatpath(parent.toLowerCase());
				if(server_stats.infoMap.get(parentKey)!=null)
					member_stats.addAll(Arrays.asList(server_stats.splitOnComma(server_stats.infoMap.get(parentKey).getMemberStats().replace("ALL-ELEMENTS", arrayIndex),false)));
			}

			// Plain stats under a wildcard take the part before the last ".*." as parent;
			// otherwise the most recent compound is used when the path contains it.
			if (type.equals("computed")||type.equals("cntr")||type.equals("fact")){
				if(statpath.contains(".*.")) parent=statpath.substring(0,statpath.lastIndexOf(".*."));
				else if(statpath.contains(currentParent)) parent=currentParent;
			}

		} // end of constructor

		public String getName(){
			// The display name shows wildcards as ".ALL-ELEMENTS." and has escapes removed.
			return server_stats.removeEscapeCharFromStatpath(statpath.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
		}
		
		public String getUnModifiedName(){
			return statpath;
		}

		public String getDescription() {
			// Drops the first and last characters of the stored description.
			return description.substring(1,description.length()-1);
		}

		public String getType() {
			if(type.equals("fact")) return "Fact";
			else if(type.equals("cmpd")) return "Compound";
			else if(type.equals("cntr")) return "Counter";
			else if(type.equals("computed")){
				// Exact operation words give the fact labels. The counter labels match by
				// containment, so both c_add and tc_add read as Computed Counter - Addition. An
				// unknown operation gives an empty string.
				if(operation.equals("add")) return "Computed Fact - Addition";
				else if(operation.equals("sub")) return "Computed Fact - Subtraction";
				else if(operation.equals("mult")) return "Computed Fact - Multiplication";
				else if(operation.equals("div")) return "Computed Fact - Division";
				else if(operation.equals("avg")) return "Computed Fact - Average";
				else if(operation.equals("pct")) return "Computed Fact - Percent";
				else if(operation.equals("sum")) return "Computed Fact - Summation";
				else if(operation.equals("pdct")) return "Computed Fact - Product";
				else if(operation.contains("c_add")) return "Computed Counter - Addition";
				else if(operation.contains("c_sub")) return "Computed Counter - Subtraction";
				else if(operation.contains("c_mult")) return "Computed Counter - Multiplication";
				else if(operation.contains("c_div")) return "Computed Counter - Division";
				else if(operation.contains("c_avg")) return "Computed Counter - Average";
				else if(operation.contains("c_pct")) return "Computed Counter - Percent";
				else if(operation.contains("c_sum")) return "Computed Counter - Summation";
				else if(operation.contains("c_pdct")) return "Computed Counter - Product";
				return "";
			}
			else if(type.equals("family")) return "Family";
			else if(type.equals("set")) return "Set";
			else if(type.equals("eset")) return "Correlated Set";
			else if(type.equals("setElement")) return "Element";
			// Any other type gives four spaces, matching the list mode padding for unknown types.
			return "    ";
		}

		public String getMemberStats() {
			// Members are joined with commas and unescaped; the setElement constructor splits this
			// text again on commas.
			StringBuffer member_stats_buffer = new StringBuffer();
			Iterator it = member_stats.iterator();
			while (it.hasNext()){
				member_stats_buffer.append(server_stats.removeEscapeCharFromStatpath((String)it.next()));
				if(it.hasNext()) member_stats_buffer.append(",");
			}
			// Wildcards are shown as ".ALL-ELEMENTS.".
			return member_stats_buffer.toString().replaceAll("\\.\\*\\.", ".ALL-ELEMENTS.");
		}
		
		public String getMemberElements(){
			StringBuffer member_elements_buffer = new StringBuffer();
			Iterator it = member_elements.iterator();	
			while (it.hasNext()){
				member_elements_buffer.append(server_stats.removeEscapeCharFromStatpath((String)it.next()));
				if(it.hasNext()) member_elements_buffer.append(",");
			}
			return member_elements_buffer.toString();
		}
		
		public String getParent() {
			// The parent is shown in the same form as the names.
			return server_stats.removeEscapeCharFromStatpath(parent.replaceAll("\\.\\*\\.", ".ALL-ELEMENTS."));
		} 
	}

	public static int dotLastIndexOf(String str){
		// Returns the last dot not preceded by a backslash, or -1: "a.b\.c" gives 1, and "a\.b"
		// gives -1.
		int index = str.lastIndexOf('.');
		while(index>-1 && (index<=-1 || !(str.charAt(index-1)!='\\'))) index=str.lastIndexOf('.',index-1);
		return(index);
	}

	public static int indexOfDot(String str){
		// First unescaped dot from the start: "a\.b.c" gives 4.
		return(indexOfDot(str,0)); 
	}

	public static int indexOfDot(String str,int fromIndex){
		// Same search starting at fromIndex, stepping over escaped dots.
		int index = str.indexOf('.',fromIndex);
		while(index>-1 && (index<=-1 || !(str.charAt(index-1)!='\\'))) index=str.indexOf('.',index+1);
		return(index);
	}

	/**
	 * This method finds the statistic from statistic list.
	 * If infomode is on the matching statistic key is returned, otherwise 
	 * the statistic path as found
	 * @param statistic Statpath for which information is required
	 * @return	Statistic path  against which information is required
	 */
	private static String resolveSetElement(String statistic){
		// Uses the infomode-dependent result rather than forcing the set key.
		return resolveSetElement(statistic,false);
	}

	/**
	 * This method finds the statistic from statistic list.
	 * If infomode is on the matching statistic key is returned, otherwise 
	 * the statistic path as found
	 * @param statistic Statpath for which information is required
	 * @param getParent if true the matching statistic key is returned regardless of infomode
	 * @return	Statistic path  against which information is required
	 */
	private static String resolveSetElement(String statistic,boolean getParent){
		// errorMode is reset on every call, so callers must read it before the next call.
		errorMode = VALID;
		boolean set_flag = false;
		String parent;

		// Parts are first put into their stored case.
		statistic=correctStatPathElement(statistic);

		// A full catalog hit is returned as is: lower-cased in info mode, otherwise unchanged.
		if(statinfoMap.get(statistic.toLowerCase())!=null)
			return(Settings.infomode?statistic.toLowerCase():statistic);
		// The first part must be a catalog key, or the result is UNKNOWNSTAT with the path
		// unchanged.
		List one_level_eleList =  splitStatpathOnDot(statistic);
		parent = ((String)one_level_eleList.remove(0)).toLowerCase();
		String item = statinfoMap.get(parent);
		String finding_stat = parent;

		// UNKNOWNSTAT returns the input path unchanged.
		if(item ==null){
			errorMode = UNKNOWNSTAT;
			return (statistic);
		}

		for(Iterator it = one_level_eleList.iterator();it.hasNext();){

			String child = "";

			// Before a set is reached, each part must extend a known catalog path, or the result
			// is UNKNOWNSTAT.
			if(!set_flag){
				child = ((String)it.next()).toLowerCase();
				item = statinfoMap.get(removeEscapeCharFromStatpath(parent+"."+child));
				if(item ==null){
					errorMode = UNKNOWNSTAT;
					return (statistic);
				}
				parent += "."+child;
				finding_stat += "."+child;
			}else{
				// After a set, the following parts form the element name until one matches a
				// member "<set>.*.<part>". Unmatched parts join the name with escaped dots, so an
				// element name may contain dots. This branch consumes several iterator items at
				// once.
				String tempfinding = finding_stat;
				String rest = "";
				if(it.hasNext()) rest = (String)it.next();
				// For "fam.s.e1.x", with "fam.s" a set and "fam.s.*.x" known, the element is "e1",
				// parent becomes "fam.s.*.x" and finding_stat "fam.s.e1.x".
				while(it.hasNext()){
					child = (String)it.next();
					item = statinfoMap.get(parent +".*."+child.toLowerCase());
					if(item!=null){
						parent += ".*."+child.toLowerCase();
						finding_stat += "."+rest+"."+child.toLowerCase();
						set_flag = false;
						break;
					}else{
						rest += "\\." + child;
					}
				}

				// In info mode, an element path missing from the catalog gives NAMENOTFOUND and
				// returns the element name, with one trailing wildcard suffix removed.
				if(rest.compareTo("")!=0)
					tempfinding+= "."+ rest;
				if(rest.compareTo("*")!=0)
					if(Settings.infomode && (statinfoMap.get(tempfinding.toLowerCase())==null)){
						errorMode = NAMENOTFOUND;
						return(removeExtraEnding(rest));
				}
				// When no member part followed the element, the set path is returned in info mode;
				// otherwise the path with its element, ending with an escaped dot if the input
				// ended with an unescaped one.
				if(set_flag){
					if(statistic.endsWith(".") && !statistic.endsWith("\\.")) rest += "\\.";
					return(Settings.infomode?removeExtraEnding(parent):finding_stat+"."+rest);
				}
			}
			// The type of the last matched line decides whether the next part is an element.
			set_flag = splitOnComma(item,false)[2].matches("e?set");
		}
		// getParent returns the catalog key with wildcards, such as "fam.s.*.x"; otherwise info
		// mode returns the same key and other modes the element path "fam.s.e1.x".
		if(getParent) return(removeExtraEnding(parent));
		return (Settings.infomode?removeExtraEnding(parent):finding_stat);
	}

	/**
	 * This method can give the elemental list of statistic path.
	 * @param st statistic path for which the elemental list is required
	 * 
	 * @return List of elements of statistic path
	 * 
	 */
	
	public static List<String> splitStatpathOnDot(String st){
		// Splits on dots not preceded by a backslash: "a.b\.c" gives ["a", "b\.c"]. A dot at index
		// 0 is not a split point, and a trailing dot adds no empty last part, so "a.b." gives
		// ["a", "b"].
		List<String> elementList = new ArrayList<String>();
		int ind = st.indexOf('.');
		int lastIndex = 0;
		while((ind>-1)){
			if(ind>0){
				if(!(st.charAt(ind-1)=='\\')){
					elementList.add(st.substring(lastIndex,ind));
					lastIndex = ind+1;
				}
			}
			ind= st.indexOf('.',ind+1);
		}
		if((ind==-1) && (lastIndex<st.length()))
			elementList.add(st.substring(lastIndex));
		return elementList;
	}

	
	/**
	 * This method can construct the statistic path from given elements with dot
	 * @param elementList	list of elements in a statistic path
	 * 
	 * @return Constructed a statistic path from given elements
	 */ 
	public static String constructStatPath(List<String> elementList){
		// Joins the parts with dots; an empty list gives "".
		boolean isFirst = true;
		String statPath = "";
		for(Iterator<String> it=elementList.iterator(); it.hasNext();){
			String ele = it.next();
			if(isFirst){
				statPath = ele;
				isFirst = false;
			}else
				statPath = statPath + "."+ ele;
		}
		return statPath;
	}
		
	
	/**
	 * This method can correct the element of stat path according to the element specified
	 * by the other stat path.
	 * @param statpath1 reference of this statpath
	 * @param statpath2 the element need to be corrected is taken from this statpath
	 * 
	 * @return Statistics path corrected according to the respective  element
	 */
	public static String correctStatPath(String statpath1, String statpath2){
		// Walks the stored path of statpath1, which must be a catalog key, alongside the corrected
		// parts of statpath2. Equal parts are kept; a differing part takes statpath2's part, in
		// its stored case when the prefix plus that part is a catalog key; extra parts of the
		// longer path are appended. Stored "fam.s.*.x" with "fam.s.e1.x" gives "fam.s.e1.x".
		String ec_sp = "";
		List<String> correct_sp = new ArrayList<String>();
		
		List<String> eleList1= splitStatpathOnDot(splitOnComma(statinfoMap.get(statpath1),false)[0]);
		if(DEBUG) Global.out.println("eleList1 :"+ eleList1);
		List<String> eleList2 = splitStatpathOnDot(correctStatPathElement(statpath2));
		if(DEBUG) Global.out.println("eleList2 :"+ eleList2);
		
		ListIterator it1 = eleList1.listIterator();
		ListIterator it2 = eleList2.listIterator();
		while(it1.hasNext() || it2.hasNext()){	
			String ele1=null;
			String ele2 = null;

			if(it1.hasNext())
				ele1 = (String)it1.next();
			if(it2.hasNext())
				ele2 = (String)it2.next();
	
			if(ele1 ==null)			
				correct_sp.add(ele2);
			else if(ele2==null)
				correct_sp.add(ele1);
			else if(!ele1.equals(ele2)){
				String descending_compound_stat = constructStatPath(correct_sp);
				descending_compound_stat =  descending_compound_stat+"."+ele2;
				String descending_compound_stat_info=statinfoMap.get(removeEscapeCharFromStatpath(descending_compound_stat.toLowerCase()));
				if(descending_compound_stat_info!=null){
					String[] descending_compound_stat_list1=splitOnComma(descending_compound_stat_info,false);
					correct_sp.add(descending_compound_stat_list1[0].substring(server_stats.dotLastIndexOf(descending_compound_stat_list1[0])+1));
				}else correct_sp.add(ele2);
			}
			else
				correct_sp.add(ele1);
		}
		
		ec_sp = constructStatPath(correct_sp);
		if(DEBUG) Global.out.println("The output of correctStatPath function :" + ec_sp);
		
		return ec_sp;
	}

	/**
	 * This method can correct the element of stat path according to the statistic list
	 * @param statPath	statistic path with user provdied elements in it
	 * 
	 * @return Statistics path corrected according to actual stat path elements
	 */
	private static String correctStatPathElement(String statPath){
		// Rewrites each part of a user path into its stored case by walking the catalog. Stored
		// "Fam" and "Fam.Cnt" turn "FAM.CNT" into "Fam.Cnt". A first part that is not a key
		// returns the input unchanged; a part that cannot be matched at the end returns the input
		// with the corrected prefix put in.
		String ccStatPath="";
		String des_correct_path = "";
		boolean isFirst =true;
		boolean isMatchFound = false;
		String lastMemberStat="";
		String memberStat="";
		String lastChild="";
		
		String des_path = statPath;
		List<String> child =  new ArrayList<String>();
		// Parts are compared lower-cased, the way catalog keys are stored.
		List<String> childStatpaths =  splitStatpathOnDot(statPath.toLowerCase());
		List infoKeys = new ArrayList(statinfoMap.keySet());
		
		for(Iterator it=childStatpaths.iterator(); it.hasNext();){
			String mChildStat=(String)it.next();
			if(isFirst){
				if(statinfoMap.containsKey(removeEscapeCharFromStatpath(mChildStat))){
					child.add(splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(mChildStat)),false)[0]);
					des_correct_path = mChildStat;
					lastChild = des_correct_path;
					isFirst = false;
					continue;
				}
				return statPath;
			}
			des_correct_path = des_correct_path + "."+ mChildStat;
			// A "*" is kept only right after a set or correlated set; after any other known path
			// the input is returned unchanged.
			if(mChildStat.equals("*")){
				String setPath;
				if(!memberStat.equals("")){
					setPath = memberStat.toLowerCase();
					memberStat = "";
				}else
					setPath = des_correct_path.substring(0,des_correct_path.length()-2);
				if(statinfoMap.containsKey(removeEscapeCharFromStatpath(setPath))){
					String desPathData[] = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(setPath)),false);
					if(desPathData[2].matches("e?set")){
						child.add("*");
						des_path =desPathData[0]+".*";
						lastChild="*";
						continue;
					}else return statPath;
				}
				continue;
			}
			// A known prefix gives the stored last part of that key.
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(des_correct_path))){
				des_path = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(des_correct_path)),false)[0];
				List memberStatpathData=splitStatpathOnDot(des_path);
				child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
				lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
				lastMemberStat = "";
				continue;
			}
			// The current path with the last matched part turned into "*", used to match a member
			// under a set element.
			String temp_path = des_correct_path.replace("."+removeEscapeCharFromStatpath(lastChild.toLowerCase())+".", ".*.");
			// The part is tried under the last stored path before the wildcard form below.
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(des_path.toLowerCase()+"."+mChildStat))){
				des_path = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(des_path.toLowerCase()+"."+mChildStat)),false)[0];
				List memberStatpathData=splitStatpathOnDot(des_path);
				child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
				lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
				lastMemberStat = "";
				continue;
			}
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(temp_path))){
				memberStat = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(temp_path)),false)[0];
				List memberStatpathData=splitStatpathOnDot(memberStat);
				child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
				lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
				lastMemberStat = "";
				continue;
			}
			// A part that holds "*" mixed with other text cannot be matched, so the input is
			// returned.
			if(mChildStat.length()>1 &&mChildStat.contains("*")) return statPath;
			// Check whether it is for set
			String expr = removeEscapeCharFromStatpath(des_correct_path).replaceAll("\\\\.", "\\\\\\.");
			expr = expr.replaceAll("\\.", "\\\\.");
			expr = expr.replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.");
			expr = expr.replaceAll("\\,", "\\\\,");
			expr = expr.replaceAll("\\[","\\\\[");
			expr = expr.replaceAll("\\]","\\\\]");
			Pattern min_level_pattern = Pattern.compile(expr);
			if(DEBUG){
				Global.out.println("regular expression for statistic path :" + removeEscapeCharFromStatpath(des_correct_path).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[","\\\\[").replaceAll("\\]","\\\\]"));
			}
			// Statistics list from which it has to start to check
			ListIterator it1 = infoKeys.listIterator(infoKeys.indexOf(des_path.toLowerCase())+1);
			Matcher match;
			while(it1.hasNext()){
				String next = (String)it1.next();
				match = min_level_pattern.matcher(next);
				if(match.matches()){
					isMatchFound = true;
					List memberStatpathData=splitStatpathOnDot(splitOnComma(statinfoMap.get(next),false)[0]);
					child.add((String)memberStatpathData.get(memberStatpathData.size()-1));
					lastChild=(String)memberStatpathData.get(memberStatpathData.size()-1);
					lastMemberStat = "";
					break;
				}
			}
			// No match for the last part ends the walk: the corrected parts so far replace their
			// lower-case form in the input, and the result is returned.
			if(!isMatchFound && !it.hasNext()){
				if(!child.isEmpty()){
					ccStatPath = constructStatPath(child);
					statPath =statPath.replace(removeEscapeCharFromStatpath(ccStatPath.toLowerCase()),ccStatPath );
				}
				return statPath;
			}
			isMatchFound = false;
		}
	
		
		if(!lastMemberStat.equals("")){
			String descending_path = des_path + "."+lastMemberStat;
			if(statinfoMap.containsKey(removeEscapeCharFromStatpath(descending_path.toLowerCase()))){
				List itemData=splitStatpathOnDot(splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(descending_path)),false)[0]);
				child.add((String)itemData.get(itemData.size()-1));
			}else child.add(lastMemberStat);
		}

		// Every part was matched, so the stored-case parts are joined into the result.
		ccStatPath = constructStatPath(child);
		if(DEBUG) Global.out.println("The output of  correctStatPathElement function :" + ccStatPath);
		return ccStatPath;
	}} // end of class server_stats

// EOF server_stats.java
