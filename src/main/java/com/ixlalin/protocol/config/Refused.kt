package com.ixlalin.protocol.config

/** The board's structured refusal: the board said no, and why. */
data class Refused(val refusal: CfgRefusal) : ConfigReadResult, ConfigWriteResult, TuneReadResult, TuneWriteResult
