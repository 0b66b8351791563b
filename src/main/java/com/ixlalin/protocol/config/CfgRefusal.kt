package com.ixlalin.protocol.config

/** A refusal reported in the status of a config response. */
enum class CfgRefusal(val code: Int) {
    BAD(1), UNKNOWN_KEY(2), TYPE_MISMATCH(3), STORE_ERR(4), ARMED(5), NO_SPACE(7), COMMIT_FAILED(8), SECRET(10);

    companion object {
        /**
         * Codes not listed, such as 6 and 9, give null.
         */
        fun fromCode(code: Int): CfgRefusal? = entries.firstOrNull { it.code == code }
    }
}
