import com.emc.nas.ccmd.common.IdToNameMap;
import com.emc.nas.ccmd.common.MessageFormatterFactory;
import com.emc.nas.ccmd.common.MessageFormatterInterface;
import com.emc.nas.ccmd.common.MessageInstanceInterface;
import com.emc.nas.ccmd.common.MessageParameterInterface;
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formats output according to the specified parameters (e.g. raw, rate, etc.).
 * This is a very complex class with many states and ready conditions.  Take
 * care when modifying this code or correctness and locking issues will
 * result.
 */
public class OutputFormatter {
	static boolean DEBUG = Global.DEBUG;
	private static final boolean COUNT_LINES = false;

	//printing formats
	public static final int TEXT = 0;
	public static final int CSV = 1;

	//statistics printing mode
	public static final int DEFAULT = 0; // use the set format
	public static final int RATE = 1;    // rate per second
	public static final int DIFF = 2;    // difference since beginning
	public static final int RAW = 3;     // non-aggregated values
	public static final int ACCU = 4;    // non-aggregated accumulated values

	//state
	private static final int ADDING_TITLES = 0;       // 0
	/**
	 * States run ADDING_TITLES -> ADDING_VALUES_MON (formatTitles) -> READY_TO_PRINT_MON
	 * (addValueMonitor, once every title has a value) -> back to ADDING_VALUES_MON (getLine).
	 * setSummaryMode moves to ADDING_VALUES_SUM and addValueSummary to READY_TO_PRINT_SUM. No
	 * method here leaves READY_TO_PRINT_SUM.
	 */
	private static final int ADDING_VALUES_MON = 1;   // 1
	private static final int READY_TO_PRINT_MON = 2;  // 2
	private static final int ADDING_VALUES_SUM = 3;   // 3
	private static final int READY_TO_PRINT_SUM = 4;  // 4

	//formatting constants
	private static final String TEXT_COLSEP = "  ";
	public static final String CSV_COLSEP = ",";
	protected static final String TS_TEXT = "Timestamp";
	protected static final String SUM_TEXT = "Summary";
	private static final String MIN_TEXT = "Minimum";
	private static final String AVG_TEXT = "Average";
	private static final String MAX_TEXT = "Maximum";
	private static final String NEWLINE = "\n";
	private static final char SPACE = ' ';

	/**
	 * The pattern "######" has no fraction digits, so values print as whole numbers with the
	 * default HALF_EVEN rounding. For example, 2.5 gives "2" and 3.5 gives "4".
	 */
	private final DecimalFormat formatter;

	static {
		// native lib for the screen width of multibyte strings
		if (Global.DEPENDANT) System.loadLibrary("multibyte");
	}

	/**
	 * Reached only for strings containing a char above 127. It can run only after the library is
	 * loaded, which happens when Global.DEPENDANT is set.
	 */
	public native static int screenWidthOfString(String input);

	//timestamp formatters (text and csv)
	private static final SimpleDateFormat TEXT_TS_FORMAT = new SimpleDateFormat ("HH:mm:ss");
	private static final SimpleDateFormat CSV_TS_FORMAT = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");

	//stats and titles for those stats
	private Map<String,List<List>> values;
	private Map<String,List<Title>> titles;
	private Map<String,int[]> lengths;

	// current list of stats
	private List<String> stats;
	public List< Stat > statsObjects;
	/**
	 * Static, so shared by every OutputFormatter instance.
	 */
	public static StringBuffer monitorTitles = new StringBuffer(); //header lines of the monitor output
	public static StringBuffer summaryTitles = new StringBuffer(); //header lines of the summary output

	private String timestamp;
	private int firstColLength;
	private final int format; //text or csv
	private final int dataMode; //DEFAULT, RATE, DIFF, RAW or ACCU
	private int mode;
	private long actualLines;
	private long samples;

	private boolean dmInTitles;
	private String dataMover;
	private boolean showMonitor;
	
	private final char[] FIRSTCOLLENGTH_PAD;

	private int maxLineLength = 0;

	/**
	 * Shared by all suffixing paths and pre-incremented, so the first duplicate of "x.y" becomes
	 * "x.y2".
	 */
	private int counter = 1;

	public static boolean reprintTitles = false;

	/**
	 * Creates an OutputFormatter object.
	 * @param stats list of stats given by user
	 * @param format TEXT or CSV
	 * @param dataMode DEFAULT, RATE, RAW, etc.
	 * @param dataMover Data Mover name shown in the header; null to prefix the titles with the name from each stat
	 * @param showMonitor true if monitor is displayed
	 */
	public OutputFormatter( List<String> stats, int format, int dataMode, String dataMover, boolean showMonitor ) {
		this.format = format;
		this.dataMode = dataMode;
		this.stats = new ArrayList<String>(stats);
		this.showMonitor = showMonitor;

		// A null dataMover makes addTitle prefix each title with the stat name before its first
		// '.'.
		if (null != dataMover) {
			dmInTitles = false;
			this.dataMover = dataMover;
		} else {
			dmInTitles = true;
		}

		values = new HashMap<String, List<List> >( stats.size() );
		titles = new HashMap<String, List<Title> >( stats.size() );
		lengths = new HashMap<String, int[]>( stats.size() );

		samples = 0;

		mode = ADDING_TITLES;
		if ( DEBUG ) Global.err.println( "mode = ADDING_TITLES" );

		firstColLength = SUM_TEXT.length();    // Summary=7
		firstColLength = Math.max( firstColLength, MIN_TEXT.length() );  // Minimum=7
		firstColLength = Math.max( firstColLength, AVG_TEXT.length() );  // Average=7
		firstColLength = Math.max( firstColLength, MAX_TEXT.length() );  // Maximum=7
		// The first column is at least 9 wide ("Timestamp"), or as wide as the dataMover name when
		// that is longer.
		firstColLength = Math.max( firstColLength, TS_TEXT.length() );   // Timestamp=9
		if (!dmInTitles) {
			firstColLength = Math.max(firstColLength, this.dataMover.length());
		}

		FIRSTCOLLENGTH_PAD = new char[firstColLength];
		for ( int i = 0; i < FIRSTCOLLENGTH_PAD.length; i++ )
			FIRSTCOLLENGTH_PAD[i] = SPACE;

		//init formatter
		DecimalFormatSymbols dfs = new DecimalFormatSymbols ();
		// A format other than TEXT or CSV keeps the default NaN symbol.
		if ( format == OutputFormatter.TEXT ) {
			dfs.setNaN ( "-" );     // "-" instead of "?"
		} else if ( format == OutputFormatter.CSV ) {
			dfs.setNaN ( "" );      // just 'blank' instead of "?" (easier to ignore in spreadsheets)
		}
		formatter = new DecimalFormat ("######", dfs);
	}

