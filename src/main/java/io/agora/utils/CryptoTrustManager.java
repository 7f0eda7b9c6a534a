/*
 * Validates server certificate chains for native callers with an X509TrustManager from the
 * platform's TrustManagerFactory. The expected order is SetHostName and optionally SetUserCAs,
 * then Initialize. Initialize creates a hostname verifier when a host is set and takes the first
 * X509 trust manager from a factory seeded with the given CAs or with the default store.
 * Certificates are then appended one PEM at a time, and Evaluate runs the collected list through
 * checkServerTrusted. Any exception in Initialize or Evaluate is returned as false.
 */
package io.agora.utils;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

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
     * Set only by Initialize; while it is null, both checkServerTrusted and Evaluate fail.
     */
    private X509TrustManager system_x509_tm_;
    /**
     * Chain collected by AppendPemCert in append order; its first entry is the one matched against
     * the host name.
     */
    private List<X509Certificate> certs_ = new ArrayList<X509Certificate>();
    private Map<String, String> user_cas_;
    private String host_name_;
    private X509HostnameVerifier host_verifier_;
    private List<X509Certificate> user_root_certs_ = new ArrayList<X509Certificate>();

    private void checkServerTrustedInternal(X509Certificate[] chain) throws CertificateException {
        // Up to API 16 only the plain check is available, and from API 17
        // X509TrustManagerExtensions also receives the host name; the key type is fixed to RSA
        // either way.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            system_x509_tm_.checkServerTrusted(chain, "RSA");
        } else {
            X509TrustManagerExtensions extensions = new X509TrustManagerExtensions(system_x509_tm_);
            extensions.checkServerTrusted(chain, "RSA", this.host_name_);
        }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // An empty chain is rejected outright, so Evaluate with no appended certificates returns
        // false.
        if (chain == null || chain.length == 0) {
            throw new CertificateException();
        }

        // Host matching runs only if Initialize saw a host name; chain[0] is the certificate
        // checked, and any verifier error becomes a plain CertificateException.
        if (host_verifier_ != null) {
            try {
                host_verifier_.verify(this.host_name_, chain[0]);
            } catch (Exception e) {
                throw new CertificateException();
            }
        }

        if (system_x509_tm_ == null) {
            throw new CertificateException();
        }

        checkServerTrustedInternal(chain);
    }

    /**
     * Client chains are never accepted: this method always throws.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        assert (false);
        throw new CertificateException();
    }

    public void AddUserRootCerts(String[] user_cas) {
        CryptoCertStore cryptoCertStore = new CryptoCertStore();
        for (String cert_pem : user_cas) {
            CryptoCertification c = cryptoCertStore.ImportCertFromPemString(cert_pem);
            if (c != null) {
                this.user_root_certs_.add(c.Get());
            }
        }
    }

    /**
     * Reports no issuers, whatever CAs were loaded.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Kept by reference and read only by Initialize, so changes made to the map after Initialize
     * have no effect.
     */
    public void SetUserCAs(Map<String, String> user_ca) {
        this.user_cas_ = user_ca;
    }

    @CalledByNative
    public void SetHostName(String host) {
        this.host_name_ = host;
    }

    @CalledByNative
    public boolean Initialize() {
        try {
            if (this.host_name_ != null) {
                // Without a host name no verifier is created, and checkServerTrusted then skips
                // host matching.
                this.host_verifier_ = new BrowserCompatHostnameVerifier();
            }

            /* process user cas */
            KeyStore key_store = null;
            // When user CAs are given, the factory is initialized from this key store, a fresh one
            // in memory, so no earlier session's CAs stay trusted. With a null key store,
            // factory.init falls back to the platform default store.
            if (this.user_cas_ != null && !this.user_cas_.isEmpty()) {
                key_store = KeyStore.getInstance(KeyStore.getDefaultType());
                key_store.load(null);

                CryptoCertStore cert_store = new CryptoCertStore();
                // Each entry's key becomes the keystore alias, and values that fail to parse are
                // skipped; if none parse, the factory gets an empty store rather than the default
                // one.
                for (Map.Entry<String, String> entry : this.user_cas_.entrySet()) {
                    CryptoCertification c = cert_store.ImportCertFromPemString(entry.getValue());
                    if (c == null) {
                        continue;
                    }

                    key_store.setCertificateEntry(entry.getKey(), c.Get());
                }
            }

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(key_store);
            TrustManager[] tms = factory.getTrustManagers();
            // Only the first X509TrustManager is kept; if the factory yields none, Initialize
            // still returns true but Evaluate returns false.
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    system_x509_tm_ = (X509TrustManager) tm;
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @CalledByNative
    CryptoTrustManager() {
    }

    @CalledByNative
    void AppendPemCert(String cert) {
        // A PEM string that fails to parse is dropped without notice, leaving the chain one
        // certificate shorter.
        CryptoCertStore cryptoCertStore = new CryptoCertStore();
        CryptoCertification c = cryptoCertStore.ImportCertFromPemString(cert);
        if (c == null)
            return;

        certs_.add(c.Get());
    }

    @CalledByNative
    boolean Evaluate() {
        try {
            // The array is rebuilt from the list on each call, and nothing is ever removed, so
            // certificates appended after one Evaluate are added to the next chain.
            X509Certificate[] certs = new X509Certificate[certs_.size()];
            certs_.toArray(certs);

            if (system_x509_tm_ == null) {
                return false;
            }

            // The same checks as a handshake's, host name included.
            checkServerTrusted(certs, "RSA");

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
