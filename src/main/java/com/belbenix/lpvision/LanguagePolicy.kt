package com.belbenix.lpvision

import java.util.Locale

/**
 * The languages the app ships, as BCP 47 tags; English is the fallback.
 */
object LanguagePolicy {
    private const val DEFAULT = "en"
    val supported: List<String> = listOf(DEFAULT, "pt-BR")

    // Tags are matched by language alone, so a system set to pt-PT still gets pt-BR.
    private fun language(tag: String) = Locale.forLanguageTag(tag).language

    /** A supported override wins; an empty or unknown one falls through to the system list. */
    fun resolve(override: String?, systemTags: List<String>): String =
        override?.takeIf { it in supported }
            ?: systemTags.firstNotNullOfOrNull { tag -> supported.firstOrNull { language(it) == language(tag) } }
            ?: DEFAULT

    /**
     * Letters and digits fill six rows of the six-column TV key grid; Portuguese adds two rows of
     * its accented letters.
     */
    fun keyboardCharacters(tag: String): String =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + if (language(tag) == "pt") "ÁÀÂÃÇÉÊÍÓÔÕÚ" else ""
}
