package com.dalvaro.remote.model

/** One picker entry: the value it stands for and its label. */
data class Choice(val value: Int, val label: Int)
