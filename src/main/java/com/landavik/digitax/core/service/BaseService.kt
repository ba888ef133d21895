/*
 * Gives services a reified shortcut for subscribing to TaximeterAPI events by type argument alone.
 */
package com.landavik.digitax.core.service

import com.landavik.digitax.core.api.EventSubscription
import com.landavik.digitax.core.api.TaximeterAPI

abstract class BaseService {
    inline fun <reified T : Any> TaximeterAPI.subscribe(): EventSubscription<T> = this.subscribeEvent(T::class)
}
