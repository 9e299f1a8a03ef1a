/*
 * Derives one statistic from a list of child stats. The constructor takes an operation key, picks
 * the Operation it names and decodes the key's prefix into counter, resetting and error flags,
 * which set the data mode, display title and column width. Each update call splits an input line
 * into one token per child, in the same order as the children. Each token goes to its child
 * (nested ComputedStat, TableStat or DiffStat), then the Operation combines the children's values.
 * The result is optionally turned into a per-interval rate, divided by the factor, and folded into
 * min, max and a running total that getAvg and getSummary read.
 */
import com.emc.nas.ccmd.cs_core.internal.perfstats.MessageFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputedStat implements Stat.BasicStat {

    /**
     * Read once at class load; it gates the diagnostic prints in the Operation checks below.
     */
    static boolean DEBUG = Global.DEBUG;
    protected String title;
    protected int length;
    protected double factor;
    /**
     * Child stats in the same order as the tokens that update splits from a line; update throws
     * when the two counts differ.
     */
    public List<Stat> stats;
    protected Operation op;
    protected boolean isCounter;
    protected boolean isFact;
    protected boolean isResetting;
    protected boolean isError;
    /**
     * min, max and curValue start as NaN, so the first non-null result seeds min and max instead
     * of being compared with zero.
     */
    protected double min, max, curValue, prevValue;
    protected long count;
    /**
     * Sum of the operation results before the factor division, counted by count; getAvg applies
     * the factor afterwards.
     */
    protected BigDecimal runningTotal;
    protected boolean hasChanged;
    protected int dataMode;
    /**
     * Timestamp of the previous update call; rate mode divides by the gap from it, and it stays 0
     * until the first update.
     */
    protected long lastTimestamp;

    /**
     * title is the operation key looked up in Operation.OPS, and localtitle is the display title.
     * The prefix before '_' sets the flags: 'c' marks a counter (otherwise a fact), 't' marks
     * resetting and 'e' marks error. For example, "tec_sum" gives a resetting error counter, while
     * a bare key such as "sum" is a fact. Every prefixed key in OPS contains 'c', so every
     * prefixed key is a counter.
     */
    public ComputedStat(String title, int length, String localtitle, double factor, List<Stat> list, String s,
                        int datamode)
            throws StatsException {
        // Runs the private constructor first, so title, stats, NaN seeds and dataMode (DEFAULT
        // already mapped to RATE) are set before the checks below. Those checks compare the raw
        // datamode argument, not the mapped dataMode field.
        this(length, localtitle, list, datamode);
        isCounter = false;
        isFact = false;
        isResetting = false;
        isError = false;
        hasChanged = false;
        if (Operation.OPS.containsKey(title)) {
            if (title.indexOf('_') > -1) {
                String fs = title.split("_")[0];
                if ((fs.contains("c"))) {

                    isCounter = true;
                } else {
                    isFact = true;
                }
                if ((fs.contains("t"))) {
                    isResetting = true;
                }
                if ((fs.contains("e"))) {
                    isError = true;
                }
            } else {
                isFact = true;
            }
            op = Operation.OPS.get(title);
            this.factor = factor;

            if (isCounter) {
                // An error counter in DEFAULT mode is shown as a difference, not a rate. It keeps
                // the width the private constructor set.
                if (isError && datamode == OutputFormatter.DEFAULT) {
                    dataMode = OutputFormatter.DIFF;
                    this.title = localtitle + " diff";

                } else if (datamode == OutputFormatter.RAW) {
                    // In RAW mode with a factor, the unit prefix after the last space is dropped:
                    // one character when the factor is a multiple of 100, otherwise two. For
                    // example, "Read KB" with factor 1000 becomes "Read B", and "Read KiB" with
                    // factor 1024 loses "Ki" and also becomes "Read B".
                    if (factor > 1) {
                        if (factor % 100.0 == 0) {
                            this.title = localtitle.substring(0, localtitle.trim().lastIndexOf(' ') + 1) + localtitle
                                    .substring(localtitle.trim().lastIndexOf(' ') + 2, localtitle.length());
                        } else {
                            this.title = localtitle.substring(0, localtitle.trim().lastIndexOf(' ') + 1) + localtitle
                                    .substring(localtitle.trim().lastIndexOf(' ') + 3, localtitle.length());
                        }
                    }

                    // Spells out a bare byte or bit unit, so "Read B" becomes "Read Bytes". Titles
                    // that end in anything else are left as they are.
                    if (this.title.endsWith(" B")) {
                        this.title += "ytes";
                    } else if (this.title.endsWith(" b")) {
                        this.title += "its";
                    }

                } else if (datamode == OutputFormatter.ACCU) {
                    // ACCU and DIFF counters get fixed widths of 20 and 10. Any other mode
                    // reaching the final branch is RATE, which gets the "/s" suffix.
                    this.length = 20;

                } else if (datamode == OutputFormatter.DIFF) {
                    this.length = 10;
                    this.title = localtitle + " diff";
                } else {
                    this.title = localtitle + "/s";

                }

            } else {

                if (datamode == OutputFormatter.RAW) {
                    if (factor > 1) {
                        if (factor % 100.0 == 0) {
                            this.title = localtitle.substring(0, localtitle.trim().lastIndexOf(' ') + 1) + localtitle
                                    .substring(localtitle.trim().lastIndexOf(' ') + 2, localtitle.length());
                        } else {
                            this.title = localtitle.substring(0, localtitle.trim().lastIndexOf(' ') + 1) + localtitle
                                    .substring(localtitle.trim().lastIndexOf(' ') + 3, localtitle.length());
                        }
                    }

                    if (this.title.endsWith(" B")) {
                        this.title += "ytes";
                    } else if (this.title.endsWith(" b")) {
                        this.title += "its";
                    }
                }

                // Facts always take the caller's width, which replaces the width of 20 that the
                // private constructor picks in RAW mode.
                this.length = length;
            }
        } else {
            // A key missing from OPS fails construction, so op is never null on a constructed
            // instance.
            throw new StatsException(MessageFactory
                    .makeErrorUnknownOperation(title), true, true);
        }
    }

    /**
     * Shared initialiser. RAW mode forces width 20, a null list becomes an empty list, the value
     * fields start as NaN and the total starts at zero.
     */
    private ComputedStat(int length, String title, List<Stat> list, int datamode) {
        if (datamode == OutputFormatter.RAW) {
            this.length = 20;
        } else {
            this.length = length;
        }
        this.title = title;
        if (null == list) {
            this.stats = new ArrayList<Stat>();
        } else {
            this.stats = list;
        }
        this.min = Double.NaN;
        this.max = Double.NaN;
        this.curValue = Double.NaN;
        this.count = 0;
        this.runningTotal = BigDecimal.valueOf(0);
        this.dataMode = datamode;

        // DEFAULT is stored as RATE, so update and getAvg never see DEFAULT.
        if (this.dataMode == OutputFormatter.DEFAULT) {
            this.dataMode = OutputFormatter.RATE;
        }
    }

    /**
     * Used by clone to rebuild an instance from an existing Operation without decoding a key
     * again.
     */
    private ComputedStat(Operation op, int length, String title, List<Stat> list, int datamode) {
        this(length, title, list, datamode);
        this.op = op;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getValue() {
        return curValue;
    }

    /**
     * Splits line into one token per child. A bracketed group written as "[ content ]" becomes a
     * single token, with the bracket and its padding space removed. Text outside groups splits on
     * runs of spaces. The tokens update the children, then op combines the children into curValue.
     * Here, the local count tracks bracket depth, which is why the sample counter is written
     * this.count.
     */
    public void update(String line, long seconds, boolean negative)
            throws StatsException {
        hasChanged = false;
        List<String> array = new ArrayList<String>();
        int openBracket = 0;
        int lastLeftBracketIndex = 0;
        int index = 0;
        int count = 0;
        // Ends only after the branch that finds no further '[' has consumed the trailing text.
        while (openBracket != -1) {
            char[] ca = line.toCharArray();
            openBracket = DMStatCollector.indexOfChar(ca, lastLeftBracketIndex, '[');


            boolean isInsideStr1 = false;
            // Case where a group starts exactly at the current position. Brackets inside double
            // quotes that are not escaped with a backslash are ignored while the scan looks for
            // the matching ']'. For example, "[ a \"]\" ]" closes at the last bracket.
            if (openBracket == lastLeftBracketIndex) {
                count = 1;
                index = openBracket;
                do {
                    index++;
                    if (line.charAt(index) == '"' &&
                            (index == 0 || (index > 0 && !('\\' == line.charAt(index - 1))))) {
                        if (!isInsideStr1) {
                            isInsideStr1 = true;
                        } else {
                            isInsideStr1 = false;
                        }
                    }
                    if (!isInsideStr1 && line.charAt(index) == '[') {
                        count++;
                    }
                    if (!isInsideStr1 && line.charAt(index) == ']') {
                        count--;
                    }
                } while (count != 0);
                // Content shorter than one character counts as empty. "[ a ]" yields "a", but "[
                // ]" or "[  ]" invalidates the child at this position and stores "-" as a
                // placeholder.
                if (index - 1 - (openBracket + 2) < 1) {
                    stats.get(array.size()).invalidate();
                    array.add("-");
                    // Skips the closing bracket and the single separator space after it, so the
                    // next search starts at the next token.
                    lastLeftBracketIndex = index + 2;
                    continue;
                }
                array.add(line.substring(openBracket + 2, index - 1));
                lastLeftBracketIndex = index + 2;
                continue;
            }

            // Case where plain tokens come before the next group. The text up to the space before
            // '[' is split on runs of spaces, and then the group is read exactly as above.
            if ((openBracket = DMStatCollector.indexOfChar(ca, lastLeftBracketIndex, '[')) != -1) {
                String[] asets = DMStatCollector.splitGroup(line.substring(lastLeftBracketIndex, openBracket - 1), " +");
                for (int i = 0; i < asets.length; i++) {
                    array.add(asets[i]);
                }

                count = 1;
                index = openBracket;
                do {
                    index++;
                    if (line.charAt(index) == '"' &&
                            (index == 0 || (index > 0 && !('\\' == line.charAt(index - 1))))) {
                        if (!isInsideStr1) {
                            isInsideStr1 = true;
                        } else {
                            isInsideStr1 = false;
                        }
                    }
                    if (!isInsideStr1 && line.charAt(index) == '[') {
                        count++;
                    }
                    if (!isInsideStr1 && line.charAt(index) == ']') {
                        count--;
                    }
                } while (count != 0);
                if (index - 1 - (openBracket + 2) < 1) {
                    stats.get(array.size()).invalidate();
                    array.add("-");
                    lastLeftBracketIndex = index + 2;
                    continue;
                }
                array.add(line.substring(openBracket + 2, index - 1));
                lastLeftBracketIndex = index + 2;
                continue;
            }
            // No more groups: the rest of the line splits into tokens, empty pieces are dropped,
            // and the outer loop exits because openBracket is -1.
            if (lastLeftBracketIndex < line.length()) {
                String[] asets = DMStatCollector.splitGroup(line
                        .substring(lastLeftBracketIndex), " +");
                for (int i = 0; i < asets.length; i++) {
                    if (!asets[i].equals("")) {
                        array.add(asets[i]);
                    }
                }
            }

        }
        // Every child needs exactly one token, including "-" placeholders. For example, 3 children
        // and 2 tokens throws before any child is updated.
        if (array.size() != stats.size()) {
            throw new StatsException(MessageFactory
                    .makeErrorInvalidNumberofStats(Integer.toString(stats.size()),
                            Integer.toString(array.size())), true, true);

        }
        for (int i = 0; i < array.size(); i++) {
            // Placeholder children were already invalidated during parsing, so they get no update.
            if (array.get(i).equals("-")) {
                continue;
            }
            if (stats.get(i) instanceof ComputedStat) {
                ComputedStat cs = ((ComputedStat) stats.get(i));
                // A nested ComputedStat token whose third character is '#' goes to
                // DMStatCollector.dupCsUpdate. The digits from index 3 up to the next space parse
                // as a long, and the rest is passed with "[ " prefixed. For "xy#5 c d" that is 5
                // and "[ c d".
                if (array.get(i).length() > 2 && array.get(i).charAt(2) == '#') {
                    int dupDelimIndex = array.get(i).indexOf(' ', 3);
                    long comma = Long.parseLong(array.get(i).substring(3, dupDelimIndex));
                    DMStatCollector.dupCsUpdate(this, cs, comma, seconds, "[ " +
                            array.get(i).substring(dupDelimIndex + 1), negative);
                    continue;
                }
                cs.update(array.get(i), seconds, negative);
                continue;
            } else if (stats.get(i) instanceof TableStat) {
                ((TableStat) stats.get(i)).update(DMStatCollector
                        .getGroups(array.get(i)), seconds, negative);
                continue;
            }
            ((DiffStat) stats.get(i)).update(array.get(i), seconds, negative);

        }
        // A null result (NaN operand, zero divisor or all-NaN aggregate) only sets curValue to
        // NaN. min, max, count, runningTotal and prevValue are left unchanged.
        BigDecimal rv = op.doOp(stats);
        if (null == rv) {
            curValue = Double.NaN;
        } else {
            prevValue = curValue;
            // Results up to 2^64 inclusive are accepted; a larger value prints an internal error
            // and ends the process with the exception's exit code.
            if (rv.compareTo(SingleStat.BD_2_POW_64) != 1) {
                // Counters and resetting stats in RATE mode become rv * 1000 / (seconds -
                // lastTimestamp). For example, rv 500 over a gap of 2000 gives 250. On the first
                // call the gap is the whole timestamp, and equal timestamps make the division
                // throw ArithmeticException.
                if ((isCounter || isResetting) && dataMode == OutputFormatter.RATE) {
                    rv = (rv.multiply(SingleStat.THOUSAND)).divide(new BigDecimal(seconds - lastTimestamp), Global.BIGDECIMAL_SCALE,
                            BigDecimal.ROUND_HALF_UP);
                }
                curValue = rv.doubleValue();
                runningTotal = runningTotal.add(rv);
            } else {
                StatsException e = new StatsException(MessageFactory
                        .makeErrorInternalError("The result of operation is not valid 64 bit"), true, false);
                Global.err.println(OutputFormatter.getCCMDMessage(e, null));
                System.exit(e.getExitCode());
            }
            // The factor scales only the displayed value. For example, 2048 with factor 1024 shows
            // as 2.0, while runningTotal keeps 2048.
            if (factor > 1 && dataMode != OutputFormatter.RAW) {
                curValue /= factor;
            }
            // prevValue holds NaN before the first result, and NaN compares unequal to everything,
            // so the first nonzero result sets hasChanged. Zero never counts as a change.
            if (curValue != prevValue && curValue != 0 && !Double.isNaN(curValue)) {
                hasChanged = true;
            }
            if (Double.isNaN(min)) {
                min = curValue;
            } else {
                min = Math.min(min, curValue);
            }

            if (Double.isNaN(max)) {
                max = curValue;
            } else {
                max = Math.max(max, curValue);
            }
            this.count++;
        }
        // Updated even when the operation returned null, so the next rate divides by the gap from
        // this call.
        lastTimestamp = seconds;
    }

    public String getTitle() {
        return title;
    }

    public int getLength() {
        return length;
    }

    /**
     * Rounds runningTotal / count to a whole number with HALF_UP before applying the factor. For
     * example, a total of 7 over 2 samples gives 4, and factor 2 then gives 2.0. With no non-null
     * results it returns NaN.
     */
    public double getAvg() {
        if (count > 0) {
            double avg = (runningTotal.divide(BigDecimal.valueOf(count), 0, BigDecimal.ROUND_HALF_UP)).doubleValue();
            if (factor > 1 && dataMode != OutputFormatter.RAW) {
                return avg / factor;
            }
            return avg;
        } else {
            return Double.NaN;
        }

    }

    /**
     * Deep-copies each child by its concrete type and copies the operation, flags and factor. min,
     * max, count, runningTotal, hasChanged and lastTimestamp are not copied, so the copy starts
     * with fresh NaN and zero state.
     */
    @Override
    public Object clone() {
        List<Stat> newStats = new ArrayList<Stat>(stats.size());
        for (Stat stat : stats) {
            if (stat instanceof ComputedStat) {
                newStats.add((ComputedStat) ((ComputedStat) stat).clone());
            } else if (stat instanceof TableStat) {
                newStats.add((TableStat) ((TableStat) stat).clone());
            } else {
                newStats.add((DiffStat) ((DiffStat) stat).clone());
            }

        }
        ComputedStat copy = new ComputedStat(op, length, title, newStats, dataMode);
        copy.factor = factor;
        copy.isCounter = isCounter;
        copy.isFact = isFact;
        copy.isResetting = isResetting;
        copy.isError = isError;
        return copy;
    }

    public List<Integer> getLengths() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(length));
        return list;

    }

    /**
     * One entry holding an array of three single-element lists, in the order min, average, max.
     */
    public List getSummary() {

        return Collections.singletonList(new List[]{
                Collections.singletonList(new Double(min)),
                Collections.singletonList(new Double(this.getAvg())),
                Collections.singletonList(new Double(max))
        });
    }

    public List<String> getTitles() {
        return Collections.singletonList(title);

    }

    public List<List> getValues() {
        return Collections.singletonList(Arrays.asList(new Double[]{new
                Double(this.getValue())}));

    }

    /**
     * Cascades to every child. min, max and the running total are kept, so summaries still cover
     * earlier samples.
     */
    public void invalidate() {
        for (Stat stat : stats) {
            stat.invalidate();
        }
        curValue = Double.NaN;
    }

    /**
     * Reflects only the latest update, which clears the flag at its start.
     */
    public boolean hasChanged() {
        return hasChanged;
    }

    /**
     * One shared instance per arithmetic rule, selected through OPS. A null result means the value
     * is unavailable, while a wrong operand count throws StatsException. Each rule reads child
     * values through getValue or getValues.
     */
    private static abstract class Operation {

        protected static final BigDecimal BD_100 = BigDecimal.valueOf(100);
        protected static final BigDecimal BD_0 = BigDecimal.valueOf(0);
        protected static final BigDecimal BD_1 = BigDecimal.valueOf(1);

        public abstract BigDecimal doOp(List<Stat> list) throws StatsException;

        /**
         * op1 / op2 * 100, capped at 100. The division keeps op1's scale of 4 and rounds half up.
         * 1 and 3 give 0.3333 * 100 = 33.3300; 5 and 4 give 125, capped to 100. A NaN
         * operand (NumberFormatException) or a zero divisor (ArithmeticException) yields null.
         */
        public static final Operation PERCENT = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                BigDecimal rv = null;
                if (list.size() != 2) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for PERCENT: need 2, got "
                                        + list.size());
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("2", Integer.toString(list.size())), true, true);

                }
                BigDecimal op1, op2;
                try {
                    op1 = new BigDecimal(((Stat.BasicStat) list.get(0)).getValue());
                    op2 = new BigDecimal(((Stat.BasicStat) list.get(1)).getValue());
                    rv = ((op1.setScale(Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP)).divide
                            (op2, BigDecimal.ROUND_HALF_UP)).multiply(BD_100).min(BD_100);

                } catch (NullPointerException e) {
                } catch (NumberFormatException e) {
                } catch (ArithmeticException ae) {
                }
                return rv;
            }
        };

        /**
         * op1 at the configured scale divided by op2, keeping op1's scale with HALF_UP rounding.
         * For example, 10 and 4 give 2.5. A NaN operand or zero divisor yields null.
         */
        public static final Operation DIVIDE = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                BigDecimal rv = null;
                if (list.size() != 2) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for DIVIDE: need 2, got "
                                        + list.size());
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("2", Integer.toString(list.size())), true, true);

                }
                BigDecimal op1, op2;
                try {
                    op1 = new BigDecimal(((Stat.BasicStat) list.get(0)).getValue());
                    op2 = new BigDecimal(((Stat.BasicStat) list.get(1)).getValue());
                    rv = (op1.setScale(Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP)).divide(op2, BigDecimal.ROUND_HALF_UP);
                } catch (NullPointerException e) {
                } catch (NumberFormatException e) {
                } catch (ArithmeticException ae) {
                }
                return rv;
            }
        };

        /**
         * Because op2 comes from a double through new BigDecimal(double), the product carries
         * op2's exact binary expansion. For example, 0.1 contributes about 55 digits.
         */
        public static final Operation MULTIPLY = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                BigDecimal rv = null;
                if (list.size() != 2) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for MULTIPLY: need 2, got "
                                        + list.size());
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("2", Integer.toString(list.size())), true, true);

                }
                BigDecimal op1, op2;
                try {
                    op1 = new BigDecimal(((Stat.BasicStat) list.get(0)).getValue());
                    op2 = new BigDecimal(((Stat.BasicStat) list.get(1)).getValue());
                    rv = (op1.setScale(Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP)).multiply(op2);
                } catch (NullPointerException e) {
                } catch (NumberFormatException e) {
                } catch (ArithmeticException ae) {
                }
                return rv;
            }
        };

        /**
         * op1 at the configured scale plus op2. A NaN operand makes the BigDecimal constructor
         * throw NumberFormatException, which yields null.
         */
        public static final Operation ADD = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                BigDecimal rv = null;
                if (list.size() != 2) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for ADD: need 2, got "
                                        + list.size());
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("2", Integer.toString(list.size())), true, true);

                }
                BigDecimal op1, op2;
                try {
                    op1 = new BigDecimal(((Stat.BasicStat) list.get(0)).getValue());
                    op2 = new BigDecimal(((Stat.BasicStat) list.get(1)).getValue());
                    rv = (op1.setScale(Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP)).add(op2);
                } catch (NullPointerException e) {
                } catch (NumberFormatException e) {
                } catch (ArithmeticException ae) {
                }
                return rv;

            }
        };

        /**
         * op1 at the configured scale minus op2, with the same null result for NaN operands as
         * ADD.
         */
        public static final Operation SUBTRACT = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                BigDecimal rv = null;
                if (list.size() != 2) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for SUB: need 2, got "
                                        + list.size());
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("2", Integer.toString(list.size())), true, true);

                }
                BigDecimal op1, op2;
                try {
                    op1 = new BigDecimal(((Stat.BasicStat) list.get(0)).getValue());
                    op2 = new BigDecimal(((Stat.BasicStat) list.get(1)).getValue());
                    rv = (op1.setScale(Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP)).subtract(op2);
                } catch (NullPointerException e) {
                } catch (NumberFormatException e) {
                } catch (ArithmeticException ae) {
                }
                return rv;
            }
        };

        /**
         * Multiplies every non-NaN value, starting from 1. Aggregate children contribute every
         * row, reading index 0 of each row, or index 1 when server_stats.formatType is TEXT. If no
         * non-NaN value is seen, the result is null rather than 1.
         */
        public static final Operation PRODUCT = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                BigDecimal rv = BD_1;

                if (list.isEmpty()) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for PRODUCT: need > 0, got 0");
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("> 0", "0"), true, true);

                }
                boolean empty = true;
                for (Object o : list) {
                    int dzero = 0;

                    if (o instanceof Stat.BasicStat) {
                        double op1 = ((Stat.BasicStat) o).getValue();
                        if (!Double.isNaN(op1)) {
                            empty = false;
                            rv = rv.multiply(new BigDecimal(op1));
                        }
                    } else {
                        if (server_stats.formatType == OutputFormatter.TEXT) {
                            dzero = 1;
                        }
                        for (Object value : ((Stat.AggregateStat) o).getValues()) {
                            double op1 = ((Double) ((List) value).get(dzero)).doubleValue();
                            if (!Double.isNaN(op1)) {
                                empty = false;
                                rv = rv.multiply(new BigDecimal(op1));
                            }
                        }
                    }
                }
                if (empty) {
                    rv = null;

                }
                return rv;
            }
        };

        /**
         * Sums every non-NaN value in the same way as PRODUCT, starting from 0. It returns null
         * rather than 0 when every value is NaN.
         */
        public static final Operation SUM = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {

                //throw exception if no Stats, else init with 0.0 and sum
                BigDecimal rv = BD_0;

                if (list.isEmpty()) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for SUM: need > 0, got 0");
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("> 0", "0"), true, true);

                }
                boolean empty = true;
                for (Object o : list) {
                    int dzero = 0;
                    if (o instanceof Stat.BasicStat) {
                        double op1 = ((Stat.BasicStat) o).getValue();
                        if (!Double.isNaN(op1)) {
                            empty = false;
                            rv = rv.add(new BigDecimal(op1));
                        }

                    } else {
                        if (server_stats.formatType == OutputFormatter.TEXT) {
                            dzero = 1;
                        }
                        for (Object value : ((Stat.AggregateStat) o).getValues()) {
                            double op1 = ((Double) ((List) value).get(dzero)).doubleValue();
                            if (!Double.isNaN(op1)) {
                                empty = false;
                                rv = rv.add(new BigDecimal(op1));
                            }
                        }
                    }
                }
                if (empty) {
                    rv = null;
                }
                return rv;
            }
        };

        /**
         * Divides the sum of the non-NaN values by how many there were, at the configured scale
         * with HALF_UP rounding. For example, 1, NaN and 2 give 3 / 2 = 1.5. NaN values are
         * excluded from the divisor, and all-NaN yields null.
         */
        public static final Operation AVERAGE = new Operation() {
            @Override
            public BigDecimal doOp(List<Stat> list) throws StatsException {
                //throw exception if no Stats, else init with 0.0 and sum

                BigDecimal rv = BD_0;

                if (list.isEmpty()) {
                    if (DEBUG) {
                        Global.err
                                .println("Invalid number of arguments for AVERAGE: need > 0, got 0");
                    }
                    throw new StatsException(MessageFactory
                            .makeErrorInvalidNumberofStats("> 0", "0"), true, true);

                }
                BigDecimal d;
                int count = 0;
                boolean empty = true;
                for (Object o : list) {
                    int dzero = 0;
                    if (o instanceof Stat.BasicStat) {
                        double op1 = ((Stat.BasicStat) o).getValue();
                        if (!Double.isNaN(op1)) {
                            empty = false;
                            rv = rv.add(new BigDecimal(op1));
                            count++;
                        }
                    } else {
                        if (server_stats.formatType == OutputFormatter.TEXT) {
                            dzero = 1;
                        }
                        for (Object value : ((Stat.AggregateStat) o).getValues()) {
                            double op1 = ((Double) ((List) value).get(dzero)).doubleValue();
                            if (!Double.isNaN(op1)) {
                                empty = false;
                                rv = rv.add(new BigDecimal(op1));
                                count++;
                            }
                        }
                    }
                }
                if (count > 0) {
                    d = new BigDecimal(count);
                    rv = rv.divide(d, Global.BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);

                }
                if (empty) {
                    rv = null;
                }
                return rv;
            }
        };

        /**
         * Each of the eight rules is reachable under its bare name and under the c_, ec_, tc_ and
         * tec_ prefixes. The prefix changes only the flags the constructor derives, never the
         * arithmetic. The map is wrapped read-only after filling.
         */
        public static final Map<String, Operation> OPS;
        static {
            Map<String, Operation> map = new HashMap<String, Operation>();
            map.put("pct", PERCENT);
            map.put("mult", MULTIPLY);
            map.put("div", DIVIDE);
            map.put("add", ADD);
            map.put("sub", SUBTRACT);
            map.put("pdct", PRODUCT);
            map.put("sum", SUM);
            map.put("avg", AVERAGE);
            map.put("c_pct", PERCENT);
            map.put("c_mult", MULTIPLY);
            map.put("c_div", DIVIDE);
            map.put("c_add", ADD);
            map.put("c_sub", SUBTRACT);
            map.put("c_pdct", PRODUCT);
            map.put("c_sum", SUM);
            map.put("c_avg", AVERAGE);
            map.put("ec_pct", PERCENT);
            map.put("ec_mult", MULTIPLY);
            map.put("ec_div", DIVIDE);
            map.put("ec_add", ADD);
            map.put("ec_sub", SUBTRACT);
            map.put("ec_pdct", PRODUCT);
            map.put("ec_sum", SUM);
            map.put("ec_avg", AVERAGE);
            map.put("tc_pct", PERCENT);
            map.put("tc_mult", MULTIPLY);
            map.put("tc_div", DIVIDE);
            map.put("tc_add", ADD);
            map.put("tc_sub", SUBTRACT);
            map.put("tc_pdct", PRODUCT);
            map.put("tc_sum", SUM);
            map.put("tc_avg", AVERAGE);
            map.put("tec_pct", PERCENT);
            map.put("tec_mult", MULTIPLY);
            map.put("tec_div", DIVIDE);
            map.put("tec_add", ADD);
            map.put("tec_sub", SUBTRACT);
            map.put("tec_pdct", PRODUCT);
            map.put("tec_sum", SUM);
            map.put("tec_avg", AVERAGE);
            OPS = Collections.unmodifiableMap(map);
        }
    }

}
