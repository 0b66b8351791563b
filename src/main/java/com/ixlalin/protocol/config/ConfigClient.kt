/*
 * Sends one request per call through the exchange, keyed by key and target, with a lambda that
 * issues the matching send, then maps the outcome to a result. Busy and timeout outcomes pass
 * straight through. Read accepts two value-carrying statuses, while write and unstore accept only
 * CFG_OK and compare the decoded echo with the caller's value.
 */
package com.ixlalin.protocol.config

import com.ixlalin.protocol.l3.Walk
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

/**
 * Runs config reads, writes and unstores through [ConfigExchange] and maps each
 * outcome to a result.
 *
 * A write or unstore is verified when the value echoed in the response equals the
 * value passed in; otherwise it is a [WriteMismatch].
 */
class ConfigClient(private val exchange: ConfigExchange) {

    suspend fun read(key: Key, target: Int): ConfigReadResult =
            when (val outcome = exchange.request(key, target) { sendConfigRead(target, key) }) {
                ConfigExchange.Outcome.Busy -> Busy
                ConfigExchange.Outcome.TimedOut -> TimedOut
                is ConfigExchange.Outcome.Answered -> {
                    val resp = outcome.resp
                    when {
                        // Status 0 and status 9 both carry a value.
                        resp.status == Walk.CFG_OK || resp.status == Walk.CFG_DEFAULT -> {
                            val value = resp.decodeValue()
                            // A value-carrying status whose payload fails to decode still yields
                            // Malformed.
                            if (value != null) {
                                // The flag is true only when the status was CFG_DEFAULT.
                                ReadValue(value, resp.status == Walk.CFG_DEFAULT)
                            } else Malformed(resp)
                        }
                        else -> CfgRefusal.fromCode(resp.status)?.let { Refused(it) } ?: Malformed(resp)
                    }
                }
            }

    suspend fun write(key: Key, value: Value, target: Int): ConfigWriteResult {
        when (val outcome = exchange.request(key, target) {
            sendConfigWrite(target, key, value)
        }) {
            ConfigExchange.Outcome.Busy -> return Busy
            ConfigExchange.Outcome.TimedOut -> return TimedOut
            is ConfigExchange.Outcome.Answered -> {
                val resp = outcome.resp
                when {
                    resp.status == Walk.CFG_OK -> {
                        val echo = resp.decodeValue()
                        // An undecodable echo comes back null, fails the comparison, and produces
                        // WriteMismatch(value, null).
                        return if (echo == value) WriteVerified(echo) else WriteMismatch(value, echo)
                    }
                    else -> return CfgRefusal.fromCode(resp.status)?.let { Refused(it) } ?: Malformed(resp)
                }
            }
        }
    }

    /**
     * Nothing but the key is sent, so value serves only as the expected echo in the CFG_OK
     * comparison.
     */
    suspend fun unstore(key: Key, value: Value, target: Int): ConfigWriteResult {
        when (val outcome = exchange.request(key, target) { sendConfigUnstore(target, key) }) {
            ConfigExchange.Outcome.Busy -> return Busy
            ConfigExchange.Outcome.TimedOut -> return TimedOut
            is ConfigExchange.Outcome.Answered -> {
                val resp = outcome.resp
                when {
                    resp.status == Walk.CFG_OK -> {
                        val echo = resp.decodeValue()
                        return if (echo == value) WriteVerified(echo) else WriteMismatch(value, echo)
                    }
                    else -> return CfgRefusal.fromCode(resp.status)?.let { Refused(it) } ?: Malformed(resp)
                }
            }
        }
    }
}
