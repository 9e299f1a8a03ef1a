import java.util.List;

/**
 * An IF for collecting some data, saving it in a data structure,
 * then being able to tell callers about the data
 */
public interface Stat {

	/**
	 * Column widths. SingleStat returns exactly one, matching its single title.
	 */
	public List<Integer> getLengths();

	/**
	 * Summary of the stat: each element is an array holding
	 * the min, average and max value lists
	 */
	public List<List<Double>[]> getSummary();

	public List<String> getTitles();

	/**
	 * List of current values, where a stat's value may be a list
	 */
	public List<List> getValues();

	/** marks the stat as invalid until its next valid update */
	public void invalidate();

	/**
	 * SingleStat's copy carries no samples.
	 */
	public Object clone(); 
	
	/**
	 * SingleStat resets this on every update, so it reflects only the latest sample.
	 */
	public boolean hasChanged();
	
	public static interface AggregateStat extends Stat {
		
		public boolean addStat(Stat stat);
		
		public String getTitle();
		
		public TableStat.Options getOpts();
		
		public void update(List<String> keys, long timeStamp, boolean isStatUpdated) 
		throws StatsException;
		
		public void update(List<String> keys, long timeStamp, boolean isStatUpdated, String membersList) 
		throws StatsException;
	}
	
	/**
	 * A stat with a single value and min/avg/max summary.
	 */
	public static interface BasicStat extends Stat {

		public int getLength();

		public String getTitle();

		public double getMin();

		public double getAvg();

		public double getMax();

		public double getValue();

		/**
		 * @throws NullPointerException if value is null
		 */
		public void update(String value, long timeStamp, boolean isStatUpdated)
				throws StatsException;
	}
}
