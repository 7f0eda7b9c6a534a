/*
 * Drives a javax.net.ssl SSLEngine for native code that owns the transport. Native code hands in
 * received bytes and plaintext, and outgoing TLS records go back through nativeTransportWrite with
 * the handle given to Initialize. Setup order matters: set the verify host, user CAs and cipher
 * suites, call Initialize to build the TLS context with a CryptoTrustManager and configure the
 * engine, then call BeginHandshake. OnTransportData runs the handshake state machine and, once the
 * handshake is done, decrypts incoming records; EncryptData works only after the handshake.
 * Success is reported once through nativeNotifyHandshakeStatus, and each failure is reported and
 * marks the engine broken.
 */
package io.agora.utils;

import io.agora.base.internal.CalledByNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

class CryptoSslEngine {
    private SSLContext context_;
    private SSLEngine engine_;
    /**
     * Opaque native handle passed back on every native callback; it stays 0 until Initialize
     * succeeds.
     */
    private long nativeHandle_ = 0;
    private boolean is_client_;
    /**
     * Set on handshake failure, after which OnTransportData returns -1 until BeginHandshake or a
     * finished handshake clears it.
     */
    private boolean broken_ = false;
    private String verify_host_;
    private Map<String, String> user_cas_;
    /**
     * Becomes true at the first finished handshake and is never reset; EncryptData and the decrypt
     * branch depend on it.
     */
    private boolean handshake_done_ = false;
    private List<String> ciphers_ = new ArrayList<>();
    /**
     * Zero-capacity buffer that stands in for a null input and serves as the empty source or
     * destination for handshake wrap and unwrap.
     */
    private ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private CryptoSslEngine(boolean is_client) {
        is_client_ = is_client;
    }

    @CalledByNative
    public static CryptoSslEngine Create(boolean is_client) {
        return new CryptoSslEngine(is_client);
    }

    @CalledByNative
    public void SetVerifyHost(String host) {
        verify_host_ = host;
    }

    @CalledByNative
    public void SetUserCAs(Map<String, String> user_ca) {
        user_cas_ = user_ca;
    }

    /**
     * Names are kept in call order; if the list is empty at Initialize, the engine's enabled
     * suites are used instead.
     */
    @CalledByNative
    public void AddCipherSuite(String name) {
        ciphers_.add(name);
    }

    @CalledByNative
    public boolean Initialize(long handle) {
        try {
            context_ = SSLContext.getInstance("TLS");
            CryptoTrustManager tm = new CryptoTrustManager();
            tm.SetHostName(verify_host_);
            tm.SetUserCAs(user_cas_);
            if (!tm.Initialize()) {
                return false;
            }
            // With null key managers this side presents no certificate; a null SecureRandom
            // selects the default source.
            context_.init(null, new TrustManager[]{tm}, null);
        } catch (Exception ex) {
            return false;
        }
        nativeHandle_ = handle;
        engine_ = context_.createSSLEngine();

        SSLParameters params = new SSLParameters();
        List<String> robust_ciphers = new ArrayList<>();

        // Both branches drop TLS_FALLBACK_SCSV, because it is a signaling value rather than a real
        // cipher suite.
        if (!ciphers_.isEmpty()) {
            for (String c : ciphers_) {
                // Skip TLS_FALLBACK_SCSV.
                if (c.contains("TLS_FALLBACK_SCSV")) {
                    continue;
                }
                robust_ciphers.add(c);
            }
        } else {
            for (String c : engine_.getEnabledCipherSuites()) {
                if (!c.contains("TLS_FALLBACK_SCSV")) {
                    robust_ciphers.add(c);
                }
            }
        }
        String[] ciphers = new String[robust_ciphers.size()];
        robust_ciphers.toArray(ciphers);
        params.setCipherSuites(ciphers);
        // In server mode the engine demands a client certificate.
        if (!is_client_)
            params.setNeedClientAuth(true);
        // Keeps the engine's default protocols, without the obsolete ones it still supports.
        params.setProtocols(engine_.getEnabledProtocols());
        engine_.setSSLParameters(params);
        // Client or server mode must be fixed before the first handshake begins, which is why it
        // is set here.
        engine_.setUseClientMode(is_client_);
        return true;
    }

