/*
 * Stands in for the app-update service at https://updates.example/SLIMPLAYER/panel/:
 * updates-api.php answers {"update": null} or the release in stubs/data/updates.json, and
 * updates-download.php?id= serves that release's file. The file is placeholder bytes derived from
 * the data's seed (not an APK); its size, sha256 and id are computed from those bytes at start.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream

internal class Updates(data: Data, private val state: MutableMap<String, Any>) {
    private val updates = data.updates
    private val release = updates.getAsJsonObject("release")
    private val file: ByteArray = placeholder(release.str("seed").orEmpty(), release.int("size_bytes", 4096))
    private val digest = hex(sha256(file))
    // The app wants a 32-hex id; the file's own hash gives a stable one.
    private val id = digest.take(32)

    fun api(exchange: HttpExchange) {
        val offered = state[Keys.UPDATE_OFFERED] as Boolean? ?: (updates.bool("offer") == true)
        val mandatory = state[Keys.UPDATE_MANDATORY] as Boolean? ?: (release.bool("mandatory") == true)
        val update = if (!offered) null else obj(
            "id" to id,
            "package_name" to release.str("package_name"),
            "version_code" to release.int("version_code"),
            "version_name" to release.str("version_name"),
            "size_bytes" to file.size,
            "sha256" to digest,
            "mandatory" to mandatory,
            "notes" to release.str("notes").orEmpty(),
            "apk_url" to "updates-download.php?id=$id",
        )
        Http.json(exchange, 200, obj("update" to update))
    }

    fun download(exchange: HttpExchange) {
        if (Http.query(exchange)["id"] != id) return Http.notFound(exchange)
        Http.send(exchange, 200, "application/vnd.android.package-archive", file)
    }

    /** [size] bytes of SHA-256 blocks of "seed:0", "seed:1", ... */
    private fun placeholder(seed: String, size: Int): ByteArray {
        val out = ByteArrayOutputStream(size + 32)
        var block = 0
        while (out.size() < size) out.write(sha256("$seed:${block++}".toByteArray(Charsets.UTF_8)))
        return out.toByteArray().copyOf(size)
    }
}
