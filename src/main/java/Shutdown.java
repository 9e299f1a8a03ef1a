/**
 * Keeps a process-wide dead flag and its error text, which other classes read while locking on
 * this class. doShutdown returns at once, because a new thread calls System.exit with the given
 * status (1 when no status is given).
 */
public class Shutdown {
	private static boolean programIsDead = false;
	private static String programIsDeadErrorStr;
	
	public static void setProgramIsDead(String str) {
		programIsDead = true;
		programIsDeadErrorStr = str;
	}
	public static boolean isProgramDead() {
		return programIsDead;
	}
	public static String getProgramIsDeadErrorStr() { return programIsDeadErrorStr; }
	
	public static void doShutdown() {
		Shutdown.doShutdown(1);
	}
	
	public static void doShutdown(int exitStatus) {
		new ShutdownThread(exitStatus).start();
	}
	
	private static class ShutdownThread extends Thread {
		private int status;
		
		protected ShutdownThread(int status) {
			this.status = status;
		}
		
		@Override
		public void run() {
			System.exit(this.status);
		}
	}
}
