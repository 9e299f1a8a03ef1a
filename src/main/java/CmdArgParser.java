/*
 * Holds an editable copy of the command-line tokens and lets callers look up options by long or
 * short spelling, mostly removing them as they are read. Every option lookup goes through
 * getFullOrShort, which picks the spelling that is present and rejects a command line that has
 * both spellings or repeats one. The getSwitch methods remove the option and its values from the
 * list, while optExists, peekAtNextArg and switchHasArg only look. Whatever is left once the
 * options are taken can be read with getArg or getArgsList.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class CmdArgParser {
    private List<String> args;

    public CmdArgParser(String[] args){
        // Copies the array into an ArrayList so that tokens can be removed; the list from
        // Arrays.asList alone is fixed-size.
        this.args = new ArrayList<String>(Arrays.asList(args));
    }

    /**
     * Removes and returns the first remaining token, or null once none are left.
     */
    public String getArg(){
        String arg = null;
        if( !args.isEmpty()){
            arg = args.remove(0);
        }
        return arg;
    }

    public boolean isEmpty(){
        return args.isEmpty();
    }

    /**
     * The iterator runs over the live list, so removing through it removes tokens from the parser.
     */
    public ListIterator<String> iterator(){
        return args.listIterator();
    }

    public boolean contains(String val){
        return args.contains(val);
    }

    /**
     * Returns the value after the option and removes both, or null if the option is absent. The
     * value may start with a dash only if it is a negative integer such as -1 or a lone "-"; "-x"
     * throws, as does an option with nothing after it. The value is removed first so that
     * opt_index still points at the option, and on the dash error the value is already gone from
     * the list.
     */
    public String getSwitch1Arg(String longOpt, String shortOpt){
        String opt = getFullOrShort(longOpt, shortOpt);
        if( null != opt ){
            int opt_index = args.indexOf(opt);
            try {
                String arg = args.remove(opt_index + 1);
                if( !arg.matches("-\\d+") && arg.startsWith("-") && arg.length() > 1) //allows -1 etc.
                    throw new IllegalArgumentException("Option " + opt + " requires an argument.");
                opt = arg;
                args.remove(opt_index);
            } catch(IndexOutOfBoundsException ioob) {
                throw new IllegalArgumentException("Option " + opt + " requires an argument.");
            }
        }
        return opt;
    }

    public String getSwitch1Arg(String longOpt){
        return getSwitch1Arg(longOpt, null);
    }

    public boolean argExists(String longOpt, String shortOpt){
        boolean exists = false;
        if( null != getFullOrShort(longOpt, shortOpt) ){
            exists = true;
        }
        return exists;
    }

    /**
     * Check if opt exists and has an argument with it. No side effects.
     * 
     * @return true if opt exists and is followed by an argument, false otherwise.
     */
    public boolean optExists(String longOpt, String shortOpt){
        boolean ret = false;
        String opt = getFullOrShort(longOpt, shortOpt);
        
        String arg;
        if(null != opt && args.indexOf(opt)+1 < args.size())
            arg = args.get(args.indexOf(opt)+1);
        else
            arg = null;
        
        // Unlike getSwitch1Arg, a negative number or a lone dash after the option does not count
        // as an argument here.
        if( null != arg && !arg.matches("-\\d+") && !arg.startsWith("-")) //does not start with dash
            ret = true;
        return ret;
    }

    /**
     * Returns the token after the option without removing anything, or null if the option is
     * absent or is the last token.
     */
    public String peekAtNextArg(String longOpt, String shortOpt){
        String opt = getFullOrShort(longOpt, shortOpt);
        String nextArg;
        if(null != opt){
            int index = args.indexOf(opt);
            try {
                nextArg = args.get(index + 1);
            } catch (IndexOutOfBoundsException e) {
                nextArg = null;
            }
        } else {
            nextArg = null;
        }
        return nextArg;
    }

    /**
     * Removes the option from the arguments if present.
     *
     * @return true if exists, false otherwise.
     */
    public boolean getSwitchBoolean(String longOpt, String shortOpt){
        boolean exists = false;
        String opt = getFullOrShort(longOpt, shortOpt);
        if(null != opt){
            // remove takes the first occurrence, and getFullOrShort has already ensured there is
            // only one.
            args.remove(opt);
            exists = true;
        }
        return exists;
    }

    public boolean getSwitchBoolean(String longOpt){
        return getSwitchBoolean(longOpt, null);
    }

    public List<String> getSwitchMultiArg(String longOpt, String shortOpt){
        return getSwitchMultiArg(longOpt, shortOpt, 1);
    }

    /**
     * Removes the option and every following token up to the next one that starts with a dash
     * (negative integers excepted, a lone "-" included) or up to the end; e.g. [-f, a, b, -x]
     * gives [a, b] and leaves [-x]. Fewer than min values throws after the tokens have been
     * removed. Returns null if the option is absent.
     */
    public List<String> getSwitchMultiArg(String longOpt, String shortOpt, int min){
        List<String> retArgs = null;
        String opt = getFullOrShort(longOpt, shortOpt);
        if( null != opt) {
            retArgs = new ArrayList<String>(args.size());
            int opt_index = args.indexOf(opt);
            args.remove(opt_index);
            // Removing the option shifts the next token into opt_index, so each pass reads and
            // removes at that same index.
            if(opt_index < args.size()){
                String arg;
                do{
                    arg = args.get(opt_index);
                    if( !arg.matches("-\\d+") && arg.startsWith("-")) // allows -1
                        break;
                    args.remove(opt_index);
                    retArgs.add(arg);
                } while( args.size() > opt_index );
            }
            if( retArgs.size() < min ) {
                String errMsg = "Option " + opt + " requires ";
                errMsg += min == 1 ? "an argument." : "at least "+ min+ " arguments.";
                throw new IllegalArgumentException(errMsg);
            }
        }
        return retArgs;
    }

    public List<String> getSwitchMultiArg(String longOpt){
        return getSwitchMultiArg(longOpt, null);
    }

    /**
     * Check if opt exists and is followed by an argument that does not start with a dash. No side effects.
     *
     * @return true if opt has such an argument, false otherwise.
     */
    public boolean switchHasArg(String longOpt) {
        boolean hasArg = false;
        // Only the long spelling is checked, and a negative number counts as no argument, as in
        // optExists.
        String arg = peekAtNextArg(longOpt, null);
        if ((null != arg) && !arg.matches("-\\d+") && !arg.startsWith("-"))
            hasArg = true;
        return hasArg;
    }


    public boolean remove(String s){
    	return this.args.remove(s);
    }
    
    
    /**
     * Returns the live list, so changes made through it affect later lookups.
     */
    public List<String> getArgsList(){
    	return this.args;
    }
    
    /**
     * A null shortOpt means only the long spelling is looked for; the long spelling wins when it
     * is present.
     */
    private String getFullOrShort(String longOpt, String shortOpt){
        String opt = null;
        if( args.contains(longOpt) && null != shortOpt && args.contains(shortOpt))
            throw new IllegalArgumentException("Duplicate options on command line. Cannot have " + longOpt +
                    " and " + shortOpt + ".");
        if(args.contains(longOpt))
            opt = longOpt;
        else if(null != shortOpt && args.contains(shortOpt))
            opt = shortOpt;
        // Comparing the first and last index catches the chosen spelling appearing more than once,
        // e.g. "-n 5 -n 6".
        if(null != opt) {
            if(args.indexOf(opt) != args.lastIndexOf(opt))
                throw new IllegalArgumentException("Option "+opt+" duplicated on command line");
        }
        return opt;
    }
}