	public OutputFormatter( List<String> stats, int format, int dataMode, String dataMover ) {
		this( stats, format, dataMode, dataMover, true );
	}

	/**
	 * See other constructor.
	 */
	public OutputFormatter( List<String> stats, int dataMode, int format ) {
		this( stats, format, dataMode, null );
	}

	public int getDataMode() {
		return dataMode;
	}
	
	public boolean getShowMonitor() {
		return showMonitor;
	}
	
	public int getFormat() {
		return format;
	}

	/**
	 * Gets the monitor titles, blocks if not ready.
	 * @return titles of the monitor (first line of individual stats)
	 * @throws InterruptedException if the summary is requested while waiting
	 */
	public synchronized String getMonitorTitles() throws InterruptedException {

		while (mode != READY_TO_PRINT_MON && mode != ADDING_VALUES_MON) {
			if (mode == READY_TO_PRINT_SUM || mode == ADDING_VALUES_SUM) {
				if (DEBUG) Global.err.println("[OutputFormatter] Generating interrupt for LinePrinter because one of the summary modes has been set");
				throw new InterruptedException();
			} 
			try {
				wait();
			} catch (InterruptedException ie) {
				if (DEBUG) Global.err.println(Thread.currentThread().getName() + " interrupted in OutputFormatter.getMonitorTitles()");
				throw ie;
			}
		}
		return monitorTitles.toString();
	}


	/**
	 * Blocks if the current data set has not been completely consumed.
	 * @return Finalized list of monitor data.
	 * @throws InterruptedException if the thread was interrupted while waiting
	 *         or one of the summary modes has been set
	 */
	public synchronized StringBuffer getLine() throws InterruptedException {
		StringBuffer sb = null;
		while (!canGetMonitorLine()) {
			// to prevent a deadlock we must bail out here if the summary values 
			// have just been requested!
			if (mode == READY_TO_PRINT_SUM || mode == ADDING_VALUES_SUM) {
				if (DEBUG) Global.err.println("[OutputFormatter] Generating interrupt for LinePrinter because one of the summary modes has been set");
				throw new InterruptedException();
			}

			try {
				wait();
			} catch (InterruptedException e) {
				if (DEBUG) Global.err.println(Thread.currentThread().getName() + " interrupted in OutputFormatter.getList()");
				throw e;
			}
		}

		long getlinestart = 0L;
		if ( DEBUG ) getlinestart = System.currentTimeMillis();
		if ( DEBUG ) Global.err.println( "ts: getLine() start/yield: " + getlinestart );

		// filter out table entries we don't need to watch
		List<String> subTables = new ArrayList<String>();
		for (int si = 0; si < stats.size(); si++) {
			String statName = stats.get(si);
			Stat   statObj = statsObjects.get(si);
			
			if (statObj instanceof TableStat) {
				if (((TableStat) statObj).opts.getType() == ObjectResolver.CIFSNFSMERGE) {
					// merged tables: keep only the nfs.v2.op and cifs.smb1.op entries
					if (statName.matches("nfs\\.v\\d\\.op")) {
						if (statName.equalsIgnoreCase("nfs.v2.op")) {
							subTables.add(statName);
						}
					} else {
						if (statName.equalsIgnoreCase("cifs.smb1.op")) {
							subTables.add(statName);
						}
					}
				} else {
					subTables.add(statName);
				}
			} else {
				subTables.add(statName);
			}
		}

		// yield does not release this object's lock, so no other synchronized method of this
		// formatter can run meanwhile.
		Thread.yield();
		if ( DEBUG ) Global.err.println( "ts: getLine() after yield: " + System.currentTimeMillis() );

		// check again before consuming the values
		if (canGetMonitorLine()) {
			mode = ADDING_VALUES_MON;
			if ( DEBUG ) Global.err.println( "mode = ADDING_VALUES_MON" );

			samples++;
			if ( showMonitor ) {
				sb = new StringBuffer();

				if ( format == CSV ) {
					sb.ensureCapacity( maxLineLength );
					// timestamp must be a millisecond count as a decimal string. It comes from the
					// first addValueMonitor call with a non-null ts. Otherwise parseLong throws
					// NumberFormatException.
					quoteCSV( sb, CSV_TS_FORMAT.format(new Date( Long.parseLong(timestamp) )) );

					StringBuffer tempSb = new StringBuffer();
					Thread.yield();

					for (Iterator<String> i = subTables.iterator(); i.hasNext();) {
						String stat = i.next();
						List<List> objMonList = values.get(stat);
						// Every stat in subTables must have an entry in values here. An empty list
						// removes the separator left by the previous stat, so "a","b", followed by
						// an empty stat becomes "a","b".
						if (objMonList.isEmpty()) {
							//if user specified a col without data (specify cifs, when on nfs), delete the extra sep
							int len = tempSb.length();
							if (len > 0) tempSb.delete(len - 1, len);
						}

						for (Iterator<List> objMon = objMonList.iterator(); objMon.hasNext();) {
							List<? extends Object> objectList = objMon.next();
							for (Iterator<? extends Object> object = objectList.iterator(); object.hasNext();) {
								Object o = object.next();

								if ( o instanceof Double ) {
									Double d = (Double)o;
									// Formatted numbers hold no quotes, so no escaping is needed.
									// In CSV a NaN prints as the empty quoted field "".
									quoteCSVNoEscape( tempSb, formatter.format(d) );
								} else if ( o instanceof String ) {
									String diffCol = (String)o;
									quoteCSV( tempSb, diffCol );
								} else {
									throw new IllegalStateException( "Not Double or String" );
								}

								if (object.hasNext()) {    // if more columns for this stat
									tempSb.append(CSV_COLSEP);
								}
							}

							if (objMon.hasNext()) {        // then more rows for this stat
								tempSb.append(CSV_COLSEP);
							}
						}

						if (i.hasNext()) {                // then more stats
							tempSb.append(CSV_COLSEP);
						}
					}

					if (tempSb.length() > 0) {            // if user's statlist is only bad (nonstats), don't sep
						sb.append(CSV_COLSEP);            // append sep now we know we have something valid
						sb.append(tempSb);
					}
					
					values.clear();

					if ( sb.length() > maxLineLength ) {
						maxLineLength = sb.length();
					}

				} else if ( format == TEXT ) {
					Map<String,String> cachedNullValues = new HashMap<String,String>( stats.size() );
					//timestamp is first col
					String tsPrint = TEXT_TS_FORMAT.format(new Date(Long.parseLong(timestamp)));
					sb.append( tsPrint );
					for ( int i = firstColLength - tsPrint.length(); i > 0; i-- )
						sb.append( SPACE );
					sb.append( TEXT_COLSEP );

					// Each pass writes one sub-row. It repeats while any stat has more rows than
					// counter+1. With stat A holding 3 rows and B holding 1, three lines are
					// printed and B's columns are blank on the last two.
					boolean counter_more =  (!values.isEmpty()) ;
					
					int counter = 0;
					Thread.yield();
					
					while ( counter_more ) {
						counter_more = false;

						for (Iterator<String> i = subTables.iterator(); i.hasNext();) {
							String stat = i.next();
							List<List> objs = values.get(stat);
							int[] lens = lengths.get(stat);

							// A stat with no row at this index gets a blank block of its column
							// widths, cached per call. lengths must hold an entry for every name
							// in subTables.
							if ( null == objs || objs.size() <= counter ) {
								if ( cachedNullValues.containsKey(stat) ) {
									sb.append( cachedNullValues.get(stat) );
								} else {
									StringBuffer colOfSpaces = new StringBuffer();

									for ( int h = 0; h < lens.length; h++ ) {
										if ( h > 0 ) colOfSpaces.append(TEXT_COLSEP);
										padStr( colOfSpaces, "", lens[h] );
									}

									cachedNullValues.put( stat, colOfSpaces.toString() );
									sb.append( colOfSpaces );
								}
							} else {
								if ( objs.size() > counter + 1 )
									counter_more = true;
								List< ? extends Object> objMon = objs.get(counter); // values of the current row
								int extraBlanks = 0;
								// A row with fewer columns than the first row is right-aligned.
								// With a first row of 4 columns and this row of 2, extraBlanks is
								// 2 and the values use widths lens[2] and lens[3].
								if ( counter > 0 &&
										(extraBlanks = (objs.get(0)).size() - objMon.size() ) > 0  ) {
									// this row has fewer columns than the first one, pad the leading ones
									StringBuffer colOfSpaces = new StringBuffer();
									for ( int i2 = 0; i2 < extraBlanks; i2++ ) {
										colOfSpaces.append(TEXT_COLSEP);
										padStr( colOfSpaces, "", lens[i2] );
									}
									sb.append( colOfSpaces );
								}

								Object o;

								// The loop runs lens.length times. Positions past the row's size
								// are null and get blank padding only while count+extraBlanks is
								// inside lens.
								for ( int count = 0; count < lens.length; count++ ) {
									if ( count < objMon.size() ) {
										o = objMon.get(count);
									} else {
										o = null;
									}

									int lenToUse = 0;
									if ( counter > 0 && extraBlanks > 0 && count + extraBlanks < lens.length ) { // row I (counter I) && I'm behind (more rows)
										lenToUse = lens[ count + extraBlanks ];
									} else {
										lenToUse = lens[ count ];
									}

									if ( null != o ) {
										if ( o instanceof Double ) {
											Double d = (Double)o;
											padStr( sb, formatter.format(d), lenToUse );
										} else if ( o instanceof String ) {
											String str = (String)o;
											sb.append( padStrEnd(str, lenToUse) );
										} else {
											throw new IllegalStateException( "Not Double or String" );
										}
									} else {
										if ( count + extraBlanks < lens.length ) {
											sb.append( padStr("", lenToUse) ); //spaces for any blank data
											sb.append( TEXT_COLSEP );
										}
									}

									if ( count < objMon.size() - 1 )
										sb.append( TEXT_COLSEP );
								}
							}

							if (i.hasNext()) {
								sb.append(TEXT_COLSEP);    // if more stats in list, separate them
							}
						}

						if ( counter_more ) {
							// The first sub-row's length is used only as a capacity hint for each
							// further sub-row.
							if ( counter == 0 ) maxLineLength = sb.length();
							sb.ensureCapacity( sb.length() + maxLineLength );
							sb.append( NEWLINE );
							// Continuation lines start with a blank first column so values stay
							// under their headers.
							sb.append( FIRSTCOLLENGTH_PAD );
							sb.append( TEXT_COLSEP );
						}

						counter++;  // see if more subrows (below)
					}

					if ( DEBUG  ) { MemMonitor.printMemUsage("getline"); }
					values.clear();
				}
			}
		}

		// Cleared so the next batch takes its timestamp from its first submitter. This happens
		// even when no line was built.
		timestamp = null;
		if ( DEBUG ) Global.err.println( "getLine() took: " + (System.currentTimeMillis() - getlinestart) );
		if ( DEBUG ) Global.err.println( "ts: getLine() end: " + System.currentTimeMillis() );

		notifyAll();
		return sb;
	}

