/*
 * Static helpers that turn request data into sent form. sign orders a map's keys, joins keys and
 * values and returns HexUtils.bytesToHex of their HMAC-SHA1; gzip compresses UTF-8 text;
 * aesEncrypt applies AES/CBC/PKCS5Padding; md5 gives a lowercase hex digest. Two converters
 * flatten DeviceInfo and OperatorInfo lists into nested JSONArray rows. The methods share no state
 * and need no call order. Several catch their own exceptions, print the stack trace and return
 * null or an empty string instead of throwing, so callers must check the result.
 */
package app.util3;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import log.Logger;

/**
 * 加密算法工具类
 */
public abstract class CryptoUtils {

    /**
     * hmac_sha1加密算法
     */
    private static String hmacSha1(String value, String key) {
        // The same algorithm name serves both the key spec and Mac.getInstance, so the UTF-8 bytes
        // of key, of any length, become the HMAC-SHA1 key.
        String type = "HmacSHA1";
        String str = null;
        try {
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), type);
            Mac mac = Mac.getInstance(type);
            mac.init(secret);
            byte[] digest = mac.doFinal(value.getBytes("UTF-8"));
            str = HexUtils.bytesToHex(digest);
        } catch (Exception e) {
            // Any failure lands here, including a NullPointerException from a null key or value,
            // and leaves str null, so the caller gets null rather than an exception.
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Builds the text to sign by visiting keys in ascending String order and appending each key
     * straight after its value's text, with no separators and skipping the key i7; e.g. {b=2, a=1,
     * i7=x} gives a1b2, which is then HMAC-SHA1 keyed by token.
     */
    public static String sign(Map<String, ?> map, String token) {
        // Copying the keys into a TreeSet fixes the order whatever the map's own iteration order
        // is; a null key would make the TreeSet throw.
        Set<String> set = new TreeSet<>(map.keySet());
        StringBuilder sb = new StringBuilder();
        for (String key : set) {
            if ("i7".equals(key)) {
                continue;
            }
            sb.append(key);
            // A null value is appended as the text null, so it still changes the signed text.
            sb.append(map.get(key));
        }
        Logger.error("ProcessLoginTask", "getSign stringSet " + sb.toString());

        return hmacSha1(sb.toString(), token);
    }

    /**
     * 将字符串按UTF-8编码后进行GZIP压缩
     */
    public static byte[] gzip(String json) {
        // Null or empty input yields null, not an empty gzip stream.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        byte[] bb = null;

        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            // Only the write sits in this try; if it fails, the stream is still closed below and
            // whatever bytes reached bos are returned.
            gzip.write(json.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the GZIPOutputStream finishes the deflater and writes the trailer into bos,
            // so reading bos before this close would give an incomplete stream.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // Taken only after the gzip close, so the bytes include the full trailer.
            bb = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    // Flushing and closing a ByteArrayOutputStream has no effect on the array
                    // already copied into bb.
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bb;
    }

    /**
     * 根据deviceList生成diff Data
     */
    public static JSONArray toJsonDiffArray(List<?> deviceList) {
        // Each element becomes one inner array. Row 0 holds all 24 columns of the first DeviceInfo
        // in full. Every later row puts the marker @ at each position whose value matches the
        // first element's, so only differing values are carried.
        JSONArray array = new JSONArray();

        // 第一个deviceinfo
        DeviceInfo first = (DeviceInfo) deviceList.get(0);
        // deviceList must be non-empty and hold only DeviceInfo elements: get(0) above throws on
        // an empty list before any row is built, and the cast below sits outside the try.
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceInfo comparedTo = (DeviceInfo) deviceList.get(i);
            JSONArray array2 = new JSONArray();
            try {
                // 第一个
                if (i == 0) {
                    // Row 0 is the reference row: all 24 columns in order, which later rows are
                    // compared against by position.
                    array2.put(comparedTo.column1);
                    array2.put(comparedTo.column2);
                    array2.put(comparedTo.column3);
                    array2.put(comparedTo.column4);
                    array2.put(comparedTo.column5);
                    array2.put(comparedTo.column6);
                    array2.put(comparedTo.column7);
                    array2.put(comparedTo.column8);
                    array2.put(comparedTo.column9);
                    array2.put(comparedTo.column10);
                    array2.put(comparedTo.column11);
                    array2.put(comparedTo.column12);
                    array2.put(comparedTo.column13);
                    array2.put(comparedTo.column14);
                    array2.put(comparedTo.column15);
                    array2.put(comparedTo.column16);
                    array2.put(comparedTo.column17);
                    array2.put(comparedTo.column18);
                    array2.put(comparedTo.column19);
                    array2.put(comparedTo.column20);
                    array2.put(comparedTo.column21);
                    array2.put(comparedTo.column22);
                    array2.put(comparedTo.column23);
                    array2.put(comparedTo.column24);
                } else {
                    // Later rows keep the same 24 positions. Objects.equals counts two nulls as
                    // equal, e.g. first "a" against "a" writes @, against "b" writes b, and null
                    // against null writes @.
                    if (Objects.equals(first.column1, comparedTo.column1)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column1);
                    }

                    if (Objects.equals(first.column2, comparedTo.column2)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column2);
                    }

                    if (first.column3 == comparedTo.column3) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column3);
                    }

                    // Positions 4 to 7 are written as @ in every row after the first, whatever the
                    // element holds, so those columns of later elements never reach the output.
                    array2.put("@");
                    array2.put("@");
                    array2.put("@");
                    array2.put("@");

                    if (Objects.equals(first.column8, comparedTo.column8)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column8);
                    }

                    if (Objects.equals(first.column9, comparedTo.column9)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column9);
                    }

                    if (Objects.equals(first.column10, comparedTo.column10)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column10);
                    }

                    if (Objects.equals(first.column11, comparedTo.column11)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column11);
                    }

                    if (Objects.equals(first.column12, comparedTo.column12)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column12);
                    }

                    if (first.column13 == comparedTo.column13) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column13);
                    }

                    if (first.column14 == comparedTo.column14) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column14);
                    }
                    // Positions 15 to 17 are the opposite case: always written in full, never
                    // collapsed to @.
                    array2.put(comparedTo.column15);
                    array2.put(comparedTo.column16);
                    array2.put(comparedTo.column17);

                    if (first.column18 == comparedTo.column18) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column18);
                    }

                    if (first.column19 == comparedTo.column19) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column19);
                    }

                    if (Objects.equals(first.column20, comparedTo.column20)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column20);
                    }

                    if (first.column21 == comparedTo.column21) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column21);
                    }

                    if (Objects.equals(first.column22, comparedTo.column22)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column22);
                    }

                    if (first.column23 == comparedTo.column23) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column23);
                    }

                    if (Objects.equals(first.column24, comparedTo.column24)) {
                        array2.put("@");
                    } else {
                        array2.put(comparedTo.column24);
                    }

                }
                // A row is appended only after all its puts succeed; if one throws, that whole row
                // is skipped and the later rows move up in the outer array.
                array.put(array2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * md5加密算法
     */
    public static String md5(String text) {
        // Null or empty text gives an empty string rather than the digest of empty input.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String result = "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // Encodes with the platform default charset, unlike the UTF-8 used by hmacSha1 and
            // gzip.
            byte[] messageDigest = digest.digest(text.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0..255, and a single digit is
                // left-padded: byte -16 gives f0, byte 10 gives a and then 0a. So the 16-byte
                // digest always becomes 32 lowercase hex characters.
                String str = Integer.toHexString(0xFF & b);
                if (str.length() == 1) {
                    str = '0' + str;
                }
                hexString.append(str);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * aes加密
     */
    public static byte[] aesEncrypt(byte[] originBytes, String key, String iv) {
        byte[] encryptedBytes = null;
        try {
            // Key and IV bytes come from the default charset. AES needs a 16, 24 or 32 byte key
            // and CBC a 16 byte IV, otherwise init throws.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            // b、创建AlgorithmParameterSpec对象
            AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv.getBytes());
            // c、使用key和AlgorithmParameterSpec初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, algorithmParameterSpec);
            // e、执行加密操作
            encryptedBytes = cipher.doFinal(originBytes);
        } catch (Exception e) {
            // Any failure, such as a wrong key or IV length or a null argument, leaves
            // encryptedBytes null, and that is returned.
            e.printStackTrace();
        }
        return encryptedBytes;
    }

    /**
     * 将OperatorInfo列表转为二维JSON数组
     */
    public static JSONArray toJsonArray(List<?> list) {
        // Each OperatorInfo becomes a five-element row of column1 to column5. A non-OperatorInfo
        // element throws ClassCastException, because the cast sits outside the try, while a
        // failing put only drops that row.
        JSONArray array = new JSONArray();

        for (int i = 0; i < list.size(); i++) {

            OperatorInfo info = (OperatorInfo) list.get(i);

            JSONArray array2 = new JSONArray();
            try {
                array2.put(info.column1);
                array2.put(info.column2);
                array2.put(info.column3);
                array2.put(info.column4);
                array2.put(info.column5);
                // Appended after all five puts, so a row is either complete or absent.
                array.put(array2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return array;
    }

}
