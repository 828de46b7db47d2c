/*
 * Serializes a key/value pair into a length-prefixed byte layout and reads it back. Each chunk is
 * written as a five-digit, zero-padded ASCII length followed by the chunk bytes. encode may first
 * pass the value through the p.b.a helper. When encrypted is set, it then writes the key bytes,
 * the result of RsaUtils.encryptRsa on this.key with Config.publicKey, and the value returned by
 * encryptPayload; otherwise it writes just the key and the value. decode reads the first two
 * chunks back and undoes the steps using the same instance's key, so encoder and decoder must
 * share this.key and the encrypted flag.
 */
package app.codec;

import app.crypto.RsaUtils;
import config.Config;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Locale;

public final class RecordCodec {

    /**
     * Read by both encode and decode. The constructor sets it, but as a public field it can be
     * changed afterwards, which switches the chunk layout that encode writes.
     */
    public boolean encrypted = false;

    /**
     * Produced once per instance by q.a(24) and reused for every encode and decode call on that
     * instance, so a decoder needs the same string that encoded the data.
     */
    public String key;

    /**
     * 编码类构造函数
     *
     * @param encrypted 是否加密编码
     */
    public RecordCodec(final boolean encrypted) {
        this.encrypted = encrypted;
        this.key = com.alipay.sdk.m.y.q.a(24);
    }

    public static int toInt(final String value) {
        return Integer.parseInt(value);
    }

    /**
     * 将数值转为5位长度字符串
     *
     * @param value 数值
     * @return 字符串
     */
    public static String formatLength(final int value) {
        // Left-pads with zeros to five digits, so 42 becomes "00042". Values of 100000 or more
        // give six or more digits, which no longer fit the five-byte field that decode reads.
        return String.format(Locale.US, "%05d", value);
    }

    /**
     * 使用RSA加密
     *
     * @param plainText 待加密明文
     * @param rsaKey    RSA密钥
     * @return 加密结果
     */
    public static byte[] encryptWithKey(final String plainText, final String rsaKey) {
        return RsaUtils.encryptRsa(plainText, rsaKey);
    }

    /**
     * 使用AES加密
     *
     * @param key       AES密钥
     * @param data      待加密数据
     * @param signature 签名
     * @return 加密结果
     */
    public static byte[] encryptPayload(final String key, final byte[] data, final String signature) {
        return com.alipay.sdk.m.p.e.b(key, data, signature);
    }

    public static byte[] packChunks(final byte[]... chunks) {
        // A null argument or zero chunks yields null rather than an empty array.
        if (chunks == null || chunks.length == 0) {
            return null;
        }
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // A null chunk throws inside the loop, so the catch leaves bytes null and the method
            // returns null. For example, chunks "ab" and "xyz" give "00002ab00003xyz".
            for (byte[] chunk : chunks) {
                // The header counts bytes of the chunk, and its digits are plain ASCII under any
                // default charset.
                dos.write(formatLength(chunk.length).getBytes());
                dos.write(chunk);
            }
            dos.flush();
            bytes = baos.toByteArray();
        } catch (Exception e) {
            com.alipay.sdk.m.y.g.a(e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ignored) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return bytes;
    }

    /**
     * AES解密
     *
     * @param key       AES密钥
     * @param data      待解密数据
     * @param signature 签名
     * @return 解密结果
     */
    public static byte[] decryptPayload(final String key, final byte[] data, final String signature) {
        return com.alipay.sdk.m.p.e.a(key, data, signature);
    }

    /**
     * 解码操作，将加密数据解开，包含解压缩、解密
     *
     * @param packet 待解密的数据包对象
     * @return 解密后数据对象，包含key和value
     */
    public com.alipay.sdk.m.t.b decode(final com.alipay.sdk.m.t.d packet, final String signature) {
        ByteArrayInputStream bais = null;
        String key = null;
        String value = null;
        try {
            bais = new ByteArrayInputStream(packet.a());
            // read key
            byte[] buffer = new byte[5];
            // The count returned by read() is not checked. If fewer than five bytes remain, the
            // trailing zero bytes make toInt throw, the catch swallows it, and with key and value
            // both null the method returns null. For example, "00003abc00002hi" gives key "abc",
            // then length 2 and value "hi" when encrypted is false and packet.b() is false.
            bais.read(buffer);
            int len = toInt(new String(buffer));

            buffer = new byte[len];
            bais.read(buffer);
            key = new String(buffer);
            // read data
            buffer = new byte[5];
            bais.read(buffer);
            len = toInt(new String(buffer));
            // A zero length leaves value null, so the result carries the key with a null value.
            if (len > 0) {
                byte[] data = new byte[len];
                bais.read(data);
                // AES解密
                if (this.encrypted) {
                    data = decryptPayload(this.key, data, signature);
                }
                // 解压缩
                if (packet.b()) {
                    data = com.alipay.sdk.m.p.b.b(data);
                }
                value = new String(data);
            }
        } catch (Exception e) {
            com.alipay.sdk.m.y.g.a(e);
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception ignored) {
                }
            }
        }
        // A failure after the key was read still returns a pair with the key and a null value;
        // null is returned only when nothing was read.
        if (key == null && value == null) {
            return null;
        }
        return new com.alipay.sdk.m.t.b(key, value);
    }

    /**
     * 编码操作，包含加密、压缩
     *
     * @param keyValue 待加密的原始数据对象，包含key和value
     * @return 编码后的数据包对象
     */
    public com.alipay.sdk.m.t.d encode(final com.alipay.sdk.m.t.b keyValue, boolean compress, final String signature) {
        if (keyValue == null) {
            return null;
        }
        String key = keyValue.b();
        String value = keyValue.a();

        // getBytes uses the platform default charset, as does new String in decode, so both sides
        // need matching defaults.
        byte[] kBytes = key.getBytes();
        byte[] vBytes = value.getBytes();

        // If the helper throws, compress drops to false and vBytes keeps the raw bytes, so the
        // flag stored in the packet matches what was actually written.
        if (compress) {
            try {
                vBytes = com.alipay.sdk.m.p.b.a(vBytes);
            } catch (Exception e) {
                compress = false;
            }
        }

        byte[] bbuffer;

        // The encrypted layout has three chunks: the key, the bytes returned by encryptWithKey for
        // this.key, then the value. The plain layout has two.
        if (this.encrypted) {
            byte[] rsaKey = encryptWithKey(this.key, Config.publicKey);
            byte[] v = encryptPayload(this.key, vBytes, signature);
            bbuffer = packChunks(kBytes, rsaKey, v);
        } else {
            bbuffer = packChunks(kBytes, vBytes);
        }
        return new com.alipay.sdk.m.t.d(compress, bbuffer);
    }
}