	public synchronized CharSequence getSummaryMin() {
		StringBuffer sb = null;

		if ( canGetSummaryLine() ) {
			sb = new StringBuffer();

			if ( format == TEXT ) {
				sb.append (  padStrEnd(MIN_TEXT, firstColLength) );
			} else if ( format == CSV ) {
				sb.append(quoteCSV(MIN_TEXT));
			}

			getSummaryLine( sb, 0 );
		}

		return sb;
	}

	public synchronized CharSequence getSummaryAvg() {
		StringBuffer sb = null;

		if ( canGetSummaryLine() ) {
			sb = new StringBuffer();

			if ( format == TEXT ) {
				sb.append (  padStrEnd(AVG_TEXT, firstColLength) );
			} else if ( format == CSV ) {
				sb.append(quoteCSV(AVG_TEXT));
			}

			getSummaryLine( sb, 1 );
		}

		return sb;
	}

	public synchronized CharSequence getSummaryMax() {
		StringBuffer sb = null;

		if ( canGetSummaryLine() ) {
			sb = new StringBuffer();

			if ( format == TEXT ) {
				sb.append (  padStrEnd(MAX_TEXT, firstColLength) );
			} else if ( format == CSV ) {
				sb.append(quoteCSV(MAX_TEXT));
			}

			getSummaryLine( sb, 2 );
		}

		return sb;
	}

