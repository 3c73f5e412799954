/*
 * Decrypts text with a symmetric Cipher whose transformation is held in algorithm. The constructor
 * derives one key from a password and sets up encrypt and decrypt ciphers with it. decryptString
 * turns character pairs into bytes with hexToBytes, decrypts them and builds a string in a decoded
 * charset.
 */
package unnamed;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {

    public static String algorithm = StringDecoder.decode("");
    public static int radix = 18;

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    public StringCipher(String passwordString) {
        try {
            Key rawKey = createKey(passwordString.getBytes(StringDecoder.decode("")));
            this.encryptCipher = Cipher.getInstance(algorithm);
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, rawKey);
            this.decryptCipher = Cipher.getInstance(algorithm);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, rawKey);
        } catch (Exception e) {
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            return this.decryptCipher.doFinal(data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String decryptString(String hex) {
        try {
            return new String(decrypt(hexToBytes(hex)), StringDecoder.decode(""));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Only the first 8 bytes of the password are used as key material.
    private Key createKey(byte[] rawKey) {
        byte[] keyBytes = new byte[8];
        for (int i = 0; i < rawKey.length && i < keyBytes.length; i++) {
            keyBytes[i] = rawKey[i];
        }
        // The key's algorithm name is the part of algorithm before the first match of the decoded
        // separator, which split treats as a regular expression.
        return new SecretKeySpec(keyBytes, algorithm.split(StringDecoder.decode(""))[0]);
    }

    public static byte[] hexToBytes(String hex) {
        try {
            byte[] bytes = hex.getBytes(StringDecoder.decode(""));
            int len = bytes.length;
            byte[] newbytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                String str = new String(bytes, i, 2);
                // Each pair is parsed in base radix and the cast keeps the low 8 bits: pair 1A is
                // 1 * 18 + 10 = 28, and 323 becomes 323 - 256 = 67. An odd-length input makes the
                // last slice run past the end and throw.
                newbytes[i / 2] = (byte) Integer.parseInt(str, radix);
            }
            return newbytes;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) t;
    }

}
