/*
 * Fetches the version record for an app id with an HTTP GET and returns the data inside the JSON
 * envelope. A non-200 HTTP status, and a body that is empty, unreadable or has an envelope code
 * other than 200, are each passed to Http.globalHttpBzErrorCall and then thrown as HttpBzError.
 */
package com.caldevo.xmmdm.net.api

import com.caldevo.droidutil.AppLogger
import com.caldevo.droidutil.JsonUtils
import com.caldevo.xmmdm.ennity.AppVersion
import com.caldevo.xmmdm.ennity.BaseRespon
import com.caldevo.xmmdm.net.Http
import com.caldevo.xmmdm.net.HttpBzError
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import kotlinx.serialization.decodeFromString

object AppApi {
    suspend fun getAppVersion(appId: Int): AppVersion? {
        val response = Http.httpClient.prepareGet(Http.BASE_URL + "/app/appVersion") {
            parameter("appID", appId)
        }.execute()
        val status = response.status.value
        if (status != 200) {
            // Non-200 responses report the raw body as the error message
            var errorBody = ""
            try {
                // If reading the body fails, errorBody stays empty and the error is still thrown
                // with the HTTP status.
                errorBody = response.body()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val httpBzError = HttpBzError(status, errorBody)
            Http.globalHttpBzErrorCall(httpBzError)
            throw httpBzError
        }
        // A read failure, a parse failure and an empty body all become null, which the branch
        // below turns into an error with code 0.
        val respon: BaseRespon<AppVersion?>? = try {
            val responseBody: String = response.body()
            AppLogger.d("http", "HTTP Client  ${responseBody}")
            if (responseBody.isNotEmpty()) {
                try {
                    JsonUtils.json.decodeFromString<BaseRespon<AppVersion?>?>(responseBody)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // When the code is 200, a null data field is returned as null rather than thrown.
        return if (respon != null && respon.code == 200) {
            respon.data
        } else {
            val httpBzError =
            HttpBzError(respon?.code ?: 0, respon?.msg ?: "未知错误")
            Http.globalHttpBzErrorCall(httpBzError)
            throw httpBzError
        }
    }

}
