/*
 * Checks CryptoCertStore as native code calls it: importing certificates from PEM text, DER bytes
 * or a file, listing system CAs, and reading key pairs from AndroidKeyStore. setUp installs an
 * empty AndroidKeyStore through AndroidKeyStores and loads the leaf and CA fixtures through Certs.
 */
package io.agora.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.agora.AndroidKeyStores;
import standin.agora.Certs;

/** Certificate and key store access as native code uses it. */
@RunWith(RobolectricTestRunner.class)
public class CryptoCertStoreTest {
    private final CryptoCertStore store = new CryptoCertStore();
    private X509Certificate leaf;
    private X509Certificate ca;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStores.install();
        AndroidKeyStores.reset();
        leaf = Certs.cert("leaf.pem");
        ca = Certs.cert("ca.pem");
    }

    @Test
    public void importsPemDerAndFile() throws Exception {
        // With two certificates in the PEM text, the first one (the leaf) is returned.
        assertEquals(leaf, store.ImportCertFromPemString(Certs.pem("leaf.pem") + Certs.pem("ca.pem")).Get());

        // A direct buffer, flipped so that position 0 to limit holds the DER bytes.
        ByteBuffer der = ByteBuffer.allocateDirect(ca.getEncoded().length);
        der.put(ca.getEncoded()).flip();
        assertEquals(ca, store.ImportCertFromData(der).Get());
        // The import consumes the buffer up to its limit.
        assertFalse(der.hasRemaining());

        File file = File.createTempFile("leaf", ".pem");
        file.deleteOnExit();
        Files.write(file.toPath(), Certs.pem("leaf.pem").getBytes("US-ASCII"));
        assertEquals(leaf, store.ImportCertFromFile(file.getPath()).Get());
    }

    @Test
    public void listsAndLooksUpTrustedCertsAndKeys() throws Exception {
        ArrayList<String> trusted = store.GetAllTrustedCerts();
        assertFalse(trusted.isEmpty());
        // Each of the first three trusted names resolves to a certificate whose alias in the
        // Android CA store is that same name.
        for (String name : trusted.subList(0, 3)) {
            assertEquals(name, CryptoCertStore.AndroidCAStore().getCertificateAlias(store.GetCertByName(name).Get()));
        }

        KeyStore app = KeyStore.getInstance("AndroidKeyStore");
        app.load(null);
        app.setKeyEntry("client", Certs.leafKey(), null, new Certificate[] {leaf, ca});
        app.setCertificateEntry("test-ca", ca);
        // Only key entries are listed. The certificate-only "test-ca" entry is not listed and
        // gives no key pair.
        assertEquals(Arrays.asList("client"), store.GetAllKeys());
        CryptoAsymKeyPair pair = store.GetKeyPairByName("client", null);
        assertEquals(Certs.leafKey(), pair.GetPrivateKey());
        // The public key comes from the first certificate of the entry's chain.
        assertEquals(leaf.getPublicKey(), pair.GetPublicKey());
        assertNull(store.GetKeyPairByName("test-ca", null));
    }

    @Test
    public void badInputAndUnknownNamesGiveNothing() {
        // Malformed PEM, bad DER, a missing file or an unknown name each return null rather than
        // throwing.
        assertNull(store.ImportCertFromPemString("-----BEGIN CERTIFICATE-----\nnot base64\n-----END CERTIFICATE-----\n"));
        assertNull(store.ImportCertFromData(ByteBuffer.wrap(new byte[] {1, 2, 3})));
        assertNull(store.ImportCertFromFile(new File("no-such.pem").getAbsolutePath()));
        assertNull(store.GetCertByName("no-such-ca"));
        assertNull(store.GetKeyPairByName("no-such-key", null));
    }
}
