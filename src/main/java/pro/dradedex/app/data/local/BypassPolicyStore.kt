/*
 * Persists a bypass on/off toggle, a fetched policy with its ETag and save time, and a set of
 * user-added domains in one private SharedPreferences file, mirroring each as a StateFlow. The
 * flows are seeded from preferences when the store is built. Every setter queues the preference
 * write with apply() and then updates its flow, so collectors see the new value at once while the
 * disk write finishes in the background. The stored ETag and timestamp support conditional
 * refetching and the one-hour freshness check, and clear() resets everything except the toggle.
 */
package pro.dradedex.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import pro.dradedex.app.data.api.models.BypassPolicyResponse
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Local storage + cache for the bypass policy and user overrides.
 *
 * The user's extra domains are kept only in this device's preferences.
 */
@Singleton
class BypassPolicyStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    companion object {
        private const val TAG = "DradeDex.BypassStore"
        private const val PREFS = "bypass_policy"
        private const val KEY_ENABLED = "bypass_enabled"
        private const val KEY_POLICY_JSON = "policy_json"
        private const val KEY_ETAG = "policy_etag"
        private const val KEY_FETCHED_AT = "policy_fetched_at_ms"
        private const val KEY_LOCAL_DOMAINS = "local_extra_domains"

        /** Cache TTL: 1 hour. */
        const val CACHE_TTL_MS = 60L * 60L * 1000L
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val stringListSerializer = ListSerializer(String.serializer())

    /**
     * Defaults to true when nothing was ever stored, so bypass starts enabled on a fresh install.
     */
    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, true))
    /** User-chosen bypass state (the toggle). */
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * loadPolicy() and loadLocalDomains() run during construction and read prefs and json, so
     * these properties must stay declared after those two fields or they would see them
     * uninitialized.
     */
    private val _policy = MutableStateFlow(loadPolicy())
    /** Cached policy (null until one has been saved). */
    val policy: StateFlow<BypassPolicyResponse?> = _policy.asStateFlow()

    private val _localDomains = MutableStateFlow(loadLocalDomains())
    /** User-added extra domains, kept on this device. */
    val localDomains: StateFlow<Set<String>> = _localDomains.asStateFlow()

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, value).apply()
        _enabled.value = value
    }

    // --- Cached policy ---

    fun savePolicy(policy: BypassPolicyResponse, etag: String?) {
        // encodeDefaults writes default-valued fields too, so the stored text holds every field
        // explicitly.
        val text = json.encodeToString(BypassPolicyResponse.serializer(), policy)
        // A null etag passed to putString removes the key, so cachedEtag() then returns null
        // instead of a stale tag.
        prefs.edit()
            .putString(KEY_POLICY_JSON, text)
            .putString(KEY_ETAG, etag)
            .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
            .apply()
        _policy.value = policy
        Log.d(TAG, "Saved policy: ${policy.presets.size} presets, version=${policy.version}")
    }

    /** Stored ETag, or null. */
    fun cachedEtag(): String? = prefs.getString(KEY_ETAG, null)

    /** Epoch millis of the last saved policy, or 0 if never saved. */
    fun lastFetchedAtMs(): Long = prefs.getLong(KEY_FETCHED_AT, 0L)

    /** Whether the cached policy is still within the TTL. */
    fun isCacheFresh(): Boolean {
        val last = lastFetchedAtMs()
        // Zero means never saved or cleared, so it counts as stale; a policy saved 30 minutes ago
        // gives 1,800,000 < 3,600,000 and is fresh, while one saved exactly 60 minutes ago is not.
        if (last == 0L) return false
        return System.currentTimeMillis() - last < CACHE_TTL_MS
    }

    // --- User-added extras (local-only) ---

    fun addLocalDomain(domain: String) {
        // Normalizing means " Example.COM " and "example.com" become the same entry, and the Set
        // collapses duplicates, so re-adding a domain changes nothing.
        val clean = domain.trim().lowercase().trimStart()
        if (clean.isEmpty()) return
        persistLocalDomains(_localDomains.value + clean)
    }

    fun removeLocalDomain(domain: String) {
        // Uses the same normalization as addLocalDomain so the argument matches the stored form;
        // removing an absent domain just rewrites the unchanged set.
        persistLocalDomains(_localDomains.value - domain.trim().lowercase().trimStart())
    }

    /**
     * KEY_ENABLED is not removed, so the user's toggle survives a clear.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_POLICY_JSON)
            .remove(KEY_ETAG)
            .remove(KEY_FETCHED_AT)
            .remove(KEY_LOCAL_DOMAINS)
            .apply()
        _policy.value = null
        _localDomains.value = emptySet()
    }

    // --- Internals ---

    private fun persistLocalDomains(set: Set<String>) {
        // The set is stored as a JSON list, and loadLocalDomains converts it back to a set on
        // read.
        val text = json.encodeToString(stringListSerializer, set.toList())
        prefs.edit().putString(KEY_LOCAL_DOMAINS, text).apply()
        _localDomains.value = set
    }

    private fun loadPolicy(): BypassPolicyResponse? {
        // A missing key means nothing was saved; unknown keys are ignored, but any other decode
        // failure is logged and treated as no cached policy.
        val text = prefs.getString(KEY_POLICY_JSON, null) ?: return null
        return try {
            json.decodeFromString(BypassPolicyResponse.serializer(), text)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode cached policy", e)
            null
        }
    }

    private fun loadLocalDomains(): Set<String> {
        // A missing or undecodable value yields an empty set rather than failing construction.
        val text = prefs.getString(KEY_LOCAL_DOMAINS, null) ?: return emptySet()
        return try {
            json.decodeFromString(stringListSerializer, text).toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode local domains", e)
            emptySet()
        }
    }
}
