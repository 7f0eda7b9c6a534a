package io.agora.utils;

import io.agora.base.internal.CalledByNative;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A private key and its public key from the key store, read by native code for signing.
 */
class CryptoAsymKeyPair {
    private PrivateKey private_key_;
    private PublicKey public_key_;

    CryptoAsymKeyPair() {
    }

    void SetKeyPair(PrivateKey private_key, PublicKey public_key) {
        private_key_ = private_key;
        public_key_ = public_key;
    }

    @CalledByNative
    public PrivateKey GetPrivateKey() {
        return private_key_;
    }

    @CalledByNative
    public PublicKey GetPublicKey() {
        return public_key_;
    }
}
