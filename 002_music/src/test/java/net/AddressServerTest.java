/*
 * Starts OutsideServers on a free port before each test and points the JVM's HTTP proxy properties
 * at it, so every URL connection the code under test opens reaches it, whatever the host; the
 * properties are cleared after each test. The tests check that a server in address mode registers
 * the port it actually bound, and that the key from registration works as a password next to the
 * real one. They also check that a failed registration is recorded as an error, and that the setup
 * wizard's network test passes only while the outside servers answer.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import net.auth.DualPasswordUserAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.OutsideServers;
import testsupport.TestClient;
import testsupport.TestServer;
import ui.ErrorMessage;
import ui.gui.options.NetworkTestListener;
import ui.gui.options.NetworkTestingThread;

/**
 * Address-server mode and the setup wizard's network test, against the stand-in for the outside
 * servers; the programs keep their URLs and reach it through the JVM's proxy settings.
 */
public class AddressServerTest {
	private OutsideServers outside;

	@Before
	public void startStandIn() throws Exception {
		outside = new OutsideServers(0);
		proxyTo(outside.getPort());
	}

	@After
	public void stopStandIn() {
		outside.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	private static String lookup(String user) throws Exception {
		InputStream in = new URL("http://address.example/server.php?lookup=" + user).openStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// response body.
		String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return s;
	}

	@Test
	public void addressModeRegisters() throws Exception {
		TestServer server = new TestServer(TestServer.tempDir(), "secret");
		// CustomAddressMode 0 turns address mode on; TestServer otherwise sets it to 1.
		server.cfg.dbgsetint("CustomAddressMode", 0);
		server.cfg.dbgsetint("ServerPortMaxOffset", 3);
		server.cfg.dbgsetstr("Username", "me@example.com");
		// Holding ServerPort open forces the server onto a following port, within the offset of 3.
		java.net.ServerSocket taken = new java.net.ServerSocket(server.port);
		server.start();
		try {
			// the first free port from ServerPort on
			int port = server.port + 1;
			assertEquals("addr=127.0.0.1:" + port, lookup("me%40example.com"));
			// Moving off ServerPort is recorded as priport; a failed registration would add
			// regserv, which the length check rules out.
			assertEquals("priport", server.ns.getErrors()[0].getMessage());
			assertEquals(1, server.ns.getErrors().length); // and no regserv
			TestClient c = TestClient.login(port, "secret");
			assertEquals(0x103, TestClient.type(c.read()));
			c.close();
		} finally {
			server.stop();
			taken.close();
		}
	}

	@Test
	public void theKeyIsASecondPassword() throws Exception {
		TestServer server = new TestServer(TestServer.tempDir(), "secret");
		server.cfg.dbgsetstr("Username", "me@example.com");
		final AddressServer as = new AddressServer(server.cfg);
		assertTrue(as.registerServer(server.port));
		assertTrue(as.getKey().length() > 0);
		DualPasswordUserAuthenticator auth = new DualPasswordUserAuthenticator("secret", "x", 2000, as);
		for (String pw : new String[] { as.getKey(), "secret", "wrong" }) {
			java.net.ServerSocket ss = new java.net.ServerSocket(0);
			final TestClient c = new TestClient(ss.getLocalPort());
			UserSession us = new UserSession(server.ns, ss.accept());
			final String password = pw;
			// The client answers from its own thread, because allowConnection runs on this thread
			// and waits for the reply.
			new Thread() {
				public void run() {
					try {
						c.readChallenge();
						c.send(2, TestClient.lameCode(c.challenge, password));
					} catch (Exception e) {
					}
				}
			}.start();
			// pw serves as the failure message; the key and the real password pass, and only wrong
			// fails.
			assertEquals(pw, !pw.equals("wrong"), auth.allowConnection(us));
			c.close();
			ss.close();
		}
	}

	@Test
	public void failedRegistrationIsRecorded() throws Exception {
		// With OutsideServers stopped, registration has no server to reach.
		outside.stop();
		TestServer server = new TestServer(TestServer.tempDir(), "secret");
		server.cfg.dbgsetint("CustomAddressMode", 0);
		server.cfg.dbgsetstr("Username", "me@example.com");
		AddressServer as = new AddressServer(server.cfg);
		assertFalse(as.registerServer(server.port));
		server.start();
		boolean recorded = false;
		for (ErrorMessage e : server.ns.getErrors()) {
			recorded |= e.getMessage().equals("regserv");
		}
		server.stop();
		assertTrue(recorded);
	}

	/**
	 * Keeps each direction's outcome as pass or as the error string the thread reported.
	 */
	private static class Results implements NetworkTestListener {
		String out = "", in = "";

		public void outboundComplete(boolean pass, String error) {
			out = pass ? "pass" : error;
		}

		public void inboundComplete(boolean pass, String error) {
			in = pass ? "pass" : error;
		}

		public void outboundBegin() {
		}

		public void inboundBegin() {
		}
	}

	private static Results networkTest() throws Exception {
		Results r = new Results();
		NetworkTestingThread t = new NetworkTestingThread(r,
				"http://testing.example:9176/testing.php", TestServer.freePort());
		t.runTests();
		// Waits at most 20 seconds for the testing thread to end.
		t.join(20000);
		return r;
	}

	@Test
	public void networkTestPassesWithTheTestingServer() throws Exception {
		Results r = networkTest();
		assertEquals("pass", r.out);
		assertEquals("pass", r.in);
	}

	@Test
	public void networkTestFailsWithoutIt() throws Exception {
		outside.stop();
		Results r = networkTest();
		// Without the outside servers, both directions fail with nts_ioer.
		assertEquals("nts_ioer", r.out);
		assertEquals("nts_ioer", r.in);
	}
}
