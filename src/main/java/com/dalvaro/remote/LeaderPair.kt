package com.dalvaro.remote

/**
 * Which of the two boards claims to be leader.
 */
sealed interface LeaderPair {
    /**
     * Not yet determined; Machine starts here by default.
     */
    data object Unknown : LeaderPair
    /** No board claims leader. */
    data object None : LeaderPair
    /**
     * Exactly one board claims leader, and [leader] names it.
     */
    data class One(val leader: Int) : LeaderPair
    /** Both boards claim leader. */
    data object Both : LeaderPair
}
