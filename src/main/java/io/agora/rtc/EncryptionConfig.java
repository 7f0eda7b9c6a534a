package io.agora.rtc;

/**
 * Encryption mode and key for a connection; peers must use the same pair to read each other.
 */
public class EncryptionConfig {
    private int encryptionMode;
    private String encryptionKey;

    public EncryptionConfig(int encryptionMode, String encryptionKey) {
        this.encryptionMode = encryptionMode;
        this.encryptionKey = encryptionKey;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }
}
