/*
 * Stand-in for the device's property service on the local socket "zk_prop": a request is the
 * command (4 bytes little-endian, 1 reads), the key's length (4 bytes little-endian) and the key;
 * the answer is the value's length (4 bytes little-endian) and the value, length 0 for an unknown
 * key.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyService {
    private static final Map<String, PropertyService> SERVICES = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public static PropertyService register(String name) {
        PropertyService service = new PropertyService();
        SERVICES.put(name, service);
        return service;
    }

    public static void unregister(String name) {
        SERVICES.remove(name);
    }

    static PropertyService find(String name) {
        return SERVICES.get(name);
    }

    public PropertyService put(String key, String value) {
        properties.put(key, value);
        return this;
    }

    /** The answer to a whole request; null while the request is incomplete. */
    byte[] answer(byte[] request) {
        if (request.length < 8) {
            return null;
        }
        int keyLength = le(request, 4);
        if (request.length < 8 + keyLength) {
            return null;
        }
        String key = new String(request, 8, keyLength, StandardCharsets.UTF_8);
        String value = le(request, 0) == 1 ? properties.get(key) : null;
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        byte[] answer = new byte[4 + bytes.length];
        for (int i = 0; i < 4; i++) {
            answer[i] = (byte) (bytes.length >> (8 * i));
        }
        System.arraycopy(bytes, 0, answer, 4, bytes.length);
        return answer;
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
    }
}
