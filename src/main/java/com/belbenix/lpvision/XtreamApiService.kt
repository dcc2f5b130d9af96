/*
 * Retrofit description of the player_api.php endpoint, created per server by
 * NetworkManager.getXtreamApi. Every request sends the username and password as query parameters
 * and picks its data through the action parameter. Action defaults name the usual value, so
 * callers normally pass only the credentials. The Call forms are run by callers with enqueue or
 * execute, and their callbacks arrive on the main thread through NetworkManager's executor. The
 * suspend forms return Response, so a coroutine checks the status and body itself.
 */
package com.belbenix.lpvision

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface XtreamApiService {
    /**
     * Every call shares player_api.php; without an action the provider answers with the account.
     */
    @GET("player_api.php")
    fun login(
        @Query("username") username: String,
        @Query("password") password: String
    ): Call<LoginResponse>

    /**
     * Gson maps the JSON array into a list of Category.
     */
    @GET("player_api.php")
    fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): Call<List<Category>>

    @GET("player_api.php")
    fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): Call<List<Category>>

    /**
     * No category filter here, so the whole live list comes back in one reply.
     */
    @GET("player_api.php")
    fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams"
    ): Call<List<LiveStream>>

    // A null category id drops the query, which lists every category.
    @GET("player_api.php")
    fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_streams",
        @Query("category_id") categoryId: String? = null
    ): Call<List<VodStream>>

    /**
     * As with VOD, a null category id lists every series.
     */
    @GET("player_api.php")
    fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") categoryId: String? = null
    ): Call<List<SeriesStream>>

    /**
     * action has no default, so every caller must supply it along with the series id.
     */
    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    /**
     * stream_id comes before the defaulted action, so a positional call with user, password and id
     * keeps get_short_epg.
     */
    @GET("player_api.php")
    fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("action") action: String = "get_short_epg"
    ): Call<ShortEpgResponse>

    // Suspend forms for the catalogue download, which runs in coroutines.
    @GET("player_api.php")
    suspend fun getLiveCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): Response<List<Category>>

    /**
     * VOD categories exist only in suspend form.
     */
    @GET("player_api.php")
    suspend fun getVodCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getSeriesCategoriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): Response<List<Category>>

    /**
     * For an HTTP error status, Response.isSuccessful is false and the body is null instead of an
     * exception. Network failures still throw from the suspend call.
     */
    @GET("player_api.php")
    suspend fun getLiveStreamsSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams"
    ): Response<List<LiveStream>>

    @GET("player_api.php")
    suspend fun getVodStreamsSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_streams",
        @Query("category_id") categoryId: String? = null
    ): Response<List<VodStream>>

    @GET("player_api.php")
    suspend fun getSeriesSuspend(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") categoryId: String? = null
    ): Response<List<SeriesStream>>

    /**
     * vodId follows the defaulted action, so callers pass it by name to keep get_vod_info.
     */
    @GET("player_api.php")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_info",
        @Query("vod_id") vodId: Int
    ): Response<VodInfoResponse>
}