    @CalledByNative
    public long OnTransportData(ByteBuffer in, ByteBuffer out) {
        if (broken_)
            return -1;

        if (in == null) {
            in = EMPTY;
        }
        try {
            while (true) {
                SSLEngineResult.HandshakeStatus status = engine_.getHandshakeStatus();
                switch (status) {
                    case FINISHED:
                    case NOT_HANDSHAKING:
                        // While handshake_done_ is false, FINISHED or NOT_HANDSHAKING means no
                        // handshake is running, so one is begun and the loop runs again.
                        if (handshake_done_) {
                            ChangeHandshakeStatus(true);
                            long in_size = in.remaining();
                            // Sampled before unwrap; a null or full out reports 0 bytes.
                            boolean has_out = out != null && out.hasRemaining();
                            SSLEngineResult result = engine_.unwrap(in, out);
                            // A closed session, or a record larger than the room in out, is a
                            // failure; a partial record waits for more data.
                            if (result.getStatus().equals(SSLEngineResult.Status.CLOSED)
                                    || result.getStatus().equals(SSLEngineResult.Status.BUFFER_OVERFLOW)) {
                                return -1;
                            }
                            long ret_size = 0;
                            if (has_out) {
                                ret_size = out.position();
                            }
                            return ret_size;
                        } else {
                            engine_.beginHandshake();
                        }
                        break;
                    case NEED_TASK:
                        engine_.getDelegatedTask().run();
                        break;
                    case NEED_WRAP: {
                        // Sized to the session's largest record, so one handshake record always
                        // fits.
                        int size = engine_.getSession().getPacketBufferSize();
                        ByteBuffer dst = ByteBuffer.allocateDirect(size);
                        SSLEngineResult result = engine_.wrap(EMPTY, dst);
                        if (result.getStatus().equals(SSLEngineResult.Status.CLOSED)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        } else if (result.getStatus().equals(SSLEngineResult.Status.BUFFER_OVERFLOW)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        }
                        // Flipping makes the written bytes readable and sets limit to the record
                        // length, which is 0 when there was nothing to send.
                        dst.flip();
                        if (dst.limit() != 0) {
                            nativeTransportWrite(nativeHandle_, dst, dst.limit());
                        }
                        if (result.getHandshakeStatus().equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
                            ChangeHandshakeStatus(true);
                            return 0;
                        }
                        break;
                    }
                    case NEED_UNWRAP: {
                        long before;
                        // With no peer bytes buffered the handshake cannot move forward, so it
                        // returns 0 and waits for the next call.
                        if (in.hasRemaining()) {
                            before = in.remaining();
                        } else {
                            return 0;
                        }
                        // Handshake records carry no application data, so an empty destination is
                        // enough; BUFFER_UNDERFLOW (a partial record) waits for more peer data.
                        SSLEngineResult result = engine_.unwrap(in, EMPTY);
                        before = in.remaining();
                        if (result.getStatus().equals(SSLEngineResult.Status.CLOSED)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        } else if (result.getStatus().equals(SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
                            return 0;
                        }
                        if (result.getHandshakeStatus().equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
                            ChangeHandshakeStatus(true);
                            return 0;
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // An exception after the handshake gives -1 without marking the engine broken or
            // notifying native code.
            if (!handshake_done_) {
                ChangeHandshakeStatus(false);
            }
            return -1;
        }
    }

    @CalledByNative
    public long EncryptData(ByteBuffer in, ByteBuffer out) {
        if (!handshake_done_)
            return -1;
        try {
            engine_.wrap(in, out);
        } catch (Exception ex) {
            return -1;
        }
        long ret = in.position();
        if (ret != 0) {
            out.flip();
            nativeTransportWrite(nativeHandle_, out, out.limit());
        }
        return ret;
    }

    @CalledByNative
    public long BeginHandshake() {
        if (engine_.getHandshakeStatus().equals(
                SSLEngineResult.HandshakeStatus.FINISHED)) {
            return 1;
        }

        try {
            broken_ = false;
            engine_.beginHandshake();
            // Runs the state machine once with empty input, so a client sends its first handshake
            // record right away.
            OnTransportData(EMPTY, EMPTY);
            return 1;
        } catch (Exception ex) {
            ChangeHandshakeStatus(false);
            return 0;
        }
    }

    /**
     * Failure notifies native code on every call, while success notifies only on the first
     * transition, so repeated calls from the decrypt branch stay silent.
     */
    private void ChangeHandshakeStatus(boolean succ) {
        if (!succ) {
            broken_ = true;
            nativeNotifyHandshakeStatus(nativeHandle_, false);
        } else {
            boolean needsNotify = !handshake_done_;
            broken_ = false;
            handshake_done_ = true;
            if (needsNotify) {
                nativeNotifyHandshakeStatus(nativeHandle_, true);
            }
        }
    }

    /**
     * Implemented in native code; it receives a flipped buffer whose bytes to send run from 0 up
     * to size.
     */
    private static native long nativeTransportWrite(long handle, ByteBuffer data, long size);

    private static native void nativeNotifyHandshakeStatus(long handle, boolean succ);

}
