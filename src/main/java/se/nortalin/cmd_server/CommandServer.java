/*
 * Base for a command server: one CommandProcessor fed by a TCPServer, plus a shared static
 * argument parser; run starts listening on a port, then processes queued commands on the calling
 * thread.
 */
package se.nortalin.cmd_server;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
	Command server basis. Commands are processed on a single thread.
 */
public class CommandServer {
	final static Logger logger= Logger.getLogger(CommandServer.class.getSimpleName());
	
	protected final CommandProcessor mProcessor= new CommandProcessor();
	protected final TCPServer mServer= new TCPServer(mProcessor);
	
	protected static SimpleArgParser args= new SimpleArgParser();
	
	protected void run(int port) throws IOException {
		mServer.start(port);
		// Blocks in the processing loop, so the listener must be started first.
		mProcessor.run();
	}
	
	
	protected void fatalError(String msg) {
		logger.log(Level.SEVERE, msg);
		System.exit(100);
	}
	
	protected void fatalError(Exception ex) {
		fatalError(ex.getMessage());
	}

	
	
	protected static SimpleArgParser parseArgs(String[] argv) {
		try {
			args.parse(argv);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			// Null tells the caller that parsing failed.
			return null;
		}
		return args;
	}
	
	protected CommandServer() {
		
	}
}
