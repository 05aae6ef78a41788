/*
 * Serializable JSON bodies for the gateway API, grouped by call: pairing, heartbeat, telemetry,
 * profile, credential rotation, subscriptions, outbound commands and their events, USSD requests
 * and results, and inbound SMS and MMS. Property names are the JSON field names, so renaming a
 * property changes what is sent or expected on the wire.
 */
package ovh.simplyconnect.gateway.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PairingClaimRequest(val pairingCode: String, val deviceName: String)

@Serializable
data class PairingClaimResponse(val deviceId: String, val token: String)

@Serializable
data class HeartbeatRequest(val appVersion: String, val batteryLevel: Int)

@Serializable
data class DeviceTelemetryRequest(val recordedAt: String, val batteryLevel: Int, val signalStrength: Int)

@Serializable
data class TelemetryUploadResponse(val accepted: Int)

@Serializable
data class GatewayProfileResponse(val deviceId: String, val deviceName: String)

@Serializable
data class RotatedCredentialResponse(val token: String)

@Serializable
data class SubscriptionRequest(val subscriptionId: Int, val phoneNumber: String)

@Serializable
data class EndpointResponse(val id: String, val subscriptionId: Int, val phoneNumber: String)

/**
 * The stub returns fewer commands than limit when fewer are queued, and an empty list when none
 * are.
 */
@Serializable
data class CommandClaimRequest(val limit: Int)

@Serializable
data class DeviceCommandResponse(val id: String, val destination: String, val body: String)

/**
 * A plain Json instance leaves out default values, so an event with no error is encoded without an
 * error field.
 */
@Serializable
data class DispatchEventRequest(val status: String, val error: String? = null)

@Serializable
data class EventResult(val commandId: String, val status: String)

@Serializable
data class UssdCommandResponse(val id: String, val code: String)

@Serializable
data class UssdResultRequest(val success: Boolean, val response: String)

@Serializable
data class InboundMessageRequest(val sender: String, val body: String, val receivedAt: String)

@Serializable
data class InboundMmsMetadata(val sender: String, val subject: String, val receivedAt: String)

@Serializable
data class InboundResult(val messageId: String)
