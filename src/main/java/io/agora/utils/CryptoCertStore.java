/*
 * Loads X.509 certificates from a file, a PEM string or raw DER bytes, and looks up trusted CA
 * certificates and private-key pairs in the Android system stores. Results are wrapped in
 * CryptoCertification or CryptoAsymKeyPair. Every public method catches exceptions and returns
 * null, or an empty list for the listing methods, so callers see failure only as a missing result.
 * All three import methods feed ImportFromStream, which parses with a CertificateFactory and keeps
 * the first certificate. The system CA store is loaded once and cached in a static field shared by
 * all instances.
 */
package io.agora.utils;

import android.util.Base64;

import io.agora.base.internal.CalledByNative;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

class CryptoCertStore {

	/**
	 * Cache for AndroidCAStore; it stays null after a failed load, so the next call tries again.
	 */
	private static KeyStore root_ca_store_ = null;

	/**
	 * Reads certificates while the stream reports bytes available, skipping any that are not
	 * X509Certificate. For a PEM bundle of three certificates it returns the first and discards
	 * the other two. It returns null when none was found.
	 */
	private CryptoCertification ImportFromStream(BufferedInputStream bis)  throws CertificateException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		if (cf == null) {
			return null;
		}
		ArrayList<CryptoCertification> certs = new ArrayList<CryptoCertification>();
		while (bis.available() > 0) {
			Certificate cert = cf.generateCertificate(bis);
			if (!(cert instanceof X509Certificate)) {
				continue;
			}
			certs.add(new CryptoCertification((X509Certificate) cert));
		}
		if (certs.size() == 0) {
			return null;
		}
		return certs.get(0);
	}

	@CalledByNative
	public CryptoCertStore() {
		
	}

	@CalledByNative
	public CryptoCertification ImportCertFromFile (String filename) {
		try {
			// Any failure, such as a missing file or an unparseable encoding, ends in the catch
			// and returns null.
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			return ImportFromStream(bis);
		} catch (Exception ex) {
			return null;
		}
	}

	@CalledByNative
	public CryptoCertification ImportCertFromPemString (String content) {
		try {
			// getBytes uses the platform default charset; PEM text is ASCII, so the bytes come out
			// the same.
			InputStream sis = new ByteArrayInputStream(content.getBytes());
			BufferedInputStream bis = new BufferedInputStream(sis);
			return ImportFromStream(bis);
		} catch (Exception ex) {
			return null;
		}
	}

	@CalledByNative
	public CryptoCertification ImportCertFromData (ByteBuffer data) {
		try {
			// Consumes the buffer's remaining bytes, which moves its position up to its limit.
			byte[] d = new byte[data.remaining()];
			data.get(d);
			StringBuilder sb = new StringBuilder();
			sb.append("-----BEGIN CERTIFICATE-----\n");
			// Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the END
			// marker starts on its own line.
			sb.append(new String(Base64.encode(d, Base64.DEFAULT)));
			sb.append("-----END CERTIFICATE-----");
			BufferedInputStream bis =
				new BufferedInputStream(new ByteArrayInputStream(sb.toString().getBytes()));
			return ImportFromStream(bis);
		} catch (Exception ex) {
			return null;
		}
	}

	@CalledByNative
	public CryptoCertification GetCertByName(String nameAlias) {
		try {
			KeyStore ks = AndroidCAStore();
			if (ks == null) {
				return null;
			}
			Certificate c = ks.getCertificate(nameAlias);
			if (c == null) {
				return null;
			}
			if (!(c instanceof X509Certificate)) {
				return null;
			}
			return new CryptoCertification((X509Certificate) c);
		} catch (Exception ex) {
			return null;
		}
	}

	@CalledByNative
	public CryptoAsymKeyPair GetKeyPairByName(String nameAlias, String password) {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(nameAlias, null);
			if (entry == null) {
				return null;
			}
			if (!(entry instanceof KeyStore.PrivateKeyEntry)){
				return null;
			}
			PrivateKey priv = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
			PublicKey pub = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
			CryptoAsymKeyPair pair = new CryptoAsymKeyPair();
			pair.SetKeyPair(priv, pub);
			return pair;
		} catch (Exception ex) {
			return null;
		}
	}

	@CalledByNative
	public ArrayList<String> GetAllTrustedCerts() {
		try {
			ArrayList<String> ret = new ArrayList<String>();
			KeyStore ks = AndroidCAStore();
			if (ks == null) {
				return ret;
			}
			Enumeration<String> alias = ks.aliases();
			while (alias.hasMoreElements()) {
				String name = alias.nextElement();
				if (!ks.isCertificateEntry(name)) {
					continue;
				}
				Certificate c = ks.getCertificate(name);
				if (!(c instanceof X509Certificate)) {
					continue;
				}
				ret.add(name);
			}
			return ret;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	@CalledByNative
	public ArrayList<String> GetAllKeys() {
		try {
			ArrayList<String> ret = new ArrayList<String>();
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			if (ks == null) {
				return ret;
			}
			ks.load(null);
			Enumeration<String> alias = ks.aliases();
			while (alias.hasMoreElements()) {
				String name = alias.nextElement();
				if (!ks.isKeyEntry(name)) {
					continue;
				}
				ret.add(name);
			}
			return ret;
		} catch (Exception ex) {
			return new ArrayList<>();
		}
	}

	/**
	 * Loads the system CA store on first use and returns the same instance afterward, or null if
	 * loading failed.
	 */
	public static KeyStore AndroidCAStore (){
		if (root_ca_store_ != null){
			return root_ca_store_;
		}
		try {
			root_ca_store_ = KeyStore.getInstance("AndroidCAStore");
			root_ca_store_.load(null);
		} catch (Exception ex) {
			root_ca_store_ = null;
		}
		return root_ca_store_;
	}

}
