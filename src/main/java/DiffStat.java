import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.math.BigDecimal;

/**
 * This class represents calculations for a statistic which is calculated using differences between current and previous values.
 */
public class DiffStat extends SingleStat {
  /**
   * Creates a DiffStat
   *
   * @param statName  The name of the statistic (e.g. "cifs.global.basic.reads")
   * @param type      The type of the statistic (e.g. bytes, double)
   * @param title     The abbreviation for the statistic (e.g. Rd KB/s)
   * @param length    The column width when this stat is being printed
   * @param freqDesc  Not used; 0.0 is passed to the super constructor instead.
   * @param dataMode  The data mode of the statistic
   */
  public DiffStat(String statName, String type, String title, int length, double freqDesc, int dataMode) throws StatsException {
    super(statName, type, title, length, 0.0, dataMode);
  }

  /**
   * Forces a 2^32 wrap size even after readings above 2^32.
   */
  public void make32BitWrap() {
    wrapAdjuster = SingleStat.BD_2_POW_32;
  }

  /**
   * dataMode 4 returns the total since initValue; once a rollover has been seen it adds
   * wrapCounter times the wrap size. Other modes return current minus previous. BigDecimal keeps
   * the small terms when 2^64 is added, before the final rounding to double.
   */
  protected double calculateDiff(double currentValue, double prevValue, long currentTimestamp) {
    if (dataMode == OutputFormatter.ACCU) {
      BigDecimal current = new BigDecimal(currentValue);
      BigDecimal init = new BigDecimal(this.initValue); // the value taken in the very first data row, of a counter is reset to this value.

      // mark stat has changed, if this value is not zero
      if (Double.compare(current.doubleValue(), 0) != 0) {
        if (!Double.isNaN(current.doubleValue())) {
          hasChanged = true;
        }
      }

      // there is a rollover.
      if (currentValue < prevValue) {
        // if wrapCounter reach maximum of short type raise an error
        if (wrapCounter.shortValue() == Short.MAX_VALUE) {
          // After 32767 counted rollovers the process is shut down with the exception's exit code
          // instead of counting on.
          StatsException se = new StatsException(MessageFactory.makeErrorInternalError("wrapCounter reach to maximum limit"), true, false);
          Global.err.println(OutputFormatter.getCCMDMessage(se, null));
          Shutdown.doShutdown(se.getExitCode());
        } else {
          wrapCounter++;
        }
      }
      // Every rollover counted so far is added, on this sample and the later ones.
      if (wrapCounter.shortValue() > 0) {
        // if the wrapAdjustor has been set, add to current
        if (null == wrapAdjuster) {
          // if the previous or currentValue is greater than 2^32, then make adder 64 bits.
          if ((currentValue >= D_2_POW_32) || (prevValue >= D_2_POW_32)) {
            current = current.add(BD_2_POW_64.multiply(new BigDecimal(wrapCounter)));
          } else {// bit wrap is not the default, and we have not seen a value larger than 2^32
            // Example: init 100, prev 4294967000, current 50 on the first rollover gives 50 +
            // 4294967296 − 100 = 4294967246.
            current = current.add(BD_2_POW_32.multiply(new BigDecimal(wrapCounter)));
          }
        } else {
          current = current.add(wrapAdjuster.multiply(new BigDecimal(wrapCounter)));
        }
      }
      return (current.subtract(init)).doubleValue();
    } else {
      BigDecimal current = new BigDecimal(currentValue);
      BigDecimal previous = new BigDecimal(prevValue);
      BigDecimal diff = current.subtract(previous);
      // there is a rollover.
      if (currentValue < prevValue) {
        // if the wrapAdjustor has been set, add that to current....
        if (null == wrapAdjuster) {
          // if the previous or currentValue is greater than 2^32, then make adder 64 bits.
          if ((currentValue >= D_2_POW_32) || (prevValue >= D_2_POW_32)) {
            // A reading at or above 2^32 means the counter is wider than 32 bits, so 2^64 is used.
            diff = diff.add(BD_2_POW_64);
          } else { // bit wrap is not the default, and we have not seen a value larger than 2^32
            // Example: prev 4294967290 and current 5 give 5 − 4294967290 + 4294967296 = 11.
            diff = diff.add(BD_2_POW_32);
          }
        } else {
          diff = diff.add(wrapAdjuster);
        }
      }
      return diff.doubleValue();
    }
  }

  /**
   * Calculates the difference between the current and previous value using the parameter as current time.
   *
   * @return the difference as a double
   */
  @Override
  protected double calculateDiff(long currentTimestamp) {
    return calculateDiff(this.currentValue, this.prevValue, currentTimestamp);
  }

  /**
   * Updates the statistic.
   *
   * @param value The CurrentValue of the data, compared to the previous value this can be a counter, current reading, or percentage
   * @param timestamp
   * @param ignoreThreshold If the ignore threshold is consider.
   * @param snapsIncrease If there is a increase in number of snaps.
   */
  public void update(String value, long timestamp, double ignoreThreshold, boolean snapsIncrease) {
    // Counters, unless resetting, also drop a sample whose timestamp is not after the last
    // accepted one. Any other non-numeric value makes parseDouble throw NumberFormatException.
    if (value.equals("-") || (isCounter && !isResetting && timestamp - lastTimestamp <= 0)) {
      invalidate();  // If one of the current values is "-" then invalidate this statistic.
    } else {
      update(Double.parseDouble(value), timestamp, ignoreThreshold, snapsIncrease);
    }
  }

  protected void update(double value, long timestamp, double ignoreThreshold, boolean snapsIncrease) {
    boolean updateOK = true;

    // A counter that is not yet valid starts from zero with the current value.
    if (!isValid && isCounter && !isResetting) {
      // First sample of a counter: there is no delta yet, so the calculated value is NaN and
      // counter is not incremented.
      prevValue = 0;
      currentValue = value;
      curCalcValue = Double.NaN;
      isValid = true;
    } else {

      if (counter == 0) {

        // If counter == 0 then we can just update the current value and the
        // current calculated value will be invalid until we get another update
        currentValue = value;
        curCalcValue = Double.NaN;

      } else {
        // Accept the new value only if its difference to the current value
        // stays below the ignore threshold, otherwise invalidate the statistic.

        double diff = calculateDiff(value, currentValue, timestamp);
        // The limit is exclusive: a diff equal to ignoreThreshold invalidates the statistic.
        if (diff < ignoreThreshold) {
          update(value, timestamp, snapsIncrease);
        } else {
          invalidate();
          updateOK = false;
        }
      }
      if (updateOK) {
        counter++;
      }
    }
    if (updateOK) {
      // Only accepted samples move lastTimestamp, so a rejected one leaves the next interval
      // measured from the last good sample.
      lastTimestamp = timestamp;
    }
  }

  /**
   * Creates a new DiffStat with the same definition as this one.
   */
  @Override
  public Object clone() {
    DiffStat stat = null;
    try {
      // The constructor ignores its fifth argument, so factor has no effect on the copy. Returns
      // null if the constructor throws.
      stat = new DiffStat(statName, type, title, length, factor, dataMode);
    } catch (StatsException se) {
      // should not happen!
    }
    return stat;
  }
}
