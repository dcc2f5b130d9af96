/*
 * Retrofit calls to the panel's api.php, chosen by the action query: checkMac sends a MAC address,
 * getConfig fetches configuration.
 */
package com.belbenix.lpvision

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PanelApiService {
    @GET("api.php")
    fun checkMac(
        @Query("action") action: String = "check_mac",
        @Query("mac") mac: String
    ): Call<MacResponse>

    @GET("api.php")
    fun getConfig(
        @Query("action") action: String = "get_config"
    ): Call<ConfigResponse>
}
