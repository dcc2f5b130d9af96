/*
 * Keeps the account's live, movie and series categories and streams in the shared DataHolder
 * lists, saves them as one JSON snapshot on disk, and wraps single panel and Xtream API calls in
 * callbacks. The suspend entry points share one mutex. Preload either restores the snapshot (or
 * the older SharedPreferences cache) and schedules a delayed silent refresh, or downloads all six
 * lists in turn with pauses and then writes the snapshot. The callback loaders answer from
 * DataHolder when it already has data and otherwise call the network. For movies and series they
 * fall back to collecting results category by category when the global list comes back empty.
 * Every disk write checks XTREAM_PREFS and is dropped when the stored DNS, user and password no
 * longer match the account being written.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no catalogue state of its own apart from the pending refresh job, because every list lives
 * in DataHolder. The coroutine path and the callback path both read and replace those lists.
 */
class DataRepository(
    private val networkManager: NetworkManager,
    private val dnsManager: DnsManager
) {

    private val TAG = "DataRepository"
    /**
     * Base address for the panel API, and also the base against which relative background paths
     * are resolved in setHomeWallpaper.
     */
    private val PANEL_URL = "https://panel.example/player/panel/"
    private val gson = Gson()
    /**
     * Serialises preload, forced refresh and the delayed silent refresh. Mutex is not reentrant,
     * so the silent refresh runs in its own coroutine and only takes the lock after preload has
     * returned and released it.
     */
    private val catalogRefresh = Mutex()
    // The delayed background refresh, cancelled when the session's catalogue is cleared.
    private var silentRefresh: Job? = null

    /**
     * Older cache kept in SharedPreferences. It is only read as a fallback in loadFromCache and is
     * cleared once a disk snapshot has been written.
     */
    private val CACHE_PREFS = "app_cache_lpvision"
    private val KEY_CACHE_ACCOUNT = "cache_account_key"

    /**
     * AtomicFile commits through startWrite/finishWrite or rolls back with failWrite, so an
     * interrupted write leaves the previous snapshot in place. A new wrapper is created on each
     * call, always for the same path.
     */
    private fun catalogFile(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "catalog-cache.json"))

    /**
     * Trailing slashes are dropped so a DNS typed with or without a final slash gives the same
     * key. For example, DNS h:80/ with user u and pass p gives h:80|u|p.
     */
    private fun cacheAccountKey(dns: String, user: String, pass: String): String =
        "${dns.trimEnd('/')}|$user|$pass"

    /** Apaga o catálogo em disco, limpa as prefs de cache e os dados em memória. */
    fun clearLocalSessionCache(context: Context) {
        // Cancelled first so a refresh that is still waiting cannot rewrite the snapshot after it
        // is deleted. A refresh already past its delay stops at its next suspension point.
        silentRefresh?.cancel()
        // Disk and prefs failures are only logged, so the in-memory data below is cleared either
        // way.
        try {
            catalogFile(context).delete()
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao limpar prefs de cache: ${e.message}")
        }
        DataHolder.clearStreamingData()
    }

    /**
     * Thin pass-through to NetworkManager for callers that need the raw API for a DNS.
     */
    fun getXtreamApi(dns: String): XtreamApiService {
        return networkManager.getXtreamApi(dns)
    }

    /**
     * Fluxo automático:
     * 1. Tenta carregar tudo do cache local
     * 2. Se SEM cache, faz download completo sequencial para memória + disco
     * 3. Se COM cache, após 10s faz download silencioso para atualizar disco
     */
    suspend fun preloadAllDataSequentially(
        dns: String,
        user: String,
        pass: String,
        onProgress: (Int, Int) -> Unit
    ): Unit = catalogRefresh.withLock {
        // Uses the application context so the long download holds no Activity.
        val context = LpVisionApp.getInstance().applicationContext

        // Runs on the IO dispatcher because it reads the file and parses JSON. It is true only
        // when the saved account key matches and the live streams list is non-empty.
        val hasCache = withContext(Dispatchers.IO) {
            loadFromCache(context, dns, user, pass)
        }

        if (hasCache) {
            Log.d(TAG, "Dados carregados do cache local.")
            // Reports all 6 steps at once so a progress UI fills in. This matches totalSteps in
            // the full download.
            onProgress(6, 6)
            DataHolder.dataLoaded = true

            // Launched in a fresh scope that does not belong to the caller, so it outlives the
            // calling screen. Only clearLocalSessionCache cancels it.
            silentRefresh = CoroutineScope(Dispatchers.IO).launch {
                delay(10000)
                // Waits for the lock again, so a forced refresh still in progress finishes before
                // this refresh starts.
                catalogRefresh.withLock {
                    refreshCacheSilently(dns, user, pass)
                }
            }
        } else {
            // With no usable cache, the caller suspends through the whole download, including 15 s
            // of fixed pauses.
            withContext(Dispatchers.IO) {
                downloadFullCatalogToMemoryAndDisk(dns, user, pass, onProgress)
            }
        }
    }

    /** Recarrega catálogo do servidor. */
    suspend fun forceRefreshAllDataFromNetwork(
        dns: String,
        user: String,
        pass: String,
        onProgress: (Int, Int) -> Unit
    ) = catalogRefresh.withLock {
        // Ignores the cache entirely. The shared lock keeps it from interleaving with preload or
        // with the silent refresh.
        withContext(Dispatchers.IO) {
            downloadFullCatalogToMemoryAndDisk(dns, user, pass, onProgress)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Download completo sequencial → memória (DataHolder) + disco (cache)
    // ─────────────────────────────────────────────────────────────────────────
    private suspend fun downloadFullCatalogToMemoryAndDisk(
        dns: String, user: String, pass: String,
        onProgress: (Int, Int) -> Unit
    ) {
        val context = LpVisionApp.getInstance().applicationContext
        val totalSteps = 6
        // Each loader swallows its own errors, so a failed step leaves that DataHolder list
        // unchanged while progress still advances by one.
        var currentStep = 0

        loadLiveCategoriesSuspend(dns, user, pass)
        currentStep++; onProgress(currentStep, totalSteps)
        // The pauses add up to 1.5 + 1.5 + 2 + 5 + 5 = 15 s on top of the network time.
        delay(1500)

        loadVodCategoriesSuspend(dns, user, pass)
        currentStep++; onProgress(currentStep, totalSteps)
        delay(1500)

        loadSeriesCategoriesSuspend(dns, user, pass)
        currentStep++; onProgress(currentStep, totalSteps)
        delay(2000)

        loadLiveStreamsSuspend(dns, user, pass)
        currentStep++; onProgress(currentStep, totalSteps)
        delay(5000)

        loadVodStreamsSuspend(dns, user, pass)
        currentStep++; onProgress(currentStep, totalSteps)
        delay(5000)

        loadSeriesSuspend(dns, user, pass)
        currentStep++; onProgress(currentStep, totalSteps)

        // saveToCache may skip the write if the login changed meanwhile. dataLoaded is set in
        // either case.
        saveToCache(context, dns, user, pass)
        DataHolder.dataLoaded = true
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Atualização silenciosa em background (mais lenta, não bloqueia UI)
    // ─────────────────────────────────────────────────────────────────────────
    private suspend fun refreshCacheSilently(dns: String, user: String, pass: String) {
        // Each list is replaced only on a successful response, and a null body becomes an empty
        // list. The pauses here total 5 + 5 + 8 + 8 + 8 = 34 s, spreading the load wider than the
        // first download. An exception leaves the lists already replaced in memory and writes no
        // snapshot.
        try {
            val api = networkManager.getXtreamApi(dns)

            val lCat = api.getLiveCategoriesSuspend(user, pass)
            if (lCat.isSuccessful) DataHolder.liveCategories = lCat.body() ?: emptyList()
            delay(5000)

            val vCat = api.getVodCategoriesSuspend(user, pass)
            if (vCat.isSuccessful) DataHolder.vodCategories = vCat.body() ?: emptyList()
            delay(5000)

            val sCat = api.getSeriesCategoriesSuspend(user, pass)
            if (sCat.isSuccessful) DataHolder.seriesCategories = sCat.body() ?: emptyList()
            delay(8000)

            val lStr = api.getLiveStreamsSuspend(user, pass)
            if (lStr.isSuccessful) DataHolder.liveStreams = lStr.body() ?: emptyList()
            delay(8000)

            val vStr = api.getVodStreamsSuspend(user, pass)
            if (vStr.isSuccessful) DataHolder.allMovies = vStr.body() ?: emptyList()
            delay(8000)

            val sStr = api.getSeriesSuspend(user, pass)
            if (sStr.isSuccessful) DataHolder.allSeries = sStr.body() ?: emptyList()
            // Same fallback as loadSeriesSuspend: an empty global series list with known
            // categories triggers collection per category.
            if (DataHolder.allSeries.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                aggregateSeriesSuspend(api, user, pass)
            }

            val context = LpVisionApp.getInstance().applicationContext
            saveToCache(context, dns, user, pass)
            Log.d(TAG, "Cache atualizado em background silencioso.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro na atualização silenciosa: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Cache local (arquivo JSON em disco; prefs antigas só na leitura)
    // saveToCache → grava o catálogo da sessão atual
    // loadFromCache → carrega o catálogo salvo da conta informada
    // ─────────────────────────────────────────────────────────────────────────
    private fun saveToCache(context: Context, dns: String, user: String, pass: String) {
        // XTREAM_PREFS holds the active login under the DNS, USER and PASS keys.
        val session =
            context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Checked before serialising so another account's data is never written.
        if (!isCurrentSession(session, dns, user, pass)) return

        val cache = catalogFile(context)
        // The snapshot refers to the DataHolder lists as they stand right now.
        val snapshot = CatalogSnapshot(
            cacheAccountKey(dns, user, pass),
            DataHolder.liveCategories,
            DataHolder.vodCategories,
            DataHolder.seriesCategories,
            DataHolder.liveStreams,
            DataHolder.allMovies,
            DataHolder.allSeries,
        )
        // Declared outside the try so the catch block can roll back a write that has started.
        var stream: FileOutputStream? = null
        try {
            stream = cache.startWrite()
            // Gson streams straight into the file through an 8 KB buffer instead of building one
            // large string.
            val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8 * 1024)
            gson.toJson(snapshot, CatalogSnapshot::class.java, writer)
            // Pushes buffered bytes into the stream before finishWrite commits the file.
            writer.flush()
            // Checked a second time because serialising large lists takes a while. If the login
            // changed meanwhile, the new file is discarded and the old one stays.
            if (isCurrentSession(session, dns, user, pass)) {
                cache.finishWrite(stream)
                context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).apply {
                    // Once a disk snapshot exists, the legacy prefs are cleared so loadFromCache
                    // no longer falls back to them. This only happens when the account marker key
                    // is present, which avoids a needless write.
                    if (contains(KEY_CACHE_ACCOUNT)) edit().clear().apply()
                }
            } else {
                cache.failWrite(stream)
            }
        } catch (error: Exception) {
            // Discards the partly written new file. It stays null if startWrite itself threw.
            stream?.let { cache.failWrite(it) }
            Log.w(TAG, "Could not write catalog cache", error)
        }
    }

    /**
     * A missing stored value reads as null and never equals the given string, so with no saved
     * login nothing is written. DNS is compared without trailing slashes, as in cacheAccountKey.
     */
    private fun isCurrentSession(
        session: SharedPreferences,
        dns: String,
        user: String,
        pass: String,
    ): Boolean =
        session.getString("DNS", null)?.trimEnd('/') == dns.trimEnd('/') &&
            session.getString("USER", null) == user &&
            session.getString("PASS", null) == pass

    /**
     * Returns false, leaving memory untouched, when the file is missing, unreadable or invalid
     * JSON, belongs to another account, or has no live streams.
     */
    private fun loadDiskCatalog(context: Context, expected: String): Boolean {
        val cache = catalogFile(context)
        if (!cache.baseFile.exists()) return false
        val snapshot = try {
            cache.openRead().bufferedReader().use { reader ->
                gson.fromJson(reader, CatalogSnapshot::class.java)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Could not read catalog cache", error)
            null
        }
        // Gson can leave Kotlin non-null fields null when a key is absent from the JSON. That is
        // why the null checks and ?: fallbacks below exist despite the declared types.
        if (snapshot == null || snapshot.account != expected || snapshot.liveStreams.isNullOrEmpty()) return false
        DataHolder.liveCategories = snapshot.liveCategories ?: emptyList()
        DataHolder.vodCategories = snapshot.vodCategories ?: emptyList()
        DataHolder.seriesCategories = snapshot.seriesCategories ?: emptyList()
        DataHolder.liveStreams = snapshot.liveStreams
        DataHolder.allMovies = snapshot.movies ?: emptyList()
        DataHolder.allSeries = snapshot.series ?: emptyList()
        return true
    }

    /** Retorna true se o cache da conta atual foi carregado e tem canais ao vivo. */
    private fun loadFromCache(context: Context, dns: String, user: String, pass: String): Boolean {
        try {
            val expected = cacheAccountKey(dns, user, pass)
            if (loadDiskCatalog(context, expected)) return true
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            if (!prefs.contains("live_streams")) return false
            val stored = prefs.getString(KEY_CACHE_ACCOUNT, null)
            if (stored == null || stored != expected) {
                Log.d(TAG, "Cache ignorado: conta diferente da sessão atual.")
                return false
            }
            // Each key defaults to "[]" so a missing list parses as empty. The TypeToken carries
            // the generic element type that Gson needs for List<T>.
            DataHolder.liveCategories  = gson.fromJson(prefs.getString("live_cat", "[]"),
                object : TypeToken<List<Category>>() {}.type)
            DataHolder.vodCategories   = gson.fromJson(prefs.getString("vod_cat", "[]"),
                object : TypeToken<List<Category>>() {}.type)
            DataHolder.seriesCategories= gson.fromJson(prefs.getString("series_cat", "[]"),
                object : TypeToken<List<Category>>() {}.type)
            DataHolder.liveStreams     = gson.fromJson(prefs.getString("live_streams", "[]"),
                object : TypeToken<List<LiveStream>>() {}.type)
            DataHolder.allMovies       = gson.fromJson(prefs.getString("vod_streams", "[]"),
                object : TypeToken<List<VodStream>>() {}.type)
            DataHolder.allSeries       = gson.fromJson(prefs.getString("series_streams", "[]"),
                object : TypeToken<List<SeriesStream>>() {}.type)
            // Success depends only on live streams; the other lists may be empty.
            return DataHolder.liveStreams.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao carregar cache: ${e.message}")
            return false
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Métodos suspend auxiliares para o download sequencial
    // ─────────────────────────────────────────────────────────────────────────
    private suspend fun loadLiveCategoriesSuspend(dns: String, user: String, pass: String) {
        // Network errors are only printed. A non-success response leaves the existing list as it
        // was, while a successful null body empties it.
        try {
            val r = networkManager.getXtreamApi(dns).getLiveCategoriesSuspend(user, pass)
            if (r.isSuccessful) DataHolder.liveCategories = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodCategoriesSuspend(dns: String, user: String, pass: String) {
        try {
            val r = networkManager.getXtreamApi(dns).getVodCategoriesSuspend(user, pass)
            if (r.isSuccessful) DataHolder.vodCategories = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesCategoriesSuspend(dns: String, user: String, pass: String) {
        try {
            val r = networkManager.getXtreamApi(dns).getSeriesCategoriesSuspend(user, pass)
            if (r.isSuccessful) DataHolder.seriesCategories = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadLiveStreamsSuspend(dns: String, user: String, pass: String) {
        try {
            val r = networkManager.getXtreamApi(dns).getLiveStreamsSuspend(user, pass)
            if (r.isSuccessful) DataHolder.liveStreams = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadVodStreamsSuspend(dns: String, user: String, pass: String) {
        try {
            val r = networkManager.getXtreamApi(dns).getVodStreamsSuspend(user, pass)
            if (r.isSuccessful) DataHolder.allMovies = r.body() ?: emptyList()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private suspend fun loadSeriesSuspend(dns: String, user: String, pass: String) {
        try {
            val api = networkManager.getXtreamApi(dns)
            val r = api.getSeriesSuspend(user, pass)
            if (r.isSuccessful) {
                DataHolder.allSeries = r.body() ?: emptyList()
            }
            // Also runs when the request failed and the list was already empty, provided the
            // categories are known.
            if (DataHolder.allSeries.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                aggregateSeriesSuspend(api, user, pass)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /** Fallback quando get_series global vem vazio: agrega as séries por categoria. */
    private suspend fun aggregateSeriesSuspend(
        api: XtreamApiService,
        user: String,
        pass: String,
    ) {
        // Adult category names are dropped, then at most 80 categories are taken in order. With
        // 120 eligible categories, only the first 80 are queried.
        val cats = DataHolder.seriesCategories
            .filter { !CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .take(MAX_CATEGORIES_TO_AGGREGATE)
        if (cats.isEmpty()) return
        val merged = mutableListOf<SeriesStream>()
        // Deduplicates by seriesId, so a series listed under two categories is kept once, in its
        // first position.
        val seen = mutableSetOf<Int>()
        for (cat in cats) {
            val catId = cat.categoryId.trim()
            if (catId.isEmpty()) continue
            try {
                val response = api.getSeriesSuspend(user, pass, categoryId = catId)
                if (response.isSuccessful) {
                    for (item in response.body().orEmpty()) {
                        if (seen.add(item.seriesId)) merged.add(item)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "aggregateSeriesSuspend cat=$catId: ${e.message}")
            }
            // Pauses 200 ms after each category, failed ones included, so 80 categories take at
            // least 16 s.
            delay(SERIES_AGGREGATE_DELAY_MS)
        }
        // An empty result keeps whatever allSeries held before.
        if (merged.isNotEmpty()) {
            DataHolder.allSeries = merged
            Log.i(TAG, "aggregateSeriesSuspend: ${merged.size} séries")
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Métodos de carregamento sob demanda (categoria específica via UI)
    // ─────────────────────────────────────────────────────────────────────────
    fun loadLiveCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        // Cache-first: a non-empty list is returned without a network call, and an empty list
        // always triggers a fetch. An HTTP error overwrites the list with empty, while a network
        // failure leaves it unchanged.
        if (DataHolder.liveCategories.isNotEmpty()) { callback(DataHolder.liveCategories); return }
        networkManager.getXtreamApi(dns).getLiveCategories(user, pass).enqueue(
            object : Callback<List<Category>> {
                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                    DataHolder.liveCategories = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    callback(DataHolder.liveCategories)
                }
                override fun onFailure(call: Call<List<Category>>, t: Throwable) { callback(emptyList()) }
            }
        )
    }

    /**
     * Same cache-first pattern as loadLiveCategories, applied to the live streams list.
     */
    fun loadLiveStreams(dns: String, user: String, pass: String, callback: (List<LiveStream>) -> Unit) {
        if (DataHolder.liveStreams.isNotEmpty()) { callback(DataHolder.liveStreams); return }
        networkManager.getXtreamApi(dns).getLiveStreams(user, pass).enqueue(
            object : Callback<List<LiveStream>> {
                override fun onResponse(call: Call<List<LiveStream>>, response: Response<List<LiveStream>>) {
                    DataHolder.liveStreams = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    callback(DataHolder.liveStreams)
                }
                override fun onFailure(call: Call<List<LiveStream>>, t: Throwable) { callback(emptyList()) }
            }
        )
    }

    fun loadVodStreams(dns: String, user: String, pass: String, categoryId: String, callback: (List<VodStream>) -> Unit) {
        // want is the resolved category id, and "0" selects every movie.
        val want = MovieCategories.id(categoryId, DataHolder.vodCategories)
        if (DataHolder.allMovies.isNotEmpty()) {
            // When the memory filter finds nothing for the category, the code falls through to the
            // network instead of returning an empty list.
            val filtered = if (want == "0") DataHolder.allMovies
            else DataHolder.allMovies.filter { it.categoryId?.trim() == want }
            if (filtered.isNotEmpty()) {
                callback(filtered)
                return
            }
        }
        val api = networkManager.getXtreamApi(dns)
        api.getVodStreams(
            user,
            pass,
            "get_vod_streams",
            if (want == "0") null else want,
        ).enqueue(object : Callback<List<VodStream>> {
            override fun onResponse(call: Call<List<VodStream>>, response: Response<List<VodStream>>) {
                val body = if (response.isSuccessful) response.body().orEmpty() else emptyList()
                if (body.isNotEmpty()) {
                    callback(body)
                    return
                }
                // Only the whole list is rebuilt from the categories; an empty category stays empty.
                if (want == "0") {
                    aggregateMovies(api, dns, user, pass, callback)
                } else {
                    callback(emptyList())
                }
            }

            override fun onFailure(call: Call<List<VodStream>>, t: Throwable) {
                // On network failure, aggregation runs only when want does not start with m or M
                // and the saved login matches these credentials. Otherwise the caller gets an
                // empty list.
                if (!want.startsWith("m", ignoreCase = true) &&
                    movieAccountMatches(dns, user, pass)
                ) {
                    aggregateMovies(api, dns, user, pass, callback)
                } else {
                    callback(emptyList())
                }
            }
        })
    }

    /**
     * Stored values default to "", so an absent login only matches empty arguments.
     */
    private fun movieAccountMatches(dns: String, user: String, pass: String): Boolean {
        val prefs = LpVisionApp.getInstance()
            .getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        return prefs.getString("DNS", "").orEmpty().trimEnd('/') == dns.trimEnd('/') &&
            prefs.getString("USER", "") == user &&
            prefs.getString("PASS", "") == pass
    }

    /** Agrega filmes por categoria quando get_vod_streams não traz resultados. */
    private fun aggregateMovies(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        callback: (List<VodStream>) -> Unit,
    ) {
        // Runs on IO in a scope nothing here cancels, and the result is delivered on the main
        // thread at the end.
        CoroutineScope(Dispatchers.IO).launch {
            val cats = DataHolder.vodCategories
                .filter { !CategoryNameUtils.isAdultCategoryName(it.categoryName) }
                .take(MAX_CATEGORIES_TO_AGGREGATE)
            val merged = mutableListOf<VodStream>()
            val seen = mutableSetOf<Int>()

            // Local helper that shares merged and seen. It skips streamId values of 0 or below and
            // any id already collected.
            suspend fun collect(categoryId: String?) {
                try {
                    val response = api.getVodStreamsSuspend(
                        user,
                        pass,
                        categoryId = categoryId,
                    )
                    val movies = if (response.isSuccessful) response.body().orEmpty() else emptyList()
                    for (movie in movies) {
                        if (movie.streamId > 0 && seen.add(movie.streamId)) merged.add(movie)
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "aggregateMovies cat=$categoryId: ${error.message}")
                }
            }

            // The unfiltered suspend endpoint is tried first, and the category-by-category pass
            // only runs if that returned nothing.
            collect(null)
            if (merged.isEmpty()) {
                for (category in cats) {
                    val categoryId = category.categoryId.trim()
                    if (categoryId.isEmpty()) continue
                    collect(categoryId)
                    // 100 ms between categories, so 80 categories take at least 8 s of pauses.
                    delay(100L)
                }
            }

            // Assigned even when empty, which clears any earlier movie list. The snapshot is only
            // saved when something was found.
            DataHolder.allMovies = merged
            if (merged.isNotEmpty()) {
                val applicationContext = LpVisionApp.getInstance().applicationContext
                saveToCache(applicationContext, dns, user, pass)
                Log.i(TAG, "Filmes (agregados por categoria) salvos no cache: ${merged.size}")
            }
            withContext(Dispatchers.Main) { callback(merged) }
        }
    }

    /**
     * "0" returns the whole in-memory list. Otherwise series are matched by category id first and,
     * failing that, by the normalised name of the category with that id. This catches series
     * tagged with another id under the same category name. Network results are passed back without
     * being stored in DataHolder.
     */
    fun loadSeries(dns: String, user: String, pass: String, categoryId: String, callback: (List<SeriesStream>) -> Unit) {
        val want = categoryId.trim()
        if (DataHolder.allSeries.isNotEmpty()) {
            if (want == "0") {
                callback(DataHolder.allSeries)
                return
            }
            var filtered = DataHolder.allSeries.filter {
                (it.categoryId?.trim() ?: "") == want
            }
            if (filtered.isEmpty()) {
                val cat = DataHolder.seriesCategories.firstOrNull { it.categoryId.trim() == want }
                if (cat != null) {
                    val nameKey = CategoryNameUtils.normalizeForMatch(cat.categoryName)
                    if (nameKey.isNotEmpty()) {
                        filtered = DataHolder.allSeries.filter {
                            val catName = it.categoryName
                            !catName.isNullOrBlank() &&
                                CategoryNameUtils.normalizeForMatch(catName) == nameKey
                        }
                    }
                }
            }
            if (filtered.isNotEmpty()) {
                callback(filtered)
                return
            }
        }
        networkManager.getXtreamApi(dns).getSeries(user, pass, "get_series", if (want == "0") null else want).enqueue(
            object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    callback(if (response.isSuccessful) response.body() ?: emptyList() else emptyList())
                }
                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) { callback(emptyList()) }
            }
        )
    }

    /**
     * Same cache-first pattern as loadLiveCategories, for series categories.
     */
    fun loadSeriesCategories(dns: String, user: String, pass: String, callback: (List<Category>) -> Unit) {
        if (DataHolder.seriesCategories.isNotEmpty()) { callback(DataHolder.seriesCategories); return }
        networkManager.getXtreamApi(dns).getSeriesCategories(user, pass).enqueue(
            object : Callback<List<Category>> {
                override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                    DataHolder.seriesCategories = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
                    callback(DataHolder.seriesCategories)
                }
                override fun onFailure(call: Call<List<Category>>, t: Throwable) { callback(emptyList()) }
            }
        )
    }

    /** Garante as séries no DataHolder (get_series global ou agregadas por categoria) e grava no cache. */
    fun ensureSeriesShowcaseLoaded(dns: String, user: String, pass: String, onDone: () -> Unit) {
        // onDone is always posted to the main looper, even on the early returns, so callers always
        // receive it asynchronously on the main thread.
        val mainH = Handler(Looper.getMainLooper())
        // Without a DNS or user, nothing is fetched.
        if (dns.isBlank() || user.isBlank()) {
            mainH.post { onDone() }
            return
        }
        if (DataHolder.allSeries.isNotEmpty()) {
            mainH.post { onDone() }
            return
        }
        val api = networkManager.getXtreamApi(dns)
        // Categories are fetched first so the fallback has a list to walk. On failure, it carries
        // on with whatever categories are already in memory.
        api.getSeriesCategories(user, pass).enqueue(object : Callback<List<Category>> {
            override fun onResponse(call: Call<List<Category>>, response: Response<List<Category>>) {
                if (response.isSuccessful) DataHolder.seriesCategories = response.body() ?: emptyList()
                fetchAllSeriesForShowcase(api, dns, user, pass, mainH, onDone)
            }

            override fun onFailure(call: Call<List<Category>>, t: Throwable) {
                fetchAllSeriesForShowcase(api, dns, user, pass, mainH, onDone)
            }
        })
    }

    private fun fetchAllSeriesForShowcase(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        mainH: Handler,
        onDone: () -> Unit
    ) {
        api.getSeries(user, pass, "get_series", null).enqueue(object : Callback<List<SeriesStream>> {
            override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                // Three outcomes: a non-empty global list is stored and saved; an empty one with
                // known categories goes to aggregation; an empty one without categories finishes
                // with no write.
                val body = if (!response.isSuccessful) emptyList() else response.body() ?: emptyList()
                if (body.isNotEmpty()) DataHolder.allSeries = body
                if (body.isEmpty() && DataHolder.seriesCategories.isNotEmpty()) {
                    aggregateSeriesPerCategory(api, dns, user, pass, mainH, onDone)
                } else {
                    if (body.isNotEmpty()) {
                        val appCtx = LpVisionApp.getInstance().applicationContext
                        saveToCache(appCtx, dns, user, pass)
                        Log.i(TAG, "Séries (get_series global) gravadas no cache local.")
                    }
                    mainH.post { onDone() }
                }
            }

            override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) {
                // On network failure, only aggregation can still produce series, and only when
                // categories are known.
                if (DataHolder.seriesCategories.isNotEmpty()) aggregateSeriesPerCategory(api, dns, user, pass, mainH, onDone)
                else mainH.post { onDone() }
            }
        })
    }

    /** Une os resultados de get_series por categoria, uma categoria por vez. */
    private fun aggregateSeriesPerCategory(
        api: XtreamApiService,
        dns: String,
        user: String,
        pass: String,
        mainH: Handler,
        onDone: () -> Unit
    ) {
        // Uses the same adult-name filter and 80-category limit as aggregateSeriesSuspend.
        val cats = DataHolder.seriesCategories
            .filter { !CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .take(MAX_CATEGORIES_TO_AGGREGATE)
        // With no eligible category, the current state is saved as it is and the flow finishes.
        if (cats.isEmpty()) {
            val appCtx = LpVisionApp.getInstance().applicationContext
            saveToCache(appCtx, dns, user, pass)
            mainH.post { onDone() }
            return
        }
        // Seeds the merge with series already in memory that have a positive id, one per seriesId,
        // and seen starts with those ids.
        val merged = DataHolder.allSeries.filter { it.seriesId > 0 }.distinctBy { it.seriesId }.toMutableList()
        val seen = merged.map { it.seriesId }.toMutableSet()

        // The steps are chained through the callbacks, so only one request is in flight at a time.
        // Each category is requested after the previous one answered or failed, and every outcome
        // advances the index until the end.
        fun step(index: Int) {
            if (index >= cats.size) {
                // Replaces allSeries with the merged list even if no category added anything.
                DataHolder.allSeries = merged
                val appCtx = LpVisionApp.getInstance().applicationContext
                saveToCache(appCtx, dns, user, pass)
                Log.i(TAG, "Séries (agregadas por categoria) gravadas no cache local: ${merged.size} itens.")
                mainH.post { onDone() }
                return
            }
            val cid = cats[index].categoryId.trim()
            if (cid.isEmpty()) {
                step(index + 1)
                return
            }
            api.getSeries(user, pass, "get_series", cid).enqueue(object : Callback<List<SeriesStream>> {
                override fun onResponse(call: Call<List<SeriesStream>>, response: Response<List<SeriesStream>>) {
                    // A non-success response has a null body, so it adds nothing but still moves
                    // on to the next category.
                    for (s in response.body().orEmpty()) {
                        if (seen.add(s.seriesId)) merged.add(s)
                    }
                    step(index + 1)
                }

                override fun onFailure(call: Call<List<SeriesStream>>, t: Throwable) { step(index + 1) }
            })
        }
        step(0)
    }

    /**
     * On success, the config is copied into DataHolder and DnsManager. The DNS list and names are
     * replaced only when present in the response. A null config changes nothing but is still
     * passed to the callback.
     */
    fun getPanelConfig(callback: (ConfigResponse?) -> Unit) {
        requestPanelConfig { config ->
            if (config != null) {
                // Compared with == true so a missing flag counts as false.
                DataHolder.allowSelfRegistration = config.allow_self_registration == true
                DataHolder.appLogoUrl = config.app_logo?.takeIf { it.isNotBlank() }
                setHomeWallpaper(config)
                config.dns?.let { dnsManager.setDnsList(it) }
                config.dns_names?.let { dnsManager.setDnsNames(it) }
                DataHolder.globalMessage = config.messageGlobal?.trim()?.takeIf { it.isNotEmpty() }
                DataHolder.supportWhatsapp = config.support_whatsapp
                DataHolder.eventsUrl = config.events_url
                DataHolder.newsBannerUrl = config.news_banner_url
            }
            callback(config)
        }
    }

    /** Atualiza fundo da Home sem apagar DNS/DataHolder. */
    fun refreshHomeWallpaper(callback: (Boolean) -> Unit) {
        requestPanelConfig { config ->
            if (config != null) setHomeWallpaper(config)
            callback(config != null)
        }
    }

    private fun setHomeWallpaper(config: ConfigResponse) {
        // A blank value clears the background. A relative path such as img/bg.jpg resolves under
        // the panel directory, one starting with / resolves from the host root, and a full URL is
        // kept; an unresolvable value gives null.
        val raw = config.app_background?.trim()?.takeIf { it.isNotEmpty() }
        DataHolder.appBackgroundUrl = raw?.let { PANEL_URL.toHttpUrl().resolve(it)?.toString() }
    }

    /**
     * Shared by getPanelConfig and refreshHomeWallpaper. An HTTP error or a network failure both
     * yield null.
     */
    private fun requestPanelConfig(callback: (ConfigResponse?) -> Unit) {
        networkManager.getPanelApi(PANEL_URL).getConfig().enqueue(
            object : Callback<ConfigResponse> {
                override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                    callback(if (response.isSuccessful) response.body() else null)
                }
                override fun onFailure(call: Call<ConfigResponse>, t: Throwable) { callback(null) }
            }
        )
    }

    /**
     * Both failure paths return a denied response with a user-facing message and registered null.
     * The callback gets null only when a successful response has no body.
     */
    fun checkMac(mac: String, callback: (MacResponse?) -> Unit) {
        networkManager.getPanelApi(PANEL_URL).checkMac(mac = mac).enqueue(
            object : Callback<MacResponse> {
                override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
                    callback(if (response.isSuccessful) response.body() else MacResponse
                        .denied("Sem conexão com o servidor. Tente novamente.", registered = null, blocked = false))
                }

                override fun onFailure(call: Call<MacResponse>, t: Throwable) {
                    Log.e(TAG, "checkMac: ${t.message}", t)
                    callback(
                        MacResponse.denied(
                            "Não foi possível conectar ao servidor. Verifique sua conexão com a internet.",
                            registered = null,
                            blocked = false,
                        ),
                    )
                }
            }
        )
    }

    /**
     * null covers both an HTTP error and a network failure, so callers cannot tell them apart.
     */
    fun login(dns: String, user: String, pass: String, callback: (LoginResponse?) -> Unit) {
        networkManager.getXtreamApi(dns).login(user, pass).enqueue(
            object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    callback(if (response.isSuccessful) response.body() else null)
                }
                override fun onFailure(call: Call<LoginResponse>, t: Throwable) { callback(null) }
            }
        )
    }

    /**
     * Same null-on-error contract as login, for the short EPG of one stream.
     */
    fun getShortEpg(dns: String, user: String, pass: String, streamId: Int, callback: (ShortEpgResponse?) -> Unit) {
        networkManager.getXtreamApi(dns).getShortEpg(user, pass, streamId).enqueue(
            object : Callback<ShortEpgResponse> {
                override fun onResponse(call: Call<ShortEpgResponse>, response: Response<ShortEpgResponse>) {
                    callback(if (response.isSuccessful) response.body() else null)
                }
                override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) { callback(null) }
            }
        )
    }
    /**
     * Field names become the JSON keys. Renaming one leaves it null when an existing file is read:
     * a renamed account or liveStreams makes loadDiskCatalog return false and forces a full
     * download, and any other list just loads as empty.
     */
    private data class CatalogSnapshot(
        val account: String,
        val liveCategories: List<Category>,
        val vodCategories: List<Category>,
        val seriesCategories: List<Category>,
        val liveStreams: List<LiveStream>,
        val movies: List<VodStream>,
        val series: List<SeriesStream>,
    )
    companion object {
        /**
         * Pause after each per-category series request in aggregateSeriesSuspend.
         */
        private const val SERIES_AGGREGATE_DELAY_MS = 200L
        /**
         * Upper bound on categories queried by each aggregation path, applied after the adult
         * filter.
         */
        private const val MAX_CATEGORIES_TO_AGGREGATE = 80
    }

}
