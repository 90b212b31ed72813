/*
 * Stand-in for the app's servers, to run on this machine: one Jetty server listening on
 * 127.0.0.1:443 (TLS, keystore stubs/stubserver.p12) and 127.0.0.1:80, for every host name the app
 * uses (stubs/hosts maps them to loopback). It serves the chat WebSocket (ChatHub) and the HTTP
 * parts: chunked file upload (/file-upload/<id>, Content-Range) and ranged download
 * (/file-download/<id>), sticker images (/sticker/<pack>/<id>, plain solid-colour PNGs made here),
 * the logs upload (/logs) and the app-installed notice (/installed). State is in memory and files
 * in a temporary folder, both kept over a stop() and start(). Start with StubServer.start() or as a
 * process: java stubserver.StubServer.
 * System properties: stubserver.https.port, stubserver.http.port, stubserver.keystore.
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Runs one Jetty server in which WebSocket upgrades on any path go to ChatHub and every other
 * request goes to serve(), which chooses the upload, download, sticker, logs or install route by
 * path pattern and method. start() and stop() are synchronized on the class and share the static
 * running instance, so a restart keeps its state. The shutdown hook is registered once and stops
 * the server, then deletes the temporary folder.
 */
public final class StubServer {

    private static StubServer running;
    private static boolean hooked;

    private static final Pattern FILE = Pattern.compile("/file-(upload|download)/([A-Za-z0-9_-]{1,128})");
    private static final Pattern STICKER = Pattern.compile("/sticker/(\\d+)/(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=?\\s*(\\d+)-(\\d*)(?:/(\\d+))?");
    private static final int[][] COLOURS = {
            {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA},
            {0x212121, 0x616161, 0x9E9E9E, 0xE0E0E0}};

    /** The listening server; null while stopped. */
    private Server server;
    private final ChatHub hub = new ChatHub();
    private final Path dir;
    /** guids that reported an install through /installed. */
    private final Set<String> installs = ConcurrentHashMap.newKeySet();

    private StubServer() throws IOException {
        dir = Files.createTempDirectory("stubserver");
        Files.createDirectories(dir.resolve("files"));
        Files.createDirectories(dir.resolve("logs"));
    }

    /**
     * Starts the server once per JVM and returns it; later calls return the running one. After a
     * stop() it listens again with the accounts, chats and files it had, as a real server does
     * after a restart.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            if (!hooked) {
                hooked = true;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        stop();
                        try (Stream<Path> files = Files.walk(running.dir)) {
                            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                        }
                    } catch (Exception ignored) {
                        // the JVM is going anyway
                    }
                }));
            }
            running = new StubServer();
        }
        if (running.server == null) {
            try {
                running.run();
            } catch (Exception e) {
                stop();
                throw e;
            }
        }
        return running;
    }

    /** Stops listening, which drops every connection; the state stays for the next start(). */
    public static synchronized void stop() throws Exception {
        if (running != null && running.server != null) {
            Server s = running.server;
            running.server = null;
            s.stop();
        }
    }

    /** The running server's account of a login (ChatHub.account), for a test's checks. */
    public static synchronized java.util.Map<String, Object> account(String login) {
        return running == null ? null : running.hub.account(login);
    }

    /** The folder where the server keeps the log bundles posted to /logs. */
    public static synchronized Path logsDir() {
        return running == null ? null : running.dir.resolve("logs");
    }

    /** Whether the running server counts the user online (a device connected and not set offline). */
    public static synchronized boolean userOnline(int userId) {
        return running != null && running.hub.userOnline(userId);
    }

    public static void main(String[] args) throws Exception {
        start().server.join();
    }

