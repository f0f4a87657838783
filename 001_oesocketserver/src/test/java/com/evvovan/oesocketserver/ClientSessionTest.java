package com.evvovan.oesocketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ClientSessionTest {

	private static final String D = "\u0001";
	private TestServer server;

	private TestServer start(int debugLevel, String... settings) throws Exception {
		Properties props = new Properties();
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty(settings[i], settings[i + 1]);
		return server = new TestServer(props, debugLevel, "sock-7");
	}

	@After
	public void stop() {
		if (server != null)
			server.close();
	}

	// the engine list as the server gives it: fields split by \u00fc, engines ended by \u00fd
	private static String listed(String prefix, String loginReply, String state) {
		return prefix + loginReply.substring(2).replace(D, "\u00fc") + "\u00fc" + state + "\u00fd";
	}

	@Test
	public void loginCallReloginAndLogoffInMode0() throws Exception {
		start(0);
		try (TestServer.Client client = server.connect()) {
			String login = client.request("1", "USER", "PW", "APP", "0");
			assertTrue(login, login.matches("0\u0001\\\\\\\\\\.\\\\L\\d+\u0001Q\\d+\u0001APP\u000165\u00011\u0001USER\u0001"));
			assertEquals("0" + D + "row1\r\na\u00191b" + D, client.request("3", "row1", "a\u0019b"));
			// a login while logged in keeps the engine's server name
			assertEquals(login.split(D)[1], client.request("1", "USER", "PW", "APP", "0").split(D)[1]);
			assertEquals("0" + D, client.request("2"));
			assertEquals("1" + D + "Login failed", client.request("1", "USER", "PW", "", "0"));
		}
	}

	@Test
	public void mode1PollsRespondsAndInterrupts() throws Exception {
		start(0);
		try (TestServer.Client client = server.connect()) {
			assertTrue(client.request("1", "USER", "PW", "APP", "1").startsWith("0" + D));
			assertEquals("0" + D + "1" + D + "row1" + D, client.request("3", "row1", "?ask", "row2"));
			assertEquals("0" + D + "3" + D + "ask" + D, client.request("18"));
			// the answer is unescaped on its way in and escaped again on its way out
			assertEquals("0" + D + "1" + D + "y\u00191" + D, client.request("19", "y\u00191"));
			assertEquals("0" + D + "1" + D + "row2" + D, client.request("18"));
			assertEquals("0" + D + "0" + D + D, client.request("18"));

			assertEquals("0" + D + "1" + D + "a" + D, client.request("3", "a", "b"));
			assertEquals("0" + D + "4" + D + "Program interrupted" + D, client.request("100"));
			// an input request with no prompt text
			assertEquals("0" + D + "3" + D + D, client.request("3", "?"));
		}
	}

	@Test
	public void listAndShutDownEngines() throws Exception {
		start(0, "ControlPassword", "secret", "Encoding", "UTF-8");
		try (TestServer.Client client = server.connect(); TestServer.Client pooled = server.connect()) {
			String login = client.request("1", "USER", "PW", "APP", "0");
			// the length field counts the bytes of the encoded reply; the client reads them as ISO-8859-1
			String list = new String(listed("*\u00fc", login, "LOGGED IN").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
			assertEquals(list, client.request("-1"));
			assertEquals("0" + D + "RCHAR_LISTU 1," + list + "(." + D, client.request("-1", "x"));

			assertEquals("Access denied", client.request("-2", "WINWIN"));
			assertEquals("Access denied", client.request("-3"));
			pooled.request("1", "USER", "PW", "APP", "2");
			assertEquals("Idle Engines shut down", client.request("-2", "secret"));
			assertEquals(list, client.request("-1"));
			assertEquals("All Engines shut down", client.request("-3", "secret"));
			assertEquals("", client.request("-1"));
		}
	}

	@Test
	public void phantomsRunTheirLoginAndCalls() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			start(3, "AutoStart", "SRV,APP,AUTOUSER,PW", "ControlPassword", "secret");
			try (TestServer.Client client = server.connect()) {
				assertEquals("Access denied", client.request("-4", "1\u0002USER\u0002PW\u0002APP\u00020", "3\u0002hello\u0002world"));
				assertEquals("Phantom started", client.request("-4", "secret", "1\u0002USER\u0002PW\u0002APP\u00020", "3\u0002hello\u0002world"));
			}
			OEngine engine = server.engines.checkOut(true, "", "APP", "USER", "PW", "", "65", "1", "1", false, "sock-7");
			engine.runRequest(new String[] {"3", "?\u00063" + D + "1\u0002USER\u0002PW\u0002APP\u00020" + D + "3\u0002local"});
			assertEquals("1" + D + "Phantom started" + D, engine.lastResult);
			server.joinPhantoms();
		} finally {
			System.setOut(out);
		}
		String log = printed.toString("ISO-8859-1");
		assertTrue(log, log.matches("(?s).*outputLine is \\*0\u0001SRV\u0001Q\\d+\u0001APP\u000165\u00011\u0001AUTOUSER\u0001\\*.*"));
		assertTrue(log, log.contains("outputLine is *0" + D + "hello\r\nworld" + D + "*"));
		assertTrue(log, log.contains("outputLine is *0" + D + "local" + D + "*"));
	}

	@Test
	public void localRequestsOfTheEngine() throws Exception {
		start(0);
		try (TestServer.Client client = server.connect()) {
			String login = client.request("1", "USER", "PW", "APP", "1");
			assertEquals("0" + D + "1" + D + "sock-7" + D, client.request("3", "?\u00061", "?\u00064", "?\u00062"));
			assertEquals("0" + D + "1" + D + "1.0.0c " + login.split(D)[1] + D, client.request("18"));
			assertEquals("0" + D + "1" + D + listed("*\u00fc", login, "LOGGED IN") + D, client.request("18"));
		}
	}

	@Test
	public void keepAliveKeepsAnIdleEngineForTheSameLogin() throws Exception {
		start(0, "KeepAlive", "1");
		TestServer.Client first = server.connect();
		first.request("1", "USER", "PW", "APP", "1");
		assertEquals("0" + D + "1" + D + "x" + D, first.request("3", "x"));
		assertEquals("0" + D + "0" + D + D, first.request("18"));
		first.close();
		for (int i = 0; i < 100 && !server.engines.listEngines("", "\u00fd", "\u00fc", null).contains("ABANDONED"); i++)
			Thread.sleep(50);
		try (TestServer.Client other = server.connect()) {
			// another password gets an engine of its own
			assertTrue(other.request("1", "USER", "pw", "APP", "1").endsWith(D + "USER" + D));
		}
		try (TestServer.Client second = server.connect()) {
			// the engine taken back gives its saved last result instead of a new summary
			assertEquals("0" + D + "0" + D + D, second.request("1", "USER", "PW", "APP", "1"));
		}
	}

	@Test
	public void pooledEnginesAreReusedAndCleanedUp() throws Exception {
		start(0);
		String login;
		try (TestServer.Client first = server.connect()) {
			login = first.request("1", "USER", "PW", "APP", "2");
			assertEquals("0" + D + "x" + D, first.request("3", "x"));
		}
		try (TestServer.Client other = server.connect()) {
			assertNotEquals(login, other.request("1", "USER", "pw", "APP", "2"));
		}
		try (TestServer.Client second = server.connect()) {
			assertEquals(login, second.request("1", "USER", "PW", "APP", "2"));
			// no ControlPassword set: no password is taken
			assertEquals("Access denied", second.request("-2", "WINWIN"));
			server.engines.cleanupIdle(60);
			assertTrue(second.request("-1").startsWith(login.substring(2).replace(D, "\u00fc") + "\u00fc"));
			server.engines.cleanupIdle(0);
			assertEquals("", second.request("-1"));
		}
	}
}