	/*
	 * Appends one summary row to sb.  Each summary value of a stat is an
	 * array of three lists (min, avg, max); pos selects which one is printed.
	 * The lists contain Doubles or Strings.
	 */
	protected synchronized void getSummaryLine( StringBuffer sb, int pos ) {
		if ( canGetSummaryLine() ) {
			List<String> subTables = new ArrayList<String>();
			for (int si = 0; si < stats.size(); si++) {
				String statName = stats.get(si);
				Stat   statObj = statsObjects.get(si);
				
				if (statObj instanceof TableStat) {
					if (((TableStat) statObj).opts.getType() == ObjectResolver.CIFSNFSMERGE) {
						// merged tables: keep only the nfs.v2.op and cifs.smb1.op entries
						if (statName.matches("nfs\\.v\\d\\.op")) {
							if (statName.equalsIgnoreCase("nfs.v2.op")) {
								subTables.add(statName);
							}
						} else {
							if (statName.equalsIgnoreCase("cifs.smb1.op")) {
								subTables.add(statName);
							}
						}
					} else {
						subTables.add(statName);
					}
				} else {
					subTables.add(statName);
				}
			}

			if ( format == TEXT ) {
				sb.append( TEXT_COLSEP );

				// Starts true, so at least one row is always written, even when values is empty.
				boolean counter_more = true;
				int counter = 0;
				while ( counter_more ) {
					counter_more = false;

					for ( Iterator<String> i = subTables.iterator(); i.hasNext(); ) {
						String stat = i.next();
						List objSums = values.get( stat );
						int[] lens = lengths.get( stat );

						if ( null == objSums || objSums.size() <= counter )  {
							for ( int h = 0; h < lens.length; h++ ) {
								if ( h > 0 ) sb.append( TEXT_COLSEP );
								padStr( sb, "", lens[h] );
							}

						} else {
							if ( objSums.size() > counter + 1 ) counter_more = true;   // objSums.size=numSamps, counter is 0-based
							List[] objSum = (List[]) objSums.get( counter );
							
							if (! (objSum[0].size() == objSum[1].size() && objSum[1].size() == objSum[2].size()) ) {
								throw new IllegalStateException( "objSum[0][1][2] aren't equal in size" );
							}
							
							int extraBlanks = 0;
							if ( counter > 0 &&
									(extraBlanks = ((List[]) objSums.get(0))[0].size() - objSum[0].size() ) > 0 ) {
								StringBuffer colOfSpaces = new StringBuffer();
								for ( int i2 = 0; i2 < extraBlanks; i2++ ) {
									colOfSpaces.append( TEXT_COLSEP );
									padStr( colOfSpaces, "", lens[i2] ); // "      " printed if no HA (extra rows)
								}
								sb.append( colOfSpaces );
							}

							for ( int count = 0; count < objSum[pos].size(); count++ ) {
								Object o = objSum[pos].get( count );
								int lenToUse;
								// lens must hold at least extraBlanks plus the row's size entries,
								// or an index exception follows.
								if ( counter > 0 && extraBlanks > 0 ) { // row I (counter I) && im behind (more rows)
									lenToUse = lens[ count + extraBlanks ];
								} else {
									lenToUse = lens[ count ];
								}

								if ( o instanceof Double ) {
									Double d = (Double)o;
									padStr( sb, formatter.format(d), lenToUse );
								} else if ( o instanceof String ) {
									String str = (String)o;
									sb.append( padStrEnd(str, lenToUse) );
								} else {
									throw new IllegalStateException( "Not Double or String" );
								}

								if ( count < objSum[pos].size() - 1 ) sb.append( TEXT_COLSEP );
							}
						}

						if (i.hasNext()) sb.append(TEXT_COLSEP); // if more stats in list, separate them
					}

					// only hit this if more rows
					if ( counter_more ) {
						sb.append( NEWLINE );
						sb.append( FIRSTCOLLENGTH_PAD );
						sb.append( TEXT_COLSEP );
					}

					counter++;
				}

			} else if (format == CSV) {
				StringBuffer sb2 = new StringBuffer();

				for (Iterator<String> i = subTables.iterator(); i.hasNext();) {
					String stat = i.next();
					// In CSV every stat in subTables needs an entry in values, and an empty list
					// removes the separator left by the previous stat.
					List objSumList = values.get(stat);
					if (objSumList.isEmpty()) {
						//if user specified a col without data (specify cifs, when on nfs), delete the extra sep
						int len = sb2.length();
						if (len > 0) sb2.delete(len - 1, len);
					}

					for (Iterator objSum = objSumList.iterator(); objSum.hasNext();) {
						List[] item = (List[]) objSum.next();
						if (! (item[0].size() == item[1].size() && item[1].size() == item[2].size()) ) {
							throw new IllegalStateException( "objSum[0][1][2] aren't equal in size" );
						}
						
						for (int h = 0; h < item[pos].size(); h++) {
							Object o = item[pos].get( h );
							if ( o instanceof Double ) {
								Double d = (Double)o;
								quoteCSV( sb2, formatter.format(d) );
							} else if ( o instanceof String ) {
								String str = (String)o;
								quoteCSV(sb2, str);
							} else {
								throw new IllegalStateException( "Not Double or String" );
							}

							if (h < item[pos].size() - 1)
								sb2.append(CSV_COLSEP);
						}

						if (objSum.hasNext())
							sb2.append(CSV_COLSEP);
					}

					if (i.hasNext())
						sb2.append(CSV_COLSEP);
				}

				if (sb2.length() > 0) {
					sb.append(CSV_COLSEP);
					sb.append(sb2);
				}
			}
		}
	}

	/**
	 * Returns null unless summary values are complete. Text output with a visible monitor starts
	 * with a newline to separate the summary from the monitor lines.
	 */
	public synchronized CharSequence getSummaryTitles() {
		StringBuffer sb = null;

		if (canGetSummaryLine()) {
			sb = new StringBuffer( OutputFormatter.summaryTitles.length() + 1 );

			if ( format == TEXT && showMonitor ) {
				sb.append( NEWLINE );
			}

			sb.append( OutputFormatter.summaryTitles );
		}

		return sb;
	}

	/**
	 * Waits until ADDING_VALUES_MON or ADDING_VALUES_SUM. From READY_TO_PRINT_MON it waits for
	 * getLine to consume the pending line. It throws in ADDING_TITLES or READY_TO_PRINT_SUM
	 * because no producer would wake it there. Interrupts are swallowed and the wait resumes.
	 */
	public synchronized void setSummaryMode() {
		while (mode != ADDING_VALUES_MON && mode != ADDING_VALUES_SUM) {
			if (mode == ADDING_TITLES || mode == READY_TO_PRINT_SUM)
				throw new IllegalStateException("Probable infinite wait()");

			try {
				wait();
			} catch (InterruptedException e) { }
		}

		// A second call while already in ADDING_VALUES_SUM changes nothing. Otherwise partial
		// monitor values are dropped, and notifyAll makes threads waiting in getLine,
		// getMonitorTitles and addValueMonitor throw InterruptedException.
		if (mode != ADDING_VALUES_SUM) {
			values.clear();	    // remove last stats to make room
			mode = ADDING_VALUES_SUM;
			if ( DEBUG ) Global.err.println( "mode = ADDING_VALUES_SUM" );
			if ( DEBUG ) Global.err.println( "Summary mode set" );
			notifyAll();
			if ( DEBUG ) MemMonitor.printMemUsage("setsummarymode: ");
		}
	}

