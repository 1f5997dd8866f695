package com.mm.notifyhook.endpoint

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Thin HTTPS client for the member endpoint.
 *
 * Everything network-shaped is translated into a closed set of typed results
 * before anything else sees it:
 *  - transport failures (DNS, timeout, reset, a TLS pin mismatch) →
 *    [IOException] caught and described;
 *  - HTTP responses with a JSON error body → the status-code contract;
 *  - a body over [MAX_RESPONSE_BYTES] or a missing body → a canned message.
 *
 * All blocking I/O happens on the caller's thread; callers move the calls off
 * the main thread themselves.
 *
 * Device-authenticated requests are signed with [RequestSigner]. The HTTP
 * client from [buildHttp] sets `followRedirects(false)`, so a redirect cannot
 * re-send a signed request elsewhere.
 */
class EndpointClient(
    private val config: EndpointConfig,
    private val http: OkHttpClient,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    // ── Pairing (unsigned) ─────────────────────────────────────────────────

    /**
     * `POST /api/v1/pair`. The one-time [code] is never logged, and every
     * [PairResponse.ServerError] carries a canned Thai message, never a
     * response body.
     */
    fun pair(code: String, device: DeviceInfo): PairResponse {
        // A missing endpoint is reported as a server error carrying the NOT_CONFIGURED text.
        val url = url("api/v1/pair")
            ?: return PairResponse.ServerError(NOT_CONFIGURED)
        val body = JSONObject()
            .put("code", code)
            .put(
                "device",
                JSONObject()
                    .put("name", device.name)
                    .put("model", device.model)
                    .put("androidVersion", device.androidVersion)
                    .put("appVersion", device.appVersion),
            )
            .toString()
            .toByteArray(Charsets.UTF_8)
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_TYPE))
            .build()

        return when (val raw = execute(request)) {
            is Raw.Net -> PairResponse.Network(raw.message)
            is Raw.Bad -> PairResponse.ServerError(raw.message)
            is Raw.Http -> mapPair(raw)
        }
    }

    // ── Health (signed) ────────────────────────────────────────────────────

    /**
     * `GET /api/v1/ping` — the signed health check. Succeeds only on a `200`
     * carrying a positive `serverTime` plus `siteName` and `displayName`.
     */
    fun ping(c: Credentials): PingOutcome {
        val response = signed("GET", "api/v1/ping", c, body = null)
            ?: return PingOutcome.Failed(SendOutcome.Unavailable(NOT_CONFIGURED))

        // Only 200 is success here. Other 2xx codes reach mapError and end up Transient.
        if (response is Raw.Http && response.code == 200) {
            val json = response.json
            val serverTime = json?.optLong("serverTime", -1L) ?: -1L
            if (json != null && serverTime > 0L &&
                json.has("siteName") && json.has("displayName")
            ) {
                return PingOutcome.Ok(
                    siteName = json.optString("siteName"),
                    displayName = json.optString("displayName"),
                    serverTime = serverTime,
                )
            }
            // Do not report success for a body we do not understand.
            return PingOutcome.Failed(
                SendOutcome.Transient("เซิร์ฟเวอร์ตอบกลับในรูปแบบที่ไม่คาดคิด"),
            )
        }
        return PingOutcome.Failed(mapError(response))
    }

    // ── App update check ───────────────────────────────────────────────────

    /**
     * `GET /app/version.json` — the unsigned update check. The response is
     * validated for shape and ranges before anything downstream sees a field.
     *
     * @return the parsed info, or null for any non-usable result (not set up,
     *   non-200 status, network failure, body over [MAX_RESPONSE_BYTES], a
     *   body we do not understand, a missing or over-long version name).
     */
    fun latestVersion(): UpdateInfo? {
        val url = url("app/version.json") ?: return null
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()
        // A transport failure, a Bad result and any non-200 status all collapse to null here.
        val response = (execute(request) as? Raw.Http)?.takeIf { it.code == 200 }
        val json = response?.json ?: return null

        val code = json.optLong("versionCode", -1L)
        val name = json.optString("versionName")
        // A versionCode of -1 means missing or non-numeric. A versionName longer than 40
        // characters is refused.
        if (code <= 0L || name.isBlank() || name.length > 40) return null
        return UpdateInfo(
            versionName = name,
            versionCode = code,
            sizeBytes = json.optLong("size", 0L),
        )
    }

    /**
     * The human-facing update page. Null if the config can no longer provide
     * a usable endpoint.
     */
    fun downloadPageUrl(): String? = url("app")?.toString()

    // ── Notifications (signed) ─────────────────────────────────────────────

    /**
     * `POST /api/v1/notifications` with the canonical [body] bytes. The
     * signature covers exactly these bytes, so they are sent unchanged.
     *
     * @return [SendOutcome.Stored] for `201`/`{status:"stored"}`,
     *   [SendOutcome.Duplicate] for `200`/`{status:"duplicate"}`, otherwise
     *   the mapped error.
     */
    fun postNotification(c: Credentials, body: ByteArray): SendOutcome {
        // A null from signed means not configured. Every network result comes back non-null.
        val response = signed("POST", "api/v1/notifications", c, body)
            ?: return SendOutcome.Unavailable(NOT_CONFIGURED)

        if (response is Raw.Http) {
            val status = response.json?.optString("status")
            // The status code and the body status must agree. For example, a 201 with "duplicate"
            // goes to mapError.
            if (response.code == 201 && status == "stored") return SendOutcome.Stored
            if (response.code == 200 && status == "duplicate") return SendOutcome.Duplicate
        }
        return mapError(response)
    }

    // ── Revoke (signed DELETE) ─────────────────────────────────────────────

    /**
     * `DELETE /api/v1/device` — self-service revocation. Returns true on the
     * server's `204`; false for anything else (including transport failure).
     */
    fun revoke(c: Credentials): Boolean {
        // An unconfigured endpoint gives false, the same as a failed request.
        val response = signed("DELETE", "api/v1/device", c, body = null) ?: return false
        return response is Raw.Http && response.code == 204
    }

    // ── Transport ──────────────────────────────────────────────────────────

    /** Joins [path] onto the configured base URL; null when not set up. */
    private fun url(path: String): HttpUrl? {
        // isUsable is checked first, so a base URL alone is not enough to build a request.
        if (!config.isUsable) return null
        // addPathSegments splits on '/', so "api/v1/pair" is appended as three segments.
        return config.baseUrl?.newBuilder()?.addPathSegments(path)?.build()
    }

    /**
     * Builds and executes a signed request, or null when the endpoint is not
     * configured. A device secret that cannot be used for signing yields
     * [Raw.Bad].
     */
    private fun signed(
        method: String,
        path: String,
        c: Credentials,
        body: ByteArray?,
    ): Raw? {
        val url = url(path) ?: return null
        // GET and DELETE sign an empty payload, and that empty payload is never sent as a body.
        val payload = body ?: ByteArray(0)
        // The same millisecond string goes into both the signature and the X-Timestamp header, so
        // it is read from the clock only once.
        val timestamp = clock().toString()

        // `encodedPath`, so the signed string is the request's percent-encoded
        // spelling rather than its decoded one.
        val signature = try {
            RequestSigner.sign(
                c.deviceSecret,
                method,
                url.encodedPath,
                timestamp,
                c.deviceId,
                payload,
            )
        } catch (e: IllegalArgumentException) {
            // A signer rejection becomes Bad, not Net, so mapError reports it without the
            // transport flag.
            return Raw.Bad("รหัสลับของอุปกรณ์ในเครื่องเสียหาย")
        }

        val builder = Request.Builder()
            .url(url)
            .header("X-Device-Id", c.deviceId)
            .header("X-Timestamp", timestamp)
            .header("X-Signature", signature)
            .header("Accept", "application/json")
        // Any method other than POST or DELETE is sent as GET, even though the signature used the
        // given method name.
        when (method) {
            "POST" -> builder.post(payload.toRequestBody(JSON_TYPE))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        return execute(builder.build())
    }

    /**
     * Runs [request]: I/O failures become [Raw.Net] with an operator-friendly
     * Thai message; an HTTP response is captured — the `Retry-After` header
     * and a bounded, parsed JSON body.
     */
    private fun execute(request: Request): Raw {
        return try {
            // use closes the response on every path, including the size rejection.
            http.newCall(request).execute().use { response ->
                val retryAfter = response.header("Retry-After")?.trim()?.toIntOrNull()
                    ?.takeIf { it >= 0 }
                val source = response.body?.source()
                if (source == null) {
                    Raw.Bad("เซิร์ฟเวอร์ไม่ส่งข้อมูลกลับมา")
                } else {
                    // Read one byte past the cap so an oversized body is
                    // detected without buffering all of it.
                    source.request(MAX_RESPONSE_BYTES + 1)
                    // The request above asks for MAX_RESPONSE_BYTES + 1 bytes, so a buffer over
                    // the cap proves the body is too long. With the 64 KiB cap, a 65,537-byte body
                    // is rejected and a 65,536-byte body is accepted.
                    if (source.buffer.size > MAX_RESPONSE_BYTES) {
                        Raw.Bad("เซิร์ฟเวอร์ตอบกลับข้อมูลใหญ่เกินกำหนด")
                    } else {
                        // When the size check passes, the source ran out before the cap, so the
                        // buffer already holds the whole body.
                        val text = source.buffer.readUtf8()
                        // A blank body and a non-JSON body both give a null json. The status code
                        // is still returned, so callers map by code alone in that case.
                        val parsed = if (text.isBlank()) null
                        else try {
                            JSONObject(text)
                        } catch (e: JSONException) {
                            null
                        }
                        Raw.Http(response.code, parsed, retryAfter)
                    }
                }
            }
        } catch (e: IOException) {
            Raw.Net(describe(e))
        }
    }

    // ── Status-code contract → domain states ───────────────────────────────

    private fun mapPair(r: Raw.Http): PairResponse {
        val json = r.json
        return when {
            r.code == 200 -> {
                val member = json?.optJSONObject("member")
                val deviceId = json?.optString("deviceId").orEmpty()
                val secret = json?.optString("deviceSecret").orEmpty()
                // Unlike ping, a missing serverTime here is accepted as 0.
                val serverTime = json?.optLong("serverTime", 0L) ?: 0L
                // The secret must be non-empty URL-safe Base64 that decodes to
                // at least one byte.
                val secretValid = secret.isNotEmpty() && try {
                    // The URL-safe decoder throws on '+' or '/', so a standard-alphabet secret is
                    // rejected.
                    Base64.getUrlDecoder().decode(secret).isNotEmpty()
                } catch (e: IllegalArgumentException) {
                    false
                }
                if (json != null && member != null && deviceId.isNotBlank() && secretValid) {
                    PairResponse.Success(
                        deviceId = deviceId,
                        deviceSecret = secret,
                        siteName = member.optString("siteName"),
                        displayName = member.optString("displayName"),
                        serverTime = serverTime,
                    )
                } else {
                    // A 200 with a body we cannot trust is never "success".
                    PairResponse.ServerError(UNEXPECTED)
                }
            }
            // A 401 without "invalid_code" is not treated as a wrong code. It falls through to
            // UNEXPECTED.
            r.code == 401 && json?.optString("error") == "invalid_code" ->
                PairResponse.InvalidCode
            r.code == 429 -> PairResponse.RateLimited(retryAfter(r))
            // 400 here means our request is malformed, not a wrong code — do
            // not tell the member to re-enter a code that was never validated.
            r.code == 400 ->
                PairResponse.ServerError("เซิร์ฟเวอร์ปฏิเสธคำขอ (รูปแบบไม่ถูกต้อง) ลองอัปเดตแอป")
            r.code in 500..599 ->
                PairResponse.ServerError("เซิร์ฟเวอร์ขัดข้อง (HTTP ${r.code}) ลองใหม่ภายหลัง")
            else -> PairResponse.ServerError(UNEXPECTED)
        }
    }

    /** Maps an error [Raw] into the closed delivery-outcome set. */
    private fun mapError(raw: Raw): SendOutcome = when (raw) {
        is Raw.Net -> SendOutcome.Transient(raw.message, true)
        is Raw.Bad -> SendOutcome.Transient(raw.message)
        is Raw.Http -> {
            val error = raw.json?.optString("error")
            when {
                // Revoked requires both the status and the exact error string. A 401 with any
                // other error falls through to the final Transient branch.
                raw.code == 401 && error == "unknown_device" -> SendOutcome.Revoked
                raw.code == 403 && error == "device_revoked" -> SendOutcome.Revoked
                // A missing or non-positive serverTime becomes null rather than a clock value.
                raw.code == 401 && error == "stale_timestamp" -> SendOutcome.StaleClock(
                    raw.json?.optLong("serverTime", -1L)?.takeIf { ts -> ts > 0L },
                )
                raw.code == 401 && error == "invalid_signature" -> SendOutcome.Permanent(
                    "เซิร์ฟเวอร์ปฏิเสธลายเซ็น (invalid_signature)",
                )
                raw.code == 400 -> SendOutcome.Permanent(
                    "เซิร์ฟเวอร์ปฏิเสธรูปแบบข้อมูล (400)",
                )
                raw.code == 413 -> SendOutcome.Permanent(
                    "ข้อมูลใหญ่เกินที่เซิร์ฟเวอร์รับ (413)",
                )
                raw.code == 429 -> SendOutcome.RateLimited(retryAfter(raw))
                raw.code in 500..599 -> SendOutcome.Transient(
                    "เซิร์ฟเวอร์ขัดข้อง (HTTP ${raw.code})",
                )
                // Redirects are never followed, so a `3xx` means the message
                // was not delivered; Transient keeps it for a retry.
                raw.code in 300..399 -> SendOutcome.Transient(
                    "เซิร์ฟเวอร์พยายามเปลี่ยนเส้นทาง (HTTP ${raw.code}) — แอปไม่ตามไป",
                )
                else -> SendOutcome.Transient(
                    "เซิร์ฟเวอร์ตอบกลับในรูปแบบที่ไม่คาดคิด (HTTP ${raw.code})",
                )
            }
        }
    }

    private fun retryAfter(r: Raw.Http): Int {
        // A negative or missing body value counts as absent, so the header can still apply.
        val fromBody = r.json?.optInt("retryAfter", -1)?.takeIf { it >= 0 }
        // The body's retryAfter wins over the header, and 60 is used when neither is present. The
        // result is clamped to 1..3600, so a header of 0 gives 1 and a body value of 7200 gives
        // 3600.
        val seconds = fromBody ?: r.retryAfterHeader ?: 60
        return seconds.coerceIn(1, 3600)
    }

    /** A Thai, actionable description of a transport failure. */
    private fun describe(e: IOException): String = when (e) {
        is UnknownHostException -> "หาเซิร์ฟเวอร์ไม่พบ (ตรวจอินเทอร์เน็ต)"
        is SocketTimeoutException -> "หมดเวลารอเซิร์ฟเวอร์"
        is SSLPeerUnverifiedException ->
            "ใบรับรองเซิร์ฟเวอร์ไม่ตรงกับที่แอปกำหนด"
        is SSLException -> "เชื่อมต่อแบบเข้ารหัสไม่สำเร็จ"
        else -> if (e.message?.contains("timeout", ignoreCase = true) == true)
            "หมดเวลารอเซิร์ฟเวอร์" else "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้"
    }

    /** Normalized transport/parse outcome; the HTTP result carries both the
     *  parsed body and the `Retry-After` header. */
    private sealed interface Raw {
        /**
         * A null json means the body was blank or was not a JSON object.
         */
        data class Http(
            val code: Int,
            val json: JSONObject?,
            val retryAfterHeader: Int?,
        ) : Raw

        data class Net(val message: String) : Raw
        /**
         * Bad is for local or body problems after the call, which are kept apart from transport
         * failures.
         */
        data class Bad(val message: String) : Raw
    }

    companion object {
        private const val NOT_CONFIGURED =
            "ที่อยู่เซิร์ฟเวอร์ในแอปไม่ถูกต้องหรือไม่ปลอดภัย (ต้องเป็น https)"
        private const val UNEXPECTED = "เซิร์ฟเวอร์ตอบกลับในรูปแบบที่ไม่คาดคิด"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * The HTTP client for endpoint requests: the DNS supplied by the
         * caller, fixed timeouts, no redirects, and — when [config] provides
         * one — its certificate pinner.
         */
        fun buildHttp(config: EndpointConfig, dns: Dns): OkHttpClient {
            // callTimeout bounds the whole call, body read included, while the other three bound
            // each phase.
            val builder = OkHttpClient.Builder()
                .dns(dns)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(45, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
            // Without a pinner from config, the platform's default certificate checks apply alone.
            config.certificatePinner()?.let { builder.certificatePinner(it) }
            return builder.build()
        }

        /** Bound on any single response body. */
        const val MAX_RESPONSE_BYTES: Long = 64 * 1024
    }
}
