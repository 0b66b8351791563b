package com.dalvaro.remote

/**
 * Forwards each session update into [TuneModel.onSession].
 */
internal class SessionCallback(private val model: TuneModel) {
    /**
     * A null session is passed on unchanged, and the caller suspends until onSession returns.
     */
    suspend operator fun invoke(session: Int?) {
        model.onSession(session)
    }
}
