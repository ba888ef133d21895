package com.landavik.digitax.core.api.digitax

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CachedValue<T>(
    private val cacheTime: Long = 0,
    private val provider: suspend (T?) -> T?
) {
    @Volatile var value: T? = null; private set
    private var lastCacheTime: Long = 0
    @Volatile private var isUpdating = false
    private val updatingMutex = Mutex()

    /**
     * lastCacheTime starts at 0, so the cache counts as outdated until the first update.
     */
    val isCacheOutdated: Boolean
        get() = System.currentTimeMillis() - lastCacheTime > cacheTime

    fun timeSinceLastCache(): Long = (System.currentTimeMillis() - lastCacheTime)

    fun updateWith(newValue: T) {
        value = newValue
        lastCacheTime = System.currentTimeMillis()
    }

    suspend fun updateIfNecessary() {
        if (!isCacheOutdated) return
        getOrNull(false)
    }

    suspend fun updateOrThrow(): T = get(false)
    suspend fun update(): T? = getOrNull(false)
    suspend fun get(useCache: Boolean = true): T = checkNotNull(getOrNull(useCache)) { "Cache is not initialized" }
    suspend fun getOrNull(useCache: Boolean = true) : T? {
        val currentValue = value
        if ((useCache) && currentValue != null) return currentValue

        // If another caller is already updating, wait for it and return its result instead of
        // running provider again.
        if (!updatingMutex.tryLock()) {
            // If mutex is already locked, suspend until it is unlocked before returning the
            // updated value.
            updatingMutex.withLock { return value }
        }
        try {
            // provider receives the previous value, null on first use. If it throws or yields
            // null, value is unchanged and the lock is still released.
            return provider(currentValue)?.also { updateWith(it) }
        }
        finally {
            updatingMutex.unlock()
        }
    }
}
