package com.ixlalin.protocol.config

import com.ixlalin.protocol.l3.ConfigResp

/**
 * A reply that could not be read as a result: an OK reply whose value block did not decode to a
 * fixed-width `i16`, or a refusal whose code is not a known [CfgRefusal].
 */
data class Malformed(val resp: ConfigResp) : ConfigReadResult, ConfigWriteResult, TuneReadResult, TuneWriteResult
