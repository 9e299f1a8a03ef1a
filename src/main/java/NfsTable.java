import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Table stat in which every object (row) gets its own cloned array of the template stats in
 * statsList. Each parse records the changed objects in updated and invalidates objects that did
 * not appear.
 */
public class NfsTable extends TableStat{
	static boolean DEBUG = Global.DEBUG;
	
	/** Used to check for and only add data when the values have changed. */ 
	private static boolean CHECK_ZERO = true;
	
	/** Column number for the "##oppct" column in the allrevs stats, which we skip. */
	private static final int ALLREVS_OP_PCT_COLUMN = 5;	//well, 1- of it, because the 0 column is the name of the stat
	
	/** Because of the odd case with the "##oppct" column, we want to skip this column
	 * when checking our stats list. */
	private boolean skippedAllRevsOpPct = false;
	//*******************************************
	//Methods
	//*******************************************
	/**
	 * Passes the title and settings of this stat on to the table stat.
	 * 
	 * @param title The title of the stat, ex: NFS Stats
	 * @throws StatsException
	 */
	public NfsTable(String title, int dataMode, Options o, ObjectResolver resolver, boolean csvMode, int rowSize) throws StatsException {
		super(title, dataMode, o, resolver, csvMode, rowSize);
	}
	
	/**
	 * Adds Stats that are of type 'stat' to the list.
	 * 
	 * @param s Stat to add
	 * @return True if added, false  if not added
	 */
	public boolean addStat(Stat s) {
		boolean added = false;
		//if we have already added out four stats, and this is the extra ##oppct, just skip the next stat
		if (statsList.size() == 4 && skippedAllRevsOpPct == false) {
			// Only the first stat offered after four are listed is dropped. Every later stat is
			// appended. The flag also tells update() to trim one value from each row.
			skippedAllRevsOpPct = true;
		} else {
			/* We preserve the number of stats for each object, while making them easier
			 * to use by harvesting all of the basic stats into a list along with the
			 * aggregate stats. */
			if (s instanceof BasicStat) {
				statsList.add((BasicStat) s);
			} else {
				statsList.add((AggregateStat) s);
			}
			added = true;
		}
		// False only for the one stat skipped above.
		return added;
	}
	
