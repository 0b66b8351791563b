package com.ixlalin.protocol.linkctl

/** Control payload: one of the cyclic state, a drive command or the inputs. */
sealed class ControlPayload {
    /**
     * Sealed, so a when over these three variants needs no else branch.
     */
    data class Cyclic(val state: CyclicState) : ControlPayload()
    data class Drive(val cmd: DriveCmd) : ControlPayload()
    data class Input(val inputs: Inputs) : ControlPayload()
}
