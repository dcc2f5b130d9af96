/*
 * Stands in for an IPTV provider's server: its player_api.php (login; live, VOD and series
 * categories and lists filtered by category_id; get_vod_info; get_series_info; get_short_epg)
 * and its stream files /{live|movie|series}/{user}/{pass}/{id}.{ext}. Accounts and catalogue
 * come from stubs/data/provider.json, guide programmes from stubs/data/epg.json. Stream files
 * are real media of their container, made by the build (stubs/media/build.sh) into
 * target/media/, one per container for every title, served whole or by byte range.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Base64

/**
 * Requests enter through handle, which sends /player_api.php to api and four-part stream paths to
 * stream, and answers 404 to anything else. Both entry points look up the account by an exact
 * username and password match, and only accounts whose status is Active get lists or media.
 * Catalogue replies map the parsed JSON through the per-kind item builders. Dates are derived from
 * Clock as offsets from today. Episode ids are computed, so stream matches them against
 * episodeIds, and every title of one container is served from the same target/media file.
 */
internal class Provider(data: Data, private val base: String) {
    private val catalogue = data.provider
    private val guides = data.epg
    private val accounts = catalogue.objects("accounts")
    private val liveCategories = catalogue.objects("live_categories")
    private val vodCategories = catalogue.objects("vod_categories")
    private val seriesCategories = catalogue.objects("series_categories")
    private val live = catalogue.objects("live")
    private val movies = catalogue.objects("movies")
    private val series = catalogue.objects("series")
    private val previewFixture = catalogue.getAsJsonObject("preview_fixture")

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/player_api.php") return api(exchange)
        val parts = path.trim('/').split('/')
        if (parts.size == 4 && parts[0] in setOf("live", "movie", "series")) return stream(exchange, parts)
        Http.notFound(exchange)
    }

    private fun account(user: String?, pass: String?): JsonObject? =
        accounts.firstOrNull { it.str("username") == user && it.str("password") == pass }

    private fun api(exchange: HttpExchange) {
        val query = Http.query(exchange)
        val account = account(query["username"], query["password"])
            // What such APIs answer to unknown credentials, whatever the action.
            ?: return Http.json(exchange, 200, obj("user_info" to obj("auth" to 0)))
        // Accounts that are not Active get their account block only, so lists fail to parse as
        // lists and the app shows nothing.
        if (account.str("status") != "Active") return Http.json(exchange, 200, login(account))
        val category = query["category_id"]?.trim()?.takeIf { it.isNotEmpty() }
        val reply = when (query["action"]) {
            "get_live_categories" -> categories(liveCategories)
            "get_vod_categories" -> categories(vodCategories)
            "get_series_categories" -> categories(seriesCategories)
            "get_live_streams" -> list(live, category, ::liveItem)
            "get_vod_streams" -> list(movies, category, ::movieItem)
            "get_series" -> list(series, category, ::seriesItem)
            "get_vod_info" -> vodInfo(query["vod_id"]?.toIntOrNull())
            "get_series_info" -> seriesInfo(query["series_id"]?.toIntOrNull())
            "get_short_epg" -> shortEpg(query["stream_id"]?.toIntOrNull(), query["limit"]?.toIntOrNull() ?: 4)
            // No action (or one this API does not know) answers with the account.
            else -> login(account)
        }
        Http.json(exchange, 200, reply)
    }

    private fun login(account: JsonObject): JsonObject {
        val now = Clock.now()
        val today = Clock.dayStart(now)
        return obj(
            "user_info" to obj(
                "username" to account.str("username"),
                "password" to account.str("password"),
                "message" to "",
                "auth" to 1,
                "status" to account.str("status"),
                "exp_date" to (today + account.int("expires_in_days") * 86_400L).toString(),
                "is_trial" to if (account.bool("trial") == true) "1" else "0",
                "active_cons" to "0",
                "created_at" to (today - 400 * 86_400L).toString(),
                "max_connections" to account.int("max_connections", 1).toString(),
                "allowed_output_formats" to listOf("m3u8", "ts"),
            ),
            "server_info" to obj(
                "url" to "127.0.0.1",
                "port" to base.substringAfterLast(':'),
                "https_port" to "",
                "server_protocol" to "http",
                "timezone" to "UTC",
                "timestamp_now" to now,
                "time_now" to Clock.stamp(now),
            ),
        )
    }

    private fun categories(list: List<JsonObject>) = element(list.map {
        obj("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0)
    })

    private fun list(items: List<JsonObject>, category: String?, item: (Int, JsonObject) -> JsonObject) =
        element(items.filter { category == null || it.str("cat") == category }.mapIndexed(item))

    // "added" is an epoch-second string; data gives days before today.
    private fun added(item: JsonObject) = (Clock.dayStart() - item.int("added_days_ago") * 86_400L).toString()

    // Channels with a guide get an EPG id made from their name, e.g. "worldreport.stub".
    private fun epgChannelId(channel: JsonObject): String? =
        channel.str("guide")?.let { channel.str("name").orEmpty().lowercase().filter(Char::isLetterOrDigit) + ".stub" }

    private fun liveItem(index: Int, channel: JsonObject) = obj(
        "num" to index + 1,
        "name" to channel.str("name"),
        "stream_type" to "live",
        "stream_id" to channel.int("id"),
        "stream_icon" to "",
        "epg_channel_id" to epgChannelId(channel),
        "category_id" to channel.str("cat"),
    )

    private fun movieItem(index: Int, movie: JsonObject) = obj(
        "num" to index + 1,
        "name" to movie.str("name"),
        "stream_type" to "movie",
        "stream_id" to movie.int("id"),
        "stream_icon" to "",
        "rating" to movie.str("rating"),
        "added" to added(movie),
        "category_id" to movie.str("cat"),
        "container_extension" to movie.str("ext"),
    )

    private fun seriesItem(index: Int, show: JsonObject) = obj(
        "num" to index + 1,
        "name" to show.str("name"),
        "series_id" to show.int("id"),
        "cover" to "",
        "rating" to show.str("rating"),
        "added" to added(show),
        "category_id" to show.str("cat"),
        "category_name" to seriesCategories.firstOrNull { it.str("id") == show.str("cat") }?.str("name"),
    )

    private fun vodInfo(id: Int?): JsonObject {
        val movie = movies.firstOrNull { it.int("id") == id } ?: return JsonObject()
        val minutes = movie.int("minutes")
        return obj(
            "info" to obj(
                "name" to movie.str("name"),
                "plot" to movie.str("plot"),
                "cast" to movie.str("cast"),
                "director" to movie.str("director"),
                "genre" to movie.str("genre"),
                "releasedate" to movie.str("released"),
                "rating" to movie.str("rating"),
                "duration_secs" to minutes * 60,
                "duration" to "%02d:%02d:00".format(minutes / 60, minutes % 60),
                "backdrop_path" to emptyList<String>(),
            ),
            "movie_data" to obj(
                "stream_id" to movie.int("id"),
                "name" to movie.str("name"),
                "added" to added(movie),
                "category_id" to movie.str("cat"),
                "container_extension" to movie.str("ext"),
            ),
        )
    }

    // Episode ids are computed: series 301, season 2, episode 1 -> 301201.
    private fun episodeId(show: JsonObject, season: Int, number: Int) = show.int("id") * 1000 + season * 100 + number

    private fun seasons(show: JsonObject): List<List<String>> =
        (show.value("seasons") as? JsonArray)?.map { season -> season.asJsonArray.map { it.asString } }.orEmpty()

    private fun episodeIds(show: JsonObject): Set<Int> =
        seasons(show).flatMapIndexed { s, titles -> titles.indices.map { episodeId(show, s + 1, it + 1) } }.toSet()

    private fun pad(number: Int) = number.toString().padStart(2, '0')

    private fun seriesInfo(id: Int?): JsonObject {
        val show = series.firstOrNull { it.int("id") == id } ?: return JsonObject()
        val episodes = JsonObject()
        seasons(show).forEachIndexed { s, titles ->
            episodes.add((s + 1).toString(), element(titles.mapIndexed { e, title ->
                obj(
                    "id" to episodeId(show, s + 1, e + 1).toString(),
                    "episode_num" to e + 1,
                    "title" to "${show.str("name")} - S${pad(s + 1)}E${pad(e + 1)} - $title",
                    "container_extension" to show.str("ext"),
                    "season" to s + 1,
                )
            }))
        }
        return obj(
            "info" to obj(
                "name" to show.str("name"),
                "cover" to "",
                "plot" to show.str("plot"),
                "cast" to show.str("cast"),
                "director" to show.str("director"),
                "genre" to show.str("genre"),
                "releaseDate" to show.str("released"),
                "rating" to show.str("rating"),
                "backdrop_path" to emptyList<String>(),
            ),
            "episodes" to episodes,
        )
    }

    /**
     * The programme on now and the ones after it. A channel's guide (epg.json) repeats back to
     * back from the epoch, shifted by a quarter hour per channel so channels do not all change
     * programme together.
     */
    private fun shortEpg(streamId: Int?, limit: Int): JsonObject {
        val channel = live.firstOrNull { it.int("id") == streamId }
        val guide = channel?.str("guide")?.let { guides.objects(it) }.orEmpty()
            .filter { it.int("minutes") > 0 }
        if (channel == null || guide.isEmpty()) return obj("epg_listings" to emptyList<Any>())
        val now = Clock.now()
        val cycle = guide.sumOf { it.int("minutes") * 60L }
        val shift = (channel.int("id") % 4) * 900L
        var start = now - Math.floorMod(now - shift, cycle)
        var index = 0
        while (start + guide[index].int("minutes") * 60L <= now) {
            start += guide[index].int("minutes") * 60L
            index++
        }
        val listings = (0 until limit.coerceIn(1, 20)).map {
            val programme = guide[(index + it) % guide.size]
            val end = start + programme.int("minutes") * 60L
            obj(
                "id" to "${channel.int("id")}$start",
                "epg_id" to channel.int("id").toString(),
                "title" to base64(programme.str("title")),
                "lang" to "en",
                "start" to Clock.stamp(start),
                "end" to Clock.stamp(end),
                "description" to base64(programme.str("description")),
                "channel_id" to epgChannelId(channel),
                "start_timestamp" to start.toString(),
                "stop_timestamp" to end.toString(),
            ).also { start = end }
        }
        return obj("epg_listings" to listings)
    }

    private fun base64(text: String?) = Base64.getEncoder().encodeToString(text.orEmpty().toByteArray(Charsets.UTF_8))

    private fun stream(exchange: HttpExchange, parts: List<String>) {
        val (kind, user, pass, file) = parts
        val account = account(user, pass)?.takeIf { it.str("status") == "Active" }
        val id = file.substringBeforeLast('.', "").toIntOrNull()
        val extension = file.substringAfterLast('.', "").lowercase()
        // Live channels come as ts or m3u8 (the account's output formats); movies and episodes
        // only in their own container.
        // The preview screens play fixed fixture channels under their own credentials.
        val fixture = kind == "live" && user == previewFixture.str("username") && pass == previewFixture.str("password") &&
            previewFixture.getAsJsonArray("live").any { it.asInt == id }
        val offered: Set<String?> = when {
            fixture -> setOf("ts", "m3u8")
            account == null || id == null -> emptySet()
            kind == "live" -> if (live.any { it.int("id") == id }) setOf("ts", "m3u8") else emptySet()
            kind == "movie" -> movies.filter { it.int("id") == id }.map { it.str("ext") }.toSet()
            else -> series.filter { id in episodeIds(it) }.map { it.str("ext") }.toSet()
        }
        if (extension !in offered) return Http.notFound(exchange)
        when (extension) {
            "ts" -> media(exchange, "video/mp2t", extension)
            "m3u8" -> Http.send(exchange, 200, "application/vnd.apple.mpegurl", playlist(id!!).toByteArray())
            "mkv" -> media(exchange, "video/x-matroska", extension)
            "mp4" -> media(exchange, "video/mp4", extension)
            else -> Http.send(exchange, 200, "application/octet-stream", ByteArray(16))
        }
    }

    /** The container's media file, whole, or the byte range a "Range: bytes=A-B" header asks for. */
    private fun media(exchange: HttpExchange, type: String, extension: String) {
        val bytes = File("target/media/stream.$extension").readBytes()
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty().trim())
            ?: return Http.send(exchange, 200, type, bytes)
        val start = range.groupValues[1].toLong()
        // An open or too long range ends at the file's end.
        val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        if (start > end) {
            exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return Http.send(exchange, 416, "text/plain; charset=utf-8", ByteArray(0))
        }
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        Http.send(exchange, 206, type, bytes.copyOfRange(start.toInt(), end.toInt() + 1))
    }

    // A live HLS playlist whose segments are the channel's own .ts file next to it.
    private fun playlist(id: Int): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n")
        append("#EXT-X-MEDIA-SEQUENCE:${Clock.now() / 6}\n")
        repeat(3) { append("#EXTINF:6.0,\n$id.ts\n") }
    }
}
