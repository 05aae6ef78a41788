/*
 * Runs the gateway client end to end against an in-memory stub server. It seeds a pairing code,
 * two commands, a USSD request and a file, then takes one device through pairing, reporting,
 * command and USSD dispatch, inbound SMS and MMS, attachment download, credential rotation and
 * unpairing. The token from claim is passed to every later call until rotation replaces it. The
 * temporary folder holds the MMS pictures and the download, and it is deleted before the stub
 * closes.
 */
package ovh.simplyconnect.gateway.example

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import ovh.simplyconnect.gateway.data.api.*
import ovh.simplyconnect.gateway.stubs.StubGatewayServer

fun main() = runBlocking {
    val stub = StubGatewayServer()
    // The stub removes a pairing code once it is claimed, so this code can pair only one device.
    stub.pairingCodes += "PAIR-2468"
    stub.commands += listOf(DeviceCommandResponse("cmd-1", "+3361", "Code 4821"), DeviceCommandResponse("cmd-2", "+3362", "Hi"))
    stub.ussdRequests += UssdCommandResponse("ussd-1", "*100#")
    stub.files["/media/photo.jpg"] = "photo bytes".toByteArray()
    val client = GatewayApiClient(stub.httpClient, Json)

    println("health: ${client.checkHealth()}")
    val token = client.claim(PairingClaimRequest("PAIR-2468", "Front desk")).also { println("claim: $it") }.token
    client.heartbeat(token, HeartbeatRequest("0.1.1-dev", 87))
    println("heartbeat: server kept ${stub.devices.getValue(token).heartbeat}")
    println("telemetry: ${client.telemetry(token, listOf(DeviceTelemetryRequest("09:00", 87, -71), DeviceTelemetryRequest("09:05", 86, -69)))}")
    println("profile: ${client.profile(token)}")
    println("subscriptions: ${client.synchronizeSubscriptions(token, listOf(SubscriptionRequest(1, "+3361"), SubscriptionRequest(2, "+3362")))}")
    // With a limit of 5 and two queued commands, the stub hands out both in queue order. Each one
    // is acknowledged and then reported SENT, so the printed list holds two EventResults.
    println("commands: ${client.claimCommands(token, 5).map { client.acknowledge(token, it.id); client.event(token, it.id, DispatchEventRequest("SENT")) }}")
    // single() throws unless exactly one request comes back; the stub gives at most one per claim,
    // and one is queued.
    val ussd = client.claimUssd(token).single()
    client.acknowledgeUssd(token, ussd.id)
    client.completeUssd(token, ussd.id, UssdResultRequest(true, "Balance 12.40"))
    println("ussd: $ussd, server kept ${stub.ussdResults[ussd.id]}")
    println("inbound sms: ${client.inbound(token, InboundMessageRequest("+3363", "Hello", "09:10"))}")
    val folder = Files.createTempDirectory("gateway-example").toFile()
    val pictures = listOf("a.jpg", "b.jpg").map { folder.resolve(it).apply { writeText(it) } }
    println("inbound mms: ${client.inboundMms(token, InboundMmsMetadata("+3363", "Photos", "09:11"), pictures)}")
    client.downloadAttachment(token, "/media/photo.jpg", folder.resolve("in/photo.jpg"))
    println("attachment: ${folder.resolve("in/photo.jpg").readText()}")
    val rotated = client.rotateCredential(token).also { println("rotate: $it") }
    // Rotation moves the stub's device to the new token, so the old token now gets a 401
    // GatewayApiException, which is caught and printed.
    try {
        client.profile(token)
    } catch (e: GatewayApiException) {
        println("old token: ${e.message}")
    }
    client.unpair(rotated.token)
    println("unpair: ${stub.devices.size} devices still paired")
    folder.deleteRecursively()
    stub.close()
}
