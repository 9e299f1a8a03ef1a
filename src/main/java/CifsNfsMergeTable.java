/*
 * Keeps one row of per-column statistics for each object name found in CIFS or NFS operation
 * responses, and turns those rows into titles, widths, values and min/avg/max summaries for
 * output. addStat fixes the column template in statsList. Each update call tokenizes every
 * response, finds or clones that template for the row named by the first token, and feeds the
 * remaining tokens into it column by column. Rows not seen in that batch are invalidated or
 * dropped. In CSV mode, rows first seen after the first sample go into newStats, and their titles
 * are appended to the shared OutputFormatter title buffers. The static Sort and SumSort order the
 * rows produced by getValues and getSummary.
 */
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CifsNfsMergeTable extends TableStat {
    static boolean DEBUG = Global.DEBUG;
    /**
     * When set, rows where no value has changed are not printed. Turned off in data mode 3.
     */
    private static boolean CHECK_ZERO = true;
    
    /**
     * Set by getValues outside CSV mode when the "SMB1 Operation" or "NFS Op" table's options are
     * sorted, together with those options. All four fields are static, so code outside the
     * instance can read them, and nothing in this class clears them.
     */
    public static boolean isSortedCIFS = false;
    public static boolean isSortedNFS = false;
    public static Options mergeOptsCIFS;
    public static Options mergeOptsNFS;

    /**
     * Indexes into each three-list summary array that getSummary builds and SumSort reads:
     * minimum, average and maximum, in that order.
     */
    private static final int MIN = 0;
    private static final int AVG = 1;
    private static final int MAX = 2;
    /**
     * Index of the token that holds the protocol op pct in an "NFS Op" response; token 0 is the
     * row name. addStat compares this value minus one with the stat count, so the fourth stat
     * offered lines up with this token.
     */
    private static final int PROTOCOL_OP_PCT_COLUMN = 4;
    /**
     * Becomes true once the column has been dropped, so only the first stat offered at that
     * position is skipped; update reads it to realign tokens.
     */
    private boolean skippedProtocolOpPct = false;

    public CifsNfsMergeTable(String objectName, int length, 
            TableStat.Options opts, ObjectResolver resolver, boolean csv, int dataMode) throws StatsException {
        super(objectName, length, opts, resolver, csv, dataMode); 
    }

    /**
     * Overridden so that the "NFS Op" table skips the protocol op pct column once,
     * instead of adding it as the fourth column.
     */
    @Override
    public boolean addStat(Stat s) {
    	// Returns false only for the one skipped stat, so callers can tell it was not added.
    	boolean isAdded = false;
    	// is the next column protocol op pct? if so, skip
    	if (statsList.size() == PROTOCOL_OP_PCT_COLUMN - 1 // we're about to add a new column
    			&& !skippedProtocolOpPct 
    			&& this.title.equals("NFS Op")) { 
    		skippedProtocolOpPct = true;
    	} else {
	    	if (s instanceof Stat.BasicStat) 
	    		statsList.add((Stat.BasicStat) s);
	    	else
	    		statsList.add((Stat.AggregateStat) s);
	    	isAdded = true;
    	}
    	return isAdded;
    }

    @Override
    public void update(List<String> objects, long updateTime, boolean init) throws StatsException {
        long start = 0;
        if (DEBUG) start = System.currentTimeMillis();
        String key;
        Stat.BasicStat[] statArray;
        // Every known row starts as stale and is struck off when its name shows up in this batch;
        // in CSV mode the rows in newStats are included, so new rows that are not reported again
        // are handled too.
        List staleRows = new ArrayList(stats.keySet());
        if(csvMode)
        	staleRows.addAll(newStats.keySet());
        
        if (!statsList.isEmpty()) {
            updated.clear();
            if(DEBUG) Global.err.println("objects size1: " + objects.size());
            for (String response : objects) {
                String[] toks;
                // When the column was skipped in addStat, the token at index 4 holds the protocol
                // op pct. The tokens after it move down one and the last token is dropped, so
                // token i+1 lines up with stat i again. For example, [name,a,b,c,pct,d,e] becomes
                // [name,a,b,c,d,e,e] and then [name,a,b,c,d,e]. The response needs at least six
                // tokens.
                if (skippedProtocolOpPct) {
                    // overwrite the protocol op pct column with the values after it and drop the final element
                    toks = getValuesArray(response);
                    System.arraycopy(toks, PROTOCOL_OP_PCT_COLUMN+1, toks, PROTOCOL_OP_PCT_COLUMN, toks.length-PROTOCOL_OP_PCT_COLUMN-1);
                    String[] trimmed = new String[toks.length-1];
                    System.arraycopy(toks, 0, trimmed, 0, toks.length-1);
                    toks = trimmed;
                } else {
                	toks = getValuesArray(response);
                }
                // Reset for each response; every branch below assigns it before the column loop
                // dereferences it.
                statArray = null;
                if(!csvMode){
                    // Outside CSV mode, a name seen for the first time gets its own clones of the
                    // template stats in stats, so each row keeps its own history.
                    if (stats.containsKey(toks[0])) {
                        statArray = (Stat.BasicStat[]) stats.get(toks[0]);
                    } else {
                        Stat.BasicStat[] tmpStatArray = new Stat.BasicStat[0];
                        tmpStatArray = statsList.toArray(tmpStatArray);
                        statArray = new Stat.BasicStat[tmpStatArray.length];
                        for(int i = 0; i < tmpStatArray.length; i++){
                            statArray[i] = (Stat.BasicStat)tmpStatArray[i].clone();
                        }                      
                        stats.put(toks[0], statArray);
                    } 
                }else{
            		// On the first CSV sample every row gets fresh clones placed in stats,
            		// replacing any entry with the same name, and no row is treated as new.
            		if(initialUpdate){
            			Stat.BasicStat[] tmpStatArray = new Stat.BasicStat[0];
            			tmpStatArray = statsList.toArray(tmpStatArray);
            			statArray = new Stat.BasicStat[tmpStatArray.length];
            			for(int i = 0; i < tmpStatArray.length; i++){
            				statArray[i] = (Stat.BasicStat)tmpStatArray[i].clone();
            			}                      
            			stats.put(toks[0], statArray);
            		}else{
            			// After the first sample, a known row is looked up in stats first and then
            			// in newStats, where rows added after the first sample are kept.
            			if (stats.containsKey(toks[0])) {	//in stats
            				statArray = (Stat.BasicStat[]) stats.get(toks[0]);
            			} else if (newStats.containsKey(toks[0])) {	//in newStats from before
            				statArray = (Stat.BasicStat[]) newStats.get(toks[0]);
            			}else{	//new element
            				Stat.BasicStat[] tmpStatArray = new Stat.BasicStat[0];
            				tmpStatArray = statsList.toArray(tmpStatArray);
            				statArray = new Stat.BasicStat[tmpStatArray.length];
            				for(int i = 0; i < tmpStatArray.length; i++){
            					statArray[i] = (Stat.BasicStat)tmpStatArray[i].clone();
            				}                      
            				newStats.put(toks[0], statArray);
            				// The shared map may already hold this name from another table; the
            				// row is then stored under the name with the incremented global
            				// counter appended, e.g. "read" with counter 4 becomes "read5".
            				if(!DMStatCollector.newSetElementMap.containsKey(toks[0])){
            					DMStatCollector.newSetElementMap.put(toks[0], statArray);
            				}else{
            					key = toks[0] + (++DMStatCollector.counter);
            					DMStatCollector.newSetElementMap.put(key, statArray);
            				}

            				// The new row's column titles are added to both title buffers and a
            				// reprint is requested, so the CSV header grows to cover the new
            				// columns.
            				String newTitles = getNewElementTitles(toks[0]);
            				OutputFormatter.monitorTitles.append(newTitles);
            				OutputFormatter.summaryTitles.append(newTitles);

            				OutputFormatter.reprintTitles = true;
            			}
            		}
            	}
                updated.add(toks[0]);
                staleRows.remove(toks[0]);
                
                // CHECK_ZERO is static, so turning it off for a raw-mode table also turns off the
                // unchanged-row filter for every other instance from then on.
                if(dataMode == OutputFormatter.RAW){
                    CHECK_ZERO = false;
                }
                
                boolean allNaN = true;
                boolean hasChanged = false;
                // Stat i takes token i+1 because token 0 is the row name; a response with fewer
                // than stats+1 tokens throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < statArray.length; i++) {
                    statArray[i].update(toks[(i+1)], updateTime, init);
                    if (allNaN
                            && !Double.isNaN(statArray[i].getValue()) ) 
                    {
                        allNaN = false;                        
                    }
                    /* once one value has changed, just keep that setting */
                    if (CHECK_ZERO && !hasChanged && statArray[i].hasChanged())
                        hasChanged = true;
                }
                /* dont print if EVERY value is NaN */
                /* but only if this isnt first update */
                if(!initialUpdate)
                	if (allNaN)
                		updated.remove(toks[0]);
                
                /* rows where no value has changed are not printed */
                if (CHECK_ZERO && !hasChanged)
                    updated.remove(toks[0]);
            } 
            /* invalidate all old keys now (so, stale keys)*/
        	for(String resp : (List<String>)staleRows){
        		// On the second CSV sample, rows that were not reported again are removed
        		// outright. Otherwise a stale row keeps its entry and each of its stats is
        		// invalidated, taken from stats or, failing that, from newStats.
        		if(csvMode && isSecondSampleUpdate){
        			stats.remove(resp);
        		}else{
        			Stat[] stat = null;
        			if(stats.get(resp) != null){
	        			stat = stats.get(resp);
        			}else if(newStats.get(resp) != null){
	        			stat = newStats.get(resp);
        			}
        			for(int i=0; i<stat.length; i++){
        				stat[i].invalidate();
        			}
        		}
        	}
        }
        // The first update turns initialUpdate off and, for CSV output that is not raw, sets
        // isSecondSampleUpdate; the next update uses it for the stale-row pass and then clears it.
        if(initialUpdate){
        	initialUpdate = false;
        	if(csvMode && this.dataMode != OutputFormatter.RAW)
        		isSecondSampleUpdate = true;
        }else if(isSecondSampleUpdate){
        	isSecondSampleUpdate = false;
        }
        if(DEBUG) Global.err.println("cifs/nfs merge update took: " + (System.currentTimeMillis() - start));
    }

    @Override
    public List<String> getTitles() {
        List<String> titles = new ArrayList<String>();
        if(csvMode){
            long start = 0;
            if(DEBUG) start = System.currentTimeMillis();
            // Column titles are gathered once and reused for every row.
            String[] arr = new String[statsList.size()];
            int offset = 0;
            for (int i = 0; i < statsList.size(); i++) {
                arr[i + offset] = ((Stat.BasicStat) statsList.get(i)).getTitle();
            }
            StringBuffer buffer = new StringBuffer();
            
            // The SMB1 and SMB2 operation tables both print as "SMB Operation"; the title field
            // itself is rewritten, so the change lasts for later calls.
            if(title.equalsIgnoreCase("SMB1 Operation"))
            	title = title.replace("1","");
            else if(title.equalsIgnoreCase("SMB2 Operation"))
            	title = title.replace("2","");
            
            buffer.append(title);
            buffer.append(' ');
            // len marks the end of the "title " prefix and len2 the end of "title row "; deleting
            // back to them reuses the prefix. For title "NFS Op", row "read" and column "ops" this
            // gives "NFS Op read ops".
            int len = title.length()+1;
            int len2 = 0;
            // CSV mode gives one title per row and column, in the key order of stats, which is the
            // map getValues also walks for CSV rows.
            for(String s : stats.keySet()){
            	s = DMStatCollector.removeAndEscapeQuotes(s);
                len2 = len + s.length() + 1;
                buffer.append(s);
                buffer.append(' ');
                for (int i = 0; i < arr.length; i++) {
        			buffer.append(arr[i]);
        			titles.add(buffer.toString());
        			buffer.delete(len2, buffer.length());
                }
                buffer.delete(len, buffer.length());
            }
            if(DEBUG) Global.err.println("csvMode (cifsnfsmergetable) make titles took: " + (System.currentTimeMillis() - start));
        }else{
            // Outside CSV mode the list is the table title followed by one title per column.
            titles.add(title);
            for (Stat.BasicStat next : (List<Stat.BasicStat>) (List) statsList)
                titles.add(next.getTitle());
        }
        
        return titles;
    }
    
    /**
     * Builds the CSV header fragment for one newly seen row: each column title is prefixed with
     * the table title and row name, quoted by OutputFormatter.quoteCSV and preceded by a comma, so
     * the result can be appended directly to an existing header line.
     */
    private String getNewElementTitles(String element) {
    	StringBuffer newTitles = new StringBuffer();
    	long start = 0;
    	if(DEBUG) start = System.currentTimeMillis();
    	String[] arr = new String[statsList.size()];
    	int offset = 0;
    	for (int i = 0; i < statsList.size(); i++) {
    		arr[i + offset] = ((Stat.BasicStat) statsList.get(i)).getTitle();
    	}
    	StringBuffer buffer = new StringBuffer();
        // Same SMB1/SMB2 rewrite as in getTitles, so titles added later match the earlier header.
        if(title.equalsIgnoreCase("SMB1 Operation"))
        	title = title.replace("1","");
        else if(title.equalsIgnoreCase("SMB2 Operation"))
        	title = title.replace("2","");
    	buffer.append(title);
    	buffer.append(' ');
    	int len = title.length()+1;
    	int len2 = 0;
    	element = DMStatCollector.removeAndEscapeQuotes(element);
        len2 = len + element.length() + 1;
        buffer.append(element);
        buffer.append(' ');
        for (int i = 0; i < arr.length; i++) {
            buffer.append(arr[i]);
    		StringBuffer titleString = new StringBuffer();
    		OutputFormatter.quoteCSV(titleString, buffer.toString());
    		newTitles.append(',');
    		newTitles.append(titleString.toString());
			buffer.delete(len2, buffer.length());
        }
        buffer.delete(len, buffer.length());
    	if(DEBUG) Global.err.println("csvMode (cifsnfsmergetable) make new element titles: " + (System.currentTimeMillis() - start));
    	return newTitles.toString();
    }

    @Override
    public List<Integer> getLengths() {
        List<Integer> lengths;
        // Outside CSV mode the widths line up with getTitles: the row-name column first, then each
        // stat's width. In CSV mode the list is empty.
        if(!csvMode){
            lengths = new ArrayList<Integer>();
            lengths.add(length);
            for (int i = 0; i < statsList.size(); i++) 
                lengths.add(((Stat.BasicStat) statsList.get(i)).getLength());
        }else{
            lengths = new ArrayList<Integer>();
        }
        return lengths;
    }

    @Override
    public List<List> getValues() {
        List values = null;
        Stat.BasicStat[] statArray;
        // CSV rows carry no row name and cover every row in stats, in map order, so they line up
        // with the titles from getTitles.
        if(csvMode){
            values = new ArrayList(stats.size());
            for(Map.Entry en : stats.entrySet()){
                statArray = (Stat.BasicStat[]) en.getValue();
                List<Object> valArr = new ArrayList<Object>();
                for(int i = 0; i < statArray.length; i++){
                    // A SingleStat holding a non-numeric value contributes that text with its
                    // quotes removed or escaped; every other column contributes its numeric value
                    // as a Double.
                    if(statArray[i] instanceof SingleStat && ((SingleStat)statArray[i]).nonNumericValue != null){
                        valArr.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat)statArray[i]).getnonNumericValue()));
                    }else{
                        valArr.add(new Double(statArray[i].getValue()));
                    }
                }
                values.add(valArr);
            }
            
        }else{
        	if(opts.isSorted()) {
        		if(this.title.equalsIgnoreCase("SMB1 Operation")) {
        			isSortedCIFS = true;
        			mergeOptsCIFS = this.opts;
        		}
        		if(this.title.equalsIgnoreCase("NFS Op")) {
        			isSortedNFS = true;
        			mergeOptsNFS = this.opts;
        		}
        	}
            Collection sortedVals = new ArrayList(this.stats.keySet().size());
            // Only rows still in updated are returned, so rows dropped as all-NaN or unchanged are
            // left out. Each row starts with its escaped name, and the raw name is passed to its
            // TiebreakerList.
            for (String en : updated) {
                statArray = (Stat.BasicStat[]) this.stats.get(en);
                TiebreakerList tList = new TiebreakerList(en, statArray.length + 1);
                tList.add(DMStatCollector.removeAndEscapeQuotes(en));
                for(int i = 0; i < statArray.length; i++){
                	if(statArray[i] instanceof SingleStat && ((SingleStat)statArray[i]).nonNumericValue != null){
                        tList.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat)statArray[i]).getnonNumericValue()));
                    }else{
                    	tList.add(new Double(statArray[i].getValue()));
                    }
                }
                sortedVals.add(tList);
            }
            values = new ArrayList(sortedVals);
        }
        return values;
    }

    @Override
    public List<List<Double>[]> getSummary() {
    	List<List<Double>[]> summary = new ArrayList<List<Double>[]>(stats.size());
        List[] dblArr;
        // One [min, avg, max] set of lists per row in stats. Outside CSV mode each list starts
        // with the escaped row name, and SumSort reads that entry as the row's name.
        for (Map.Entry en : stats.entrySet()) {
            Stat.BasicStat[] statArray = (Stat.BasicStat[]) en.getValue();
            int cap = statArray.length + 1;
            dblArr = new List[3];
            dblArr[0] = new ArrayList(cap);
            dblArr[1] = new ArrayList(cap);
            dblArr[2] = new ArrayList(cap);
            if(!csvMode){
                String key = DMStatCollector.removeAndEscapeQuotes((String) en.getKey());
                dblArr[0].add(key);
                dblArr[1].add(key);
                dblArr[2].add(key);
            }
            summary.add(dblArr);   

            for (int i = 0; i < statArray.length; i++) {
                dblArr[MIN].add(new Double(statArray[i].getMin()));
                dblArr[AVG].add(new Double(statArray[i].getAvg()));    
                dblArr[MAX].add(new Double(statArray[i].getMax()));    
            }
        }
        return summary;
    }

    /**
     * Sort table rows with the options' comparator and, when the options are
     * sorted with a row limit, keep only that many rows.
     *
     * @param opts Sort options.
     * @param values Table values to sort; the first element of each row is its name.
     * @return Sorted rows.
     */
    public static List<List> Sort(Options opts, List<List> values){
        // Rows are ordered by the options' comparator. The sort is stable, so rows that it treats
        // as equal (the same row name in both merged tables) are all kept, in their given order.
        List result = new ArrayList(values.size());  //List<TiebreakerList>
        // Each row is copied into a new TiebreakerList with the same contents, name first, so the
        // comparator always sees TiebreakerList rows. A row must hold at least its name, because
        // an empty row gives a negative array size.
        for(List row : values){
            String name = (String) row.get(0);
            Object[] tmpRow = new Object[row.size() - 1]; //throw out object name
            int j = 0;
            for(int i = 1; i < row.size(); i++){
                tmpRow[j++] = row.get(i);
            }
            TiebreakerList tList = new TiebreakerList(name, tmpRow.length+1);
            tList.add(name);
            for(int i = 0; i < tmpRow.length; i++)
                tList.add(tmpRow[i]);
            result.add(tList);
        }
        Collections.sort(result, opts.getComparator());
        List sorted; 
        // apply row limit
        if(!opts.isSorted() || opts.getNumRows() <= 0)
            sorted = result;
        else {
            // Takes at most getNumRows rows, and the loop stops early at the end of the list; e.g.
            // a limit of 5 over 3 rows returns all 3.
            sorted = new ArrayList(opts.getNumRows());
            Iterator it = result.iterator();
            for(int i = 0; i < opts.getNumRows();){
                if(it.hasNext()){
                    sorted.add(it.next());
                    i++;
                }else break;
            }
        }
        return sorted;
    }
    
    /**
     * Sorts summary rows from getSummary with the options' comparator and applies no row limit.
     * The name comes from the first element of the min list, so the input must carry row names, as
     * non-CSV summaries do.
     */
    public static List<List<Double>[]> SumSort(Options opts, List<List<Double>[]> values){
        int valSize = values.size();
        List<List<Double>[]> result = new ArrayList<List<Double>[]>(valSize);
        List[] arrSets = new List[]{new ArrayList(valSize), new ArrayList(valSize), new ArrayList(valSize)};
        for(List[] dblArr : values){
            String name = (String) dblArr[0].get(0);
            int rowSize = dblArr[0].size();
            TiebreakerList[] tList = new TiebreakerList[]{new TiebreakerList(name, rowSize),
                    new TiebreakerList(name, rowSize),
                    new TiebreakerList(name, rowSize)};
            tList[MIN].addAll(dblArr[MIN]);
            tList[AVG].addAll(dblArr[AVG]);
            tList[MAX].addAll(dblArr[MAX]);
            arrSets[0].add(tList[MIN]);
            arrSets[1].add(tList[AVG]);
            arrSets[2].add(tList[MAX]);
        }
        // The min, avg and max sets are sorted separately, and entry i of the result pairs the
        // i-th element of each; the three lists of one entry come from the same row only when the
        // comparator puts rows in the same order in all three sets.
        for(List set : arrSets) Collections.sort(set, opts.getComparator());
        
        List min = arrSets[MIN];
        List avg = arrSets[AVG];
        List max = arrSets[MAX];
        
        for(int i = 0; i < values.size(); i++){
            List sortValues[] = new List[]{new ArrayList(), new ArrayList(), new ArrayList()};
            sortValues[MIN] = (List<Double>) min.get(i);
            sortValues[AVG] = (List<Double>) avg.get(i);
            sortValues[MAX] = (List<Double>) max.get(i);
            result.add(sortValues);
        }
        return result;
    }
}
