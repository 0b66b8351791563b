package com.dalvaro.remote.model

/** What one board is doing right now. */
enum class BoardMode {
  OFF,
  INIT,
  READY,
  RUN,
  SHUTDOWN,

  /** A mode value outside the known ones. Never coerced to a real mode. */
  UNRECOGNISED;

  companion object {
    /**
     * Maps by declaration order, so reordering entries changes what each index means; out-of-range
     * indexes give UNRECOGNISED.
     */
    fun of(index: Int): BoardMode = entries.getOrNull(index) ?: UNRECOGNISED
  }
}
