/*
 * Delivers a panel reply to the caller on the main thread as a PanelAccess. Network failures,
 * non-2xx replies and any exception from PanelAccess.read all yield a default PanelAccess()
 * instead.
 */
package com.belbenix.lpvision

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class RequestCallback(
        private val callback: (PanelAccess) -> Unit
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            PanelAccounts.handler.post { callback(PanelAccess()) }
        }
        override fun onResponse(call: Call, response: Response) {
            val access = response.use {
                try {
                    if (!it.isSuccessful) PanelAccess() else PanelAccess.read(it.body)
                } catch (e: Exception) {
                    PanelAccess()
                }
            }
            PanelAccounts.handler.post { callback(access) }
        }
    }
