/*
 * Encrypts text with an RSA public key using PKCS#1 v1.5 padding, splitting input longer than one
 * block into chunks. getPublicKey turns the given key string into the PublicKey that encryptRsa
 * uses.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {
    public static byte[] encryptRsa(String content, String rsaPublicKey) {
        ByteArrayOutputStream outputStream = null;
        byte[] result = null;
        try {
            PublicKey publicKey = getPublicKey("RSA", rsaPublicKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] bytes = content.getBytes("UTF-8");
            int maxBlock = cipher.getBlockSize();
            outputStream = new ByteArrayOutputStream();
            int offset = 0;
            // Each chunk of at most the cipher's block size is encrypted by its own doFinal, and
            // the outputs are concatenated; e.g. 250 bytes with a 117-byte block go as 117, 117
            // and 16. Empty content skips the loop and yields an empty array.
            while (offset < bytes.length) {
                int length = bytes.length - offset;
                if (length < maxBlock) {
                    maxBlock = length;
                }
                outputStream.write(cipher.doFinal(bytes, offset, maxBlock));
                offset += maxBlock;
            }
            result = outputStream.toByteArray();
        } catch (Exception e) {
            com.alipay.sdk.m.y.g.a(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                    com.alipay.sdk.m.y.g.a(e2);
                }
            }
        }
        return result;
    }

    public static PublicKey getPublicKey(String algorithm, String base64PublicKey) throws NoSuchAlgorithmException, Exception {
        // The bytes produced from the key string are read as an X.509 SubjectPublicKeyInfo
        // encoding.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(com.alipay.sdk.m.p.a.a(base64PublicKey));
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePublic(keySpec);
    }
}
