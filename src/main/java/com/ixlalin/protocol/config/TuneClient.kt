package com.ixlalin.protocol.config

import com.ixlalin.protocol.l3.ConfigResp
import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

/**
 * The Tune wire as a client over [ConfigExchange]. Having no stored context of its own, every call
 * carries the target node.
 */
class TuneClient(private val exchange: ConfigExchange) {

    /** Resolve a Tune read against the board's own reply. */
    suspend fun read(key: Key, target: Int): TuneReadResult =
        when (val outcome = exchange.request(key, target) { sendTuneRead(target, key) }) {
            ConfigExchange.Outcome.Busy -> Busy
            ConfigExchange.Outcome.TimedOut -> TimedOut
            is ConfigExchange.Outcome.Answered -> {
                val resp = outcome.resp
                // Status 0 is OK, and every other status is taken as a refusal code.
                if (resp.status == Walk.CFG_OK) {
                    // An OK reply whose value is not an i16 is Malformed, never read as zero.
                    readI16(resp)?.let { StagedValue(it) } ?: Malformed(resp)
                } else {
                    // A code with no known CfgRefusal becomes Malformed instead of being dropped.
                    CfgRefusal.fromCode(resp.status)?.let { Refused(it) } ?: Malformed(resp)
                }
            }
        }

    /**
     * Write a Tune param (stage it), then decide verify-success from the board's own `i16` echo.
     * An OK reply with an absent or non-`i16` echo is [TuneMismatch] with `staged == null` — do not
     * fabricate success.
     */
    suspend fun write(key: Key, value: Int, target: Int): TuneWriteResult =
        when (val outcome = exchange.request(key, target) { sendTuneWrite(target, key, value) }) {
            ConfigExchange.Outcome.Busy -> Busy
            ConfigExchange.Outcome.TimedOut -> TimedOut
            is ConfigExchange.Outcome.Answered -> {
                val resp = outcome.resp
                if (resp.status == Walk.CFG_OK) {
                    val staged = readI16(resp)
                    // The null check smart-casts staged to Int for TuneVerified, and a missing
                    // echo never counts as a match.
                    if (staged != null && staged == value) TuneVerified(staged) else TuneMismatch(value, staged)
                } else {
                    // Same refusal mapping as read.
                    CfgRefusal.fromCode(resp.status)?.let { Refused(it) } ?: Malformed(resp)
                }
            }
        }

    /**
     * The replied value as a fixed-width `i16`, or null on any other shape, so callers surface
     * `Malformed` (read) / an unverified `TuneMismatch` (write) instead of accepting another width.
     * Shared by read and write.
     */
    private fun readI16(resp: ConfigResp): Int? = (resp.decodeValue() as? Value.I16)?.v
}
