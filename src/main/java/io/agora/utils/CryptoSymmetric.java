/*
 * Performs symmetric encryption and decryption for native callers using javax.crypto, set up in
 * two steps. SetCipher stores the transformation prefix and derives whether an IV and GCM handling
 * are needed. SetKey then wraps raw key bytes under that stored name, so SetCipher has to come
 * first. Encrypt and Decrypt append a padding suffix, copy the IV out of its buffer and hand off
 * to doCommonJob, which builds a new Cipher on each call. Failed size checks and exceptions inside
 * doCommonJob come back as 0.
 */
package io.agora.utils;

import android.os.Build;
import android.text.TextUtils;

import io.agora.base.internal.CalledByNative;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoSymmetric {
    private SecretKeySpec key;
    private String cipher;
    /**
     * Boxed flags that stay null until SetCipher sets them.
     */
    private Boolean isIvRequired;
    private Boolean isGcm;
    private long blockSize;
    private boolean padding;
    /**
     * Tag length in bytes; doCommonJob multiplies it by 8 because GCMParameterSpec takes bits.
     */
    final static int defaultGcmAuthTagLen = 16;

    @CalledByNative
    public CryptoSymmetric() {
        ;
    }

    @CalledByNative
    public boolean SetKey(ByteBuffer key) {
        // The stored cipher string doubles as the key's algorithm name, so without an earlier
        // SetCipher this returns false.
        if(TextUtils.isEmpty(this.cipher)) {
            return false;
        }

        // Copies from the buffer's position to its limit, which moves the caller's buffer position
        // to its limit.
        byte[] buf = new byte[key.remaining()];
        key.get(buf);
        try {
            this.key = new SecretKeySpec(buf, this.cipher);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @CalledByNative
    public boolean SetCipher(String cipher, long blockSize, boolean padding) {
        this.cipher = cipher;
        // Any transformation without ECB in its name is treated as needing an IV, so names
        // containing CBC or GCM both set isIvRequired.
        this.isIvRequired = cipher.contains("ECB") == false;
        this.isGcm = cipher.contains("GCM");
        this.blockSize = blockSize;
        this.padding = padding;
        return true;
    }

    public int doCommonJob(
            String cipherName,
            ByteBuffer input,
            byte[] ivBuf,
            ByteBuffer aad,
            ByteBuffer output,
            int authTagLen,
            int mode) {
        try {
            // A new Cipher is created on each call, so nothing carries over between operations,
            // and an unknown transformation name ends in the catch and yields 0.
            Cipher cipher = Cipher.getInstance(cipherName);
            if (cipher == null) {
                return 0;
            }
            if (this.isIvRequired) {
                if (ivBuf == null) {
                    return 0;
                }

                // Set IV
                boolean isIvSet = false;
                // On API 19 and up, GCM uses GCMParameterSpec with the tag length in bits, so
                // authTagLen 16 gives 128. Below that, only the 16-byte default tag is accepted,
                // and the IV falls through to a plain IvParameterSpec.
                if (this.isGcm) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        GCMParameterSpec spec_gcm = new GCMParameterSpec(authTagLen * 8, ivBuf);
                        cipher.init(mode, this.key, spec_gcm);
                        isIvSet = true;
                    } else {
                        if (authTagLen != defaultGcmAuthTagLen) {
                            return 0;
                        }
                    }
                }

                if (!isIvSet) {
                    IvParameterSpec spec_iv = new IvParameterSpec(ivBuf);
                    cipher.init(mode, this.key, spec_iv);
                    isIvSet = true;
                }
            } else {
                cipher.init(mode, this.key);
            }

            // updateAAD needs API 19, so on older devices any AAD is skipped; reading the AAD also
            // advances the caller's buffer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // Set Aad
                if (aad != null && aad.remaining() != 0) {
                    byte[] aadBuf = new byte[aad.remaining()];
                    aad.get(aadBuf);

                    cipher.updateAAD(aadBuf, 0, aadBuf.length);
                }
            }

            // Processes input from its position to its limit into output at its position and
            // returns the number of bytes written; a GCM tag mismatch on decryption throws and
            // becomes 0.
            return cipher.doFinal(input, output);
        } catch (Exception e) {
            return 0;
        }
    }

    @CalledByNative
    public int Encrypt(ByteBuffer input, ByteBuffer iv, ByteBuffer aad, ByteBuffer output, int authTagLen) {
        int input_size = this.isGcm ? input.remaining() + authTagLen : input.remaining();
        if (this.isGcm) {
            // The GCM output must also hold the appended tag; for example, 100 input bytes with a
            // 16-byte tag need a capacity of 116.
            if (output.capacity() < input.remaining() + authTagLen) {
                return 0;
            }
        }
        if (output.capacity() < input.remaining()) {
            return 0;
        }

        // Append padding mode
        String cipherName = this.cipher;
        // The stored prefix gets a padding name appended, so a prefix such as "AES/CBC/" becomes
        // "AES/CBC/PKCS5Padding" or "AES/CBC/NoPadding".
        if (this.padding) {
            cipherName += "PKCS5Padding";
        } else {
            cipherName += "NoPadding";
        }

        byte[] ivBuf = null;

        // An absent or empty IV leaves ivBuf null, which doCommonJob turns into 0 whenever the
        // mode needs an IV.
        if (iv != null && iv.hasRemaining()) {
            ivBuf = new byte[iv.remaining()];
            iv.get(ivBuf);
        }

        return doCommonJob(cipherName, input, ivBuf, aad, output, authTagLen, Cipher.ENCRYPT_MODE);
    }

    @CalledByNative
    public int Decrypt(ByteBuffer input, ByteBuffer iv, ByteBuffer aad, ByteBuffer output, int authTagLen) {
        if (this.isGcm) {
            // For example, 116 input bytes with a 16-byte tag need at least 100 bytes of output
            // capacity.
            if (output.capacity() < input.remaining() - authTagLen) {
                return 0;
            }
        }

        // Decryption writes into a heap buffer 256 bytes larger than the caller's remaining space,
        // and only the part that fits is copied back below.
        ByteBuffer target_output = ByteBuffer.allocate(output.remaining() + 256);

        byte[] ivBuf = null;

        if (iv != null && iv.hasRemaining()) {
            ivBuf = new byte[iv.remaining()];
            iv.get(ivBuf);
        }

        String cipherName = this.cipher;

        cipherName += this.padding ? "PKCS5Padding" : "NoPadding";

        int result = doCommonJob(cipherName, input, ivBuf, aad, target_output, authTagLen, Cipher.DECRYPT_MODE);

        if (result != 0) {
            int caps = output.remaining();
            // Copies min(result, output.remaining()) bytes and returns that count, so the caller
            // reads only bytes that were written. For example, with result 40 and 32 bytes
            // remaining, 32 bytes are copied and 32 is returned.
            caps = caps > result ? result : caps;
            result = caps;

            // rewind returns to index 0 so the copy starts at the first decrypted byte, and the
            // put advances output's position by caps.
            target_output.rewind();
            byte[] data = new byte[caps];

            target_output.get(data, 0, caps);
            output.put(data, 0, data.length);
        }
        return result;
    }
}
