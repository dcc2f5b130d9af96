/*
 * Keeps a list of server addresses, the selected one (saved in SharedPreferences) and optional
 * display names stored as one JSON object. The selection is read from storage at construction, but
 * the list starts empty. Until setDnsList runs, selectServer always fails, fallback does nothing
 * and displayName can only return the generic label. setDnsList, selectServer and fallback each
 * move the selection and save it straight away.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class DnsManager(context: Context) {

    private val prefs = context.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)
    private var dnsList: List<String> = emptyList()

    /**
     * Restored from storage before any list is known, so it can name a server that a later
     * setDnsList drops.
     */
    var currentDns: String? = prefs.getString("CURRENT_DNS", null)
        private set

    fun setDnsList(list: List<String>) {
        // Entries are trimmed and blank ones removed; duplicates are kept.
        dnsList = list.map { it.trim() }.filter { it.isNotEmpty() }
        // The saved choice survives only if it is still listed; otherwise the first entry is
        // chosen (null for an empty list) and saved.
        if (currentDns == null || !dnsList.contains(currentDns)) {
            currentDns = dnsList.firstOrNull()
            saveCurrentDns()
        }
    }

    val dnsCount: Int
        get() = dnsList.size

    fun availableServers(): List<String> = dnsList.toList()

    fun selectServer(dns: String): Boolean {
        if (!dnsList.contains(dns)) return false
        currentDns = dns
        saveCurrentDns()
        return true
    }

    fun setDnsNames(names: Map<String, String?>) {
        // Entries with an empty key or an empty name are skipped; names are capped at 80 chars
        val clean = buildMap<String, String> {
            for ((key, value) in names) {
                // Keys are normalized the same way displayName normalizes its argument, so "host/"
                // and "host" match.
                val cleanKey = key.trim().trimEnd('/')
                val cleanValue = value?.trim()?.take(80)
                if (cleanKey.isNotEmpty() && !cleanValue.isNullOrEmpty()) {
                    put(cleanKey, cleanValue)
                }
            }
        }
        // Replaces the whole stored map rather than merging into it.
        prefs.edit().putString("DNS_NAMES", JSONObject(clean).toString()).apply()
    }

    fun displayName(dns: String): String {
        val normalized = dns.trim().trimEnd('/')
        val mapped = try {
            JSONObject(prefs.getString("DNS_NAMES", "{}") ?: "{}").optString(normalized)
        } catch (_: JSONException) {
            ""
        }.trim()
        // A name that looks like an address (contains "://") or has line breaks is ignored, and
        // the numbered fallback is used.
        if (
            mapped.isNotBlank() &&
            !mapped.contains("://") &&
            !mapped.contains('\n') &&
            !mapped.contains('\r')
        ) {
            return mapped.take(80)
        }
        // For example, with list [a, b] and dns "b/", the index is 1 and the label is server
        // number 2.
        val index = dnsList.indexOfFirst { it.trim().trimEnd('/') == normalized }
        return if (index >= 0) {
            tr(R.string.l10n_server_number, index + 1)
        } else {
            tr(R.string.l10n_app_server)
        }
    }

    /**
     * Cycles to the next entry and wraps around: with 3 servers and index 2, the next index is 0.
     * If the current server is null or unlisted, indexOf gives -1, so the first entry is chosen.
     * Returns false with fewer than two servers.
     */
    fun fallback(): Boolean {
        if (dnsList.size <= 1) return false
        val currentIndex = dnsList.indexOf(currentDns)
        val nextIndex = (currentIndex + 1) % dnsList.size
        currentDns = dnsList[nextIndex]
        saveCurrentDns()
        Log.d("DnsManager", "Fallback to DNS: $currentDns")
        return true
    }

    private fun saveCurrentDns() {
        prefs.edit().putString("CURRENT_DNS", currentDns).apply()
    }

    /**
     * Forgets only the selection; the list and the stored names stay.
     */
    fun clear() {
        currentDns = null
        prefs.edit().remove("CURRENT_DNS").apply()
    }
}
