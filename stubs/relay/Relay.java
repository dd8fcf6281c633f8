// Stand-in for the relay at relay.example, which is not reachable here: a TLS echo server on
// loopback. Its key comes from -Djavax.net.ssl.keyStore (stubs/relay.p12).
package relay;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

public final class Relay {
    /** Echoes each connection on the port until it closes; close the returned socket to stop. */
    public static ServerSocket listen(int port) throws IOException {
        ServerSocket server = SSLServerSocketFactory.getDefault()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread echo = new Thread(() -> echo(client));
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException exception) {
                    break;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void echo(Socket client) {
        try (client) {
            InputStream input = client.getInputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                client.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException ignored) {
        }
    }
}
