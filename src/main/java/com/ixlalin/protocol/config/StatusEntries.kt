package com.ixlalin.protocol.config

import com.ixlalin.protocol.board.BoardStatus

/** The decoded entries of a node's status reply. */
data class StatusEntries(val entries: List<BoardStatus.Entry>) : StatusReadResult
