package com.belbenix.lpvision

object MovieCategories {
    const val ALL = "0"
    private val allLabels = setOf("all", "all movies", "all films", "all categories", "todos", "todas", "tudo", "todos os filmes", "todos filmes")

    private fun allLabel(name: String): Boolean = CategoryNameUtils.cleanCategoryLabel(name).lowercase() in allLabels

    fun all(category: Category): Boolean = category.categoryId.trim().lowercase() in setOf("", "0", "-1", "all") || allLabel(category.categoryName)

    fun id(raw: String, categories: List<Category>, name: String = ""): String {
        val id = raw.trim()
        return if (id.lowercase() in setOf("", "0", "-1", "all") || allLabel(name) || categories.any { it.categoryId.trim() == id && all(it) }) ALL else id
    }

    /**
     * Adds one synthetic All first, then trims ids and keeps only the first category for each id.
     */
    fun sidebar(categories: List<Category>): List<Category> =
        listOf(Category(ALL, "All")) + categories.filterNot(::all).map { it.copy(categoryId = it.categoryId.trim()) }.distinctBy { it.categoryId }
}
