/*
 * Checks CryptoTrustManager against a two-certificate test chain, leaf first and then its CA. Each
 * manager gets a host name and optionally the test CA as a user CA, is initialized, and is fed the
 * same chain as PEM. Evaluate and checkServerTrusted must agree: they pass only when the host
 * matches and the CA is supplied as a user CA.
 */
package io.agora.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.agora.AndroidKeyStores;
import standin.agora.Certs;

/** TLS trust checks on the test chain: host name, platform trust and user CAs. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTrustManagerTest {
    private X509Certificate[] chain;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStores.install();
        // Resets the key stores so every test starts from the same state.
        AndroidKeyStores.reset();
        chain = new X509Certificate[] {Certs.cert("leaf.pem"), Certs.cert("ca.pem")};
    }

    /** Set up as native code does: host name, user CAs (or none), Initialize, the chain. */
    private static CryptoTrustManager trustManager(String host, boolean withUserCa) {
        CryptoTrustManager tm = new CryptoTrustManager();
        tm.SetHostName(host);
        if (withUserCa) {
            tm.SetUserCAs(Collections.singletonMap("test-ca", Certs.pem("ca.pem")));
        }
        // Initialize runs after the host name and user CAs are set, and the chain is appended only
        // after it.
        assertTrue(tm.Initialize());
        tm.AppendPemCert(Certs.pem("leaf.pem"));
        tm.AppendPemCert(Certs.pem("ca.pem"));
        return tm;
    }

    private static boolean serverTrusted(CryptoTrustManager tm, X509Certificate[] chain) {
        // Turns the thrown CertificateException into false, so tests can assert on either outcome.
        try {
            tm.checkServerTrusted(chain, "ECDHE_RSA");
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    @Test
    public void chainFromUserCaForItsHostPasses() throws Exception {
        CryptoTrustManager tm = trustManager(Certs.HOST, true);
        assertTrue(tm.Evaluate());
        assertTrue(serverTrusted(tm, chain));
        KeyStore app = KeyStore.getInstance("AndroidKeyStore");
        app.load(null);
        assertFalse("a session's user CAs do not stay in the app's key store", app.containsAlias("test-ca"));
    }

    @Test
    public void wrongHostOrUnknownIssuerIsRefused() {
        assertFalse(serverTrusted(trustManager("other.example.test", true), chain));
        assertFalse(trustManager("other.example.test", true).Evaluate());

        // Without the user CA the test CA is not platform-trusted, so both checks fail even for
        // the right host. An empty chain fails too.
        CryptoTrustManager platformOnly = trustManager(Certs.HOST, false);
        assertFalse(platformOnly.Evaluate());
        assertFalse(serverTrusted(platformOnly, chain));
        assertFalse(serverTrusted(platformOnly, new X509Certificate[0]));
        try {
            // Only server chains are checked; any client chain must throw.
            platformOnly.checkClientTrusted(chain, "RSA");
            fail("client chains are refused");
        } catch (CertificateException expected) {
        }
    }
}
