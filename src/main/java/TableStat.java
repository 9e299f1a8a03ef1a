/*
 * Keeps statistics keyed by the first field of each input row. addStat builds a template of column
 * stats, and each update parses rows, clones the template for unseen keys and feeds the other
 * fields into those clones, recursing into nested tables for bracketed fields. getTitles,
 * getValues and getSummary then read the per-key state to build headers, rows, and minimum,
 * average and maximum rows. In CSV mode, keys first seen after the first update go to newStats and
 * to the shared DMStatCollector.newSetElementMap, and their headers are appended to
 * OutputFormatter's static title buffers. Sorting uses the nested Options, Tiebreaker and sorter
 * classes.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The template in statsList can only grow while stats is empty, so every addStat call must come
 * before the first update that stores a row. After that, addStat returns false and changes
 * nothing.
 */
public class TableStat implements Stat.AggregateStat {

    /**
     * Copied from Global.DEBUG when the class is initialised, so later changes to Global.DEBUG do
     * not reach it. When set, update and the title builders print sizes and timings.
     */
    static boolean DEBUG = Global.DEBUG;
    /**
     * Leading word of every CSV column name and the first entry of the non-CSV title list.
     */
    protected String title;
    /**
     * Template stats, one per value column after the key. Each row key gets its own clones of
     * these in the same order, so field i+1 of a row always feeds element i.
     */
    protected List<Stat> statsList;
    //TODO length is only the length of the first column
    protected int length;
    /**
     * Maps a row key (the first parsed field, as it appears in the row) to that key's cloned
     * stats. Insertion order is kept, and it fixes the column order of CSV titles and values and
     * the unsorted order of summaries.
     */
    protected LinkedHashMap<String, Stat[]> stats;
    /**
     * Keys from the last update whose stats changed, or every key seen once zero checking is off.
     * Non-CSV getValues builds rows only from these, and hasChanged reports whether any remain.
     */
    protected List<String> updated;
    protected ObjectResolver resolver;
    /**
     * The same object is handed to clones. A parent DVOL table may rewrite this object's sort
     * settings in its addStat.
     */
    protected Options opts;
    /**
     * True until the first update finishes. It decides whether new keys are put in forceDisplay
     * and, in CSV mode, whether a new key goes into stats or newStats.
     */
    protected boolean initialUpdate = true;
    protected boolean csvMode;
    /**
     * Static, so it applies to every table. Once any table updates in RAW data mode it becomes
     * false, and from then on every row seen stays in updated whether or not its values changed.
     */
    private static boolean CHECK_ZERO = true;
    /**
     * Shared by all tables. Holds keys created after the first update, each mapped to the exact
     * array made for it. The next update that sees that key with that same array marks the row
     * changed once and drops the entry.
     */
    protected static Map<String, Stat[]> forceDisplay = new HashMap();
    /**
     * Compared with OutputFormatter.RAW. RAW turns off zero checking and keeps CSV tables from
     * entering the second-sample state.
     */
    protected int dataMode;
    /**
     * CSV-mode stats for keys first seen after the first update. getTitles, getValues and
     * getSummary read only stats, so these rows reach output only through the static new-element
     * methods and the header fragments built in update.
     */
    protected LinkedHashMap<String, Stat[]> newStats;
    /**
     * True only during the update right after the first one, for CSV tables whose data mode is not
     * RAW. In that update, keys missing from the input are dropped from stats instead of
     * invalidated.
     */
    protected boolean isSecondSampleUpdate = false;
    /**
     * A title that contains all the parent titles concatenated with a space.
     */
    protected String csvTitle = "";
    /**
     * The csvTitle of this <code>TableStat</code>'s parent.
     */
    protected String parentCsvTitle = "";
    /**
     * Indexes into the three-list summary arrays. getSummary also assigns them to Tiebreaker.mode
     * to sort by minimum, average or maximum.
     */
    private static final int MIN = 0;
    private static final int AVG = 1;
    private static final int MAX = 2;

