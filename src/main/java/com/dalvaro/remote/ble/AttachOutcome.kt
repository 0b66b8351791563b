package com.dalvaro.remote.ble

/** The outcome of waiting for the guest's answer to a slot attach. */
sealed interface AttachOutcome {
    /** The guest answered with a granted attach. */
    data class Attached(
        val attachment: Attachment,
    ) : AttachOutcome

    /** No matching answer arrived within the deadline. */
    data object Deadline : AttachOutcome

    /** The guest did not answer the attach. */
    data object Unanswered : AttachOutcome
}
