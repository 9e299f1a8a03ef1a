import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Global {


    //   DEBUG mode on/off
    public static boolean DEBUG = false;

    //   track memory use  in specified functions
    public static final boolean TRACKMEM = false;

    //   BigDecimal scale
    public static final int BIGDECIMAL_SCALE = 4;

    //   'dependant' mode
    public static boolean DEPENDANT = true;

    public static long lastTimeStamp = 0;

    // Default/Maximum number of rows for an element set
    public static final int ESET_DEFAULT_NUM_ROWS = 20;
    public static final int ESET_MAX_NUM_ROWS = 256;

    // Definitions of dataMode valid values, e.g. 1 - product
    public final static int PRODUCT = 1;
    public final static int SUPPORT = 2;
    public final static int ENG = 3;

    /**
     * The maximum size of the environments log files in bytes.
     */
    public static final long dbMaxFileSize = ( 20 * 1024 * 1024 ); /* 20 MB */


    /**
     * Not final, so output can be redirected; DiffStat writes errors through err.
     */
    public static PrintStream out = System.out;

    public static PrintStream err = System.err;

    /**
     * The current time as a timestamp string, e.g. for the first field of a CSV log line.
     */
    public static String ts() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
    }

    public final static int MIN = 0;
    public final static int AVG = 1;
    public final static int MAX = 2;

}
