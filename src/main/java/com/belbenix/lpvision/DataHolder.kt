package com.belbenix.lpvision

/**
 * In-memory catalogue of the signed-in account plus the panel's settings; DataRepository fills
 * it from the network or the disk cache.
 */
object DataHolder {
    var liveCategories: List<Category> = emptyList()
    var vodCategories: List<Category> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    var allMovies: List<VodStream> = emptyList()
    var allSeries: List<SeriesStream> = emptyList()

    @Volatile var dataLoaded = false
    fun isDataLoaded() = dataLoaded

    var allowSelfRegistration = false
    var appLogoUrl: String? = null
    var appBackgroundUrl: String? = null
    var globalMessage: String? = null
    var supportWhatsapp: String? = null
    var eventsUrl: String? = null
    var newsBannerUrl: String? = null

    /** Drops the account's catalogue; the panel's settings stay, as they are not per account. */
    fun clearStreamingData() {
        liveCategories = emptyList()
        vodCategories = emptyList()
        seriesCategories = emptyList()
        liveStreams = emptyList()
        allMovies = emptyList()
        allSeries = emptyList()
        dataLoaded = false
    }
}
