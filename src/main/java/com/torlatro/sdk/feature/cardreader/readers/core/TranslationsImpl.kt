package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import java.util.Locale
import android.content.res.Configuration
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

/**
 * Provide translations for purposes of:
 * 1. Showing reader stuff in proper account locale if differs from the device locale
 * 2. Processing dynamic translations.
 */
internal class TranslationsImpl(context: Context, state: State<UserConfig>, map: Map<String, Int>?, loop: EventsLoop) :
    Translations {
    private val deviceLocaleContext = context.applicationContext
    /**
     * Uses the device locale until a user config arrives.
     */
    private var accountLocaleContext = deviceLocaleContext
    private var dynamicStrings = map ?: mapOf()

    private val userConfigObserver = object : StateObserver<UserConfig> {
        override fun onNext(state: UserConfig) {
            if (state == null) {
                accountLocaleContext = deviceLocaleContext
                return
            }

            // Copies the device configuration and changes only the locale to the terminal locale.
            accountLocaleContext = deviceLocaleContext.createConfigurationContext(
                Configuration(deviceLocaleContext.resources.configuration)
                    .apply { state.userInfo.terminalLocale?.let { setLocale(Locale.forLanguageTag(it)) } })
        }
    }

    init {
        state.addObserver(userConfigObserver, loop)
    }

    /**
     * Swaps the ellipsis character for three dots; applied only to Account-locale strings.
     */
    fun prepareForReader(input: String) = input.replace("\u2026", "...")

    fun setDynamicString(dynamicStrings: Map<String, Int>) {
        this.dynamicStrings = dynamicStrings
    }

    override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any?): String {
        val context = when (source) {
            Translations.LocaleSource.Account -> accountLocaleContext
            Translations.LocaleSource.Device -> deviceLocaleContext
        }

        val str = context.getString(id)
        val prepared = if (source == Translations.LocaleSource.Account) {
            prepareForReader(str)
        } else str
        if (args.isEmpty()) {
            return prepared
        }

        // Each "%@" placeholder is replaced by the next argument in order
        val parts = prepared.split("%@", limit = args.size + 1)
        // Every part except the last is followed by one argument, and the last part is appended
        // after the loop. Surplus arguments are ignored.
        val strings = parts.asSequence().take(parts.lastIndex).iterator()
        val arguments = args.iterator()

        val string = StringBuilder()
        while (strings.hasNext()) {
            string.append(strings.next())
            if (arguments.hasNext()) {
                // A null argument is appended as "null".
                string.append(arguments.next().toString())
            }
        }

        return string.append(parts.last()).toString()
    }

    override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any?): String {
        // An unknown key, including one looked up before the keys have loaded, returns the key
        // itself and logs an error.
        return dynamicStrings[key]
            ?.let { translate(source, it, *args) }
            ?: key.also {
                Log.get("Translations").e("Unknown translation key $it")
            }
    }
}
