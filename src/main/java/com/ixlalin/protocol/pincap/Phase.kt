/*
 * Phases that sense pairs combine as ordered tuples.
 */
package com.ixlalin.protocol.pincap

enum class Phase { A, B, C }
