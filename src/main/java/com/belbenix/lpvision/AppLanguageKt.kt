@file:JvmName("AppLanguageKt")

package com.belbenix.lpvision

/**
 * Shortcuts for callers without a Context, resolved through the language override.
 */
fun tr(id: Int, vararg args: Any): String = AppLanguage.text(id, *args)

fun trQuantity(id: Int, count: Int): String = AppLanguage.quantity(id, count)
