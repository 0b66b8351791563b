package com.ixlalin.protocol.config

/** What the Tune read returned: the staged value. */
data class StagedValue(val value: Int) : TuneReadResult
