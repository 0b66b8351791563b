package com.dalvaro.remote.model

/**
 * Why sending a drive decision refuses.
 */
enum class DriveRefusal {
    /** Nothing has been read from the set yet. */
    UNREAD,

    /** The set's nodes do not all agree. */
    DISAGREE,

    /** The chosen mode needs two wheels and the set does not have them. */
    NOT_TWO,

    /** Rigid with no leader bound, or a leader that names a node not in the set. */
    NO_LEADER,

    /** Differential with no right wheel named, or one that is not one of its two. */
    NO_RIGHT_WHEEL,
}
