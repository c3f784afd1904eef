// Stand-in for the native tunnel library (libbox): load-balancer discovery. One request to the
// load balancer returns the backend for this user, device, protocol and geo, or the reason the
// session is refused.
package io.nekohasekai.libbox

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal object Discovery {
    sealed class Result {
        class Found(val backend: String, val geo: String, val serverId: String) : Result()

        /** The load balancer answered and refused: [code] is its error code. */
        class Refused(val status: Int, val code: String, val body: JSONObject) : Result()

        /** The load balancer could not be reached. */
        class Unreachable(val error: IOException) : Result()
    }

    fun request(
        domain: String,
        port: Int,
        resolvedIp: String?,
        protocol: String,
        geo: String,
        credentials: AuthService.Credentials,
    ): Result {
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .dns(
                object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname == domain && resolvedIp != null) listOf(InetAddress.getByName(resolvedIp)) else Dns.SYSTEM.lookup(hostname)
                },
            )
            .build()
        val url = HttpUrl.Builder()
            .scheme("http")
            .host(domain)
            .port(port)
            .addPathSegments("v1/discovery")
            .addQueryParameter("geo", geo)
            .addQueryParameter("protocol", protocol)
            .addQueryParameter("device_id", credentials.deviceId)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .header("X-Discovery-Key-Id", credentials.discoveryKeyId)
            .header("X-Discovery-Key", credentials.discoveryKey)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val body = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                val backend = body.optString("backend")
                if (response.code == 200 && backend.isNotBlank()) {
                    Result.Found(backend, body.optString("geo"), body.optString("server_id"))
                } else {
                    val code = body.optString("error").ifBlank { if (response.code == 200) "invalid_response" else "http_${response.code}" }
                    Result.Refused(response.code, code, body)
                }
            }
        } catch (e: IOException) {
            Result.Unreachable(e)
        } finally {
            client.connectionPool.evictAll()
        }
    }
}
