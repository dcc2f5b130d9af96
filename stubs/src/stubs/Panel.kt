/*
 * Stands in for the app's own panel at https://panel.example/:
 *  - player/panel/api.php: action=get_config (the app config; its dns list names the provider
 *    stand-in) and action=check_mac;
 *  - SLIMPLAYER/panel/device-accounts.php: the playlists linked to the posted device_key / mac;
 *  - SLIMPLAYER/panel/playlist-link.php: a portal code for a playlist session this stand-in issued;
 *  - SLIMPLAYER/panel/client-access.php: the licence check, which ALWAYS refuses
 *    (allowed: false, status "payment_required"); nothing here ever answers allowed: true.
 * Answers come from stubs/data/panel.json and the test-settable modes in StandIns.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset

internal class Panel(data: Data, private val provider: String, private val state: MutableMap<String, Any>) {
    private val panel = data.panel
    private val linkedAccounts = panel.objects("linked_accounts")

    private fun selfRegistration(): Boolean =
        state[Keys.SELF_REGISTRATION] as Boolean? ?: (panel.getAsJsonObject("config").bool("allow_self_registration") == true)

    @Suppress("UNCHECKED_CAST")
    private fun sessions() = state[Keys.SESSIONS] as MutableSet<String>

    fun api(exchange: HttpExchange) {
        val query = Http.query(exchange)
        when (query["action"]) {
            "get_config" -> Http.json(exchange, 200, config())
            "check_mac" -> Http.json(exchange, 200, checkMac(query["mac"]))
            else -> Http.json(exchange, 400, obj("status" to "error", "message" to "unknown action"))
        }
    }

    private fun config(): JsonObject {
        val config = substitute(panel.getAsJsonObject("config")).asJsonObject
        config.addProperty("allow_self_registration", selfRegistration())
        (state[Keys.DNS_MODE] as String?)?.let { config.addProperty("registration_dns_mode", it) }
        return config
    }

    // "{provider}" in the data stands for the provider stand-in's address, known only at start.
    private fun substitute(value: JsonElement): JsonElement = when {
        value.isJsonObject -> JsonObject().apply {
            value.asJsonObject.entrySet().forEach { (key, item) -> add(key.replace(PROVIDER, provider), substitute(item)) }
        }
        value.isJsonArray -> JsonArray().apply { value.asJsonArray.forEach { add(substitute(it)) } }
        value.isJsonPrimitive && value.asJsonPrimitive.isString -> JsonPrimitive(value.asString.replace(PROVIDER, provider))
        else -> value
    }

    /** Linked accounts for a device: those listed under its device key, its MAC, and "*" (any device). */
    private fun linked(deviceKey: String?, mac: String?): List<JsonObject> {
        if (state[Keys.LINKED_ACCOUNTS] == false) return emptyList()
        val devices = panel.getAsJsonObject("devices") ?: return emptyList()
        val ids = devices.entrySet()
            .filter { (key, _) -> key == "*" || key == deviceKey || key.equals(mac, ignoreCase = true) }
            .flatMap { (_, list) -> list.asJsonArray.map { it.asInt } }
            .distinct()
        return ids.mapNotNull { id -> linkedAccounts.firstOrNull { it.int("id") == id } }
    }

    private fun checkMac(mac: String?): JsonObject {
        // Only a MAC listed by itself counts here; "*" is for the device playlists list.
        val devices = panel.getAsJsonObject("devices")
        val id = devices?.entrySet()?.firstOrNull { (key, _) -> key != "*" && key.equals(mac, ignoreCase = true) }
            ?.value?.asJsonArray?.firstOrNull()?.asInt
        val account = linkedAccounts.firstOrNull { it.int("id") == id }
            ?: return obj("active" to false, "message" to "This device is not registered.")
        return obj(
            "active" to true,
            "message" to "Device registered.",
            "username" to account.str("username"),
            "password" to account.str("password"),
            "dns" to provider,
        )
    }

    fun deviceAccounts(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return Http.methodNotAllowed(exchange)
        val body = Http.jsonBody(exchange) ?: return Http.json(exchange, 400, obj("error" to "invalid_request"))
        val today = Clock.dayStart()
        val accounts = linked(body.str("device_key"), body.str("mac")).map { account ->
            obj(
                "id" to account.int("id"),
                "username" to account.str("username"),
                "password" to account.str("password"),
                "dns" to provider,
                "server_name" to account.str("server_name"),
                "expiry_date" to Instant.ofEpochSecond(today + account.int("expires_in_days") * 86_400L)
                    .atZone(ZoneOffset.UTC).toLocalDate().toString(),
                "player_license" to account.value("license")?.asJsonObject?.let {
                    obj("status" to it.str("status"), "trial_until" to Clock.now() + it.int("trial_until_hours") * 3_600L)
                },
            )
        }
        Http.json(exchange, 200, obj("accounts" to accounts))
    }

    fun playlistLink(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return Http.methodNotAllowed(exchange)
        val session = Http.jsonBody(exchange)?.str("session")
        val reply = when {
            !selfRegistration() -> obj("status" to "registration_disabled")
            session != null && session in sessions() -> obj("status" to "ok", "code" to randomHex(32))
            else -> obj("status" to "sign_in_required")
        }
        Http.json(exchange, 200, reply)
    }

    /**
     * The licence endpoint. It refuses every request, whatever it carries; asked for one, it
     * issues a fresh playlist session, as for any unpaid device.
     */
    fun clientAccess(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return Http.methodNotAllowed(exchange)
        if (state[Keys.LICENCE_SILENT] == true) return exchange.close()
        val body = Http.jsonBody(exchange)
        val wantsSession = runCatching { body?.value("issue_playlist_session")?.asBoolean }.getOrNull() == true
        val reply = obj(
            "allowed" to false,
            "status" to "payment_required",
            "message" to "This device has no player licence. Payment is required.",
            "player_license" to obj("status" to "expired", "trial_until" to Clock.dayStart() - 86_400L),
        )
        if (wantsSession) {
            val session = randomHex(32)
            sessions().add(session)
            reply.addProperty("playlist_session", session)
        }
        Http.json(exchange, 200, reply)
    }

    private companion object {
        const val PROVIDER = "{provider}"
    }
}
