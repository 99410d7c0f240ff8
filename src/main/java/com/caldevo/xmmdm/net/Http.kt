/*
 * Builds one shared Ktor client with JSON content negotiation and full logging, and unwraps
 * responses that arrive as a BaseRespon envelope. Each unwrap path first rejects any HTTP status
 * other than 200, then reads the body as text, decodes it as BaseRespon, and returns its data only
 * when the envelope code is 200. Every failure in these paths becomes an HttpBzError that is
 * passed to globalHttpBzErrorCall before it is thrown, so the hook sees the error before the
 * caller does. appListKey repeats the same steps inline for one GET endpoint built from BASE_URL.
 */
package com.caldevo.xmmdm.net

import com.caldevo.droidutil.AppLogger
import com.caldevo.droidutil.JsonUtils
import com.caldevo.xmmdm.ennity.BaseRespon
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object Http {
    /**
     * Hook given each HttpBzError raised here just before the throw; the default does nothing, and
     * because Http is a singleton, assigning it replaces the handler for all callers.
     */
    var globalHttpBzErrorCall: (Throwable) -> Unit = {
    }
    /**
     * Mutable prefix that appListKey reads on each call, so a change affects only later requests.
     */
    var BASE_URL = "https://www.backend.example/watchdog"
    val httpClient: HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(
                json = Json {
                    prettyPrint = true
                    isLenient = true
                    // These settings apply only to typed body() decoding through
                    // ContentNegotiation; the unwrap functions below decode the raw text with
                    // JsonUtils.json instead.
                    ignoreUnknownKeys = true
                }
            )
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    AppLogger.d("http", "HTTP Client  $message")
                }
            }
            // ALL logs headers and bodies of every request and response under the "http" tag.
            level = LogLevel.ALL
        }

        install(createClientPlugin("CustomHeaderPlugin") {
            onRequest { _, _ ->
            }
        })
    }

    // Unlike filterBzCodel, the data of a successful response may be null here.
    suspend inline fun <reified T> HttpResponse.filterBzCodel2(): T {
        // For a non-200 status, the raw body becomes the error message, and an empty message is
        // used if the body cannot be read.
        if (status.value != 200) {
            val bodyErr = try {
                this.body<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            val err = HttpBzError(status.value, bodyErr)
            globalHttpBzErrorCall(err)
            throw err
        }
        // A read failure, an empty body or a decode failure all become null, which falls to the
        // error branch below with code 0.
        val respon = try {
            val body = this.body<String>()
            AppLogger.d("http", "HTTP Client  $body")
            if (body.isNotEmpty()) {
                try {
                    JsonUtils.json.decodeFromString<BaseRespon<T?>?>(body)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (respon != null && respon.code == 200) {
            // Uses a cast instead of !!, so with a nullable T a successful envelope with null data
            // can return null.
            return respon.data as T
        }

        // Example: body {"code":401,"msg":"x"} gives HttpBzError(401, "x"); a null envelope gives
        // code 0 and the default message.
        val err = HttpBzError(respon?.code ?: 0, respon?.msg ?: "未知错误")
        globalHttpBzErrorCall(err)
        throw err
    }

    /**
     * Sends a GET to BASE_URL/app/key and returns the envelope data as a String, using the same
     * status and code checks as filterBzCodel.
     */
    suspend fun appListKey(): String {
        val response: HttpResponse = HttpStatement(HttpRequestBuilder().apply {
            url("$BASE_URL/app/key")
            method = HttpMethod.Get
        }, httpClient).execute()
        if (response.status.value != 200) {
            val bodyErr = try {
                response.body<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            val err = HttpBzError(response.status.value, bodyErr)
            globalHttpBzErrorCall(err)
            throw err
        }
        val respon = try {
            val body = response.body<String>()
            AppLogger.d("http", "HTTP Client  $body")
            if (body.isNotEmpty()) {
                try {
                    JsonUtils.json.decodeFromString<BaseRespon<String?>?>(body)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (respon != null && respon.code == 200) {
            // A 200 envelope with null data throws NullPointerException here, which is not an
            // HttpBzError and never reaches the hook.
            return respon.data!!
        }
        val err = HttpBzError(respon?.code ?: 0, respon?.msg ?: "未知错误")
        globalHttpBzErrorCall(err)
        throw err

    }


    /**
     * Same flow as filterBzCodel2, except that the data of a successful envelope must be non-null.
     */
    suspend inline fun <reified T> HttpResponse.filterBzCodel(): T {
        if (status.value != 200) {
            val bodyErr = try {
                this.body<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            val err = HttpBzError(status.value, bodyErr)
            globalHttpBzErrorCall(err)
            throw err
        }
        val respon = try {
            val body = this.body<String>()
            AppLogger.d("http", "HTTP Client  $body")
            if (body.isNotEmpty()) {
                try {
                    JsonUtils.json.decodeFromString<BaseRespon<T?>?>(body)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (respon != null && respon.code == 200) {
            return respon.data!!
        }

        val err = HttpBzError(respon?.code ?: 0, respon?.msg ?: "未知错误")
        globalHttpBzErrorCall(err)
        throw err
    }
}