    /**
     * Prepares the resolver for the object type before any row arrives. Volume, file system and
     * qtree types fill lookup maps, while client, user and group types start the matching
     * resolvers. Types at or below NO_RESOLVE and FORCE_NO_RESOLVE skip this step. clone goes
     * through this constructor, so every copy repeats the preparation.
     */
    public TableStat(String title, int length, Options opts, ObjectResolver resolver, boolean csvMode,
            int dataMode) {
        super();
        this.title = title;
        this.stats = new LinkedHashMap();
        this.newStats = new LinkedHashMap();
        statsList = new ArrayList();
        updated = new ArrayList();
        this.length = length;
        this.opts = opts;
        this.resolver = resolver;
        this.csvMode = csvMode;
        this.dataMode = dataMode;
        // object types: 1 fs, 2 vol/fs, 3 vol, 4 qtree, 5 ip, 6 uid, 7 gid, 8 unresolved
        if (opts.getType() > ObjectResolver.NO_RESOLVE && opts.getType() != ObjectResolver.FORCE_NO_RESOLVE) {
            if (opts.getType() == ObjectResolver.DVOL) {
                resolver.populateVolMaps();
            } else if (opts.getType() == ObjectResolver.METAVOL) {
                resolver.populateFsVolMaps();
            } else if (opts.getType() == ObjectResolver.FS) {
                resolver.populateFsMaps();
            } else if (opts.getType() == ObjectResolver.QTREE) {
                resolver.populateQtreeMaps();
            } else if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                resolver.startIpResolver();
            } else if (opts.getType() == ObjectResolver.UID) {
                resolver.startUidResolver();
            } else if (opts.getType() == ObjectResolver.GID) {
                resolver.startGidResolver();
            }
        }

    }

    /**
     * Invalidates each per-key stat array in stats. The template in statsList and the arrays in
     * newStats are left untouched.
     */
    public void invalidate() {
        for (Stat[] s : stats.values()) {
            Stat[] sArr = s;
            for (int i = 0; i < sArr.length; i++) {
                sArr[i].invalidate();
            }
        }
    }

    /**
     * Reflects only the last update: true when at least one row key survived into updated.
     */
    public boolean hasChanged() {
        if (updated.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Passes a new empty string as the key. Otherwise it behaves like the six-argument form,
     * including the refusal once rows exist.
     */
    public boolean addStat(String type, String id, int length, double value,
            int flags) throws StatsException {
        return addStat(new String(), type, id, length, value, flags);
    }

    /**
     * Appends a SingleStat built from the arguments to the template. Once any key is stored in
     * stats, it returns false and adds nothing, because existing rows hold arrays sized from the
     * old template.
     */
    public boolean addStat(String key, String type, String id, int length, double value,
            int flags) throws StatsException {
        boolean success = false;
        //once it starts adding either stats or elements then we just stop.
        if (!stats.isEmpty()) {
            return success;
        }
        Stat s = new SingleStat(key, type, id, length, value, flags);
        statsList.add(s);
        success = true;
        return success;

    }

    /**
     * Uses the same guard as the other overloads. A basic stat is appended directly. Anything else
     * is treated as a nested table and must be a Stat.AggregateStat, or the cast fails.
     */
    public boolean addStat(Stat s) {
        boolean success = false;
        //once it starts adding either stats or elements then we just stop.
        if (!stats.isEmpty()) {
            return success;
        }
        if (s instanceof Stat.BasicStat) {

            statsList.add((Stat.BasicStat) s);
        } else {
            //check if its a table and if so if that inner table is sorted by timestamp
            if (opts.getType() == ObjectResolver.DVOL) {
                // Only a DVOL table holding an FS inner table copies its sort settings into the
                // inner Options. Any other pairing leaves the inner Options as given.
                if (((Stat.AggregateStat) s).getOpts().getType() == ObjectResolver.FS) {
                    //set sort to whatever outer table is
                    ((Stat.AggregateStat) s).getOpts().tsSort = (opts.isTsSorted());
                    // Example: an outer sort column of 3 gives the inner table column 2, and an
                    // outer column of 0 or -1 gives column 1. This must happen before the inner
                    // Options first builds its comparator, because the comparator is cached there.
                    int sortColumn = -1;
                    //if outer table is sorted, shift its sort column by one, since first column will be
                    //outer table key
                    if (opts.getSortColumn() > 0) {
                        sortColumn = opts.getSortColumn() - 1;
                    } else {
                        //otherwise, set sort column to be second column, so that outer table is resolved as well
                        //(since outer table will be resolved by the first column, without being sorted)
                        sortColumn = 1;
                    }
                    ((Stat.AggregateStat) s).getOpts().sortColumn = sortColumn;
                }
            }
            statsList.add((Stat.AggregateStat) s);
        }
        success = true;
        return success;
    }

    /**
     * Copies the template only. The new table starts with empty stats, newStats and updated and a
     * fresh initialUpdate. opts and resolver are the same objects, so sort changes made through
     * one table are seen by the other. update relies on this to give every row key its own nested
     * tables.
     */
    public Object clone() {
        TableStat tsc =
                new TableStat(title, length, opts, resolver, csvMode, dataMode);
        // Each template stat is cloned and re-added through addStat, which accepts it because the
        // copy's stats map is still empty.
        for (Stat s : statsList) {
            if (s instanceof Stat.BasicStat) {
                tsc.addStat((Stat.BasicStat) s.clone());
            } else {
                tsc.addStat((Stat.AggregateStat) s.clone());
            }
        }
        return tsc;
    }

    //find out why this is still necessary with CSV implementation
    public void printStats() {
        // Debug output. For each template column it prints this table's keys, and for nested
        // columns it also prints the inner table and recurses into it.
        for (Stat s : statsList) {
            Global.out.println("printstat " + getTitle() + "'s stats: " + stats.keySet() + " " + toString());
            if (s instanceof Stat.AggregateStat) {
                Global.out.println("printstat: \t" + ((Stat.AggregateStat) s).getTitle() + " \t" + s);
                ((TableStat) s).printStats();
            }
        }
    }

    public Options getOpts() {
        return opts;
    }

    /**
     * Records the header prefix handed down by the parent table before the normal update.
     * getTitles and getNewElementTitles put this prefix in front of this table's own CSV names.
     */
    public void update(List<String> newValues, long timestamp, boolean init,
            String parentCsvTitle) throws StatsException {
        this.parentCsvTitle = parentCsvTitle;
        update(newValues, timestamp, init);
    }

    /**
     * Processes one sample, where each string in newValues is a row. Keys seen before but absent
     * now are invalidated, or removed from stats during the CSV second-sample update. If the
     * template is empty, the rows are ignored. Afterwards it may wake the resolver for the table's
     * type, publish headers for late CSV elements, and swap resolved names into the monitor
     * titles. Calls must come in sample order, because initialUpdate and isSecondSampleUpdate
     * advance once per call.
     */
    public void update(List<String> newValues, long timestamp, boolean init) throws
            StatsException {

        boolean last = false;
        long st = 0;
        if (DEBUG) {
            st = System.currentTimeMillis();
        }

        // Starts as every known key. Each row removes its own key, so the keys left at the end are
        // the ones this sample lacked.
        List<String> missingKeys = new ArrayList(stats.keySet());


        if (csvMode) {
            // In CSV mode, keys in newStats count as well, so late elements are also invalidated
            // when they go missing.
            missingKeys.addAll(newStats.keySet());
        }

        // Maps the name each late CSV element is registered under in newSetElementMap to its row
        // key, for the header step after the row loop.
        Map<String, String> newElements = new LinkedHashMap();

        if (!statsList.isEmpty()) {
            // updated is rebuilt from this sample alone.
            updated.clear();
            if (DEBUG) {
                Global.err.println("objects size: " + newValues.size());
            }
            for (Iterator<String> it = newValues.iterator(); it.hasNext();) {
                Stat s[] = null;
                // objectKey is the whole row text; after parsing, objectValues[0] is the actual
                // key.
                String objectKey = it.next();
                String objectValues[] = getValuesArray(objectKey);
                boolean changed = false;
                // last stays false for an empty sample, so no resolver is woken then.
                if (!it.hasNext()) {
                    last = true;
                }

                if (!csvMode) {
                    // Non-CSV mode: a key seen for the first time gets fresh clones of every
                    // template stat, so each key has independent nested tables.
                    if (!stats.containsKey(objectValues[0])) {
                        //if its never been seen before then make a new group of stat objects for it.
                        Stat[] stemp = new Stat[statsList.size()];
                        stemp = statsList.toArray(stemp);
                        s = new Stat[stemp.length];
                        for (int i = 0; i < stemp.length; i++) {
                            if (stemp[i] instanceof Stat.BasicStat) {
                                s[i] = (Stat.BasicStat) ((Stat.BasicStat) stemp[i]).clone();
                            } else {
                                s[i] = (Stat.AggregateStat) ((Stat.AggregateStat) stemp[i]).clone();
                                if (DEBUG) {
                                    Global.out.println("inner table titles: " + ((Stat.AggregateStat) s[i]).getTitles());
                                }
                            }
                        }
                        // Keys that appear after the first sample are put in forceDisplay, so the
                        // following sample marks them changed even if their values did not move.
                        if (!initialUpdate) {
                            forceDisplay.put(objectValues[0], s);
                        }
                        stats.put(objectValues[0], s);

                        // Strips the first and last characters of the key, so a key written as
                        // "42" with its quotes becomes 42. The names returned here are not used;
                        // getTitles and getValues look them up again.
                        String resolveObject = objectValues[0].substring(1, objectValues[0].length() - 1);
                        if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                            resolver.getClientName(resolveObject);
                        } else if (opts.getType() == ObjectResolver.UID) {
                            resolver.getUserName(resolveObject);
                        } else if (opts.getType() == ObjectResolver.GID) {
                            resolver.getGroupName(resolveObject);
                        }
                    } else {
                        s = stats.get(objectValues[0]);
                        // Uses an identity comparison, so the flag applies only to the very array
                        // created for this key. It is consumed on first use.
                        if (forceDisplay.containsKey(objectValues[0]) && forceDisplay.get(objectValues[0]) == s) {
                            changed = true;
                            forceDisplay.remove(objectValues[0]);
                        }
                    }
                } else {
                    //if the csv mode is csv then each new object that comes through is essentially seen as new, so
                    //don't bother checking for the id values in the stats map.
                    if (initialUpdate == true) {
                        Stat[] stemp = new Stat[statsList.size()];
                        stemp = statsList.toArray(stemp);
                        s = new Stat[stemp.length];
                        for (int i = 0; i < stemp.length; i++) {
                            if (stemp[i] instanceof Stat.BasicStat) {
                                s[i] = (Stat.BasicStat) ((Stat.BasicStat) stemp[i]).clone();
                            } else {
                                s[i] = (Stat.AggregateStat) ((Stat.AggregateStat) stemp[i]).clone();
                                if (DEBUG) {
                                    Global.out.println("inner table titles: " + ((Stat.AggregateStat) s[i]).getTitles());
                                }
                            }
                        }
                        stats.put(objectValues[0], s);
                    } else {
                        // Later CSV samples reuse the array from stats or newStats. Only an
                        // unknown key gets new clones.
                        if (stats.containsKey(objectValues[0])) {
                            s = stats.get(objectValues[0]);
                        } else if (newStats.containsKey(objectValues[0])) {
                            s = newStats.get(objectValues[0]);
                        } else {
                            Stat[] stemp = new Stat[statsList.size()];
                            stemp = statsList.toArray(stemp);
                            s = new Stat[stemp.length];
                            for (int i = 0; i < stemp.length; i++) {
                                if (stemp[i] instanceof Stat.BasicStat) {
                                    s[i] = (Stat.BasicStat) ((Stat.BasicStat) stemp[i]).clone();
                                } else {
                                    s[i] = (Stat.AggregateStat) ((Stat.AggregateStat) stemp[i]).clone();
                                    if (DEBUG) {
                                        Global.out.println("inner table titles: " + ((Stat.AggregateStat) s[i]).getTitles());
                                    }
                                }
                            }
                            // Late CSV keys live in newStats and in the shared map, never in
                            // stats.
                            newStats.put(objectValues[0], s);
                            String technicallyNewObjectName = "";
                            // A key already present in the shared map is registered with the
                            // incremented counter appended, so it does not overwrite the earlier
                            // entry. For example, key abc with the counter at 4 becomes abc5.
                            if (!DMStatCollector.newSetElementMap.containsKey(objectValues[0])) {
                                technicallyNewObjectName = objectValues[0];
                            } else {
                                technicallyNewObjectName = objectValues[0] +
                                        (++DMStatCollector.counter);
                            }

                            DMStatCollector.newSetElementMap.put(technicallyNewObjectName, s);
                            newElements.put(technicallyNewObjectName, objectValues[0]);

                        }
                    }
                }

                // The key is marked updated here and removed again below when zero checking is on
                // and nothing changed.
                updated.add(objectValues[0]);
                missingKeys.remove(objectValues[0]);
                //the first value is not a stat so skip it.

                Stat thisValueStats[] = new Stat[statsList.size()];
                thisValueStats = statsList.toArray(thisValueStats);

                if (dataMode == OutputFormatter.RAW) {
                    CHECK_ZERO = false;

                }
                // A row needs the key plus at least one field per template stat. Field i+1 feeds
                // stat i, and extra fields are ignored. Shorter rows end the process with status
                // 1, after a message that is printed only in DEBUG mode.
                if (objectValues.length > s.length) {
                    for (int i = 0; i < s.length; i++) {
                        if ((s[i] instanceof Stat.BasicStat)) {
                            ((Stat.BasicStat) s[i]).update(objectValues[i + 1], timestamp, init);
                            // changed becomes true here only while CHECK_ZERO is on; otherwise it
                            // can only come from forceDisplay.
                            if ((CHECK_ZERO) && (!changed) && (((Stat.BasicStat) s[i]).hasChanged())) {
                                changed = true;
                            }

                        } else {
                            // On the first sample, in CSV mode, getTitles runs for its side effect
                            // of setting csvTitle, which becomes the nested table's parent prefix.
                            // Because the current key was just inserted at the end of stats, that
                            // prefix ends with this row's name. Nested tables receive the
                            // bracketed field split into rows by DMStatCollector.getGroups.
                            if (initialUpdate) {
                                getTitles();
                                ((Stat.AggregateStat) s[i]).update(DMStatCollector.getGroups(objectValues[i + 1]), timestamp, init,
                                        csvTitle);
                            } else {
                                ((Stat.AggregateStat) s[i]).update(DMStatCollector.getGroups(objectValues[i + 1]), timestamp, init);
                            }

                            if ((CHECK_ZERO) && (!changed) && ((Stat.AggregateStat) s[i]).hasChanged()) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    if (DEBUG) {
                        Global.err.println("values.length: " + objectValues.length);
                    }
                    if (DEBUG) {
                        Global.err.println("s.length: " + s.length);
                    }
                    if (DEBUG) {
                        Global.err.print(
                            "INTERNAL CCMD NEEDED HERE!\n" +
                            "Stat Structure invalid!\nThis stat (" + title + ") was parsed as a \n" +
                            "table stat, if it is an autoextend stat, make \n" +
                            "sure it is not missing '[ [ [ ' and ' ] ] ]' at the \n" +
                            "beginning and end.\n"
                        );
                    }
                    System.exit(1);
                }
                if (CHECK_ZERO) {
                    if ((!changed)) {
                        updated.remove(objectValues[0]);
                    }
                }

            }
            // Keys absent from this sample. During the CSV second-sample update they are dropped
            // from stats; in every other update their stats are invalidated and the keys stay
            // stored.
            for (Iterator<String> it = missingKeys.iterator(); it.hasNext();) {
                if (csvMode && isSecondSampleUpdate) {
                    stats.remove(it.next());
                } else {
                    Stat sNames[] = null;

                    //get the missing key
                    String missingKey = it.next();


                    // Looks in stats first, then newStats, because in CSV mode the missing list
                    // holds keys from both.
                    if (stats.get(missingKey) != null) {
                        sNames = stats.get(missingKey);
                    } else if (newStats.get(missingKey) != null) {
                        sNames = newStats.get(missingKey);
                    }


                    for (int i = 0; i < sNames.length; i++) {
                        sNames[i].invalidate();
                    }
                }
            }
        }

        // Wakes the resolver for client, user or group tables only after the final row of a
        // non-empty sample, and only while ObjectResolver.newElements is set.
        if (ObjectResolver.newElements) {
            if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                if (last) {
                    ObjectResolver.ir.wakeup();
                }
            } else if (opts.getType() == ObjectResolver.UID) {
                if (last) {
                    ObjectResolver.ur.wakeup();
                }
            } else if (opts.getType() == ObjectResolver.GID) {
                if (last) {
                    ObjectResolver.gr.wakeup();
                }
            }
        }

        boolean lastElement = false;
        // Publishes a CSV header fragment for each element registered in this update. Each
        // fragment is appended to both the monitor and summary titles, and the formatter is asked
        // to reprint them.
        for (Iterator<Map.Entry<String, String>> it = newElements.entrySet().iterator(); it.hasNext();) {


            Map.Entry entry = it.next();
            if (!it.hasNext()) {
                lastElement = true;
            }
            // Looks the stats up by the registered name, which may carry the counter suffix, while
            // the header text is built from the raw key.
            Stat[] sVals = DMStatCollector.newSetElementMap.get(entry.getKey());
            String toMonTitles =
                    getNewElementTitles((String) entry.getValue(), sVals);
            OutputFormatter.monitorTitles.append(toMonTitles);
            OutputFormatter.summaryTitles.append(toMonTitles);
            OutputFormatter.reprintTitles = true;
        }

        //this next part is to update the names of new elements that
        //have been resolved to names.  To make the monitor show names,
        //the formatter.monitorTitles must be reset here.
        int type = opts.getType();
        // Once elementsReady is set for this type, every id=<id> placeholder for a late element in
        // the monitor titles is replaced by the resolved name. The summary titles are then rebuilt
        // with the first Timestamp turned into Summary. Example: with id 12 resolving to hostA,
        // Timestamp,ops id=12 read becomes Timestamp,ops hostA read, and the summary line becomes
        // Summary,ops hostA read.
        if (ObjectResolver.elementsReady[type]) {
            for (Iterator<Map.Entry<String, Stat[]>> itt = newStats.entrySet().iterator(); itt.hasNext();) {
                Map.Entry entryy = itt.next();
                // The key loses its first and last characters, the same strip applied when a key
                // is first seen.
                String idxx = ((String) entryy.getKey()).substring(1, ((String) entryy.getKey()).length() - 1);
                String idxjunk = "id=" + idxx;
                String realName;
                // Any type other than client or user falls through to the group lookup.
                if ((type == ObjectResolver.CIFSNFSCLIENTS) && (ObjectResolver.elementsReady[type])) {
                    realName = resolver.getClientName(idxx);
                } else if ((type == ObjectResolver.UID) && (ObjectResolver.elementsReady[type])) {
                    realName = resolver.getUserName(idxx);
                } else {
                    realName = resolver.getGroupName(idxx);
                }
                int indx = 0, oldIndx = 0;
                StringBuffer sb = new StringBuffer();
                // Copies monitorTitles piece by piece, writing realName over each occurrence of
                // the placeholder.
                while ((indx = OutputFormatter.monitorTitles.indexOf(idxjunk, oldIndx)) > -1) {
                    sb.append(OutputFormatter.monitorTitles.substring(oldIndx, indx));
                    sb.append(realName);
                    oldIndx = indx + idxjunk.length();
                    OutputFormatter.reprintTitles = true;
                }
                sb.append(OutputFormatter.monitorTitles.substring(oldIndx));
                OutputFormatter.monitorTitles = sb;
                OutputFormatter.summaryTitles = new StringBuffer(OutputFormatter.monitorTitles.toString().replaceFirst("Timestamp", "Summary"));
            }
            ObjectResolver.elementsReady[type] = true;
        }
        // The first call clears initialUpdate and, for CSV tables not in RAW mode, sets
        // isSecondSampleUpdate. The second call clears it again, so missing keys are removed only
        // in that second update.
        if (initialUpdate) {
            initialUpdate = false;
            if (csvMode && dataMode != OutputFormatter.RAW) {
                isSecondSampleUpdate = true;
            }
        } else if (isSecondSampleUpdate) {
            isSecondSampleUpdate = false;
        }
        if (DEBUG) {
            Global.err.println("table update took: " + (System.currentTimeMillis() - st));
        }
    }

    /**
     * Splits one row into fields. Without a '[' the row is split on spaces by splitGroup.
     * Otherwise each bracketed block becomes a single field holding its inside minus the "[ " and
     * " ]" padding. The text before and after blocks is split on spaces.
     */
    protected static String[] getValuesArray(String values) {
        List sa = new ArrayList();
        char t[] = values.toCharArray();
        //find subtable
        int begin = DMStatCollector.indexOfChar(t, 0, '[');
        if (begin != -1) {
            while (begin != -1) {
                //find the bracket that closes this inner table, ignoring quoted brackets
                int next = begin;
                // open counts the '[' at begin. Scanning starts two characters later, past the
                // bracket and the character after it.
                int open = 1;
                next++;
                boolean inQuotes = false;
                while ((open > 0)) {
                    next++;
                    // A quote preceded by a backslash does not toggle inQuotes, and brackets
                    // inside quoted text are not counted.
                    if ((values.charAt(next) == '"') && ((next == 0) || ((next > 0) && (values.charAt(next - 1) != '\\')))) {
                        if (!inQuotes) {
                            inQuotes = true;
                        } else {
                            inQuotes = false;
                        }
                    }


                    if (((!inQuotes) && (values.charAt(next) == '['))) {
                        open++;
                    }
                    if (((!inQuotes) && (values.charAt(next) == ']'))) {
                        open--;
                    }
                }
                if (begin > 0) {
                    sa.addAll(Arrays.asList(DMStatCollector.splitGroup(values.substring(0, begin), " ")));
                }
                // Example: for "[ x 1 ] 7" the block spans positions 0 to 6, giving the field "x
                // 1", and the remaining 7 is split as a plain word. An empty block "[ ]" leaves
                // nothing between its padding, so its field is "-".
                if (next - 1 - (begin + 2) >= 1) {
                    sa.add(values.substring(begin + 2, next - 1));
                } else {
                    sa.add("-");
                }
                // The text after the closing bracket is trimmed and scanned again. If it is empty,
                // the loop ends; if it has no further '[', its words are added and the loop ends.
                values = values.substring(next + 1).trim();
                if (values.length() == 0) {
                    break;
                }
                t = values.toCharArray();
                begin = DMStatCollector.indexOfChar(t, 0, '[');
                if (begin == -1) {
                    sa.addAll(Arrays.asList(DMStatCollector.splitGroup(values, " ")));
                }

            }
            return (String[]) sa.toArray(new String[sa.size()]);
        }
        return DMStatCollector.splitGroup(values, " ");
    }

    /**
     * CSV mode builds one header per column of every stored key: this table's title, the key's
     * resolved name, then the column title. As a side effect it refreshes csvTitle. Non-CSV mode
     * returns the title followed by the template's column titles, with nested tables contributing
     * their own lists.
     */
    public List<String> getTitles() {
        List<String> ret = new ArrayList();
        long st = 0;
        String myTitle;
        if (csvMode) {
            if (DEBUG) {
                st = System.currentTimeMillis();
            }
            StringBuffer sb = new StringBuffer();
            sb.append(title);
            sb.append(' ');
            // idx marks the end of the current prefix, so each column title can be cut off again.
            // temp, set below, remembers where the key's name begins.
            int idx = title.length();
            idx++;
            int ii = 0;
            String inner = "";
            String outer = "";

            // Example: with title ops, a key that removeAndEscapeQuotes turns into 3,
            // FORCE_NO_RESOLVE, and columns read and write, the entries are "ops id=3 read" and
            // "ops id=3 write".
            for (Iterator<Map.Entry<String, Stat[]>> it = stats.entrySet().iterator(); it.hasNext();ii++) {
                boolean lastTime = false;
                Map.Entry entry = it.next();

                if (!it.hasNext()) {
                    lastTime = true;
                }

                outer = (DMStatCollector.removeAndEscapeQuotes((String) entry.getKey()));

                myTitle = outer;
                // Turns the key into a display name by object type. FORCE_NO_RESOLVE shows the id
                // with an id= prefix, other resolved types ask the resolver, and types at or below
                // NO_RESOLVE keep the key as it is.
                if (opts.getType() > ObjectResolver.NO_RESOLVE) {
                    if (opts.getType() == ObjectResolver.FORCE_NO_RESOLVE) {
                        myTitle = "id=" + myTitle;
                    } else if (opts.getType() == ObjectResolver.DVOL) {
                        myTitle = resolver.getVolName(myTitle);
                    } else if (opts.getType() == ObjectResolver.METAVOL) {
                        myTitle = resolver.getVolFsName(myTitle);
                    } else if (opts.getType() == ObjectResolver.FS) {
                        myTitle = resolver.getFsName(myTitle);
                    } else if (opts.getType() == ObjectResolver.QTREE) {
                        myTitle = resolver.getQtreeName(myTitle);
                    } else if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                        myTitle = resolver.getClientName(myTitle);
                    } else if (opts.getType() == ObjectResolver.UID) {
                        myTitle = resolver.getUserName(myTitle);
                    } else if (opts.getType() == ObjectResolver.GID) {
                        myTitle = resolver.getGroupName(myTitle);
                    }
                }


                int temp = idx;
                idx += myTitle.length();
                idx++;
                sb.append(myTitle);
                sb.append(' ');
                inner = sb.toString();
                // When the loop ends, this holds the value for the last key in stats; update reads
                // it right after inserting a key.
                csvTitle = parentCsvTitle + inner;
                Stat[] sArr2 = (Stat[]) entry.getValue();
                for (Stat s : Arrays.asList(sArr2)) {
                    if (s instanceof Stat.BasicStat) {
                        sb.append(((Stat.BasicStat) s).getTitle());
                        ret.add(sb.toString());
                        sb.delete(idx, sb.length());
                    } else {
                        // Each nested title gets the same title-and-name prefix in its own buffer,
                        // so sb itself needs no trimming here.
                        List<String> t = ((Stat.AggregateStat) s).getTitles();
                        for (Iterator<String> it2 = t.iterator(); it2.hasNext();) {
                            StringBuffer temp2 = new StringBuffer();
                            temp2.append(sb);
                            temp2.append(it2.next());
                            ret.add(temp2.toString());
                        }
                    }
                }
                // Cuts back to just the title and its space before the next key.
                sb.delete(temp, sb.length());
                idx = temp;

            }
            if (DEBUG) {
                Global.err.println("csvMode (tablestat) make titles took: " + (System.currentTimeMillis() - st));
            }
        } else {
            // Non-CSV titles come from the template, so they do not depend on which keys have been
            // seen.
            ret.add(title);
            for (Stat s : statsList) {
                if (s instanceof Stat.BasicStat) {
                    ret.add(((Stat.BasicStat) s).getTitle());
                } else {
                    ret.addAll(((Stat.AggregateStat) s).getTitles());
                }
            }
        }
        return ret;
    }

    /**
     * Builds the header fragment for one late CSV element. Each column name is the parent prefix,
     * title, resolved name and column title, quoted by OutputFormatter.quoteCSV, and names are
     * separated by commas.
     */
    protected String getNewElementTitles(String idx, Stat[] sArr) {
        StringBuffer buf = new StringBuffer();
        long st = 0;

        if (DEBUG) {
            st = System.currentTimeMillis();
        }
        StringBuffer temp = new StringBuffer();
        temp.append(parentCsvTitle);
        temp.append(title);
        temp.append(' ');
        // tempInt marks the end of the parent prefix, title and space; tIdx marks the end of the
        // name and its space. These positions let each column title be cut back off.
        int tempInt = parentCsvTitle.length() + title.length();
        tempInt++;
        String tempS = DMStatCollector.removeAndEscapeQuotes(idx);

        // Uses the same name resolution by object type as getTitles.
        if (opts.getType() > ObjectResolver.NO_RESOLVE) {
            if (opts.getType() == ObjectResolver.FORCE_NO_RESOLVE) {
                tempS = "id=" + tempS;
            } else if (opts.getType() == ObjectResolver.DVOL) {
                tempS = resolver.getVolName(tempS);
            } else if (opts.getType() == ObjectResolver.METAVOL) {
                tempS = resolver.getVolFsName(tempS);
            } else if (opts.getType() == ObjectResolver.FS) {
                tempS = resolver.getFsName(tempS);
            } else if (opts.getType() == ObjectResolver.QTREE) {
                tempS = resolver.getQtreeName(tempS);
            } else if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                tempS = resolver.getClientName(tempS);
            } else if (opts.getType() == ObjectResolver.UID) {
                tempS = resolver.getUserName(tempS);
            } else if (opts.getType() == ObjectResolver.GID) {
                tempS = resolver.getGroupName(tempS);
            }
        }
        int tIdx = tempInt;
        tIdx += tempS.length();
        tIdx++;
        temp.append(tempS);
        temp.append(' ');

        // The leading comma lets the fragment be appended directly after existing header columns.
        buf.append(",");

        for (Iterator<Stat> it2 = new ArrayList(Arrays.asList(sArr)).iterator();
                it2.hasNext();) {
            Stat myS = it2.next();
            if (myS instanceof Stat.BasicStat) {
                temp.append(((Stat.BasicStat) myS).getTitle());
                StringBuffer temp5 = new StringBuffer();
                OutputFormatter.quoteCSV(temp5, temp.toString());
                buf.append(temp5.toString());
                temp.delete(tIdx, temp.length());
            } else {
                List<String> t = ((Stat.AggregateStat) myS).getTitles();
                for (Iterator<String> it3 = t.iterator(); it3.hasNext();) {
                    StringBuffer temp2 = new StringBuffer();
                    temp2.append(temp);
                    temp2.append(it3.next());
                    StringBuffer temp5 = new StringBuffer();
                    OutputFormatter.quoteCSV(temp5, temp2.toString());
                    buf.append(temp5.toString());
                    if (it3.hasNext()) {
                        buf.append(",");
                    }
                }
            }

            if (it2.hasNext()) {
                buf.append(",");
            }
        }
        temp.delete(tempInt, temp.length());
        if (DEBUG) {
            Global.err.println("csvMode (tablestat) make new element titles took: " + (System.currentTimeMillis() - st));
        }
        return buf.toString();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Column widths for non-CSV output: this table's length for the key column, then each template
     * column, with nested tables contributing all of theirs. CSV mode has no fixed widths and
     * returns an empty list.
     */
    public List<Integer> getLengths() {
        List<Integer> ret;
        if (!csvMode) {
            ret = new ArrayList();
            ret.add(length);
            for (int i = 0; i < statsList.size(); i++) {
                if (statsList.get(i) instanceof Stat.BasicStat) {
                    ret.add(((Stat.BasicStat) statsList.get(i)).getLength());
                } else {
                    ret.addAll(((Stat.AggregateStat) statsList.get(i)).getLengths());
                }
            }
        } else {
            ret = new ArrayList();
        }

        return ret;
    }

    /**
     * Static, covering every element in DMStatCollector.newSetElementMap from all tables: one row
     * each, with no key column. A basic stat gives its non-numeric text when set, otherwise its
     * value as a Double.
     */
    public static List<List> getNewElementValues() {
        Stat[] sNames = null;
        List<List> values = new ArrayList(DMStatCollector.newSetElementMap.size());
        for (Iterator<Map.Entry<String, Stat[]>> it = DMStatCollector.newSetElementMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Stat[]> entry = it.next();
            sNames = entry.getValue();

            List thisList = new ArrayList();
            for (int i = 0; i < sNames.length; i++) {
                if (sNames[i] instanceof Stat.BasicStat) {
                    if ((sNames[i] instanceof SingleStat) &&
                            (((SingleStat) sNames[i]).nonNumericValue != null)) {
                        thisList.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat) sNames[i]).getnonNumericValue()));
                    } else {
                        thisList.add(new Double(((Stat.BasicStat) sNames[i]).getValue()));
                    }
                } else {
                    List[] temp = new ArrayList[sNames.length];
                    temp[i] = ((Stat.AggregateStat) sNames[i]).getValues();
                    if (temp[i] != null && !temp[i].isEmpty()) {
                        // A nested table that returns a list of rows is joined into this one flat
                        // row; otherwise its values are added as they are.
                        if (temp[i].get(0) instanceof List) {
                            for (Iterator j = temp[i].iterator(); j.hasNext();) {
                                List ll = (List) j.next();
                                thisList.addAll(ll);
                            }
                        } else {
                            thisList.addAll(temp[i]);
                        }
                    }
                }

            }
            values.add(thisList);
        }
        return values;
    }

    /**
     * Non-CSV mode returns display rows only for keys in updated, each starting with the resolved
     * name. They are sorted by the nested comparator when sorting is on, otherwise kept in update
     * order. CSV mode returns every key in stats without a name column and skips rows that come
     * out empty.
     */
    public List<List> getValues() {
        List<List> values;
        Stat sNames[] = null;
        if (!csvMode) {

            Collection<Tiebreaker> t;
            if (opts.isSorted()) {
                if (DEBUG) {
                    System.err.println(opts.sortColumn);
                }
                // The nested comparator reads the static Tiebreaker.mode, which getSummary leaves
                // at MAX, so it is set back to VALUES here.
                Tiebreaker.mode = NestedTableSorter.VALUES;
                t = new TreeSet(opts.getNestedComparator());
            } else {
                // Unsorted rows keep the order in which their keys entered updated during the last
                // update.
                t = new ArrayList(updated.size());
            }
            if (DEBUG) {
                Global.out.println("title: " + title);
            }
            for (Iterator<String> it = updated.iterator(); it.hasNext();) {
                String key = it.next();
                sNames = stats.get(key);
                String myKey3 = key;
                myKey3 = DMStatCollector.removeAndEscapeQuotes(myKey3);
                // Uses the same name resolution by object type as getTitles.
                if (opts.getType() > ObjectResolver.NO_RESOLVE) {
                    if (opts.getType() == ObjectResolver.FORCE_NO_RESOLVE) {
                        myKey3 = "id=" + myKey3;
                    } else if (opts.getType() == ObjectResolver.DVOL) {
                        myKey3 = resolver.getVolName(myKey3);
                    } else if (opts.getType() == ObjectResolver.METAVOL) {
                        myKey3 = resolver.getVolFsName(myKey3);
                    } else if (opts.getType() == ObjectResolver.FS) {
                        myKey3 = resolver.getFsName(myKey3);
                    } else if (opts.getType() == ObjectResolver.QTREE) {
                        myKey3 = resolver.getQtreeName(myKey3);
                    } else if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                        myKey3 = resolver.getClientName(myKey3);
                    } else if (opts.getType() == ObjectResolver.UID) {
                        myKey3 = resolver.getUserName(myKey3);
                    } else if (opts.getType() == ObjectResolver.GID) {
                        myKey3 = resolver.getGroupName(myKey3);
                    }
                }
                // Tiebreaker keeps the raw key next to the display name. Two keys that resolve to
                // the same name therefore stay separate in the TreeSet, which drops entries its
                // comparator calls equal.
                Tiebreaker e = new Tiebreaker(key, myKey3, sNames);
                t.add(e);
            }
            List<List> temp = new ArrayList(stats.keySet().size());
            int j = 0;
            if (DEBUG) {
                Global.out.println("title: " + title);
            }
            for (Iterator<Tiebreaker> it = t.iterator(); it.hasNext();) {

                Tiebreaker entry = it.next();
                Stat[] sArr = entry.sArr;

                // The row starts with the display name, then one cell per basic column, then the
                // first row of each nested table.
                List thisList = new ArrayList();
                thisList.add(entry.getName());

                //indexed same as stats
                List[] innerAgg = new ArrayList[sArr.length];
                int[] valuesInsert = new int[sArr.length];
                //assuming all the maps have the same length (since at this point they do)
                for (int i = 0; i < sArr.length; i++) {
                    if (sArr[i] instanceof Stat.BasicStat) {
                        if ((sArr[i] instanceof SingleStat) &&
                                (((SingleStat) sArr[i]).nonNumericValue != null)) {
                            thisList.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat) sArr[i]).getnonNumericValue()));
                        } else {
                            thisList.add(new Double(((Stat.BasicStat) sArr[i]).getValue()));
                        }

                    } else {
                        innerAgg[i] = ((Stat.AggregateStat) sArr[i]).getValues();
                        // valuesInsert records the column where this nested table starts, so its
                        // later rows can be written under it.
                        valuesInsert[i] = thisList.size();
                        if (!innerAgg[i].isEmpty()) {
                            // remove(0) takes the first nested row out, so the list left behind
                            // holds only the rows that go below.
                            thisList.addAll((List) innerAgg[i].remove(0));
                        } else {
                            // An empty nested table is padded with one blank per template column
                            // plus one for its key, keeping later columns aligned.
                            int length = ((TableStat) sArr[i]).statsList.size() + 1;
                            for (int k = 0; k < length; k++) {
                                thisList.add("");
                            }
                        }
                    }

                }

                //now order the inner items properly

                int longest = 0;
                // longest is the largest number of leftover nested rows among the nested columns;
                // the output gets that many extra rows.
                for (int k = 0; k < innerAgg.length; k++) {
                    if (innerAgg[k] != null) {
                        if (innerAgg[k].size() > longest) {
                            longest = innerAgg[k].size();
                        }
                    }
                }
                //now construct a 2-d array, its ugly, but max will be small
                Object[][] ret2 = new Object[longest + 1][thisList.size()];
                int m = 0;
                ret2[m++] = thisList.toArray();
                for (int k = 0; k < longest; k++) {
                    for (int x = 0; x < innerAgg.length; x++) {
                        if ((innerAgg[x] != null) && (k < innerAgg[x].size())) {
                            int insert = valuesInsert[x];
                            List thisOuterList = (List) innerAgg[x].get(k);
                            for (int ins = 0; ins < thisOuterList.size(); ins++) {
                                ret2[m][insert++] = thisOuterList.get(ins);
                            }
                        }
                    }
                    m++;
                }
                // Unfilled cells become empty strings, so every row has the same width as the
                // first.
                for (int l2 = 0; l2 < ret2.length; l2++) {
                    List l3 = new ArrayList(ret2[l2].length);
                    for (int m2 = 0; m2 < ret2[l2].length; m2++) {
                        if (ret2[l2][m2] != null) {
                            l3.add(ret2[l2][m2]);
                        } else {
                            l3.add("");
                        }
                    }
                    temp.add(l3);
                }
                // numRows limits the number of outer keys, not output lines; a key with a
                // multi-row nested table still emits all its lines.
                if (opts.isSorted() && opts.getNumRows() > 0) {
                    j++;
                    if (j == opts.getNumRows()) {
                        break;
                    }
                }
            }
            values = new ArrayList(temp);
        } else {
            // CSV rows follow stats order with no name column and are not sorted.
            values = new ArrayList(stats.size());
            for (Iterator<Map.Entry<String, Stat[]>> it = stats.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = it.next();
                sNames = (Stat[]) entry.getValue();

                List thisList = new ArrayList();
                for (int i = 0; i < sNames.length; i++) {
                    if (sNames[i] instanceof Stat.BasicStat) {
                        if ((sNames[i] instanceof SingleStat) &&
                                (((SingleStat) sNames[i]).nonNumericValue != null)) {
                            thisList.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat) sNames[i]).getnonNumericValue()));
                        } else {
                            thisList.add(new Double(((Stat.BasicStat) sNames[i]).getValue()));
                        }
                    } else {
                        List[] temp = new ArrayList[sNames.length];
                        temp[i] = ((Stat.AggregateStat) sNames[i]).getValues();
                        if ((temp[i] != null) && temp[i].size() > 0) {
                            if (temp[i].get(0) instanceof List) {
                                for (Iterator j = temp[i].iterator(); j.hasNext();) {
                                    List ll = (List) j.next();
                                    thisList.addAll(ll);
                                }
                            } else {
                                thisList.addAll(temp[i]);
                            }
                        }
                    }

                }
                // Skips keys whose row has no cells at all.
                if (!thisList.isEmpty()) {
                    values.add(thisList);
                }
            }
        }
        return values;
    }

    private String toString(Object[][] array) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                str.append(array[i][j]);
                str.append(" ");
            }
            str.append("\n");
        }
        return str.toString();
    }

    private String toString(Object[] array) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            str.append(array[i]);
            str.append("\n");
        }
        return str.toString();
    }

    /**
     * Static: for each element in newSetElementMap, three parallel lists holding the minimum,
     * average and maximum of every column.
     */
    public static List<List<Double>[]> getNewElementSummary() {
        List<List<Double>[]> summary = new ArrayList(DMStatCollector.newSetElementMap.size());
        for (Iterator<Map.Entry<String, Stat[]>> it = DMStatCollector.newSetElementMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Stat[]> entry = it.next();
            Stat[] sNames = entry.getValue();
            List[] sums = new List[3];
            sums[0] = new ArrayList(sNames.length + 1);
            sums[1] = new ArrayList(sNames.length + 1);
            sums[2] = new ArrayList(sNames.length + 1);

            for (int i = 0; i < sNames.length; i++) {
                if (sNames[i] instanceof Stat.BasicStat) {
                    sums[MIN].add(new Double(((Stat.BasicStat) sNames[i]).getMin()));
                    sums[AVG].add(new Double(((Stat.BasicStat) sNames[i]).getAvg()));
                    sums[MAX].add(new Double(((Stat.BasicStat) sNames[i]).getMax()));
                } else {
                    // Takes only the first summary entry of the nested table, removing it from the
                    // list that was returned.
                    List[] innerAgg = (List[]) ((Stat.AggregateStat) sNames[i]).getSummary().remove(0);
                    //TODO THIS WILLNOT WORKF OR AGRREGATE INSIDE AGGREGATE STATS, NEED RECURSION
                    if (innerAgg[MIN].get(0) instanceof List) {
                        for (int j = 0; j < ((List) innerAgg[MIN].get(0)).size(); j++) {
                            sums[MIN].addAll((List) innerAgg[MIN].get(j));
                            sums[AVG].addAll((List) innerAgg[AVG].get(j));
                            sums[MAX].addAll((List) innerAgg[MAX].get(j));
                        }
                    } else {
                        sums[MIN].addAll(innerAgg[MIN]);
                        sums[AVG].addAll(innerAgg[AVG]);
                        sums[MAX].addAll(innerAgg[MAX]);
                    }
                }
            }
            summary.add(sums);
        }
        return summary;
    }

    /**
     * Ok, since right now only works with one level aggregate stats...this should be done

     */
    public List<List<Double>[]> getSummary() {
        // Each entry is a three-element array of lists indexed by MIN, AVG and MAX. In CSV mode
        // there is one entry per key, with no name, and all of the nested table's summary entries
        // are appended to it.
        List<List<Double>[]> summary = new ArrayList(stats.size());
        if (csvMode) {
            for (Iterator<Map.Entry<String, Stat[]>> it = stats.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Stat[]> entry = it.next();
                String key = entry.getKey();
                Stat[] sNames = entry.getValue();
                List[] sums = new List[3];
                sums[0] = new ArrayList(sNames.length + 1);
                sums[1] = new ArrayList(sNames.length + 1);
                sums[2] = new ArrayList(sNames.length + 1);
                DMStatCollector.removeAndEscapeQuotes(key);
                for (int i = 0; i < sNames.length; i++) {
                    if (sNames[i] instanceof Stat.BasicStat) {
                        sums[MIN].add(new Double(((Stat.BasicStat) sNames[i]).getMin()));
                        sums[AVG].add(new Double(((Stat.BasicStat) sNames[i]).getAvg()));
                        sums[MAX].add(new Double(((Stat.BasicStat) sNames[i]).getMax()));
                    } else {
                        List innerAgg = ((Stat.AggregateStat) sNames[i]).getSummary();
                        for (int j = 0; j < innerAgg.size(); j++) {
                            List[] temp = (List[]) innerAgg.get(j);
                            //TODO THIS WILLNOT WORKF OR AGRREGATE INSIDE AGGREGATE STATS, NEED RECURSION
                            if (temp[MIN].get(0) instanceof List) {
                                for (int k = 0; k < ((List) temp[0].get(0)).size(); k++) {
                                    sums[MIN].addAll((List) temp[MIN].get(k));
                                    sums[AVG].addAll((List) temp[AVG].get(k));
                                    sums[MAX].addAll((List) temp[MAX].get(k));
                                }
                            } else {
                                sums[MIN].addAll(temp[MIN]);
                                sums[AVG].addAll(temp[AVG]);
                                sums[MAX].addAll(temp[MAX]);
                            }
                        }
                    }
                }
                // A key with no columns produces no entry.
                if (!sums[MIN].isEmpty()) {
                    summary.add(sums);
                }
            }
        } else {


            // Non-CSV mode fills three collections with the same keys. With timestamp sorting on,
            // each is a TreeSet ordered by its own statistic.
            Collection[] t = {new ArrayList(), new ArrayList(), new ArrayList()};


            if (opts.isTsSorted()) {
                t[MIN] = new TreeSet(opts.getNestedComparator());
                t[AVG] = new TreeSet(opts.getNestedComparator());
                t[MAX] = new TreeSet(opts.getNestedComparator());
            }

            for (Iterator<Map.Entry<String, Stat[]>> it = stats.entrySet().iterator(); it.hasNext();) {

                Map.Entry<String, Stat[]> entry = it.next();
                String key = entry.getKey();
                String myKey3 = key;
                Stat[] sNames2 = entry.getValue();
                myKey3 = DMStatCollector.removeAndEscapeQuotes(myKey3);

                // Uses the same name resolution by object type as getTitles.
                if (opts.getType() > ObjectResolver.NO_RESOLVE) {
                    if (opts.getType() == ObjectResolver.FORCE_NO_RESOLVE) {
                        myKey3 = "id=" + myKey3;
                    } else if (opts.getType() == ObjectResolver.DVOL) {
                        myKey3 = resolver.getVolName(myKey3);
                    } else if (opts.getType() == ObjectResolver.METAVOL) {
                        myKey3 = resolver.getVolFsName(myKey3);
                    } else if (opts.getType() == ObjectResolver.FS) {
                        myKey3 = resolver.getFsName(myKey3);
                    } else if (opts.getType() == ObjectResolver.QTREE) {
                        myKey3 = resolver.getQtreeName(myKey3);
                    } else if (opts.getType() == ObjectResolver.CIFSNFSCLIENTS) {
                        myKey3 = resolver.getClientName(myKey3);
                    } else if (opts.getType() == ObjectResolver.UID) {
                        myKey3 = resolver.getUserName(myKey3);
                    } else if (opts.getType() == ObjectResolver.GID) {
                        myKey3 = resolver.getGroupName(myKey3);
                    }
                }

                // The nested comparator reads Tiebreaker.mode while add places the entry, so mode
                // is set before each add. This makes each set sort by minimum, average or maximum
                // respectively.
                Tiebreaker.mode = MIN;
                Tiebreaker e = new Tiebreaker(key, myKey3, sNames2);
                t[MIN].add(e);
                Tiebreaker.mode = AVG;
                e = new Tiebreaker(key, myKey3, sNames2);
                t[AVG].add(e);
                Tiebreaker.mode = MAX;
                e = new Tiebreaker(key, myKey3, sNames2);
                t[MAX].add(e);

            }
            // Converted to lists for positional access. Row i takes its minimum list from the i-th
            // entry of the minimum order, its average from the average order and its maximum from
            // the maximum order; these orders need not put the same key at i.
            if (opts.isTsSorted()) {
                t[MIN] = new ArrayList(t[MIN]);
                t[AVG] = new ArrayList(t[AVG]);
                t[MAX] = new ArrayList(t[MAX]);
            }

            for (int i = 0; i < t[MIN].size(); i++) {
                Tiebreaker[] temp = {(Tiebreaker) ((List) t[MIN]).get(i), (Tiebreaker) ((List) t[AVG]).get(i), (Tiebreaker) ((List) t[MAX]).get(i)};
                Stat[][] sArr = {temp[0].sArr, temp[1].sArr, temp[2].sArr};
                List[] sums = new List[sArr.length + 1];

                sums[MIN] = new ArrayList();
                sums[AVG] = new ArrayList();
                sums[MAX] = new ArrayList();

                // Each list starts with the display name of the key at this position in its own
                // order.
                sums[MIN].add(temp[0].objName);
                sums[AVG].add(temp[1].objName);
                sums[MAX].add(temp[2].objName);

                //indexed same as stats
                List[] stuff = new ArrayList[sArr[0].length];
                int[] valuesInsert = new int[sArr[0].length];
                //assuming all the maps have the same length (since at this point they do)

                for (int j = 0; j < sArr[0].length; j++) {
                    if (sArr[0][j] instanceof Stat.BasicStat) {
                        sums[MIN].add(new Double(((Stat.BasicStat) sArr[0][j]).getMin()));
                        sums[AVG].add(new Double(((Stat.BasicStat) sArr[1][j]).getAvg()));
                        sums[MAX].add(new Double(((Stat.BasicStat) sArr[2][j]).getMax()));
                    } else {
                        // Nested columns use the same layout as getValues, applied to the three
                        // lists at once: the first row is inline and the remaining rows go below.
                        // The nested structure is taken from the key in the minimum order.
                        stuff[j] = ((Stat.AggregateStat) sArr[0][j]).getSummary();
                        valuesInsert[j] = sums[MIN].size();
                        if (!stuff[j].isEmpty()) {
                            List[] thisOuterList = (List[]) stuff[j].remove(0);
                            sums[MIN].addAll(thisOuterList[MIN]);
                            sums[AVG].addAll(thisOuterList[AVG]);
                            sums[MAX].addAll(thisOuterList[MAX]);
                        } else {
                            // An empty nested table is padded with blanks in all three lists: one
                            // per template column plus one for its key.
                            int length = ((TableStat) sArr[0][j]).statsList.size() + 1;
                            for (int k = 0; k < length; k++) {
                                sums[MIN].add("");
                                sums[AVG].add("");
                                sums[MAX].add("");
                            }
                        }
                    }

                }

                //now order the inner items properly

                int longest = 0;
                for (int k = 0; k < stuff.length; k++) {
                    if (stuff[k] != null) {
                        if (stuff[k].size() > longest) {
                            longest = stuff[k].size();
                        }
                    }
                }
                //now construct a 2-d array, its ugly, but max will be small
                Object[][][] ret2 = new Object[3][longest + 1][sums[MIN].size()];
                int m = 0;
                ret2[0][m] = sums[MIN].toArray();
                ret2[1][m] = sums[AVG].toArray();
                ret2[2][m] = sums[MAX].toArray();
                m++;

                for (int k = 0; k < longest; k++) {
                    for (int x = 0; x < stuff.length; x++) {
                        if ((stuff[x] != null) && (k < stuff[x].size())) {
                            int insert = valuesInsert[x];
                            List[] thisOuterList = (List[]) stuff[x].get(k);
                            for (int ins = 0; ins < thisOuterList[MIN].size(); ins++) {
                                ret2[MIN][m][insert] = thisOuterList[MIN].get(ins);
                                ret2[AVG][m][insert] = thisOuterList[AVG].get(ins);
                                ret2[MAX][m][insert] = thisOuterList[MAX].get(ins);
                                insert++;
                            }
                        }
                    }
                    m++;
                }
                // Nulls become empty strings, and each output row is an array of three lists of
                // equal length.
                for (int l2 = 0; l2 < ret2[0].length; l2++) {
                    List[] l3 = {new ArrayList(ret2[MIN][l2].length), new ArrayList(ret2[AVG][l2].length), new ArrayList(ret2[MAX][l2].length)};
                    for (int m2 = 0; m2 < ret2[MIN][l2].length; m2++) {
                        if (ret2[MIN][l2][m2] != null) {
                            l3[MIN].add(ret2[MIN][l2][m2]);
                        } else {
                            l3[MIN].add("");
                        }
                        if (ret2[AVG][l2][m2] != null) {
                            l3[AVG].add(ret2[AVG][l2][m2]);
                        } else {
                            l3[AVG].add("");
                        }
                        if (ret2[MAX][l2][m2] != null) {
                            l3[MAX].add(ret2[MAX][l2][m2]);
                        } else {
                            l3[MAX].add("");
                        }
                    }
                    summary.add(l3);
                }
            }
        }

        return summary;
    }

    /**
     * Per-table object type and sort settings. sort drives value sorting in getValues. tsSort
     * drives summary sorting in getSummary and the inner FS table setup in addStat.
     */
    public static class Options {

        private int defaultSortColumn;
        private int objectType;
        private int sortColumn;
        private String sortField;
        private int numRows;
        private boolean sort, tsSort;
        private int sortOrder;
        private Comparator comparator;

        public Options(int type) {
            // Defaults: no sorting, no sort column, no row limit (0), and the order left to the
            // sorter.
            objectType = type;
            sort = false;
            tsSort = false;
            sortColumn = -1;
            defaultSortColumn = -1;
            sortField = null;
            numRows = 0;
            sortOrder = 0;
            comparator = null;
        }

        /**
         * A sortColumn above -1 turns both sorts on, but it is only stored when sortBy is
         * non-null. A defaultSortColumn above -1 also turns both on and fills sortColumn if it is
         * still unset. orderBy then switches value sorting off while leaving tsSort on. Example:
         * (t, null, 2, false, -1, 10) gives sort and tsSort true but sortColumn -1.
         */
        public Options(int type, String sortBy, int sortColumn, boolean orderBy,
                int defaultSortColumn, int numRows) {
            this(type);
            //if there's a sort col, there's a sort
            if (sortColumn > -1) {
                sort = true;
                tsSort = true;
            }
            if (sortBy != null) {
                this.sortColumn = sortColumn;
                this.sortField = sortBy;
            }
            if (defaultSortColumn > -1) {
                this.defaultSortColumn = defaultSortColumn;
                sort = true;
                tsSort = true;
                if (this.sortColumn < 0) {
                    this.sortColumn = defaultSortColumn;
                }
            }

            if (orderBy) {
                sort = false;
            }
            this.numRows = numRows;
        }

        /**
         * sortOrder 1 or -1 picks an ascending or a descending sorter. The other constructors
         * leave 0, which lets the sorter choose from the first value it compares.
         */
        public Options(int type, String sortBy, int sortColumn, boolean orderBy,
                int defaultSortColumn, int numRows, boolean weaklyAscending) {
            this(type, sortBy, sortColumn, orderBy, defaultSortColumn, numRows);
            if (weaklyAscending) {
                sortOrder = 1;
            } else {
                sortOrder = -1;
            }
        }

        public int getType() {
            // With resolving off, every resolved type (1 to 7) reads as 8; the merge type -3 stays.
            if (ObjectResolver.noresolve && objectType > 0) {
                return 8;
            }
            return objectType;
        }

        public void setType(int type) {
            objectType = type;
        }

        public int getSortColumn() {
            return sortColumn;
        }

        public int getDefaultSortColumn() {
            return defaultSortColumn;
        }

        /**
         * Does nothing for a negative column. A true sortOrder turns value sorting off, as orderBy
         * does in the constructor. tsSort is turned on, and an existing sortColumn is kept.
         */
        public void setDefaultSortColumn(int sortColumn, boolean sortOrder) {
            if (sortColumn > -1) {
                defaultSortColumn = sortColumn;
                if (sortOrder) {
                    sort = false;
                } else {
                    sort = true;
                }
                tsSort = true;
                if (this.sortColumn < 0) {
                    this.sortColumn = sortColumn;
                }
            }
        }

        public void setDefaultSortColumn(int sortColumn) {
            setDefaultSortColumn(sortColumn, false);
        }

        public String getSortField() {
            return sortField;
        }

        public void setSortField(String sortField) {
            this.sortField = sortField;
        }

        public int getNumRows() {
            return numRows;
        }

        public boolean isSorted() {
            return sort;
        }

        public boolean isTsSorted() {
            return tsSort;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        /**
         * Built once and cached, so sortColumn, sortOrder and the sort flags must be settled
         * before the first call. Returns null while neither sort flag is set. getComparator uses
         * the same cached field, so whichever of the two runs first decides the sorter both
         * return.
         */
        public Comparator<Tiebreaker> getNestedComparator() {
            if (sort || tsSort) {
                if (comparator == null) {
                    if (sortOrder > 0) {
                        comparator = NestedTableSorter.ascendingSorter(sortColumn);
                    } else if (sortOrder < 0) {
                        comparator = NestedTableSorter.descendingSorter(sortColumn);
                    } else {
                        comparator = NestedTableSorter.defaultSorter(sortColumn);
                    }
                }
            }
            return comparator;
        }

        /**
         * Follows the same caching and null rules as getNestedComparator, but builds a TableSorter
         * for TiebreakerList rows.
         */
        public Comparator getComparator() {
            if (sort || tsSort) {
                if (comparator == null) {
                    if (sortOrder > 0) {
                        comparator = TableSorter.ascendingSorter(sortColumn);
                    } else if (sortOrder < 0) {
                        comparator = TableSorter.descendingSorter(sortColumn);
                    } else {
                        comparator = TableSorter.defaultSorter(sortColumn);
                    }
                }
            }
            return comparator;
        }
    }

    /**
     * Orders TiebreakerList rows by the value at sortIdx, then by the String at position 0, then
     * by the list's id. Rows with distinct ids therefore never compare equal.
     */
    protected static class TableSorter implements Comparator<TiebreakerList> {

        private static final boolean ASCENDING = true;
        private static final boolean DESCENDING = false;
        private int sortIdx;
        private boolean order;
        private boolean orderSet;

        private TableSorter(int sortColumnIdx, boolean order) {
            //sortIdx is 0 based
            this.sortIdx = sortColumnIdx;
            this.order = order;
            this.orderSet = true;
        }

        /**
         * Without an explicit order, compare picks one from the first value it sees at sortIdx:
         * descending for a Double, ascending for a String, descending otherwise. That choice then
         * holds for the sorter's life.
         */
        private TableSorter(int sortColumnIdx) {
            this.sortIdx = sortColumnIdx;
            orderSet = false;
        }

        public static TableSorter ascendingSorter(int sortColumnIdx) {
            return new TableSorter(sortColumnIdx, ASCENDING);
        }

        public static TableSorter descendingSorter(int sortColumnIdx) {
            return new TableSorter(sortColumnIdx, DESCENDING);
        }

        public static TableSorter defaultSorter(int sortBy) {
            return new TableSorter(sortBy);
        }

        public int compare(TiebreakerList l1, TiebreakerList l2) {
            Object c1 = null, c2 = null;
            int ret = 0;
            // Values are compared only when both rows are long enough; otherwise the comparison
            // goes to the tie-breaks.
            if (sortIdx < l1.size() && sortIdx < l2.size()) {
                if (orderSet == false) {
                    Object o = l1.get(sortIdx);
                    if (o instanceof Double) {
                        orderSet = true;
                        order = DESCENDING;
                    } else if (o instanceof String) {
                        orderSet = true;
                        order = ASCENDING;
                    } else {
                        orderSet = true;
                        order = DESCENDING;
                    }
                }
                if (order == ASCENDING) {
                    c1 = l1.get(sortIdx);
                    c2 = l2.get(sortIdx);
                } else {
                    // Descending order swaps the operands instead of negating the result.
                    c1 = l2.get(sortIdx);
                    c2 = l1.get(sortIdx);
                }
                if (c1 instanceof Double && c2 instanceof Double) {
                    Double c1v = (Double) c1;
                    Double c2v = (Double) c2;
                    // NaN ranks below every number, so it comes first in ascending order and last
                    // in descending. Pairs of differing or other types compare equal here and fall
                    // to the tie-breaks.
                    if (c1v.isNaN()) {
                        if (!c2v.isNaN()) {
                            ret = -1;
                        }
                    } else {
                        if (c2v.isNaN()) {
                            ret = 1;
                        } else {
                            ret = ((Double) c1).compareTo((Double) c2);
                        }
                    }
                } else if (c1 instanceof String && c2 instanceof String) {
                    ret = ((String) c1).compareTo((String) c2);
                }
            }
            if (ret == 0) {
                // Requires position 0 of each row to hold a String.
                ret = ((String) l1.get(0)).compareTo((String) l2.get(0));
            }
            if (ret == 0) {
                ret = l1.getId().compareTo(l2.getId());
            }
            return ret;
        }
    }

    /**
     * An ArrayList row that carries an object id for the final tie-break.
     */
    protected static class TiebreakerList extends ArrayList {

        private String objId;

        /**
         * size is only the initial capacity; the list starts empty.
         */
        public TiebreakerList(String id, int size) {
            super(size);
            objId = id;
        }

        public String getId() {
            return objId;
        }
    }

    /**
     * Pairs a raw row key with its display name and stats for sorting. getValues and getSummary
     * fill their ordered collections with these.
     */
    protected static class Tiebreaker {

        protected String objId, objName;
        protected Stat[] sArr;
        /**
         * Static and shared by every NestedTableSorter. VALUES (-1) compares current values; MIN,
         * AVG and MAX (0 to 2) compare that statistic. It starts at VALUES.
         */
        protected static int mode = -1;

        public Tiebreaker(String id, String name, Stat[] sArr) {
            objId = id;
            objName = name;
            this.sArr = sArr;
        }

        public Tiebreaker(String id, Stat[] sArr) {
            this(id, null, sArr);
        }

        public String getId() {
            return objId;
        }

        public String getName() {
            return objName;
        }
    }

    /**
     * Orders Tiebreaker entries by name or by one stat column, reading the statistic chosen by
     * Tiebreaker.mode.
     */
    protected static class NestedTableSorter implements Comparator<Tiebreaker> {

        private static final boolean ASCENDING = true;
        private static final boolean DESCENDING = false;
        protected static final int VALUES = -1;
        private int sortIdx;
        private boolean order;
        private boolean orderSet;

        private NestedTableSorter(int sortColumnIdx, boolean order) {
            //sortIdx is 0 based
            this.sortIdx = sortColumnIdx;
            this.order = order;
            this.orderSet = true;
        }

        private NestedTableSorter(int sortColumnIdx) {
            this.sortIdx = sortColumnIdx;
            orderSet = false;
        }

        public static NestedTableSorter ascendingSorter(int sortColumnIdx) {
            return new NestedTableSorter(sortColumnIdx, ASCENDING);
        }

        public static NestedTableSorter descendingSorter(int sortColumnIdx) {
            return new NestedTableSorter(sortColumnIdx, DESCENDING);
        }

        public static NestedTableSorter defaultSorter(int sortBy) {
            return new NestedTableSorter(sortBy);
        }

        /**
         * A sortIdx of 0 orders by name. Any other value n compares the stats at index n-1 of
         * sArr, because display column 0 is the name; for example, sortColumn 3 compares sArr[2].
         * The field is decremented for the comparison and restored before returning.
         */
        public int compare(Tiebreaker o1, Tiebreaker o2) {
            Double c1 = null, c2 = null;
            int ret = 0;

            //okay here sortIdx 0 means sort by the string if there are only string, otherwise if there are values sort by them from first to last
            //if sortIdx !=0, sort by sortIdx-1, since thats its actually meant to be used as an index
            if (sortIdx != 0) {
                sortIdx--;
                // Columns beyond either array compare equal and fall to the tie-breaks. The column
                // must hold a Stat.BasicStat, or the cast fails.
                if (sortIdx < o1.sArr.length && sortIdx < o2.sArr.length) {

                    if (orderSet == false) {
                        // The default order is decided from o1's current value at that column,
                        // whatever the mode.
                        Object o = ((Stat.BasicStat) o1.sArr[sortIdx]).getValue();
                        if (o instanceof Double) {
                            orderSet = true;
                            order = DESCENDING;
                        } else if (o instanceof String) {
                            orderSet = true;
                            order = ASCENDING;
                        } else {
                            orderSet = true;
                            order = DESCENDING;
                        }
                    }
                    // mode picks the current value, minimum, average or maximum. Any mode other
                    // than VALUES, MIN or AVG reads the maximum.
                    if (order == ASCENDING) {
                        if (Tiebreaker.mode == VALUES) {
                            c1 = ((Stat.BasicStat) o1.sArr[sortIdx]).getValue();
                            c2 = ((Stat.BasicStat) o2.sArr[sortIdx]).getValue();
                        } else if (Tiebreaker.mode == MIN) {
                            c1 = ((Stat.BasicStat) o1.sArr[sortIdx]).getMin();
                            c2 = ((Stat.BasicStat) o2.sArr[sortIdx]).getMin();
                        } else if (Tiebreaker.mode == AVG) {
                            c1 = ((Stat.BasicStat) o1.sArr[sortIdx]).getAvg();
                            c2 = ((Stat.BasicStat) o2.sArr[sortIdx]).getAvg();
                        } else {
                            c1 = ((Stat.BasicStat) o1.sArr[sortIdx]).getMax();
                            c2 = ((Stat.BasicStat) o2.sArr[sortIdx]).getMax();
                        }
                    } else {
                        if (Tiebreaker.mode == VALUES) {
                            c1 = ((Stat.BasicStat) o2.sArr[sortIdx]).getValue();
                            c2 = ((Stat.BasicStat) o1.sArr[sortIdx]).getValue();
                        } else if (Tiebreaker.mode == MIN) {
                            c1 = ((Stat.BasicStat) o2.sArr[sortIdx]).getMin();
                            c2 = ((Stat.BasicStat) o1.sArr[sortIdx]).getMin();
                        } else if (Tiebreaker.mode == AVG) {
                            c1 = ((Stat.BasicStat) o2.sArr[sortIdx]).getAvg();
                            c2 = ((Stat.BasicStat) o1.sArr[sortIdx]).getAvg();
                        } else {
                            c1 = ((Stat.BasicStat) o2.sArr[sortIdx]).getMax();
                            c2 = ((Stat.BasicStat) o1.sArr[sortIdx]).getMax();
                        }
                    }
                    // NaN is handled as in TableSorter and ranks below every number.
                    if ((c1 instanceof Double) && (c2 instanceof Double)) {
                        if (c1.isNaN()) {
                            if (!c2.isNaN()) {
                                ret = -1;
                            }
                        } else {
                            if (c2.isNaN()) {
                                ret = 1;
                            } else {
                                ret = c1.compareTo(c2);
                            }
                        }
                    } else if (((Object) c1 instanceof String) && ((Object) c2 instanceof String)) {
                        ret = ((String) (Object) c1).compareTo((String) (Object) c2);
                    }
                }
                sortIdx++;
            } else {
                // Name order is reversed only when a descending order was given explicitly; the
                // default sorter orders names ascending.
                if (!order && orderSet) {
                    ret = o2.getName().compareTo(o1.getName());
                } else {
                    ret = o1.getName().compareTo(o2.getName());
                }

            }
            // Ties fall back to ascending name, then raw key, so entries with distinct keys do not
            // collapse in a TreeSet.
            if (ret == 0) {
                ret = o1.getName().compareTo(o2.getName());
            }
            if (ret == 0) {
                ret = o1.getId().compareTo(o2.getId());
            }
            return ret;
        }
    }
}
