package com.dalvaro.remote.ble

/** A chosen board: address plus an optional name. */
data class SelectedBoard(val address: String, val name: String?)
