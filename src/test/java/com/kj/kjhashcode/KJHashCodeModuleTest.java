/*
 * Robolectric tests of the hash module. The first test writes "abc" to a temporary file and checks
 * every JS hash method's result against that algorithm's digest, then the stream methods and the
 * error reply when filePath is missing. The second signs the app package with two made-up
 * certificates. It expects the getApp methods to answer with every fingerprint and the static
 * Context methods with the first. reply plays the bridge, and fingerprints computes the expected
 * strings on its own with MessageDigest.
 */
package com.kj.kjhashcode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KJHashCodeModuleTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own module.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final KJHashCodeModule module = new KJHashCodeModule();

    /**
     * Runs before every test, so no JS call reaches a module whose mUniSDKInstance is still null.
     */
    @Before
    public void handInTheRuntimeInstance() {
        module.mUniSDKInstance = new UniSDKInstance(context);
    }

    /** Calls a JS method as the bridge would and waits for its reply. */
    private static JSONObject reply(Consumer<UniJSCallback> call) throws InterruptedException {
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        call.accept(replies::add);
        // Waits up to 10 seconds; a missing reply fails here with a message, not later as a
        // NullPointerException on get.
        Object reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return (JSONObject) reply;
    }

    @Test
    public void jsMethodsHashTheFileAtFilePath() throws Exception {
        // The file holds the three UTF-8 bytes of "abc", the message the expected digests below
        // are for.
        File file = File.createTempFile("abc", ".txt");
        Files.write(file.toPath(), "abc".getBytes(UTF_8));
        JSONObject options = new JSONObject();
        options.put("filePath", file.getPath());
        // A device's own providers have no MD4; Robolectric adds Bouncy Castle's, so it goes here.
        Security.removeProvider("BC");
        // Published test vectors of each algorithm for the message "abc".
        assertEquals("da853b0d3f88d99b30283a69e6ded6bb", reply(cb -> module.getMD2(options, cb)).get("result"));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", reply(cb -> module.getMD4(options, cb)).get("result"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", reply(cb -> module.getMD5(options, cb)).get("result"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", reply(cb -> module.getSHA1(options, cb)).get("result"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                reply(cb -> module.getSHA256(options, cb)).get("result"));
        assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
                        + "8086072ba1e7cc2358baeca134c825a7",
                reply(cb -> module.getSHA384(options, cb)).get("result"));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                        + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                reply(cb -> module.getSHA512(options, cb)).get("result"));
        // getHashCode32 reads a stream instead of a path and is expected to give the same
        // lowercase 32-digit MD5 as getMD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                module.getHashCode32(new ByteArrayInputStream("abc".getBytes(UTF_8)), "MD5"));
        // An unknown algorithm is expected to give an empty string, not an exception.
        assertEquals("", module.getHashCode(new ByteArrayInputStream(new byte[0]), "NO-SUCH-DIGEST"));

        // Without filePath the reply is expected to carry an error key and no result key.
        JSONObject error = reply(cb -> module.getSHA1(new JSONObject(), cb));
        assertTrue(error.containsKey("error"));
        assertFalse(error.containsKey("result"));
    }

    /** The colon-separated uppercase fingerprint of each certificate, as a signing report shows it. */
    private static List<String> fingerprints(byte[][] certificates, String algorithm) throws Exception {
        // Each byte becomes two uppercase hex digits joined by colons, so a 16-byte MD5 gives 16
        // pairs and 15 colons, 47 characters; a fresh digest is made per certificate.
        List<String> result = new ArrayList<>();
        for (byte[] certificate : certificates) {
            StringJoiner hex = new StringJoiner(":");
            for (byte b : MessageDigest.getInstance(algorithm).digest(certificate)) {
                hex.add(String.format("%02X", b));
            }
            result.add(hex.toString());
        }
        return result;
    }

    @Test
    public void signingFingerprintsForJsAndJavaCallers() throws Exception {
        // Any bytes work as certificates here, since the expected values hash them exactly as
        // given.
        byte[][] certificates = {"first certificate".getBytes(UTF_8), "second certificate".getBytes(UTF_8)};
        // getSignInfo caches the first list of each type, so the package is signed before any call.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(certificates[0]), new Signature(certificates[1])};

        // The JS methods are expected to reply with a list holding every certificate's
        // fingerprint, in signing order.
        assertEquals(fingerprints(certificates, "MD5"), reply(module::getAppMD5).get("result"));
        assertEquals(fingerprints(certificates, "SHA-1"), reply(module::getAppSHA1).get("result"));
        assertEquals(fingerprints(certificates, "SHA-256"), reply(module::getAppSHA256).get("result"));
        // The static Context methods are expected to return only the first certificate's
        // fingerprint.
        assertEquals(fingerprints(certificates, "MD5").get(0), KJHashCodeModule.getMD5(context));
        assertEquals(fingerprints(certificates, "SHA-1").get(0), KJHashCodeModule.getSha1(context));
        assertEquals(fingerprints(certificates, "SHA-256").get(0), KJHashCodeModule.getSHA256(context));

        // A null context is expected to give null from getSignInfo but an empty string from
        // getSha1.
        assertNull(KJHashCodeModule.getSignInfo(null, KJHashCodeModule.SHA1));
        assertEquals("", KJHashCodeModule.getSha1(null));
    }
}
