/*
 * Holds an episode's id together with its ext string, both non-null.
 */
package com.belbenix.lpvision

data class SeriesEpisodeRef(
    val id: String,
    val ext: String
)
