package pro.dradedex.app.service

/**
 * Bounded self-kill budget: kill timestamps are kept for a rolling 24h window,
 * and the kills since the current boot are counted from the same list.
 */
object SelfKillBudget {
    /**
     * 86,400,000 ms; a timestamp exactly 24h old is still inside the window because prune keeps
     * the cutoff inclusively.
     */
    const val WINDOW_MS: Long = 24L * 60L * 60L * 1000L

    data class Snapshot(
        val killsThisBoot: Int,
        val kills24h: Int,
        val timestampsMs: List<Long>,
        val bootEpochWallMs: Long,
    )

    fun parseTimestamps(csv: String): List<Long> =
        csv.split(";".toCharArray()[0])
            .mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() }?.toLongOrNull() }
            .sorted()

    fun toCsv(timestampsMs: List<Long>): String =
        timestampsMs.joinToString(";")

    fun snapshot(
        storedTimestampsCsv: String,
        nowMs: Long,
        elapsedRealtimeMs: Long,
    ): Snapshot {
        // Wall-clock instant of boot, e.g. now 1,000,000 minus 400,000 since boot gives 600,000;
        // clamped so negative inputs never yield a negative boot time.
        val bootEpochWallMs = (nowMs - elapsedRealtimeMs.coerceAtLeast(0L)).coerceAtLeast(0L)
        val pruned = prune(parseTimestamps(storedTimestampsCsv), nowMs)
        // Only kills at or after the boot instant count for this boot; older ones still count
        // toward kills24h.
        val killsThisBoot = pruned.count { it >= bootEpochWallMs }
        return Snapshot(
            killsThisBoot = killsThisBoot,
            kills24h = pruned.size,
            timestampsMs = pruned,
            bootEpochWallMs = bootEpochWallMs,
        )
    }

    fun record(storedTimestampsCsv: String, nowMs: Long): String {
        // The new kill is appended before pruning, so a future-dated or stale stored entry is
        // dropped in the same pass.
        val pruned = prune(parseTimestamps(storedTimestampsCsv) + nowMs, nowMs)
        return toCsv(pruned)
    }

    fun prune(timestampsMs: List<Long>, nowMs: Long): List<Long> {
        val cutoff = nowMs - WINDOW_MS
        // Entries later than nowMs are discarded too, so a clock moved backwards forgets kills
        // recorded ahead of it.
        return timestampsMs.filter { it in cutoff..nowMs }.sorted()
    }

    /**
     * Deny further self-kill when the per-boot or the 24h window budget is exhausted.
     */
    fun overBudget(snapshot: Snapshot, maxPerBoot: Int = 1, max24h: Int = 2): Boolean =
        snapshot.killsThisBoot >= maxPerBoot || snapshot.kills24h >= max24h
}
