/*
 * Stands in for the public scoreboard API at
 * https://site.api.espn.com/apis/site/v2/sports/{sport}/{league}/scoreboard?dates=YYYYMMDD&limit=N.
 * Events come from stubs/data/sports.json, placed relative to now: "day" is days from today and
 * "start_min" minutes from the start of the current UTC hour, so some are always live, upcoming
 * or finished. State, clock, period and running score are computed from the current time; only
 * the fields the app reads (and a few around them) are sent.
 */
package stubs

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal class Sports(data: Data) {
    private val leagues = data.sports.getAsJsonObject("leagues")

    fun scoreboard(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(PREFIX).removeSuffix("/scoreboard")
        if (!LEAGUE.matches(path)) return Http.notFound(exchange)
        val query = Http.query(exchange)
        // The app asks for its own local date; "today" is the same date here.
        val today = LocalDate.now()
        val day = query["dates"]?.let { runCatching { LocalDate.parse(it, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull() }
            ?: if (query["dates"] == null) today else return Http.json(exchange, 400, obj("code" to 400, "message" to "dates must be YYYYMMDD"))
        val limit = query["limit"]?.toIntOrNull() ?: 100
        val offset = ChronoUnit.DAYS.between(today, day)
        val now = Instant.now()
        val hour = now.truncatedTo(ChronoUnit.HOURS)
        val sport = path.substringBefore('/')
        val events = leagues.getAsJsonObject(path)?.objects("events").orEmpty()
            .filter { it.int("day").toLong() == offset }
            .take(limit.coerceAtLeast(0))
            .map { event(sport, it, hour.plus(Duration.ofDays(offset)).plus(Duration.ofMinutes(it.int("start_min").toLong())), now) }
        Http.json(exchange, 200, obj("day" to obj("date" to day.toString()), "events" to events))
    }

    private fun event(sport: String, event: JsonObject, start: Instant, now: Instant): JsonObject {
        val (status, progress) = status(sport, start, now)
        val score = event.value("score")?.asJsonArray?.map { it.asInt }.orEmpty()
        fun side(which: String, name: String?, goals: Int?) = obj(
            "homeAway" to which,
            "score" to ((goals ?: 0) * progress).toInt().toString(),
            "team" to obj("displayName" to name),
        )
        val competition = obj(
            "id" to event.str("id"),
            "date" to DATE.format(start),
            "venue" to obj("fullName" to event.str("venue")),
            "competitors" to listOf(
                side("home", event.str("home"), score.getOrNull(0)),
                side("away", event.str("away"), score.getOrNull(1)),
            ),
            "status" to status,
        )
        return obj(
            "id" to event.str("id"),
            "date" to DATE.format(start),
            "name" to "${event.str("away")} at ${event.str("home")}",
            "competitions" to listOf(competition),
            "status" to status,
        )
    }

    /** The status block and how far the match has gone (0.0 to 1.0, scaling the final score). */
    private fun status(sport: String, start: Instant, now: Instant): Pair<JsonObject, Double> {
        val elapsed = Duration.between(start, now).toMinutes()
        val length = when (sport) { "soccer" -> 110L; "football" -> 195L; else -> 150L }
        return when {
            now.isBefore(start) -> kind("pre", false, "Scheduled", "${SHORT.format(start)} UTC", "0:00", 0) to 0.0
            elapsed >= length -> kind("post", true, "Final", if (sport == "soccer") "FT" else "Final", "0:00", 0) to 1.0
            sport == "soccer" -> soccer(elapsed)
            else -> quarters(elapsed, length, if (sport == "football") 15 else 12)
        }
    }

    // 45 minutes, a 15-minute break, 45 minutes and 5 of stoppage time.
    private fun soccer(elapsed: Long): Pair<JsonObject, Double> {
        val played = when {
            elapsed < 45L -> elapsed
            elapsed < 60L -> 45L
            else -> minOf(elapsed - 15L, 90L)
        }
        val clock = when {
            elapsed in 45L until 60L -> "HT"
            elapsed >= 105L -> "90'+${elapsed - 104L}"
            else -> "${played + 1}'"
        }
        val status = kind("in", false, if (clock == "HT") "Halftime" else "In Progress", clock, clock, if (elapsed < 60L) 1 else 2)
        return status to played / 90.0
    }

    // Four quarters of game time spread evenly over the real length.
    private fun quarters(elapsed: Long, length: Long, quarter: Int): Pair<JsonObject, Double> {
        val total = 4 * quarter * 60L
        val game = elapsed * 60 * total / (length * 60)
        val period = minOf(4, (game / (quarter * 60) + 1).toInt())
        val left = (period * quarter * 60L - game).coerceAtLeast(0)
        val clock = "%d:%02d".format(left / 60, left % 60)
        val ordinal = listOf("1st", "2nd", "3rd", "4th")[period - 1]
        return kind("in", false, "In Progress", "$clock - $ordinal", clock, period) to game.toDouble() / total
    }

    private fun kind(state: String, completed: Boolean, description: String, detail: String, clock: String, period: Int) = obj(
        "displayClock" to clock,
        "period" to period,
        "type" to obj(
            "state" to state,
            "completed" to completed,
            "description" to description,
            "detail" to detail,
            "shortDetail" to detail,
        ),
    )

    private companion object {
        const val PREFIX = "/apis/site/v2/sports/"
        val LEAGUE = Regex("[a-z]+/[a-z0-9._-]+")
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
        val SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("M/d - HH:mm").withZone(ZoneOffset.UTC)
    }
}
