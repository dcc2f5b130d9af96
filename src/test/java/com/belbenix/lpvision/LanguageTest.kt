package com.belbenix.lpvision

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8, job 2: the interface language. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun choosingALanguageRestartsTheScreensInIt() {
        val driver = settings()
        // Until a language is chosen the app follows the system's.
        assertEquals("System default", AppLanguage.label(driver.app))
        val before = driver.current
        driver.click("Language").pick("Português")
        driver.until { current is SettingsActivity && current !== before }
        assertTrue(driver.shows("Configurações") && driver.shows("Controle dos pais"))
        assertEquals("pt-BR", driver.app.getSharedPreferences("app_language", Context.MODE_PRIVATE).getString("override", null))
        assertEquals("Você já tem a versão mais recente.", tr(R.string.l10n_latest_version))

        // System default stores the empty tag, which resolves to the system's English again.
        driver.click("Idioma").pick("Padrão do sistema")
        driver.until { shows("Settings") }
        assertEquals("", driver.app.getSharedPreferences("app_language", Context.MODE_PRIVATE).getString("override", null))
        assertEquals("System default", AppLanguage.label(driver.app))
        assertEquals("You have the latest version.", tr(R.string.l10n_latest_version))
    }

    @Test
    fun resolutionPrefersASupportedOverrideThenTheSystemByLanguageThenEnglish() {
        assertEquals("pt-BR", LanguagePolicy.resolve("pt-BR", listOf("en-US")))
        assertEquals("pt-BR", LanguagePolicy.resolve("", listOf("de-DE", "pt-PT", "en-US")))
        assertEquals("en", LanguagePolicy.resolve("fr", listOf("en-GB", "pt-BR")))
        assertEquals("en", LanguagePolicy.resolve(null, listOf("de-DE", "ja-JP")))
        // Six keys a row: letters and digits, plus two rows of accented letters for Portuguese.
        assertEquals(36, LanguagePolicy.keyboardCharacters("en").length)
        assertEquals(48, LanguagePolicy.keyboardCharacters("pt-BR").length)
        assertTrue(LanguagePolicy.keyboardCharacters("pt-BR").contains("Ç"))
    }
}
