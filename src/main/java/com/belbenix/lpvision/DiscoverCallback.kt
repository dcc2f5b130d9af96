/*
 * Turns the linked-account lookup reply into a list for the caller on the main thread. Network
 * failures and non-2xx replies give null; otherwise LinkedAccounts.read decides the result.
 */
package com.belbenix.lpvision

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DiscoverCallback(
        private val callback: (List<LinkedAccount>?) -> Unit
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            PanelAccounts.handler.post { callback(null) }
        }
        override fun onResponse(call: Call, response: Response) {
            val accounts = response.use { if (it.isSuccessful) LinkedAccounts.read(it.body) else null }
            PanelAccounts.handler.post { callback(accounts) }
        }
    }
