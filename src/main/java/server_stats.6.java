import com.emc.nas.ccmd.cs_core.status.perfstats.MessageFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

public class server_stats {

    /**
     * Whether debug information is output.
     */
    private static boolean DEBUG = Global.DEBUG;
    private static List<String> infoList;
    private static Map<String, StatInfo> infoMap;
    /**
     * Insertion order follows the info response, and the subtree scans depend on it.
     */
    private static Map<String, String> statinfoMap = new LinkedHashMap<String, String>();
    /**
     * Holds entries built for concrete set-element paths, keyed like statinfoMap.
     */
    private static Map<String, String> setStatInfoMap = new LinkedHashMap<String, String>();
    private static boolean isSetPortNumber = false;
    public static StringBuffer element = new StringBuffer();
    /**
     * Selects which error verifyStats reports for an unresolved set path: 1 for an unknown stat, 2
     * for name not found.
     */
    private static int errorMode = 0;

    private static void initializeStatInfoMap() throws StatsException {
        if (Global.DEPENDANT && !Settings.dmhostname.equals("localhost")) {
            // The port is looked up once per process and only for a remote data mover in dependant
            // mode.
            if (!isSetPortNumber) {
                Settings.portNumber = getPortNumber(Settings.datamover, Settings.NAS_DB, "/bin", false);
                isSetPortNumber = true;
            }
        }
        String request = "";
        String[] rawInfo = DMStatCollector.getRawResponse(Settings.dmhostname, Settings.portNumber, request + " info  ", Settings.VIS, false, true, false);
        String[] array = rawInfo;
        int length = rawInfo.length;
        // Index 0 of the response is skipped; each later line starts with its stat path as field
        // 0.
        for (int i = 1; i < length; i++) {
            String statPath = splitOnComma(array[i], false)[0];
            // Per-version wildcard "allRevsOpPct" entries are left out of the map.
            if (statPath.matches("nfs\\.v\\d\\.op\\.\\*\\.allRevsOpPct")) continue;
            statPath = removeEscapeCharFromStatpath(statPath);
            // Keys are the unescaped, lowercased paths; values keep the raw line.
            statinfoMap.put(statPath.toLowerCase(), array[i]);
        }
    }

