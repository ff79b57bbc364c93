/*
 * Uploads a local file to the Upyun REST API in three stages: an initiate request that returns a
 * task uuid, part uploads run by a small thread pool, and a complete request, each stage started
 * from the previous stage's success callback. Initiate runs on the caller's thread. `upload`
 * returns once the workers are started, so progress, success and part errors are reported from
 * pool threads. Every request is signed from its method, path, date, body length and the password
 * MD5. Initiate and complete get up to three attempts, and each part gets up to four, with a
 * linearly growing pause between attempts.
 */
package uts.sdk.modules.upyunChunkUpload

import io.dcloud.uts.console
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

object UpyunChunkUploaderNative {
  /**
   * Number of retries after the first attempt for initiate and complete, which gives three
   * attempts in all.
   */
  private const val REQUEST_RETRY_COUNT = 2
  /**
   * Number of retries for one part, which gives four attempts in all.
   */
  private const val CHUNK_RETRY_COUNT = 3
  /**
   * Base pause, multiplied by the attempt number, so the waits are 500, 1000 and then 1500 ms.
   */
  private const val CHUNK_RETRY_DELAY_MILLISECONDS = 500L

  /**
   * Response from `performRequest`, with one value per header name and, when the status is 400 or
   * above, the body read from the error stream.
   */
  data class RequestResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: String
  )

  fun upload(
    filePath: String,
    bucket: String,
    saveKey: String,
    operatorName: String,
    passwordMd5: String,
    chunkSize: Int,
    mimeType: String,
    onProgress: (Int, Int) -> Unit,
    onSuccess: (String, String, Long) -> Unit,
    onError: (Int, String) -> Unit
  ) {
    val platformFilePath = normalizeFilePath(filePath)
    val file = File(platformFilePath)
    if (!file.exists()) {
      onError(9010001, "文件不存在")
      return
    }
    val fileSize = file.length()
    /**
     * Part size is floored at 1 MiB, so a requested 512000 becomes 1048576.
     */
    val actualChunkSize = maxOf(chunkSize, 1024 * 1024)
    /**
     * For example, a 2621440-byte file with 1 MiB parts gives ceil(2.5) = 3 parts, and an empty
     * file gives 0 parts.
     */
    val totalChunks = ceil(fileSize.toDouble() / actualChunkSize.toDouble()).toInt()
    /**
     * The same path is used in the URL and in every signature, so both must stay identical.
     */
    val requestPath = "/" + bucket + "/" + encodeSaveKey(saveKey)
    /**
     * The API host can be overridden with the `upyun.api` system property.
     */
    val requestURL = System.getProperty("upyun.api", "https://v0.api.upyun.com") + requestPath
    // Guarantees that only the first terminal callback (success or error) is delivered.
    val finished = AtomicBoolean(false)
    val safeSuccess: (String, String, Long) -> Unit = { resultSaveKey, resultContentType, resultFileSize ->
      if (finished.compareAndSet(false, true)) {
        onSuccess(resultSaveKey, resultContentType, resultFileSize)
      }
    }
    val safeError: (Int, String) -> Unit = { code, message ->
      if (finished.compareAndSet(false, true)) {
        onError(code, message)
      }
    }
    console.log("Android native upload start", platformFilePath, fileSize, totalChunks)
    initiateMultipart(requestURL, requestPath, fileSize, actualChunkSize, mimeType, operatorName, passwordMd5, { uuid ->
      val maxConcurrentChunks = minOf(2, totalChunks)
      uploadConcurrentChunks(file, requestURL, requestPath, uuid, fileSize, actualChunkSize, totalChunks, maxConcurrentChunks, operatorName, passwordMd5, onProgress, {
        completeMultipart(requestURL, requestPath, uuid, operatorName, passwordMd5, {
          safeSuccess(saveKey, mimeType, fileSize)
        }, safeError)
      }, safeError)
    }, safeError)
  }

  /**
   * Blocks until it succeeds or runs out of attempts. `performRequest` runs its callbacks before
   * returning, so the local flags are set by the time they are checked.
   */
  private fun initiateMultipart(requestURL: String, requestPath: String, fileSize: Long, chunkSize: Int, contentType: String, operatorName: String, passwordMd5: String, onSuccess: (String) -> Unit, onError: (Int, String) -> Unit) {
    for (attempt in 1..(REQUEST_RETRY_COUNT + 1)) {
      val date = rfc1123Date()
      val headers = linkedMapOf(
        "Date" to date,
        "Authorization" to auth(operatorName, passwordMd5, "PUT", requestPath, date, 0),
        "X-Upyun-Multi-Disorder" to "true",
        "X-Upyun-Multi-Stage" to "initiate",
        "X-Upyun-Multi-Length" to fileSize.toString(),
        "X-Upyun-Multi-Type" to contentType,
        "X-Upyun-Multi-Part-Size" to chunkSize.toString(),
        "Content-Length" to "0"
      )
      var requestError: Pair<Int, String>? = null
      var didSucceed = false
      performRequest(requestURL, "PUT", headers, null, { response ->
        // Header names are case-insensitive, and servers differ in how they case this one.
        val uuid = response.headers.entries.firstOrNull { it.key.equals("X-Upyun-Multi-Uuid", ignoreCase = true) }?.value ?: ""
        // Success needs both status 204 and a uuid, since every later request needs that uuid.
        if (response.statusCode == 204 && uuid.isNotEmpty()) {
          didSucceed = true
          onSuccess(uuid)
        } else {
          requestError = Pair(9010101, "初始化失败: " + response.statusCode + " " + response.body)
        }
      }, { message ->
        requestError = Pair(9010100, message)
      })
      if (didSucceed) {
        return
      }
      // This is true only on the third and last attempt.
      if (attempt > REQUEST_RETRY_COUNT) {
        val current = requestError ?: Pair(9010100, "初始化失败")
        onError(current.first, current.second)
        return
      }
      Thread.sleep(CHUNK_RETRY_DELAY_MILLISECONDS * attempt)
    }
  }

  /**
   * Workers pull part indexes from a shared counter until none are left or any part fails. The
   * first failure shuts the pool down and reports once. Whichever worker finishes the last part
   * reports success once.
   */
  private fun uploadConcurrentChunks(file: File, requestURL: String, requestPath: String, uuid: String, fileSize: Long, chunkSize: Int, totalChunks: Int, maxConcurrentChunks: Int, operatorName: String, passwordMd5: String, onProgress: (Int, Int) -> Unit, onSuccess: () -> Unit, onError: (Int, String) -> Unit) {
    // This early return handles an empty file, where the pool size would be 0 and would make
    // `newFixedThreadPool` throw.
    if (totalChunks <= 0) {
      onSuccess()
      return
    }
    val executor = Executors.newFixedThreadPool(maxConcurrentChunks)
    val nextChunkIndex = AtomicInteger(0)
    val completedChunks = AtomicInteger(0)
    val finishedChunks = AtomicInteger(0)
    val failedOnce = AtomicBoolean(false)
    val successOnce = AtomicBoolean(false)
    // Counted down once per worker as it exits, whether it exits normally or by an exception.
    val latch = CountDownLatch(maxConcurrentChunks)
    for (workerIndex in 0 until maxConcurrentChunks) {
      executor.execute {
        try {
          while (!failedOnce.get()) {
            // `getAndIncrement` hands each part index to exactly one worker.
            val chunkId = nextChunkIndex.getAndIncrement()
            if (chunkId >= totalChunks) {
              return@execute
            }
            val error = uploadSingleChunk(file, requestURL, requestPath, uuid, fileSize, chunkSize, chunkId, operatorName, passwordMd5, failedOnce)
            if (error != null) {
              if (failedOnce.compareAndSet(false, true)) {
                // `shutdownNow` interrupts the other worker. A sleep between its retries then
                // throws, and its `finally` still counts down the latch.
                executor.shutdownNow()
                onError(error.first, error.second)
              }
              return@execute
            }
            // Another worker failed while this part was in flight, so no progress or success is
            // reported.
            if (failedOnce.get()) {
              return@execute
            }
            val progress = completedChunks.incrementAndGet()
            onProgress(progress, totalChunks)
            // Parts can finish in any order, so success is tied to the count of finished parts
            // rather than to the last index.
            if (finishedChunks.incrementAndGet() == totalChunks && successOnce.compareAndSet(false, true)) {
              onSuccess()
            }
          }
        } finally {
          latch.countDown()
        }
      }
    }
    // Waits off-thread for every worker to exit and then shuts the pool down, so `upload` itself
    // never blocks on the parts.
    Thread {
      latch.await()
      executor.shutdown()
    }.start()
  }

  /**
   * Returns null when the part uploaded or when another worker has already failed, and otherwise
   * returns an error code and message after the last attempt.
   */
  private fun uploadSingleChunk(file: File, requestURL: String, requestPath: String, uuid: String, fileSize: Long, chunkSize: Int, chunkId: Int, operatorName: String, passwordMd5: String, failedOnce: AtomicBoolean): Pair<Int, String>? {
    for (attempt in 1..(CHUNK_RETRY_COUNT + 1)) {
      if (failedOnce.get()) {
        return null
      }
      // The offset is computed in Long, so files over 2 GiB work. For example, chunk 2 of 1048576
      // bytes in a 2621440-byte file has offset 2097152 and length 524288.
      val offsetValue = chunkId.toLong() * chunkSize
      // `minOf` clips the last part to the end of the file.
      val chunkLengthValue = (minOf(offsetValue + chunkSize, fileSize) - offsetValue).toInt()
      val chunkBytes = readChunk(file, offsetValue, chunkLengthValue)
      // A failed read is retried like a failed request.
      if (chunkBytes == null) {
        if (attempt > CHUNK_RETRY_COUNT) {
          return Pair(9010200, "读取分块失败: " + chunkId)
        }
        console.log("Android native chunk retry", chunkId, "attempt", attempt)
        Thread.sleep(CHUNK_RETRY_DELAY_MILLISECONDS * attempt)
        continue
      }
      console.log("Android native chunk ready", chunkId, chunkBytes.size, "attempt", attempt)
      val date = rfc1123Date()
      val headers = linkedMapOf(
        "Date" to date,
        "Authorization" to auth(operatorName, passwordMd5, "PUT", requestPath, date, chunkLengthValue),
        "X-Upyun-Multi-Stage" to "upload",
        "X-Upyun-Multi-Uuid" to uuid,
        "X-Upyun-Part-Id" to chunkId.toString(),
        "Content-Length" to chunkLengthValue.toString()
      )
      var requestError: Pair<Int, String>? = null
      performRequest(requestURL, "PUT", headers, chunkBytes, { response ->
        if (response.statusCode != 204) {
          requestError = Pair(9010201, "上传分块失败: " + chunkId + " " + response.statusCode + " " + response.body)
        }
      }, { message ->
        requestError = Pair(9010202, "上传分块失败: " + chunkId + " " + message)
      })
      // Null here means the server answered 204.
      if (requestError == null) {
        return null
      }
      // Another worker's failure has already been reported, so this error is not returned.
      if (failedOnce.get()) {
        return null
      }
      if (attempt > CHUNK_RETRY_COUNT) {
        return requestError
      }
      console.log("Android native chunk retry", chunkId, "attempt", attempt)
      Thread.sleep(CHUNK_RETRY_DELAY_MILLISECONDS * attempt)
    }
    if (failedOnce.get()) {
      return null
    }
    return Pair(9010202, "上传分块失败: " + chunkId)
  }

  private fun completeMultipart(requestURL: String, requestPath: String, uuid: String, operatorName: String, passwordMd5: String, onSuccess: () -> Unit, onError: (Int, String) -> Unit) {
    for (attempt in 1..(REQUEST_RETRY_COUNT + 1)) {
      val date = rfc1123Date()
      val headers = linkedMapOf(
        "Date" to date,
        "Authorization" to auth(operatorName, passwordMd5, "PUT", requestPath, date, 0),
        "X-Upyun-Multi-Stage" to "complete",
        "X-Upyun-Multi-Uuid" to uuid,
        "Content-Length" to "0"
      )
      var requestError: Pair<Int, String>? = null
      var didSucceed = false
      performRequest(requestURL, "PUT", headers, null, { response ->
        if (response.statusCode == 201 || response.statusCode == 204) {
          didSucceed = true
          onSuccess()
        } else {
          requestError = Pair(9010301, "结束任务失败: " + response.statusCode + " " + response.body)
        }
      }, { message ->
        requestError = Pair(9010300, message)
      })
      if (didSucceed) {
        return
      }
      if (attempt > REQUEST_RETRY_COUNT) {
        val current = requestError ?: Pair(9010300, "结束任务失败")
        onError(current.first, current.second)
        return
      }
      Thread.sleep(CHUNK_RETRY_DELAY_MILLISECONDS * attempt)
    }
  }

  /**
   * Runs synchronously. Only a thrown exception, such as a connect failure or a timeout, reaches
   * `onError`. HTTP error statuses reach `onSuccess` with their status code.
   */
  private fun performRequest(requestURL: String, method: String, headers: Map<String, String>, body: ByteArray?, onSuccess: (RequestResponse) -> Unit, onError: (String) -> Unit) {
    try {
      val connection = URL(requestURL).openConnection() as HttpURLConnection
      connection.requestMethod = method
      // Connect and read timeouts are each 60 seconds.
      connection.connectTimeout = 60000
      connection.readTimeout = 60000
      connection.doInput = true
      for ((headerName, headerValue) in headers) {
        connection.setRequestProperty(headerName, headerValue)
      }
      if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { outputStream ->
          outputStream.write(body)
        }
      }
      val statusCode = connection.responseCode
      val responseHeaders = linkedMapOf<String, String>()
      // Keep only the first value of each named response header.
      for ((headerName, headerValues) in connection.headerFields) {
        if (headerName != null && headerValues != null && headerValues.isNotEmpty()) {
          responseHeaders[headerName] = headerValues[0]
        }
      }
      // The server's error body is on `errorStream` when the status is 400 or above. That stream
      // may be null, which leaves the body empty.
      val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
      val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() } ?: ""
      connection.disconnect()
      onSuccess(RequestResponse(statusCode, responseHeaders, responseBody))
    } catch (error: Throwable) {
      onError(error.message ?: "请求失败")
    }
  }

  /**
   * Returns null on any exception or when nothing could be read at the offset.
   */
  private fun readChunk(file: File, offset: Long, length: Int): ByteArray? {
    try {
      RandomAccessFile(file, "r").use { randomAccessFile ->
        randomAccessFile.seek(offset)
        val buffer = ByteArray(length)
        // A single `read` may return fewer bytes than requested. In that case only the bytes read
        // are returned.
        val count = randomAccessFile.read(buffer)
        if (count <= 0) {
          return null
        }
        if (count == length) {
          return buffer
        }
        return buffer.copyOf(count)
      }
    } catch (_: Throwable) {
      return null
    }
  }

  private fun normalizeFilePath(filePath: String): String {
    if (filePath.startsWith("file://")) {
      return filePath.removePrefix("file://")
    }
    return filePath
  }

  /**
   * Each path segment is encoded separately so its slashes survive. `URLEncoder` writes a space as
   * `+`, which is changed to `%20`, so `img/a b.png` becomes `img/a%20b.png`.
   */
  private fun encodeSaveKey(saveKey: String): String {
    val parts = saveKey.split("/")
    return parts.joinToString(separator = "/") { part ->
      URLEncoder.encode(part, "UTF-8").replace("+", "%20")
    }
  }

  private fun rfc1123Date(): String {
    // A new formatter is made on every call because `SimpleDateFormat` is not thread-safe and both
    // workers call this method. `Locale.US` keeps the day and month names in English.
    val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("GMT")
    return formatter.format(Date())
  }

  /**
   * Signs the string method&path&date&length&passwordMd5, for example
   * `PUT&/bucket/a.png&<date>&0&<md5>`, and sends `UPYUN operator:<md5 of that string>`.
   */
  private fun auth(operatorName: String, passwordMd5: String, method: String, path: String, date: String, contentLength: Int): String {
    val rawValue = method + "&" + path + "&" + date + "&" + contentLength + "&" + passwordMd5
    return "UPYUN " + operatorName + ":" + md5Hex(rawValue)
  }

  private fun md5Hex(value: String): String {
    val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, so the result is 32 characters long.
    return digest.joinToString(separator = "") { "%02x".format(it) }
  }
}
