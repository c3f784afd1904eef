/*
 * Classifies a free-form restart reason into a stop reason and a switch class using
 * case-insensitive substring checks. When nothing matches, it returns UNKNOWN for both.
 */
package pro.dradedex.app.service.observability

/** Maps free-form tunnel restart reason strings to a stop reason and switch class. */
object TunnelRestartStopReason {
    fun map(reason: String): Pair<StopReason, SwitchClass> {
        val r = reason
        // Branches are tried in order and the first match wins. For example, "stale reattach after
        // handover" hits the handover branch, and the stale check must come before plain reattach
        // or it would never match.
        return when {
            r.contains("layer b", ignoreCase = true) || r.contains("layerb", ignoreCase = true) ->
                StopReason.HONEST_LAYER_B_DEADLINE to SwitchClass.R_RUNTIME_DP
            r.contains("handover", ignoreCase = true) ->
                StopReason.HANDOVER_PROBE_FAILURE to SwitchClass.W_WAKE
            r.contains("reattach", ignoreCase = true) && r.contains("stale", ignoreCase = true) ->
                StopReason.STALE_REATTACH to SwitchClass.R_RUNTIME_DP
            r.contains("reattach", ignoreCase = true) ->
                StopReason.REATTACH_PROBE_FAILURE to SwitchClass.R_RUNTIME_DP
            r.contains("runtime", ignoreCase = true) || r.contains("data-plane", ignoreCase = true) ->
                StopReason.RUNTIME_DP to SwitchClass.R_RUNTIME_DP
            else -> StopReason.UNKNOWN to SwitchClass.UNKNOWN
        }
    }
}
