package com.ixlalin.protocol.config

/** No answer came to the request or any of its retransmits. */
data object TimedOut : ConfigReadResult, ConfigWriteResult, TuneReadResult, TuneWriteResult, IdentifyResult, StatusReadResult
