package io.agora.utils;

import io.agora.base.internal.CalledByNative;

import java.security.cert.X509Certificate;

/**
 * One X.509 certificate handed between the certificate store and native code.
 */
class CryptoCertification {
    private X509Certificate cert_;

    CryptoCertification(X509Certificate cert) {
        cert_ = cert;
    }

    @CalledByNative
    public X509Certificate Get() {
        return cert_;
    }
}
