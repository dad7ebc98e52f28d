/*
 * Keeps the app language in default shared preferences, Arabic when none is stored, and applies it
 * by giving back a Context whose resources use that locale; setNewLocale stores then applies,
 * setLocale reapplies the stored value.
 */
package com.norsaria.jo3aan_delivery.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import java.util.Locale

object LocaleManager {


    fun setLocale(c: Context?): Context? {
        return updateResources(c, getLanguage(c))
    }

    fun setNewLocale(c: Context, language: String): Context? {
        persistLanguage(c, language)
        return updateResources(c, language)
    }


     fun getLanguage(c: Context?): String {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(ConstValue.LANGUAGE_KEY, ConstValue.LANGUAGE_ARABIC)
    }

    private fun persistLanguage(c: Context?, language: String) {
        // commit writes synchronously, so the value is saved before the resources switch.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(ConstValue.LANGUAGE_KEY, language).commit()

    }

    private fun updateResources(context: Context?, language: String): Context? {
        var context = context
        val locale = Locale(language)
        // Changes the process-wide default locale as well as the configuration.
        Locale.setDefault(locale)

        val res = context?.resources
        val config = Configuration(res?.configuration)
        // From API 17 the given context is left alone and a new configured one is returned; before
        // that the shared resources are updated in place and the same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
            context = context?.createConfigurationContext(config)
        } else {
            config.locale = locale
            res?.updateConfiguration(config, res.displayMetrics)
        }
        return context
    }

    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        // From API 24 this is the first locale in the configured list; before that, the single
        // locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else config.locale
    }
}