	/**
	 * Block if a <em>full</em> <code>List</code> of the current monitor
	 * stats hasn't been consumed yet.
	 * @param objMon list of monitor values from each system call (List<List>)
	 * @throws InterruptedException summary values have been requested while waiting
	 */
	public synchronized boolean addValueMonitor( List<List> objMon, String name, String ts ) throws InterruptedException {
		boolean wasAdded = false;

		// make a copy
		List<List> objMonCopy = new ArrayList<List>( objMon );

		// possibly block waiting
		while (!canAddMonitorValues()) {
			if (mode == ADDING_VALUES_SUM) throw new InterruptedException();
			try {
				wait();
			} catch (InterruptedException e) {
				if (DEBUG) {
					Global.err.println( "addValueMonitor's wait interrupted" );
					e.printStackTrace();
				}
				throw e;
			}
			if ( DEBUG ) Global.err.println("addValueMonitor waiting... mode=" + mode + " thread=" +
					Thread.currentThread().getName() );
		}

		//set the timestamp on the first stat submitted
		if ( null == this.timestamp && null != ts ) {
			this.timestamp = ts;
		}

		if ( titles.size() > values.size() && null != name && titles.containsKey(name) ) {
			// if the title hasn't been formatted yet, tough luck
			// Add a unique suffix to the name to uniquify it
			if (values.containsKey(name)) {
				name = name + Integer.toString(++counter);
			}

			// The extra CSV values are appended only to the value that completes the batch
			// (exactly one title still missing, besides the merged tables' titles).
			if ( format == CSV && !DMStatCollector.newSetElementMap.isEmpty() 
					&& titles.size() == values.size() + 1 + server_stats.mergeTableCount){
				objMonCopy.addAll(TableStat.getNewElementValues());
			}

			values.put( name, objMonCopy );
			wasAdded = true;
		}

		if ( DEBUG ) Global.err.println( "OF2 titles.size(): " + titles.size() );
		if ( DEBUG ) Global.err.println( "OF2 values.size(): " + values.size() );

		// With merged tables, the batch completes mergeTableCount entries before titles.size(),
		// because those merged entries receive no values. The merged nfs.v2.op and cifs.smb1.op
		// values are sorted before the line is marked ready.
		if (server_stats.mergeTableCount > 0 && titles.size() - values.size() == server_stats.mergeTableCount) {
			//sort if needed

			if ( CifsNfsMergeTable.isSortedCIFS ) {
				values.put( "cifs.smb1.op", CifsNfsMergeTable.Sort( CifsNfsMergeTable.mergeOptsCIFS, values.get("cifs.smb1.op") ) );
			}

			if ( CifsNfsMergeTable.isSortedNFS ) {
				values.put( "nfs.v2.op", CifsNfsMergeTable.Sort( CifsNfsMergeTable.mergeOptsNFS, values.get("nfs.v2.op") ) );
			}

			mode = READY_TO_PRINT_MON;
			if ( DEBUG ) Global.err.println( "mode = READY_TO_PRINT_MON" );
		}

		if ( titles.size() == values.size() ) {
			if ( DEBUG ) Global.err.println( "added last: " + name );
			mode = READY_TO_PRINT_MON;
			if ( DEBUG ) Global.err.println( "mode = READY_TO_PRINT_MON" );
		}

		notifyAll();
		return wasAdded;
	}

	// objSums:  of a particular stat when the '-s' was specified
	public synchronized boolean addValueSummary( List objSum, String name ) {
		List objSumCopy = new ArrayList( objSum );

		boolean wasAdded = false;

		while ( !canAddSummaryValues() ) {
			try {
				if ( DEBUG ) Global.err.println( "can't add summary value mode=" + mode );
				wait();
			} catch ( InterruptedException e ) { }
		}

		if ( titles.size() > values.size() && null != name && titles.containsKey(name) ) {
			// if the title hasn't been formatted yet, tough luck
		
			// Add a unique suffix to the name to uniquify it
			if (values.containsKey(name)) {
				name = name + Integer.toString(++counter);
			}

			if (format == CSV && !DMStatCollector.newSetElementMap.isEmpty()
					&& titles.size() == values.size() + 1 + server_stats.mergeTableCount){
				objSumCopy.addAll(TableStat.getNewElementSummary());
			}

			values.put( name, objSumCopy );
			wasAdded = true;
		}

		if ( titles.size() == values.size() ) {
			mode = READY_TO_PRINT_SUM;
			if ( DEBUG ) Global.err.println( "mode = READY_TO_PRINT_SUM" );
		}

		if (server_stats.mergeTableCount > 0 && titles.size() - values.size() == server_stats.mergeTableCount) {
			mode = READY_TO_PRINT_SUM;
			if ( DEBUG ) Global.err.println( "mode = READY_TO_PRINT_SUM" );
		}

		notifyAll();
		return wasAdded;
	}

	/**
	 * Accepted only in ADDING_TITLES and only for a name listed in stats. Text needs one length
	 * per title. lengths is also read in CSV when dmInTitles is set. A duplicate name gets a
	 * counter suffix. notifyAll wakes formatTitles even when nothing was added.
	 */
	public synchronized boolean addTitle( List<String> objTitles, String name, List<Integer> lengths ) {
		boolean wasAdded = false;

		if ( canAddTitles() && null != name && stats.contains(name) ) {
			if ( DEBUG ) Global.err.println( "OF titles.size(): " + objTitles.size() );
			if ( DEBUG ) Global.err.println( "OF lengths.size(): " + lengths.size() );

			if ( lengths.size() != objTitles.size() && format != CSV ) {
				throw new IllegalArgumentException( "titles list length != lengths array length" );
			}

			List<Title> titleList = new ArrayList<Title>( objTitles.size() );
			int[] objLenArray = new int[ objTitles.size() ];

			if ( this.titles.containsKey(name) ) {
				name = name + Integer.toString(++counter);
			}

			this.titles.put( name, titleList );
			this.lengths.put( name, objLenArray );

			for ( int i = 0; i < objTitles.size(); i++ ) {
				Title t;
				if (dmInTitles) {
					// The prefix is the name up to its first '.', so "nfs.v2.op" gives "(nfs)
					// ...". A name without '.' throws StringIndexOutOfBoundsException.
					String pre = name.substring(0,name.indexOf("."));
					t = new Title(objTitles.get(i), lengths.get(i), pre);
				} else if (format == CSV) {
					String cur = objTitles.get(i);
					t = new Title(cur);
				} else {
					t = new Title(objTitles.get(i), lengths.get(i), null);
				}
				titleList.add( t );
				objLenArray[i] = t.maxLength;
			}

			wasAdded = true;
		}

		notifyAll();
		return wasAdded;
	}

