/*
 * Keeps a locally stored bypass policy in sync with the server and sends the user's override edits
 * back. refresh returns the stored policy while it is fresh. Otherwise it fetches with the cached
 * ETag, falls back from the overrides endpoint to the public catalog on 401 or 403, and saves any
 * returned body with its new ETag. pushOverrides sends a PUT guarded by the stored override
 * version. On a 412 or 409 conflict it forces a refresh, merges the remote and local lists, and
 * tries one more PUT. Each successful PUT or POST forces a refresh so the store follows the
 * server.
 */
package pro.dradedex.app.data.repository

import android.util.Log
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.BypassOverrides
import pro.dradedex.app.data.api.models.BypassPolicyResponse
import pro.dradedex.app.data.local.BypassPolicyStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BypassPolicyRepository @Inject constructor(
    private val api: DradeDexApi,
    val store: BypassPolicyStore
) {
    companion object {
        private const val TAG = "DradeDex.BypassRepo"
        /**
         * Sentinel If-Match value used when no override version is known; pushOverrides treats it
         * as permission to create the overrides with POST.
         */
        private const val VERSION_NONE = "user-rev:none"
    }

    suspend fun refresh(countryHint: String? = null, force: Boolean = false): Result<BypassPolicyResponse?> {
        // The shortcut needs both a fresh cache and a loaded policy; force skips it, as every call
        // from tryPutWithVersion does.
        if (!force && store.isCacheFresh() && store.policy.value != null) {
            return Result.success(store.policy.value)
        }

        return try {
            val etag = store.cachedEtag()
            val response = api.getBypassPolicyOverrides(ifNoneMatch = etag)

            // Only the fallback request receives countryHint, and it reuses the same ETag as the
            // overrides request.
            val finalResponse = if (response.code() == 401 || response.code() == 403) {
                Log.w(TAG, "Bypass overrides GET unauthorized, falling back to public catalog")
                api.getBypassPolicy(countryHint = countryHint, ifNoneMatch = etag)
            } else response

            // A 304 returns whatever the store holds, which is null if no policy was ever saved.
            if (finalResponse.code() == 304) {
                Log.d(TAG, "Policy 304 Not Modified, keeping cache")
                return Result.success(store.policy.value)
            }
            if (!finalResponse.isSuccessful) {
                Log.w(TAG, "Policy fetch failed: HTTP ${finalResponse.code()}")
                return Result.failure(IllegalStateException("HTTP ${finalResponse.code()}"))
            }

            val payload = finalResponse.body()
            // A successful response with no body is not saved and is reported as success with
            // null.
            if (payload != null) {
                // Surrounding quotes are stripped before storing, so a header value "v1" is kept
                // as v1.
                val newEtag = finalResponse.headers()["ETag"]?.trim('"')
                store.savePolicy(payload, newEtag)
            }
            Result.success(payload)
        } catch (e: Exception) {
            Log.w(TAG, "Policy fetch threw", e)
            Result.failure(e)
        }
    }

    suspend fun pushOverrides(overrides: BypassOverrides): Result<Unit> {
        val currentVersion = store.policy.value?.userOverrides?.version ?: VERSION_NONE
        // Creation is allowed only when the stored policy carries no override version.
        val canCreate = currentVersion == VERSION_NONE
        return tryPutWithVersion(overrides, currentVersion, canCreate = canCreate, allowRetry = true)
    }

    private suspend fun tryPutWithVersion(
        overrides: BypassOverrides,
        version: String,
        canCreate: Boolean,
        allowRetry: Boolean
    ): Result<Unit> {
        return try {
            val response = api.putBypassOverrides(ifMatch = version, overrides = overrides)
            val code = response.code()

            when {
                code in 200..299 -> {
                    // The refresh result is ignored, so a failed refresh still reports the PUT as
                    // successful.
                    refresh(force = true)
                    Result.success(Unit)
                }
                // A version mismatch gets one merge retry with allowRetry false, so a second 412
                // fails. If the refresh fails, the local lists are merged with empty ones and sent
                // with the sentinel version.
                code == 412 -> {
                    if (!allowRetry) {
                        Log.w(TAG, "PUT overrides 412 after retry; giving up")
                        return Result.failure(IllegalStateException("HTTP 412"))
                    }
                    Log.w(TAG, "PUT overrides 412; refetching + merge retry")
                    val latest = refresh(force = true).getOrNull()
                    val remoteOverrides = latest?.userOverrides ?: BypassOverrides()
                    val merged = mergeOverrides(remoteOverrides, overrides)
                    val newVersion = latest?.userOverrides?.version ?: VERSION_NONE
                    tryPutWithVersion(merged, newVersion, canCreate = false, allowRetry = false)
                }
                // The retry keeps the caller's canCreate and allowRetry flags and changes only the
                // version.
                code == 428 -> {
                    Log.w(TAG, "PUT overrides 428; retrying with sentinel version")
                    tryPutWithVersion(
                        overrides,
                        VERSION_NONE,
                        canCreate = canCreate,
                        allowRetry = allowRetry
                    )
                }
                // The 409 path takes the same merge path as the 412 path, but it logs before
                // checking allowRetry.
                code == 409 -> {
                    Log.w(TAG, "PUT/POST overrides 409; refetching and retrying PUT once")
                    if (!allowRetry) {
                        return Result.failure(IllegalStateException("HTTP 409"))
                    }
                    val latest = refresh(force = true).getOrNull()
                    val remoteOverrides = latest?.userOverrides ?: BypassOverrides()
                    val merged = mergeOverrides(remoteOverrides, overrides)
                    val newVersion = latest?.userOverrides?.version ?: VERSION_NONE
                    tryPutWithVersion(merged, newVersion, canCreate = false, allowRetry = false)
                }
                else -> {
                    // No stored overrides yet: try creating them with POST
                    if (canCreate && version == VERSION_NONE) {
                        // A merge retry passes canCreate false, so POST happens only on the first
                        // attempt. A failed POST falls through and reports the PUT's status code,
                        // not the POST's.
                        val created = api.postBypassOverrides(overrides)
                        if (created.isSuccessful) {
                            refresh(force = true)
                            return Result.success(Unit)
                        }
                    }
                    Log.w(TAG, "PUT overrides failed: HTTP $code")
                    Result.failure(IllegalStateException("HTTP $code"))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "putBypassOverrides failed", e)
            Result.failure(e)
        }
    }

    private fun mergeOverrides(
        remote: BypassOverrides,
        local: BypassOverrides
    ): BypassOverrides {
        // Keeps first-seen order with remote entries first: [a, b] united with [b, c] gives [a, b,
        // c].
        fun union(a: List<String>, b: List<String>): List<String> {
            return LinkedHashSet<String>().apply {
                addAll(a)
                addAll(b)
            }.toList()
        }
        // version and updatedAt come only from the remote copy; the local values of both fields
        // are dropped.
        return BypassOverrides(
            version = remote.version, // server remains source of version truth
            enabledPresetIds = union(remote.enabledPresetIds, local.enabledPresetIds),
            disabledPresetIds = union(remote.disabledPresetIds, local.disabledPresetIds),
            customDomainsDirect = union(remote.customDomainsDirect, local.customDomainsDirect),
            customPackagesDirect = union(remote.customPackagesDirect, local.customPackagesDirect),
            updatedAt = remote.updatedAt
        )
    }
}
