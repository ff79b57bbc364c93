/*
 * Runs a chunked file upload through UpyunChunkUploaderNative and reports the outcome through
 * callbacks. uploadByNativeByJs turns each UTSCallback into a typed Kotlin lambda and passes it to
 * uploadByNative. uploadByNative converts the native progress, success and failure values to UTS
 * numbers and adds a whole-number percentage before calling the caller's functions.
 */
package uts.sdk.modules.upyunChunkUpload

import io.dcloud.uts.Math
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.times
import java.io.IOException
import java.security.NoSuchAlgorithmException

@Throws(IOException::class, InterruptedException::class, NoSuchAlgorithmException::class)
fun uploadByNative(
    filePath: String,
    bucket: String,
    saveKey: String,
    operatorName: String,
    passwordMd5: String,
    chunkSize: Number,
    mimeType: String,
    onProgress: (uploadedChunks: Number, totalChunks: Number, progress: Number) -> Unit,
    onSuccess: (path: String, mimeType: String, size: Number) -> Unit,
    onFail: (code: Number, message: String) -> Unit
) {
    // The chunk size is cut to an Int with toInt, so any fractional part is dropped before the
    // native uploader sees it.
    UpyunChunkUploaderNative.upload(
        filePath, bucket, saveKey, operatorName, passwordMd5, chunkSize.toInt(), mimeType,
        { uploaded, total ->
            val uploadedNumber: Number = UTSNumber.from(uploaded)
            // Both counts are UTS numbers, so with 3 of 8 chunks done the percentage is
            // floor(0.375 * 100) = 37.
            val totalNumber: Number = UTSNumber.from(total)
            // Percentage is only computed when the total chunk count is positive
            onProgress.invoke(
                uploadedNumber,
                totalNumber,
                if (totalNumber > 0) Math.floor((uploadedNumber / totalNumber) * 100) else 0
            )
        },
        { path, fileMimeType, size ->
            onSuccess.invoke(path, fileMimeType, UTSNumber.from(size))
        },
        { code, message ->
            onFail.invoke(UTSNumber.from(code), message)
        }
    )
}

@Throws(IOException::class, InterruptedException::class, NoSuchAlgorithmException::class)
fun uploadByNativeByJs(
    filePath: String,
    bucket: String,
    saveKey: String,
    operatorName: String,
    passwordMd5: String,
    chunkSize: Number,
    mimeType: String,
    onProgress: UTSCallback,
    onSuccess: UTSCallback,
    onFail: UTSCallback
) {
    // A function already stored in fnJS is reused. Otherwise a lambda that forwards to invoke is
    // stored first and then read back. Repeated calls with the same callback object therefore
    // share one lambda.
    val callbackOnProgress = (onProgress.fnJS ?: run {
        onProgress.fnJS = { uploaded: Number, total: Number, progress: Number ->
            onProgress.invoke(uploaded, total, progress)
        }
        onProgress.fnJS
    }) as (uploadedChunks: Number, totalChunks: Number, progress: Number) -> Unit

    // Same caching as for progress; the size argument reaches invoke as already converted by
    // uploadByNative.
    val callbackOnSuccess = (onSuccess.fnJS ?: run {
        onSuccess.fnJS = { path: String, fileMimeType: String, size: Number ->
            onSuccess.invoke(path, fileMimeType, size)
        }
        onSuccess.fnJS
    }) as (path: String, mimeType: String, size: Number) -> Unit

    val callbackOnFail = (onFail.fnJS ?: run {
        onFail.fnJS = { code: Number, message: String ->
            onFail.invoke(code, message)
        }
        onFail.fnJS
    }) as (code: Number, message: String) -> Unit

    // Exceptions thrown here are not caught, so they reach the caller as declared by @Throws.
    uploadByNative(
        filePath,
        bucket,
        saveKey,
        operatorName,
        passwordMd5,
        chunkSize,
        mimeType,
        callbackOnProgress,
        callbackOnSuccess,
        callbackOnFail
    )
}
