/*
 * Holds one saved content entry; timestamp defaults to creation time in milliseconds.
 */
package com.belbenix.lpvision

data class HistoryItem(
    val id: Int,
    val name: String,
    val icon: String?,
    val type: ContentType,
    val timestamp: Long = System.currentTimeMillis(),
    val container: String? = null,
    val categoryId: String? = null
)
