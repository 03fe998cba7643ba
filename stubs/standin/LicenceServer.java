/*
 * Stand-in for the face licence servers: a server on loopback that reads each request (a 4-byte
 * big-endian length and the device's request code, as the clients frame it), keeps it, and always
 * refuses, answering a frame of length 0 and closing the line. Point the clients at it with the
 * system properties "licence.server.host" and "licence.server.port".
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer implements AutoCloseable {
    private final ServerSocket server;
    /** The request codes received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenceServer() throws IOException {
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "licence server");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("licence.server.host", server.getInetAddress().getHostAddress());
        System.setProperty("licence.server.port", String.valueOf(server.getLocalPort()));
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                int length = in.readInt();
                if (length > 0 && length <= 4096) {
                    byte[] code = new byte[length];
                    in.readFully(code);
                    requests.add(new String(code, java.nio.charset.StandardCharsets.US_ASCII));
                }
                OutputStream out = client.getOutputStream();
                out.write(new byte[4]);
                out.flush();
            } catch (IOException e) {
                // a client that went away, or the server closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        System.clearProperty("licence.server.host");
        System.clearProperty("licence.server.port");
    }
}
