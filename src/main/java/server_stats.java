import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class server_stats {
	// ***********************************************************
	// Constants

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
	private static final String TDVOL_COUNTER = "diskVolumes-std";
	private static final String TFSVOL_COUNTER = "metaVolumes-std";
	private static final String TCIFS_COUNTER = "cifsOps-std";
	private static final String TNFS_COUNTER = "nfsOps-std";

	// Table fields
	private static final String[] STR_TNET_FIELDS = {"device", "pktsIn",
		"errorsInput", "bytesIn", "pktsOut", "errorsOutput", "bytesOut"};

	private static final String[] STR_TDVOL_FIELDS = {"diskVolume",
		"currentQueueDepth", "reads", "readBytes", "readSizeAvg", "writes",
		"writeBytes", "writeSizeAvg", "util"};

	private static final String[] STR_TFSVOL_FIELDS = {"fsName",
		"metaVolume", "readRequests", "readBytes", "readSizeAvg",
		"reads", "readPct", "writeRequests", "writeBytes",
		"writeSizeAvg", "writes", "writesPct"};

	private static final String[] STR_TCIFS_FIELDS = {"op", "calls",
		"minTime", "maxTime", "avgCall"};

	private static final String[] STR_TNFS_FIELDS = {"op", "calls",
  		"failures", "avgTime", "opPct"};

	public static final String ETRACE_FIELD_LABEL   = ".top_field:";
	public static final String ETRACE_LISTLEN_LABEL = ".top_listLen:";
	public static final String ETRACE_ORDER_LABEL   = ".top_sortOrder:";

	private static String[] str_undefined_fields = null;

	// Implementation
	private static final boolean LOWERCASE = true;

	// For -info option
	private static List<String> infoList;
	private static Map<String, StatInfo> infoMap;
	private static Map<String, String> statinfoMap = new LinkedHashMap<String, String>();
	private static Map<String, String> setStatInfoMap = new LinkedHashMap<String, String>();

	private static final String DM_ACTIVE_STATUS = "online"; 
	
	//To check whether syntax error is there
	
	private static boolean isSyntaxError = true;
	
	//To check whether statmoner service is running or not
	private static boolean isStatmonSerRun = true;

	//To check whether port number is given in the command line or not
	private static boolean isPortInCmd = false;
	
	private static boolean isSetPortNumber = false;
	
	private static BDBHandler db;
	public static int mergeTableCount = 0;
    
	//To check the format type to be csv or not.	
	public static int formatType =0;
	
	public static StringBuffer element = new StringBuffer();

	// Error state and its possible values.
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
		// If two names become equal after lowercasing, the later index wins.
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

		// The returned map cannot be modified, and put on it throws.
		return Collections.unmodifiableMap(map);
	}

	protected static class Settings{

		private static final String BINPATH = "/bin";

		// The titles show once for the session, even if there multiple iterations.
		static final int SHOW_TITLES_NEVER = 0;
		static final int SHOW_TITLES_ONCE = 1;

		// The titles is shown every time the common data heading is shown.
		static final int SHOW_TITLES_REPEATING = 2;

		static String datamover;
		static String dmhostname;
		/**
		 * This port is used when -port is not given.
		 */
		static int portNumber=7777;
		static long interval;
		static boolean usingDefaultInterval = false;
	//For format option
		static int formatType = 0;			//formatType = 0 for text format and formatType=1 for csv format		
		/**
		 * Holds the monitor names already seen, so repeats can be detected.
		 */
		static  List<String> check_monitor_dups =
			new ArrayList<String>();				
		static int dataFormat = 0;
		static boolean showSummary = true;
		static boolean showMonitor = true;

		// Can be NEVER, FIRST, or an integer greater then 0.
		static int showTitlesMode = -1;

		// Used when it is an integer greather then 0.
		static int printTitleFreq  = 0;

		static boolean directMode  = false;
		static boolean traceMode   = false;
		static boolean statsmode   = false;
		static boolean infomode    = false;
		static boolean listmode    = false;
		static boolean servicemode = false;
		static boolean actionmode = false;
		static boolean serviceStartMode    = false;
		static boolean serviceStopMode     = false;
		static boolean serviceDeleteMode   = false;
		static boolean serviceStatusMode   = false;
		static boolean tableMode   = false;
		static boolean etrace      = false;
		static boolean fileMode = false;
		static boolean overwriteFileMode = false;

		// Resolve IP addresses into names? Default is yes;
		static boolean noresolve = false;

		static boolean setElementMode = false;				
		// Is there more than on statistics or group of statistics.
		static boolean multipleStats = false;
		static StringBuffer statArgs = new StringBuffer();
		static List<String> actionArg = null;

		// Options for timing monitoring and other QA stuff.
		static boolean timingTrace = false;
		static boolean memTrace    = false;

		/**
		 * -1 means no -count was given.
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
		static String portNumberInEof;
		// Output file name if -file mode is set.
		static String filepath;

		/**
		 * The default of -1 also counts as showing titles; only SHOW_TITLES_NEVER hides them.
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

		if (Global.DEPENDANT) {

			// ===================================================================
			// Get all of the NAS_DB and the other variables from the environment.

			try {

				Runtime rt = Runtime.getRuntime();
				Process p = rt.exec("env");

				BufferedReader in = new BufferedReader(
						new InputStreamReader(p.getInputStream()));

				String inputLine = "";

				while((inputLine = in.readLine()) != null){
					// The line is split at the first '='. Lines without '=', starting with '=', or
					// with nothing after it are skipped. A value may itself contain '='.
					int indexEq = inputLine.indexOf('=');
					if(indexEq > 0 && indexEq < inputLine.length() - 1){
						String key = inputLine.substring(0, indexEq);
						String value = inputLine.substring(indexEq + 1);	// The rest of the string including white space.

						// A repeated variable name keeps the last value read.
						Settings.nasVars.put(key, value);
					}
				}

				Settings.NAS_DB = Settings.nasVars.get("NAS_DB");

				// VIS changes only for the exact values "eng" or "support". Anything else leaves
				// the default "product".
				if(Settings.nasVars.get("VIS") != null){
					if(Settings.nasVars.get("VIS").equals("eng")){
						Settings.VIS = "eng";
					}else if(Settings.nasVars.get("VIS").equals("support")){
						Settings.VIS = "support";
					}
				}

			}catch(IOException ioe){

				if(DEBUG)Global.err.println("Error initializing. Couldn't read system information.");
				
				// This marks the failure as not being a syntax error before the exception is
				// raised.
				isSyntaxError = false;

				throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("env"), false, false);
			}


			// NAS_DB is required in DEPENDANT mode because the nas_server command path is built
			// from it.
			if(null == Settings.NAS_DB){
				if(DEBUG)Global.err.println("NAS_DB not defined");
				throw new StatsException(MessageFactory.makeErrorNasDbNotDefined(), false, false);
			}
			
		}else{

			// Outside DEPENDANT mode no environment is read, and the mover name is later used as
			// given.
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

		Map<String, DatamoverInfo> dmHashMap = new HashMap<String, DatamoverInfo>();
		String dm = null;
		
		// With DEBUG on, "localhost" skips the lookup and all checks, and is returned unchanged.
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
				Process p = rt.exec(command);
	
				BufferedReader dmReader = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
	
				String inLine = "";
	
				while(null != (inLine = dmReader.readLine())){
	
					// Check for blank splits because many of the other fields will be blank.
					String inList[] = inLine.split(" ");
					int tmpSlot;
	
					// split(" ") keeps empty fields, so blank columns still hold their position.
					// An empty slot is stored as -1.
					if(inList[1].length() > 0){
						tmpSlot = Integer.parseInt(inList[1]);
					}else{
						tmpSlot = -1;
					}
	
					if(inList.length == 5){
						// If a name appears on more than one line, the later line replaces the
						// earlier one.
						dmHashMap.put(inList[0], new DatamoverInfo(inList[0], tmpSlot, inList[2], inList[3], inList[4]));
					}else{
						// With six fields, the last two are joined without a space. For example,
						// "down" and "paused" become statusActual "downpaused".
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
			String tmp = dmInfo.version;
			tmp = tmp.trim();
			try{
				// The first character of the version is dropped before it is split. An empty
				// version makes this throw, and the error then depends on whether the mover
				// reports itself online.
				tmp = tmp.substring(1);
			}catch(StringIndexOutOfBoundsException e){
	
				// Only a status beginning with "online" is treated as a running mover whose query
				// results were bad.
				if(dmInfo.statusActual.startsWith(DM_ACTIVE_STATUS)){
					isSyntaxError = false;
				                throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("nas_server"), false, false);
	
				}else{
					isSyntaxError = false;
					throw new StatsException(MessageFactory.makeErrorInvalidMoverStatus(dmName), false, false);
				}
			}

			String[] strValue = tmp.split("\\.");
			int[] intValue = new int[strValue.length];
	
			for(int i = 0; i < strValue.length; i++){
				// Non-digit characters are stripped from each component before parsing, so "46-5"
				// becomes 465 and "S3-T" becomes 3.
				intValue[i] = Integer.parseInt(strValue[i].replaceAll("\\D",""));
			}
	
			// Components are compared left to right against the minimum. A negative minimum entry
			// accepts any value from there on, a greater component accepts, a smaller one rejects,
			// and an equal one moves on. For example, 6.0.465 passes at the third entry and 5.6
			// fails at the first. If the version runs out of components before a decision,
			// localReturn stays 0 and the mover is rejected.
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
			// The version is checked before the type, so a too-old vdm or standby mover gets the
			// version error. dm is only set on the accepting paths.
			if(localReturn == 0){
				throw new StatsException(MessageFactory.makeErrorInvalidMoverVersion(dmName, dmInfo.version, "" + MIN_CMD_MOVER_VERSION[0] + "." + MIN_CMD_MOVER_VERSION[1]), false, false);
			}else if(dmHashMap.get(dmName).type.equalsIgnoreCase("vdm")){
				isSyntaxError = false;
				throw new StatsException(MessageFactory.makeErrorVirtualDM(), false, false);
			}else if(dmHashMap.get(dmName).type.equalsIgnoreCase("standby")){
				throw new StatsException(MessageFactory.makeErrorStandbyMover(dmName), false, false);
			}
		} else {
			dm = dmName;
		}
		
		if(DEBUG)Global.err.println("resolveDatamover::dm" + "\t" + dm);
		return dm;
	}

	/**
	 * Structure for holding data for each datamover
	 */
	private static class DatamoverInfo{
		final String name, version, type, hostname, statusActual;
		final int slot;

		public DatamoverInfo(String name, int slot, String version, String type, String statusActual){
			this.name = name;
			this.slot = slot;
			this.version = version;
			this.type = type;
			// The host name comes from the slot, not the name. For example, server_2 in slot 10
			// resolves to "server_10", and a blank slot gives "server_-1".
			this.hostname = "server_" + slot;
			this.statusActual = statusActual;
		}
	}

	// Check to see whether the option is part of a table.

	private static boolean isTableOption(String option){

		boolean tableOption = false;

		// Table options.
		if(option.equals("-sort")  || option.equals("-so") ||
				option.equals("-order") || option.equals("-o") ||
				option.equals("-lines") || option.equals("-l")) {

			tableOption = true;

		}

		return tableOption;
	}
}
