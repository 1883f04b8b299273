/*
 * One shared Json that ignores unknown keys and writes default values.
 */
package app.relay

import kotlinx.serialization.json.Json

object AppJson {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun json(): Json = json
}
