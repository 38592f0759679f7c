package se.nortalin.cmd_server;

/**
 * 	Exception for bad arguments in client commands.
 */
@SuppressWarnings("serial")
public class BadCmdArgument extends Exception {

	/**
	 * The message is the error text, a space, then the argument, e.g. "Missing argument 2".
	 */
	public BadCmdArgument(String error, Object arg) {
		super(error + ' ' + arg);
	}

}
