/*
 * Turns a response body into a list of linked accounts, returning null on any failure instead of
 * throwing.
 */
package com.belbenix.lpvision

import com.google.gson.Gson
import okhttp3.ResponseBody

data class LinkedAccounts(val accounts: List<LinkedAccount> = emptyList()) {
    companion object {
        // Bodies over 128 KiB, lists over 100 entries or any invalid entry are rejected.
        fun read(body: ResponseBody?) = try {
            if (body != null && body.contentLength() <= 131072L) {
                // Asking for one byte past the limit makes a body of unknown length (contentLength
                // -1 passes the check above) show up as too large in the buffer size.
                val source = body.source().apply { request(131073L) }
                // The whole list is dropped if any entry fails validation. For duplicate ids the
                // first entry is kept.
                if (source.buffer.size <= 131072L) Gson().fromJson(source.readUtf8(), LinkedAccounts::class.java)?.accounts?.takeIf { it.size <= 100 && it.all { account -> account.valid() } }?.distinctBy { account -> account.id } else null
            } else null
        } catch (_: Exception) {
            null
        }
    }
}