	public synchronized boolean canGetSummaryLine() {
		return mode == READY_TO_PRINT_SUM;
	}

	public synchronized boolean canAddSummaryValues() {
		return mode == ADDING_VALUES_SUM;
	}

	public synchronized boolean canGetMonitorLine() {
		return mode == READY_TO_PRINT_MON;
	}

	public synchronized boolean canAddMonitorValues() {
		return mode == ADDING_VALUES_MON;
	}

	public synchronized boolean canAddTitles() {
		return mode == ADDING_TITLES;
	}
	
	/**
	 * Blocks, ignoring interrupts, until every name in stats has a title. Only a call made in
	 * ADDING_TITLES builds the monitor and summary headers and switches to ADDING_VALUES_MON.
	 */
	public synchronized void formatTitles() {		
		while( !titles.keySet().containsAll(stats) || titles.size() < stats.size() ) {	    // wait until all titles in, formats them correctly
			try {
				wait();
			} catch (InterruptedException e) { }

			if ( DEBUG ) Global.err.println( "OF titles.size(): " + titles.size() );
			if ( DEBUG ) Global.err.println( "OF stats.size(): " + stats.size() );
		}

		if (mode == ADDING_TITLES) {
			mode = ADDING_VALUES_MON;
			if ( DEBUG ) Global.err.println( "mode = ADDING_VALUES_MON - formatTitles()" );

			StringBuffer sbhdr = new StringBuffer();       // first 2 lines of monitor output
			StringBuffer sbhdrTot = new StringBuffer();    // same as sbhdr but for summary mode
			int cifsStat = 0; // index of the cifs stat in subTables
			// counter runs across all three header rows, so it matches the subTables index of
			// cifs.smb1.op only during row 0.
			int counter = -1; // index of the current stat, counted over all header rows
			boolean cifsFlag = false;
			List<String> subTables = new ArrayList<String>();
			for (int si = 0; si < stats.size(); si++) {
				String statName = stats.get(si);
				Stat   statObj = statsObjects.get(si);
				
				if (statObj instanceof TableStat) {
					if (((TableStat) statObj).opts.getType() == ObjectResolver.CIFSNFSMERGE) {
						// merged tables: keep only the nfs.v2.op and cifs.smb1.op entries
						if (statName.matches("nfs\\.v\\d\\.op")) {
							if (statName.equalsIgnoreCase("nfs.v2.op")) {
								subTables.add(statName);
							}
						} else {
							if (statName.equalsIgnoreCase("cifs.smb1.op")) {
								cifsFlag = true;
								subTables.add(statName);
								cifsStat = subTables.lastIndexOf(statName); 
							}
						}
					} else {
						subTables.add(statName);
					}
				} else {
					subTables.add(statName);
				}
			}

			if ( format == TEXT ) {
				// Three header rows. With a dataMover, row 0 holds its name and row 1 the
				// Timestamp/Summary label; without one, row 0 holds the label. Only rows 0 and 1
				// end in a newline.
				for ( int i = 0; i < 3; i++ ) {
					if ( i == 0 && !dmInTitles ) {
						sbhdr.append( padStrEnd(dataMover, firstColLength) );
						sbhdr.append( TEXT_COLSEP );
						sbhdrTot.append( padStrEnd(dataMover,firstColLength) );
						sbhdrTot.append( TEXT_COLSEP );
					} else if ((i == 1 && !dmInTitles) || (i == 0 && dmInTitles) ) {
						sbhdr.append( padStrEnd(TS_TEXT,firstColLength) );
						sbhdr.append( TEXT_COLSEP );
						sbhdrTot.append( padStrEnd(SUM_TEXT,firstColLength) );
						sbhdrTot.append( TEXT_COLSEP );
					} else {
						sbhdr.append( padStrEnd("",firstColLength) );
						sbhdr.append( TEXT_COLSEP );
						sbhdrTot.append( padStrEnd("",firstColLength) );
						sbhdrTot.append( TEXT_COLSEP );
					}

					for (Iterator<String> j = subTables.iterator(); j.hasNext();) {
						String stat = j.next();
						counter++;
						Iterator<Title>jd;
						for ( jd = titles.get(stat).iterator(); jd.hasNext(); ) {
							Title title = jd.next();
							if ( i == 0 && cifsStat == counter && cifsFlag) { 
								// replace drops every '1' in this padded title row, not just the
								// first.
								sbhdr.append( title.titles[i].replace("1", "") ); // drop the "1" from the first CIFS title row
								sbhdrTot.append( title.titles[i].replace("1", ""));
							} else {
								sbhdr.append( title.titles[i] );
								sbhdrTot.append( title.titles[i] );
							}
							if ( jd.hasNext() ) {
								sbhdr.append( TEXT_COLSEP );
								sbhdrTot.append( TEXT_COLSEP );
							}
						}

						if ( j.hasNext() ) {
							sbhdr.append( TEXT_COLSEP );
							sbhdrTot.append( TEXT_COLSEP );
						} else {
							if (i < 2) {
								sbhdr.append(NEWLINE);
								sbhdrTot.append(NEWLINE);
							}
						}
					}
				}
			} else if ( format == CSV ) {
				quoteCSV( sbhdr, TS_TEXT );
				quoteCSV( sbhdrTot, SUM_TEXT );

				StringBuffer sb2 = new StringBuffer();
				StringBuffer sb2Tot = new StringBuffer();

				// The CSV header walks every name in stats, not the filtered subTables, and titles
				// must hold an entry for each of them.
				for ( Iterator<String> i = stats.iterator(); i.hasNext(); ) {
					String stat = i.next();
					List<Title> titlez = titles.get(stat);

					if (titlez.isEmpty()) {
						//if user specified a col without data (specify cifs, when on nfs), delete the extra sep
						int len1 = sb2.length();
						int len2 = sb2Tot.length();
						if (len1 > 0) sb2.delete(len1 - 1, len1);
						if (len2 > 0) sb2Tot.delete(len2 - 1, len2);
					}

					for ( Iterator j = titlez.iterator(); j.hasNext(); ) {
						Title t = (Title)j.next();
						quoteCSV( sb2, t.getTitle() );
						quoteCSV( sb2Tot, t.getTitle() );

						if ( j.hasNext() ) {
							sb2.append( CSV_COLSEP );
							sb2Tot.append( CSV_COLSEP );
						}
					}

					if ( i.hasNext() ) {
						sb2.append( CSV_COLSEP );
						sb2Tot.append( CSV_COLSEP );
					}
				}

				if ( sb2.length() > 0 && sb2Tot.length() > 0 ) {
					sbhdr.append(CSV_COLSEP);
					sbhdr.append(sb2);
					sbhdrTot.append(CSV_COLSEP);
					sbhdrTot.append(sb2Tot);
				}

			}

			// The new header goes in front of whatever the static buffers already hold, so headers
			// from several formatters accumulate, with the latest first.
			sbhdr.append( monitorTitles );
			monitorTitles.setLength( 0 );
			monitorTitles.append( sbhdr );  // save monitor titles

			sbhdrTot.append( summaryTitles );
			summaryTitles.setLength( 0 );
			summaryTitles.append( sbhdrTot );  // save summary titles

			reprintTitles = true;
		}

		notifyAll();
	}

