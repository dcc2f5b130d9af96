package com.belbenix.lpvision

/** Groups category names by the names themselves. */
private class CategoryGrouping(
    private val names: Iterable<String>,
) : Grouping<String, String> {
    /**
     * With keyOf returning the name itself, eachCount gives how often each name occurs.
     */
    override fun sourceIterator(): Iterator<String> =
        names.iterator()
    override fun keyOf(element: String): String = element
}
