package com.ixlalin.protocol.config

/** The config exchange reported that it was busy. */
data object Busy : ConfigReadResult, ConfigWriteResult, TuneReadResult, TuneWriteResult, IdentifyResult, StatusReadResult
