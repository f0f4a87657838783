package net.wimpi.telnetd.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evvovan.oesocketserver.TestServer;

public class OIioTest {

    private static final String D = "\u0001";
    private TestServer server;

    @Before
    public void start() throws Exception {
        server = new TestServer(new Properties(), 0, "sock-7");
    }

    @After
    public void stop() {
        server.close();
    }

    private OIio client(String application) {
        OIio io = new OIio();
        io.setServer("127.0.0.1");
        io.setPort(server.port);
        io.setUserName("user");
        io.setPassword("pw");
        io.setApplicationName(application);
        return io;
    }

    @Test
    public void callsAnswersInterruptsListsAndDisconnects() throws Exception {
        OIio io = client("app");
        String[] login = io.connect();
        assertEquals("0", login[0]);
        assertEquals("APP", login[3]);
        assertEquals("USER", login[6]);
        assertEquals("REVCMD_LISTENER", login[7]);

        assertArrayEquals(new String[] {"0", "1", "row1"}, io.callRoutine("row1" + D + "?ask" + D + "row2"));
        assertArrayEquals(new String[] {"0", "3", "ask"}, io.doContinue());
        assertArrayEquals(new String[] {"0", "1", "yes"}, io.doResponse("yes"));
        assertArrayEquals(new String[] {"0", "1", "row2"}, io.doContinue());
        assertArrayEquals(new String[] {"0", "0"}, io.doContinue());

        assertArrayEquals(new String[] {"0", "1", "a"}, io.callRoutine("a" + D + "b"));
        assertArrayEquals(new String[] {"0", "4", "Program interrupted"}, io.doBreak());

        String[] list = io.doRawCall("-1" + D);
        assertEquals(1, list.length);
        assertTrue(list[0], list[0].startsWith("*\u00fc" + login[1] + "\u00fc" + login[2] + "\u00fcAPP\u00fc"));

        io.disconnect();
        assertEquals("", server.engines.listEngines("", "\u00fd", "\u00fc", null));
        assertNull(io.callRoutine("x"));
    }

    @Test
    public void refusedLoginLeavesOIioUnconnected() throws Exception {
        OIio io = client("");
        assertArrayEquals(new String[] {"1", "Login failed"}, io.connect());
        assertNull(io.callRoutine("x"));
    }

    @Test
    public void convertInputOutputEscapesDelimitersAndBack() {
        OIio io = new OIio();
        String raw = "a" + D + "b\u0019c";
        String escaped = io.convertInputOutput(raw, true);
        assertEquals("a\u00192b\u00191c", escaped);
        assertEquals(raw, io.convertInputOutput(escaped, false));
    }

    // runs the example with the given application and standard input, and gives what it printed
    private String runExample(String application, String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            OIioExample.main(new String[] {"127.0.0.1", "" + server.port, "user", "pw", application, "ROUTINE", "?name"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void exampleAnswersInputAndEndsOnARefusedLogin() throws Exception {
        assertEquals("0 | 3 | name\n0 | 1 | Ann\n0 | 0\n", runExample("app", "Ann\n"));
        assertEquals("Login refused: 1 | Login failed\n", runExample("", ""));
    }
}
