// Stand-in of the storage service's multipart REST API (the real service can't be reached here): a
// small working replacement, on loopback only, that checks each request's signature and really
// stores the uploaded file under its storage folder.
// Run: java -cp target/classes upyun.StorageServer <port> <storage folder> <operator> <password>
package upyun;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

/**
 * Serves a three-stage multipart upload on loopback only, unlike the public service, which is
 * reached over the internet. Every request must carry an Authorization of "UPYUN operator:" plus
 * the MD5 of method, raw path, Date, body length and the password's MD5, joined by ampersands.
 * Initiate records the target under the storage folder and the announced length, then returns a
 * new uuid. Upload keeps each part in memory by part id. Complete joins the parts in ascending id
 * order and writes the file only when the joined length matches, then forgets the uuid.
 */
public class StorageServer {
    private static class Upload {
        final Path target;
        final long length;
        final Map<Integer, byte[]> parts = new ConcurrentSkipListMap<>();

        Upload(Path target, long length) {
            this.target = target;
            this.length = length;
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("storage stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 picks a free one. */
    public static HttpServer start(int port, Path storage, String operator, String password) throws IOException {
        String passwordMd5 = md5Hex(password.getBytes(StandardCharsets.UTF_8));
        Map<String, Upload> uploads = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Headers request = exchange.getRequestHeaders();
            String rawPath = exchange.getRequestURI().getRawPath();
            String stage = request.getFirst("X-Upyun-Multi-Stage");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String signed = exchange.getRequestMethod() + "&" + rawPath + "&" + request.getFirst("Date") + "&"
                    + body.length + "&" + passwordMd5;
            String uuid = request.getFirst("X-Upyun-Multi-Uuid");
            Upload upload = uuid == null ? null : uploads.get(uuid);
            int status = 204;
            String message = "";
            try {
                if (!("UPYUN " + operator + ":" + md5Hex(signed.getBytes(StandardCharsets.UTF_8)))
                        .equals(request.getFirst("Authorization"))) {
                    status = 401;
                    message = "signature does not match";
                } else if ("initiate".equals(stage)) {
                    uuid = UUID.randomUUID().toString();
                    // The decoded path is /<bucket>/<key>; the file goes to <storage>/<bucket>/<key>.
                    Path target = storage.resolve(exchange.getRequestURI().getPath().substring(1));
                    uploads.put(uuid, new Upload(target, Long.parseLong(request.getFirst("X-Upyun-Multi-Length"))));
                    exchange.getResponseHeaders().set("X-Upyun-Multi-Uuid", uuid);
                } else if (upload == null) {
                    status = 404;
                    message = "unknown upload " + uuid;
                } else if ("upload".equals(stage)) {
                    upload.parts.put(Integer.parseInt(request.getFirst("X-Upyun-Part-Id")), body);
                } else if ("complete".equals(stage)) {
                    ByteArrayOutputStream joined = new ByteArrayOutputStream();
                    for (byte[] part : upload.parts.values()) {
                        joined.write(part);
                    }
                    if (joined.size() != upload.length) {
                        status = 400;
                        message = "joined length " + joined.size() + " is not " + upload.length;
                    } else {
                        Files.createDirectories(upload.target.getParent());
                        Files.write(upload.target, joined.toByteArray());
                        uploads.remove(uuid);
                    }
                } else {
                    status = 400;
                    message = "unknown stage " + stage;
                }
            } catch (RuntimeException e) {
                status = 400;
                message = String.valueOf(e);
            }
            System.out.println(exchange.getRequestMethod() + " " + rawPath + " " + stage + " " + body.length
                    + " bytes -> " + status + (message.isEmpty() ? "" : " " + message));
            byte[] reply = message.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String md5Hex(byte[] value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
