/*
 * Tracks one statistic across successive samples and turns raw readings into the value shown for
 * the chosen data mode: the raw reading, the total since the first sample, the difference between
 * samples, or a per-second rate. The constructor reads flags from the type string, then picks the
 * column width, display title and wrap modulus. update(String, ...) drops "-" samples and counter
 * samples whose timestamp did not advance, and passes numbers to update(double, ...). That method
 * keeps the previous and current readings, computes the shown value with calculateDiff or
 * calculateEtraceCounter, scales it by factor and keeps the min, max, total and count that
 * getSummary reports. Text that does not parse is kept instead, and getValues reports it in place
 * of the number.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleStat implements Stat.BasicStat {
	protected int dataMode; // data mode of the stat; 0 is replaced by 1

	/**
	 * Multiplies a difference before it is divided by the elapsed time, which gives a per-second
	 * rate when timestamps are in milliseconds.
	 */
	protected final static BigDecimal THOUSAND = new BigDecimal("1000");

	protected final static BigDecimal BD_2_POW_16 = new BigDecimal(Math.pow(2, 16));

	/**
	 * When a counter has no wrap modulus, a reading at or above this value on either side of a
	 * wrap selects the 64-bit modulus instead of the 32-bit one.
	 */
	protected final static double D_2_POW_32 = Math.pow(2, 32);

	/**
	 * Built from a string because 2^64 does not fit in a long; the string form keeps the value
	 * exact.
	 */
	protected final static BigDecimal BD_2_POW_64 = new BigDecimal("18446744073709551616");

	protected final static BigDecimal BD_2_POW_32 = new BigDecimal("4294967296");

	protected String statName; // stat name

	protected String type;

	/**
	 * The constructor sets exactly one of isCounter and isFact, depending on whether the type
	 * contains 'c'.
	 */
	protected boolean isCounter = false;

	protected boolean isFact = false;

	protected boolean isResetting = false;

	protected boolean isError = false;

	protected String title; // displayed stat title

	protected String givenTitle; // title as given, before the data mode changes it

	protected int length; // max length for column's values

	protected BigDecimal wrapAdjuster; // only used if wrap is necessary

	/**
	 * NaN means no sample yet; raw-mode and resetting stats test for it when they update min and
	 * max.
	 */
	protected double min = Double.NaN;

	protected double max = Double.NaN;

	/**
	 * Sum of the shown values, which getAvg divides by counter.
	 */
	protected double runningTotal = 0;

	protected double prevValue = 0;

	protected double currentValue;

	/**
	 * First reading in accumulated mode, subtracted from every later total.
	 */
	protected double initValue;

	/**
	 * The shown value; it is NaN while there is no difference to show, for example just after a
	 * reseed or invalidate.
	 */
	protected double curCalcValue;

	protected double factor; // factor of 100 means convert, divide by 100

	// to get "report value" from "real value"

	protected long counter = 0;

	protected boolean isValid; // cleared by invalidate()

	/**
	 * Time of the previous update, used as the start of the interval for rates.
	 */
	protected long lastTimestamp;

	protected boolean hasChanged = false;

	protected String nonNumericValue = null; // hold last value for a

	// non-numeric metastat

	protected Short wrapCounter = new Short((short) 0);

	/**
	 * True until the first sample, which only seeds the baseline unless the stat is a resetting
	 * one.
	 */
	protected boolean isFirstTime = true;

	/*
	 * statName -- the stat name; type -- the type of the stat (contains 'c' for
	 * counters, 't' for resetting and 'e' for error stats); length -- the column
	 * width for display of stat in table format
	 */
	public SingleStat(String statName, String type, String title, int length, double factor, int dataModeParam)
			throws StatsException {
		isValid = true;
		this.statName = statName;
		this.type = type;
		// Example: "ct" marks a resetting counter, "e" marks an error fact, and any type without
		// 'c' is a fact.
		if (type.indexOf('c') > -1) {
			isCounter = true;
		} else
			isFact = true;

		if (type.indexOf('t') > -1) {
			isResetting = true;
		}

		if (type.indexOf('e') > -1) {
			isError = true;
		}

		this.title = title;
		this.givenTitle = title;

		if (isCounter) {
			// An error counter in the default mode is shown as differences, five wide for 16-bit
			// types and ten wide otherwise.
			if (isError && dataModeParam == OutputFormatter.DEFAULT) {
				// Shown as in mode 2.
				dataMode = OutputFormatter.DIFF;
				this.length = type.contains("16") ? 5 : 10;
				this.title = title + " diff";
			}

			else if (dataModeParam == OutputFormatter.RAW) {
				if (factor > 1) {
					if (factor % 100 == 0)
						this.title = title.substring(0, title.trim().lastIndexOf(' ') + 1)
								+ title.substring(title.trim().lastIndexOf(' ') + 2, title.length());
					else
						this.title = title.substring(0, title.trim().lastIndexOf(' ') + 1)
								+ title.substring(title.trim().lastIndexOf(' ') + 3, title.length());
				}
				if (this.title.endsWith(" B"))
					this.title += "ytes";
				else if (this.title.endsWith(" b"))
					this.title += "its";
				// "c32or64" contains both "32" and "64", so the later check wins and the width is
				// 20.
				if (type.contains("16"))
					this.length = 5;
				if (type.contains("32"))
					this.length = 10;
				if (type.contains("64"))
					this.length = 20;
			} else if (dataModeParam == OutputFormatter.ACCU) {
				if (type.contains("16"))
					this.length = 5;
				if (type.contains("32"))
					this.length = 10;
				if (type.contains("64"))
					this.length = 20;
			} else if (dataModeParam == OutputFormatter.DIFF) {
				if (type.contains("16")) {
					this.length = 5;
				} else {
					this.length = 10;
				}
				this.title = title + " diff";
			} else {
				// Every other mode, including the default, shows a per-second rate at the given
				// width.
				this.title = title + "/s";
				this.length = length;
			}
		} else {
			if (dataModeParam == OutputFormatter.RAW) {
				if (factor > 1) {
					if (factor % 100 == 0)
						this.title = title.substring(0, title.trim().lastIndexOf(' ') + 1)
								+ title.substring(title.trim().lastIndexOf(' ') + 2, title.length());
					else
						this.title = title.substring(0, title.trim().lastIndexOf(' ') + 1)
								+ title.substring(title.trim().lastIndexOf(' ') + 3, title.length());
				}
				if (this.title.endsWith(" B"))
					this.title += "ytes";
				else if (this.title.endsWith(" b"))
					this.title += "its";
			}
			this.length = length;
		}
		this.factor = factor;

		// Determine the correct wrap value if we don't have a fact stat so that
		// we can do wrap around adjustment later
		if (type.equals("c16")) {
			wrapAdjuster = BD_2_POW_16;
		} else if (type.equals("c32")) {
			wrapAdjuster = BD_2_POW_32;
		} else if (type.equals("c64")) {
			wrapAdjuster = BD_2_POW_64;
		} else if (type.equals("c32or64")) {
			wrapAdjuster = null;
		} else if (isFact || isResetting) {
			wrapAdjuster = null;
		} else if (!(isCounter || isError))
			throw new StatsException(MessageFactory.makeErrorUnknownStatType(type), StatsException.INTERNAL,
					StatsException.WITH_MOVER_NAME);
		// Mode 0 and mode 1 behave the same; an error counter keeps the diff mode chosen above.
		if (this.dataMode == OutputFormatter.DEFAULT)
			this.dataMode = (dataModeParam == OutputFormatter.DEFAULT) ? OutputFormatter.RATE : dataModeParam;
	}

	/**
	 * The copy is made from the title as given, so the data mode changes it once. The copy has no
	 * samples, and it is null if the constructor throws.
	 */
	public Object clone() {
		SingleStat newStat = null;
		try {
			newStat = new SingleStat(statName, type, givenTitle, length, factor, dataMode);
		} catch (StatsException e) {

		}
		return newStat;
	}

	public void invalidate() {
		this.isValid = false;
		curCalcValue = Double.NaN;
		nonNumericValue = null;
	}

	public boolean isValid() {
		return isValid;
	}

	public void update(String value, long timestamp, boolean isStatUpdated) {
		// A counter that does not reset needs a later timestamp, because a zero or negative
		// interval would give no usable rate.
		if (value.equals("-") || (isCounter && !isResetting && (timestamp - lastTimestamp) <= 0)) {
			invalidate();
		} else {
			try {
				update(Double.parseDouble(value), timestamp, isStatUpdated);
			} catch (NumberFormatException nfe) {
				// For text, hasChanged becomes true only for a fact whose text differs from the
				// previous text, or on every text sample of a resetting fact; a fact's first text
				// is not a change.
				hasChanged = false;

				// come here if value is not a number (may be quoted)

				String cleanValue = DMStatCollector.removeAndEscapeQuotes(value);
				if (isFact && (nonNumericValue != null) && (!nonNumericValue.equals(cleanValue))) {
					hasChanged = true;
				} else if (isResetting && isFact) {
					hasChanged = true;
				}
				nonNumericValue = cleanValue;
				lastTimestamp = timestamp;
			}
		}
	}

	protected void update(double value, long timestamp, boolean isStatUpdated) {
		hasChanged = false;
		// After invalidate, a counter that does not reset reseeds: this reading becomes the
		// baseline, the shown value stays NaN and the summary is left alone.
		if (!isValid && isCounter && !isResetting && dataMode != OutputFormatter.RAW) {
			prevValue = 0;
			currentValue = value;
			curCalcValue = Double.NaN;
			isValid = true;
		} else if (isStatUpdated) {
			// A flagged update restarts the summary in raw mode with this value as the only
			// sample, and in other modes it just sets a new baseline.
			if (dataMode == OutputFormatter.RAW) {
				curCalcValue = value;
				min = curCalcValue;
				max = curCalcValue;
				runningTotal = curCalcValue;
				// The total starts again from this one value.
				counter = 1;
			} else {
				currentValue = value;
				curCalcValue = Double.NaN;
			}
			if (dataMode == OutputFormatter.ACCU) {
				initValue = value;
			}
			isFirstTime = false;
		} else if (isFirstTime && !isResetting) {
			if (dataMode == OutputFormatter.RAW) {
				curCalcValue = value;
				min = curCalcValue;
				max = curCalcValue;
				runningTotal = curCalcValue;
				++counter;
			} else {
				currentValue = value;
				curCalcValue = Double.NaN;
			}
			if (dataMode == OutputFormatter.ACCU) {
				initValue = value;
			}
			isFirstTime = false;
		} else {
			++counter;
			if (!isValid && isFact && !isResetting) {
				isValid = true;
			}
			// From here on the previous reading is kept, so the diff and rate calculations always
			// compare the last two samples.
			prevValue = currentValue;
			currentValue = value;

			if (isCounter && !isResetting && dataMode != OutputFormatter.RAW) {
				curCalcValue = calculateDiff(timestamp);
			} else if (isCounter && isResetting && dataMode != OutputFormatter.RAW) {
				curCalcValue = calculateEtraceCounter(timestamp);
			} else {
				curCalcValue = currentValue;
			}
			// A resetting counter reports a change on every sample; other stats report one when
			// the reading differs and is not NaN.
			if (((isCounter && isResetting) || (Double.compare(currentValue, prevValue) != 0))
					&& !Double.isNaN(currentValue)) {
				hasChanged = true;
			}
			// Example: with factor 100, a difference of 2500 is shown as 25; raw mode is never
			// scaled here.
			if (factor > 0 && dataMode != OutputFormatter.RAW) {
				curCalcValue /= factor;
			}
			// update summary values
			runningTotal += curCalcValue;
			if (dataMode == OutputFormatter.RAW || isResetting) {
				if (Double.isNaN(min) || curCalcValue < min) {
					min = curCalcValue;
				}
				if (Double.isNaN(max) || curCalcValue > max) {
					max = curCalcValue;
				}
			} else {
				// Other modes take the first counted value as both min and max, because they start
				// at NaN.
				if (counter == 1 || curCalcValue < min) {
					min = curCalcValue;
				}
				if (counter == 1 || curCalcValue > max) {
					max = curCalcValue;
				}
			}
		}
		// The timestamp is kept on every path, so the next rate measures from this sample.
		lastTimestamp = timestamp;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public double getAvg() {
		// Example: raw samples 4 then 6 give a total of 10 over a count of 2, so the average is 5;
		// with a single sample the total itself is returned, and NaN before any sample.
		if (dataMode == OutputFormatter.RAW) {
			if (counter > 1) {
				return runningTotal / counter;
			}
			if (Double.isNaN(min)) {
				return Double.NaN;
			}
			return runningTotal;
		}

		if (counter > 0) {
			return runningTotal / counter;
		} else {
			return Double.NaN;
		}
	}

	public String getName() {
		return statName;
	}

	public int getLength() {
		return length;
	}

	public long getCount() {
		return counter;
	}

	protected double calculateDiff(long timestamp) {

		// per-second rate of the wrap-adjusted difference

		if (dataMode == OutputFormatter.RATE) {
			BigDecimal diff = new BigDecimal(currentValue).subtract(new BigDecimal(prevValue));
			// A reading below the previous one is taken as a wrap. Example for c16: previous 65530
			// and current 4 give 4 - 65530 + 65536 = 10.
			if (currentValue < prevValue) {
				if (null == wrapAdjuster) {
					if (currentValue >= D_2_POW_32 || prevValue >= D_2_POW_32) {
						diff = diff.add(BD_2_POW_64);
					} else {
						diff = diff.add(BD_2_POW_32);
					}
				} else {
					diff = diff.add(wrapAdjuster);
				}
			}

			diff = diff.multiply(THOUSAND);
			// Example: a difference of 10 over 2000 ms gives 10 * 1000 / 2000 = 5, rounded half up
			// to Global.BIGDECIMAL_SCALE places.
			diff = diff.divide(new BigDecimal(timestamp - lastTimestamp), Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);
			return diff.doubleValue();
		} else if (dataMode == OutputFormatter.ACCU) {
			// value accumulated since the initial sample, counting every wrap
			BigDecimal diff = new BigDecimal(currentValue);
			BigDecimal curInitValue = new BigDecimal(initValue);

			if (currentValue < prevValue) {
				// Reaching the largest count a short can hold is reported as an internal error and
				// shuts the program down.
				if (wrapCounter.shortValue() == Short.MAX_VALUE) {
					StatsException statsException = new StatsException(
							MessageFactory.makeErrorInternalError("wrapCounter reach to maximum limit"), true, false);
					Global.err.println(OutputFormatter.getCCMDMessage(statsException, null));
					Shutdown.doShutdown(statsException.getExitCode());
				} else
					wrapCounter++;
			}
			// Every wrap counted so far is added, on this sample and the later ones.
			if (wrapCounter.shortValue() > 0) {
				if (null == wrapAdjuster) {
					if (currentValue >= D_2_POW_32 || prevValue >= D_2_POW_32) {
						diff = diff.add(BD_2_POW_64.multiply(new BigDecimal(wrapCounter.shortValue())));
					} else {
						diff = diff.add(BD_2_POW_32.multiply(new BigDecimal(wrapCounter.shortValue())));
					}
				} else {
					diff = diff.add(wrapAdjuster.multiply(new BigDecimal(wrapCounter.shortValue())));
				}
			}
			// Example for c16: init 100, previous 65000 and current 50 raise the wrap count to 1,
			// so 50 + 65536 - 100 = 65486.
			return diff.subtract(curInitValue).doubleValue();
		} else {

			// Difference mode uses the same wrap adjustment as the rate, but does not divide by
			// the elapsed time.
			BigDecimal diff = new BigDecimal(currentValue).subtract(new BigDecimal(prevValue));

			if (currentValue < prevValue) {
				if (null == wrapAdjuster) {
					if (currentValue >= D_2_POW_32 || prevValue >= D_2_POW_32) {
						diff = diff.add(BD_2_POW_64);
					} else {
						diff = diff.add(BD_2_POW_32);
					}
				} else {
					diff = diff.add(wrapAdjuster);
				}
			}
			return diff.doubleValue();
		}
	}

	private double calculateEtraceCounter(long timestamp) {
		// A resetting counter's reading is already the amount since its reset, so the rate divides
		// the reading itself by the time since Global.lastTimeStamp.
		if (dataMode == OutputFormatter.RATE) {
			BigDecimal diff = new BigDecimal(currentValue);
			// A zero interval makes the division throw ArithmeticException, which is reported
			// before the process exits.
			try {
				diff = diff.multiply(THOUSAND);
				diff = diff.divide(new BigDecimal(timestamp - Global.lastTimeStamp), Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);
			} catch (ArithmeticException ex) {
				StatsException statsException = new StatsException(MessageFactory.makeErrorInternalError(ex.getMessage()),
						true, false);
				Global.err.println(OutputFormatter.getCCMDMessage(statsException, null));
				System.exit(statsException.getExitCode());
			}
			return diff.doubleValue();
		} else {
			return (new BigDecimal(currentValue)).doubleValue();
		}
	}

	@Override
	public double getValue() {
		return curCalcValue;
	}

	public String getnonNumericValue() {
		return nonNumericValue;
	}

	@Override
	public List<List> getValues() {
		List values = null;
		if (nonNumericValue != null) {
			values = java.util.Arrays.asList(getnonNumericValue());
		} else {
			values = java.util.Arrays.asList(new Double(getValue()));
		}

		return Collections.singletonList(values);
	}

	@Override
	public List getSummary() {
		return Collections
				.singletonList(new List[] { Collections.singletonList(new Double(getMin())),
						Collections.singletonList(new Double(getAvg())),
						Collections.singletonList(new Double(getMax())) });
	}

	@Override
	public List<Integer> getLengths() {
		List<Integer> ls = new ArrayList<Integer>();
		ls.add(new Integer(length));
		return ls;
	}

	@Override
	public List<String> getTitles() {
		return Collections.singletonList(title);
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean hasChanged() {
		return hasChanged;
	}
}
