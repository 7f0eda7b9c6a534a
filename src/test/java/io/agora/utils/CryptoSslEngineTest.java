/*
 * Runs a TLS session between the client CryptoSslEngine and a JDK SSLEngine server.
 * ShadowCryptoSslEngine wires handle 42 to Server, so records the client sends arrive in
 * Server.write. write unwraps them and queues the server's reply records in toClient. deliverTo
 * hands those bytes back through OnTransportData. The shadow reports the handshake outcome per
 * handle.
 */
package io.agora.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.agora.AndroidKeyStores;
import standin.agora.Certs;
import standin.agora.ShadowCryptoSslEngine;

/** A TLS session over the native transport: the client engine against a TLS server. */
@RunWith(RobolectricTestRunner.class)
public class CryptoSslEngineTest {
    /**
     * The handle passed to Initialize, and the key under which the shadow wires the transport.
     */
    private static final long HANDLE = 42;

    /** The server end of the transport: a TLS server engine with the leaf certificate. */
    private static final class Server implements ShadowCryptoSslEngine.Transport {
        final SSLEngine engine;
        /**
         * Holds incoming bytes across writes. pump flips it before reading and compacts it
         * afterwards, so a partial record waits for the next write.
         */
        final ByteBuffer in = ByteBuffer.allocate(1 << 16);
        /**
         * Encrypted bytes waiting to go to the client.
         */
        final ByteArrayOutputStream toClient = new ByteArrayOutputStream();
        /**
         * Plaintext the server has decrypted.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Server() throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            // The empty password must match the one given to kmf.init below, or the key cannot be
            // read.
            keys.setKeyEntry("leaf", Certs.leafKey(), new char[0], new Certificate[] {Certs.cert("leaf.pem"), Certs.cert("ca.pem")});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            engine = context.createSSLEngine();
            engine.setUseClientMode(false);
        }

        @Override
        public void write(byte[] data) {
            in.put(data);
            try {
                pump();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Runs delegated tasks, wraps handshake output when asked, and otherwise unwraps incoming
         * bytes. It stops when nothing is left to read, or when a step moves no bytes and leaves
         * the handshake status unchanged. For example, a ClientHello is unwrapped, the status
         * turns to NEED_TASK and then NEED_WRAP, and the server's flight is written to net.
         */
        void pump() throws Exception {
            in.flip();
            ByteBuffer app = ByteBuffer.allocate(1 << 16);
            ByteBuffer net = ByteBuffer.allocate(1 << 16);
            boolean progress = true;
            while (progress) {
                SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
                SSLEngineResult result;
                if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    engine.getDelegatedTask().run();
                    continue;
                } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    result = engine.wrap(ByteBuffer.allocate(0), net);
                } else if (in.hasRemaining()) {
                    result = engine.unwrap(in, app);
                } else {
                    break;
                }
                // Without this check, a step that moves nothing would repeat forever.
                progress = result.bytesConsumed() + result.bytesProduced() > 0 || result.getHandshakeStatus() != status;
            }
            in.compact();
            // Only the part written so far, up to the buffer's position, is copied out.
            toClient.write(net.array(), 0, net.position());
            received.write(app.array(), 0, app.position());
        }

        void send(String text) throws Exception {
            ByteBuffer net = ByteBuffer.allocate(1 << 16);
            // A single wrap call, so the text must fit one TLS record.
            engine.wrap(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), net);
            toClient.write(net.array(), 0, net.position());
        }

        /** Hands what the server sent to the client engine, as native code does with transport data. */
        String deliverTo(CryptoSslEngine client) {
            // Drains toClient and feeds it to the client in at most eight calls.
            ByteBuffer data = ByteBuffer.wrap(toClient.toByteArray());
            toClient.reset();
            ByteBuffer out = ByteBuffer.allocate(1 << 15);
            for (int i = 0; data.hasRemaining() && i < 8; i++) {
                // A negative return means a failure or the peer's close, reported as null.
                if (client.OnTransportData(data, out) < 0) {
                    return null;
                }
            }
            // Handshake-only traffic yields an empty string.
            return new String(out.array(), 0, out.position(), StandardCharsets.UTF_8);
        }
    }

    private Server server;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStores.install();
        AndroidKeyStores.reset();
        ShadowCryptoSslEngine.reset();
        server = new Server();
        ShadowCryptoSslEngine.wire(HANDLE, server);
    }

    /**
     * Creates a client-mode engine that checks the server name against host and trusts the CA
     * fixture under the name "test-ca". Initialize binds it to the wired handle.
     */
    private CryptoSslEngine client(String host) {
        CryptoSslEngine client = CryptoSslEngine.Create(true);
        client.SetVerifyHost(host);
        client.SetUserCAs(Collections.singletonMap("test-ca", Certs.pem("ca.pem")));
        assertTrue(client.Initialize(HANDLE));
        return client;
    }

    @Test
    public void handshakeAndDataBothWays() throws Exception {
        CryptoSslEngine client = client(Certs.HOST);
        // BeginHandshake returns 1, and the ClientHello reaches the server at once through the
        // transport.
        assertEquals(1, client.BeginHandshake());
        // At most four round trips, stopping once the server has nothing left to send.
        for (int i = 0; i < 4 && server.toClient.size() > 0; i++) {
            assertEquals("", server.deliverTo(client));
        }
        assertEquals(Boolean.TRUE, ShadowCryptoSslEngine.handshake(HANDLE));

        ByteBuffer hello = ByteBuffer.wrap("hello server".getBytes(StandardCharsets.UTF_8));
        // 12 is the number of plaintext bytes accepted. The server decrypts them during the same
        // call.
        assertEquals(12, client.EncryptData(hello, ByteBuffer.allocate(1 << 15)));
        assertEquals("hello server", server.received.toString("UTF-8"));

        server.send("hello client");
        assertEquals("hello client", server.deliverTo(client));

        // closeOutbound followed by an empty wrap makes the server emit its close record.
        server.engine.closeOutbound();
        server.send("");
        assertEquals("the peer's close is reported", null, server.deliverTo(client));
    }

    @Test
    public void handshakeRecordSplitAcrossTwoReads() throws Exception {
        CryptoSslEngine client = client(Certs.HOST);
        assertEquals(1, client.BeginHandshake());
        byte[] flight = server.toClient.toByteArray();
        server.toClient.reset();
        // Only 3 bytes, fewer than a record header, so the client returns 0 and waits. compact
        // keeps them, and the rest of the flight is appended after them.
        ByteBuffer in = ByteBuffer.allocate(flight.length).put(flight, 0, 3).flip();
        assertEquals(0, client.OnTransportData(in, ByteBuffer.allocate(0)));
        in.compact().put(flight, 3, flight.length - 3).flip();
        for (int i = 0; in.hasRemaining() && i < 8; i++) {
            assertEquals(0, client.OnTransportData(in, ByteBuffer.allocate(1 << 15)));
        }
        for (int i = 0; i < 4 && server.toClient.size() > 0; i++) {
            assertEquals("", server.deliverTo(client));
        }
        assertEquals(Boolean.TRUE, ShadowCryptoSslEngine.handshake(HANDLE));
    }

    @Test
    public void wrongHostIsRefused() throws Exception {
        // The certificate does not match this name. The handshake fails, and EncryptData returns
        // -1 afterwards.
        CryptoSslEngine client = client("other.example.test");
        assertEquals(1, client.BeginHandshake());
        assertEquals(null, server.deliverTo(client));
        assertEquals(Boolean.FALSE, ShadowCryptoSslEngine.handshake(HANDLE));
        assertEquals(-1, client.EncryptData(ByteBuffer.wrap(new byte[4]), ByteBuffer.allocate(1 << 15)));
    }
}