	/**
	 * Parse out the values for each object's stats in the table.
	 * 
	 * @param objects A List of Strings, where each String element
	 * represents one line/object in the stat (what is inbetween the
	 * separator and terminator patterns)
	 * @param timeRef The Global time reference for this iteration
	 * 
	 * @throws StatsException 
	 */
	@SneakyThrows
	public void update(List<String> objects, long timeRef, boolean dontDrift) throws StatsException {
		// The start time is read only for the DEBUG timing line at the end.
		long time = 0L;
		if (DEBUG)
			time = System.currentTimeMillis();
		
		//Save the currently stored process ids so that, after the parse, we can
		//invalidate any that are not updated this parse
		List<String> stillValid = new ArrayList<String>(stats.keySet());
		
		//in csv mode the newly added stats are tracked as well
		if (csvMode) {
			stillValid.addAll(newStats.keySet());
		}
		
		//if by some chance the table didn't contain any stats, skip this 
		if (!statsList.isEmpty()) {
			updated.clear();
			
			//For each object in the list 
			//Parse out the process id from columns, if we have previously added this object to our list
			//we update, if we have not, we create a new.
			if (DEBUG) Global.err.println("objects size: "+objects.size());
			for(String s : objects){
				String[] values2;
				//to deal with the weirdness of the ##oppct column in allrevs
				if (skippedAllRevsOpPct) {
					// The ##oppct value of the row is dropped, so a row of 7 values yields 6: the
					// name plus 5 stat values.
					String[] current = getValuesArray(s);
					System.arraycopy(current, ALLREVS_OP_PCT_COLUMN+1, current, ALLREVS_OP_PCT_COLUMN, current.length-ALLREVS_OP_PCT_COLUMN-1);
					values2 = new String[current.length-1];
					System.arraycopy(current, 0, values2, 0, current.length - 1);
				} else {
					values2 = getValuesArray(s);
				}
				boolean aStatChanged = false;
				
				Stat[] objectStats;
				if (!csvMode) {
					if (stats.containsKey(values2[0])) {
						objectStats = stats.get(values2[0]);
						// An object first seen after the initial update is stored in forceDisplay
						// with its own array. On a later parse, if the same array is still stored
						// (== identity), one display is forced and the entry is removed.
						if (forceDisplay.containsKey(values2[0]) && forceDisplay.get(values2[0]) == objectStats) {
							aStatChanged = true;	//FORCE AN UPDATE
							forceDisplay.remove(values2[0]);
						}
					} else {
						//a new object appeared, so it gets a fresh copy of the stats
						Stat[] temp3 = new Stat[statsList.size()];
						Stat[] dummyStats = statsList.toArray(temp3);
						Stat[] newArray2 = new Stat[dummyStats.length];
						
						for (int i = 0; i < dummyStats.length; i++) {
							if (dummyStats[i] instanceof BasicStat) {
								newArray2[i] = (BasicStat) ((BasicStat) dummyStats[i]).clone();
							} else {
								newArray2[i] = (AggregateStat) ((AggregateStat) dummyStats[i]).clone();
								if (DEBUG)
									Global.out.println("inner table titles: "+((AggregateStat) newArray2[i]).getTitles());
							}
						}
						dummyStats = newArray2;
						
						// Objects present at the initial update are never forced, only those that
						// arrive later.
						if (!initialUpdate) {
							forceDisplay.put(values2[0], dummyStats);
						}
						
						stats.put(values2[0], dummyStats);
						objectStats = dummyStats;
					}
				} else {	//if csv mode
					if (initialUpdate) {	//if csv and initial
						Stat[] temp3 = new Stat[statsList.size()];
						Stat[] dummyStats = statsList.toArray(temp3);
						Stat[] newArray2 = new Stat[dummyStats.length];
						
						for (int i = 0; i < dummyStats.length; i++) {
							if (dummyStats[i] instanceof BasicStat) {
								newArray2[i] = (BasicStat) ((BasicStat) dummyStats[i]).clone();
							} else {
								newArray2[i] = (AggregateStat) ((AggregateStat) dummyStats[i]).clone();
								if (DEBUG)
									Global.out.println("inner table titles: "+((AggregateStat) newArray2[i]).getTitles());
							}
						}
						dummyStats = newArray2;
						stats.put(values2[0], dummyStats);
						objectStats = dummyStats;
					} else {	//if csv mode, not initial
						if (stats.containsKey(values2[0])) {
							objectStats = stats.get(values2[0]);
						}
						else if(newStats.containsKey(values2[0])) {
							objectStats = newStats.get(values2[0]);
						}
						else {
							Stat[] temp3 = new Stat[statsList.size()];
							Stat[] dummyStats = statsList.toArray(temp3);
							Stat[] newArray2 = new Stat[dummyStats.length];
							
							for (int i = 0; i < dummyStats.length; i++) {
								if (dummyStats[i] instanceof BasicStat) {
									newArray2[i] = (BasicStat) ((BasicStat) dummyStats[i]).clone();
								} else {
									newArray2[i] = (AggregateStat) ((AggregateStat) dummyStats[i]).clone();
									if (DEBUG)
										Global.out.println("inner table titles: "+((AggregateStat) newArray2[i]).getTitles());
								}
							}
							dummyStats = newArray2;
							
							newStats.put(values2[0], dummyStats);
							objectStats = dummyStats;
							
							//a name that is already taken gets a counter appended
							String newSetElementName = "";
							if( !DMStatCollector.newSetElementMap.containsKey(values2[0]) ) {
								newSetElementName = values2[0];
							} else {
								// A name already in the collector's map gets the shared counter
								// appended after incrementing. For example, "fs1" with counter 2
								// becomes "fs13".
								newSetElementName = values2[0] + (++DMStatCollector.counter);
							}
							DMStatCollector.newSetElementMap.put(newSetElementName, dummyStats);
							
							//add the titles of the new set element to our printing
							String newTitles = getNewElementTitles(values2[0], dummyStats);
							// The titles go to both the monitor and summary headers. reprintTitles
							// makes the header print again.
							OutputFormatter.monitorTitles.append(newTitles);
							OutputFormatter.summaryTitles.append(newTitles);
							OutputFormatter.reprintTitles = true;
						}
					}
				}
					
				updated.add(values2[0]);
				stillValid.remove(values2[0]);
				
				//check zero is turned off for this data mode
				if (dataMode == OutputFormatter.RAW) {
					// CHECK_ZERO is static, so once any table in data mode 3 clears it, every
					// NfsTable stops filtering unchanged objects for the rest of the run.
					CHECK_ZERO = false;
				}
					
				//the first value is the object name, so there must be more values than stats
				if (values2.length > objectStats.length) {
					// Stat i reads value i+1. Values beyond objectStats.length are ignored.
					for (int i = 0; i < objectStats.length; i++) {
						if (objectStats[i] instanceof BasicStat) {
							((BasicStat) objectStats[i]).update(values2[i+1], timeRef, dontDrift);
							
							if (CHECK_ZERO) {
								if (!aStatChanged && ((BasicStat) objectStats[i]).hasChanged())
									aStatChanged = true;
							}
						} else {
							//the titles are fetched on the initial update
							if (initialUpdate) {
								getTitles();
							}
							((AggregateStat) objectStats[i]).update(DMStatCollector.getGroups(values2[i + 1]), timeRef, dontDrift);
							if (CHECK_ZERO) {
								if (!aStatChanged && ((AggregateStat) objectStats[i]).hasChanged())
									aStatChanged = true;
							}
						}
					}
				} else {
					// FOR DEBUGGING
					if(DEBUG) {
						Global.err.println("values.length: " + values2.length);
						Global.err.println("s.length: " + objectStats.length);
						Global.err.print(
							"INTERNAL CCMD NEEDED HERE!\n" +
							"Stat Structure invalid!\n" +
							"This stat (" + title + ") was parsed as a \n" +
							"table stat, if it is an autoextend stat, make \n" +
							"sure it is not missing '[ [ [ ' and ' ] ] ]' at the \n" +
							"beginning and end.\n"
						);
					}
					
					// A row with too few values ends the whole JVM with status 1, whether or not
					// DEBUG printed the reason.
					System.exit(1);
				}
				if (CHECK_ZERO && !aStatChanged) {
					// With the check on, an object whose stats all stayed the same and that was
					// not forced is taken back out of updated.
					updated.remove(values2[0]);
				}
			}
			
			//objects not updated this parse are invalidated, on the second csv sample they are dropped
			for (String missingKey : stillValid) {
				if (csvMode && isSecondSampleUpdate) {
					// On the second csv sample, absent objects are removed from stats instead of
					// being invalidated. Entries held only in newStats stay untouched.
					stats.remove(missingKey);
					continue;
				}
				Stat[] s = null;
				if (stats.get(missingKey) != null) {
					s = stats.get(missingKey);
				} else if (newStats.get(missingKey) != null) {
					s = newStats.get(missingKey);
				}
				for (int i = 0; i < s.length; i++) {
					s[i].invalidate();
				}
			}
			
		}

		//the initial update is followed by the second sample update in csv mode
		if (initialUpdate) {
			initialUpdate = false;
			// The states run initial, then (csv only, data mode other than 3) second sample, then
			// normal. Each lasts exactly one update.
			if (csvMode && dataMode != OutputFormatter.RAW) {
				isSecondSampleUpdate = true;
			}
		} else if (isSecondSampleUpdate) {
			isSecondSampleUpdate = false;
		}
		
		if (DEBUG) Global.err.println("table update took: " + (System.currentTimeMillis()-time));
		return;
	}
}
