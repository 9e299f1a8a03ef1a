import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class server_stats {

    private static boolean DEBUG = Global.DEBUG;

    private static final String[] STR_TNET_FIELDS = {
        "device",
        "pktsIn",
        "errorsInput",
        "bytesIn",
        "pktsOut",
        "errorsOutput",
        "bytesOut"};

    private static final String[] STR_TDVOL_FIELDS = {
        "diskVolume",
        "currentQueueDepth",
        "reads",
        "readBytes",
        "readSizeAvg",
        "writes",
        "writeBytes",
        "writeSizeAvg",
        "util"};

    private static final String[] STR_TFSVOL_FIELDS = {
        "fsName",
        "metaVolume",
        "readRequests",
        "readBytes",
        "readSizeAvg",
        "reads",
        "readPct",
        "writeRequests",
        "writeBytes",
        "writeSizeAvg",
        "writes",
        "writesPct"};

    private static final String[] STR_TCIFS_FIELDS = {
        "op",
        "calls",
        "minTime",
        "maxTime",
        "avgCall"};

    private static final String[] STR_TNFS_FIELDS = {
        "op",
        "calls",
        "failures",
        "avgTime",
        "opPct"};

    /**
     * Column names for the current table. They are written by lookupDefaultOptions and read by
     * parseTableOptions, so the lookup must run first. An entry's index is the column number that
     * -sort selects, and an empty entry marks a column that cannot be sorted.
     */
    private static String[] str_undefined_fields = null;
    /**
     * Values are comma-separated. Token 2 is the set type ("set" or "eset"), and token 5, when
     * present, is a sort number. Keys are looked up in lower case.
     */
    private static Map<String, String> statinfoMap = new LinkedHashMap<String, String>();
    private static boolean isSyntaxError = true;
    private static boolean isSetPortNumber = false;

    /**
     * Consumes -sort, -order and -lines with their values from the iterator, removing each one. It
     * stops at the first other token, or at a second copy of a flag, and leaves that token for the
     * caller. A bad or missing value throws when Global.DEPENDANT is set and otherwise ends the
     * process with exit code 1.
     */
    private static TableStat.Options parseTableOptions(ListIterator<String> statsCommand, String fullName, String context, int prepopulatedRows) throws StatsException {

        // This must come before the two lines below, because it sets str_undefined_fields for
        // fullName.
        TableStat.Options options = lookupDefaultOptions(fullName, prepopulatedRows);

        // Confirm valid arguments
        Map<String, Integer> validFields = arrayToConstantMap(str_undefined_fields, true);
        // This is copied into an ArrayList because the list from Arrays.asList is fixed-size. Its
        // iterator would throw UnsupportedOperationException on the remove calls that drop empty
        // names.
        List<String> sortFields = new ArrayList<String>(Arrays.asList(str_undefined_fields));

        boolean isESet = false;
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
            arg = (String) statsCommand.next();
            if ((arg.equals("-sort") || arg.equals("-so")) && !labelSort) {
                labelSort = true;
                statsCommand.remove();
                if (statsCommand.hasNext()) {
                    arg = (String) statsCommand.next();
                    // A token starting with "-" counts as the next option, not a value. Integers
                    // such as "-5" are the exception and are taken as values, so "-lines -5" is
                    // rejected later as non-positive rather than as missing.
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
                            // Empty names mark non-sortable columns, so they are left out of the
                            // list of valid choices.
                            if (!sortFields.isEmpty()) {
                                for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                    if (((String) it.next()).length() == 0) {
                                        it.remove();
                                    }
                                }
                                for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                    syntax.append((String) it.next());
                                    if (it.hasNext()) {
                                        syntax.append(", ");
                                    }
                                }
                            }
                        }

                        String invalidSort = "Valid -sort arguments for the \"" + fullName + "\" set statistic are: " + syntax.toString() + ".";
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
                                if (((String) it.next()).length() == 0) {
                                    it.remove();
                                }
                            }
                            for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                                syntax.append((String) it.next());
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
                labelOrder = true;
                statsCommand.remove();
                if (statsCommand.hasNext()) {
                    arg = (String) statsCommand.next();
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
                    arg = (String) statsCommand.next();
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
                // Step back so the unconsumed token is the next one the caller reads.
                statsCommand.previous();
                break;
            }
        }

        int sortColumn = -1;
        int linesInt = 0;
        boolean asc = true;

        if (sortField != null) {
            // The map is looked up with the lowercased argument.
            if ((validFields != null) && (validFields.containsKey(sortField.toLowerCase()))) {
                sortColumn = ((Integer) validFields.get(sortField.toLowerCase())).intValue();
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
                            if (((String) it.next()).length() == 0) {
                                it.remove();
                            }
                        }
                        for (Iterator<String> it = sortFields.iterator(); it.hasNext();) {
                            syntax.append((String) it.next());
                            if (it.hasNext()) {
                                syntax.append(", ");
                            }
                        }
                    }
                }

                // An empty syntax means the table has no sortable column at all. This gets its own
                // error, which is thrown even when Global.DEPENDANT is not set, and it clears
                // isSyntaxError.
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

        // -lines must be a positive int, and for an eset at most 256. "0", "-3" and "x" are always
        // rejected, and "300" is rejected for an eset.
        if (lines != null) {
            try {
                linesInt = Integer.parseInt(lines);
                if (linesInt <= 0) {
                    throw (new NumberFormatException());
                }
                if ((isESet) && (linesInt > 256)) {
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
            // Only these exact lower-case spellings are accepted.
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

        // Anything not given on the command line falls back to the defaults from
        // lookupDefaultOptions.
        if (sortField == null) {
            sortField = options.getSortField();
        }
        if (sortColumn == -1) {
            sortColumn = options.getSortColumn();
        }

        // With no -order, the constructor without a direction is used, so no explicit ascending
        // flag is passed.
        if (sortOrder == null) {
            // The fourth argument is true only for an eset with a resolved sort column.
            return new TableStat.Options(prepopulatedRows, sortField, sortColumn,
                    ((sortColumn > -1) && (isESet)),
                    sortIndex, linesInt);
        } else {
            return new TableStat.Options(prepopulatedRows, sortField, sortColumn,
                    ((sortColumn > -1) && (isESet)),
                    sortIndex, linesInt, asc);
        }
    }

    /**
     * Sets str_undefined_fields as a side effect. Known table names use the fixed field lists. Any
     * other path is resolved through "list=3" requests: one column per wildcard prefix, then the
     * fields of the stat. It returns sortColumnField and sortColumn, which are set only for an
     * element under an eset (otherwise null and -1), plus sortIndex, with lines set to 0.
     */
    private static TableStat.Options lookupDefaultOptions(String statName, int prepopulatedRows) throws StatsException {

        String sortColumnField = null;
        int sortColumn = -1;
        int sortIndex = -1;

        List<String> sortFields = new ArrayList<String>();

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
            // The port number is looked up only once per process and kept in Settings.
            if (!isSetPortNumber) {
                Settings.portNumber = getPortNumber(Settings.datamover, Settings.NAS_DB, "/bin", false);
                isSetPortNumber = true;
            }

            int idx = 0;
            int prevIdx = 0;
            String statPathSubstr;
            String element;

            // Each ".*." in the path adds one leading column for its prefix. For "a.*.b.*.c" the
            // prefixes queried are "a" and "a.*.b". idx++ moves the next search past the first
            // dot, so the same match is never found twice.
            while ((idx = statName.indexOf(".*.", prevIdx)) != -1) {

                statPathSubstr = statName.substring(0, idx++);
                element = resolveSetElement(statPathSubstr, true);

                prevIdx = idx;
                String[] responseList = DMStatCollector.getRawResponse(Settings.dmhostname,
                        Settings.portNumber, " list=3 " + element,
                        Settings.VIS, false, false, false);

                // Errors here print a message and end the process with the exception's exit code
                // instead of throwing.
                if (responseList[0].startsWith("ERROR")) {
                    StatsException ex;
                    if ((responseList[0].startsWith("ERROR: unknown stat:"))
                            || (responseList[0].startsWith("ERROR: Incomplete stat:"))) {
                        // The stat name is the text after the first single quote of the reply.
                        ex = new StatsException(MessageFactory.makeErrorUnknownStat(responseList[0].split("'")[1]), false, false);
                    } else if (responseList[0].startsWith("ERROR: Name not found")) {
                        String[] tokens = responseList[0].split(" ");
                        // The unresolved name is the last space-separated word of the reply.
                        ex = new StatsException(MessageFactory.makeErrorNameNotFound(tokens[tokens.length - 1]), false, false);
                    } else {
                        ex = new StatsException(com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory.makeErrorInternalError("Undefined fields for table " + statName), true, false);
                    }
                    Global.err.println(OutputFormatter.getCCMDMessage(ex, null));
                    System.exit(ex.getExitCode());
                } else if ((!splitOnComma(statinfoMap.get(element.toLowerCase()), false)[2].equals("eset"))) {
                    // The field name is the trimmed text before the first "-" of the reply's first
                    // line.
                    String[] fieldList = responseList[0].split("-");

                    sortFields.add(fieldList[0].trim());
                    if (DEBUG) {
                        Global.err.println(sortFields);
                    }

                } else {

                    // An eset prefix gets an empty placeholder, so it keeps its column position
                    // but is not sortable.
                    sortFields.add("");

                }

            }

            String[] responseList = null;
            // While the reply names an element rather than a stat, drop the last dotted component
            // and ask again. For example, "x.y.z" is retried as "x.y", until the reply is
            // something other than an element.
            while (true) {
                responseList = DMStatCollector.getRawResponse(Settings.dmhostname, Settings.portNumber, " list=3 " + statName,
                        Settings.VIS, false, false, false);

                if (responseList[0].matches("\\w+ - An element")) {
                    statName = statName.substring(0, statName.lastIndexOf('.'));
                } else {
                    break;
                }

            }

            // An error reply ends the process only when the set element is unknown in statinfoMap.
            // Otherwise only the columns from the wildcard prefixes are kept.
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

                    // Line 0 describes the stat itself. Child fields are the lines indented by
                    // four spaces and starting with a word character.
                    if (responseList[i].matches("    \\w+.*") || i == 0) {
                        String[] columns = responseList[i].split("-");
                        String field = columns[0].trim();
                        String elementName2 = resolveSetElement(statName, true);
                        String elementName3;
                        // For the stat itself, prefer the key from resolveSetElement(statName)
                        // when statinfoMap knows it.
                        if (i == 0) {
                            elementName3 = resolveSetElement(statName);
                            if (!statinfoMap.containsKey(elementName3)) {
                                elementName3 = elementName2;
                            }
                        } else {
                            // Child keys are "<element>.*.<field>" in lower case, matching how
                            // statinfoMap is keyed.
                            elementName3 = (elementName2 + ".*." + field).toLowerCase();
                        }

                        String[] tokens = new String[0];
                        String setType = "";
                        if (statinfoMap.containsKey(elementName3)) {
                            tokens = splitOnComma(statinfoMap.get(elementName3), false);
                            setType = tokens[2];
                        }

                        // If wildcard prefixes already produced columns and the stat itself is a
                        // plain "set", its children are not added. Only the prefix columns remain.
                        if ((i == 0) && (!sortFields.isEmpty())) {

                            if (setType.equals("set")) {
                                break;
                            }

                        }

                        // Children that are themselves sets or esets never become columns here.
                        if ((i != 0) && (setType.matches("e?set"))) {
                            continue;
                        }

                        // The parent key is everything before the last ".*.". A key without a
                        // wildcard is its own parent.
                        int tmpIdx = elementName3.contains(".*.") ? elementName3.lastIndexOf(".*.") : elementName3.length();
                        String[] parentTokens = splitOnComma(statinfoMap.get(elementName3.substring(0, tmpIdx).toLowerCase()), false);
                        String[] elementTokens = splitOnComma(statinfoMap.get(elementName3.toLowerCase()), false);

                        int sortNumber = -1;
                        // A field gets a sortable column if neither it nor its parent is an
                        // "eset", or if its sixth token is a positive sort number. Because of
                        // short-circuiting, sortNumber is parsed only when the first test fails,
                        // so it stays -1 for ordinary fields.
                        if (((!parentTokens[2].equals("eset")) && (!elementTokens[2].equals("eset")))
                                || ((elementTokens.length > 5) && (elementTokens[5] != null) && ((sortNumber = Integer.parseInt(elementTokens[5])) > 0))) {

                            // Sort number 1 marks the default sort column. sortIndex records where
                            // that field lands in the list.
                            if (sortNumber == 1) {
                                sortIndex = sortFields.size();
                            }

                            sortFields.add(field);

                            if (DEBUG) {
                                Global.err.println(sortFields);
                            }
                        } else {
                            // The empty placeholder keeps every later field at the same index as
                            // its output column, so sort columns still line up.
                            sortFields.add("");
                        }

                        if (i == 0) {
                            // A non-eset element directly under an eset parent sorts by default on
                            // column 1. Its field name is taken from statName by skipping the
                            // parent's first token plus 3 characters for ".*.". For example, token
                            // lengths 5 and 9 give statName.substring(8, 9).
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
            // The list order becomes the column numbering that -sort uses.
            str_undefined_fields = new String[sortFields.size()];
            str_undefined_fields = (String[]) sortFields.toArray(str_undefined_fields);
        }

        return new TableStat.Options(prepopulatedRows, sortColumnField, sortColumn, false, sortIndex, 0, false);
    }

    /**
     * True only for text that parses as an int. "-5" gives true, while "", "3000000000" and null
     * give false.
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
     * Replaces the usage text with the full option list, including the table options -sort, -order
     * and -lines.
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
     * Expands the ambiguous short flags "-l" and "-i". Every other token is copied unchanged, and
     * the result has the same length as the input.
     */
    private static String[] extendAmbiguousOptions(String _args[]) {
        String[] rtn = new String[_args.length];

        // This list view is used only for the contains checks.
        List<String> args = Arrays.asList(_args);
        for (int i = 0; i < _args.length; ++i) {
            String token = _args[i];
            String extendedToken = null;
            // "-l" becomes -lines only when an integer follows it. As the last argument, or before
            // a non-number, it becomes -list.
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
                // Any -m or -monitor anywhere in the arguments makes "-i" mean -interval, even
                // when a name follows it. Without one, "-i" becomes -interval only if "-" or an
                // integer comes next. For example, ["-i", "nfs"] gives -info and ["-monitor",
                // "cifs", "-i", "5"] gives -interval.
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

}
