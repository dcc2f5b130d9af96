/*
 * Fetches one day's scoreboard for a league from the ESPN site API and turns the JSON into sorted
 * SportsMatch values. load builds a cache key, returns a cached board younger than 60 seconds
 * unless forced, and otherwise downloads, size-checks and parses the response. parse maps the Gson
 * model classes at the bottom into SportsMatch and SportsTeam, dropping any event that lacks
 * required pieces. A failed fetch falls back to the previous cached board for the same key.
 */
package com.belbenix.lpvision

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object SportsScores {
    /**
     * load rejects any league not found in this list by throwing IllegalArgumentException.
     */
    val leagues = listOf(
        SportsLeague("soccer/eng.1", "Premier League"),
        SportsLeague("soccer/ned.1", "Eredivisie"),
        SportsLeague("soccer/uefa.champions", "UEFA Champions League"),
        SportsLeague("soccer/esp.1", "La Liga"),
        SportsLeague("soccer/ita.1", "Serie A"),
        SportsLeague("soccer/ger.1", "Bundesliga"),
        SportsLeague("soccer/fra.1", "Ligue 1"),
        SportsLeague("soccer/por.1", "Primeira Liga"),
        SportsLeague("soccer/tur.1", "Süper Lig"),
        SportsLeague("basketball/nba", "NBA"),
        SportsLeague("football/nfl", "NFL"),
    )
    /**
     * Used both as the API's limit parameter and as a cap on how many events parse reads.
     */
    private const val MAX_MATCHES = 100
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
    /**
     * mutableMapOf keeps insertion order, so the first key is the oldest inserted; overwriting an
     * existing key does not move it. Access goes through the synchronized helpers below.
     */
    private val cache = mutableMapOf<String, SportsBoard>()

    @Synchronized
    private fun cached(key: String) = cache[key]

    @Synchronized
    private fun remember(key: String, board: SportsBoard) {
        cache[key] = board
        // Evicts oldest entries until at most 24 remain, so inserting a 25th key removes the first
        // one inserted.
        while (cache.size > 24) cache.remove(cache.keys.first())
    }

    fun load(league: SportsLeague, date: LocalDate, force: Boolean = false): SportsBoard {
        require(league in leagues)
        // The key is the league path followed by the date's ISO text, so each league and day has
        // its own entry.
        val key = "${league.path}$date"
        val previous = cached(key)
        // A board fetched within the last 60 seconds is reused; force skips this check but still
        // refreshes the cache.
        if (!force && previous != null && Instant.now().epochSecond - previous.updated.epochSecond < 60) {
            return previous
        }
        return try {
            val url = "https://site.api.espn.com/apis/site/v2/sports/${league.path}/scoreboard" +
                "?dates=${date.format(DateTimeFormatter.BASIC_ISO_DATE)}&limit=$MAX_MATCHES"
            val request = Request.Builder().url(url).header("Accept", "application/json").build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful)
                val body = response.body ?: error("Missing scoreboard")
                // An unknown length is reported as -1 and passes this check, so readBytesLimited
                // enforces the same 2,000,000-byte cap while reading.
                require(body.contentLength() <= 2_000_000)
                body.byteStream().use { input ->
                    val value = input.readBytesLimited().toString(Charsets.UTF_8)
                    SportsBoard(parse(value), Instant.now()).also { remember(key, it) }
                }
            }
        } catch (error: Exception) {
            // Fall back to the last cached board, marked as stale.
            previous?.copy(stale = true) ?: throw error
        }
    }

    private fun InputStream.readBytesLimited(): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = read(buffer)
            if (read == -1) break
            // Throws as soon as the total would pass 2,000,000 bytes, before the chunk is
            // buffered.
            require(output.size() + read <= 2_000_000)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Throws if the JSON is invalid or has no events list; individual malformed events are skipped
     * instead.
     */
    fun parse(json: String): List<SportsMatch> {
        val response = Gson().fromJson(json, Board::class.java) ?: error("Invalid scoreboard")
        val events = requireNotNull(response.events) { "Missing events" }
        val matches = events.take(MAX_MATCHES).mapNotNull { event ->
            val competition = event.competitions?.firstOrNull() ?: return@mapNotNull null
            val competitors = competition.competitors ?: return@mapNotNull null
            val homeCompetitor = competitors.firstOrNull { it.homeAway == "home" }
                ?: return@mapNotNull null
            val awayCompetitor = competitors.firstOrNull { it.homeAway == "away" }
                ?: return@mapNotNull null
            // Only ids of 1 to 20 digits are kept, and duplicate ids keep their first event.
            val id = event.id?.takeIf { it.matches(Regex("[0-9]{1,20}")) }
                ?: return@mapNotNull null
            // The competition's status takes precedence, and the event's status is used only when
            // it is missing.
            val status = competition.status ?: event.status
            val state = status?.type?.state
            val finished = status?.type?.completed == true
            // A completed flag wins over state, so completed with state "in" still counts as
            // FINISHED.
            val phase = when {
                finished || state == "post" -> MatchPhase.FINISHED
                state == "in" -> MatchPhase.LIVE
                else -> MatchPhase.UPCOMING
            }
            // An absent or unparseable date gives a null start, and sortedBy places such matches
            // first.
            val start = runCatching {
                event.date?.let { OffsetDateTime.parse(it).toInstant() }
            }.getOrNull()
            SportsMatch(
                id,
                start,
                parseTeam(phase, homeCompetitor) ?: return@mapNotNull null,
                parseTeam(phase, awayCompetitor) ?: return@mapNotNull null,
                phase,
                (status?.type?.shortDetail ?: "").take(100),
                (competition.venue?.fullName ?: "").take(120),
            )
        }.distinctBy { it.id }
        return matches.sortedBy { it.start }
    }

    private fun parseTeam(phase: MatchPhase, value: Competitor): SportsTeam? {
        val team = value.team ?: return null
        val name = team.displayName?.takeIf { it.isNotBlank() } ?: return null
        val badge = team.logo?.takeIf { it.isEspnBadge() }
        // Scores are hidden for upcoming matches and accepted only as one to three digits.
        val score = value.score?.takeIf { phase != MatchPhase.UPCOMING && it.matches(Regex("[0-9]{1,3}")) }
        return SportsTeam(name.take(100), badge, score)
    }

    /**
     * Malformed URIs count as not a badge, so the logo becomes null.
     */
    private fun String.isEspnBadge() = runCatching {
        val uri = URI(this)
        uri.scheme == "https" && uri.host in setOf("a.espncdn.com", "a1.espncdn.com")
    }.getOrDefault(false)

    /**
     * All fields are nullable because Gson leaves absent JSON fields null.
     */
    private data class Board(val events: List<Event>?)
    private data class Event(
        val id: String?,
        val date: String?,
        val competitions: List<Competition>?,
        val status: Status?,
    )
    private data class Competition(
        val competitors: List<Competitor>?,
        val status: Status?,
        val venue: Venue?,
    )
    private data class Competitor(val homeAway: String?, val score: String?, val team: Team?)
    private data class Team(val displayName: String?, val logo: String?)
    private data class Status(val type: Kind?, val displayClock: String?)
    private data class Kind(val state: String?, val completed: Boolean?, val shortDetail: String?)
    private data class Venue(val fullName: String?)
}
