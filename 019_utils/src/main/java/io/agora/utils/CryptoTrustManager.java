/*
 * Verifies a server's X.509 chain for TLS: first an optional host name check against the leaf
 * certificate, then the chain check of a platform X509TrustManager taken from the default
 * TrustManagerFactory. Callers set the host name and user CAs first and then call Initialize,
 * which creates the host verifier and the delegate trust manager. checkServerTrusted and Evaluate
 * fail until Initialize has set that delegate. Native code can also feed a chain one PEM string at
 * a time through AppendPemCert and check it with Evaluate. Every client chain is rejected.
 */
package io.agora.utils;

import io.agora.base.internal.CalledByNative;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

class CryptoTrustManager implements X509TrustManager {
    /**
     * Chain gathered by AppendPemCert, in append order; nothing in this class clears it, so it
     * only grows.
     */
    private List<X509Certificate> certs_ = new ArrayList<>();
    /**
     * Delegate set by Initialize; while it is null, every server check throws.
     */
    private X509TrustManager system_x509_tm_;
    private String host_name_;
    /**
     * Created by Initialize only when a host name was given; while it is null, the host name check
     * is skipped.
     */
    private X509HostnameVerifier host_verifier_;
    private Map<String, String> user_cas_;
    private List<X509Certificate> user_root_certs_ = new ArrayList<>();

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With assertions disabled, only the throw takes effect, so every client chain is refused.
        assert (false);
        throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException();
        }

        // The leaf, chain[0], must match host_name_ under browser-compatible rules; any verifier
        // exception is rethrown as a bare CertificateException, which drops its detail.
        if (host_verifier_ != null) {
            try {
                host_verifier_.verify(host_name_, chain[0]);
            } catch (Exception ex) {
                throw new CertificateException();
            }
        }

        X509TrustManager tm = system_x509_tm_;
        if (tm == null) {
            throw new CertificateException();
        }
        // The delegate receives the fixed type "RSA", whatever authType the caller passed.
        tm.checkServerTrusted(chain, "RSA");
    }

    /**
     * Parses each PEM string and adds the first certificate of each to user_root_certs_; strings
     * that fail to parse are skipped without error.
     */
    public void AddUserRootCerts(String[] user_cas) {
        CryptoCertStore store = new CryptoCertStore();
        for (String cert : user_cas) {
            CryptoCertification c = store.ImportCertFromPemString(cert);
            if (c != null) {
                user_root_certs_.add(c.Get());
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises an empty issuer list.
        return new X509Certificate[0];
    }

    public void SetHostName(String host) {
        host_name_ = host;
    }

    public void SetUserCAs(Map<String, String> user_ca) {
        user_cas_ = user_ca;
    }

    /**
     * Must run after SetHostName and SetUserCAs, since it reads both. It returns false if any step
     * throws, such as a key store that cannot be created or a factory that fails to init.
     */
    @CalledByNative
    public boolean Initialize() {
        try {
            if (host_name_ != null) {
                host_verifier_ = new BrowserCompatHostnameVerifier();
            }
            KeyStore key_store = null;
            // User CAs go into a fresh key store in memory, so no earlier session's CAs stay
            // trusted; with none, a null store makes the factory use the system trust anchors.
            if (user_cas_ != null && !user_cas_.isEmpty()) {
                key_store = KeyStore.getInstance(KeyStore.getDefaultType());
                key_store.load(null);
                CryptoCertStore cert_store = new CryptoCertStore();
                for (Map.Entry<String, String> entry : user_cas_.entrySet()) {
                    CryptoCertification c = cert_store.ImportCertFromPemString(entry.getValue());
                    if (c == null) {
                        continue;
                    }
                    // The map key becomes the alias; an entry whose PEM value does not parse is
                    // skipped.
                    key_store.setCertificateEntry(entry.getKey(), c.Get());
                }
            }

            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            factory.init(key_store);

            TrustManager[] managers = factory.getTrustManagers();
            // The first X509TrustManager the factory offers becomes the delegate.
            for (TrustManager tm : managers) {
                if (tm instanceof X509TrustManager) {
                    system_x509_tm_ = ((X509TrustManager) tm);
                    return true;
                }
            }
            // Reached when the factory offers no X509TrustManager; the delegate stays null, so
            // later checks fail.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The below codes will be used to evaluate servers certificate chain
     */
    @CalledByNative
    CryptoTrustManager() {
    }

    @CalledByNative
    void AppendPemCert(String cert) {
        CryptoCertStore store = new CryptoCertStore();
        CryptoCertification c = store.ImportCertFromPemString(cert);
        if (c == null) {
            return;
        }
        certs_.add(c.Get());
    }

    @CalledByNative
    boolean Evaluate() {
        try {
            // Checks the chain collected by AppendPemCert in append order, leaf first, with the
            // host name check of checkServerTrusted.
            X509Certificate[] certs = new X509Certificate[certs_.size()];
            certs_.toArray(certs);
            // Returns false before any check when Initialize never set the delegate; a
            // CertificateException from the check also maps to false.
            if (system_x509_tm_ == null) {
                return false;
            }
            checkServerTrusted(certs, "RSA");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
