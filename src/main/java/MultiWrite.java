import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Extension of PrintStream that allows for the capability of writing to two
 * streams simultaneously
 */
class MultiWrite extends PrintStream {

	/**
	 * The Alternate Stream
	 */
	private PrintStream alternate;

	/**
	 * The value of the "main" stream
	 */
	protected static final int MAIN_STREAM = 1;
	
	/**
	 * The value of the "alternate" stream 
	 */
	protected static final int ALT_STREAM = 2;
	
	Thread mainThread, altThread;

	/**
	 * @param main The main stream
	 * @param alt The alternate stream
	 * @param append Whether to append
	 */
	public MultiWrite(File main, File alt, boolean append)
									throws FileNotFoundException {
		
		// The main file is wrapped twice: a PrintStream inside the one this class extends.
		super(new PrintStream(new FileOutputStream(main, append)));
		alternate = new PrintStream(new FileOutputStream(alt, append));	
	}
	
	public void println(String s) {
		/** both streams */	
		println(s, MAIN_STREAM);
		println(s, ALT_STREAM);		
		
	}
	
	/**
	 * Object forms go through the String ones, so println of a StringBuffer also reaches both
	 * streams.
	 */
	public void println(Object obj) {
		println(String.valueOf(obj));
	}
	
	/**
	 * Prints a new line to the desired stream
	 * @param s The String to print
	 * @param stream The stream to set it to
	 */
	public void println(String s, final int stream) {				
		synchronized (this) {
		// Any value other than MAIN_STREAM goes to the alternate stream.
		if (stream == MultiWrite.MAIN_STREAM) {
			// super is used because this class's print writes to both streams.
			super.print(s);
			super.println();
		} else {		
			alternate.print(s);
			alternate.println();
		}
		}
	}
	
	public void println(Object obj, int i) {
		println(String.valueOf(obj), i);
	}
	
	public void println() {
		super.println();
		alternate.println();
	}
	
	public void print(String s) {
		super.print(s);
		alternate.print(s);
	}
	
	public void print(Object obj) {
		print(String.valueOf(obj));
		
	}
	
	public void close() {
		super.close();
		alternate.close();
	}
}
