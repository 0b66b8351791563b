package com.dalvaro.remote.ble

/**
 * A granted guest attach: the guest's address and the board's address on this link.
 */
data class Attachment(val guestAddr: Int, val boardAddr: Int)
