package com.dalvaro.remote.model

import com.ixlalin.protocol.l3.Walk

/**
 * A node's advertisement. [address] identifies the node; [nodeClass] tells what kind of node it is and [name] is
 * its display label.
 */
data class NodeInfo(
    val address: Int,
    val nodeClass: Int?,
    val name: String?,
) {
    // Node class 1 is a motor controller, 2 a bridge.
    val isMotorController: Boolean get() = nodeClass == Walk.CLASS_MOTOR
    /**
     * A null nodeClass is neither a motor controller nor a bridge.
     */
    val isBridge: Boolean get() = nodeClass == Walk.CLASS_BRIDGE
}
