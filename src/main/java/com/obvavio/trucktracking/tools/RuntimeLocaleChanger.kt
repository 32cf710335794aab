package com.obvavio.trucktracking.tools

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language saved under "SetLanguage" (SettingsFragment) to a context. With none
 * saved, the context is returned unchanged.
 */
object RuntimeLocaleChanger {
    fun wrapContext(context: Context): Context {
        val language = GlobalVariable.getSharedPreference(context).getString(Constants.SetLanguage, null)
            ?: return context
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }
}
