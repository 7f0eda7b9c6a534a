/*
 * install adds the provider at most once per JVM, and every Store of one kind then shares one
 * lazily built key store, so entries outlive the KeyStore objects. reset empties only the app
 * store, while the CA store stays loaded.
 */
package standin.agora;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for Android's platform key stores, which Robolectric does not provide:
 * "AndroidCAStore", the system's trusted CA certificates (here the JVM's cacerts, the same set the
 * platform trust manager uses under Robolectric), and "AndroidKeyStore", the app's keys and
 * certificates, kept for the process. Both are opened with load(null) and need no password.
 */
public final class AndroidKeyStores extends Provider {
    private static final char[] NONE = new char[0];
    private static KeyStore caStore;
    private static KeyStore appStore;

    private AndroidKeyStores() {
        super("AndroidKeyStoresStandIn", "1.0", "Android platform key stores");
        put("KeyStore.AndroidCAStore", CaStore.class.getName());
        put("KeyStore.AndroidKeyStore", AppStore.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStoresStandIn") == null) {
            Security.addProvider(new AndroidKeyStores());
        }
    }

    /** Forgets the app's keys and certificates, as a fresh install would. */
    public static synchronized void reset() {
        appStore = null;
    }

    static synchronized KeyStore ca() throws Exception {
        if (caStore == null) {
            caStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(
                    Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
                caStore.load(in, null);
            }
        }
        return caStore;
    }

    static synchronized KeyStore app() throws Exception {
        if (appStore == null) {
            appStore = KeyStore.getInstance(KeyStore.getDefaultType());
            appStore.load(null, null);
        }
        return appStore;
    }

    public static class CaStore extends Store {
        public CaStore() {
            super(true);
        }
    }

    public static class AppStore extends Store {
        public AppStore() {
            super(false);
        }
    }

    /** One platform store; entries need no password. */
    abstract static class Store extends KeyStoreSpi {
        private final boolean ca;

        Store(boolean ca) {
            this.ca = ca;
        }

        private KeyStore s() {
            try {
                return ca ? ca() : app();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Stream and password are ignored here, whereas Android's AndroidKeyStore throws
         * IllegalArgumentException for a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { s(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) {
            try { return s().getKey(alias, NONE); } catch (Exception e) { return null; }
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            try { return s().getCertificateChain(alias); } catch (Exception e) { return null; }
        }
        @Override public Certificate engineGetCertificate(String alias) {
            try { return s().getCertificate(alias); } catch (Exception e) { return null; }
        }
        @Override public Date engineGetCreationDate(String alias) {
            try { return s().getCreationDate(alias); } catch (Exception e) { return null; }
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws java.security.KeyStoreException {
            s().setKeyEntry(alias, key, NONE, chain);
        }
        /**
         * Android's AndroidKeyStore rejects this call with a KeyStoreException, not an
         * UnsupportedOperationException.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws java.security.KeyStoreException {
            s().setCertificateEntry(alias, cert);
        }
        @Override public void engineDeleteEntry(String alias) throws java.security.KeyStoreException { s().deleteEntry(alias); }
        /**
         * The CA store's aliases here are cacerts names, not the system:-prefixed ones that
         * Android's AndroidCAStore lists.
         */
        @Override public Enumeration<String> engineAliases() {
            try { return s().aliases(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            try { return s().containsAlias(alias); } catch (Exception e) { return false; }
        }
        @Override public int engineSize() {
            try { return s().size(); } catch (Exception e) { return 0; }
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            try { return s().isKeyEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            try { return s().isCertificateEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            try { return s().getCertificateAlias(cert); } catch (Exception e) { return null; }
        }

        /** Key entries come back without a password, as from Android's key store. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            if (engineIsKeyEntry(alias)) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) engineGetKey(alias, null), engineGetCertificateChain(alias));
            }
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new KeyStore.TrustedCertificateEntry(cert);
        }
    }
}
