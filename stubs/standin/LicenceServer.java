/*
 * Stand-in for the face licence servers: a server on loopback that reads each request (a 4-byte
 * big-endian length and the device's request code, as the clients frame it), keeps it, and always
 * refuses: it answers a header that announces a key and closes the line without sending the key,
 * which both clients read as a refusal. Point the clients at it with the system properties
 * "licence.server.host" and "licence.server.port".
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer implements AutoCloseable {
    /** The key length the refusal's header announces. */
    private static final int ANNOUNCED_KEY_LENGTH = 256;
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
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeInt(ANNOUNCED_KEY_LENGTH);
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
