package com.dalvaro.remote

/**
 * Forwards each [TuneSelection] into [TuneModel.onSelection].
 */
internal class SelectionCallback(private val model: TuneModel) {
    /**
     * The caller suspends until onSelection finishes, so its selections are handled in order.
     */
    suspend operator fun invoke(selection: TuneSelection) {
        model.onSelection(selection)
    }
}
