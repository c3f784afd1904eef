package pro.dradedex.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/** Json configuration used to flatten models into query maps. */
val queryMapJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Convert a @Serializable model into a flat `Map<String, String>` suitable for
 * Retrofit's @QueryMap on a GET request. Null values are dropped.
 * Nested objects are re-serialized as compact JSON strings. Scalars pass
 * through as their text form.
 */
inline fun <reified T> T.toQueryMap(): Map<String, String> {
    // encodeDefaults makes unset default fields appear in the query. The receiver must serialize
    // to a JSON object, or jsonObject throws.
    val element = queryMapJson.encodeToJsonElement(
        serializer = serializer<T>(),
        value = this
    )
    val result = mutableMapOf<String, String>()
    for ((key, value) in element.jsonObject) {
        // Strings appear without quotes, for example "abc", while arrays or objects become JSON
        // text such as [1,2].
        when (value) {
            is JsonNull -> Unit
            is JsonPrimitive -> result[key] = value.content
            else -> result[key] = value.toString()
        }
    }
    return result
}
