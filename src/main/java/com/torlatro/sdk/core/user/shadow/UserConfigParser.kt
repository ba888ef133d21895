package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.UserConfig
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Path of the user config, relative to the API service.
 */
const val USER_CONFIG_PATH = "user/config"

private val json = Json { ignoreUnknownKeys = true }

/**
 * Reads the backend's user config response; IOException when it holds no user config.
 */
fun parseUserConfig(body: String): UserConfig {
    val shadow = try {
        json.decodeFromString(UserConfigJsonShadow.serializer(), body)
    } catch (e: SerializationException) {
        throw IOException("Malformed user config", e)
    } catch (e: IllegalArgumentException) {
        throw IOException("Malformed user config", e)
    }
    val payload = shadow.payload ?: throw IOException("No user config: ${shadow.operationResultCode} ${shadow.responseMessage}")
    return UserConfigMapper().map(payload)
}
