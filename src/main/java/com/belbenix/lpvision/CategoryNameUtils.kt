/*
 * Cleans IPTV category names and matches them against keyword lists. Cleaning removes invisible
 * characters and leading arrow or separator glyphs, then keeps the span from the first letter or
 * digit to the last. normalizeForMatch also lowercases the text and collapses symbols to single
 * spaces. categoryContainsKeyword normalizes both sides and checks for a substring, and every
 * classifier (adult, kids VOD, anime, broad topics, novela) is built on it. The only shared state
 * is immutable regexes and keyword lists, so calls can come in any order.
 */
package com.belbenix.lpvision

import java.util.Locale

object CategoryNameUtils {

    /**
     * Used only by normalizeForMatch, where each run of non-letter, non-digit characters becomes
     * one space.
     */
    private val nonLetterDigit = Regex("[^\\p{L}\\p{N}]+")

    /** Caracteres invisíveis (BOM, zero-width) que atrapalham comparações. */
    private val stripInvisible = Regex("[\\uFEFF\\u200B-\\u200D\\u2060]+")

    /**
     * Prefixos comuns em listas IPTV (setas, separadores).
     */
    private val leadingCategoryDecor = Regex("^([\\s>›▶➤\\uFF1E\\u25B6\\u25BA]|\\u00BB)+")

    /** Rótulos em inglês para nomes de categoria conhecidos. */
    private val englishLabels = mapOf(
        "filmes" to "Movies",
        "séries" to "Series",
        "canais" to "Channels",
        "novelas" to "Soap Operas",
        "doramas" to "K-Dramas",
        "lançamentos" to "New Releases",
        "infantil" to "Kids",
        "infantis" to "Kids",
        "todos" to "All",
        "tudo" to "All",
        "categorias" to "Categories",
        "adultos" to "Adults",
        "nacional" to "National",
        "documentários" to "Documentaries",
        "ação" to "Action",
        "aventura" to "Adventure",
        "comédia" to "Comedy",
        "terror" to "Horror",
        "ficção científica" to "Science Fiction",
    )

    /**
     * Strips leading whitespace and decoration glyphs, for example "» ▶ Filmes" becomes "Filmes".
     * It makes at most 12 passes and returns early when a pass changes nothing or the text is
     * empty.
     */
    private fun stripLeadingCategoryDecorations(s: String): String {
        var t = s.trimStart()
        repeat(12) {
            if (t.isEmpty()) return t
            // The regex is anchored with ^, so only leading decoration is removed; arrows inside
            // the name stay.
            val next = leadingCategoryDecor.replaceFirst(t, "").trimStart()
            if (next == t) return t
            t = next
        }
        return t
    }

    /**
     * Rótulo de categoria para exibição.
     */
    fun displayCategoryLabel(raw: String): String =
        cleanCategoryLabel(raw)

    /**
     * Retira BOM, invisíveis e decorações iniciais; devolve o núcleo entre a primeira e a última letra/dígito.
     */
    fun cleanCategoryLabel(raw: String): String {
        // Blank input is returned as it is, untrimmed, whereas normalizeForMatch returns "" for
        // blank input.
        if (raw.isBlank()) return raw
        val withoutBom = raw.trim().removePrefix("\uFEFF")
        val inv = stripInvisible.replace(withoutBom, "")
        val withoutDeco = stripLeadingCategoryDecorations(inv)
        // If decoration stripping emptied the text, the span is searched in the
        // undecorated-but-unstripped text instead. Example: "»»" gives an empty span, so the
        // result is the empty stripped text "".
        val span = extractLetterDigitSpan(withoutDeco.ifEmpty { inv })
        val result = if (span.isEmpty()) {
            withoutDeco.trim()
        } else {
            span
        }
        return result
    }

