package se.nortalin.cmd_server;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Manages command processing */
public class CommandProcessor {
	/**
	 * Keyed by simple class name; two classes with the same simple name share a key, and the later
	 * one wins.
	 */
	private Map<String, Class<? extends CommandHandler>> mHandlers = new HashMap<>();
	private Logger logger = Logger.getLogger(CommandProcessor.class.getSimpleName());

	/**
	 * Default capacity is Integer.MAX_VALUE, so offerLast fails only when that many commands are
	 * waiting.
	 */
	private BlockingDeque<CommandHandler> mCommands= new LinkedBlockingDeque<>();
	private boolean mRunning= true;

	/**
	 * Register handlerCls to handle the command with the same name as the simple name of the class.
	 * @param handlerCls
	 */
	public CommandProcessor add(Class<? extends CommandHandler> handlerCls) {
		mHandlers.put(handlerCls.getSimpleName(), handlerCls);
		return this;
	}

	public synchronized void terminate() {
		mRunning= false;
	}

	/**
	 * Runs on the caller's thread, so handlers execute one at a time in arrival order. mRunning is
	 * checked only between commands, and takeFirst blocks until one arrives.
	 */
	void run() {
		try {
			while (mRunning) {
				CommandHandler handler= mCommands.takeFirst();
				try {
					handler.handle();
				} catch (BadCmdArgument bax) {
					logger.log(Level.WARNING, "Command {0} {1}", new String[]{handler.getCmdName(), bax.getMessage()});
				}
			}
		} catch (InterruptedException e) {
			
		}
	}

	/**
	 * Called from the connection thread. Parse and lookup errors are only logged, and the client
	 * gets no reply for them.
	 */
	void process(String cmdLine, Socket replyTo) {
		try {
			queueCommand(cmdLine, replyTo);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage() + " {0}", cmdLine);
		}
	}

	private void queueCommand(String cmdLine, Socket replyTo) throws Exception {
		List<String> items= split(cmdLine);
		if (items == null)
			throw new IllegalArgumentException("Invalid command");
		
		String tag= null;
		Iterator<String> ii= items.iterator();
		String item= ii.next();
		// A first item starting with '[' is a tag, e.g. "[12] Foo a b" gives tag "[12]", command
		// Foo, arguments [a, b]. An empty line yields an empty list, so next() throws and process
		// logs it.
		if (item.charAt(0) == '[') { // Tag found
			tag= item;
			ii.remove();
			if (ii.hasNext())
				item= ii.next();
			else
				throw new IllegalArgumentException("No command identifier after tag");
		}

		// Removing the command name leaves only the arguments in items for the handler.
		ii.remove();
		Class<? extends CommandHandler> cmdHandlerClass= mHandlers.get(item);
		if (cmdHandlerClass == null)
			throw new IllegalArgumentException("Unknown command");

		// Each handler class needs an accessible no-argument constructor.
		CommandHandler handler= cmdHandlerClass.newInstance();
		handler.setArgs(items);
		handler.setTag(tag);
		handler.setReplySocket(replyTo);
		if (!mCommands.offerLast(handler))
			throw new IOException("Command buffer capacity exceeded");
	}

	/**
	 * Null means an unclosed quote or a trailing backslash.
	 */
	List<String> split(String cmdLine) {
		List<String> result = getCmdList(cmdLine);
		if (result == null || result.size() < 1)
			logger.log(Level.WARNING, "Bad command line {0}", cmdLine);
		return result;
	}

	/**
	 * Spaces separate items, a backslash takes the next character literally, and a quote runs
	 * verbatim to the next identical quote. For example, a 'b c' d\ e gives [a, b c, d e].
	 */
	private static List<String> getCmdList(String cmd) {

		ArrayList<String> itemList = new ArrayList<String>();
		StringBuffer argBuffer = new StringBuffer();
		char[] quotes = { '\"', '\'' };
		char currentChar = 0;
		char kEscape = '\\';
		char kSeparator = ' ';
		int cursor = 0;

		// strip surrounding whitespace
		cmd = cmd.trim();

		while (cursor < cmd.length()) {
			currentChar = cmd.charAt(cursor);

			if (currentChar == kEscape) {

				if (cursor + 1 < cmd.length()) {
					// found escape chararcter, get next and skip it
					char protectedChar = cmd.charAt(cursor + 1);
					argBuffer.append(protectedChar);

					cursor += 2;
					// and keep going
				} else {
					// found escape but next char is out of bounds
					return null;
				}

			} else if (inArray(currentChar, quotes)) {

				// get until next matching quote
				int nextQuote = cmd.indexOf(currentChar, cursor + 1);

				if (nextQuote != -1) {
					// found closing quote, add quoted value
					itemList.add(cmd.substring(cursor + 1, nextQuote));

					// restart search after closing quote
					cursor = nextQuote + 1;
				} else {

					// could not find closing quote
					return null;
				}

			} else if (currentChar == kSeparator) {

				// hit space, add content
				if (argBuffer.length() != 0) {
					// add contents to list as arg
					itemList.add(argBuffer.toString());
				}

				// reset and ignore this character
				argBuffer.setLength(0);
				cursor++;

			} else {
				argBuffer.append(currentChar);
				cursor++;
			}
		}

		// currentChar stays 0 only when the trimmed line is empty, which returns an empty list.
		if (currentChar != 0) {
			if (argBuffer.length() > 0) {
				itemList.add(argBuffer.toString());
			}
		}

		return itemList;
	}
	

	static boolean inArray(char needle, char[] stack) {

		for (char c : stack) {
			if (needle == c) {
				return true;
			}
		}
		return false;
	}

}
