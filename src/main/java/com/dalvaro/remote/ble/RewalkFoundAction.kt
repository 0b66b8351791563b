package com.dalvaro.remote.ble

/**
 * Delegates to [L3Session.rewalk] for the probe-driven re-walk.
 */
internal class RewalkFoundAction(
    private val session: L3Session,
    private val probe: List<Int>,
) {
    /**
     * Every invocation passes the same probe list fixed at construction.
     */
    suspend operator fun invoke(): DiscoverOutcome = session.rewalk(probe)
}
