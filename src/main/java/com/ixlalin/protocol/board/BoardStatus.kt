package com.ixlalin.protocol.board

/**
 * Board status entries, decoded from a byte array of four-byte records.
 */
object BoardStatus {
    data class Entry(val field: Int, val index: Int, val reasonCode: Int, val detail: Int) {
        /**
         * Null for codes not listed in Reason, so the raw reasonCode stays available for unknown
         * reasons.
         */
        val reason: Reason? get() = Reason.of(reasonCode)
    }

    enum class Reason(val code: Int) {
        NOT_UP(6);

        companion object {
            /**
             * Unknown codes give null instead of throwing.
             */
            fun of(code: Int): Reason? = entries.firstOrNull { it.code == code }
        }
    }

    const val ENTRY_LEN = 4 // field, index, reason, detail
    const val MAX_ENTRIES = 14

    // Incomplete trailing records are dropped; each byte is read unsigned.
    fun decode(bytes: ByteArray): List<Entry> =
        bytes.toList().chunked(ENTRY_LEN).filter { it.size == ENTRY_LEN }.map { (f, i, r, d) ->
            Entry(f.toInt() and 0xFF, i.toInt() and 0xFF, r.toInt() and 0xFF, d.toInt() and 0xFF)
        }
}
