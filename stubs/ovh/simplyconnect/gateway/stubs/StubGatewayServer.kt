/*
 * Stand-in for the gateway API server, which can't be had here: a MockWebServer on loopback that
 * keeps its state in memory and answers the calls that GatewayApiClient makes.
 */
package ovh.simplyconnect.gateway.stubs

import java.util.UUID
import kotlinx.serialization.json.Json
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import okio.ByteString
import ovh.simplyconnect.gateway.data.api.*

/** Sends every call to [server] on loopback, whatever its base URL. */
fun loopbackClient(server: MockWebServer) = OkHttpClient.Builder().addInterceptor {
    it.proceed(it.request().newBuilder().url(server.url(it.request().url.encodedPath)).build())
}.build()

class StubGatewayServer : AutoCloseable {
    class Device(val id: String, val name: String) {
        var heartbeat: HeartbeatRequest? = null
        val telemetry = mutableListOf<DeviceTelemetryRequest>()
        var subscriptions = listOf<SubscriptionRequest>()
    }

    val pairingCodes = mutableSetOf<String>()
    val commands = ArrayDeque<DeviceCommandResponse>()
    val ussdRequests = ArrayDeque<UssdCommandResponse>()
    val files = mutableMapOf<String, ByteArray>()
    /** Paired devices by live token. */
    val devices = mutableMapOf<String, Device>()
    val commandStatus = mutableMapOf<String, String>()
    val ussdResults = mutableMapOf<String, UssdResultRequest?>()
    val messages = mutableListOf<InboundMessageRequest>()
    val mms = mutableListOf<Pair<InboundMmsMetadata, List<ByteString>>>()
    private val server = MockWebServer()

    val httpClient = loopbackClient(server)

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this) { answer(request) }
        }
        server.start()
    }

    override fun close() = server.close()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/api/v1/device/")
        val body = request.body?.utf8().orEmpty()
        val token = request.headers["X-Gateway-Token"]
        val device = devices[token]
        val id = ID.find(path)?.groupValues?.get(2)
        val route = "${request.method} ${path.replace(ID, "$1/{id}/")}"
        return when {
            route == "GET /actuator/health" -> text(200, "UP")
            route == "POST pairings/claim" -> Json.decodeFromString<PairingClaimRequest>(body).let {
                if (!pairingCodes.remove(it.pairingCode)) return text(404, "unknown pairing code")
                val device = Device(newId(), it.deviceName)
                ok(PairingClaimResponse(device.id, newId().also { t -> devices[t] = device }))
            }
            path.startsWith("/") -> files[path]?.let { MockResponse.Builder().body(Buffer().write(it)).build() }
                ?: text(404, "no such file")
            device == null -> text(401, "token refused")
            id != null && id !in commandStatus && id !in ussdResults -> text(404, "unknown id $id")
            else -> when (route) {
                "POST heartbeat" -> text(200, "").also { device.heartbeat = Json.decodeFromString(body) }
                "POST telemetry" -> Json.decodeFromString<List<DeviceTelemetryRequest>>(body)
                    .let { device.telemetry += it; ok(TelemetryUploadResponse(it.size)) }
                "GET profile" -> ok(GatewayProfileResponse(device.id, device.name))
                "POST credentials/rotate" -> ok(RotatedCredentialResponse(newId().also { devices[it] = devices.remove(token)!! }))
                "DELETE pairing" -> text(200, "").also { devices.remove(token) }
                "PUT subscriptions" -> {
                    device.subscriptions = Json.decodeFromString(body)
                    ok(device.subscriptions.map { EndpointResponse(newId(), it.subscriptionId, it.phoneNumber) })
                }
                "POST commands/claim" -> ok(List(minOf(Json.decodeFromString<CommandClaimRequest>(body).limit, commands.size)) {
                    commands.removeFirst().also { commandStatus[it.id] = "CLAIMED" }
                })
                "POST commands/{id}/events" -> Json.decodeFromString<DispatchEventRequest>(body)
                    .let { commandStatus[id!!] = it.status; ok(EventResult(id, it.status)) }
                "POST ussd-requests/claim" -> ok(listOfNotNull(ussdRequests.removeFirstOrNull()?.also { ussdResults[it.id] = null }))
                "POST ussd-requests/{id}/result" -> text(200, "").also { ussdResults[id!!] = Json.decodeFromString(body) }
                "POST commands/{id}/ack", "POST ussd-requests/{id}/ack" -> text(200, "")
                "POST messages/inbound" -> ok(InboundResult(newId())).also { messages += Json.decodeFromString<InboundMessageRequest>(body) }
                "POST messages/inbound-mms" -> {
                    val reader = MultipartReader(request.body!!.toResponseBody(request.headers["Content-Type"]!!.toMediaType()))
                    val (metadata, attachments) = generateSequence { reader.nextPart() }
                        .map { it.headers["Content-Disposition"]!! to it.body.readByteString() }.toList()
                        .partition { "name=\"metadata\"" in it.first }
                    mms += Json.decodeFromString<InboundMmsMetadata>(metadata.single().second.utf8()) to attachments.map { it.second }
                    ok(InboundResult(newId()))
                }
                else -> text(404, "no such route")
            }
        }
    }

    private fun text(code: Int, body: String) = MockResponse(code, body = body)

    private inline fun <reified T> ok(value: T) = text(200, Json.encodeToString(value))

    private fun newId() = UUID.randomUUID().toString()

    private companion object {
        val ID = Regex("(commands|ussd-requests)/([^/]+)/")
    }
}
