/*
 * Exposes hashing to uni-app JavaScript through a UniModule, with one group of methods hashing a
 * file named by options.filePath and another fingerprinting the app's own signing certificates.
 * Each bridge method starts a new thread, does the work and replies through the callback with a
 * JSON object holding either "result" or "error". File hashes stream through getHashCode, which
 * gets a digest from newDigest and encodes it with byte2Hex. Certificate fingerprints come from
 * getSignInfo, which reads the package's signatures, formats each as colon-separated uppercase hex
 * and caches the list per type in a shared static map.
 */
package com.kj.kjhashcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jcajce.provider.digest.MD4;

/**
 * The runtime creates instances, and mUniSDKInstance, inherited from UniModule, supplies the
 * Context used for the signature lookups below.
 */
public class KJHashCodeModule extends UniModule {
    /**
     * These three strings are both the signatureType values that getSignInfo accepts and the keys
     * of mSignMap. They also match the algorithm names passed to getSignatureByteString. Any other
     * type string produces "error!" entries.
     */
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";

    /**
     * The annotation asks the bridge to call this on the UI thread, so opening and digesting the
     * file happen on a new thread. Every call starts its own thread, and the file-hash path keeps
     * all its state in locals.
     */
    @UniJSMethod(uiThread = true)
    public void getMD2(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    // A missing filePath key leaves the path null, so the FileInputStream
                    // constructor throws and the catch branch sends an "error" message instead of
                    // a result.
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    // getHashCode takes ownership of the stream and closes it. If opening fails,
                    // no stream exists to close.
                    InputStream in = new FileInputStream(filePath);
                    // getHashCode catches its own failures and returns an empty string, so an
                    // unavailable algorithm or a read error reaches JavaScript as result "" rather
                    // than as "error".
                    String result = getHashCode(in, "MD2");
                    // With no callback the hash is still computed and then dropped.
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    // getLocalizedMessage may be null for exceptions built without a message, in
                    // which case the error field carries null.
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Same flow as getMD2. The name "MD4" makes newDigest build the Bouncy Castle digest instead
     * of doing a provider lookup.
     */
    @UniJSMethod(uiThread = true)
    public void getMD4(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    InputStream in = new FileInputStream(filePath);
                    String result = getHashCode(in, "MD4");
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void getMD5(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    InputStream in = new FileInputStream(filePath);
                    // MD5 gives 16 bytes, so the result has 32 hex characters.
                    String result = getHashCode(in, "MD5");
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void getSHA1(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    InputStream in = new FileInputStream(filePath);
                    // The hyphenated names "SHA-1" and "SHA-256" are used here, unlike the
                    // unhyphenated constants used for signature fingerprints.
                    String result = getHashCode(in, "SHA-1");
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void getSHA256(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    InputStream in = new FileInputStream(filePath);
                    String result = getHashCode(in, "SHA-256");
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void getSHA384(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    InputStream in = new FileInputStream(filePath);
                    // SHA-384 gives 48 bytes, so the result has 96 hex characters.
                    String result = getHashCode(in, "SHA-384");
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void getSHA512(JSONObject options, final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = null;
                    if (options.containsKey("filePath")) {
                        filePath = (String) options.get("filePath");
                    }
                    InputStream in = new FileInputStream(filePath);
                    // SHA-512 gives 64 bytes, so the result has 128 hex characters.
                    String result = getHashCode(in, "SHA-512");
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", result);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Streams the whole input through the chosen digest and returns lowercase hex. On any failure
     * it prints the stack trace and returns an empty string, and since a real digest never encodes
     * to an empty string, "" marks failure.
     */
    public String getHashCode(InputStream in, String algorithm) {
        // The stream is closed however hashing ends, a read error included.
        try (in) {
            MessageDigest digester = newDigest(algorithm);
            // The fixed 1024-byte buffer keeps memory use flat whatever the file size. Only the
            // byteCount bytes actually read are fed in, because the last read usually fills the
            // buffer only partly. An empty file gives no updates, so the result is the digest of
            // no input.
            byte[] bytes = new byte[1024];
            int byteCount;
            while ((byteCount = in.read(bytes, 0, 1024)) != -1) {
                digester.update(bytes, 0, byteCount);
            }
            // digest() completes the hash and resets the digester; bytes now holds 16 bytes for
            // MD5, 20 for SHA-1 or 32 for SHA-256.
            bytes = digester.digest();
            return byte2Hex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every name other than "MD4" goes to MessageDigest.getInstance, which throws
     * NoSuchAlgorithmException when no installed provider offers it. getHashCode and getHashCode32
     * catch that and return "".
     */
    private static MessageDigest newDigest(String algorithm) throws NoSuchAlgorithmException {
        // No standard provider has MD4, so Bouncy Castle's digest serves it.
        return "MD4".equals(algorithm) ? new MD4.Digest() : MessageDigest.getInstance(algorithm);
    }

    /**
     * Produces lowercase hex with two characters per byte. The & 0xFF turns the signed byte into
     * 0..255, so byte -1 becomes 255 and "ff", and byte 10 becomes "a", which is padded to "0a".
     */
    private static String byte2Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i = 0; i < bytes.length; i++) {
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    /**
     * Uses the same read loop and failure handling as getHashCode with the hex encoding written
     * inline, so its output matches byte2Hex exactly. The length is twice the digest size for any
     * algorithm, e.g. 32 characters for MD5 but 64 for SHA-256.
     */
    public String getHashCode32(InputStream in, String algorithm) {
        try (in) {
            MessageDigest digester = newDigest(algorithm);
            byte[] bytes = new byte[1024];
            int byteCount;
            while ((byteCount = in.read(bytes, 0, 1024)) != -1) {
                digester.update(bytes, 0, byteCount);
            }
            bytes = digester.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                int val = bytes[i] & 0xff;
                // Values below 16 print as a single hex digit, so a leading zero keeps every byte
                // at two characters: 5 becomes "05".
                if (val < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(val));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Log tag for the signature helpers below.
     */
    private static final String TAG = "AppSigning";

    /**
     * Keyed by the MD5, SHA1 and SHA256 constants. It is filled from background threads, hence
     * concurrent.
     */
    private static final ConcurrentHashMap<String, ArrayList<String>> mSignMap = new ConcurrentHashMap<>();

    //获取App MD5签名
    @UniJSMethod(uiThread = true)
    public void getAppMD5(final UniJSCallback callback) {
        // Runs getSignInfo on a new thread. Only the first call per type reaches the package
        // manager; later calls return the cached list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is a JSON array of "AA:BB:…" strings, one per signing
                    // certificate, or null when getSignInfo stops early on a null context or
                    // package name.
                    ArrayList<String> fingerprints = getSignInfo(mUniSDKInstance.getContext(), MD5);
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", fingerprints);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    //获取App SHA1签名
    @UniJSMethod(uiThread = true)
    public void getAppSHA1(final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same as getAppMD5 with the SHA1 key. Each successful entry has 20
                    // colon-separated byte pairs.
                    ArrayList<String> fingerprints = getSignInfo(mUniSDKInstance.getContext(), SHA1);
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", fingerprints);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    //获取App SHA256签名
    @UniJSMethod(uiThread = true)
    public void getAppSHA256(final UniJSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same as getAppMD5 with the SHA256 key. Each successful entry has 32
                    // colon-separated byte pairs.
                    ArrayList<String> fingerprints = getSignInfo(mUniSDKInstance.getContext(), SHA256);
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("result", fingerprints);
                        callback.invokeAndKeepAlive(msg);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("error", e.getLocalizedMessage());
                        callback.invokeAndKeepAlive(msg);
                    }
                }
            }
        }).start();
    }

    //获取应用签名信息
    public static ArrayList<String> getSignInfo(Context context, String signatureType) {
        // Null inputs return null rather than an empty list. getSha1, getMD5 and getSHA256 below
        // check for both null and empty.
        if (null == context || null == signatureType) {
            return null;
        }

        String pkgName = context.getPackageName();
        if (null == pkgName) {
            return null;
        }

        // A cache hit returns the stored list object itself, so every caller for one type shares a
        // single ArrayList.
        if (mSignMap.get(signatureType) != null) {
            return mSignMap.get(signatureType);
        }

        ArrayList<String> result = new ArrayList<>();

        try {
            // getSignatures returns null when the package lookup fails. The for-each then throws,
            // the catch logs it, and the still-empty list is cached below.
            for (Signature signature : getSignatures(context, pkgName)) {
                // For a type matching none of the three constants this stays "error!", giving one
                // such entry per signature.
                String sign = "error!";
                if (MD5.equals(signatureType)) {
                    sign = getSignatureByteString(signature, "MD5");
                } else if (SHA1.equals(signatureType)) {
                    sign = getSignatureByteString(signature, "SHA1");
                } else if (SHA256.equals(signatureType)) {
                    sign = getSignatureByteString(signature, "SHA256");
                }
                result.add(sign);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // The list is cached even when it is empty or holds "error!" entries, so a type is not
        // looked up again while this static map lives.
        mSignMap.put(signatureType, result);

        return result;
    }

    /**
     * Returns the first certificate's colon-separated SHA1 fingerprint, or "" when getSignInfo
     * gave null or an empty list. Any further certificates are ignored.
     */
    public static String getSha1(Context context) {
        ArrayList<String> result = getSignInfo(context, SHA1);
        if (result == null || result.size() == 0) {
            return "";
        }
        return result.get(0);
    }

    /**
     * Static overload next to the bridge method getMD5(JSONObject, UniJSCallback), with the same
     * first-entry rule as getSha1 applied to the MD5 list.
     */
    public static String getMD5(Context context) {
        ArrayList<String> result = getSignInfo(context, MD5);
        if (result == null || result.size() == 0) {
            return "";
        }
        return result.get(0);
    }

    /**
     * Same first-entry rule as getSha1, applied to the SHA256 list.
     */
    public static String getSHA256(Context context) {
        ArrayList<String> result = getSignInfo(context, SHA256);
        if (result == null || result.size() == 0) {
            return "";
        }
        return result.get(0);
    }

    //获取签名
    private static Signature[] getSignatures(Context context, String packageName) {
        // GET_SIGNATURES fills the package info's signature array. Any exception, such as an
        // unknown package name, is printed and turned into null, which getSignInfo's catch then
        // absorbs.
        try {
            return context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //签名转换为字符串
    private static String getSignatureString(Signature signature, String type) {
        // Hashes the encoded certificate bytes and returns plain lowercase hex with no separators.
        // The "error!" default is returned if the algorithm lookup throws.
        byte[] certificateBytes = signature.toByteArray();
        String fingerprint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(certificateBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a
                    // zero-padded pair: 0x0A becomes 0x10A and "10a", then "0a", while 0xFF
                    // becomes "1ff", then "ff".
                    sb.append(Integer.toHexString(
                            (digestByte & 0xFF) | 0x100).substring(1, 3));
                }
                fingerprint = sb.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getSignatureString: ", e);
        }
        return fingerprint;
    }

    //签名转换为冒号字符串
    private static String getSignatureByteString(Signature signature, String type) {
        // Uses the same digest as getSignatureString but writes uppercase pairs separated by
        // colons. This is the form getSignInfo returns for every type.
        byte[] certificateBytes = signature.toByteArray();
        String fingerprint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(certificateBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // Each byte adds two uppercase digits and a colon, so bytes 0x0A and 0xFF
                    // build "0A:FF:".
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3).toUpperCase());
                    sb.append(":");
                }
                // Dropping the last character removes the trailing colon, turning "0A:FF:" into
                // "0A:FF".
                fingerprint = sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "getSignatureByteString failed", e);
        }
        return fingerprint;
    }
}
