/*
 * Checks under Robolectric that the application class the manifest names starts the bridge, so its
 * four local ports accept connections without any test calling SecureBridge.start. Three tests
 * drive traffic through the bridge: each local port's bytes must come back from an echo server
 * that Relay.listen opens on the paired relay port. A relay that cannot be reached must close the
 * client and log a line. At most 48 connections are served at once.
 */
package com.zennevan.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import relay.Relay;

@RunWith(RobolectricTestRunner.class)
public class BridgeApplicationTest {
    /**
     * Each pair is {local port, relay port}, and the relay port is the local port plus 10000, e.g.
     * 6688 goes to 16688.
     */
    private static final int[][] PORTS = {{6688, 16688}, {1801, 11801}, {2100, 12100}, {2801, 12801}};

    @Test
    public void manifestStartsTheBridge() throws IOException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BridgeApplication);
        for (int[] pair : PORTS) {
            new Socket("127.0.0.1", pair[0]).close();
        }
    }

    @Test
    public void eachLocalPortReachesItsRelayPort() throws IOException {
        for (int[] pair : PORTS) {
            // Resources close in reverse order, so the client closes before the relay stops
            // listening.
            try (ServerSocket relay = Relay.listen(pair[1]); Socket client = open(pair[0])) {
                assertTrue(echoes(client));
            }
        }
    }

    @Test
    public void unreachableRelayClosesTheClientAndLogs() throws IOException {
        try (Socket client = open(6688)) {
            // Nothing listens on 16688 here, so the bridge ends the client's stream and read
            // returns -1 instead of waiting for the timeout.
            assertEquals(-1, client.getInputStream().read());
        }
        // get(0) relies on this failure being the first entry logged under the tag in this test.
        assertEquals("Secure connection failed: ConnectException",
                ShadowLog.getLogsForTag("ZenneVan").get(0).msg);
    }

    @Test
    public void at48ConnectionsNewClientsAreDroppedUntilOneCloses() throws Exception {
        List<Socket> clients = new ArrayList<>();
        try (ServerSocket relay = Relay.listen(16688)) {
            for (int index = 0; index < 48; index++) {
                clients.add(open(6688));
                assertTrue(echoes(clients.get(index)));
            }
            // The 49th connection counts as dropped when its stream ends at once.
            try (Socket dropped = open(6688)) {
                assertEquals(-1, dropped.getInputStream().read());
            }
            clients.remove(0).close();
            boolean served = false;
            // The slot is freed some time after the client closes, so a new client is tried up to
            // 50 times, 100 ms apart, about 5 seconds in all.
            for (int tries = 0; tries < 50 && !served; tries++) {
                Thread.sleep(100);
                try (Socket client = open(6688)) {
                    served = echoes(client);
                }
            }
            assertTrue(served);
        } finally {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    private static Socket open(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A 10 s read timeout makes a stalled bridge fail the test with SocketTimeoutException
        // rather than hang.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Whether "hi" written to the socket comes back. */
    private static boolean echoes(Socket socket) throws IOException {
        socket.getOutputStream().write("hi".getBytes());
        // readNBytes returns fewer than 2 bytes only at end of stream, and then the comparison
        // yields false.
        byte[] reply = socket.getInputStream().readNBytes(2);
        return new String(reply).equals("hi");
    }
}
