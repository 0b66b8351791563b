package com.dalvaro.remote

/**
 * Pairs the chosen ride with the leader addresses so both can be
 * collected as one value.
 */
internal suspend fun setupModelPair(
    chosenRide: Int?,
    leaders: List<Int>,
): Pair<Int?, List<Int>> =
    chosenRide to leaders
