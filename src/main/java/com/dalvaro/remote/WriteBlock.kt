package com.dalvaro.remote

/**
 * Runs a write [block] for the given node and board.
 */
internal class WriteBlock(
    private val block: suspend (Int, Int) -> Unit,
    private val node: Int,
    private val board: Int,
) {
    /**
     * Node comes first and board second, matching block's parameter order.
     */
    suspend fun run() {
        block(node, board)
    }
}
