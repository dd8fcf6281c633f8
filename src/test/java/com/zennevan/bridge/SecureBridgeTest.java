/*
 * Checks that when one of the bridge's four ports is already bound, SecureBridge.start throws
 * IllegalStateException and frees the ports it had bound. A later start must then succeed, and so
 * must a second one.
 */
package com.zennevan.bridge;

import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SecureBridgeTest {
    private static final int[] PORTS = {6688, 1801, 2100, 2801};

    @Test
    public void failedStartFreesItsPortsAndCanBeRetried() throws IOException {
        try (ServerSocket taken = bind(2100)) {
            assertThrows(IllegalStateException.class, SecureBridge::start);
            for (int port : PORTS) {
                if (port != 2100) {
                    // Binding succeeds only if the failed start released this port.
                    bind(port).close();
                }
            }
        }
        SecureBridge.start();
        // A repeated start after a successful one must not throw.
        SecureBridge.start();
        for (int port : PORTS) {
            new Socket("127.0.0.1", port).close();
        }
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        return socket;
    }
}
