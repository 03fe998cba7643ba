/*
 * Stand-in for the serial lines of a device: a device stand-in registers itself for a path (the
 * path is only a key; nothing opens the machine's own /dev nodes), and an open of that path gets a
 * real file descriptor, one end of a Unix-domain socket whose other end the stand-in serves in
 * this JVM. Taking the descriptor needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
 */
package standin;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SerialDevices {
    /** A device on a serial line: it reads what the host writes and answers, until the line closes. */
    public interface Device {
        void serve(InputStream in, OutputStream out) throws IOException;
    }

    /** The host's end of an open line. */
    public static final class Link {
        public final FileDescriptor fd;
        private final SocketChannel channel;

        Link(SocketChannel channel, FileDescriptor fd) {
            this.channel = channel;
            this.fd = fd;
        }

        public void close() {
            try {
                channel.close();
            } catch (IOException ignored) {
                // the descriptor may already be closed by the streams built on it
            }
        }
    }

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    private SerialDevices() {
    }

    public static void register(String path, Device device) {
        DEVICES.put(path, device);
    }

    public static void unregister(String path) {
        DEVICES.remove(path);
    }

    /** Opens a line to the device registered for path; null when there is none. */
    public static Link connect(String path) throws IOException {
        Device device = DEVICES.get(path);
        if (device == null) {
            return null;
        }
        Path dir = Files.createTempDirectory("serial");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("line"));
        SocketChannel host;
        SocketChannel peer;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            host = SocketChannel.open(address);
            peer = server.accept();
        } finally {
            Files.deleteIfExists(dir.resolve("line"));
            Files.deleteIfExists(dir);
        }
        Thread thread = new Thread(() -> {
            try (SocketChannel line = peer) {
                device.serve(Channels.newInputStream(line), Channels.newOutputStream(line));
            } catch (IOException ignored) {
                // the host closed the line
            }
        }, "serial " + path);
        thread.setDaemon(true);
        thread.start();
        try {
            Field fd = host.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            // The descriptor handed back belongs to a connected socket, not a terminal, so
            // terminal calls on it such as setting a baud rate with tcsetattr fail, unlike on a
            // serial port device.
            return new Link(host, (FileDescriptor) fd.get(host));
        } catch (ReflectiveOperationException e) {
            host.close();
            throw new IOException("no descriptor for " + path, e);
        }
    }
}
