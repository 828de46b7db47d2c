package app.download;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

final class HttpRangeUtil {
    /**
     * Inclusive byte range from a Content-Range header; total is -1 when the server sent "*".
     */
    static final class ContentRange {
        final long start;
        final long end;
        final long total;

        ContentRange(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }
    }

    private static final Pattern CONTENT_RANGE_PATTERN =
            Pattern.compile("^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSATISFIED_RANGE_PATTERN =
            Pattern.compile("^bytes\\s+\\*/(\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Request timeout, too early, too many requests and every 5xx code are treated as temporary.
     */
    static boolean isRetryableStatus(int statusCode) {
        return statusCode == 408
                || statusCode == 425
                || statusCode == 429
                || (statusCode >= 500 && statusCode <= 599);
    }

    /**
     * Only malformed URLs, TLS handshake or peer failures and protocol errors are final; every
     * other exception, including plain I/O errors, may be retried.
     */
    static boolean isRetryable(Exception exception) {
        return !(exception instanceof MalformedURLException)
                && !(exception instanceof SSLHandshakeException)
                && !(exception instanceof SSLPeerUnverifiedException)
                && !(exception instanceof ProtocolException);
    }

    // Exponential backoff starting at 500 ms, capped at 5 s.
    static long backoffMillis(int failureCount) {
        // Worked values: failure counts 0, 1, 2 and 3 give 500, 1000, 2000 and 4000 ms, and 4 or
        // more hit the 5000 ms cap; negative counts act like 0, and the shift is clamped to 10, so
        // it never overflows.
        int exponent = Math.max(0, Math.min(failureCount, 30));
        long delay = 500L * (1L << Math.min(exponent, 10));
        return Math.min(5000L, delay);
    }

    static ContentRange parseContentRange(String headerValue) {
        if (headerValue == null || headerValue.trim().isEmpty()) {
            return null;
        }
        Matcher matcher = CONTENT_RANGE_PATTERN.matcher(headerValue.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            long start = Long.parseLong(matcher.group(1));
            long end = Long.parseLong(matcher.group(2));
            String totalText = matcher.group(3);
            long total = "*".equals(totalText) ? -1L : Long.parseLong(totalText);
            // Rejects a reversed range, a zero total, and an end at or past a known total, e.g.
            // "bytes 0-1000/1000".
            if (end < start || total == 0L || (total > 0L && end >= total)) {
                return null;
            }
            return new ContentRange(start, end, total);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    static long parseUnsatisfiedRange(String headerValue) {
        if (headerValue == null || headerValue.trim().isEmpty()) {
            return -1L;
        }
        Matcher matcher = UNSATISFIED_RANGE_PATTERN.matcher(headerValue.trim());
        if (!matcher.matches()) {
            return -1L;
        }
        try {
            long total = Long.parseLong(matcher.group(1));
            return total > 0L ? total : -1L;
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }
}
