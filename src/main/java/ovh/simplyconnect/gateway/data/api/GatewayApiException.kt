package ovh.simplyconnect.gateway.data.api

import java.io.IOException

/**
 * A non-2xx answer from the gateway API; [code] is its HTTP status.
 */
class GatewayApiException(val code: Int, message: String) : IOException(message)
