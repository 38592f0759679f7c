package se.nortalin.cmd_server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
	Base class for command handlers. There is one handler instance per incoming command line.
*/
public abstract class CommandHandler {
	protected final static Logger logger= Logger.getLogger(CommandHandler.class.getSimpleName());

	private String mCmdName;
	private String mTag;
	protected List<String> mArgs;
	private Socket mReplySocket;
	private boolean mSentReply;		// Whether a reply has been sent, to prevent duplicates.

	enum ReplyType {OK, ERROR, DATA};

	/**
	 * The command name is the simple class name, the same key CommandProcessor.add registers
	 * under.
	 */
	protected CommandHandler(Class<? extends CommandHandler> handlerCls) {
		mCmdName= handlerCls.getSimpleName();
	}
	
	public void setReplySocket(Socket replySocket) {
		mReplySocket = replySocket;
	}
	
	/**
	 * Stores the argument list as mArgs.
	 */
	public final void setArgs(List<String> arg) {
		mArgs = arg;
	}
	
	/**
	 * Set 'tag' to be sent with the reply. If tag is set, the 
	 * reply-to-socket MUST be set too.
	 */
	public void setTag(String tag) {
		mTag= tag;
	}
	
	public String getCmdName() {
		return mCmdName;
	}

	

	/**
	 * Utility function: Parse an int argument and report proper error.
	 * 
	 * @throws BadCmdArgument If can't parse it.
	 */
	protected static int intArg(String arg) throws BadCmdArgument {
		try {
			return Integer.parseInt(arg);
		} catch (NumberFormatException nfe) {
			throw new BadCmdArgument("Not a number", arg);
		}
	}

	/**
	 * Null only arises when optionalArg found no argument; an empty string passes.
	 */
	protected static String stringArg(String arg) throws BadCmdArgument {
		if (arg != null)
			return arg;
		throw new BadCmdArgument("Not a string", arg);
	}

	/**
	 * Any exception from handleInt is logged and turned into an ERROR reply carrying its message,
	 * so the client always gets an answer to a failed command.
	 */
	public final void handle() throws BadCmdArgument {
		try {
			handleInt();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Command {0} {1} {2}", new String[]{mCmdName, ex.getClass().getSimpleName(), ex.getMessage()});
			sendReply(ReplyType.ERROR, ex.getMessage());
		}

		// If handler did not send any reply, but we were given a tag,
		// send OK to signal that the command was accepted.
		if (!mSentReply && mTag != null)
			sendReply(ReplyType.OK, "");
	}

	/**
	 * Get non-optional argument at index. Throws BadCmdArgument if doesn't exist.
	 * 
	 * @param i Argument index starting at 0 for first agument following command.
	 */
	protected String requiredArg(int i) throws BadCmdArgument {
		// With two arguments, indexes 0 and 1 exist and index 2 throws "Missing argument 2".
		if (mArgs.size() > i)
			return mArgs.get(i);
		
		throw new BadCmdArgument("Missing argument", i);
	}
	
	/**
	 * Get argument at position i, or null if doesn't exist.
	 */
	protected String optionalArg(int i) {
		return mArgs.size() > i ? mArgs.get(i) : null;
	}

	/**
	 * Command handling to be implemented by subclass. Throw Exception
	 * for errors UNLESS the specific command supports errors itself.
	 * 
	 * @throws Exception
	 */
	protected abstract void handleInt() throws Exception;

	/**
	 * Send reply to client
	 * @param reply
	 */
	protected void sendReply(String reply) {
		sendReply(ReplyType.DATA, reply);
	}

	/**
	 * Write failures, including an attempt at a second reply, are only logged and never reach the
	 * handler.
	 */
	private void sendReply(ReplyType type, String data) {
		try {
			writeReply(type, data);
		} catch (IOException iox) {
			logger.log(Level.WARNING,
					"Command {0} with tag {1} sendReply error {2}",
					new String[]{mCmdName, mTag, iox.getMessage()});
		}
	}

	/**
	 * The flag is set before writing, so a failed write still counts as the one reply.
	 */
	private void writeReply(ReplyType type, String data) throws IOException {
		if (!mSentReply) 
			mSentReply= true;
		else
			throw new IOException("Reply already sent");

		if (data == null)
			data = "";

		// The writer is left open because closing it would close the socket, which later commands
		// on the same connection reply on.
		PrintWriter out = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(mReplySocket.getOutputStream())));
		if (mTag != null) {
			out.print(mTag);
			out.print(' ');
		}
		// Line format is optional tag and space, type, a space only when data is non-empty, then
		// data, e.g. "[7] OK" or "[7] DATA 42".
		out.print(type.toString());
		if (data.length() > 0) {
			out.print(' ');
		}
		out.println(data);
		
		out.flush();
	}

}
