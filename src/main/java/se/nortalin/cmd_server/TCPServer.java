/*
 * Accepts TCP connections on a background thread and keeps one current client connection. Each
 * accepted socket gets a Handler thread that reads lines and passes each one, with its socket, to
 * the CommandProcessor. Starting a new handler first terminates the previous one. The synchronized
 * methods guard the current-handler field, which both the acceptor and the handler threads touch.
 */
package se.nortalin.cmd_server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPServer {
	private final CommandProcessor mProcessor;
	private Acceptor mAcceptor;
	Logger logger= Logger.getLogger(TCPServer.class.getSimpleName());
	Handler mHandler;


	TCPServer(CommandProcessor processor) {
		mProcessor = processor;
	}

	/**
	 * Start receiver listening for connections.
	 */
	void start(int port) throws IOException {
		try {
			mAcceptor= new Acceptor(port);
		} catch (IOException iox) {
			logger.log(Level.WARNING,"Can't listen on port " + port, iox);
			throw iox;
		}
		mAcceptor.start();
	}


	synchronized void gotNewHandler(Handler handler) {
		// Closing the previous client's socket ends its read loop, so only the latest connection
		// feeds commands.
		if (mHandler != null)
			mHandler.terminate();
		mHandler= handler;
		handler.start();
	}

	public synchronized void shutDown() {
		mAcceptor.terminate();
		if (mHandler != null)
			mHandler.terminate();
		mHandler= null;
	}

	synchronized void lostHandler(Handler handler) {
		if (mHandler != null) {
			// A handler that exits after being replaced leaves the newer current handler in place.
			if (mHandler == handler)
				mHandler= null;
			else
				logger.severe("Lost unknown handler");
		}
	}

	class Acceptor extends Thread {
		private ServerSocket listener;
		boolean mAccepting= true;

		Acceptor(int port) throws IOException {
			listener= new ServerSocket(port);
		}
		
		void terminate() {
			mAccepting= false;
			try {
				// Closing the listener makes a blocked accept throw, which ends the run loop.
				listener.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Failed closing acceptor", e);
			}
		}

		public void run() {
			try {
				while (mAccepting) {
					gotNewHandler(new Handler(listener.accept()));
				}
			} catch (IOException iox) {
				logger.log(Level.INFO, "Acceptor shutting down due to {0}", iox.getMessage());
			}
		}
	}

	/**
	 * Reads command lines from a single client connection and passes them to the processor.
	 */
	class Handler extends Thread {
		final Socket mSocket;
		boolean mOpen= true;

		public Handler(Socket socket) {
			mSocket = socket;
		}
		
		void terminate() {
			synchronized(this) {
				mOpen = false;
			}
			try {
				mSocket.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Failed closing handler", e);
			}
		}


		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						mSocket.getInputStream()));
				
				while (mOpen) {
					String cmd= in.readLine();
					if (cmd == null)
						break;
					// Replies are written to the same socket that the line was read from.
					mProcessor.process(cmd, mSocket);
				}
			} catch (IOException iox) {
				logger.log(Level.INFO, "Handler terminated due to {0}", iox.getMessage());
			}
			// Reached both at end of stream and after read errors, including the error caused by
			// the close in terminate.
			lostHandler(this);
		}
	}
	
}
