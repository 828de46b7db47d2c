/*
 * Decides whether a downloaded file on disk is complete and intact. verify runs its checks in
 * order and stops at the first failure: the file must exist as a regular file, match the expected
 * size when one is given, and match the expected hash. The hash algorithm is picked from the
 * length of the expected hex string. Files named .zip must also open as an archive whose entries
 * can all be listed. A missing or unrecognised hash counts as a pass.
 */
package app.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import log.Logger;

public final class DownloadFileValidator {

    /**
     * Returns 0 for a null or empty path, a missing file, a directory or any exception, so 0
     * cannot tell an empty file from an absent one.
     */
    public static long getFileSize(String path) {
        try {
            if (path == null || path.isEmpty()) {
                return 0;
            }
            File file = new File(path);
            return file.exists() && file.isFile() ? file.length() : 0;
        } catch (Exception e) {
            Logger.warn("DownloadFileValidator", "getFileSize failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * fileKey is used as the expected hash; an expectedSize of 0 or less skips the size check.
     */
    public static boolean verify(String path, long expectedSize, String fileKey) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        if (expectedSize > 0 && file.length() != expectedSize) {
            Logger.warn("DownloadFileValidator", "文件大小校验失败，expected=" + expectedSize
                    + ", actual=" + file.length() + ", path=" + file.getAbsolutePath());
            return false;
        }
        if (!verifyHash(file, fileKey)) {
            return false;
        }
        // Names that do not end in .zip pass here; zip names also need a readable archive.
        return !isZipFile(file.getName()) || isValidZip(file);
    }

    /**
     * An empty expected hash passes, an unsupported length passes with a warning, and a digest
     * that cannot be computed fails.
     */
    private static boolean verifyHash(File file, String expectedHash) {
        String normalizedExpected = normalizeHash(expectedHash);
        if (normalizedExpected.isEmpty()) {
            return true;
        }
        String algorithm = hashAlgorithmFor(normalizedExpected);
        if (algorithm == null) {
            Logger.warn("DownloadFileValidator", "Skip unsupported hash length="
                    + normalizedExpected.length() + " for " + file.getAbsolutePath());
            return true;
        }
        String actual = computeHash(file, algorithm);
        if (actual == null || actual.isEmpty()) {
            return false;
        }
        boolean matched = normalizedExpected.equals(actual);
        if (!matched) {
            Logger.warn("DownloadFileValidator", "文件 Hash 校验失败，algorithm=" + algorithm
                    + ", expected=" + normalizedExpected + ", actual=" + actual
                    + ", path=" + file.getAbsolutePath());
        }
        return matched;
    }

    // The algorithm is inferred from the hex length of the expected hash.
    private static String hashAlgorithmFor(String hash) {
        // Hex lengths map to digest sizes: 32 characters are 16 bytes (MD5), 40 are 20 (SHA-1), 64
        // are 32 (SHA-256).
        if (hash.length() == 32) {
            return "MD5";
        }
        if (hash.length() == 40) {
            return "SHA-1";
        }
        if (hash.length() == 64) {
            return "SHA-256";
        }
        return null;
    }

    private static String normalizeHash(String hash) {
        if (hash == null) {
            return "";
        }
        // Lower-casing matches computeHash's lower-case hex, and removing spaces lets grouped
        // input compare, e.g. "AB CD" becomes "abcd".
        return hash.replace(" ", "").trim().toLowerCase(Locale.US);
    }

    private static String computeHash(File file, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // The file is read in 8 KiB chunks, so large files are never held in memory whole.
            byte[] buffer = new byte[8192];
            try (InputStream inputStream = new FileInputStream(file)) {
                int readCount;
                while ((readCount = inputStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, readCount);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            Logger.warn("DownloadFileValidator", "computeHash failed: " + e.getMessage());
            return null;
        }
    }

    private static boolean isValidZip(File file) {
        // Opening the archive reads its central directory, and walking the entries reads every
        // entry record; entry data is never decompressed, and any exception means invalid.
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                entries.nextElement();
            }
            return true;
        } catch (Exception e) {
            Logger.warn("DownloadFileValidator", "Zip validation failed for "
                    + file.getAbsolutePath() + ": " + e.getMessage());
            return false;
        }
    }

    private static boolean isZipFile(String name) {
        // The check ignores case, so "A.ZIP" also counts as a zip.
        return name != null && name.toLowerCase(Locale.US).endsWith(".zip");
    }
}
