/*
 * Robolectric tests for the Http layer against TestServer: version and key requests, the
 * filterBzCodel decoders, lenient JSON and getErrorCode. setUp collects every error passed to
 * globalHttpBzErrorCall, so failing calls can be checked to report the same HttpBzError that they
 * throw.
 */
package com.caldevo.xmmdm.net

import com.caldevo.droidutil.JsonUtils
import com.caldevo.mdminterface.MDMCmd
import com.caldevo.xmmdm.TestServer
import com.caldevo.xmmdm.ennity.AppVersion
import com.caldevo.xmmdm.net.Http.filterBzCodel
import com.caldevo.xmmdm.net.Http.filterBzCodel2
import com.caldevo.xmmdm.net.api.AppApi
import io.ktor.client.request.get
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = TestServer()
    private val seen = mutableListOf<Throwable>()

    @Before
    fun setUp() {
        Http.BASE_URL = server.url
        Http.globalHttpBzErrorCall = { seen += it }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Requires an HttpBzError that is also the last one reported, and returns its code and
     * message.
     */
    private fun fails(call: suspend () -> Any?): Pair<Int, String?> {
        val e = assertThrows(HttpBzError::class.java) { runBlocking { call() } }
        assertEquals(e, seen.last())
        return e.code to e.message
    }

    @Test
    fun getAppVersion() = runBlocking {
        // The extra size field is ignored; null data yields null with no error reported.
        server.routes["/app/appVersion"] = 200 to """{"code":200,"data":{"versionCode":5,"url":"u","size":9}}"""
        assertEquals(AppVersion(5, "u"), AppApi.getAppVersion(3))
        assertEquals(listOf("/app/appVersion?appID=3"), server.requests)
        server.routes["/app/appVersion"] = 200 to """{"code":200,"msg":"ok","data":null}"""
        assertNull(AppApi.getAppVersion(3))
        assertEquals(0, seen.size)
    }

    @Test
    fun getAppVersionErrors() {
        // HTTP errors keep their status and body, backend codes keep code and msg, and empty or
        // non-JSON bodies give code 0 with 未知错误.
        val cases = listOf(
            (404 to "not here") to (404 to "not here"),
            (200 to """{"code":1001,"msg":"no app"}""") to (1001 to "no app"),
            (200 to "") to (0 to "未知错误"),
            (200 to "<html>") to (0 to "未知错误"),
        )
        for ((answer, error) in cases) {
            server.routes["/app/appVersion"] = answer
            assertEquals(error, fails { AppApi.getAppVersion(3) })
        }
    }

    @Test
    fun appListKey() = runBlocking {
        server.routes["/app/key"] = 200 to """{"code":200,"data":"k-1"}"""
        assertEquals("k-1", Http.appListKey())
        // A non-200 status and a non-200 envelope code both fail with the matching code and text.
        server.routes["/app/key"] = 500 to "down"
        assertEquals(500 to "down", fails { Http.appListKey() })
        server.routes["/app/key"] = 200 to """{"code":401,"msg":"no key"}"""
        assertEquals(401 to "no key", fails { Http.appListKey() })
    }

    /**
     * Raw GET on the /cmd route, so the decoders can be called on its response directly.
     */
    private suspend fun cmd() = Http.httpClient.get("${server.url}/cmd")

    @Test
    fun filterBzCodelDecodesTheEnvelope() = runBlocking {
        // filterBzCodel decodes data into the type; filterBzCodel2 with a nullable type accepts
        // null data, and each fails on a bad code or status.
        val cmd = MDMCmd("lock", "5")
        server.routes["/cmd"] = 200 to """{"code":200,"data":${JsonUtils.json.encodeToString(cmd)}}"""
        assertEquals(cmd, cmd().filterBzCodel<MDMCmd>())
        server.routes["/cmd"] = 200 to """{"code":200,"data":null}"""
        assertNull(cmd().filterBzCodel2<MDMCmd?>())
        server.routes["/cmd"] = 200 to """{"code":300,"msg":"busy"}"""
        assertEquals(300 to "busy", fails { cmd().filterBzCodel<MDMCmd>() })
        server.routes["/cmd"] = 503 to "wait"
        assertEquals(503 to "wait", fails { cmd().filterBzCodel2<MDMCmd?>() })
    }

    @Test
    fun jsonIsLenientAndIgnoresUnknownKeys() {
        // Unquoted keys and values parse because the instance is lenient, and the unknown key
        // extra is skipped.
        assertEquals(MDMCmd("wipe"), JsonUtils.json.decodeFromString<MDMCmd>("{action: wipe, extra: 1}"))
    }

    @Test
    fun getErrorCode() {
        // Errors with a code return it, timeouts give -2, and any other throwable gives 0.
        assertEquals(7, HttpBzError(7, "").getErrorCode())
        assertEquals(8, ClearCacheException(8, "").getErrorCode())
        assertEquals(-2, SocketTimeoutException().getErrorCode())
        assertEquals(0, IllegalStateException().getErrorCode())
    }
}
