/*
 * Carries plain local TCP connections to a remote host over TLS. start binds one loopback listener
 * per PORTS pair and gives each listener its own daemon accept thread. Each accepted client takes
 * a permit from the shared semaphore and is handed to a worker running connect. connect opens the
 * TLS link to the paired remote port, then runs two pipe loops, one on its own thread and one
 * inline, until either side ends. Its finally block closes all sockets and returns the permit.
 */
package com.zennevan.bridge;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Listens on local ports and forwards each plain connection to the matching remote port over TLS.
 */
public final class SecureBridge {
    private static final String HOST = "relay.example";
    /**
     * Each row pairs a loopback listen port with a remote TLS port, so a client on 6688 is carried
     * to remote port 16688.
     */
    private static final int[][] PORTS = {{6688, 16688}, {1801, 11801}, {2100, 12100}, {2801, 12801}};
    /**
     * Caps bridged connections at 48 across all listeners; a client that arrives when no permit is
     * free is closed at once.
     */
    private static final Semaphore slots = new Semaphore(48);
    /**
     * Guarded by the class lock that start holds, and set only after every listener has bound.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }

        ServerSocket[] listeners = new ServerSocket[PORTS.length];
        // All ports are bound before any accept thread starts, so a clash on one port leaves
        // nothing running; started stays false, so start can be called again.
        try {
            for (int index = 0; index < PORTS.length; index++) {
                listeners[index] = new ServerSocket();
                listeners[index].setReuseAddress(true);
                // Binds to loopback only, with a backlog of 16 pending connections.
                listeners[index].bind(new InetSocketAddress("127.0.0.1", PORTS[index][0]), 16);
            }
        } catch (IOException exception) {
            for (ServerSocket listener : listeners) {
                if (listener != null) {
                    try {
                        listener.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            throw new IllegalStateException("Cannot start secure game bridge", exception);
        }
        started = true;

        for (int index = 0; index < PORTS.length; index++) {
            ServerSocket listener = listeners[index];
            int remotePort = PORTS[index][1];
            Thread acceptor = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket client = listener.accept();
                        if (!slots.tryAcquire()) {
                            client.close();
                            continue;
                        }
                        Thread worker = new Thread(() -> connect(client, remotePort), "ZenneVan TLS");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException ignored) {
                        // Only closing the listener ends the loop; a failed accept or close does not.
                    }
                }
            }, "ZenneVan listener");
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    private static void connect(Socket client, int remotePort) {
        Socket plain = new Socket();
        SSLSocket remote = null;
        try {
            plain.connect(new InetSocketAddress(HOST, remotePort), 15000);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose is true, so closing the TLS socket also closes plain; plain is still
            // closed directly for failures that happen before remote is set.
            SSLSocket secure = (SSLSocket) factory.createSocket(plain, HOST, remotePort, true);
            remote = secure;
            SSLParameters parameters = secure.getSSLParameters();
            // Makes the handshake check the server certificate against HOST.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);
            // Limits the handshake to 15 seconds; 0 then removes the timeout so idle connections
            // are not dropped.
            secure.setSoTimeout(15000);
            secure.startHandshake();
            secure.setSoTimeout(0);
            client.setTcpNoDelay(true);
            secure.setTcpNoDelay(true);

            Thread reverse = new Thread(() -> pipe(client, secure), "ZenneVan outbound");
            reverse.setDaemon(true);
            reverse.start();
            // Whichever direction ends first closes both sockets, which unblocks the other pipe's
            // read.
            pipe(secure, client);
        } catch (IOException exception) {
            Log.w("ZenneVan", "Secure connection failed: " + exception.getClass().getSimpleName());
        } finally {
            close(client);
            close(remote);
            close(plain);
            // Runs after every connect attempt, so each permit taken in the accept loop is
            // returned once.
            slots.release();
        }
    }

    private static void pipe(Socket source, Socket target) {
        try {
            InputStream input = source.getInputStream();
            OutputStream output = target.getOutputStream();
            byte[] buffer = new byte[32768];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                output.write(buffer, 0, count);
                // Each chunk is flushed right away instead of being batched, which keeps latency
                // low along with TCP_NODELAY.
                output.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(source);
            close(target);
        }
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
