/*
 * Runs EchoServer.main on a background thread, bound to a loopback port that was just found free,
 * and then talks to it over sockets one line at a time. Each test starts its own server and
 * connects with retries until the server is listening. It then sends Quit and checks that the
 * server thread finishes within five seconds.
 */
package se.nortalin.cmd_server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import se.nortalin.cmd_server.example.EchoServer;

/** End to end through the example server on a free loopback port. */
class CommandServerTest {
	private Thread mServerThread;
	private int mPort;

	/** A connected client with bounded reads. */
	private static class Client {
		final BufferedReader mIn;
		final PrintWriter mOut;

		Client(Socket socket) throws IOException {
			// A 5000 ms read timeout makes readLine throw rather than hang forever when the server
			// never answers.
			socket.setSoTimeout(5000);
			mIn= new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush makes each println reach the server at once, so ask does not wait on an
			// unsent request.
			mOut= new PrintWriter(socket.getOutputStream(), true);
		}

		String ask(String line) throws IOException {
			mOut.println(line);
			return mIn.readLine();
		}
	}

	private void startServer() throws Exception {
		// Port 0 makes the system pick a free port, and closing the socket releases it for the
		// server to bind.
		try (ServerSocket free= new ServerSocket(0)) {
			mPort= free.getLocalPort();
		}
		mServerThread= new Thread(() -> {
			try {
				EchoServer.main(new String[] {"-port", Integer.toString(mPort)});
			} catch (IOException iox) {
				throw new RuntimeException(iox);
			}
		});
		mServerThread.start();
	}

	/** Connects, retrying for a few seconds until the server listens. */
	private Client connect() throws Exception {
		long deadline= System.currentTimeMillis() + 5000;
		while (true) {
			try {
				return new Client(new Socket("127.0.0.1", mPort));
			} catch (ConnectException cx) {
				// Past the deadline the last ConnectException is rethrown; before it, the loop
				// retries every 50 ms.
				if (System.currentTimeMillis() > deadline)
					throw cx;
				Thread.sleep(50);
			}
		}
	}

	private void assertServerEnds() throws InterruptedException {
		mServerThread.join(5000);
		// join returns after five seconds even if the thread is still running, so this check is
		// what fails the test.
		assertFalse(mServerThread.isAlive());
	}

	@Test
	void commandsAreAnsweredAndQuitStopsTheServer() throws Exception {
		startServer();
		Client client= connect();
		// The double quotes keep "big world" as one argument, and Echo joins its arguments with
		// spaces.
		assertEquals("DATA hello big world", client.ask("Echo hello \"big world\""));
		assertEquals("[1] DATA 5", client.ask("[1] Add 2 3"));
		assertEquals("[2] ERROR Not a number x", client.ask("[2] Add 2 x"));
		assertEquals("ERROR Missing argument 1", client.ask("Add 1"));
		// An unknown command must send no reply line, because the next readLine has to return the
		// Echo answer.
		client.mOut.println("Bogus");
		assertEquals("DATA after", client.ask("Echo after"));
		assertEquals("[3] OK", client.ask("[3] Quit"));
		assertServerEnds();
	}

	@Test
	void newClientClosesThePreviousOne() throws Exception {
		startServer();
		Client first= connect();
		Client second= connect();
		// null means end of stream, so the server closed the first client once the second one
		// connected.
		assertNull(first.mIn.readLine());
		assertEquals("DATA x", second.ask("Echo x"));
		second.mOut.println("Quit");
		assertServerEnds();
	}
}
