/*
 * Stores the user's interface language choice in private shared preferences and turns it into a
 * Locale for the process default and for wrapped contexts. initialize seeds an empty override on
 * first use and sets the default Locale from LanguagePolicy.resolve, given the stored tag and the
 * device locale list; most entry points call it first. text and quantity format strings through a
 * wrapped app context, falling back to LpVisionApp when none is stored yet. choose shows a picker,
 * saves the pick synchronously and restarts the task so every screen is rebuilt in the new
 * language.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Owns the customer-facing language override.
 */
object AppLanguage {
    private const val PREFS = "app_language"
    private const val OVERRIDE = "override"

    /**
     * Volatile so a context stored by initialize on one thread is seen by text and quantity on
     * another without locking.
     */
    @Volatile private var application: Context? = null

    val supported: List<String> get() = LanguagePolicy.supported

    /**
     * Synchronized so concurrent first calls cannot seed the preference or set the default Locale
     * at the same time.
     */
    @Synchronized
    fun initialize(context: Context) {
        // Keeps the application context when there is one, so no Activity is held by this object.
        application = context.applicationContext ?: context
        val prefs = preference(context)
        // Only the first run writes a value: the empty tag, so the app follows the system language
        // until the user picks one. commit is synchronous, so the read below sees it.
        if (!prefs.contains(OVERRIDE)) {
            prefs.edit()
                .putString(OVERRIDE, "")
                .commit()
        }
        val selected = java.util.Locale.forLanguageTag(
            LanguagePolicy.resolve(prefs.getString(OVERRIDE, null), systemTags()),
        )
        // The default Locale is replaced only when the resolved one differs.
        if (java.util.Locale.getDefault() != selected) java.util.Locale.setDefault(selected)
    }

    private fun preference(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun current(context: Context): String {
        initialize(context)
        return LanguagePolicy.resolve(
            preference(context).getString(OVERRIDE, null),
            systemTags(),
        )
    }

    /**
     * Resources.getSystem reports the device locales, not the overridden configuration made by
     * wrap.
     */
    private fun systemTags(): List<String> =
        android.content.res.Resources.getSystem().configuration.locales
            .let { locales -> List(locales.size()) { index -> locales[index].toLanguageTag() } }

    fun locale(context: Context): java.util.Locale =
        java.util.Locale.forLanguageTag(current(context))

    fun wrap(context: Context): Context {
        initialize(context)
        // The configuration is copied so the caller's context is left unchanged.
        val configuration = android.content.res.Configuration(context.resources.configuration)
        val locale = locale(context)
        configuration.setLocales(android.os.LocaleList(locale))
        // Layout direction follows the locale, so right-to-left languages mirror their layouts.
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    fun text(id: Int, vararg args: Any): String {
        // Before any initialize call, application is null, so the app instance is used and
        // initialized here.
        val context = application ?: LpVisionApp.getInstance().also(::initialize)
        return wrap(context).getString(id, *args)
    }

    fun quantity(id: Int, count: Int): String {
        val context = application ?: LpVisionApp.getInstance().also(::initialize)
        // count is passed twice: once to pick the plural form and once as the format argument.
        return wrap(context).resources.getQuantityString(id, count, count)
    }

    fun label(context: Context): String {
        val selected = preference(context).getString(OVERRIDE, null)
        // An empty tag or one no longer supported shows the system-default label.
        return if (selected == null || selected !in supported) {
            wrap(context).getString(R.string.l10n_system_default)
        } else nativeName(selected)
    }

    private fun nativeName(tag: String): String {
        val locale = java.util.Locale.forLanguageTag(tag)
        return locale.getDisplayLanguage(locale)
            .replaceFirstChar { character -> character.titlecase(locale) }
    }

    fun choose(activity: Activity) {
        initialize(activity)
        // Index 0 holds the empty system-default tag, matching the first label, so values and
        // labels share indices.
        val values = listOf("") + supported
        val current = preference(activity).getString(OVERRIDE, "").orEmpty()
        val labels = arrayOf<CharSequence>(
            wrap(activity).getString(R.string.l10n_system_default),
        ) + supported.map { tag -> nativeName(tag) }
        VisionDialogs.builder(activity)
            .setTitle(R.string.l10n_interface_language)
            .setSingleChoiceItems(labels, values.indexOf(current).coerceAtLeast(0)) { dialog, index ->
                val selected = values[index]
                if (selected == current) dialog.dismiss()
                else if (!preference(activity).edit().putString(OVERRIDE, selected).commit()) {
                    android.widget.Toast.makeText(
                        activity,
                        R.string.l10n_language_save_failed,
                        android.widget.Toast.LENGTH_LONG,
                    ).show()
                } else {
                    dialog.dismiss()
                    // Clearing the task with a copy of the current intent rebuilds every activity
                    // under the new locale.
                    activity.startActivity(
                        DeviceMode.route(activity, Intent(activity.intent))
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                    Intent.FLAG_ACTIVITY_NEW_TASK,
                            ),
                    )
                    activity.finish()
                }
            }
            .setNegativeButton(R.string.l10n_cancel, null)
            .show()
    }
}

/**
 * Formats through the app-wide context, so it needs no Activity.
 */
fun tr(id: Int, vararg args: Any): String = AppLanguage.text(id, *args)

fun trQuantity(id: Int, count: Int): String = AppLanguage.quantity(id, count)