    /**
     * Splits the stat path on unescaped dots and removes the escape characters
     * from each element, keeping quoted elements quoted.
     */
    public static String removeEscapeCharFromStatpath(String statPath) {
        List<String> list = new ArrayList<String>();
        int prevLoc = 0;
        int loc = statPath.indexOf('.');
        while (loc > -1) {
            // A dot at index 0 or 1, or one preceded by a backslash, never splits. For example,
            // "ab\.c.d" gives the elements "ab.c" and "d".
            if (loc > 1 && statPath.charAt(loc - 1) != '\\') {
                String subString = statPath.substring(prevLoc, loc);
                if (subString.length() > 1 && subString.charAt(0) == '\"' && subString.charAt(subString.length() - 1) == '\"') {
                    subString = subString.substring(1, subString.length() - 1);
                    // The escaped-backslash pair is unescaped first, then escaped dot, comma and
                    // quote. Quotes around a quoted element are stripped before unescaping and put
                    // back afterwards.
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
        // When the path ends with a dot, prevLoc equals the length, so no empty last element is
        // added.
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

    public static List<String> extendStat(String statpath) {
        List<String> expanded = new ArrayList<String>();
        List<String> matchList = new ArrayList<String>(statinfoMap.keySet());
        // Keys are lowercase, so statpath must be lowercase to be found. Descendants are expected
        // to follow their parent directly in response order.
        int i = matchList.indexOf(statpath);
        int j = i + 1;
        while (j < matchList.size()) {
            String name = matchList.get(j);
            // ERROR lines are skipped before the type field is read.
            if (statinfoMap.get(name).startsWith("ERROR:")) {
                j++;
                continue;
            }
            String type = splitOnComma(statinfoMap.get(name), false)[2];
            // The scan stops at the first key outside the subtree.
            if (!name.startsWith(statpath + ".")) {
                break;
            }

            // Set elements, families, compound stats and wildcard paths are not expanded.
            // Settings.check_monitor_dups makes each name come out once across all calls.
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
        List<String> list = new ArrayList<String>();
        int prevLoc = 0;
        int loc = s.indexOf(',');
        while (loc > -1) {
            // A comma at index 0 or 1, or one preceded by a backslash, is never a split point. A
            // trailing comma adds no empty last field. For example, "a.b,3,counter" yields ["a.b",
            // "3", "counter"].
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

    private static List<String> correctRequest(List<String> requestList, ObjectResolver reqResolver) {
        List<String> correctedRequests = new ArrayList<String>();
        if (requestList.contains("-all")) {
            for (String info : infoList) {
                String fixedPath = reqResolver.resolveElementIDs(removeEscapeCharFromStatpath(splitOnComma(info, false)[0]));
                // With "-all", entries whose resolved path still contains "Statpath" and entries
                // of type Element are left out.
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
                        correctedRequests.add(fixedInfo.getUnModifiedName().toLowerCase());
                        if (fixedInfo.getType().contains("Family")) {
                            // Family children are inserted one after another, starting just after
                            // the first occurrence of the resolved path, so they keep infoMap
                            // order.
                            int j = correctedRequests.indexOf(fixedPath.toLowerCase()) + 1;
                            ListIterator<String> li = infoMapKeys.listIterator(infoMapKeys.indexOf(fixedInfo.getName().toLowerCase()));
                            while (li.hasNext()) {
                                String key = li.next();
                                StatInfo statInfo = infoMap.get(key.toLowerCase());
                                // Matching is by substring of the family's unmodified name. The
                                // scan runs to the end of the keys rather than stopping at the
                                // first non-match.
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
                    correctedRequests.add(fixedPath);
                }
            }
        } else {
            // Before infoMap is populated, requests pass through unchanged.
            correctedRequests = new ArrayList<String>(requestList);
        }
        return correctedRequests;
    }

    protected static void verifyStats(List<String> correctRequest, ObjectResolver resolver) {
        // The request list must be non-empty; "-all" in the first position skips all verification.
        if (!correctRequest.get(0).equals("-all")) {
            String sPath = "";
            ListIterator<String> li = correctRequest.listIterator();
            while (li.hasNext()) {
                boolean flag = false;
                String s = li.next();
                sPath = removeAllElementStr(s.toString());
                if (!statinfoMap.containsKey(sPath.toLowerCase())) {
                    try {
                        if (resolver.resolveElementIDs(sPath).equals(sPath)) {
                            String s1 = sPath;
                            s1 = resolver.resolveElementNames(s1.replace("id=", ""));
                            if (!sPath.equals(s1)) {
                                // The corrected name replaces the entry in place through the
                                // iterator, and next() does not revisit it.
                                li.remove();
                                li.add(s1);
                                sPath = s1;
                            }
                            if (!statinfoMap.containsKey(sPath.toLowerCase())) {
                                String setPath = resolveSetElement(sPath);
                                // In info mode with errorMode 2, the name is reported missing
                                // before the set path is even checked.
                                if (Settings.infomode && errorMode == 2) {
                                    throw new StatsException(MessageFactory.makeErrorNameNotFound(setPath.toString().replaceAll("\\\\","")), true, false);
                                }
                                if (DEBUG) Global.out.println("Resolved statistic path :" + setPath);
                                if (statinfoMap.get(setPath) == null) {
                                    // errorMode 1 reports an unknown stat. errorMode 2 reports the
                                    // name held in element. In dependant mode both throw;
                                    // otherwise they print and exit with status 1.
                                    if (errorMode == 1) {
                                        if(Global.DEPENDANT){
                                         throw new StatsException(MessageFactory.makeErrorUnknownStat(s), false, false);
                                        }else{
                                            System.out.println("invalid stat: " + s);
                                            System.exit(1);
                                        }
                                    } else if (errorMode == 2) {
                                        if(Global.DEPENDANT){
                                            throw new StatsException(MessageFactory.makeErrorNameNotFound(element.toString().replaceAll("\\\\","")), true, false);
                                        }else{
                                            System.out.println("name not found: " + element.toString().replaceAll("\\\\",""));
                                            System.exit(1);
                                        }

                                    }
                                }
                                String correctPath = correctStatPath(setPath, sPath);
                                if (DEBUG) Global.out.println("Correct statistic path :" + correctPath);

                                List<String> statInfoMapKeys = new ArrayList<String>(statinfoMap.keySet());
                                // Builds a regex from the corrected path. Literal dots are
                                // escaped, a ".*." wildcard element becomes a lazy ".+?" between
                                // dots, and commas and brackets are escaped. For example, "a.*.b"
                                // matches the key "a.x1.b".
                                Pattern pattern = Pattern.compile(removeEscapeCharFromStatpath(correctPath.toLowerCase()).replaceAll("\\\\.", "\\\\\\.").replaceAll("\\.", "\\\\.").replaceAll("\\\\.\\*\\\\.", "\\\\..+?\\\\.").replaceAll("\\,", "\\\\,").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]"));
                                // The search starts just after setPath in key order, and the first
                                // matching key wins.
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
                                // Falls back to the set's own entry when no more specific key
                                // matched the corrected path.
                                if (!flag) {
                                    String[] sSplits = splitOnComma(statinfoMap.get(setPath), false);
                                    setStatInfoMap.put(removeEscapeCharFromStatpath(sPath.toLowerCase()), statinfoMap.get(setPath).replace(sSplits[0], correctPath));
                                }
                                // Every descendant of the set gets its own entry, with its path
                                // corrected for the requested element.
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
                            // The exit runs in finally, so the process ends with the exception's
                            // exit code even if formatting the message fails.
                            System.exit(e.getExitCode());
                        }
                    }
                }
            }
        }
    }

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
                if (statinfoMap.get(removeEscapeCharFromStatpath(name.toLowerCase())) != null) {
                    info = splitOnComma(statinfoMap.get(removeEscapeCharFromStatpath(name.toLowerCase())), false);
                } else {
                    setPath = setStatInfoMap.get(removeEscapeCharFromStatpath(name.toLowerCase()));
                    // Set entries are looked up by lowercase key first, then by the name as given.
                    if (null == setPath) setPath = setStatInfoMap.get(removeEscapeCharFromStatpath(name));
                    info = splitOnComma(setPath, false);
                }
                // Derives the parent path. A trailing dot is dropped, then the path is cut at the
                // last ".*.", or for a non-set path at its last element. For example, "a.b.*.c"
                // becomes "a.b".
                if (dotLastIndexOf(info[0]) == info[0].length() - 1)
                    info[0] = info[0].substring(0, info[0].length() - 1);
                if (info[0].contains(".*.")) {
                    info[0] = info[0].substring(0, info[0].lastIndexOf(".*."));
                } else if (info[0].lastIndexOf('.') != -1 && setPath == null) {
                    info[0] = info[0].substring(0, dotLastIndexOf(info[0]));
                }
                String statInfo = statinfoMap.get(removeEscapeCharFromStatpath(info[0].toLowerCase()));
                if (statInfo == null) {
                    String setPathAsStatPath = resolveSetElement(removeEscapeCharFromStatpath(info[0]));
                    if (statinfoMap.get(setPathAsStatPath) != null) {
                        // The generic set entry is reused with its path field replaced by the
                        // concrete element path.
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
                infoList.add(statInfo);
                info = splitOnComma(statInfo, false);
                if (setPath != null) infoList.add(setPath);
                info[0] = removeEscapeCharFromStatpath(info[0]);
                String focus = info[0].toLowerCase() + '.';
                if (DEBUG) Global.out.println("family statistic path :" + focus);
                // Children are found by scanning keys after the parent in response order, so the
                // map must keep insertion order.
                ListIterator<String> it = infoMapKeys.listIterator(infoMapKeys.indexOf(info[0].toLowerCase()) + 1);
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith(focus)) {
                        statInfo = statinfoMap.get(key);
                        // infoList is deduplicated by whole line, so a parent requested twice adds
                        // its children once.
                        if (!infoList.contains(statInfo)) {
                            infoList.add(statInfo);
                        }
                    }
                }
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

        infoMap = new LinkedHashMap<String, StatInfo>();
        List<String> removePaths = new ArrayList<String>();
        int I = 0;
        for (String s : infoList) {
            try {
                if (!s.startsWith("ERROR:")) {
                    String[] info = splitOnComma(s, false);
                    if (info[2].equals("setElement")) {
                        // Element IDs in set-element paths are resolved before the StatInfo is
                        // built, so infoMap keys use the resolved form.
                        info[0] = resolver.resolveElementIDs(info[0]);
                    }
                    StatInfo statInfo = new StatInfo(info, I, resolver);
                    infoMap.put(removeEscapeCharFromStatpath(statInfo.getUnModifiedName().toLowerCase()), statInfo);
                } else {
                    // The failing stat name is taken from between the first pair of single quotes
                    // in the ERROR line.
                    unknownStat = s.split("'")[1];
                    // The prefix kept for pruning ends one character past the index that
                    // indexOfDot returns.
                    unknownStat = unknownStat.substring(0, indexOfDot(unknownStat) + 1);
                    if (!removePaths.contains(unknownStat))
                        removePaths.add(unknownStat);
                    if (!correctRequest.get(0).equals("-all")) {
                        unknownStat = s.split("'")[1];
                        unknownStat = unknownStat + '.';
                        String unknown = "";
                        // The first pass only strips the appended dot, so the full failed name is
                        // tried before its parents. For example, 'a.b.c' tries "a.b.c", then
                        // "a.b", then "a". If no request starts with any of them, unknown stays
                        // empty.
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
        while (it.hasNext()) {
            statPath = it.next();
            flag = false;
            for (String s : removePaths) {
                // A key is dropped when it lies under a failed prefix or equals that prefix
                // without its last character.
                if (statPath.startsWith(s) || statPath.equals(s.substring(0, s.length() - 1))) {
                    flag = true;
                    break;
                }
            }
            if (flag)
                it.remove();
        }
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


}
