package com.dalvaro.remote

/** Whether the rider requirement is off: not at all, perhaps (an unconfirmed write), or for sure. */
enum class RiderWaiver { NONE, POSSIBLY, WAIVED }
