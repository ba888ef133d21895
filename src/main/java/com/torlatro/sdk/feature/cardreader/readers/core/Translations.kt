/*
 * Creates Translations instances and loads a shared map from dynamic-translation keys to resource
 * ids, from an XML resource, on a background dispatcher. The first creation that finds no map
 * queues its instance and starts the load. Instances created before the load finishes wait in
 * translationsList and receive the map when it is stored. Later instances get the map in their
 * constructor.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import android.content.res.XmlResourceParser
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.TorlatroScope
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser

interface Translations {
    fun translate(source: LocaleSource, id: Int, vararg args: Any?): String
    fun translate(source: LocaleSource, key: String, vararg args: Any?): String

    enum class LocaleSource { Account, Device }

    companion object {
        @Volatile
        private var keys: Map<String, Int>? = null
        private val translationsList = Collections.synchronizedList(mutableListOf<Translations>())

        fun create(context: Context, userConfig: State<UserConfig>): Translations {
            return create(context, userConfig, EventsLoop.main)
        }

        internal fun create(
            context: Context,
            userConfig: State<UserConfig>,
            loop: EventsLoop,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
        ): Translations {
            // Reads the volatile map once. A non-null map goes straight to the constructor and the
            // lock is skipped.
            val currentKeys = keys
            return create(context, userConfig, currentKeys, loop).also {
                if (currentKeys == null) synchronized(translationsList) {
                    val loaded = keys
                    // This is a recheck under the lock. The load may have finished after the
                    // unlocked read, and in that case the map is set directly instead of queuing
                    // the instance.
                    if (loaded != null) (it as? TranslationsImpl)?.setDynamicString(loaded) else translationsList.add(it)
                    // Only the instance that brings the list to size 1 starts the load. Instances
                    // added while it runs just wait in the list.
                    if (translationsList.size == 1) {
                        TorlatroScope.scope("translationInit", dispatcher = dispatcher).launch {
                            // use closes the parser after reading. On IOException, load returns an
                            // empty map, which is still stored, so keys stays non-null and the
                            // load is not started again.
                            val loadKeys = context.resources.getXml(R.xml.dynamic_translations).use(::load)

                            // Storing keys and draining the list under the same lock the creators
                            // hold means no instance can be queued after the drain and miss the
                            // map.
                            synchronized(translationsList) {
                                keys = loadKeys

                                translationsList.filterIsInstance<TranslationsImpl>().forEach {
                                    it.setDynamicString(loadKeys)
                                }
                                translationsList.clear()
                            }
                        }
                    }
                }
            }
        }

        internal fun create(
            context: Context,
            userConfig: State<UserConfig>,
            dynamicStrings: Map<String, Int>?,
            loop: EventsLoop,
        ): Translations {
            return TranslationsImpl(context, userConfig, dynamicStrings, loop)
        }

        internal fun load(parser: XmlResourceParser) = try {
            // The parser itself is yielded on each step, so the filters read its current event.
            // The sequence ends once next() reports END_DOCUMENT.
            generateSequence { if (parser.next() == XmlPullParser.END_DOCUMENT) null else parser }
                .filter { it.eventType == XmlPullParser.START_TAG }
                .filter { it.name == "item" }
                .mapNotNull {
                    val key = it.getAttributeValue(null, "key")
                    val value = it.getAttributeValue(null, "value")

                    // Items with a missing attribute, or a value without the leading "@", are
                    // dropped without logging.
                    if (key == null || value == null || !value.startsWith("@"))
                        return@mapNotNull null

                    // A non-numeric remainder such as "@abc" is also dropped.
                    val rValue = try {
                        value.drop(1).toInt()
                    } catch (_: NumberFormatException) {
                        return@mapNotNull null
                    }

                    Pair(key, rValue)
                }.toMap()
        } catch (e: IOException) {
            Log.get("Translations").e("Error reading dynamic translations", e)
            emptyMap()
        }
    }
}
