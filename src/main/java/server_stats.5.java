import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class server_stats
{

    /**
     * Copied from Global.DEBUG when the class loads.
     */
    private static boolean DEBUG = Global.DEBUG;

    // Map used for printing out statistic info when '-i'/'-info' option is used
    private static Map<String, StatInfo> infoMap;

    /*
     * Map from the lower-cased statistic names to their comma separated info
     * lines (name first, type third)
     */
    private static Map<String, String> statinfoMap = new LinkedHashMap<String, String>();

    /*
     * Map for the mapping between a statistic family and all of its sets
     */
    private static Map<String, String> setStatInfoMap = new LinkedHashMap<String, String>();

    /**
     * Defaults to true, so an error thrown during parsing prints the usage text unless the flag
     * was cleared.
     */
    private static boolean isSyntaxError = true;
    /**
     * Read after each status command to pick the start, stop or delete path.
     */
    private static boolean isStatmonSerRun = true;
    private static boolean isPortInCmd = false;

    private static BDBHandler db = null;

    public static int formatType = 0;

    /**
     * A non-empty value makes an unknown stat fall back to its set-resolved name.
     */
    public static StringBuffer element = new StringBuffer();

    /**
     * Compared against 0 and 1. Value 1 makes an unresolved stat path a fatal error.
     */
    private static int errorMode = 0;

    public static void main(String argv[])
    {
        MemMonitor memMonitor = null;
        ObjectResolver resolver = null;
        // Started before anything else so it covers the whole run. It is handed to ShutdownSummary
        // at the end.
        if (DEBUG || Arrays.asList(argv).contains("-MEMTRACE"))
        {
            memMonitor = new MemMonitor();
            memMonitor.start();
        }

        // -SLIM must be found before the DB handler is created. When Global.DEPENDANT is false, db
        // stays null and every later DB use is skipped.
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
            String[] extendedArgv = extendAmbiguousOptions(argv);
            parser = new CmdArgParser(extendedArgv);

            try
            {
                parseArgs(parser);
            }
            catch (StatsException s)
            {
                // Only syntax errors add the usage text. The exception is rethrown so the outer
                // handler prints it and exits.
                if (isSyntaxError) showUsage = true;
                throw s;
            }

            // Without the DB (SLIM), names are never resolved.
            ObjectResolver.noresolve = (Settings.noresolve || !Global.DEPENDANT);
            formatType = Settings.formatType;
            // Processes are removed only for output format 0.
            boolean removeProcs = (formatType == 0);
            resolver = new ObjectResolver(Settings.datamover, Settings.NAS_DB, "/bin", removeProcs);

        }
        catch (StatsException se)
        {
            // The datamover is passed as null because parsing may have failed before it was set.
            Global.err.println(OutputFormatter.getCCMDMessage(se, null));
            if (showUsage)
            {
                Global.err.println(USAGE_MESSAGE);
            }
            System.exit(se.getExitCode());
        }

        try
        {
            String temp_file = "";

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
                // Removes the first comma of the joined stat list, e.g. ",a,b" becomes "a,b", and
                // braces are added when more than one stat remains: "{a,b}".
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
                // With only service mode given, the conflict check is made among the service
                // sub-options instead.
                modeList.clear();
                if (Settings.serviceStartMode) modeList.add("-start");
                if (Settings.serviceStopMode) modeList.add("-stop");
                if (Settings.serviceDeleteMode) modeList.add("-delete");
                if (Settings.serviceStatusMode) modeList.add("-status");
            }

            // More than one mode counts as an error. The modes are listed comma-separated, e.g.
            // "-list,-info".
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
                // Without the DB layer, a plain message is printed and the exit code is 1 instead
                // of a formatted error. The same pattern is used throughout.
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
                // The stat info map is built only once and never for service commands.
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
                // A failure while formatting the message is swallowed so the finally block still
                // prints usage and exits with the original code.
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

        if (Settings.directMode)
        {
            // Counters are sent to the data mover joined by single spaces, and the raw reply is
            // printed one line per entry.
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
            Global.out.println(Settings.datamover + " : ");

            StringBuffer sb = new StringBuffer();
            List<String> repProp = new ArrayList<String>(Settings.counters);
            List<String> repPropDup = null; // holds the duplicated properties
            Map<String, String> sgMap = new HashMap<String, String>();
            // Visibility index: 2 for support, 3 for eng, and 1 for any other value.
            int visIndex = 1;
            if (Settings.VIS.equals("support"))
            {
                visIndex = 2;
            }
            else if (Settings.VIS.equals("eng"))
            {
                visIndex = 3;
            }

            // Duplicates that become equal after removeExtraEnding are dropped, keeping first-seen
            // order. Escaped commas are turned back into plain commas.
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
                // This path takes the first counter, so at least one must be present.
                String newKey = removeExtraEnding(repProp.get(0));
                repProp.remove(0);
                repProp.add(newKey.replace("\\,", ","));
            }
            // Storage groups found below are removed from the copy, so only the remaining names
            // are checked as stats. repProp keeps the full requested order.
            List<String> repPropCopy = new ArrayList<String>(repProp);

            // check for storage groups first
            if (Global.DEPENDANT)
            {
                try
                {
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

                // "-all" prints information for every storage group, and per-name lookup is
                // skipped.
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

                        // An empty string means the name is not a storage group, and a lookup
                        // failure counts the same.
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

            // Output follows this list. sgMap holds both storage group text and stat info, keyed
            // by the requested name.
            List<String> propAfterDup = correctRequest(repProp, resolver);

            for (Iterator<String> it = propAfterDup.iterator(); it.hasNext();)
            {
                StringBuffer infobuf = new StringBuffer();
                String newProp = it.next();
                // Lookups use lower-cased names. A known name is replaced by the name field of its
                // info line.
                String property = removeEscapeCharFromStatpath(removeAllElementStr(newProp));
                if (statinfoMap.containsKey(property.toLowerCase()))
                {
                    property = removeEscapeCharFromStatpath(splitOnComma(statinfoMap.get(property.toLowerCase()),
                            false)[0]);
                }
                else if (resolver.resolveElementIDs(property).equals(property))
                {
                    // When element IDs do not change the name, "id=" is removed and resolution is
                    // tried again.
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

                        // The block is stored under the requested name so it prints in request
                        // order below.
                        sgMap.put(newProp, infobuf.toString());

                    }
                }
            }
            setStatInfoMap.clear();

            for (Object entry : propAfterDup)
            {
                sb.append(sgMap.get(entry));
            }
            Global.out.print(sb);
        }
        else if (Settings.listmode)
        {

            Global.out.println(Settings.datamover + " : ");
            List<String> aList = new ArrayList<String>(statinfoMap.values());
            List<String> familyList = new ArrayList<String>();
            // remove error strings and store family names in different List to
            // filter stats later on
            for (Iterator<String> itr = aList.iterator(); itr.hasNext();)
            {
                String tempStr = itr.next();
                // List entries starting with "ERROR:" mark a family whose info failed to load. The
                // family name is the quoted text up to its first dot, and every stat of that
                // family is hidden from the listing.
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
                // A stat belongs to a failed family when its name starts with "family." or is
                // exactly the family name.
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

            Global.out.println("Type              Stat Name");
            int visIndex = 1;
            if (Settings.VIS.equals("support"))
            {
                visIndex = 2;
            }
            else if (Settings.VIS.equals("eng"))
            {
                visIndex = 3;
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
                String newKey = (String) it.next();
                // fname type name
                if (Settings.traceMode)
                {
                    Global.out.println("received: '" + newKey + "'");
                }
                // Fields of an info line are name (index 0) and type (index 2). Computed stats
                // also read index 6, so those lines need at least seven fields.
                String[] obj = splitOnComma(newKey, false);
                fname = obj[0];
                stype = obj[2];
                if (stype.equals("setElement")) fname = resolver.resolveElementIDs(fname);
                // Each label is padded to 18 characters so the names line up under the "Stat Name"
                // header.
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
                    // A computed stat whose field 6 starts with "c_" or "tc_" is listed as
                    // Computed; any other is listed as Computed Fact.
                    if (!(obj[6].startsWith("c_") || obj[6].startsWith("tc_")))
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
                // The ".*." wildcard is displayed as ".ALL-ELEMENTS.".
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

                    // Start first runs a status query. Start mode is switched off around it so
                    // runServiceOpt handles it as a status, and switched back on afterwards.
                    // isStatmonSerRun is then read to decide whether the service already runs.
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
                        // If settings already exist, the service starts with the configured allow
                        // list. The stored setting is updated only when a port was given on the
                        // command line.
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
                            // First use: the service starts with a fixed allow list, and a new
                            // setting is added.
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
                    // Stop also runs a status query first, with stop mode switched off around it
                    // in the same way as start.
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
                    final String[] deleteCmdCheck = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stat\"" };

                    runServiceOpt(deleteCmdCheck);

                    final String[] deleteCmd = { Settings.NAS_DB + "/bin" + "/" + ".server_config", Settings.datamover, "-v",
                            "\"statmonManager service stop\"" };

                    // Delete must stop a running service first. A warning is printed, and stop
                    // mode is on only while the stop command runs.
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
                        runServiceOpt(deleteCmd);
                        Settings.serviceStopMode = false;

                    }
                    // A delete with no stored setting is an error, even if the service was just
                    // stopped.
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
            // The first action argument is the sub-command, and "status" is sent as "list". An
            // optional second argument is a comma list of control groups, sent space-separated;
            // without it, "all" is sent.
            String actionSubCmd = (String) Settings.actionArg.remove(0);
            String cgList;
            if (actionSubCmd.equals("status")) actionSubCmd = "list";

            if (!Settings.actionArg.isEmpty())
            {
                cgList = (String) Settings.actionArg.remove(0);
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
                final String[] action = {
                        Settings.NAS_DB + "/bin" + "/" + ".server_config",
                        Settings.datamover,
                        "-v",
                        "\"statmonManager admin visibility=" + Settings.VIS + " " + actionSubCmd + " "
                                + actionBuffer.toString() + "\"" };
                // The quoted statmonManager text is passed as a single argument, quotes included.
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
                    // The message shown is the text after the first colon plus one space, e.g.
                    // "ERROR: bad cg" gives "bad cg".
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
                        // This reply means the action covered all control groups, so the output is
                        // finished.
                        Global.err.println(Settings.datamover + " : " + "done.");
                        break;
                    }
                    else if (response.startsWith("Control Group"))
                    {// status succeeded
                        // Status rows are read until a blank line or end of output. In product
                        // visibility only a summary is printed. Otherwise every row is printed in
                        // columns.
                        if (!Settings.VIS.equals("product"))
                        {
                            Global.err.println(Settings.datamover + " : ");
                        }
                        boolean isDynamicEnabled = true;
                        while (response != null && !response.equals(""))
                        {
                            if (Settings.VIS.equals("product"))
                            {
                                String[] statuslist = response.split(",");
                                // Any row other than the header and the Dynamic row whose second
                                // field is not "Enabled" makes the summary "disabled". Each row
                                // needs at least two comma fields.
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
                                // Pads the first column to 20 and the second to 15 characters,
                                // e.g. "cg1" gets 17 spaces. Each row needs three fields.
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
                        // A reply starting with a quote names a control group that was updated.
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
            Object temp_file_writer = null;
            File output_file = null;
            String multiFile = null, orig_file_name = null;

            try
            {
                boolean fatal = true; // throw a ccmd exception and let the
                                      // server handle bailing out.
                if (Settings.fileMode)
                {
                    output_file = new File(Settings.filepath);
                    // -File option was given. Check whether the file exists and
                    // is writable.
                    if (output_file.exists())
                    {
                        // An existing path that is not a regular file, or that cannot be written,
                        // is rejected before any output is redirected.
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
                        // With overwrite, the old file is deleted and a new one is created by the
                        // append stream below.
                        if (Settings.overwriteFileMode)
                        {
                            output_file.delete();
                        }
                        else if (Settings.formatType == 1)
                        {
                            // copy the old file to /tmp under the name
                            // given by orig_file_name
                            orig_file_name = "orig_" + output_file.getName() + new Date().getTime();
                            // In format 1 without overwrite, the existing file is copied to
                            // /tmp/orig_<name><millis>, and that name is handed to
                            // ShutdownSummary. Any line at all on cp's stderr counts as failure.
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
                            // The message names the parent directory, or the working directory
                            // when the path has no parent.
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
                    if (Settings.formatType == 1)
                    {
                        // Format 1 writes to both the output file and /tmp/temp_<name><millis>.
                        // The temp name goes to ShutdownSummary.
                        multiFile = "temp_" + output_file.getName() + new Date().getTime();
                        File temp_output_file = new File("/tmp/" + multiFile);

                        try
                        {
                            // Global.err is pointed at the same stream, so later error messages
                            // also land in the output files.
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
                            // Opened in append mode, so an existing file that was not deleted
                            // keeps its contents.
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

            // Name resolution through the DB runs only for a remote host when the DB is in use.
            // Otherwise the counters reach the collector as given.
            if (!Settings.dmhostname.equals("localhost") && Global.DEPENDANT)
            {
                try
                {
                    db.setup(Settings.NAS_DB, true);
                    // this will resolve in the event that the user is using
                    // storage group and there is not an additional
                    // call in order to resolve stat names
                    NameResolver statRes = new NameResolver(db, Settings.VIS);

                    for (int i = 0; i < Settings.counters.size(); i++)
                    {
                        // Remembers where this counter started, because i moves while DB results
                        // are spliced in. The extension loop below then walks every entry from k
                        // up to the new i.
                        int k = i;
                        String temp = resolver.resolveElementNames(Settings.counters.get(i)).replaceAll("id=", "");
                        temp = removeAllElementStr(temp);
                        temp = removeExtraEnding(temp);

                        // if stat is not in, have to make sure that the stat
                        // name itself is not the family name with '.'
                        // appended.
                        if (!statinfoMap.containsKey(temp.toLowerCase()))
                        {

                            String setTemp = resolveSetElement(temp);
                            // looking to see if the stat is actually just a
                            // set.
                            if ((errorMode == 0) || (statinfoMap.get(setTemp) != null))
                            {
                                Settings.counters.set(i, temp);
                            }
                            else
                            {
                                // A null result drops the counter. An empty result means neither
                                // the stats nor the storage groups know this name.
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

                                        final String stat = Settings.counters.get(i).toLowerCase();
                                        // Table options were stored under the CLI name. They are
                                        // moved to the first resolved stat name, because the final
                                        // loop looks them up by the resolved name.
                                        final TableStat.Options tableStat = Settings.tableOpts.remove(stat);
                                        checkDupTable(statFromDb.get(0).toLowerCase(), tableStat);
                                        Settings.tableOpts.put(statFromDb.get(0).toLowerCase(), tableStat);

                                        // special cases for the legacy tops,
                                        // have to put the other top options in
                                        // with first returned value
                                        if (Settings.counters.get(i).equalsIgnoreCase("cifsOps-std"))
                                        {
                                            // The legacy cifsOps-std top resolves to two stats.
                                            // The options for the second stat were stored under
                                            // the CLI name with "2" appended and are moved to the
                                            // second resolved stat.
                                            Settings.tableOpts.put(statFromDb.get(1).toLowerCase(), Settings.tableOpts.remove(Settings.counters.get(i).toLowerCase()
                                                    + 2));
                                        }
                                        if (Settings.counters.get(i).equalsIgnoreCase("nfsOps-std"))
                                        {
                                            // nfsOps-std resolves to three stats, with options
                                            // kept under the name plus "2" and plus "3". This
                                            // needs statFromDb to hold at least three entries.
                                            Settings.tableOpts.put(statFromDb.get(1).toLowerCase(), Settings.tableOpts.remove(Settings.counters.get(i).toLowerCase()
                                                    + 2));
                                            Settings.tableOpts.put(statFromDb.get(2).toLowerCase(), Settings.tableOpts.remove(Settings.counters.get(i).toLowerCase()
                                                    + 3));
                                        }
                                    }
                                    // The DB returned stats for this counter. They are spliced in
                                    // at position i, and check_monitor_dups is kept as a parallel
                                    // lower-cased list of the same entries. For example, counters
                                    // [a, X, b] where X resolves to [x1, x2]: X is removed, x1
                                    // goes in at 1 and x2 at 2, i ends at 3, the i-- below makes
                                    // it 2, and the loop's i++ resumes at b.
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
                                            // A stat already present at or after i is moved up to
                                            // i, so stats resolved for this counter stay together
                                            // in DB order. Copies that appear earlier are left
                                            // where they are.
                                            if (Settings.check_monitor_dups.indexOf(statName.toLowerCase()) >= i)
                                            {
                                                Settings.counters.remove(Settings.check_monitor_dups.indexOf(statName.toLowerCase()));
                                                Settings.counters.add(i++, statName);
                                            }
                                        }
                                    }
                                    // Steps back one so the for-loop increment lands on the first
                                    // counter after the inserted stats instead of skipping it.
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
                                    // The element buffer is non-empty only when set element
                                    // resolution produced something. In that case the set-resolved
                                    // name is used; otherwise the name is reported as an unknown
                                    // stat.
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
                                        // Keeps the set-resolved form of the name.
                                        Settings.counters.set(i, setTemp);
                                    }
                                }
                            }
                        }
                        // Replaces each family or cmpd entry in k..i with its member stats, so the
                        // collector samples every member directly. Trailing dots are stripped
                        // first so the lookup key matches statinfoMap.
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
                                    // Grows i by the number of added entries minus the one
                                    // removed. This keeps i pointing at the last entry produced
                                    // for this counter, e.g. a cmpd with 4 members moves i forward
                                    // by 3.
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
                // Keeps only one cifs op pair. It finds the first adjacent
                // "cifs.smb1.op","cifs.smb2.op" pair and removes any earlier smb1/smb2 entries.
                // For example [cifs.smb1.op, x, cifs.smb1.op, cifs.smb2.op] becomes [x,
                // cifs.smb1.op, cifs.smb2.op]. The bound size-1 keeps i+1 in range.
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
                                // After a removal, everything shifts left by one. So j, i and
                                // indexCifs are all decremented to keep pointing at the same
                                // entries.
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
                // Same as the cifs case but for the three nfs versions in order. The bound size-2
                // keeps i+2 in range.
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

                // Builds the list the collector will use. Known stats and sets get their resolved
                // name. Table-capable correlated sets get top_* suffixes. The result replaces
                // Settings.counters below.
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
                    if (statinfoMap.containsKey(resolvedSetKey.toLowerCase()))
                    {
                        resolvedSetStat = splitOnComma(statinfoMap.get(resolvedSetKey.toLowerCase()), false);
                        resolvedSetStat[0] = resolvedName;
                    }
                    else
                    {
                        // If resolveElementIDs changes the key, it still holds element names that
                        // no stat matches. That is reported as an invalid stat, and the process
                        // exits.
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
                        // The entry leaves the iterator here. Its replacement is added only to
                        // correctCounters, which becomes the counter list in the end.
                        itr2.remove();

                        String statPath = resolver.resolveElementNames(removeExtraEnding(statinfoMapKey).replace("id=", ""));
                        if (statinfoMap.containsKey(statPath.toLowerCase()))
                        {
                            correctCounters.add(splitOnComma(statinfoMap.get(statPath.toLowerCase()), false)[0]);
                            continue;
                        }

                        String actualStatPath = "";
                        String setStatPath = resolveSetElement(statPath);
                        if (errorMode == 1)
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
                        // A set-resolved path missing from statinfoMap is passed on with "id="
                        // removed. A known one has its element part corrected first.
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
                    // For "base.*.rest" the base is the text before the last ".*.". If that base
                    // is a correlated set, the entry is handled like an eset.
                    if (resolvedSetKey.contains(".*."))
                    {
                        // check whether the base set is a correlated set
                        String baseSetStat = resolvedSetKey.substring(0, resolvedSetKey.lastIndexOf(".*."));
                        if (splitOnComma(statinfoMap.get(baseSetStat.toLowerCase()), false)[2].equals("eset"))
                        {
                            setBaseStat = 1;
                        }
                    }

                    // Correlated sets cannot be used with dataFormat 4. In that case the run exits
                    // before the name is built.
                    if (resolvedSetStat[2].equals("eset") || setBaseStat == 1)
                    {
                        try
                        {
                            if (Settings.dataFormat == 4)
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
                        // Table options become suffixes on the stat name, e.g. field ops, 10 rows,
                        // descending gives "name.top_field:ops.top_listLen:10.top_sortOrder:desc".
                        // A null field, a row count of 0 or less, and a sort order of 0 each add
                        // nothing.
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
                        correctCounters.add(resolvedSetStat[0]);
                    }
                }
                // From here on every component sees the resolved names.
                Settings.counters = correctCounters;
            }
            // statinfoMap is not read after this point in this method.
            statinfoMap.clear();

            OutputFormatter output = new OutputFormatter(Settings.counters, Settings.formatType, Settings.dataFormat, Settings.datamover, Settings.showMonitor);
            DMStatCollector collector = new DMStatCollector(Settings.dmhostname, Settings.datamover, Settings.portNumber,
                    Settings.counters, output, Settings.usingDefaultInterval, Settings.interval, Settings.requestedCount,
                    Settings.tableOpts, resolver, Settings.traceMode, Settings.timingTrace, Settings.memTrace, Settings.VIS);
            LinePrinter printer = new LinePrinter(output, Settings.showTitles(), Settings.showMonitor, Settings.printTitleFreq);
            Thread collectorProcess = new Thread(collector);
            collectorProcess.setName("DMStatCollector");
            ShutdownSummary shutdown = new ShutdownSummary(collectorProcess, printer, memMonitor, output, Settings.showSummary,
                    Settings.showTitles(), db, Settings.filepath, multiFile, orig_file_name, Settings.datamover);
            // The hook is registered before either thread starts, so a shutdown at any point still
            // runs the summary and cleanup.
            Runtime.getRuntime().addShutdownHook(shutdown);
            printer.start();
            collectorProcess.start();
        }
        statinfoMap.clear();

    }

}
