/*
 * Implements the nas_stats command that lists, shows, creates, modifies, extends, shrinks and
 * deletes statistics groups kept in a Berkeley DB store under NAS_DB, and that installs, upgrades,
 * recovers or verifies that store. main reads the environment with getNasVars, expands short
 * options with extendShortHandOptions, parses the expanded tokens into the static Settings fields
 * with parseArgs, rejects requests naming more than one operation, then opens the database and
 * runs one branch. Group contents are checked against the statistic paths each server reports;
 * these are loaded into the shared statpathinfoMap and normalized by correctStatPathElement and
 * resolveSetElement. Nested groups are stored with a "~" prefix, and updateMemberof keeps the
 * memberOf back-links of referenced groups in step with each write. Errors travel as
 * StatsException and end the process with that exception's exit code.
 */
import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;
import com.sleepycat.db.DatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so methods pass data through Settings, statpathinfoMap, visMap and db
 * rather than through parameters, and results depend on the order in which main calls them.
 */
public class nas_stats  {

    /**
     * Copied once when the class initializes; a later change to Global.DEBUG is not seen by the
     * checks in this class that read DEBUG.
     */
    static boolean DEBUG = Global.DEBUG;
    
    /**
     * Default usage text, without -vis, -install or -upgrade. setAdvancedUsage replaces it, and
     * printUsage and the error paths in main print whatever value it holds at that moment.
     */
    private static String USAGE_MESSAGE="USAGE:\n" +

    "nas_stats\n" +

    "   -groups\n" +
    "        -list\n" +
    "      | -info [-all|<statgroup_name>[,...]]\n" +
    "      | -create <statgroup_name>\n" +
    "          [-description \"<description_line>\"]\n" +
    "              {<statpath_name>|<statgroup_name>}[,...]\n" +
    "      | -modify <statgroup_name>\n" +
    "          {[-rename <new_statgroup_name>]\n" +
    "           [-description \"<description_line>\"]\n" +
    "           [{<statpath_name>|<statgroup_name>}[,...]]}\n" +
    "      | -add <statgroup_name>\n" +
    "          {<statpath_name>|<statgroup_name>}[,...]\n" +
    "      | -remove <statgroup_name>\n" +
    "          {<statpath_name>|<statgroup_name>}[,...]\n" +
    "      | -delete <statgroup_name> [-Force]\n" +
    "      | -database\n" +
    "        { -recover [-Force]\n" +
    "        | -verify }\n";
    
    /**
     * Holds the parse results. parseArgs sets the mode flags and values, and main reads them to
     * pick one operation. Several flags can be set at once; main rejects that combination after
     * parsing rather than parseArgs doing so while setting them.
     */
    private static class Settings{    
        /**
         * Appended to NAS_DB to find the nas_server program, and passed to server_stats and
         * ObjectResolver as the binary directory.
         */
        private static final String BINPATH = "/bin";    
        static boolean createstatsgroupmode = false;
        static boolean modifystatsgroupmode = false;
        static boolean addstatssmode = false;
        static boolean removestatssmode = false;
        static boolean deletestatsgroupmode = false;
        static boolean infomode = false;
        static boolean listmode = false;
        static boolean databasemode = false;
        static boolean installmode = false;
        static boolean recovermode = false;
        static boolean upgrademode = false;
        static boolean verifymode = false;
        
        /**
         * Comma-split values of -info. When the first entry is "-all", main prints every visible
         * group instead of the named ones.
         */
        static List<String> counters = new ArrayList<String>();
        /**
         * Every NAME=VALUE pair read from the env output, keyed by name.
         */
        static Map<String, String> nasVars = new HashMap<String, String>();
        static String NAS_DB;     
        /**
         * Overwritten for each server inside the loops of isvalidStatGroupName and
         * determineVisibility; a value of -1 makes initializeStatPathInfoMap report the server as
         * unavailable without querying it.
         */
        static int portNumber;
        /**
         * Caller's visibility level. It starts at Global.PRODUCT and can be changed by the VIS
         * environment variable or by -vis. Code compares levels numerically: a group is visible
         * when its vis is at most this value. Create and modify can lower it to the highest level
         * found among the group's contents.
         */
        static int VIS = Global.PRODUCT;
        /**
         * Set to "create", "modify", "add", "remove" or "delete" by the matching block in
         * parseArgs; main's final branch dispatches on this string.
         */
        static String Operation = null;
        static String statGroupName = null;
        static String statGroupNewName = null;
        static String description = null;
        /**
         * Stat list from the command line, split on commas. checkStatpaths replaces it with a
         * normalized list in which existing groups appear as "~name"; updateMemberof and the
         * remove branch reuse it as working storage.
         */
        static List<String> statsContent = new ArrayList<String>();
        /**
         * Names of groups that contain this group. Create stores the initially empty list; delete
         * loads it from the stored record so updateMemberof can walk the containers.
         */
        static List<String> memberOf = new ArrayList<String>();
        /**
         * Contents of the group before a modify, used by updateMemberof to detach back-links from
         * groups that were nested before the change.
         */
        static List<String> existStatsContent = new ArrayList<String>();
        
        /**
         * Set when -Force follows -recover or a -delete group name; it skips the confirmation
         * prompt on delete and is passed to dbrecover.
         */
        static boolean isForceOpt = false;
        /**
         * Set by the modify branch; together with isModifyStatChange it selects which of the three
         * modify cases updateMemberof runs.
         */
        static boolean isModifyNameChange = false;
        static boolean isModifyStatChange = false;
    }
    
    /**
     * Maps a lowercased statistic path to the raw info line a server returned for it. Insertion
     * order is kept because isSetElementExist, resolveSetElement and correctStatPathElement scan
     * the keys that follow a given key, relying on the server's output order. Callers clear it
     * before loading another server.
     */
    public static Map<String, String> statpathinfoMap = new LinkedHashMap<String, String>();  
      
    /**
     * Statistic or group name to visibility level, rebuilt by each checkStatpaths call. Callers
     * test containsValue to move a group's level down to the highest level actually present among
     * its contents.
     */
    public static Map<String, Integer> visMap; 
    
    /**
     * Single database handle shared by every operation; main's finally block closes it, and the
     * shutdown hook is given the same object.
     */
    public static BDBHandler db = new BDBHandler();    

    public static String tempDirForRecover = null;
    
