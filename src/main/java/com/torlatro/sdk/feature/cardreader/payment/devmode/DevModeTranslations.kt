/*
 * Implements Translations for devMode without any locale lookup: string keys are returned as
 * given, resource ids resolve through the Context, and format arguments are not applied in either
 * case.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

class DevModeTranslations(val context: Context) : Translations {

    override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any?) = key

    override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any?) = context.getString(id)
}
