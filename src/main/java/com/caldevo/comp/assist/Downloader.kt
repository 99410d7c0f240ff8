/*
 * Streams an HTTP GET body into a file on the IO dispatcher, reporting whole percent progress only
 * when the server sends a content length. It throws IOException on a non-200 status or on a body
 * shorter than announced, and the finally block disconnects on every exit path.
 */
package com.caldevo.comp.assist

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Downloader {
    /**
     * 下载 url 到 file, progress 收到百分比; 服务器出错或传输失败时抛出异常
     */
    suspend fun load(url: String, file: File, progress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("下载失败 ${conn.responseCode} $url")
            }
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var n = input.read(buffer)
                    while (n >= 0) {
                        output.write(buffer, 0, n)
                        done += n
                        // For example, 4096 of 8192 bytes reports (4096 * 100 / 8192) = 50;
                        // progress is skipped when the length is unknown (-1) or zero.
                        if (total > 0) progress((done * 100 / total).toInt())
                        n = input.read(buffer)
                    }
                }
            }
            if (total > 0 && done < total) throw IOException("下载不完整 $done/$total $url")
        } finally {
            conn.disconnect()
        }
    }
}