    private void run() throws Exception {
        server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(System.getProperty("stubserver.keystore", "stubs/stubserver.p12"));
        ssl.setKeyStorePassword("changeit");
        ssl.setKeyStoreType("PKCS12");
        ServerConnector https = new ServerConnector(server, ssl);
        https.setHost("127.0.0.1");
        https.setPort(Integer.getInteger("stubserver.https.port", 443));
        ServerConnector http = new ServerConnector(server);
        http.setHost("127.0.0.1");
        http.setPort(Integer.getInteger("stubserver.http.port", 80));
        server.addConnector(https);
        server.addConnector(http);

        ContextHandler context = new ContextHandler("/");
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, context, container -> {
            container.setIdleTimeout(Duration.ofDays(1));
            container.setMaxTextMessageSize(64L << 20);
            container.addMapping("/", (request, response, callback) -> hub.newConnection());
        });
        ws.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                serve(request, response, callback);
                return true;
            }
        });
        context.setHandler(ws);
        server.setHandler(context);
        server.start();
    }

    private void serve(Request request, Response response, Callback callback) throws IOException {
        String path = Request.getPathInContext(request);
        String method = request.getMethod();
        Matcher file = FILE.matcher(path), sticker = STICKER.matcher(path);
        if (file.matches() && method.equals("POST") && file.group(1).equals("upload")) {
            upload(dir.resolve("files").resolve(file.group(2)), request, response, callback);
        } else if (file.matches() && method.equals("GET") && file.group(1).equals("download")) {
            download(dir.resolve("files").resolve(file.group(2)), request, response, callback);
        } else if (sticker.matches() && method.equals("GET")) {
            int pack = ChatHub.packIndex(Long.parseLong(sticker.group(1)));
            int id = Integer.parseInt(sticker.group(2));
            if (pack < 0 || id < 1 || id > COLOURS[pack].length) {
                Response.writeError(request, response, callback, 404);
                return;
            }
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "image/png");
            response.write(true, ByteBuffer.wrap(png(128, COLOURS[pack][id - 1])), callback);
        } else if (path.equals("/logs") && method.equals("POST")) {
            String login = Request.extractQueryParameters(request).getValue("login");
            String name = System.currentTimeMillis() + "-" + String.valueOf(login).replaceAll("[^A-Za-z0-9_.-]", "_") + ".zip";
            try (InputStream in = Content.Source.asInputStream(request)) {
                Files.copy(in, dir.resolve("logs").resolve(name));
            }
            Content.Sink.write(response, true, "OK", callback);
        } else if (path.equals("/installed") && method.equals("POST")) {
            String guid = Request.extractQueryParameters(request).getValue("guid");
            if (guid == null) {
                Response.writeError(request, response, callback, 400);
                return;
            }
            installs.add(guid);
            Content.Sink.write(response, true, "OK", callback);
        } else {
            Response.writeError(request, response, callback, 404);
        }
    }

    /** Writes the body at the Content-Range offset; the last chunk also cuts the file there. */
    private static void upload(Path target, Request request, Response response, Callback callback) throws IOException {
        long offset = 0, end = -1, total = -1;
        Matcher range = RANGE.matcher(String.valueOf(request.getHeaders().get(HttpHeader.CONTENT_RANGE)).trim());
        boolean ranged = range.find();
        if (ranged) {
            offset = Long.parseLong(range.group(1));
            end = range.group(2).isEmpty() ? -1 : Long.parseLong(range.group(2));
            total = range.group(3) == null ? -1 : Long.parseLong(range.group(3));
        }
        try (InputStream in = Content.Source.asInputStream(request);
             RandomAccessFile out = new RandomAccessFile(target.toFile(), "rw")) {
            out.seek(offset);
            byte[] buffer = new byte[64 << 10];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            if (!ranged || end + 1 >= total) {
                out.setLength(out.getFilePointer());
            }
        }
        response.setStatus(200);
        callback.succeeded();
    }

    /** Serves the file whole (200) or from a "Range: bytes=n-[m]" offset (206). */
    private static void download(Path source, Request request, Response response, Callback callback) throws IOException {
        if (!Files.isRegularFile(source)) {
            Response.writeError(request, response, callback, 404);
            return;
        }
        long length = Files.size(source), from = 0, to = length - 1;
        String header = request.getHeaders().get(HttpHeader.RANGE);
        Matcher range = RANGE.matcher(header == null ? "" : header.trim());
        // A suffix range such as "bytes=-500" or a list such as "bytes=0-1,5-6" does not match
        // RANGE, so the whole file is sent with 200; under RFC 7233, a server that supports ranges
        // would send the last 500 bytes or the listed parts.
        if (header != null && range.matches()) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
            if (from >= length || from > to) {
                response.getHeaders().put(HttpHeader.CONTENT_RANGE, "bytes */" + length);
                Response.writeError(request, response, callback, 416);
                return;
            }
            response.setStatus(206);
            response.getHeaders().put(HttpHeader.CONTENT_RANGE, "bytes " + from + "-" + to + "/" + length);
        }
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/octet-stream");
        response.getHeaders().put(HttpHeader.CONTENT_LENGTH, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(source.toFile(), "r");
             OutputStream out = Content.Sink.asOutputStream(response)) {
            in.seek(from);
            byte[] buffer = new byte[64 << 10];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        callback.succeeded();
    }

    /** A size x size PNG filled with one RGB colour. */
    static byte[] png(int size, int rgb) throws IOException {
        byte[] row = new byte[1 + size * 3];
        for (int x = 0; x < size; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        byte[] raw = new byte[row.length * size];
        for (int y = 0; y < size; y++) {
            System.arraycopy(row, 0, raw, y * row.length, row.length);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int zipped = deflater.deflate(buffer);
        deflater.end();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0});
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.array(), 13);
        chunk(out, "IDAT", buffer, zipped);
        chunk(out, "IEND", new byte[0], 0);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data, int length) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data, 0, length);
        out.write(ByteBuffer.allocate(4).putInt(length).array());
        out.write(name);
        out.write(data, 0, length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
