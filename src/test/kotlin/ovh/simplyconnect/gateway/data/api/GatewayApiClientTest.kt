/*
 * Tests GatewayApiClient in two ways. `client` talks to StubGatewayServer, which keeps state so
 * that tests can check what the server stored. `plain` talks to a MockWebServer with queued
 * responses, so tests choose status codes and bodies and can inspect the requests sent. JUnit
 * builds a new instance for each test, so every test gets fresh servers, and close shuts both of
 * them. Only the code "P1" is seeded, and a claim removes it, so token() works once per test.
 */
package ovh.simplyconnect.gateway.data.api

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import ovh.simplyconnect.gateway.stubs.StubGatewayServer
import ovh.simplyconnect.gateway.stubs.loopbackClient

class GatewayApiClientTest {
    private val stub = StubGatewayServer().apply { pairingCodes += "P1" }
    private val client = GatewayApiClient(stub.httpClient, Json)
    private val server = MockWebServer().apply { start() }
    private val plain = GatewayApiClient(loopbackClient(server), Json)
    @TempDir lateinit var folder: File

    @AfterEach
    fun close() {
        stub.close()
        server.close()
    }

    private suspend fun token() = client.claim(PairingClaimRequest("P1", "Desk")).token

    @Test
    fun `pairing, heartbeat, telemetry, profile and subscriptions`() = runBlocking {
        val (deviceId, token) = client.claim(PairingClaimRequest("P1", "Desk"))
        client.heartbeat(token, HeartbeatRequest("1.0", 80))
        val reports = listOf(DeviceTelemetryRequest("t1", 80, -70), DeviceTelemetryRequest("t2", 79, -71))
        // The stub answers with the number of reports it decoded, which is 2 here.
        assertEquals(2, client.telemetry(token, reports).accepted)
        assertEquals(GatewayProfileResponse(deviceId, "Desk"), client.profile(token))
        val sims = listOf(SubscriptionRequest(1, "+331"), SubscriptionRequest(2, "+332"))
        // The stub echoes each subscription with a new id, in request order.
        assertEquals(listOf(1, 2), client.synchronizeSubscriptions(token, sims).map { it.subscriptionId })
        val device = stub.devices.getValue(token)
        assertEquals(HeartbeatRequest("1.0", 80), device.heartbeat)
        assertEquals(reports, device.telemetry)
        assertEquals(sims, device.subscriptions)
    }

    @Test
    fun `rotation and unpairing refuse the old token`() = runBlocking {
        val old = token()
        val rotated = client.rotateCredential(old).token
        // Rotation rekeys the device under the new token, so the old one gets 401. After unpair,
        // no token maps to the device, so the rotated one gets 401 too.
        assertEquals(401, assertThrows<GatewayApiException> { client.profile(old) }.code)
        client.unpair(rotated)
        assertEquals(401, assertThrows<GatewayApiException> { client.profile(rotated) }.code)
    }

    @Test
    fun `outbound commands`() = runBlocking {
        val token = token()
        stub.commands += List(3) { DeviceCommandResponse("c$it", "+33", "hi") }
        // Three commands are queued and the limit is 2, so c0 and c1 are claimed in queue order
        // and c2 stays queued.
        assertEquals(listOf("c0", "c1"), client.claimCommands(token, 2).map { it.id })
        client.acknowledge(token, "c0")
        assertEquals(EventResult("c0", "SENT"), client.event(token, "c0", DispatchEventRequest("SENT")))
        // The event overwrites the CLAIMED status that the stub set when the command was claimed.
        assertEquals("SENT", stub.commandStatus["c0"])
    }

    @Test
    fun `ussd requests`() = runBlocking {
        val token = token()
        stub.ussdRequests += UssdCommandResponse("u1", "*100#")
        assertEquals("u1", client.claimUssd(token).single().id)
        client.acknowledgeUssd(token, "u1")
        client.completeUssd(token, "u1", UssdResultRequest(true, "12.40"))
        assertEquals(UssdResultRequest(true, "12.40"), stub.ussdResults["u1"])
        // The first claim took the only queued request off the queue, so a second claim comes back
        // empty.
        assertTrue(client.claimUssd(token).isEmpty())
    }

    @Test
    fun `inbound sms and mms`() = runBlocking {
        val token = token()
        val sms = InboundMessageRequest("+331", "hello", "t1")
        client.inbound(token, sms)
        val mms = InboundMmsMetadata("+331", "pics", "t2")
        client.inboundMms(token, mms, listOf("a", "b").map { folder.resolve(it).apply { writeText(it) } })
        assertEquals(listOf(sms), stub.messages)
        // The stub splits the multipart body into the part named metadata and the other parts,
        // which are kept in order. The attachments are compared as UTF-8 with the file contents
        // "a" and "b".
        assertEquals(mms to listOf("a", "b"), stub.mms.single().let { (m, a) -> m to a.map { it.utf8() } })
    }

    @Test
    fun `attachment download and health check`() = runBlocking {
        stub.files["/media/a"] = byteArrayOf(1, 2, 3)
        client.downloadAttachment(token(), "/media/a", folder.resolve("in/a"))
        assertArrayEquals(byteArrayOf(1, 2, 3), folder.resolve("in/a").readBytes())
        assertTrue(client.checkHealth())
    }

    @Test
    fun `claim sends no token, an error carries its body cut to 1000 characters or no suffix`() = runBlocking {
        // Responses are served in the order they are queued: the claim gets the first one, profile
        // gets the 500, and the blank 404 is left for the second profile call.
        server.enqueue(MockResponse(body = """{"deviceId":"d","token":"t"}"""))
        server.enqueue(MockResponse(500, body = "x".repeat(1500)))
        server.enqueue(MockResponse(404, body = " "))
        val error = assertThrows<GatewayApiException> { plain.profile(plain.claim(PairingClaimRequest("P", "D")).token) }
        // takeRequest returns requests in arrival order, so the first is the claim, which carries
        // no token, and the second is profile, which carries "t".
        assertNull(server.takeRequest().headers["X-Gateway-Token"])
        assertEquals("t", server.takeRequest().headers["X-Gateway-Token"])
        // The 1500-character body appears as only its first 1000 characters. The blank body at 404
        // adds no ": " suffix at all.
        assertEquals("API request failed with status 500: " + "x".repeat(1000), error.message)
        assertEquals("API request failed with status 404", assertThrows<GatewayApiException> { plain.profile("t") }.message)
    }

    @Test
    fun `failed downloads leave no file and health is false on an error status`() = runBlocking {
        // The 404 goes to the first download, "data" goes to the second download, which then fails
        // on the move, and the 503 goes to checkHealth.
        server.enqueue(MockResponse(404))
        server.enqueue(MockResponse(body = "data"))
        server.enqueue(MockResponse(503))
        val destination = folder.resolve("a")
        assertEquals(404, assertThrows<GatewayApiException> { plain.downloadAttachment("t", "/a", destination) }.code)
        assertFalse(destination.exists())
        // A non-empty folder in the way fails the move, and the .part file goes too.
        destination.resolve("b").apply { parentFile.mkdirs() }.writeText("")
        assertThrows<IOException> { plain.downloadAttachment("t", "/a", destination) }
        assertFalse(folder.resolve("a.part").exists())
        assertFalse(plain.checkHealth())
    }
}
