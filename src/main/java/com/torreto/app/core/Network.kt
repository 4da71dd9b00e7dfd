/*
 * POSTs a JSON body on the IO dispatcher and folds the outcome into a PostResult, so callers may
 * invoke it from the main thread. resolve may redirect the URL first, and an IOException at any
 * step becomes a Failure.
 */
package com.torreto.app.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Posts feedback JSON to the feedback API. */
object Network {
    /**
     * JVM system property; when set (for example to http://127.0.0.1:8080) it replaces the scheme
     * and host of every URL given to [postJson]. Without it the given URL is used.
     */
    const val BASE_URL_PROPERTY = "pullback.feedback.baseUrl"

    sealed class PostResult {
        data class Success(val ticket: String?) : PostResult()
        data class Failure(val message: String) : PostResult()
    }

    suspend fun postJson(url: String, payload: JSONObject): PostResult = withContext(Dispatchers.IO) {
        try {
            val conn = URL(resolve(url)).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // errorStream may be null when a failed reply has no body; the null chain then
                // parses an empty string, which fails inside runCatching and leaves answer null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val answer = runCatching { JSONObject(stream?.bufferedReader()?.use { it.readText() }.orEmpty()) }.getOrNull()
                // Without a usable error field the status code is used, e.g. a 503 with an empty
                // body gives HTTP 503. On success, a missing or empty ticket gives null.
                if (code in 200..299) {
                    PostResult.Success(answer?.optString("ticket")?.ifEmpty { null })
                } else {
                    PostResult.Failure(answer?.optString("error")?.ifEmpty { null } ?: "HTTP $code")
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            PostResult.Failure(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * A base loses its trailing slash and is joined to URL.file, the path plus query, so
     * /v1/bugs?x=1 keeps both but takes the base's scheme, host and port.
     */
    private fun resolve(url: String): String {
        val base = System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/') ?: return url
        return base + URL(url).file
    }
}
