/*
 * Wraps the gateway's HTTP API. Most public suspend methods pick a path, an optional token, a
 * method and a JSON body, then hand off to the private request helper. That helper runs the
 * blocking OkHttp call on Dispatchers.IO, turns any non-2xx status into a GatewayApiException and
 * passes the body text to a decode lambda. The MMS upload, the attachment download and the health
 * check build their own requests because they use multipart, streaming or no token. The instance
 * keeps no mutable state of its own, only the injected client and Json.
 */
package ovh.simplyconnect.gateway.data.api

import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ovh.simplyconnect.gateway.BuildConfig

@Singleton
class GatewayApiClient @Inject constructor(
    private val httpClient: OkHttpClient,
    private val json: Json
) {
    /**
     * The token is left null, so no X-Gateway-Token header is sent; this is the only helper call
     * made before a credential exists.
     */
    suspend fun claim(payload: PairingClaimRequest): PairingClaimResponse =
        request(
            path = "/api/v1/device/pairings/claim",
            body = json.encodeToString(payload),
            decode = { json.decodeFromString(it) }
        )

    suspend fun heartbeat(token: String, payload: HeartbeatRequest) {
        // The empty decode lambda makes the result Unit; the success body is still read but
        // ignored.
        request("/api/v1/device/heartbeat", token, body = json.encodeToString(payload)) {}
    }

    suspend fun telemetry(token: String, reports: List<DeviceTelemetryRequest>): TelemetryUploadResponse =
        request(
            path = "/api/v1/device/telemetry",
            token = token,
            body = json.encodeToString(reports),
            decode = { json.decodeFromString(it) }
        )

    suspend fun profile(token: String): GatewayProfileResponse =
        request(
            path = "/api/v1/device/profile",
            token = token,
            method = HTTP_GET,
            decode = { json.decodeFromString(it) }
        )

    /**
     * The empty string gives a zero-length JSON body because OkHttp refuses a POST whose body is
     * null.
     */
    suspend fun rotateCredential(token: String): RotatedCredentialResponse =
        request(
            path = "/api/v1/device/credentials/rotate",
            token = token,
            body = "",
            decode = { json.decodeFromString(it) }
        )

    suspend fun unpair(token: String) {
        // DELETE is sent with a null body, which OkHttp allows for this method.
        request("/api/v1/device/pairing", token, HTTP_DELETE) {}
    }

    /**
     * The whole list goes out as one JSON array in a PUT, and a list of endpoints is decoded back.
     */
    suspend fun synchronizeSubscriptions(token: String, subscriptions: List<SubscriptionRequest>): List<EndpointResponse> =
        request("/api/v1/device/subscriptions", token, HTTP_PUT, json.encodeToString(subscriptions)) {
            json.decodeFromString(it)
        }

    /**
     * The limit is wrapped in a CommandClaimRequest object rather than sent as a bare number.
     */
    suspend fun claimCommands(token: String, limit: Int): List<DeviceCommandResponse> =
        request(
            "/api/v1/device/commands/claim",
            token,
            body = json.encodeToString(CommandClaimRequest(limit)),
            decode = { json.decodeFromString(it) }
        )

    suspend fun claimUssd(token: String): List<UssdCommandResponse> =
        request(
            "/api/v1/device/ussd-requests/claim",
            token,
            body = json.encodeToString(CommandClaimRequest(limit = 1)),
            decode = { json.decodeFromString(it) }
        )

    suspend fun acknowledgeUssd(token: String, requestId: String) {
        // The empty body exists only to satisfy OkHttp's POST requirement.
        request("/api/v1/device/ussd-requests/$requestId/ack", token, body = "") {}
    }

    suspend fun completeUssd(
        token: String,
        requestId: String,
        payload: UssdResultRequest
    ) {
        request(
            path = "/api/v1/device/ussd-requests/$requestId/result",
            token = token,
            body = json.encodeToString(payload)
        ) {}
    }

    suspend fun acknowledge(token: String, commandId: String) {
        request("/api/v1/device/commands/$commandId/ack", token, body = "") {}
    }

    suspend fun event(token: String, commandId: String, event: DispatchEventRequest): EventResult =
        request("/api/v1/device/commands/$commandId/events", token, body = json.encodeToString(event)) {
            json.decodeFromString(it)
        }

    suspend fun inbound(token: String, message: InboundMessageRequest): InboundResult =
        request("/api/v1/device/messages/inbound", token, body = json.encodeToString(message)) {
            json.decodeFromString(it)
        }

    /**
     * Each file becomes its own "attachments" part typed image/jpeg whatever its content, after a
     * JSON "metadata" part; an empty list sends metadata only. Unlike the helper, the failure
     * message leaves out the response body.
     */
    suspend fun inboundMms(
        token: String,
        metadata: InboundMmsMetadata,
        attachments: List<File>
    ): InboundResult = withContext(Dispatchers.IO) {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            addFormDataPart(
                name = "metadata",
                filename = "metadata.json",
                body = json.encodeToString(metadata).toRequestBody(JSON_MEDIA_TYPE)
            )
            attachments.forEach { file ->
                addFormDataPart(
                    name = "attachments",
                    filename = file.name,
                    body = file.asRequestBody("image/jpeg".toMediaType())
                )
            }
        }.build()
        val request = Request.Builder()
            .url("$BASE_URL/api/v1/device/messages/inbound-mms")
            .header(GATEWAY_TOKEN_HEADER, token)
            .post(multipart)
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw GatewayApiException(response.code, "MMS upload failed with status ${response.code}")
            }
            json.decodeFromString(response.body.string())
        }
    }

    /**
     * The path is appended to BASE_URL unchanged, so it must be server-relative, for example
     * "/media/a.jpg".
     */
    suspend fun downloadAttachment(token: String, path: String, destination: File) = withContext(Dispatchers.IO) {
        // A null parent is skipped, and a false result from mkdirs is not checked; a missing
        // directory surfaces later as an IOException when the write fails.
        destination.parentFile?.mkdirs()
        val request = Request.Builder()
            .url("$BASE_URL$path")
            .header(GATEWAY_TOKEN_HEADER, token)
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw GatewayApiException(
                    response.code,
                    "MMS attachment download failed with status ${response.code}"
                )
            }
            // Write to a temporary file first so a partial download never replaces the destination.
            val temporary = File(destination.parentFile, "${destination.name}.part")
            response.body.byteStream().use { input ->
                temporary.outputStream().use { output -> input.copyTo(output) }
            }
            // renameTo reports failure by returning false rather than throwing, so the leftover
            // .part file is deleted before the error is raised.
            if (!temporary.renameTo(destination)) {
                temporary.delete()
                throw IOException("Could not persist MMS attachment")
            }
        }
    }

    /**
     * A non-2xx status yields false, but a connection failure from execute propagates as an
     * IOException instead of returning false.
     */
    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/actuator/health")
            .get()
            .build()
        httpClient.newCall(request).execute().use { response -> response.isSuccessful }
    }

    /**
     * Shared by the JSON endpoints. A null token means no auth header, and a null body is only
     * valid for GET and DELETE.
     */
    private suspend fun <T> request(
        path: String,
        token: String? = null,
        method: String = HTTP_POST,
        body: String? = null,
        decode: (String) -> T
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL$path")
            .apply { token?.let { header(GATEWAY_TOKEN_HEADER, it) } }
            .method(method, body?.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is cut to MAX_ERROR_BODY_LENGTH characters and dropped if blank.
                // For example, status 409 with body "conflict" gives "API request failed with
                // status 409: conflict", while a blank body gives just "...status 409".
                val detail = response.body.string().take(MAX_ERROR_BODY_LENGTH).takeIf { it.isNotBlank() }
                val suffix = detail?.let { ": $it" }.orEmpty()
                throw GatewayApiException(response.code, "API request failed with status ${response.code}$suffix")
            }
            // Decoding runs inside use, so the response is closed even when decoding throws.
            decode(response.body.string())
        }
    }

    private companion object {
        const val BASE_URL = BuildConfig.API_BASE_URL
        const val GATEWAY_TOKEN_HEADER = "X-Gateway-Token"
        const val HTTP_GET = "GET"
        const val HTTP_POST = "POST"
        const val HTTP_PUT = "PUT"
        const val HTTP_DELETE = "DELETE"
        /**
         * Counted in characters of the error body text, not bytes.
         */
        const val MAX_ERROR_BODY_LENGTH = 1_000
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
