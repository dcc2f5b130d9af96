/*
 * Talks to a VPN panel over HTTPS on behalf of an account and keeps two small files in no-backup
 * storage: a random device token and the account's selected profile. Every panel call goes through
 * request, which creates the token on first use and sends it with the account credentials and
 * saved DNS. policy and config parse and validate the reply. Panel error codes become
 * VpnPanelError with a string resource.
 */
package com.belbenix.lpvision

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object VpnPanel {
    /**
     * No redirects or retries are followed, so a 3xx reply counts as unsuccessful in request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Synchronized so two first calls in this process cannot each generate and write a different
     * token. A stored value that is not exactly 64 lowercase hex characters fails the check with
     * IllegalStateException.
     */
    @Synchronized
    fun token(context: Context): String {
        val directory = context.noBackupFilesDir
        val file = File(directory, "vpn_device_token")
        val stored = AtomicFile(file)
        if (stored.baseFile.exists()) {
            val value = stored.openRead().use { it.readBytes().toString(Charsets.US_ASCII) }
            check(value.matches(Regex("[a-f0-9]{64}")))
            return value
        }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Formatting a Byte with %02x treats it as unsigned, so -1 gives "ff" and 10 gives "0a",
        // always two characters each, 64 in all.
        val value = bytes.joinToString("") { "%02x".format(it) }
        val output = stored.startWrite()
        return try {
            output.write(value.toByteArray(Charsets.US_ASCII))
            stored.finishWrite(output)
            value
        } catch (exception: Exception) {
            // Discards the partial write so a later call does not read a truncated token.
            stored.failWrite(output)
            throw exception
        }
    }

    // SHA-256 of the raw device token bytes, hex encoded.
    suspend fun fingerprint(context: Context): String = withContext(Dispatchers.IO) {
        // Turns the hex back into the 32 raw bytes, e.g. "ff" to 255 to byte -1, before hashing.
        val bytes = token(context).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs the call on the IO dispatcher and returns the parsed JSON reply. A body over 4096 UTF-8
     * bytes fails require. An unparsable reply throws JSONException before the status is checked.
     */
    private suspend fun request(
        context: Context,
        account: VpnAccount,
        action: String,
        id: Int? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", action)
            .put("mac", account.mac)
            .put("username", account.username)
            .put("password", account.password)
            .put("device_token", token(context))
            .put("dns", context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("DNS", "") ?: "")
        // Only profile requests carry an id; config requests omit the key.
        if (id != null) body.put("profile_id", id)
        val encoded = body.toString().toByteArray(Charsets.UTF_8)
        require(encoded.size <= 4_096)
        check("https://vpn-panel.example/panel/".startsWith("https://"))
        val request = Request.Builder()
            .url("https://vpn-panel.example/panel/vpn-api.php")
            .header("Cache-Control", "no-store")
            .post(encoded.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val payload = JSONObject(response.body?.byteStream()?.let { VpnResponse.read(it).toString(Charsets.UTF_8) }
                ?: throw VpnPanelError(R.string.vpn_error))
            // Any "error" key fails the call, even on a 2xx reply; an unknown code maps to the
            // generic label.
            if (!response.isSuccessful || payload.has("error")) {
                throw VpnPanelError(
                    when (payload.optString("error")) {
                        "vpn_device_unapproved" -> R.string.vpn_unapproved
                        "vpn_no_profiles" -> R.string.vpn_no_profiles
                        "vpn_device_pending" -> R.string.vpn_pending
                        else -> R.string.vpn_error
                    }
                )
            }
            payload
        }
    }

    /**
     * Rejects more than 100 profiles, non-positive or duplicate ids, and an assigned id not in the
     * list. Names are cut to 120 characters.
     */
    internal suspend fun policy(context: Context, account: VpnAccount): VpnPolicy {
        val payload = request(context, account, "config")
        val raw = payload.getJSONArray("profiles")
        require(raw.length() <= 100)
        val profiles = (0 until raw.length()).map { index ->
            val item = raw.getJSONObject(index)
            VpnProfile(item.getInt("id"), item.getString("name").take(120))
        }
        require(profiles.isEmpty() || profiles.all { it.id > 0 })
        require(profiles.map { it.id }.distinct().size == profiles.size)
        // isNull is true both for an absent key and for JSON null.
        val assigned = if (payload.isNull("assigned_profile_id")) null else payload.getInt("assigned_profile_id")
        require(assigned == null || profiles.any { it.id == assigned })
        return VpnPolicy(
            profiles = profiles,
            assignedProfileId = assigned,
            allowChange = payload.getBoolean("allow_change"),
            autoConnect = payload.getBoolean("auto_connect")
        )
    }

    internal suspend fun config(context: Context, account: VpnAccount, id: Int): EmbeddedVpnConfig {
        val payload = request(context, account, "profile", id)
        // The panel must echo the requested id, or require throws.
        require(payload.getInt("id") == id)
        return VpnConfig.prepare(
            payload.getString("config"),
            payload.getString("username"),
            payload.getString("password")
        )
    }

    /**
     * The file holds "tag:id". Returns null if it is missing, the tag differs, or the id is not an
     * integer. A tag containing ':' splits into more than two parts, so it also gives null.
     */
    internal fun selection(context: Context, account: VpnAccount): Int? = try {
        File(context.noBackupFilesDir, "vpn_selection").readText()
            .split(':')
            .takeIf { it.size == 2 && it[0] == account.tag }
            ?.get(1)
            ?.toIntOrNull()
    } catch (_: Exception) {
        null
    }

    /**
     * Overwrites the single selection file, so only the last account's choice is kept.
     */
    internal fun select(context: Context, account: VpnAccount, id: Int) {
        val file = AtomicFile(File(context.noBackupFilesDir, "vpn_selection"))
        val output = file.startWrite()
        try {
            output.write("${account.tag}:$id".toByteArray())
            file.finishWrite(output)
        } catch (exception: Exception) {
            file.failWrite(output)
            throw exception
        }
    }
}
