/*
 * Stands in for the app-update service at https://updates.example/SLIMPLAYER/panel/:
 * updates-api.php answers {"update": null} or the release in stubs/data/updates.json, and
 * updates-download.php?id= serves that release's file: an APK holding only a manifest with the
 * data's package and version, linked by aapt and signed (v2) with the build's key, as a developer
 * signs a release. Its size, sha256 and id are computed from its bytes at start. It installs nothing.
 */
package stubs

import com.android.apksig.ApkSigner
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.file.Files
import java.security.cert.X509Certificate

internal class Updates(data: Data, private val state: MutableMap<String, Any>) {
    private val updates = data.updates
    private val release = updates.getAsJsonObject("release")
    private val file: ByteArray = apk()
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

    private fun apk(): ByteArray {
        val dir = Files.createTempDirectory("release").toFile()
        try {
            val manifest = File(dir, "AndroidManifest.xml")
            manifest.writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
                    package="${release.str("package_name")}" android:versionCode="${release.int("version_code")}"
                    android:versionName="${release.str("version_name")}">
                    <uses-sdk android:minSdkVersion="24"/><application/></manifest>"""
            )
            val unsigned = File(dir, "unsigned.apk")
            val aapt = ProcessBuilder(
                "aapt", "package", "-f", "-M", manifest.path, "-F", unsigned.path,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
            ).inheritIO().start()
            check(aapt.waitFor() == 0) { "aapt could not link the release" }
            val key = StandIns.signingKey()
            val signer = ApkSigner.SignerConfig.Builder("app", key.privateKey, listOf(key.certificate as X509Certificate)).build()
            val signed = File(dir, "release.apk")
            ApkSigner.Builder(listOf(signer)).setInputApk(unsigned).setOutputApk(signed)
                .setV1SigningEnabled(false).setV3SigningEnabled(false).setMinSdkVersion(24).build().sign()
            return signed.readBytes()
        } finally { dir.deleteRecursively() }
    }
}
