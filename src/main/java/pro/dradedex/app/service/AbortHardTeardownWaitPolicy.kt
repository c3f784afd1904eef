package pro.dradedex.app.service

/**
 * Deadline-gated teardown wait: abort and terminal paths get a bounded wait,
 * every other stop path keeps the unbounded default.
 */
internal object AbortHardTeardownWaitPolicy {

    /** Upper bound for the hard teardown wait on abort/terminal paths. */
    const val TEARDOWN_WAIT_BOUND_MS = 8_000L

    /**
     * @return null = unbounded wait (non-abort paths);
     *         [TEARDOWN_WAIT_BOUND_MS] = bounded abort/terminal wait.
     */
    fun waitBoundMs(boundHardTeardownWait: Boolean): Long? =
        if (boundHardTeardownWait) TEARDOWN_WAIT_BOUND_MS else null
}