    /**
     * Reads the environment by running the env command and splitting each line at its first '='. A
     * line whose '=' is the first or last character is skipped, so empty names and empty values
     * are not stored, while a value that itself contains '=' is kept whole; for example "A=b=c"
     * stores name A with value "b=c".
     */
    private static void getNasVars() throws StatsException {
        try {
            String line;
            BufferedReader reader;
            final Process process = Runtime.getRuntime().exec("env");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null) {
                final int idx = line.indexOf('=');
                if ((idx > 0) && (idx < (line.length() - 1))) {
                    final String name = line.substring(0, idx), value = line.substring(idx + 1);
                    Settings.nasVars.put(name, value);
                }
            }
            // NAS_DB is required. A VIS value of "eng" or "support" raises the starting
            // visibility; any other value leaves Global.PRODUCT.
            Settings.NAS_DB = Settings.nasVars.get("NAS_DB");
            if(Settings.nasVars.get("VIS") !=null)
            {
                if(Settings.nasVars.get("VIS").equals("eng"))
                         Settings.VIS = Global.ENG;
                else if(Settings.nasVars.get("VIS").equals("support"))
                         Settings.VIS = Global.SUPPORT;
            }
        }
        catch (final IOException e) {
            if(DEBUG) System.err.println("Error initializing. Couldn't read system information.");
            // Failure to start or read env becomes an invalid-query error naming "env".
            throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("env"),false,false);
        }

        // Checked after the try because every later file path and command path is built from
        // NAS_DB.
        if (null == Settings.NAS_DB) {
            if(DEBUG) System.err.println("NAS_DB not defined");
            throw new StatsException(MessageFactory.makeErrorNasDbNotDefined(),false,false);
        }       
    }
    
    /**
     * Reports whether arg is an option that cannot serve as the value of option, meaning the value
     * was left out. Each option has its own list: for -create, "-description" counts as missing
     * because the group name must come first, and for -delete, "-Force" and "-F" count because a
     * name must precede them. An option not listed here gives false for every arg.
     */
    private static boolean isMissingArg (String arg, String option ){
        if(option.equals("-create")) {
            if ( (arg.equals("-modify")) || (arg.equals("-add")) || (arg.equals("-remove")) || (arg.equals("-delete")) || (arg.equals("-description")) || (arg.equals("-vis")) || (arg.equals("-database")))
               return true;
        } else if(option.equals("-modify")) {
            if ( (arg.equals("-create")) || (arg.equals("-add")) || (arg.equals("-remove")) || (arg.equals("-delete")) || (arg.equals("-description")) || (arg.equals("-rename")) || (arg.equals("-vis")) || (arg.equals("-database")))
               return true;
        } else if(option.equals("-delete")) {
            if ( (arg.equals("-create")) || (arg.equals("-modify")) || (arg.equals("-add")) || (arg.equals("-remove")) || (arg.equals("-vis")) || (arg.equals("-database")) || (arg.equals("-Force")) || (arg.equals("-F")))
               return true;
        } else if(option.equals("-add")) {
            if ( (arg.equals("-create")) || (arg.equals("-modify")) || (arg.equals("-remove")) || (arg.equals("-delete")) || (arg.equals("-vis")) || (arg.equals("-database")))
               return true;
        } else if(option.equals("-remove")) {
            if ( (arg.equals("-create")) || (arg.equals("-modify")) || (arg.equals("-add")) || (arg.equals("-delete")) || (arg.equals("-vis")) || (arg.equals("-database")))
               return true;
        } else if(option.equals("-database")) {
            if ( (arg.equals("-create")) || (arg.equals("-modify")) || (arg.equals("-add")) || (arg.equals("-remove")) || (arg.equals("-delete")))
               return true;
        }
        return false;
    }
    
    /**
     * Swaps in the usage text that also shows -vis, -install and -upgrade; parseArgs calls it
     * whenever VIS is SUPPORT or ENG before printing usage.
     */
    public static void setAdvancedUsage(){    
      USAGE_MESSAGE="USAGE:\n" +
      
        "nas_stats\n" +            
        "   -groups\n" +
        "      { -list\n" +
        "      | -info [-all|<statgroup_name>[,...]]\n" +
        "      | -create <statgroup_name>\n" +
        "          [-description \"<description_line>\"]\n" +
        "              {<statpath_name>|<statgroup_name>}[,...]\n" +
        "      | -modify <statgroup_name>\n" +
        "          {[-rename <new_statgroup_name>]\n" +
        "           [-description \"<description_line>\"]\n" +
        "           [{<statpath_name>|<statgroup_name>}[,...]]}\n" +
        "      | -add <statgroup_name>\n" +
        "          {<statpath_name>|<statgroup_name>}[,...]\n" +
        "      | -remove <statgroup_name>\n" +
        "          {<statpath_name>|<statgroup_name>}[,...]\n" +
        "      | -delete <statgroup_name> [-Force]\n" +
        "      }\n" +                       
        "      [-vis <visibility>]\n" +
        "      | -database\n" +
        "        { -install\n" +
        "        | -upgrade\n" +
        "        | -recover [-Force]\n" +
        "        | -verify }\n";       
    } 
        
    /**
     * Returns an array of the same length in which each short option is replaced by its long form
     * according to its context. -d becomes -delete, -database or -description; -r becomes -rename
     * after -modify, -recover after a database option, and -remove elsewhere; -i becomes -install
     * after a database option and -info elsewhere. The inner loops move i past the tokens they
     * have already written, so the outer loop does not rewrite them.
     */
    private static String[] extendShortHandOptions(String[] args) throws StatsException {
        // same size as args array
        String[] rtn = new String[args.length];

        for (int i = 0; i < args.length; i++) {        
            String argvi = args[i];
         // compareTo returning 0 means an exact, case-sensitive match, so "-G" is copied
         // unchanged.
         if (0 == argvi.compareTo("-g"))
            rtn[i] = "-groups";
        else if (0 == argvi.compareTo("-l"))
            rtn[i] = "-list";        
        else if ((0 == argvi.compareTo("-c")) || (0 == argvi.compareTo("-create"))) {
            // After -create, the following tokens belong to this branch until one starts with '-'
            // and is neither -description nor -d. Plain tokens are copied as they are, and i
            // follows j so the outer loop resumes after them.
            rtn[i] = "-create";
            for (int j = i + 1; j < args.length; j++) {
                if (args[j].equals("-description"))
                {
                    rtn[j] = "-description";
                    i = j;
                }    
                else if (args[j].equals("-d"))
                {
                    // A -d at the end of the arguments becomes -description, so parseArgs later
                    // reports the missing description text.
                    if (args.length == (j + 1)){
                       rtn[j] = "-description";
                       i = j;}
                    else if (args[j + 1].equals("-Force") || (args.length > (j +  2) && args[j + 2].equals("-Force")) || args[j + 1].equals("-F") || (args.length > (j + 2) && (args[j + 2].equals("-F")))
                           || args[j + 1].equals("-install") || args[j + 1].equals("-i") || args[j + 1].equals("-upgrade") || args[j + 1].equals("-u")
                           || args[j + 1].equals("-verify") || args[j + 1].equals("-v") || args[j + 1].equals("-recover") || args[j + 1].equals("-r")){
                       // -d followed by a database suboption becomes -database, and the suboptions
                       // after it are expanded. -d with -Force or -F one or two tokens later
                       // becomes -delete; for example "-c g1 a.b -d g2 -F" expands the -d to
                       // -delete, copies g2, and leaves -F for the outer loop, which turns it into
                       // -Force.
                       if (args[j + 1].equals("-install") || args[j + 1].equals("-i") || args[j + 1].equals("-upgrade") || args[j + 1].equals("-u")
                               || args[j + 1].equals("-verify") || args[j + 1].equals("-v") || args[j + 1].equals("-recover") || args[j + 1].equals("-r"))
                       {
                           rtn[j] = "-database";
                           for (int k = j + 1; k < args.length; k++) {
                               if (args[k].equals("-i") || args[k].equals("-install")) 
                               {
                                   rtn[k] = "-install";
                                   j = k;
                               }
                               else if (args[k].equals("-u") || args[k].equals("-upgrade")) 
                               {
                                   rtn[k] = "-upgrade";
                                   j = k;
                               }
                               else if (args[k].equals("-r") || args[k].equals("-recover")) 
                               {
                                   rtn[k] = "-recover";
                                   j = k;
                               }
                               else if (args[k].equals("-v") || args[k].equals("-verify")) 
                               {
                                   rtn[k] = "-verify";
                                   j = k;
                               }
                               else if (args[k].equals("-F") || args[k].equals("-Force")) 
                               {
                                   rtn[k] = "-Force";
                                   j = k;
                               }
                               else
                               {
                                   // The first token that is not a database suboption ends this
                                   // run; i is set so the outer loop's increment lands on that
                                   // token.
                                   i = k - 1;
                                   break;
                               }
                           }    
                       }
                       else
                       {
                           rtn[j] = "-delete";
                           i = j;
                       }
                    }
                    else
                    {
                       // Any other -d inside a create run is read as -description.
                       rtn[j] = "-description";
                       i = j;
                    }
                }                         
                else if (args[j].startsWith("-"))
                {
                    // Setting i to j-1 lets the outer loop's i++ revisit this dash token in
                    // top-level context.
                    i = j - 1;
                    break;
                }
                else
                {
                rtn[j] = args[j];
                i = j;
                }
            }
        }
         else if ((0 == argvi.compareTo("-m")) || (0 == argvi.compareTo("-modify"))) {
            // Same scan as for -create, with -r and -rename also recognised in this run.
            rtn[i] = "-modify";        
            for (int j = i + 1; j < args.length; j++) {
                if (args[j].equals("-description"))
                {
                    rtn[j] = "-description";
                    i = j;
                }    
                else if (args[j].equals("-d"))
                {
                    if (args.length == (j + 1)){
                       rtn[j] = "-description";
                       i = j;}
                    else if (args[j + 1].equals("-Force") || (args.length > (j +  2) && args[j + 2].equals("-Force")) || args[j + 1].equals("-F") || (args.length > (j + 2) && (args[j + 2].equals("-F")))
                            || args[j + 1].equals("-install") || args[j + 1].equals("-i") || args[j + 1].equals("-upgrade") || args[j + 1].equals("-u")
                            || args[j + 1].equals("-verify") || args[j + 1].equals("-v") || args[j + 1].equals("-recover") || args[j + 1].equals("-r")){
                       if (args[j + 1].equals("-install") || args[j + 1].equals("-i") || args[j + 1].equals("-upgrade") || args[j + 1].equals("-u")
                                || args[j + 1].equals("-verify") || args[j + 1].equals("-v") || args[j + 1].equals("-recover") || args[j + 1].equals("-r"))
                       {
                            rtn[j] = "-database";
                            for (int k = j + 1; k < args.length; k++) {
                                if (args[k].equals("-i") || args[k].equals("-install")) 
                                {
                                    rtn[k] = "-install";
                                    j = k;
                                }
                                else if (args[k].equals("-u") || args[k].equals("-upgrade")) 
                                {
                                    rtn[k] = "-upgrade";
                                    j = k;
                                }
                                else if (args[k].equals("-r") || args[k].equals("-recover")) 
                                {
                                    rtn[k] = "-recover";
                                    j = k;
                                }
                                else if (args[k].equals("-v") || args[k].equals("-verify")) 
                                {
                                    rtn[k] = "-verify";
                                    j = k;
                                }
                                else if (args[k].equals("-F") || args[k].equals("-Force")) 
                                {
                                    rtn[k] = "-Force";
                                    j = k;
                                }
                                else
                                {
                                    i = k - 1;
                                    break;
                                }
                            }    
                       }
                       else
                       {
                           rtn[j] = "-delete";
                           i = j;
                       }
                     }
                    else
                    {
                       rtn[j] = "-description";
                       i = j;
                    }
                }                         
                else if (args[j].equals("-rename") || (args[j].equals("-r")))
                {
                    rtn[j] = "-rename";
                    i = j;
                }
                else if (args[j].startsWith("-"))
                {
                    i = j - 1;
                    break;
                }
                else
                {
                rtn[j] = args[j];
                i = j;
                }
            }
         }
        else if (0 == argvi.compareTo("-a"))
            rtn[i] = "-add";
        else if (0 == argvi.compareTo("-F"))
            rtn[i] = "-Force";
        else if (0 == argvi.compareTo("-i"))
            rtn[i] = "-info";        
        else if (0 == argvi.compareTo("-r"))
            rtn[i] = "-remove"; 
        else if (0 == argvi.compareTo("-d")){
            // A top-level -d stands for -delete unless the next token is a database suboption, in
            // which case it stands for -database and the suboptions after it are expanded too.
            String extopt = "-delete";
            int flag = 0;
            if (args.length == (i + 1)) {
                // With nothing after -d, the meaning cannot be chosen, so the ambiguity error is
                // raised instead of guessing.
                throw new StatsException(MessageFactory.makeErrorAmbiguousShortHandOption("-d"),false,false);
            }
            else if(args[i + 1].equals("-i") || args[i + 1].equals("-u") || args[i + 1].equals("-r") ||
                    args[i + 1].equals("-v") || args[i + 1].equals("-install") || args[i + 1].equals("-upgrade")
                    || args[i + 1].equals("-recover") || args[i + 1].equals("-verify")){
                extopt = "-database";
                flag = 1;
            }
            rtn[i] = extopt;
            if (flag == 1)
            {
                // Consumes contiguous suboptions and -F/-Force; the first other token ends the run
                // and is handed back to the outer loop.
                for (int j = i + 1; j < args.length; j++) {
                    if (args[j].equals("-i") || args[j].equals("-install")) 
                    {
                        rtn[j] = "-install";
                        i = j;
                    }
                    else if (args[j].equals("-u") || args[j].equals("-upgrade")) 
                    {
                        rtn[j] = "-upgrade";
                        i = j;
                    }
                    else if (args[j].equals("-r") || args[j].equals("-recover")) 
                    {
                        rtn[j] = "-recover";
                        i = j;
                    }
                    else if (args[j].equals("-v") || args[j].equals("-verify")) 
                    {
                        rtn[j] = "-verify";
                        i = j;
                    }
                    else if (args[j].equals("-F") || args[j].equals("-Force")) 
                    {
                        rtn[j] = "-Force";
                        i = j;
                    }
                    else
                    {
                        i = j - 1;
                        break;
                    }
                }                    
           }
        }        
        else if (0 == argvi.compareTo("-database")){
            // The long -database form also expands the short suboptions that follow it, stopping
            // at the first other token.
            rtn[i] = "-database";
            for (int j = i + 1; j < args.length; j++) {
                if    (args[j].equals("-i") || args[j].equals("-install")) 
                {
                    rtn[j] = "-install";
                    i = j;
                }
                else if (args[j].equals("-u") || args[j].equals("-upgrade")) 
                {
                    rtn[j] = "-upgrade";
                    i = j;
                }
                else if (args[j].equals("-r") || args[j].equals("-recover")) 
                {
                    rtn[j] = "-recover";
                    i = j;
                }
                else if (args[j].equals("-v") || args[j].equals("-verify")) 
                {
                    rtn[j] = "-verify";
                    i = j;
                }
                else if (args[j].equals("-F") || args[j].equals("-Force")) 
                {
                    rtn[j] = "-Force";
                    i = j;
                }
                else
                {
                    i = j - 1;
                    break;
                }
            }
        }       
        else
            rtn[i] = args[i];
        if(DEBUG) System.err.println("rtn[" + i + "]\t" + rtn[i]);
        }
        return rtn;
    }
    
    /**
     * Reads the expanded arguments in a fixed option order: -vis, -list, -database, -info,
     * -create, -modify, -add, -remove, -delete. Blocks that take values find their option with
     * listArgs.indexOf, remove the values they consume from listArgs, and raise StatsException for
     * missing, duplicated or unknown values. IllegalArgumentException from the parser is
     * translated by its message text: "Duplicate" or "duplicated" becomes a duplicate-option
     * error, and other messages become an invalid- or missing-argument error. Any token still left
     * at the end is reported as unknown.
     */
    private static void parseArgs (CmdArgParser cap) throws StatsException {
        
        List listArgs = cap.getArgsList();
        String databaseOption = null;
        String infooption = null;
        
        // if no -groups at all, show only "nas_stats" usage
        //
         String var = cap.getArg();
         // The token returned by getArg must be -groups; otherwise usage is printed and printUsage
         // ends the process, so var holds "-groups" when execution continues.
         if (null == var || !var.equals("-groups")) 
         {      
            if(Settings.VIS == Global.SUPPORT || Settings.VIS == Global.ENG)
                   setAdvancedUsage();      
            
            printUsage();         
         }
         
         // -groups alone prints usage, and a second -groups anywhere in the remaining list is a
         // duplicate.
         if(cap.isEmpty())
         {  
             if(Settings.VIS == Global.SUPPORT || Settings.VIS == Global.ENG)
                   setAdvancedUsage();      
             
             printUsage();
         }
         else if(listArgs.indexOf("-groups") > -1) // check for duplicate -groups option
         {
             throw new StatsException(MessageFactory.makeErrorDuplicateOption("-groups"),false,false);
         }
         
        try{
            // When -vis is absent, var still holds "-groups" from the first read, which matches
            // none of the level names below, so VIS keeps its current value.
            if(cap.optExists("-vis", null))
            {
                var = cap.getSwitch1Arg("-vis");            
            }
            else
            {   
                cap.getSwitchBoolean("-vis");
                            
            }
        }
        catch(IllegalArgumentException e){
            // Only duplicate messages are translated here; other IllegalArgumentExceptions from
            // -vis are dropped.
            if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
            {
                throw new StatsException(MessageFactory.makeErrorDuplicateOption("-vis"),false,false);
            }
        } 
            
        if (null != var || Settings.VIS!=Global.PRODUCT) 
        {   
            if (null != var )
            {
                // Level names are exact and case-sensitive; any other value leaves VIS unchanged
                // without an error.
                if (var.equals("support")) 
                    {
                        Settings.VIS = Global.SUPPORT;            
                    }
                else if (var.equals("eng"))    
                    {
                        Settings.VIS = Global.ENG;
                    }
                else if (var.equals("product"))
                    {
                        Settings.VIS = Global.PRODUCT;
                    }
            }
            
            if(Settings.VIS == Global.SUPPORT || Settings.VIS == Global.ENG)
                   setAdvancedUsage();      
            
        }  
                
        // Arguments consisting of only -groups and -vis leave nothing to run, so usage is printed.
        if(cap.isEmpty())
        {
            if(Settings.VIS == Global.SUPPORT || Settings.VIS == Global.ENG)
                   setAdvancedUsage();      
            
            printUsage();
        }
        
        // Option -list
        try{
                Settings.listmode = cap.getSwitchBoolean("-list"); 
        }
        catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-list"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-list"),false,false);                  
              }
        }
        
        //nas_stats -database options
        try{
            // A suboption is accepted only when it sits at index l. Each accepted one is removed
            // with i-- so the next token slides into that slot; for example, in "-database
            // -recover -Force" the -recover is taken at l and the -Force after it is consumed by
            // the inner scan.
            if(cap.argExists("-database", null))
            {
                int l = listArgs.indexOf("-database");
                Settings.databasemode = cap.getSwitchBoolean("-database"); 
                for(int i = l; i < listArgs.size() ; ++i)
                {                                 
                  databaseOption = (String)listArgs.get(i);                  
                  // Reaching a top-level option ends the scan if a suboption was already taken;
                  // otherwise -database had no suboption.
                  if (isMissingArg(databaseOption, "-database"))
                  {        
                      if(Settings.installmode || Settings.upgrademode || Settings.recovermode || Settings.verifymode)
                             break;
                      else
                      throw new StatsException(MessageFactory.makeErrorMissingArgument("-database",""),false,false);                      
                  }
                  // Any other dash token here is unknown. Plain tokens are left in the list and
                  // are caught by the leftover check at the end.
                  if (!databaseOption.equals("-install") && !databaseOption.equals("-recover") && !databaseOption.equals("-upgrade") && !databaseOption.equals("-verify") 
                          && databaseOption.startsWith("-") )
                  {
                      throw new StatsException(MessageFactory.makeErrorUnknownOption(databaseOption),false,false);     
                  }
                  else if (databaseOption.equals("-install"))
                  {
                      if (i == l)
                      {
                           if (Settings.installmode)
                          {
                              throw new StatsException(MessageFactory.makeErrorDuplicateOption("-install"),false,false);    
                          }
                          Settings.installmode = true;
                          listArgs.remove(i);
                          i--;
                      } 
                  }
                  if (databaseOption.equals("-recover"))
                  {
                      if (i == l)
                      {
                           // l now points at -recover, so after its removal index l holds the
                           // token that followed it, which is where the -Force scan begins.
                           l = listArgs.indexOf("-recover");
                           if (Settings.recovermode)
                          {
                              throw new StatsException(MessageFactory.makeErrorDuplicateOption("-recover"),false,false);    
                          }
                          Settings.recovermode = true;                              
                          listArgs.remove(i);                    
                          i--;
                          // Reset before counting: contiguous -Force tokens after -recover are
                          // consumed, and a second one is a duplicate. -F was already expanded to
                          // -Force.
                          Settings.isForceOpt = false; 
                          for (int j = l; j < listArgs.size(); ++j)
                          {
                            String mode2 = (String) listArgs.get(j); 
                            if(mode2.equals("-Force") && !Settings.isForceOpt)
                            {                    
                                Settings.isForceOpt = true;
                                listArgs.remove(j);
                                j--;
                            }
                            else if(mode2.equals("-Force") && Settings.isForceOpt)
                            {
                                throw new StatsException(MessageFactory.makeErrorDuplicateOption("-Force"),false,false);    
                            }
                            else
                            {
                              break;  
                            }
                          }
                      } 
                  }
                  if (databaseOption.equals("-upgrade"))
                  {
                      if (i == l)
                      {
                           if (Settings.upgrademode)
                          {
                              throw new StatsException(MessageFactory.makeErrorDuplicateOption("-upgrade"),false,false);    
                          }
                          Settings.upgrademode = true;   
                          listArgs.remove(i);
                          i--;
                      } 
                  }
                  if (databaseOption.equals("-verify"))
                  {
                      if (i == l)
                      {
                           if (Settings.verifymode)
                          {
                              throw new StatsException(MessageFactory.makeErrorDuplicateOption("-verify"),false,false);    
                          }
                          Settings.verifymode = true;
                          listArgs.remove(i);
                          i--;
                      } 
                  }                  
              }
              // -database needs at least one of -install, -upgrade, -recover or -verify.
              if(!Settings.installmode && !Settings.upgrademode && !Settings.recovermode && !Settings.verifymode)
              {
                  throw new StatsException(MessageFactory.makeErrorMissingArgument("-database",""),false,false);
              }
            }
        }   
        catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-database"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-database"),false,false);                  
              }
        }
        
        //nas_stats -info 
        try{   
           // -info with a value takes a comma list of group names. Without one, an -all directly
           // after it is consumed and the request becomes -all, the same as -info with nothing
           // after it.
           if(cap.argExists("-info", null))
           {
            if(cap.optExists("-info", null))
            {
            infooption = cap.getSwitch1Arg("-info"); 
            }
            else{
                String vals = cap.peekAtNextArg("-info", null);
                if(vals !=null && vals.equals("-all"))
                {
                   cap.getSwitchBoolean("-all");
                 }
                cap.getSwitchBoolean("-info");
                infooption = "-all";
                
                
            }          
            }     
         }   
        catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-info"),false,false);
              }
              else
              {
                  // Parser errors here other than duplicates mean -info lacked a usable value.
                  throw new StatsException(MessageFactory.makeErrorMissingArgument("-info",""),false,false);                  
              }
        } 
        if (null != infooption) 
        {
           Settings.infomode = true;
           // For example "-info g1,g2,g1" gives counters [g1, g2, g1]; main skips the repeated
           // name when printing.
           Settings.counters.addAll(Arrays.asList(infooption.split(",")));
        }
        
        //nas_stats -create option
        try{
            if(cap.argExists("-create", null))
            {
                // l is the index of -create, so after the option is consumed it is expected to
                // hold the group name; l equal to the list size means nothing followed.
                int l = listArgs.indexOf("-create");
                Settings.createstatsgroupmode = cap.getSwitchBoolean("-create");
                Settings.Operation = "create";
                boolean flag = false;
                boolean descflag = false;
                if (l == listArgs.size() || isMissingArg((String) listArgs.get(l), "-create"))
                {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-create",""),false,false);
                }
                // Group names must be non-blank, must not start with '-', and may be at most 255
                // characters.
                Settings.statGroupName = (String) listArgs.get(l);
                if (Settings.statGroupName.trim().equals(""))
                {
                     throw new StatsException(MessageFactory.makeErrorMissingArgument("-create",""),false,false);
                }
                else if ( Settings.statGroupName.startsWith("-") )
                {
                    throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.statGroupName),false,false);
                }
                else if(Settings.statGroupName.length() > 255)
                {
                    throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(Settings.statGroupName),false,false);
                }                
                listArgs.remove(l);
                for (int i = l; i < listArgs.size() ; ++i)
                {
                   String val = (String) listArgs.get(i);                  
                   // -description is accepted only directly after the group name, at index l; once
                   // found it is consumed, so a second one would have to appear there again to be
                   // reported as a duplicate.
                   if (val.equals("-description") && i == l)
                   {
                      if (descflag == true)
                      {
                         throw new StatsException(MessageFactory.makeErrorDuplicateOption("-description"),false,false);
                      }
                      else
                      {
                        // -description as the last token has no text to take.
                        if (i >= (listArgs.size())  - 1)
                        {
                            throw new StatsException(MessageFactory.makeErrorMissingArgument("-description",""),false,false);
                        }
                        descflag = true;
                        // Removing -description shifts its text into index i; the text is
                        // validated, removed as well, and i-- makes the loop read the new token at
                        // i.
                        listArgs.remove(i); 
                        Settings.description = (String) listArgs.get(i);
                        if (isMissingArg(Settings.description, "-create"))
                        {     
                          throw new StatsException(MessageFactory.makeErrorMissingArgument("-description",""),false,false);
                        }
                        else if (Settings.description.trim().equals(""))
                          {
                              throw new StatsException(MessageFactory.makeErrorMissingArgument("-description",""),false,false);
                          } 
                        else if ( Settings.description.startsWith("-") )
                        {
                            throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.description),false,false);
                        }
                        else if (Settings.description.length() > 1000)
                        {
                            throw new StatsException(MessageFactory.makeErrorTooLongDescription(),false,false);
                        }
                        
                        listArgs.remove(i);    
                        i--;
                      }
                   }
                   else 
                   {
                     // The first plain token after the name and optional description is the stat
                     // list; later tokens are ignored by this block and left for the leftover
                     // check.
                     if (flag == false)
                     {
                         if (isMissingArg(val, "-create") || val.trim().equals(""))
                         {
                            throw new StatsException(MessageFactory.makeErrorMissingArgument("-create",""),false,false);
                         }
                         else if ( val.startsWith("-") )
                         {
                             throw new StatsException(MessageFactory.makeErrorUnknownOption(val),false,false);
                         }
                         else
                         {
                             // For example "-create g1 -description load a.b,c.d" gives name g1,
                             // description "load" and statsContent [a.b, c.d].
                             Settings.statsContent = Arrays.asList(server_stats.splitOnComma(val.trim(), true));
                             listArgs.remove(i);
                             i--;
                             flag = true;
                         } 
                     }
                   }
                }
                // A create without a stat list is rejected.
                if (flag == false)
                {
                   throw new StatsException(MessageFactory.makeErrorMissingArgument("-create",""),false,false);   
                }
                
            }
       }     
       catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-create"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-create"),false,false);                  
              }
          } 
        
       try{
            //nas_stats -modify option
            if (cap.argExists("-modify", null)) 
            {
                // Same layout as -create, except that -rename and -description may appear at the
                // head position in either order, since each is consumed and the next token slides
                // into index l. The stat list is optional, but at least one change must be given,
                // which modifyflag tracks.
                int l = listArgs.indexOf("-modify"); 
                Settings.modifystatsgroupmode = cap.getSwitchBoolean("-modify");
                Settings.Operation = "modify";
                boolean flag = false;
                boolean descflag = false;
                boolean modifyflag = false;
                boolean renflag = false;
                if (l == listArgs.size() || isMissingArg((String) listArgs.get(l), "-modify"))
                {     
                   throw new StatsException(MessageFactory.makeErrorMissingArgument("-modify",""),false,false);   
                }
                Settings.statGroupName = (String) listArgs.get(l);
                if (Settings.statGroupName.trim().equals(""))
                {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-modify",""),false,false);
                }
                else if ( Settings.statGroupName.startsWith("-") )
                {
                    throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.statGroupName),false,false);
                }
                listArgs.remove(l);
                for (int i = l; i < listArgs.size() ; ++i)
                {
                   String val = (String) listArgs.get(i);
                   // For example "-modify g1 -rename g2 -description d" sets statGroupNewName to
                   // g2 and description to d, with no stat list.
                   if (val.equals("-rename") && i == l)
                   {
                      if (renflag == true)
                      {
                          throw new StatsException(MessageFactory.makeErrorDuplicateOption("-rename"),false,false);
                      }
                      if (i >= (listArgs.size())  - 1)
                      {
                        throw new StatsException(MessageFactory.makeErrorMissingArgument("-rename",""),false,false);
                      }
                      listArgs.remove(i);
                      renflag = true;
                      Settings.statGroupNewName = (String) listArgs.get(i);
                      if (Settings.statGroupNewName.trim().equals("") || isMissingArg(Settings.statGroupNewName, "-modify"))
                      {
                          throw new StatsException(MessageFactory.makeErrorMissingArgument("-rename",""),false,false);            
                      } 
                      else if ( Settings.statGroupNewName.startsWith("-") )
                      {
                            throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.statGroupNewName),false,false);
                      }
                      modifyflag = true;
                      listArgs.remove(i);
                      // The new name is checked again after removal; a name longer than 255
                      // characters gives the invalid-name error rather than missing-argument.
                      if ((Settings.statGroupNewName.trim().equals("")) || (Settings.statGroupNewName.length() > 255))
                      {
                          throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(Settings.statGroupNewName),false,false);
                      }
                      
                      i--;
                   }
                   else if (val.equals("-description") && i == l)
                   {    
                      if (descflag == true)
                      {
                        throw new StatsException(MessageFactory.makeErrorDuplicateOption("-description"),false,false);
                      }
                      if (i >= (listArgs.size())  - 1)
                      {
                        throw new StatsException(MessageFactory.makeErrorMissingArgument("-description",""),false,false);
                      }
                      listArgs.remove(i);                   
                      descflag = true;
                      Settings.description = (String) listArgs.get(i);
                      if (Settings.description.trim().equals("") || isMissingArg(Settings.description, "-modify"))
                      {
                          throw new StatsException(MessageFactory.makeErrorMissingArgument("-description",""),false,false);
                      } 
                      modifyflag = true;
                      if ( Settings.description.startsWith("-") )
                       {
                           throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.description),false,false);
                       }
                       else if (Settings.description.length() > 1000)
                       {
                           throw new StatsException(MessageFactory.makeErrorTooLongDescription(),false,false);
                       }
                      listArgs.remove(i);
                      i--;
                   }
                   else 
                   {
                     if (flag == false)
                     {
                         if (val.trim().equals(""))
                         {
                            throw new StatsException(MessageFactory.makeErrorMissingArgument("-modify",""),false,false);
                         }
                         else if (isMissingArg(val, "-modify"))
                         {
                             // A top-level option after a rename or description ends the scan
                             // without a stat list; with no change seen yet, the argument is
                             // missing.
                             if (modifyflag == true)
                                break; 
                             else                                
                                throw new StatsException(MessageFactory.makeErrorMissingArgument("-modify",""),false,false);    
                         }
                         else if ( val.startsWith("-") )
                         {
                             throw new StatsException(MessageFactory.makeErrorUnknownOption(val),false,false);
                         }
                         else 
                         {
                             Settings.statsContent = Arrays.asList(server_stats.splitOnComma(val.trim(), true));
                             listArgs.remove(i);
                             i--;
                             flag = true;
                             modifyflag = true;
                         } 
                     }
                   }
                }
                // Reached when neither -rename, -description nor a stat list was found.
                if (modifyflag == false)
                {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-modify",""),false,false);   
                }
            }
       } catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-modify"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-modify"),false,false);                  
              }
          }
       
        //nas_stats -add option
       try{
            if ( cap.argExists("-add", null)) 
            {
                // -add takes a group name and one comma-separated stat list, validated the same
                // way as for -create.
                int l = listArgs.indexOf("-add"); 
                Settings.addstatssmode = cap.getSwitchBoolean("-add");
                boolean flag = false;
                Settings.Operation = "add";
                if (l == listArgs.size() || isMissingArg((String) listArgs.get(l), "-add"))
                {
                     throw new StatsException(MessageFactory.makeErrorMissingArgument("-add",""),false,false);
                }
                Settings.statGroupName = (String) listArgs.get(l); 
                if (Settings.statGroupName.trim().equals(""))
                {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-add",""),false,false);
                }
                else if ( Settings.statGroupName.startsWith("-") )
                {
                    throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.statGroupName),false,false);
                }
                listArgs.remove(l);
                for (int i = l ; i < listArgs.size() ; ++i)
                {                  
                    String val = (String) listArgs.get(i);
                   if (flag == false)
                   {
                        if (isMissingArg(val, "-add") || val.trim().equals(""))
                        {
                           
                           throw new StatsException(MessageFactory.makeErrorMissingArgument("-add",""),false,false);
                        }
                        else if ( val.startsWith("-") )
                        {
                            throw new StatsException(MessageFactory.makeErrorUnknownOption(val),false,false);
                        }
                        else 
                        {
                            // After the list is removed, flag stops this block from treating any
                            // later token as another list.
                            Settings.statsContent = Arrays.asList(server_stats.splitOnComma(val.trim(), true));
                            listArgs.remove(i);
                            flag = true;
                        } 
                   }
                } 
                if (flag == false)
                {
                   throw new StatsException(MessageFactory.makeErrorMissingArgument("-add",""),false,false);   
                }      
            }
       }
       catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-add"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-add"),false,false);                  
              }
          }
  
       try{
            //nas_stats -remove option
            if ( cap.argExists("-remove", null)) 
            {
                // -remove takes a group name and one comma-separated list of statistics or groups,
                // with the same checks as -add.
                int l = listArgs.indexOf("-remove");  
                Settings.removestatssmode = cap.getSwitchBoolean("-remove");
                boolean flag = false;
                Settings.Operation = "remove";    
                
                if (l == listArgs.size() || isMissingArg((String) listArgs.get(l), "-remove"))
                {
                      throw new StatsException(MessageFactory.makeErrorMissingArgument("-remove",""),false,false);    
                }
                Settings.statGroupName = (String) listArgs.get(l);
                if (Settings.statGroupName.trim().equals(""))
                {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-remove",""),false,false);
                }
                else if ( Settings.statGroupName.startsWith("-") )
                {
                    throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.statGroupName),false,false);
                }
                listArgs.remove(l);
                for (int i = l; i < listArgs.size() ; ++i)
                {
                   String val = (String) listArgs.get(i);
                   if (flag == false)
                   {
                      
                        if (isMissingArg(val, "-remove") || val.trim().equals(""))
                        {
                           throw new StatsException(MessageFactory.makeErrorMissingArgument("-remove",""),false,false);
                        }
                        else if ( val.startsWith("-") )
                        {
                            throw new StatsException(MessageFactory.makeErrorUnknownOption(val),false,false);
                        }
    
                        else 
                        {
                            Settings.statsContent = Arrays.asList(server_stats.splitOnComma(val.trim(), true));
                            listArgs.remove(i);
                            flag = true;
                        } 
                   }
                }
                if (flag == false)
                {
                   throw new StatsException(MessageFactory.makeErrorMissingArgument("-remove",""),false,false);     
                }       
            }
        }
       catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-remove"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-remove"),false,false);                  
              }
          }

        //nas_stats -delete option
       try{
            if ( cap.argExists("-delete", null)) 
            {
                // -delete takes a group name and optional -Force tokens directly after it; only
                // one -Force is allowed.
                int l = listArgs.indexOf("-delete");
                Settings.deletestatsgroupmode = cap.getSwitchBoolean("-delete");  
                Settings.Operation = "delete";               
                if (l == listArgs.size() || isMissingArg((String) listArgs.get(l), "-delete"))
                {     
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-delete",""),false,false);
                }
                Settings.statGroupName = (String) listArgs.get(l);
                if (isMissingArg(Settings.statGroupName, "-delete") || Settings.statGroupName.trim().equals(""))
                {
                    throw new StatsException(MessageFactory.makeErrorMissingArgument("-delete",""),false,false);
                }
                else if ( Settings.statGroupName.startsWith("-") )
                {
                    throw new StatsException(MessageFactory.makeErrorUnknownOption(Settings.statGroupName),false,false);
                }
                listArgs.remove(l);
                Settings.isForceOpt = false;
                // Consumes contiguous -Force tokens; the first other token stops the scan and is
                // left for the leftover check.
                for (int i = l; i < listArgs.size() ; ++i)
                {
                   String val = (String) listArgs.get(i);
                   if(val.equals("-Force") && !Settings.isForceOpt)
                   {                    
                       Settings.isForceOpt = true;
                       listArgs.remove(i);
                       i--;
                   }
                   else if(val.equals("-Force") && (Settings.isForceOpt))
                   {
                       throw new StatsException(MessageFactory.makeErrorDuplicateOption("-Force"),false,false);
                   }
                   else
                   {
                       break;
                   }
                }
            }           
        }   
       catch(IllegalArgumentException e){
              if(e.getMessage().contains("Duplicate") || e.getMessage().contains("duplicated"))
              {
                  throw new StatsException(MessageFactory.makeErrorDuplicateOption("-delete"),false,false);
              }
              else
              {
                  throw new StatsException(MessageFactory.makeErrorInvalidArgument("-delete"),false,false);                  
              }
          }
        
        // check that there are no remaining arguments
        if (!cap.isEmpty()) //if cmdline not empty check if the remaining arguments are legal
        {
            String remArg = cap.getArg();
            if(DEBUG) System.err.println("Invalid/Unknown argument: " + remArg);
            throw new StatsException(MessageFactory.makeErrorUnknownOption(remArg),false,false);
        }
    } 
    
 
    /**
     * Prints the current usage text to standard error and ends the process with status 1, so
     * callers do not continue after it.
     */
    private static void printUsage(){

        System.err.println(USAGE_MESSAGE );

        System.exit(1);
    }
    
    /**
     * Sums the sizes of the files listed directly in NAS_DB/stat_groups and returns true at or
     * above 20*1024*1024 = 20,971,520 bytes. Create, modify and add call it before writing; remove
     * and delete do not.
     */
    public static boolean isDBFileSizeatMaxLimit()
    {
        long fileSize = 0;
        File[] files = new File(Settings.NAS_DB+"/stat_groups/").listFiles();
        for (int i=0; i<files.length;i++) {
            fileSize += files[i].length();
        }
        if(fileSize >= (20*1024*1024))
        {
           return true;  
        }
        else
        {
            return false;
        }
    }
    
    
    /**
     * Converts a visibility constant into the name sent to the server query; an unknown value
     * gives "".
     */
    public static String getVisibilityName(int val)
    {
        String visname = "";
        
        if(val == Global.PRODUCT)
                     visname = "product";
        else if(val == Global.SUPPORT)
                     visname = "support";
        else if(val == Global.ENG)
                     visname = "eng";
     
     return visname;
     
    }
    
    /**
     * A name is valid when it contains none of the characters double quote, backslash, slash,
     * single quote or comma, and is not a statistic path on any server that answers. It is
     * lowercased and "all-elements" becomes "*" before lookup. Each server is queried at the eng
     * level whatever the caller's level. The method throws when no server is listed or none
     * answers, and returns true only when every answering server lacks the name.
     */
    public static boolean isvalidStatGroupName(String name) throws StatsException
    {
        if(name.contains("\"") || name.contains("\\") || name.contains("/") || name.contains("'") || name.contains(","))
        {
           return false;
        }  
        List<String> dmList = getDataMoverList();
        if(dmList.isEmpty())
        {
            throw new StatsException(MessageFactory.makeErrorNoDMAvail(),false,false);
        }
        String slname = name.toLowerCase().replaceAll("all-elements", "*");
        int invalidst = 0;
        int invalidsv = 0;
        for (String dm : dmList)
        {
            Settings.portNumber = server_stats.getPortNumber(dm, Settings.NAS_DB, Settings.BINPATH, true);
            if(initializeStatPathInfoMap(dm, Settings.portNumber, "eng"))
            {
                if(!statpathinfoMap.containsKey(slname))
                {
                    // A name that is not a literal key may still name a set member, so it is also
                    // tried in the generic form resolveSetElement produces.
                    String sname = resolveSetElement(slname);    
                    if(!statpathinfoMap.containsKey(sname.toLowerCase()))
                    {
                        invalidst++;
                    }
                }
            }
            else
            {
                invalidsv++;
            }
            // Cleared after each server so the next server's paths are not mixed in; the map is
            // empty when the method returns.
            statpathinfoMap.clear();
        }
        // For example, with three servers of which one did not answer (invalidsv 1) and the name
        // was unknown on both others (invalidst 2), 2 equals 3 - 1 and the name is valid; if
        // either answering server knows the path, it is not.
        if(invalidsv == dmList.size())
            throw new StatsException(MessageFactory.makeErrorNoDMAvail(),false,false);
        else if(invalidst == (dmList.size() - invalidsv))
            return true;
        else
            return false;
    }
    
  
    /**
     * Splits statsContent into nested groups and plain statistic paths and replaces it with a
     * normalized list in input order. A leading "~" is stripped and db decides which kind an entry
     * is. A group is added once as "~" plus its stored name, and its level is recorded in visMap;
     * a group above the caller's level is an invalid name and the group itself is a self-nesting
     * error. Plain paths are deduplicated and passed to determineVisibility, which checks that
     * they exist and records their levels. For example ["~g2", "a.b", "a.b", "g2"] becomes ["~g2",
     * "a.b"] when g2 is a group.
     */
    public static void checkStatpaths() throws StatsException
    {
        List<String> stats = new ArrayList<String>();
        List<String> sgstats = new ArrayList<String>();  
        // A fresh map each call, so containsValue afterwards reflects only the contents just
        // checked.
        visMap = new HashMap<String, Integer>();
        
        for(String val : Settings.statsContent)
        {
            // Remove "~" character from the start of String
            if(val.startsWith("~"))
            {
                val = val.substring(1);
            }
            StatGroup sg = db.get(val);
            if(sg !=null)
            {
                if(!stats.contains("~".concat(sg.name)))
                {
                  if(sg.vis <= Settings.VIS)
                  {
                      if(!sg.name.equals(Settings.statGroupName))
                      {    
                          stats.add("~".concat(sg.name));
                          // visMap is keyed by the name as typed, while stats holds the stored
                          // spelling.
                          visMap.put(val, sg.vis);
                      }
                      else
                      {
                          throw new StatsException(MessageFactory.makeErrorSelfNestedSG(),false,false);
                      }
                 }
                 else
                 {
                    throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(sg.name),false,false); 
                 }
                }
            }
            else
            {
                if(!stats.contains(val))
                {
                    stats.add(val);
                }
                if(!sgstats.contains(val))
                {
                    sgstats.add(val);
                }
            }    
        }  
        // The server list is fetched only when plain paths need checking, so a list made only of
        // groups never contacts the servers.
        if(!sgstats.isEmpty())
        {
            List<String> dmList = getDataMoverList();
            if(dmList.isEmpty())
            {
                throw new StatsException(MessageFactory.makeErrorNoDMAvail(),false,false);
            }
            determineVisibility(dmList, Settings.VIS, sgstats);                 
        }
        Settings.statsContent = stats;
    
    }
    
    /**
     * Tries servers in nas_server order until one knows every path. On that server each path's
     * info line is collected, then the second comma field (p, s or e) sets the path's level in
     * visMap. A path unknown on one server moves the search to the next; when the last server is
     * reached, the first unknown path is reported. A server that does not answer is skipped; if
     * the last one does not answer, a no-server error is raised when no path was found unknown
     * earlier, otherwise the unknown-path error.
     */
    public static void determineVisibility(List<String> dmList, int visibility, List<String> sgstats) throws StatsException
    {
         int flag = 1;
         String errstat = "";
         List<String> allsgstats = new ArrayList<String>();            
         ObjectResolver vres = new ObjectResolver("", Settings.NAS_DB, Settings.BINPATH, false);  
         Iterator it = dmList.iterator();
         while(it.hasNext())
         {
             final String dm = (String)it.next();
             Settings.portNumber = server_stats.getPortNumber(dm, Settings.NAS_DB, Settings.BINPATH, true);
             // Cleared so that lookups for this server see only this server's paths.
             statpathinfoMap.clear();
             boolean sgexists = true;
             try{
             if(initializeStatPathInfoMap(dm, Settings.portNumber, getVisibilityName(visibility))) 
             {
                 for(String sgstat : sgstats)
                 {
                     String statPath = sgstat.toLowerCase().replaceAll("all-elements", "*");                   
                     // A path that resolveElementIDs changes is rejected as unknown rather than
                     // checked further.
                     String IDSPath = vres.resolveElementIDs(statPath);
                     if(!IDSPath.equals(statPath))
                     {
                         throw new StatsException(MessageFactory.makeErrorUnknownStat(sgstat),false,false);
                     }
                     // A trailing ".*" is dropped so that the lookup hits the set's own entry.
                     if (statPath.endsWith(".*"))
                     {          
                        statPath = statPath.substring(0,statPath.length() -2);
                     }
                     String sname = vres.resolveElementNames(statPath.replace("id=", ""));
                     if(statpathinfoMap.containsKey(sname))
                     {
                         allsgstats.add(statpathinfoMap.get(sname));
                     }
                     else
                     {
                        String setstats = resolveSetElement(sname);         
                        if(DEBUG) System.out.println("Resolved statistic path :" + setstats);
                        if(statpathinfoMap.containsKey(setstats.toLowerCase()))
                        {
                            // The generic entry's first field is replaced with the path as typed,
                            // so visMap keys use the user's spelling; for example a line
                            // "x.*.y,p,..." found for "x.e1.y" is stored as "x.e1.y,p,...".
                            String tokvals[] = server_stats.splitOnComma(statpathinfoMap.get(setstats.toLowerCase()), false);
                            allsgstats.add(statpathinfoMap.get(setstats.toLowerCase()).replace(tokvals[0], sgstat));                        
                        }
                        else
                        { 
                            sgexists = false;
                             if(flag == 1)
                             {
                                    errstat = sgstat;
                                    flag = 0;
                             }
                             // Partial results from a server that lacks one path are discarded so
                             // they do not mix with the next server's.
                             allsgstats.clear();
                             break;          
                        }
                       }
                     }
                      if(!sgexists && !it.hasNext())                     
                    {
                        throw new StatsException(MessageFactory.makeErrorUnknownStat(errstat),false,false);
                    }                                     
             }
             else
             {
                 if (!it.hasNext())
                 {      
                     if(flag == 1)   
                     {
                        throw new StatsException(MessageFactory.makeErrorNoDMAvail(),false,false);
                     }
                     else
                     {
                        throw new StatsException(MessageFactory.makeErrorUnknownStat(errstat),false,false); 
                     }
                 }
                 sgexists = false;
             }
             }
             catch(StatsException e)
             {
                 try{
                     System.err.println(OutputFormatter.getCCMDMessage(e, null));
                 }
                 catch(Exception ex){
                     if(DEBUG) ex.printStackTrace();
                 }
                 finally{
                     System.exit(e.getExitCode());
                 }
             }
             // The first server that knows every path ends the search.
             if(sgexists)                    
                    break;                    
         }
        
        for(String val : allsgstats)
        {
            String tokens[] = server_stats.splitOnComma(val,  true);
            // Lines whose visibility letter is not p, s or e add no entry to visMap.
            if(tokens[1].equals("p"))
               visMap.put(tokens[0], Global.PRODUCT); 
            else if(tokens[1].equals("s"))
               visMap.put(tokens[0], Global.SUPPORT); 
            else if(tokens[1].equals("e"))
               visMap.put(tokens[0], Global.ENG); 
        }   
    }
    
    /**
     * Keeps the memberOf back-links of nested groups consistent with the operation in
     * Settings.Operation. It expects statsContent entries in stored form, with "~" marking groups,
     * and every "~" name to exist in db. create and add link each nested group to this one; remove
     * unlinks the removed ones; modify relinks according to whether the name, the contents or both
     * changed. delete unlinks this group's nested groups and also removes this group from every
     * group that contains it.
     */
    public static void updateMemberof() throws StatsException
    {
        StatGroup sg;
        if(Settings.Operation.equals("create") || Settings.Operation.equals("add"))
        {
             for(String val : Settings.statsContent)
             {
                 if(val.startsWith("~"))
                 {
                     sg = db.get(val.substring(1));
                     sg.memberOf.add(Settings.statGroupName);
                     db.put(sg);
                 }
             }
        }
        else if(Settings.Operation.equals("delete"))
        {
               for(String val : Settings.statsContent)
             {
                 if(val.startsWith("~"))
                 {
                     sg = db.get(val.substring(1));
                     sg.memberOf.remove(Settings.statGroupName);
                     db.put(sg);
                 }
             }       
             
              // For each container, the deleted group's "~" entry is dropped and the remaining
              // contents are checked again. checkStatpaths rewrites Settings.statsContent and
              // visMap, which is why they are reassigned for every container. Its level is then
              // lowered to the highest one still present and never raised; for example a container
              // at ENG whose remaining contents are SUPPORT and PRODUCT becomes SUPPORT.
              for(String val : Settings.memberOf)
             {
                 sg = db.get(val);
                 sg.stats.remove("~"+Settings.statGroupName);
                 Settings.statsContent = sg.stats;
                 checkStatpaths();
                 if(!visMap.containsValue(sg.vis))
                 {
                     if(sg.vis == Global.ENG)
                     {
                         if(!visMap.containsValue(Global.ENG))
                         {
                             if(visMap.containsValue(Global.SUPPORT))
                             {
                                 sg.vis = Global.SUPPORT;
                             }
                             else if(visMap.containsValue(Global.PRODUCT))
                             {
                                 sg.vis = Global.PRODUCT;
                             }                       
                         }
                     }
                     else if(sg.vis == Global.SUPPORT)
                     {
                         if(!visMap.containsValue(Global.SUPPORT) &&  visMap.containsValue(Global.PRODUCT))
                         {
                             sg.vis = Global.PRODUCT;
                         }                   
                     }                    
                 }
                 db.put(sg);
             }
             
        }
        else if(Settings.Operation.equals("modify"))
        {
            // Both changed: old links are removed under the old name and the new contents are
            // linked under the new name.
            if(Settings.isModifyNameChange && Settings.isModifyStatChange)
            {
                for(String val : Settings.existStatsContent)
                {
                   if(val.startsWith("~"))
                    {
                        sg = db.get(val.substring(1));
                        sg.memberOf.remove(Settings.statGroupName);
                        db.put(sg);
                    }
                }
                for(String val : Settings.statsContent)
                {
                    if(val.startsWith("~"))
                    {
                        sg = db.get(val.substring(1));
                        sg.memberOf.add(Settings.statGroupNewName);
                        db.put(sg);
                    }
                }   
              
            }    
            else if(!Settings.isModifyNameChange && Settings.isModifyStatChange)
            {
                for(String val : Settings.existStatsContent)
                {
                   if(val.startsWith("~"))
                    {
                        sg = db.get(val.substring(1));
                        sg.memberOf.remove(Settings.statGroupName);
                        db.put(sg);
                    }
                }
                for(String val : Settings.statsContent)
                {
                    if(val.startsWith("~"))
                    {
                        sg = db.get(val.substring(1));
                        sg.memberOf.add(Settings.statGroupName);
                        db.put(sg);
                    }
                }  
            }
            else if(Settings.isModifyNameChange && !Settings.isModifyStatChange)
            {
                // Only the name changed: the old name is replaced in place in each nested group's
                // memberOf, relying on indexOf finding it.
                for(String val : Settings.existStatsContent)
                {
                   if(val.startsWith("~"))
                    {
                        sg = db.get(val.substring(1));
                        sg.memberOf.set(sg.memberOf.indexOf(Settings.statGroupName), Settings.statGroupNewName);
                        db.put(sg);
                    }
                }   
                
            }  
        }
        else if(Settings.Operation.equals("remove"))
        {
               for(String val : Settings.statsContent)
             {
                 if(val.startsWith("~"))
                 {
                     sg = db.get(val.substring(1));
                     sg.memberOf.remove(Settings.statGroupName);
                     db.put(sg);
                 }
             }                
        }    
    }
    
    /**
     * Runs nas_server from NAS_DB/bin with a five-field format and keeps the first field of each
     * output line whose fourth field is "nas". A line must split on single spaces into more than
     * five pieces to be considered. An empty list means no line matched; an I/O failure prints the
     * formatted error and ends the process.
     */
    public static List<String> getDataMoverList()
    {
        List<String> dmList = new ArrayList<String>();        
        String[] ma = new String[] { Settings.NAS_DB + Settings.BINPATH+"/nas_server",  "-query:*",
          "-format:%s %s %s %s %s\\n", "-fields:Name,slot,Version,Type,StatusActual" };
        try {
            String line = null;
            BufferedReader reader = null;
            String[] fields = null;
            final Process process = Runtime.getRuntime().exec(ma);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((null != (line = reader.readLine()))){
                fields = line.split(" ");
                if (fields.length > 5 ){
                    if((fields[3].equals("nas")))
                            dmList.add(fields[0]);
                }
            }
            // Ends nas_server if still running and closes its pipes.
            process.destroy();
        } catch (final IOException e) {
            if(DEBUG) System.err.println("Unable to get system information.");
            try{
                throw new StatsException(MessageFactory.makeErrorInvalidNasQueryResults("nas_server"), e , false,false);
            }
            catch(StatsException e2){
                try{
                    System.err.println(OutputFormatter.getCCMDMessage(e2, null));
                }
                catch(Exception ex){
                    if(DEBUG) ex.printStackTrace();
                }
                finally{
                    System.exit(e2.getExitCode());
                }
            }
        }

        return dmList;
    }
    
    /**
     * Runs in three phases: reading and parsing arguments, where an error prints the message
     * followed by usage; the mutual-exclusion check; and execution of exactly one operation. Each
     * phase ends the process through System.exit on error.
     */
    public static void main(String[] args) {
        boolean printUsage = false;
        try {
          
             getNasVars();

              // The hook is registered before parsing, so it is also in place for the exits that
              // printUsage and the error paths make.
              ShutdownEnv shutd = new ShutdownEnv(db, Settings.NAS_DB);
              Runtime.getRuntime().addShutdownHook(shutd);

              String[] extArgs = extendShortHandOptions(args);
              CmdArgParser cap = new CmdArgParser(extArgs);
              try{
                   parseArgs(cap);
              }
              catch(StatsException e)
              {
                 // printUsage is set only for parse errors, so errors from getNasVars or from
                 // option expansion print the message without usage.
                 printUsage = true;
                 throw e;  
              }    
              
        }
        catch (final StatsException e) {       
          System.err.println(OutputFormatter.getCCMDMessage(e, null));  
          if(printUsage)
                    System.err.println(USAGE_MESSAGE);         
          System.exit(e.getExitCode());
        }          
        catch (final IllegalArgumentException | IllegalStateException e) {          
           // These exceptions end the process with status 1 and no message.
           System.exit(1);
        }
        
        try {
            
            // Collects each operation that parsing enabled; more than one is rejected with their
            // names joined by commas, for example "-list,-info".
            List tempList = new ArrayList();
            
            if (Settings.listmode)            
             tempList.add("-list");         

            if (Settings.infomode) 
             tempList.add("-info"); 

            if (Settings.createstatsgroupmode)
             tempList.add("-create");

            if (Settings.modifystatsgroupmode)
             tempList.add("-modify"); 

            if (Settings.addstatssmode)
             tempList.add("-add"); 

            if (Settings.removestatssmode) 
             tempList.add("-remove");

            if (Settings.deletestatsgroupmode)
             tempList.add("-delete");

            if (Settings.databasemode) 
             tempList.add("-database");                  

            // if databasemode is specified alone, then check the suboptions            
            if(Settings.databasemode && !Settings.listmode && !Settings.infomode && !Settings.createstatsgroupmode && !Settings.modifystatsgroupmode && !Settings.addstatssmode && !Settings.removestatssmode && !Settings.deletestatsgroupmode)
            {
                 // For -database alone, its suboptions are counted instead, so "-install -verify"
                 // is rejected as "-install,-verify".
                 tempList.clear();
                 if(Settings.installmode)
                    tempList.add("-install"); 
                 if(Settings.upgrademode)
                    tempList.add("-upgrade"); 
                 if(Settings.recovermode)
                    tempList.add("-recover"); 
                 if(Settings.verifymode)
                    tempList.add("-verify"); 
            } 
            if (tempList.size() > 1) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i <= tempList.size()-1; i++) {
                    sb = sb.append((String)tempList.get(i)).append(",");
                }
                String options = sb.toString().substring(0, sb.length() - 1);
                if(DEBUG) System.err.println("The following options are mutually exclusive: " + options);
                throw new StatsException(MessageFactory.makeErrorMutuallyExclusiveOptions(options), false,false);
            } 
           
        }
        catch (final StatsException e) {       
                   try{
                      System.err.println(OutputFormatter.getCCMDMessage(e, null));  
                      }
                      catch(Exception ex){
                          if(DEBUG) ex.printStackTrace();
                      }
                         finally{
                            System.err.println(USAGE_MESSAGE);    
                            System.exit(e.getExitCode());
               }
        }
        catch (final IllegalArgumentException e) {
          System.exit(1);        
        }                  
        
        try {
            // Database maintenance commands manage the store themselves, so no setup is done for
            // them; -info and -list use the two-argument setup, and all other operations use the
            // one-argument form.
            if(Settings.installmode || Settings.recovermode || Settings.upgrademode || Settings.verifymode)            
            {                     
            }
            else if (Settings.infomode || Settings.listmode)
            {
               db.setup(Settings.NAS_DB, true);
            }
            else
            {
               db.setup(Settings.NAS_DB);
            }
            if(Settings.installmode)
            {
               CreateSystemGroupsDB createsysgrps = new CreateSystemGroupsDB();                 
               db.dbinstall(Settings.NAS_DB, db, createsysgrps);     
               System.out.println("nas_stats: installation completed successfully.");
            } 
            else if(Settings.recovermode)
            {
               CreateSystemGroupsDB createsysgrps = new CreateSystemGroupsDB();                   
               try{ 
                   // A DatabaseException from recovery is reported as BDBHandler reports one, and
                   // no success message is printed here.
                   db.dbrecover(Settings.NAS_DB, Settings.isForceOpt, db, createsysgrps);                  
               } catch (DatabaseException e)
               {
                   if (DEBUG) e.printStackTrace();
                   throw new StatsException(com.emc.nas.ccmd.cs_core.status.adminrole.MessageFactory.makeErrorUser_not_authorized(), false, false);
               }
            } 
            else if(Settings.upgrademode)
            {
                CreateSystemGroupsDB createsysgrps = new CreateSystemGroupsDB();                 
                db.dbupgrade(Settings.NAS_DB, db, createsysgrps);               
                System.out.println("nas_stats: upgrade completed successfully.");
            } 
            else if(Settings.verifymode)
            {                
                BDBHandler.verifyDatabase(Settings.NAS_DB, true);
            } 
            else if(Settings.infomode)
            {
                List infolist = new ArrayList();
                String rtnString;
                StringBuffer buffer = new StringBuffer();
                // The -all output and named groups go to standard output, each named group
                // printed once even if repeated. An unknown or hidden name stops the whole
                // listing with an error.
                if(Settings.counters.get(0).equals("-all"))
                {
                    // With -all, every group visible at the caller's level is printed; an unknown
                    // or hidden name in the named list ends the whole listing with an error.
                    rtnString = getAllSGInfo(db, Settings.VIS);
                    System.out.println(rtnString);                    
                }
                else
                {
                    for(String val : Settings.counters)
                    {
                        if (!infolist.contains(val))
                        {
                            rtnString = getSGInfo(db, Settings.VIS, val);
                            buffer.append(rtnString);                       
                            infolist.add(val);
                        }
                    }
                    System.out.println(buffer.toString());
                }
            }
            else if(Settings.listmode)
            {
                String sgList = "";
                
                // Type is padded to 18 columns so the header lines up with the rows printSGList
                // prints.
                sgList = sgList + OutputFormatter.padStrEnd("Type", 18);    
                sgList = sgList + "Name";
                System.out.println(sgList);  
                printSGList(db, Settings.VIS);
            }
            else
            {   
              if(Settings.Operation.equals("create"))
              {
                  // Names ending in "-std" are refused, as is any name isvalidStatGroupName
                  // rejects, including one that equals a statistic path.
                  if((Settings.statGroupName.endsWith("-std")) || !isvalidStatGroupName(Settings.statGroupName))
                  {
                        throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(Settings.statGroupName),false,false);
                  }
                  StatGroup sg2 = db.get(Settings.statGroupName);
                  if(sg2 !=null)
                      throw new StatsException(MessageFactory.makeErrorStatGroupExist(sg2.name),false,false);
                  
                  if(isDBFileSizeatMaxLimit())
                  {
                      throw new StatsException(MessageFactory.makeErrorMaxDbSize(), false, false);
                  }
                  
                  // Normalizes the contents and fills visMap before the level is chosen below.
                  checkStatpaths();
                  if(Settings.description ==null)
                  {
                      Settings.description = Settings.statGroupName;
                  }
                  // The new group's level is lowered to the highest level among its contents and
                  // never raised; for example a caller at ENG creating a group whose contents are
                  // all PRODUCT stores it at PRODUCT.
                  if(Settings.VIS == Global.ENG)
                  {
                      if(!visMap.containsValue(Global.ENG))
                      {
                             if(visMap.containsValue(Global.SUPPORT))
                             {
                                 Settings.VIS = Global.SUPPORT;
                             }
                             else if(visMap.containsValue(Global.PRODUCT))
                             {
                                 Settings.VIS = Global.PRODUCT;
                             }                       
                      }
                  }
                  else if(Settings.VIS == Global.SUPPORT)
                  {
                      if(!visMap.containsValue(Global.SUPPORT) &&  visMap.containsValue(Global.PRODUCT))
                      {
                            Settings.VIS = Global.PRODUCT;
                      }                   
                  }
                  
                  // Back-links are written before the group record itself, using the normalized
                  // statsContent.
                  updateMemberof();
                  StatGroup sg = new StatGroup(Settings.statGroupName, Settings.description, Settings.statsContent, Settings.memberOf, false, Settings.VIS);
                  db.put(sg);
                  System.out.println("'" + Settings.statGroupName + "' created successfully");
              }
              if(Settings.Operation.equals("delete"))
              {
                  // System-defined groups cannot be deleted, and a group above the caller's level
                  // is reported as not existing.
                  StatGroup sg = db.get(Settings.statGroupName);
                  if(sg != null)
                  {
                    if(sg.isSysDefined)
                        throw new StatsException(MessageFactory.makeErrorSystemStatGroup(sg.name,"deleted"),false,false);
                    else
                    {
                        if(Settings.VIS < sg.vis)                           
                           throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
                        else
                        {
                            // Loads the stored contents and containers into Settings so
                            // updateMemberof's delete branch walks the real links.
                            Settings.statGroupName = sg.name;
                            Settings.statsContent = sg.stats;
                            Settings.memberOf = sg.memberOf;
                            StringBuffer output = new StringBuffer();    
                            for (Iterator i = sg.memberOf.iterator(); i.hasNext();) {
                                output.append( (String)i.next());
                                if (i.hasNext()) {
                                    output.append( ',');
                                }
                            }
                            if(output.length()>0)
                           System.out.println("'" + sg.name + "' is used in group(s): " + output.toString() + ".");
                           // With -Force, the group is unlinked and deleted without asking, even
                           // when other groups contain it.
                           if(Settings.isForceOpt)
                           {
                               updateMemberof();
                               db.delete(sg);
                               System.out.println("'" + sg.name + "' deleted successfully.");
                           }
                           else 
                           {
                                if(output.length() > 0)
                                {
                                String choice = "";
                                try    
                                {
                                BufferedReader breader = new BufferedReader(new InputStreamReader(System.in));
                                // The prompt repeats until the answer is exactly "Y" or "N" or
                                // input ends. End of input, or an I/O error that leaves choice
                                // empty, deletes nothing and prints nothing.
                                while(choice != null)                                
                                {   
                                   System.out.print("Clear " + "'" + sg.name + "'" +  " from other groups? [Y/N] ");
                                   choice = breader.readLine();
                                   if(choice == null || choice.equals("Y") || choice.equals("N"))
                                           break;                                               
                                }
                                }
                                catch(IOException e)
                                {} 
                               if("Y".equals(choice))
                               {
                                    updateMemberof();
                                    db.delete(sg);
                                    System.out.println("'" + sg.name + "' deleted successfully.");  
                               }
                               else if("N".equals(choice))
                               {
                                   // Declining leaves the group in place and ends with a warning
                                   // that lists its containers.
                                   throw new StatsException(MessageFactory.makeWarningExistAsMemberInStatGroup(sg.name,output.toString()),false,false);  
                               }
                            } 
                            else
                            {
                                updateMemberof();
                                db.delete(sg);
                                System.out.println("'" + sg.name + "' deleted successfully.");
                            }
                           }
                        }
                    }
                  }
                  else
                      throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
              }
              if(Settings.Operation.equals("modify"))
              {
                  // Modify builds an updated copy sggroup from the stored group, applies the
                  // description, new name and contents to it, stores it, and then handles the
                  // rename. System groups are refused and a group above the caller's level is
                  // reported as not existing.
                  StatGroup sg = db.get(Settings.statGroupName);
                  if(sg != null)
                  {
                      if(sg.isSysDefined)
                        throw new StatsException(MessageFactory.makeErrorSystemStatGroup(sg.name,"modified"),false,false);
                      if(Settings.VIS < sg.vis)                          
                           throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
                                                   
                      if(isDBFileSizeatMaxLimit())
                      {
                          throw new StatsException(MessageFactory.makeErrorMaxDbSize(), false, false);
                      }
                      Settings.statGroupName = sg.name;
                      StatGroup sggroup = new StatGroup( sg.name, sg.description, sg.stats, sg.memberOf, sg.isSysDefined, sg.vis);  
                      // The old contents are kept so updateMemberof can unlink groups that are no
                      // longer nested.
                      Settings.existStatsContent = sg.stats;
                      if(Settings.description != null)
                      {
                          sggroup.description = Settings.description;
                      }
                      if(Settings.statGroupNewName != null)
                      {
                          if((Settings.statGroupNewName.endsWith("-std")) || !isvalidStatGroupName(Settings.statGroupNewName))
                          {
                              throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(Settings.statGroupNewName),false,false);
                          }
                          if(Settings.statGroupNewName != sg.name)
                          {
                              Settings.isModifyNameChange = true;
                          }
                          // The new name must not already belong to a group.
                          StatGroup groupname = db.get(Settings.statGroupNewName);
                          if(groupname != null)
                              throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(Settings.statGroupNewName),false,false);  
                          sggroup.name = Settings.statGroupNewName;
                      }
                      if(!Settings.statsContent.isEmpty())
                      {
                          checkStatpaths();                          
                          // Arrays.equals compares in order, so the same contents in a different
                          // order count as a change. The level is recalculated only when the
                          // contents change, using the same lowering as create.
                          if(Arrays.equals(sggroup.stats.toArray(), Settings.statsContent.toArray()))
                          {
                                Settings.isModifyStatChange = false;    
                          }
                          else
                          {
                                Settings.isModifyStatChange = true;
                                sggroup.stats = Settings.statsContent;
                                if(Settings.VIS == Global.ENG)
                                {
                                    if(!visMap.containsValue(Global.ENG))
                                    {
                                        if(visMap.containsValue(Global.SUPPORT))
                                        {
                                            Settings.VIS = Global.SUPPORT;
                                        }
                                        else if(visMap.containsValue(Global.PRODUCT))
                                        {
                                            Settings.VIS = Global.PRODUCT;
                                        }                       
                                    }
                                }
                                else if(Settings.VIS == Global.SUPPORT)
                                {
                                    if(!visMap.containsValue(Global.SUPPORT) &&  visMap.containsValue(Global.PRODUCT))
                                    {
                                         Settings.VIS = Global.PRODUCT;
                                    }                   
                                }
                                sggroup.vis = Settings.VIS;
                            } 
                      }
                      updateMemberof();
                      db.put(sggroup);
                      // After a rename, each container's "~old" entry is replaced by "~new",
                      // relying on indexOf finding it, and only then is the record under the old
                      // name deleted.
                      if(Settings.isModifyNameChange)
                      {
                          for(String val : sggroup.memberOf)
                          {
                              StatGroup membersg = db.get(val);
                              membersg.stats.set(membersg.stats.indexOf("~".concat(Settings.statGroupName)), "~".concat(Settings.statGroupNewName));
                              db.put(membersg);
                          }
                          db.delete(sg);
                      }                      
                      System.out.println("'" + Settings.statGroupName +  "' modified successfully.");
                  }
                  else
                  {
                      throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
                  }
              }
              if(Settings.Operation.equals("add"))
              {
                  // Add refuses system groups and hidden groups and checks the size limit before
                  // normalizing the new contents.
                  StatGroup sg = db.get(Settings.statGroupName);
                  if(sg != null)
                  {
                      if(sg.isSysDefined)
                        throw new StatsException(MessageFactory.makeErrorSystemStatGroup(sg.name,"extended"),false,false);
                      if(Settings.VIS < sg.vis)                            
                           throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
                                                   
                      if(isDBFileSizeatMaxLimit())
                      {
                          throw new StatsException(MessageFactory.makeErrorMaxDbSize(), false, false);
                      } 
                      Settings.statGroupName = sg.name;
                      if(!Settings.statsContent.isEmpty())
                      {
                        checkStatpaths();
                        // Adding can raise the group's level toward the caller's but not lower it:
                        // to the caller's level when some new item has it, otherwise to SUPPORT
                        // for an ENG caller when a new item is SUPPORT; for example a PRODUCT
                        // group extended by an ENG caller with a SUPPORT statistic becomes
                        // SUPPORT.
                        if(sg.vis < Settings.VIS)
                        {
                            if((!visMap.containsValue(Settings.VIS)))
                            {
                                  if(Settings.VIS == Global.ENG)
                                  {
                                      if(visMap.containsValue(Global.SUPPORT))
                                           sg.vis = Global.SUPPORT;
                                  }
                            }
                            else
                                  sg.vis = Settings.VIS;
                         }
                      }  
                      List addlist = new ArrayList();
                      List existlist = new ArrayList();
                      // Items already present are reported and not added again; new ones are
                      // appended in order, and only they are passed to updateMemberof.
                      for(String val : Settings.statsContent)
                      {
                          if(!sg.stats.contains(val))
                          {
                              sg.stats.add(val);                              
                              addlist.add(val);
                          }
                          else
                          {
                              existlist.add(val);
                          }
                      }
                      if(addlist.size() > 0)
                      {
                          Settings.statsContent = addlist;
                          updateMemberof();
                          System.out.println("Adding the following statistics:");
                          for(String val : (List<String>)addlist)
                          {
                              if(val.startsWith("~"))
                                  val = val.substring(1);
                              System.out.println("... " + val);
                          }
                          db.put(sg);
                      }
                      if(existlist.size() > 0)
                      {
                          System.out.println("The following statistics already exist:");
                          for(String val : (List<String>)existlist)
                          {
                              if(val.startsWith("~"))
                                  val = val.substring(1);
                              System.out.println(val);
                          }  
                      }
                      if(addlist.size() > 0)
                         System.out.println("Statistics added to '" + Settings.statGroupName +  "' successfully.");
                  }
                  else
                      throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
              } 
              if(Settings.Operation.equals("remove"))
              {
                  // Remove refuses system groups and hidden groups.
                  StatGroup sg = db.get(Settings.statGroupName);
                  if(sg !=null)
                  {
                      if(sg.isSysDefined)
                           throw new StatsException(MessageFactory.makeErrorSystemStatGroup(sg.name,"shrunk"),false,false);
                      if(Settings.VIS < sg.vis)                            
                           throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false);
                      Settings.statGroupName = sg.name;
                      
                      List removelist = new ArrayList();
                      List noexistlist = new ArrayList(); 
                      boolean result = false;
                      for(String val : Settings.statsContent)
                      {
                          // An argument naming an existing group is matched as "~" plus its stored
                          // name; anything else is removed by exact string equality.
                          StatGroup sg2 = db.get(val);
                          if(sg2 != null)
                          {
                              val = "~" + sg2.name;
                              result = sg.stats.remove(val); 
                          }
                          else
                          {
                          
                              result = sg.stats.remove(val);
                          }
                          if(result) 
                              removelist.add(val);
                          else
                              noexistlist.add(val);
                      }
                      if(removelist.size() > 0)
                      {
                          Settings.statsContent = removelist;
                          updateMemberof();
                          System.out.println("Removing the following statistics:");
                          for(String val : (List<String>)removelist)
                          {
                              if(val.startsWith("~"))
                                  val = val.substring(1);
                              System.out.println("... " + val);
                          }
                          // The remaining contents are rebuilt without "~" because checkStatpaths
                          // looks each name up in db and adds the prefix back for groups; the
                          // check then yields visMap for lowering the group's level.
                          Settings.statsContent = new ArrayList<String>();
                          for(String val : sg.stats)
                          {
                              if(val.startsWith("~"))
                                 Settings.statsContent.add(val.substring(1));
                              else
                                 Settings.statsContent.add(val);
                          }
                          checkStatpaths();
                          if(!visMap.containsValue(sg.vis))
                          {
                              if(sg.vis == Global.ENG)
                              {
                                if(!visMap.containsValue(Global.ENG))
                                {
                                    if(visMap.containsValue(Global.SUPPORT))
                                    {
                                        sg.vis = Global.SUPPORT;
                                    }
                                    else if(visMap.containsValue(Global.PRODUCT))
                                    {
                                        sg.vis = Global.PRODUCT;
                                    }                       
                                }
                              }
                              else if(sg.vis == Global.SUPPORT)
                              {
                                if(!visMap.containsValue(Global.SUPPORT) &&  visMap.containsValue(Global.PRODUCT))
                                {
                                    sg.vis = Global.PRODUCT;
                                }                   
                              }                    
                          }
                          db.put(sg);
                          // A group emptied by the removal is still stored, then a warning is
                          // raised that ends the process through the outer catch with the
                          // warning's exit code.
                          if(sg.stats.isEmpty())
                          {
                               if(DEBUG) System.out.println("'" + Settings.statGroupName + "' is now empty!");
                               throw new StatsException(MessageFactory.makeWarningEmptyStatGroup(Settings.statGroupName),false,false); 
                          }
                      }
                      if(noexistlist.size() > 0)
                      {
                          StringBuffer output = new StringBuffer();
                          for (Iterator it = noexistlist.iterator(); it.hasNext();) {
                              String val = (String) it.next();
                              if (val.startsWith("~")) {
                                  val = val.substring(1);
                              }
                              output.append(val);
                              if (it.hasNext()) {
                                  output.append(", ");
                              }
                          }
                          // The warning is built as a StatsException only to format it; the
                          // process ends here with its exit code, printing the success line first
                          // when something was removed.
                          try{
                              throw new StatsException(MessageFactory.makeWarningNotExistMemberInStatGroup(Settings.statGroupName, output.toString()),false,false); 
                          }
                          catch(StatsException e)
                          {
                              System.err.println(OutputFormatter.getCCMDMessage(e, null));
                              if(removelist.size()>0)
                              {
                                  System.out.println("Statistics removed from '" + Settings.statGroupName +  "' successfully.");
                              }
                              System.exit(e.getExitCode());
                          }
                      }
                      System.out.println("Statistics removed from '" + Settings.statGroupName +  "' successfully.");
                  }
                  else
                      throw new StatsException(MessageFactory.makeErrorStatGroupNotExist(Settings.statGroupName),false,false); 
              }     
            }
        } 
        catch (StatsException  e) {
             // System.exit does not return, so the finally block below is skipped on these paths;
             // the shutdown hook registered earlier was given the same db object.
             try{
                       System.err.println(OutputFormatter.getCCMDMessage(e, null));  
                   }
                   catch(Exception ex){
                       if(DEBUG) ex.printStackTrace();
                   }
                      finally{                
                    System.exit(e.getExitCode());
            }
            
        }
        catch (IllegalArgumentException e){ 
            System.exit(1);
        }
        finally
        {
          db.close();      
        }       
    } 
    
    /**
     * Concatenates the getSGInfo block of every record getAllRecord returns for vis, in the order
     * returned.
     */
    public static String getAllSGInfo(BDBHandler db2, int vis) throws StatsException
    {
       StringBuffer output = new StringBuffer();  
       List<StatGroup> sgList = db2.getAllRecord(vis);
       for(StatGroup val : sgList)
       {
            String sghdr = getSGInfo(db2, vis, val.name);
            output.append(sghdr);
       }               
       return output.toString();
    }
    
    /**
     * Formats one group as name, description, type, member_stats, member_elements and member_of
     * lines. member_elements is written empty, and member_of lists only containers visible at vis.
     * A missing group and one above vis give the same invalid-name error, so hidden groups cannot
     * be told apart from absent ones.
     */
    public static String getSGInfo(BDBHandler db2, int vis, String val) throws StatsException
    { 
        
        StringBuffer output = new StringBuffer(); 
        StatGroup sg = db2.get(val);
        if (sg!=null && (sg.vis <= vis)) {
            output.append("\nname\t\t= ");
            output.append(sg.getName());
            output.append("\ndescription \t= ");
            output.append(sg.getDescription());
            output.append("\ntype\t\t= ");
            output.append(sg.getType());
            output.append("\nmember_stats \t= ");
            output.append(sg.getMemberStats());
            output.append("\nmember_elements\t= ");
            output.append("");
            List<String> sgDmList = new ArrayList<String>();
            for(String memval : sg.memberOf){                
               StatGroup mbrsg = db2.get(memval);                
               if (mbrsg.vis <= vis){
                  sgDmList.add(memval);
                }
            }
            output.append("\nmember_of \t= ");
            output.append(sg.getMemberOf(sgDmList));
            output.append("\n");
            return output.toString();
        } else {
            throw new StatsException(MessageFactory.makeErrorInvalidStatGroupName(val),false,false);            
        }
        
    }
    
    /**
     * Prints one line per record getAllRecord returns for vis: "System" or "User" padded to 18
     * columns, followed by the group name.
     */
    public static void printSGList(BDBHandler db, int vis)
    {
        String sglist = "";
        List<StatGroup> sgList = db.getAllRecord(vis);
        Iterator it = sgList.iterator();  
        while(it.hasNext())
        {
            sglist = "";
            StatGroup sg = (StatGroup)it.next();
            if(sg.isSysDefined)
                sglist = sglist + OutputFormatter.padStrEnd("System",18);
              else
                sglist = sglist + OutputFormatter.padStrEnd("User", 18);
            sglist = sglist + sg.name;
            System.out.println(sglist); 
        }
    }
    
    /**
     * Runs through /bin/sh -c so the log.* and __db.* wildcards are expanded by the shell; the
     * trace flag is false, so these commands' error output is not echoed. Ownership is changed
     * recursively on the whole stat_groups directory.
     */
    public static void setPermissions(String dirname)
    {
        boolean traceflag = false;
        runCommand(new String[] {"/bin/sh", "-c", "/bin/chmod 664 " +  dirname + "/stat_groups/log.*" },traceflag);
        runCommand(new String[] {"/bin/sh", "-c", "/bin/chmod 664 " +  dirname + "/stat_groups/__db.* " + dirname + "/stat_groups/statgroups.db " + dirname + "/stat_groups/ClassCatalogDB" }, traceflag);
        runCommand(new String[] {"/bin/sh", "-c", "/bin/chown -R nasadmin:nasadmin " +  dirname + "/stat_groups" }, traceflag);
    } 
    
    /**
     * Runs a command and echoes its standard error.
     */
    public static void runCommand(String[] command)
    { 
        runCommand(command, true);
    }
    
    /**
     * Starts the command. When flag is true, its standard error is copied line by line to this
     * process's standard error until the stream ends. Standard output is not read, the exit status
     * is not checked, and a launch failure produces only a debug message.
     */
    public static void runCommand(String[] command, boolean flag)
    { 
        try 
        {
            Process process = Runtime.getRuntime().exec(command);
            if(flag) {
            BufferedReader stdError = new BufferedReader(new
                 InputStreamReader(process.getErrorStream()));
    
            String s = null;
            while ((s = stdError.readLine()) != null) {
                 System.err.println(s);
            }
            }
          }
         catch (IOException e) 
         {
            if(Global.DEBUG) System.err.println("Couldn't run mkdir/copy/delete/chmod command on Control Station.");
         }
    }
    
    /**
     * Runs rm once for each entry listed directly in NAS_DB/stat_groups; rm is given no -r, so
     * subdirectories are not removed.
     */
    public static void deleteAllFilesOfDb(String dirname)
    {
        File[] files = new File(dirname+"/stat_groups").listFiles();  
        for (int i=0; i<files.length;i++) {
            runCommand(new String[] {"rm", dirname+"/stat_groups/" + files[i].getName() });
        }
    }
    
    /**
     * Copies every file from recoverdbname into stat_groups/temp, then moves each copied file into
     * stat_groups, removes temp, and resets modes and ownership. Staging in temp means nothing
     * lands in stat_groups until every copy command has been run.
     */
    public static void recoverAllFilesOfDb(String recoverdbname, String dirname)
    {
        File[] files = new File(recoverdbname).listFiles();  
        runCommand(new String[] {"mkdir",  dirname + "/stat_groups/temp"});
        for (int i=0; i<files.length;i++) {
            // Handles the source directory with or without a trailing slash; "/backup/" and
            // "/backup" both give "/backup/x.db" for a file x.db.
            if(recoverdbname.endsWith("/"))
               runCommand(new String[] {"cp",  recoverdbname + files[i].getName(), dirname + "/stat_groups/temp"});
            else
               runCommand(new String[] {"cp",  recoverdbname + "/" + files[i].getName(), dirname + "/stat_groups/temp"});
        }
        File[] files2 = new File(dirname+"/stat_groups/temp").listFiles();  
        for (int i=0; i<files2.length;i++) {
            runCommand(new String[] {"mv",  dirname + "/stat_groups/temp/" + files2[i].getName(), dirname + "/stat_groups/" });
        }  
        runCommand(new String[] {"rmdir",  dirname + "/stat_groups/temp"});
        setPermissions(dirname);        
    } 
    
     /**
      * Asks one server for its statistic info lines at visLevel and adds one entry per line: the
      * first comma field, with escape characters removed and lowercased, as key and the whole line
      * as value. Later code reads field 1 as a visibility letter and field 2 as an element type
      * such as set or setElement. The map is not cleared here, so callers clear it between
      * servers. It returns false for port -1 or when a line reports the server offline or the
      * service unreachable.
      */
     private static boolean initializeStatPathInfoMap(String dataMover, int portNum, String visLevel) {
        boolean first = true;
        if (portNum == -1) return false;
        String[] resultLines = DMStatCollector.getRawResponse(dataMover, portNum, " info  ", visLevel, false, true, false);
        int len = resultLines.length;
        for (int i = 0; i < len; i++) {
            // The offline checks run on each line before the header skip, so such a message is
            // caught even on the first line; lines read before it remain in the map.
            if ((resultLines[i].indexOf("is not online") > -1) || (resultLines[i].indexOf("Unable to connect to the statmonService") > -1)){
                return false;
            }
            // the first line is skipped
            if (first) {
                first = false;
                continue;
            }
            String statPath =  server_stats.removeEscapeCharFromStatpath(server_stats.splitOnComma(resultLines[i], true)[0]);
            statpathinfoMap.put(statPath.toLowerCase(), resultLines[i]);
        }
        return true;
    }
    
     /**
      * Strips a trailing ".*" and looks at the single key that follows statPath in map order. For
      * elementName "*", it returns whether that entry's type field is setElement; any other
      * element name gives false. If statPath is not a key, indexOf gives -1 and the scan starts at
      * the first key.
      */
     private static boolean isSetElementExist(String statPath, String elementName) {
        
        List<String> keys = new ArrayList<String>(statpathinfoMap.keySet());
        if (statPath.endsWith(".*")) statPath = statPath.substring(0, statPath.length() - 2);
        ListIterator it = keys.listIterator(keys.indexOf(statPath) + 1);
        String[] tokens;             
        while (it.hasNext()) { 
            String k = (String)it.next();
            tokens = server_stats.splitOnComma(statpathinfoMap.get(k), false);
            if(elementName.equals("*"))
            {    
                if(tokens[2].equals("setElement"))
                    return true;
                else
                    return false;
            }
        }
        return false;
     }
        
    /**
     * Rewrites a path into the generic form the map uses for set members, checking element by
     * element that each prefix exists. The path is first corrected to the server's spelling; if
     * that fails, or at any later element that cannot be matched, the original path is returned
     * unchanged. The first element must itself be a key, and setElement records whether the last
     * matched prefix is a set, which decides how the next element is read.
     */
    private static String resolveSetElement(String statPath) {
               
        boolean firstElement = true;
        boolean setElement = false;
        boolean found = false;
        String originalStatPath = statPath;
        String partialStatPath = "";
        String prevElementDisplayName = "";
        String temp = "";
        String correctedStatPath = "";
        try{
            correctedStatPath = correctStatPathElement(statPath);
        }
        catch(StatsException e)
        {
            return originalStatPath;
        }
        
        List<String> targetPathLst = server_stats.splitStatpathOnDot(correctedStatPath.toLowerCase());
        StringBuffer realStatPath = new StringBuffer("");
        Iterator<String> pathIt = targetPathLst.iterator();
        while (pathIt.hasNext()) {
            String element = pathIt.next();
            if (firstElement) {
                if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(element))) {
                    firstElement = false;
                    partialStatPath = element;
                    prevElementDisplayName = partialStatPath;
                    realStatPath.append(element);
                } else {
                    return originalStatPath;
                }
            } else {
                partialStatPath = partialStatPath + "." + element;
                realStatPath.append('.').append(element);
                if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(realStatPath.toString()))) {
                   if (server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(realStatPath.toString())), false)[2].equals("set")) {
                        setElement = true;                                     
                   } else {
                        setElement = false;
                   }
                   prevElementDisplayName = element;
                } else if (element.equals("*") && setElement) {
                    if (isSetElementExist(realStatPath.toString(), element)) {
                        prevElementDisplayName = element;
                        setElement = false;
                    } else {
                        return originalStatPath;
                    }
                } else if(!setElement){
                    // When the previous element is not a set, it is replaced by "*" between dots
                    // and the lookup is retried; for example "a.x.c" with previous element x
                    // becomes "a.*.c".
                    realStatPath = new StringBuffer(realStatPath.toString().replace("." + prevElementDisplayName + ".", ".*."));
                    if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(realStatPath.toString()))) {
                        if (server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(realStatPath.toString())), false)[2].equals("set")) {
                            setElement = true;
                        } else {
                            setElement = false;
                        }
                        prevElementDisplayName = element;
                    } else {
                        temp = server_stats.removeEscapeCharFromStatpath(correctedStatPath.substring(0, correctedStatPath.toLowerCase().indexOf(element) + element.length()));
                        if (statpathinfoMap.containsKey(temp.toLowerCase())) {
                            prevElementDisplayName = element;
                        }
                    }
                 }  
                else
                {
                    // After a set, an element that contains "*" but is longer than one character
                    // cannot be matched.
                    if(element.length() > 1 && element.contains("*"))
                    {
                       return originalStatPath;
                    }
                    List<String> keys = new ArrayList<String>(statpathinfoMap.keySet());
                    // The replaceAll chain turns the partial path into a regular expression: dots
                    // are escaped to match literally, an element that is exactly "*" between dots
                    // becomes ".+?" so it matches one or more characters of any kind, and commas
                    // and square brackets are escaped.
                    Pattern pat = Pattern.compile(server_stats.removeEscapeCharFromStatpath(partialStatPath).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]")); 
                    if(DEBUG) System.out.println("regular expression for statistic path :" + server_stats.removeEscapeCharFromStatpath(partialStatPath).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]"));
                    // The concrete element is dropped again, and the scan starts at the key after
                    // the set's path, relying on the map keeping the server's order.
                    realStatPath.delete(realStatPath.length() - (element.length() + 1), realStatPath.length());
                    ListIterator it = keys.listIterator(keys.indexOf(realStatPath.toString()) + 1);
                    while (it.hasNext()) {
                        String k = (String)it.next();
                        Matcher matches = pat.matcher(k);
                        if (matches.matches()) {
                           // A matching key stands for a member of the set; "*" is appended only
                           // when more elements follow, so a member as the last element leaves the
                           // set's own path.
                           if(pathIt.hasNext())
                                realStatPath.append(".*");

                           found = true;
                           setElement = false;
                           prevElementDisplayName = "*";
                           break;
                        }
                    }
                    if(!found)
                    {                        
                       return originalStatPath;
                    }
                    found = false;
                }
            }
            
        }          
        if(DEBUG) System.out.println("The output of  resloveSetElement () :" + realStatPath.toString()); 
        return realStatPath.toString();
    }
    
    /**
     * Maps each element of the lowercased path onto the spelling stored in field 0 of the matching
     * info line, collecting the elements and joining them with constructStatPath. The first
     * element must be a key, otherwise the input is returned as given. A "*" requires the
     * preceding path to be a set, otherwise an unknown-statistic error is thrown. Other elements
     * are tried as the whole partial path, as the previously corrected path plus the element, with
     * the previous element replaced by "*", and finally by a regular-expression scan of later
     * keys.
     */
    private static String correctStatPathElement(String statPath) throws StatsException {

        boolean firstElement = true;
        boolean found = false;
        String partialStatPath = "";
        String originalStatPath = statPath;
        String tempPartialStatPath = "";
        String prevElementDisplayName = "";
        String setPartialStatPath = "";
        String temp = "";
        String val = "";
        List<String> element = new ArrayList<String>();
        List<String> statPathLst = server_stats.splitStatpathOnDot(statPath.toLowerCase());        
        List<String> keys = new ArrayList<String>(statpathinfoMap.keySet());        
        Iterator<String> pathIt = statPathLst.iterator();
        while (pathIt.hasNext()) {  
            String targetStatPath = pathIt.next();
            if (firstElement) {
                if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(targetStatPath))) {
                    firstElement = false;
                    partialStatPath = targetStatPath;
                    prevElementDisplayName = partialStatPath;
                    element.add(server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(targetStatPath)), false)[0]);
                } else {
                     return originalStatPath;                    
                }
            } else {
                partialStatPath = partialStatPath + "." + targetStatPath;          
                if(targetStatPath.equals("*"))
                {
                    // The set that "*" refers to is the last generic match when there was one,
                    // otherwise the partial path without its trailing ".*".
                    if (setPartialStatPath.equals("")) val = partialStatPath.substring(0, partialStatPath.length() - 2);
                    else  val = setPartialStatPath.toLowerCase();                        
                    if (!setPartialStatPath.equals("")) setPartialStatPath = "";

                    if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(val))) {
                            String tokens[] = server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(val)), false);
                            if(tokens[2].equals("set")){

                                 element.add("*");
                                 statPath = tokens[0] + ".*";
                            }
                            else
                            {
                                throw new StatsException(MessageFactory.makeErrorUnknownStat(originalStatPath), false, false);
                            }
                            prevElementDisplayName = "*";
                            
                    }                   

                }
                else if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(partialStatPath))) {
                    statPath = server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(partialStatPath)), false)[0];
                    List<String> elements = server_stats.splitStatpathOnDot(statPath);
                    element.add(elements.get(elements.size() - 1));
                    prevElementDisplayName = elements.get(elements.size() - 1);
                    tempPartialStatPath = "";                                     
                } else {
                    // Replacing the previous element between dots with "*"; for example partial
                    // path "a.x.c" with previous element x gives "a.*.c".
                    temp = partialStatPath.replace("." + server_stats.removeEscapeCharFromStatpath(prevElementDisplayName.toLowerCase()) + ".", ".*.");                         
                    if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(statPath.toLowerCase() + "." + targetStatPath))) {
                        statPath = server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(statPath.toLowerCase() + "." + targetStatPath)), false)[0];
                        List<String> elements = server_stats.splitStatpathOnDot(statPath);
                        element.add(elements.get(elements.size() - 1));
                        prevElementDisplayName = elements.get(elements.size() - 1);
                        tempPartialStatPath = "";
                    } else if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(temp))) {
                        setPartialStatPath = server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(temp)), false)[0];
                        List<String> elements = server_stats.splitStatpathOnDot(setPartialStatPath);
                        element.add(elements.get(elements.size() - 1));
                        prevElementDisplayName = elements.get(elements.size() - 1);
                        tempPartialStatPath = "";                   
                    } else {
                        // An element that mixes "*" with other characters cannot be matched by the
                        // scan, so the input is returned as given.
                        if(targetStatPath.length() > 1 && targetStatPath.contains("*"))
                        {
                           return originalStatPath; 
                        }
                        Pattern pat = Pattern.compile(server_stats.removeEscapeCharFromStatpath(partialStatPath).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]"));
                        if(DEBUG) System.out.println("regular expression for statistic path :" + server_stats.removeEscapeCharFromStatpath(partialStatPath).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]"));
                        // The scan starts after the key of the path corrected so far; if that path
                        // is not a key, indexOf gives -1 and the scan starts at the first key.
                        ListIterator it = keys.listIterator(keys.indexOf(statPath.toLowerCase()) + 1);                       
                        while (it.hasNext()) {
                            String k = (String)it.next();                            
                            Matcher matches = pat.matcher(k);
                            if (matches.matches()) {
                                found = true;
                                List<String> elements = server_stats.splitStatpathOnDot(server_stats.splitOnComma(statpathinfoMap.get(k), false)[0]);
                                element.add(elements.get(elements.size() - 1));
                                prevElementDisplayName = elements.get(elements.size() - 1);
                                tempPartialStatPath = "";
                                break;
                                                       
                            } 
                         } 
                        // An unmatched element that is not the last is skipped and the walk
                        // continues; an unmatched last element returns the input with the
                        // corrected prefix substituted into it.
                        if(!found && !pathIt.hasNext())
                         {
                            if( !element.isEmpty())
                            {
                               String replaceStatPath = server_stats.constructStatPath(element);
                               originalStatPath = originalStatPath.replace(server_stats.removeEscapeCharFromStatpath(replaceStatPath),replaceStatPath);
                            }
                            return originalStatPath;
                         }
                        found = false;
                    }
                }

            }
        }
        if (!(tempPartialStatPath.equals(""))) {          
                 String dStatPath = statPath + "." + tempPartialStatPath;        
                 if (statpathinfoMap.containsKey(server_stats.removeEscapeCharFromStatpath(dStatPath.toLowerCase()))) {
                        List<String> elements = server_stats.splitStatpathOnDot(server_stats.splitOnComma(statpathinfoMap.get(server_stats.removeEscapeCharFromStatpath(dStatPath.toLowerCase())), false)[0]);
                        element.add(elements.get(elements.size() - 1));  
                } 
                else 
                {
                    element.add(tempPartialStatPath.toLowerCase());
                }
        
        }
        // The collected elements, each in the server's spelling, form the returned path.
        String statpath = server_stats.constructStatPath(element);
        if(DEBUG) System.out.println("The output of  correctStatPathElement function :" + statpath);
        return statpath;
    }
}
