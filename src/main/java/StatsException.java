/*
 * Checked exception that carries a message object and two flags: whether the error is internal or
 * expected, and whether a mover name is needed. The named constants give readable names to those
 * boolean arguments. getExitCode takes the code from the message, so that message must not be
 * null.
 */
import com.emc.nas.ccmd.common.MessageInstanceInterface;

public class StatsException extends Exception {

	public static final boolean INTERNAL = true;

	public static final boolean STATUS = false; //or "expected exception"

	public static final boolean WITH_MOVER_NAME = true;

	public static final boolean NO_MOVER_NAME = false;

	protected MessageInstanceInterface ccmdMsg;

	protected boolean internal;

	protected boolean needsMover;

	/**
	 * Same as the constructor below, but also keeps the underlying cause.
	 */
	public StatsException(MessageInstanceInterface ccmdMsg, Throwable t,
				boolean isInternal, boolean needsMoverName) {
		super(t);
		this.ccmdMsg = ccmdMsg;
		this.internal = isInternal;
		this.needsMover = needsMoverName;
	}

	public StatsException(MessageInstanceInterface ccmdMsg,  
				boolean isInternal, boolean needsMoverName) {
		super();
		this.ccmdMsg = ccmdMsg;
		this.internal = isInternal;
		this.needsMover = needsMoverName;
	}

	public MessageInstanceInterface getCCMDMsg() {
		return ccmdMsg;
	}

	public boolean isInternal() {
		return internal;
	}

	public boolean needsMover() {
		return needsMover;
	}

	public int getExitCode() {
		return ccmdMsg.getExitCode();
	}
}
