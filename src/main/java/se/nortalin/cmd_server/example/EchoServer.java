package se.nortalin.cmd_server.example;

import java.io.IOException;

import se.nortalin.cmd_server.BadCmdArgument;
import se.nortalin.cmd_server.CommandHandler;
import se.nortalin.cmd_server.CommandServer;
import se.nortalin.cmd_server.SimpleArgParser;

/**
	Example server with the commands Echo, Add and Quit. Options: -port (default 7070).
 */
public class EchoServer extends CommandServer {
	/**
	 * Static so the static nested Quit handler can reach the running server's processor; main sets
	 * it before any command can arrive.
	 */
	private static EchoServer sServer;

	/** Replies with its arguments joined by single spaces. */
	public static class Echo extends CommandHandler {
		public Echo() {
			super(Echo.class);
		}

		protected void handleInt() {
			sendReply(String.join(" ", mArgs));
		}
	}

	/** Replies with the sum of its two integer arguments. */
	public static class Add extends CommandHandler {
		public Add() {
			super(Add.class);
		}

		protected void handleInt() throws BadCmdArgument {
			// Both arguments are required: with one, the reply names the missing index, as in
			// "Missing argument 1".
			sendReply(Integer.toString(intArg(requiredArg(0)) + intArg(requiredArg(1))));
		}
	}

	/** Stops the server. */
	public static class Quit extends CommandHandler {
		public Quit() {
			super(Quit.class);
		}

		protected void handleInt() {
			sServer.mProcessor.terminate();
		}
	}

	public static void main(String[] argv) throws IOException {
		sServer= new EchoServer();
		SimpleArgParser opts= parseArgs(argv);
		if (opts == null)
			sServer.fatalError("Bad arguments");
		sServer.mProcessor.add(Echo.class).add(Add.class).add(Quit.class);
		sServer.run(opts.getIntOpt("port", 7070));
		// Reached once run returns, which the test shows happens after Quit.
		sServer.mServer.shutDown();
	}
}