	/**
	 * Makes a String CSV compatible by escaping out quotes and then quoting the
	 * String.
	 * @param unescapedIn String to possibly escape quotes as well as quote
	 * @return Escaped, quoted CSV field
	 */
	private static String quoteCSV( String unescapedIn ) {
		// The regex matches each double quote and doubles it, so a"b becomes "a""b". A null input
		// throws.
		return '"' + unescapedIn.replaceAll( "\\\"", "\"\"" ) + '"';
	}

	/**
	 * Writes a quoted CSV field to the supplied buffer and escapes quotes in
	 * the process (if any).
	 * @param sbCSVFragment Buffer to append the CSV compatible field
	 * @param unescapedIn Field to escape quotes and quote
	 */
	public static void quoteCSV( StringBuffer sbCSVFragment, String unescapedIn ) {
		sbCSVFragment.append( '"' );
		sbCSVFragment.append( unescapedIn.replaceAll( "\\\"", "\"\"" ) );
		sbCSVFragment.append( '"' );
	}

	/**
	 * Writes a quoted CSV field to the supplied buffer.  In the process, no 
	 * quotes are escaped!
	 * @param sbCSVFragment Buffer to append the CSV compatible field
	 * @param unescapedIn Field to quote
	 */
	private static void quoteCSVNoEscape( StringBuffer sbCSVFragment, String unescapedIn ) {
		sbCSVFragment.append( '"' );
		sbCSVFragment.append(  unescapedIn );
		sbCSVFragment.append( '"' );
	}

	/**
	 * Pads a string on the right to make it <code>targetLen</code> length.
	 * Note that if the string's length is >= <code>targetLen</code>, no
	 * padding occurs and the original string is returned.
	 * @param origStr String to left justify (pad on the right)
	 * @param targetLen Desired length of the new string
	 * @return Padded String
	 */

	public static String padStrEnd( String origStr, int targetLen ) {
		int screenWidthofOrgStr = 0;
		if (containsWideChars(origStr)) {
			screenWidthofOrgStr = screenWidthOfString(origStr);
		} else {
			screenWidthofOrgStr = origStr.length();
		}

		// A width of -11 from the native call reports the makeErrorMemoryAllocFail message and
		// ends the process with its exit code.
		if (screenWidthofOrgStr == -11) {			
			StatsException se;
			se = new StatsException(MessageFactory.makeErrorMemoryAllocFail(), false, false);
			Global.err.println(getCCMDMessage(se, null));
			Shutdown.doShutdown(se.getExitCode());
		}

		if ( screenWidthofOrgStr < targetLen ) {
			StringBuffer sb = new StringBuffer ( targetLen );
			sb.append( origStr );
			char [] padding = new char[targetLen - screenWidthofOrgStr];
			for ( int i = 0; i < padding.length; i++ )
				padding[i] = SPACE;
			sb.append( padding );

			return sb.toString();
		} else
			return origStr;
	}

	/**
	 * Pads a string on the left to make it <code>targetLen</code> length.
	 * Note that if the string's length is >= <code>targetLen</code>, no
	 * padding occurs and the original string is returned.
	 * @param origStr String to right justify (pad on the left)
	 * @param targetLen Desired length of the new string
	 * @return Padded String
	 */
	private static String padStr( String origStr, int targetLen ) {
		int screenWidthofOrgStr = 0;
		
		if (containsWideChars(origStr)) {
			screenWidthofOrgStr = screenWidthOfString(origStr);
		} else {
			screenWidthofOrgStr = origStr.length();
		}
		
		if (screenWidthofOrgStr == -11) {			
			StatsException se;
			se = new StatsException(MessageFactory.makeErrorMemoryAllocFail(), false, false);
			Global.err.println(getCCMDMessage(se, null));
			Shutdown.doShutdown(se.getExitCode());
		}

		if ( screenWidthofOrgStr < targetLen ) {
			StringBuffer sb = new StringBuffer ( targetLen );
			char [] padding = new char[targetLen - screenWidthofOrgStr];
			for ( int i = 0; i < padding.length; i++ )
				padding[i] = SPACE;
			sb.append( padding );
			sb.append( origStr );

			return sb.toString();
		} else
			return origStr;
	}

	/**
	 * Centers the string, with the odd blank going right. For "ab" in 7 columns, the 5 blanks
	 * split as 2 left and 3 right.
	 */
	private static String padStrStartEnd( String origStr, int targetLen ) {
		int screenWidthofOrgStr = 0;

		if (containsWideChars(origStr)) {
			screenWidthofOrgStr = screenWidthOfString(origStr);
		} else {
			screenWidthofOrgStr = origStr.length();
		}

		if (screenWidthofOrgStr == -11) {			
			StatsException se;
			se = new StatsException(MessageFactory.makeErrorMemoryAllocFail(), false, false);
			Global.err.println(getCCMDMessage(se, null));
			Shutdown.doShutdown(se.getExitCode());
		}


		if ( screenWidthofOrgStr < targetLen ) {
			int numBlankSpaces = targetLen - screenWidthofOrgStr;

			int rem = numBlankSpaces % 2;
			int extraStart = 0;
			int extraEnd = 0;

			if ( rem > 0 ) {
				extraStart = (numBlankSpaces / 2);
				extraEnd   = (numBlankSpaces / 2) + rem;
			} else {
				extraStart = (numBlankSpaces / 2);
				extraEnd   = (numBlankSpaces / 2);
			}

			StringBuffer sb = new StringBuffer ( targetLen );

			if ( extraStart > 0 ) {
				char [] padding = new char[extraStart];
				for ( int i = 0; i < padding.length; i++ )
					padding[i] = SPACE;
				sb.append( padding );
			}

			sb.append( origStr );

			if ( extraEnd > 0 ) {
				char [] padding = new char[extraEnd];
				for ( int i = 0; i < padding.length; i++ )
					padding[i] = SPACE;
				sb.append( padding );
			}

			return sb.toString();
		} else
			return origStr;
	}


