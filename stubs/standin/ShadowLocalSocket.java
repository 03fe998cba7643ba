/*
 * Stand-in for Android's local sockets, which Robolectric doesn't provide: connect joins the
 * socket to the service registered under the address's name in PropertyService, whose answer to
 * what is written becomes what there is to read.
 */
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private PropertyService service;
    private boolean closed;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private ByteArrayInputStream answer = new ByteArrayInputStream(new byte[0]);

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        service = PropertyService.find(endpoint.getName());
        if (service == null) {
            throw new IOException("no service " + endpoint.getName());
        }
    }

    @Implementation
    protected boolean isConnected() {
        return service != null && !closed;
    }

    /**
     * The timeout is ignored, unlike Android's LocalSocket, where it bounds how long a read may
     * block; here a read never blocks.
     */
    @Implementation
    protected void setSoTimeout(int n) {
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                request.write(b, off, len);
                byte[] reply = service.answer(request.toByteArray());
                if (reply != null) {
                    request.reset();
                    answer = new ByteArrayInputStream(reply);
                }
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                // This gives -1 as soon as the current answer is used up, whereas Android's socket
                // stream blocks until more data arrives or the peer closes.
                return answer.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return answer.read(b, off, len);
            }

            @Override
            public int available() {
                return answer.available();
            }
        };
    }

    @Implementation protected void shutdownInput() { }
    @Implementation protected void shutdownOutput() { }

    /**
     * This only marks the socket closed, so streams already handed out keep working, unlike
     * Android, whose close also ends them.
     */
    @Implementation
    protected void close() {
        closed = true;
    }
}
