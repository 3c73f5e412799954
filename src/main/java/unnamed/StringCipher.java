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

    public byte[] decrypt(byte[] str) {
        try {
            return this.decryptCipher.doFinal(str);
        } catch (Throwable __) {
            throw sneakyThrow(__);
        }
    }

    public String decryptString(String passwordString) {
        try {
            return new String(decrypt(hexToBytes(passwordString)), StringDecoder.decode(""));
        } catch (Throwable __) {
            throw sneakyThrow(__);
        }
    }

    // Only the first 8 bytes of the password are used as key material.
    private Key createKey(byte[] rawKey) {
        byte[] enuKey = new byte[8];
        for (int i = 0; i < rawKey.length && i < enuKey.length; i++) {
            enuKey[i] = rawKey[i];
        }
        return new SecretKeySpec(enuKey, algorithm.split(StringDecoder.decode(""))[0]);
    }

    public static byte[] hexToBytes(String hex) {
        try {
            byte[] bytes = hex.getBytes(StringDecoder.decode(""));
            int len = bytes.length;
            byte[] newbytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                String str = new String(bytes, i, 2);
                newbytes[i / 2] = (byte) Integer.parseInt(str, radix);
            }
            return newbytes;
        } catch (Throwable __) {
            throw sneakyThrow(__);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
