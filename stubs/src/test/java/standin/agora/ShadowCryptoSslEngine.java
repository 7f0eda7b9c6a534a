package standin.agora;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native TLS transport behind CryptoSslEngine (the engine library is not here):
 * what the Java engine writes for a native handle goes to the transport wired to that handle, and
 * the handshake result the Java engine reports is kept for the handle.
 */
@Implements(className = "io.agora.utils.CryptoSslEngine", isInAndroidSdk = false)
public class ShadowCryptoSslEngine {
    /** The other end of a native handle's connection. */
    public interface Transport {
        void write(byte[] data);
    }

    private static final Map<Long, Transport> transports = new HashMap<>();
    private static final Map<Long, Boolean> handshakes = new HashMap<>();

    /** Forgets every transport and result; tests call it first. */
    public static synchronized void reset() {
        transports.clear();
        handshakes.clear();
    }

    /** Wires a native handle to a transport, as the native engine does before Initialize. */
    public static synchronized void wire(long handle, Transport transport) {
        transports.put(handle, transport);
    }

    /** The last handshake result reported for the handle, or null before any. */
    public static synchronized Boolean handshake(long handle) {
        return handshakes.get(handle);
    }

    /** Sends size bytes from the start of the buffer, as native code reads a direct buffer. */
    @Implementation
    protected static long nativeTransportWrite(long handle, ByteBuffer data, long size) {
        Transport transport;
        synchronized (ShadowCryptoSslEngine.class) {
            transport = transports.get(handle);
        }
        if (transport == null) {
            return -1;
        }
        byte[] bytes = new byte[(int) size];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        transport.write(bytes);
        return size;
    }

    @Implementation
    protected static synchronized void nativeNotifyHandshakeStatus(long handle, boolean succ) {
        handshakes.put(handle, succ);
    }
}
