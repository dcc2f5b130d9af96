/*
 * Stands in for the VPN panel at https://vpn-panel.example/panel/vpn-api.php. It takes the
 * app's POSTed JSON (action, username, password, device_token, profile_id) and answers from
 * stubs/data/vpn.json: action "config" gives the account's profile policy, action "profile" one
 * profile's OpenVPN-style config. A device is known by the SHA-256 of its token bytes, the
 * fingerprint the app shows while approval is pending; its state is approved, pending,
 * unapproved or no_profiles.
 */
package stubs

import com.sun.net.httpserver.HttpExchange

internal class VpnPanelStandIn(data: Data, private val state: MutableMap<String, Any>) {
    private val vpn = data.vpn
    private val providerAccounts = data.provider.objects("accounts")

    fun api(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return Http.methodNotAllowed(exchange)
        val body = Http.jsonBody(exchange) ?: return error(exchange, 400, "invalid_request")
        val token = body.str("device_token").orEmpty()
        if (!TOKEN.matches(token)) return error(exchange, 400, "invalid_device_token")
        // The VPN panel knows the provider's accounts by the same credentials.
        val user = body.str("username") ?: return error(exchange, 403, "invalid_account")
        if (providerAccounts.none { it.str("username") == user && it.str("password") == body.str("password") }) {
            return error(exchange, 403, "invalid_account")
        }
        val account = vpn.getAsJsonObject("accounts")?.getAsJsonObject(user)
            ?: return error(exchange, 403, "vpn_device_unapproved")
        val fingerprint = hex(sha256(token.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        val devices = account.getAsJsonObject("devices")
        val device = state[Keys.VPN_DEVICE_STATE] as String?
            ?: devices?.str(fingerprint) ?: devices?.str("*") ?: "unapproved"
        when (device) {
            "approved" -> Unit
            "pending" -> return Http.json(exchange, 403, obj("error" to "vpn_device_pending", "fingerprint" to fingerprint))
            "no_profiles" -> return error(exchange, 404, "vpn_no_profiles")
            else -> return error(exchange, 403, "vpn_device_unapproved")
        }
        val ids = account.value("profiles")?.asJsonArray?.map { it.asInt }.orEmpty()
        val profiles = vpn.objects("profiles").filter { it.int("id") in ids }
        if (profiles.isEmpty()) return error(exchange, 404, "vpn_no_profiles")
        when (body.str("action")) {
            "config" -> {
                val assigned = account.value("assigned")?.asInt?.takeIf { id -> profiles.any { it.int("id") == id } }
                Http.json(exchange, 200, obj(
                    "profiles" to profiles.map { obj("id" to it.int("id"), "name" to it.str("name")) },
                    "assigned_profile_id" to assigned,
                    "allow_change" to (account.bool("allow_change") ?: true),
                    "auto_connect" to (account.bool("auto_connect") ?: false),
                ))
            }
            "profile" -> {
                val id = runCatching { body.value("profile_id")?.asInt }.getOrNull()
                val profile = profiles.firstOrNull { it.int("id") == id }
                    ?: return error(exchange, 404, "vpn_profile_not_found")
                val login = account.value("login")?.asJsonArray
                Http.json(exchange, 200, obj(
                    "id" to id,
                    "name" to profile.str("name"),
                    "config" to profile.str("config").orEmpty().replace("{address}", address(fingerprint)),
                    "username" to login?.get(0)?.asString.orEmpty(),
                    "password" to login?.get(1)?.asString.orEmpty(),
                ))
            }
            else -> error(exchange, 400, "unknown_action")
        }
    }

    // Each device gets its own tunnel address, taken from its fingerprint.
    private fun address(fingerprint: String) = "10.8.0.${2 + fingerprint.take(2).toInt(16) % 250}"

    private fun error(exchange: HttpExchange, status: Int, code: String) = Http.json(exchange, status, obj("error" to code))

    private companion object {
        val TOKEN = Regex("[a-f0-9]{64}")
    }
}
