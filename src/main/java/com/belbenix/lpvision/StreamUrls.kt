/*
 * Joins a base URL and the type, user, password and "id.extension" into one stream URL using
 * OkHttp's HttpUrl.
 */
package com.belbenix.lpvision

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object StreamUrls {
    fun build(
        base: String,
        type: String,
        user: String,
        password: String,
        id: String,
        extension: String,
    ): String {
        // A blank, malformed or non-http(s) base yields an empty string, which
        // StreamPlayback.start rejects.
        val root =
            "${base.trim().trimEnd('/')}/".toHttpUrlOrNull()
                ?: return ""
        // The extension is trimmed and its leading dots removed. It is kept only if alphanumeric;
        // otherwise "7" becomes "7.".
        val ext =
            extension
                .trim()
                .trimStart('.')
                .takeIf(Regex("[A-Za-z0-9]+")::matches)
                .orEmpty()
        return root
            .newBuilder()
            .addPathSegment(type)
            .addPathSegment(user)
            .addPathSegment(password)
            .addPathSegment("$id.$ext")
            .build()
            .toString()
    }
}
