/*
 * End-to-end tests of the chunked upload's JS entry point against StorageServer. Before each test
 * a fresh storage folder and a server on a free port are set up, and upyun.api names that port;
 * after it the server stops and the property is cleared. record turns every UTS callback into an
 * event on one shared queue. upload hashes the password, starts the upload and drains events until
 * one that is not progress arrives. The tests then check the progress steps, the success
 * arguments, the stored bytes and the fail codes.
 */
package uts.sdk.modules.upyunChunkUpload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.uts.UTSCallback;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import upyun.StorageServer;

public class UpyunChunkUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private Path storage;
    /**
     * Shared by all callbacks, so events from worker threads land here while the test thread
     * polls.
     */
    private final BlockingQueue<List<Object>> events = new LinkedBlockingQueue<>();

    @Before
    public void startStorageService() throws Exception {
        storage = folder.newFolder("storage").toPath();
        // Port 0 lets the system pick a free port; the server accepts operator "operator" with
        // password "secret".
        server = StorageServer.start(0, storage, "operator", "secret");
        System.setProperty("upyun.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopStorageService() {
        // stop(0) stops at once, and clearing the property keeps it out of later tests in the same
        // JVM.
        server.stop(0);
        System.clearProperty("upyun.api");
    }

    /** A JS callback, as the runtime hands it in, that records its name and arguments. */
    private UTSCallback record(String name) {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                List<Object> event = new ArrayList<>(List.of(name));
                event.addAll(Arrays.asList(args));
                events.add(event);
            }
        };
    }

    /** Uploads through the JS entry point; returns the progress events, then the final event. */
    private List<List<Object>> upload(String filePath, String password) throws Exception {
        // MD5 of the password as 32 lowercase hex digits; signum 1 keeps the BigInteger
        // non-negative, and %032x restores leading zeros the number would drop.
        String passwordMd5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))));
        // The key holds a slash and a space so the test can check the path survives to the stored
        // file; 512000 is below the 1 MiB chunk floor the test expects.
        IndexKt.uploadByNativeByJs(filePath, "bucket", "dir/a b.bin", "operator", passwordMd5, 512000,
                "application/octet-stream", record("progress"), record("success"), record("fail"));
        List<List<Object>> received = new ArrayList<>();
        // Loops while the last event is progress, so the list ends with exactly one success or
        // fail event.
        while (received.isEmpty() || received.get(received.size() - 1).get(0).equals("progress")) {
            // Waits up to 30 seconds per event; none fails the test.
            List<Object> event = events.poll(30, TimeUnit.SECONDS);
            assertNotNull("no callback", event);
            received.add(event);
        }
        return received;
    }

    @Test
    public void uploadsInChunksAndStoresTheFile() throws Exception {
        // 5 × 512 KiB is 2,621,440 bytes, 2.5 MiB, so at 1 MiB a chunk the last chunk is half
        // full.
        byte[] content = new byte[5 * 512 * 1024];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(content);
        File file = folder.newFile("input.bin");
        Files.write(file.toPath(), content);

        List<List<Object>> received = upload("file://" + file.getPath(), "secret");

        // Chunks are at least 1 MiB, so 2.5 MiB is three chunks; two workers report in any order.
        List<String> progress = new ArrayList<>();
        for (List<Object> event : received.subList(0, received.size() - 1)) {
            // intValue truncates the percent, so 1 of 3 gives 33 and 2 of 3 gives 66.
            progress.add(((Number) event.get(1)).intValue() + "/" + ((Number) event.get(2)).intValue() + " "
                    + ((Number) event.get(3)).intValue() + "%");
        }
        // Sorted because workers report in any order; string order is enough as every count is one
        // digit.
        progress.sort(null);
        assertEquals(List.of("1/3 33%", "2/3 66%", "3/3 100%"), progress);
        List<Object> end = received.get(received.size() - 1);
        // Success is expected to pass the key, the content type and then the size in bytes.
        assertEquals(List.of("success", "dir/a b.bin", "application/octet-stream"), end.subList(0, 3));
        assertEquals(content.length, ((Number) end.get(3)).intValue());
        // The server stores at storage/bucket/key, so this also proves the key's slash and space
        // arrived intact.
        assertArrayEquals(content, Files.readAllBytes(storage.resolve("bucket/dir/a b.bin")));
    }

    @Test
    public void failuresEndInOnFail() throws Exception {
        File file = folder.newFile("small.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A wrong password fails the server's signature check with 401; the test expects code
        // 9010101 and a message containing that status.
        List<Object> refused = upload(file.getPath(), "wrong").get(0);
        assertEquals("fail", refused.get(0));
        assertEquals(9010101, ((Number) refused.get(1)).intValue());
        assertTrue(refused.get(2).toString(), refused.get(2).toString().contains("401"));

        // A file that does not exist is expected to fail with code 9010001.
        List<Object> missing = upload(new File(folder.getRoot(), "missing.bin").getPath(), "secret").get(0);
        assertEquals(List.of("fail", 9010001), List.of(missing.get(0), ((Number) missing.get(1)).intValue()));
    }
}
