package com.dalvaro.remote.model

/** Which side of the machine a ride slot stands for. */
enum class SlotSide { LEFT, RIGHT }