    /**
     * Devolve o trecho entre a primeira e a última letra/dígito; vazio se não houver nenhum.
     */
    private fun extractLetterDigitSpan(s: String): String {
        if (s.isEmpty()) return ""
        var start = -1
        var i = 0
        while (i < s.length) {
            // Stepping by whole code points keeps surrogate-pair letters from being split or
            // skipped.
            val cp = s.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) {
                start = i
                break
            }
            i += Character.charCount(cp)
        }
        if (start < 0) return ""
        // end is an exclusive index just past the last letter or digit. Example: in "-- Ação
        // 4K!!", start is 3 and the span is "Ação 4K".
        var end = s.length
        var j = s.length
        while (j > 0) {
            val cp = s.codePointBefore(j)
            val step = Character.charCount(cp)
            j -= step
            if (Character.isLetterOrDigit(cp)) {
                end = j + step
                break
            }
        }
        return if (end > start) {
            s.substring(start, end)
        } else {
            ""
        }
    }

    /** Palavras-chave que classificam categorias de conteúdo adulto. */
    private val ADULT_CATEGORY_KEYWORDS = listOf(
        "Adulto",
        "Adultos",
        "Adult",
        "Adults",
        "XXX",
        "Onlyfans",
        "Erotico",
    )

    /**
     * Matching is by substring on normalized text, so "» ADULTOS +18" becomes "adultos 18", which
     * contains "adulto".
     */
    fun isAdultCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, ADULT_CATEGORY_KEYWORDS)

    /** Palavras-chave de categorias VOD infantis (não incluem teen/adolescente). */
    val KIDS_VOD_CATEGORY_KEYWORDS = listOf(
        "INFANTIL",
        "INFANTIS",
        "KIDS",
        "KIDZ",
        "CHILDREN",
        "CHILD",
        "ANIMAÇÃO",
        "ANIMACAO",
        "ANIMATION",
        "DESENHO",
        "CARTOON",
        "CRIANÇA",
        "CRIANCA",
        "FAMILIA",
        "FAMÍLIA",
        "FAMILY",
        "PEQUENOS",
        "BABY",
        "BEBÊ",
        "BEBE",
    )

    /**
     * These hints are checked against the raw movie title with case-insensitive contains, not
     * against normalized text.
     */
    private val KIDS_TITLE_HINTS = listOf(
        "desenho",
        "animacao",
        "animação",
        "infantil",
        "kids",
        "criança",
        "crianca",
        "cartoon",
        "pixar",
        "snoopy",
        "patrulha",
        "turma",
        "bob esponja",
        "disney",
    )

    /** Palavras-chave de categorias de séries de anime. */
    val ANIME_SERIES_CATEGORY_KEYWORDS = listOf(
        "> ANIMES",
        "> ANIMES,",
        "> ANIME",
        "> Animes",
        "> Anime",
        "ANIMES",
        "ANIME",
        "Animes",
        "Anime",
        "Crunchyroll",
    )

    /** Temas amplos para vitrines de séries. */
    val BROAD_SERIES_SHOWCASE_KEYWORDS = listOf(
        "drama",
        "suspense",
        "ação",
        "acao",
        "action",
        "aventura",
        "adventure",
        "ficção",
        "ficcao",
        "novela",
        "serie",
        "series",
        "série",
        "temporada",
    )

    fun isKidsVodCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, KIDS_VOD_CATEGORY_KEYWORDS)

    /**
     * Uses three tiers in order: movies in kids categories, then movies whose titles contain kids
     * hints, then any movie with a non-adult category. Each tier returns as soon as it finds
     * anything.
     */
    fun selectKidsVodMovies(
        allMovies: List<VodStream>,
        vodCategories: List<Category>,
        adultPredicate: (String) -> Boolean = { isAdultCategoryName(it) },
    ): List<VodStream> {
        // Category ids are excluded if adultPredicate flags the category name, even when the name
        // also contains a kids keyword.
        val kidsIds = vodCategories
            .filter { !adultPredicate(it.categoryName) && isKidsVodCategoryName(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // Movie category ids are compared exactly, without trimming.
        val fromCategories = allMovies.filter { it.categoryId in kidsIds }
        // distinctBy keeps the first movie for each streamId.
        if (fromCategories.isNotEmpty()) return fromCategories.distinctBy { it.streamId }

        // With the default predicate, a movie with no matching category gets name "", which is
        // never treated as adult because an empty haystack contains no keyword.
        val fromTitle = allMovies.filter { vod ->
            !adultPredicate(categoryNameFor(vodCategories, vod)) &&
                KIDS_TITLE_HINTS.any { hint ->
                    vod.name?.contains(hint, ignoreCase = true) == true
                }
        }
        if (fromTitle.isNotEmpty()) return fromTitle.distinctBy { it.streamId }

        // Qualquer VOD com categoria fora das categorias adultas, embaralhado.
        val restrictedIds = vodCategories
            .filter { adultPredicate(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // Movies without a categoryId are dropped. The result is shuffled, so its order changes
        // between calls, and it may be empty.
        return allMovies
            .filter { it.categoryId != null && it.categoryId !in restrictedIds }
            .distinctBy { it.streamId }
            .shuffled()
    }

    /**
     * Returns the name of the first category with an equal id, or "" when none matches.
     */
    private fun categoryNameFor(vodCategories: List<Category>, movie: VodStream): String =
        vodCategories.find { it.categoryId == movie.categoryId }?.categoryName.orEmpty()

    /** Normaliza para comparação de categorias (símbolos, espaços e caixa). */
    fun normalizeForMatch(name: String): String {
        // Blank input gives "", so categoryContainsKeyword returns false for a blank keyword.
        if (name.isBlank()) return ""
        val withoutBom = name.trim().removePrefix("\uFEFF")
        val inv = stripInvisible.replace(withoutBom, "")
        val withoutDeco = stripLeadingCategoryDecorations(inv)
        // Falls back to the decoration-stripped text, or to the original text, when there are no
        // letters or digits.
        val core = extractLetterDigitSpan(withoutDeco.ifEmpty { inv }).ifEmpty {
            if (withoutDeco.isEmpty()) inv else withoutDeco
        }
        // Example: "» Ficção-Científica!!" becomes "ficção científica". Accents are kept, which is
        // why the lists hold both "ação" and "acao".
        return core
            .lowercase(Locale.ROOT)
            .replace(nonLetterDigit, " ")
            .trim()
            .replace("\\s+".toRegex(), " ")
    }

    /**
     * Because this is a substring test, "serie" also matches "series" and "Anime" matches
     * "Animes".
     */
    fun categoryContainsKeyword(categoryName: String, keyword: String): Boolean {
        val hay = normalizeForMatch(categoryName)
        val needle = normalizeForMatch(keyword)
        if (needle.isEmpty()) return false
        return hay.contains(needle)
    }

    /**
     * Since leading decorations are stripped, "> ANIMES" and "ANIMES" in the keyword list
     * normalize to the same needle.
     */
    fun categoryContainsAnyKeyword(categoryName: String, keywords: Iterable<String>): Boolean =
        keywords.any { categoryContainsKeyword(categoryName, it) }

    /** IDs das categorias cujo nome parece de animes. */
    fun animeSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { categoryContainsAnyKeyword(it.categoryName, ANIME_SERIES_CATEGORY_KEYWORDS) }
            .map { it.categoryId.trim() }
            .toSet()

    /**
     * Série de anime pelo id ou nome da categoria, ou pelo título.
     */
    fun isAnimeSeriesStream(s: SeriesStream, animeCategoryIds: Set<String>): Boolean {
        // A blank id counts as absent. Ids are trimmed here and in animeSeriesCategoryIds, so
        // padding does not block a match.
        val cid = s.categoryId?.trim()?.takeIf { it.isNotEmpty() }
        // The check goes in order: id first, then category name, then title. The title uses the
        // same anime keywords.
        if (cid != null && cid in animeCategoryIds) return true
        val cname = s.categoryName
        if (!cname.isNullOrBlank() && categoryContainsAnyKeyword(cname, ANIME_SERIES_CATEGORY_KEYWORDS)) {
            return true
        }
        val title = s.name
        if (!title.isNullOrBlank() && categoryContainsAnyKeyword(title, ANIME_SERIES_CATEGORY_KEYWORDS)) {
            return true
        }
        return false
    }

    /**
     * Null or blank text is never a match.
     */
    fun matchesBroadShowcaseTopic(text: String?): Boolean =
        !text.isNullOrBlank() && categoryContainsAnyKeyword(text, BROAD_SERIES_SHOWCASE_KEYWORDS)

    /** Categoria de séries cujo nome contém ao menos uma palavra-chave (ordem da lista importa). */
    fun findSeriesCategoryByKeywords(categories: List<Category>, keywords: Iterable<String>): Category? {
        // Keyword order takes priority over category order. Example: keywords ["novela", "drama"]
        // with categories [Drama, Novelas] return Novelas.
        for (k in keywords) {
            categories.find { categoryContainsKeyword(it.categoryName, k) }?.let { return it }
        }
        return null
    }

    /**
     * Nome de categoria que contém “novela” após normalização.
     */
    fun categoryNameLooksLikeNovela(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val h = normalizeForMatch(name)
        // Substring test, so "Novelas Turcas" matches.
        return "novela" in h
    }

    /**
     * Empty ids are dropped here, unlike in animeSeriesCategoryIds, which can include "".
     */
    fun novelaSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { categoryNameLooksLikeNovela(it.categoryName) }
            .map { it.categoryId.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
}
