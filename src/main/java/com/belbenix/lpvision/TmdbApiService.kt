/*
 * Retrofit definition of a paged TMDB now-playing request, defaulting to en-US and page 1; callers
 * must execute the Call.
 */
package com.belbenix.lpvision

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface TmdbApiService {
    @GET("movie/now_playing")
    fun getNowPlaying(
        @Query("api_key") apiKey: String,
        @Query("language") language: String = "en-US",
        @Query("page") page: Int = 1
    ): Call<TmdbResponse>
}
