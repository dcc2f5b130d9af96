package com.belbenix.lpvision

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Every call names its server, so dnsManager is not read here: choosing and falling back between
 * servers stays with DnsManager and the screens.
 */
@Suppress("UNUSED_PARAMETER")
class NetworkManager(private val context: Context, dnsManager: DnsManager) {
    // Catalogue replies can take a while to start on large providers.
    private val apiClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Shares the API client's connection pool; redirects to the provider's stream hosts are
     * followed, and StreamPlayback does its own retries and stall timeout.
     */
    val streamingOkHttpClient: OkHttpClient = apiClient.newBuilder()
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // One Retrofit per base URL, since every catalogue step asks again for the same server.
    private val retrofits = mutableMapOf<String, Retrofit>()

    @Synchronized
    private fun retrofit(baseUrl: String): Retrofit {
        // Retrofit needs the trailing slash, or the last path segment of the server is dropped.
        val base = baseUrl.trim().trimEnd('/') + "/"
        return retrofits.getOrPut(base) {
            Retrofit.Builder()
                .baseUrl(base)
                .client(apiClient)
                // Callbacks touch views, so they run on the main thread as on a device.
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    fun getXtreamApi(dns: String): XtreamApiService = retrofit(dns).create(XtreamApiService::class.java)

    fun getPanelApi(baseUrl: String): PanelApiService = retrofit(baseUrl).create(PanelApiService::class.java)
}
