/*
 * Loads Voip applets through AppletViewer and checks the page functions they call, as recorded in
 * JSObject.calls. Before each test, newPage clears those calls and puts in a fresh window, and
 * after each test closePage stops the last loaded applet. The servers are either VoIPServer on a
 * free port or a one-shot helper that writes canned lines. The shared UDP sink provides a port the
 * applet can send to. The applet reports from its own thread, so await polls the calls instead of
 * reading them once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import netscape.javascript.JSObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VoipTest {
    /** Takes the datagrams that the applet sends to the port line of the helper server. */
    private static DatagramSocket sink;
    /**
     * Holds only the latest loaded applet, so when a test loads several, closePage stops only the
     * last.
     */
    private Voip applet;

    @Before
    public void newPage() throws IOException {
        JSObject.calls.clear();
        JSObject.window = new JSObject();
        // Created once and kept open across tests, since it is static, so every port line names
        // the same live UDP port.
        if (sink == null) {
            sink = new DatagramSocket();
        }
    }

    @After
    public void closePage() {
        if (applet != null) {
            applet.stop();
        }
    }

    private static Voip load(String debug, String ip, int port) {
        return AppletViewer.load("debug=" + debug, "width=300", "height=300", "ip=" + ip, "port=" + port,
                "chunkSize=64", "chunkCount=20");
    }

    /** Waits until the page has had count calls that start with prefix, and returns them. */
    private static List<String> await(String prefix, int count) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, before failing the test.
        for (int tries = 0; tries < 100; tries++) {
            List<String> found = called(prefix);
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        fail("no " + count + " calls of " + prefix + " in " + JSObject.calls);
        // Never reached because fail throws, but the method still needs a return to compile.
        return null;
    }

    private static List<String> called(String prefix) {
        return JSObject.calls.stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
    }

    /** A server that reads the request line, writes the lines it is given and closes. */
    private static int helper(String... lines) throws IOException {
        // Port 0 picks a free port, and the socket is already listening when its port is returned,
        // so the applet can connect before the thread calls accept.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Closing both sockets after the lines are written ends the stream, so with no lines
            // the applet sees the connection close right after its request.
            try (ServerSocket listening = server; Socket client = listening.accept()) {
                new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                for (String line : lines) {
                    client.getOutputStream().write((line + "\n").getBytes());
                }
            } catch (IOException e) {
                // An exception here ends only this thread and does not fail the test.
                throw new RuntimeException(e);
            }
        }).start();
        return server.getLocalPort();
    }

    private static String portLine() {
        return "port:" + sink.getLocalPort();
    }

    @Test
    public void loadsReadyAndAnswersJavaVersion() {
        applet = load("0", "127.0.0.1", 7777);
        assertEquals(List.of("callVoipAppletReady()"), JSObject.calls);
        assertEquals(System.getProperty("java.version"), applet.getJavaVersion());
    }

    @Test
    public void emptyIpIsAnAppletError() {
        applet = load("0", "", 7777);
        assertTrue(JSObject.calls.toString(), JSObject.calls.contains("callSetAppletError()"));
    }

    @Test
    public void logsToThePageOnlyInDebugAndToTheTextAreaWhenCallLogFails() {
        applet = load("1", "127.0.0.1", 7777);
        assertEquals(List.of("callLog(VoIP | INFO: Połączenie z serwerem: 127.0.0.1\n)"), called("callLog("));

        JSObject.calls.clear();
        applet = load("0", "127.0.0.1", 7777);
        assertEquals(List.of(), called("callLog("));

        // Makes only callLog throw, so the logged text and the exception's message must show up in
        // the applet's outputArea instead.
        JSObject.window = new JSObject() {
            @Override
            public Object call(String methodName, Object[] args) {
                if (methodName.equals("callLog")) {
                    throw new RuntimeException("brak funkcji callLog");
                }
                return super.call(methodName, args);
            }
        };
        applet = load("1", "127.0.0.1", 7777);
        assertEquals("VoIP | INFO: Połączenie z serwerem: 127.0.0.1\n\nbrak funkcji callLog", applet.outputArea.getText());
    }

    @Test
    public void testsAgainstTheServerAndAgainAfterRestart() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            try {
                VoIPServer.serve(server);
            } catch (IOException e) {
                // the test has ended
            }
        });
        // The daemon flag keeps serve's endless loop from holding the JVM open, and closing the
        // server at the end makes its accept throw.
        serving.setDaemon(true);
        serving.start();
        applet = load("0", "127.0.0.1", server.getLocalPort());
        applet.startTest();
        // Expects a jitter with one or two decimals and a loss of 0.0, since every datagram
        // reaches the local server.
        assertTrue(await("callSetVoIPResult(", 1).get(0).matches("callSetVoIPResult\\(\\d+\\.\\d{1,2}, 0\\.0\\)"));
        applet.restartClient();
        assertTrue(await("callSetVoIPResult(", 2).get(1).matches("callSetVoIPResult\\(\\d+\\.\\d{1,2}, 0\\.0\\)"));
        server.close();
    }

    @Test
    public void serverFailuresAreAppletErrors() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Three failures: a refused connection, a server that closes without a port line, and one
        // that gives a port but never a result.
        int[] ports = {closed.getLocalPort(), helper(), helper(portLine())};
        for (int port : ports) {
            JSObject.calls.clear();
            applet = load("0", "127.0.0.1", port);
            applet.startTest();
            await("callSetAppletError(", 1);
            assertEquals(List.of(), called("callSetVoIPResult("));
        }
    }

    @Test
    public void stopInThePauseEndsTheTestWithoutResult() throws Exception {
        // The result line is sent at once, but the test stops the applet while it sleeps before
        // sending, so no result may be reported.
        applet = load("1", "127.0.0.1", helper(portLine(), "0.5:20"));
        applet.startTest();
        await("callLog(VoIP | INFO: Idę spać", 1);
        Thread test = applet.runThread;
        applet.stop();
        test.join(3000);
        assertFalse(test.isAlive());
        assertEquals(List.of(), called("callSetVoIPResult("));
    }

    @Test
    public void roundsJitterAndLossHalfUp() throws Exception {
        // With chunkCount 20, 17 received means 3 lost, 0.15, and the expected 2.68 and 0.2 show
        // both values rounded half up.
        applet = load("0", "127.0.0.1", helper(portLine(), "2.675:17"));
        applet.startTest();
        assertEquals(List.of("callSetVoIPResult(2.68, 0.2)"), await("callSetVoIPResult(", 1));
    }
}
