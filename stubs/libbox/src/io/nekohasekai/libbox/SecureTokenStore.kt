// Stand-in for the native tunnel library (libbox): where the app lets the engine keep its secrets.
package io.nekohasekai.libbox

interface SecureTokenStore {
    fun saveSecureData(key: String, data: String)

    /** The stored value, or empty/null when there is none. */
    fun loadSecureData(key: String): String?

    fun deleteSecureData(key: String)

    fun deleteAllSecureData()
}
