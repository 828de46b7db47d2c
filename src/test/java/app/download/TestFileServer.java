/*
 * Serves in-memory files over HTTP on a loopback port picked by the system, and answers byte
 * ranges so downloads can be resumed. serve registers the content and an ETag for each path, and
 * fail forces an error status. The handler logs every request, then sends an error, a full 200
 * response, or a 206 from the requested offset. The volatile fields let a test slow a transfer or
 * break one connection while it runs; the handler reads them on every chunk it writes.
 */
package app.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves test files over HTTP with Range / If-Range / ETag, as a CDN does (port 0). */
public final class TestFileServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> etags = new ConcurrentHashMap<>();
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();
    /** One line per request: "path Range If-Range" ("-" when a header is absent). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Pause after each 4 KiB written, to let a test pause or cancel mid-transfer. */
    public volatile long chunkDelayMs;
    /** When set, the next response breaks off after this many bytes (a lost connection). */
    public volatile int dropAfter;

    public TestFileServer() throws Exception {
        // Port 0 lets the system choose a free port, which serve reads back to build URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves data at path with the given ETag; returns its url. */
    public String serve(String path, byte[] data, String etag) {
        files.put(path, data);
        etags.put(path, etag);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every request for path with this status and no body (0: serve the file again). */
    public void fail(String path, int status) {
        if (status == 0) {
            errors.remove(path);
        } else {
            errors.put(path, status);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        requests.add(path + " " + (range == null ? "-" : range) + " " + (ifRange == null ? "-" : ifRange));
        byte[] data = files.get(path);
        Integer error = errors.get(path);
        if (error != null || data == null) {
            // Length -1 tells HttpServer there is no body; an unregistered path gives 404.
            exchange.sendResponseHeaders(error != null ? error : 404, -1);
            exchange.close();
            return;
        }
        String etag = etags.get(path);
        exchange.getResponseHeaders().set("ETag", etag);
        int start = 0;
        // A range is honoured only without If-Range or when If-Range equals the current ETag
        // exactly, quotes included. Otherwise the whole file goes out from byte 0 with status 200.
        if (range != null && (ifRange == null || ifRange.equals(etag))) {
            // Parses only the form "bytes=N-". For "bytes=10000-" on a 30_000-byte file, start is
            // 10000, Content-Range reads "bytes 10000-29999/30000" and the body length is 20000.
            start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            exchange.sendResponseHeaders(206, data.length - start);
        } else {
            exchange.sendResponseHeaders(200, data.length);
        }
        OutputStream out = exchange.getResponseBody();
        for (int i = start; i < data.length; i += 4096) {
            // dropAfter counts from the start of the file, not the start of the response, and is
            // reset so that only one response breaks.
            if (dropAfter > 0 && i >= dropAfter) {
                dropAfter = 0;
                // Thrown out of the handler, it makes the server close the connection.
                throw new java.io.IOException("connection lost");
            }
            try {
                out.write(data, i, Math.min(4096, data.length - i));
                out.flush();
                // The delay is read on every chunk, so a test can change it while a transfer runs.
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            } catch (Exception stopped) {
                // the client closed the connection (pause / cancel)
                break;
            }
        }
        exchange.close();
    }
}