	/**
	 * Appends a padded String to a provided StringBuffer.  If the length of
	 * <code>origStr</code> is larger, no padding occurs.
	 * @param sb StringBuffer to append the padded String
	 * @param origStr String to pad on the left
	 * @param targetLen Desired length of the padded String
	 */
	private static void padStr( StringBuffer sb, String origStr, int targetLen ) {
		int screenWidthofOrgStr = 0;
		if (containsWideChars(origStr)) {
			screenWidthofOrgStr = screenWidthOfString(origStr);
		} else {
			screenWidthofOrgStr = origStr.length();
		}

		if (screenWidthofOrgStr == -11) {			
			StatsException se;
			se = new StatsException(MessageFactory.makeErrorMemoryAllocFail(), false, false);
			Global.err.println(getCCMDMessage(se, null));
			Shutdown.doShutdown(se.getExitCode());
		}

		if ( screenWidthofOrgStr < targetLen ) {
			char [] padding = new char[targetLen - screenWidthofOrgStr];
			for ( int i = 0; i < padding.length; i++ )
				padding[i] = SPACE;
			sb.append( padding );
			sb.append( origStr );
		} else {
			sb.append( origStr );
		}
	}
	
	/**
	 * Any char above 127 routes width measurement to the native call. Pure ASCII width is the char
	 * count, and an empty string returns false.
	 */
	public static boolean containsWideChars(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) > 127) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds "severity (globalId): [dm: ]brief". dm is added only when the exception needs a mover
	 * and dm is non-null.
	 */
	public static String getCCMDMessage(StatsException se, String dm){
		MessageInstanceInterface msg = se.getCCMDMsg();
		String msgSeverity = IdToNameMap.getNameForSeverityId(Locale.getDefault(), msg.getSeverityId());
		StringBuffer msgFinal = new StringBuffer(msgSeverity);
		msgFinal.append( " (" + msg.getGlobalId() + "): ");
		if (se.needsMover() && null != dm) {
			// this adds "dm_x: " to the front of the line
			msgFinal.append(dm);
			msgFinal.append(": ");
		}
		if (DEBUG) {
			Global.err.println ("=========================");
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append(msgFinal);
			for (Iterator iter = msg.getAllParameters().iterator(); iter.hasNext();){
				MessageParameterInterface m = (MessageParameterInterface) iter.next();
				msgBuf.append(m.getName()).append("=").append(m.getValue());
				if (iter.hasNext()) msgBuf.append(", ");
			}
			Global.err.println(msgBuf);
		}
		MessageFormatterInterface mf = MessageFormatterFactory.getFormatter();
		if (DEBUG) {
			Global.err.println ("brief: " + mf.getBriefMessage(msg));
			Global.err.println ("long: " + mf.getLongMessage(msg));
			Global.err.println ("rec act: " + mf.getRecommendedActions(msg));
			Global.err.println ("=========================");
		}
		msgFinal.append( mf.getBriefMessage(msg));
		return msgFinal.toString();
	}

	/**
	 * Holds either one CSV title or three header rows centered to maxLength, which becomes the
	 * column width.
	 */
	private static class Title {
		String[] titles;
		int maxLength;

		public Title( String firstCol ) {
			titles = new String[1];
			titles[0] = firstCol;
			maxLength = firstCol.length();
		}

		public Title( String head, int col2Start, String dm ) {
			titles = new String[3];

			for ( int i = 0; i < titles.length; i++)
				titles[i] = new String(); // "" instead of null

			if ( null != dm ) {
				head = "(" + dm + ") " + head;
			}

			titles[0] = head;
			maxLength = titles[0].length();

			// A head longer than col2Start is split on spaces into at most three rows. For "Read
			// Ops/s" with width 4, the rows are "Read", "Ops/s", "" and the width is 5.
			if ( col2Start < maxLength ) {
				String s = titles[0].replaceAll( "\\s{2,}", " " ).trim();
				String[] parts = s.split( " " );

				if ( parts.length == 3 ) {
					titles = parts;
				} else if ( parts.length == 2 ) {
					titles[0] = parts[0];
					titles[1] = parts[1];
					titles[2] = new String();
				} else if ( parts.length == 1 ) {
					titles[0] = parts[0];
					titles[1] = new String();
					titles[2] = new String();
				} else {        // more than 3 found, create 3rd by appending rest back together
					titles[0] = parts[0];
					titles[1] = parts[1];
					// The third row is the rest of the text from the third word on.
					titles[2] = s.substring( parts[0].length() + parts[1].length() + 2 );

					// move leading words up a row while the upper row is shorter
					boolean changed = true;
					// An index exception stops the balancing and keeps the rows as they stand.
					try {
						while ( changed ) {
							changed = false;
							int dif01 = titles[0].length() - titles[1].length();

							int idx01 = titles[1].indexOf( ' ' );

							if ( dif01 < 0 && idx01 != -1 && (idx01 + 1 <= Math.abs(dif01)) ) {
								titles[0] = titles[0] + ' ' + titles[1].substring( 0, idx01 );
								titles[1] = titles[1].substring( idx01 + 1 ); // skip space if removing
								changed = true;
							}

							int dif12 = titles[1].length() - titles[2].length();
							int idx12 = titles[2].indexOf( ' ' );

							if ( dif12 < 0 && idx12 != -1 && (idx12 + 1 <= Math.abs(dif12)) ) {
								titles[1] = titles[1] + ' ' + titles[2].substring( 0, idx12 );
								titles[2] = titles[2].substring( idx12 + 1 ); // skip space if removing
								changed = true;
							}
						}
					} catch ( IndexOutOfBoundsException exc ) {
						//add nothing
					}
				}

				maxLength = maxLength(titles);
				// The column is never narrower than col2Start.
				maxLength = maxLength >= col2Start ? maxLength : col2Start;
			} else {
				maxLength = maxLength >= col2Start ? maxLength : col2Start;
			}

			titles[0] = OutputFormatter.padStrStartEnd( titles[0], maxLength );
			titles[1] = OutputFormatter.padStrStartEnd( titles[1], maxLength );
			titles[2] = OutputFormatter.padStrStartEnd( titles[2], maxLength );
		}

		private int maxLength( String[] a ) {
			return Math.max( Math.max( a[0].length(), a[1].length() ), a[2].length() );
		}

		/**
		 * Joins the non-blank trimmed rows with single spaces, so the rows above give "In KiB per
		 * second total".
		 */
		public String getTitle() {
			StringBuffer sb = new StringBuffer();
			
			for ( int i = 0; i < titles.length; i++ ) {
				String curTitle = titles[i].trim();
				if (curTitle.length() > 0) {
					if ( i > 0 ) sb.append (" ");
					sb.append( curTitle );
				}
			}

			return sb.toString();
		}
	}
}
