/*
 * Runs both plug-ins from one JUnit method. It hashes the file named by -Dfile with every JS hash
 * method, signs the app package with the certificate from -Dcert and reads its fingerprints, then
 * uploads the same file in chunks. call blocks on a queue until a JS method replies, and print
 * turns each UTS callback into a printed line that counts down a latch run waits on. The package
 * is signed before the getApp calls, which read its signatures, and the password's MD5 comes from
 * the module before the upload starts.
 */
import android.content.Context;
import android.content.pm.Signature;

import com.alibaba.fastjson.JSONObject;
import com.kj.kjhashcode.KJHashCodeModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uts.UTSCallback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import uts.sdk.modules.upyunChunkUpload.IndexKt;

/**
 * The project's start: does the host runtime's part for both plug-ins, with Robolectric as the
 * Android host, and prints each callback's message. Run it with the README's command; its input
 * comes from -Dfile, -Dcert, -Dupyun.api, -Dbucket, -Dkey, -DchunkSize, -Doperator, -Dpassword.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** Calls a JS method as the bridge would, prints its reply and waits for it. */
    private static void call(String name, Consumer<UniJSCallback> method) throws InterruptedException {
        // A queue lets a reply made on another thread reach this one; poll gives null after 60
        // seconds, printed as "null", when no reply comes.
        BlockingQueue<Object> reply = new LinkedBlockingQueue<>();
        // reply::add serves as the UniJSCallback, whose one method takes one Object, so every
        // reply is queued but only the first is printed.
        method.accept(reply::add);
        System.out.println(name + " -> " + reply.poll(60, TimeUnit.SECONDS));
    }

    /**
     * Each call prints the name with all its arguments and counts the latch down once.
     */
    private static UTSCallback print(String name, CountDownLatch ended) {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                System.out.println(name + " " + Arrays.toString(args));
                ended.countDown();
            }
        };
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("file");
        Context context = RuntimeEnvironment.getApplication();
        // Set by hand before any module call, wrapping Robolectric's application as the context.
        KJHashCodeModule module = new KJHashCodeModule();
        module.mUniSDKInstance = new UniSDKInstance(context);

        JSONObject options = new JSONObject();
        options.put("filePath", file);
        // Each call waits for its reply before the next starts, so the lines print in this order.
        call("getMD2", cb -> module.getMD2(options, cb));
        call("getMD4", cb -> module.getMD4(options, cb));
        call("getMD5", cb -> module.getMD5(options, cb));
        call("getSHA1", cb -> module.getSHA1(options, cb));
        call("getSHA256", cb -> module.getSHA256(options, cb));
        call("getSHA384", cb -> module.getSHA384(options, cb));
        call("getSHA512", cb -> module.getSHA512(options, cb));
        // Options without filePath, to print the module's error reply.
        call("getMD5 without filePath", cb -> module.getMD5(new JSONObject(), cb));

        // Makes the -Dcert certificate the package's only signature in Robolectric's package
        // manager, so both the JS getApp methods and the static Context methods fingerprint it.
        byte[] certificate = Files.readAllBytes(Path.of(System.getProperty("cert")));
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(certificate)};
        call("getAppMD5", module::getAppMD5);
        call("getAppSHA1", module::getAppSHA1);
        call("getAppSHA256", module::getAppSHA256);
        System.out.println("getMD5(Context) -> " + KJHashCodeModule.getMD5(context));
        System.out.println("getSha1(Context) -> " + KJHashCodeModule.getSha1(context));
        System.out.println("getSHA256(Context) -> " + KJHashCodeModule.getSHA256(context));

        String passwordMd5 = module.getHashCode(new ByteArrayInputStream(
                System.getProperty("password").getBytes(StandardCharsets.UTF_8)), "MD5");
        CountDownLatch ended = new CountDownLatch(1);
        // onProgress gets a latch already at zero, so its countDowns do nothing; only onSuccess or
        // onFail releases run.
        IndexKt.uploadByNativeByJs(file, System.getProperty("bucket"), System.getProperty("key"),
                System.getProperty("operator"), passwordMd5, Integer.getInteger("chunkSize"),
                "application/octet-stream", print("onProgress", new CountDownLatch(0)), print("onSuccess", ended),
                print("onFail", ended));
        // run ends at the first end callback or after five minutes, whichever comes first.
        ended.await(5, TimeUnit.MINUTES);
    }
}
