package app.rentevia.android.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * Per-app language, via AppCompatDelegate.
 */
object LanguagePrefs {
    fun get(): AppLanguage {
        // Only the first locale's language subtag is read, and its region is dropped. An empty
        // list yields null, which falls back to AUTO.
        val tag = AppCompatDelegate.getApplicationLocales()[0]?.language
        // AUTO is skipped so that its tag can never match a stored locale.
        return AppLanguage.entries.firstOrNull { it != AppLanguage.AUTO && it.tag == tag }
            ?: AppLanguage.AUTO
    }

    fun set(language: AppLanguage) {
        // An empty list clears the override, so the app follows the system locale.
        AppCompatDelegate.setApplicationLocales(
            if (language == AppLanguage.AUTO) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(language.tag),
        )
    }

    // Below API 33 the per-app locale is not part of the context's Configuration,
    // so strings resolved from a plain `Context` need a locale-applied context.
    //
    // Returns the original context untouched on API 33+ or when no per-app
    // locale is set.
    fun localized(ctx: Context): Context {
        val locales = AppCompatDelegate.getApplicationLocales()
        if (Build.VERSION.SDK_INT >= 33 || locales.isEmpty) return ctx
        val conf = Configuration(ctx.resources.configuration)
        conf.setLocales(LocaleList.forLanguageTags(locales.toLanguageTags()))
        return ctx.createConfigurationContext(conf)
    }
}
