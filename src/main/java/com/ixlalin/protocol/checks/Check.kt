/*
 * Enumerates the twenty rules a Refusal can cite; each carries a string id spelled as its constant
 * name in lowercase, so PIN_TWICE gives pin_twice.
 */
package com.ixlalin.protocol.checks

/** The rule a refusal came from, with its readable id. */
enum class Check(val id: String) {
    PIN_EXISTS("pin_exists"),
    SWD("swd"),
    PIN_TWICE("pin_twice"),
    GROUP("group"),
    INSTANCE("instance"),
    INSTANCE_TWICE("instance_twice"),
    AF("af"),
    REMAP("remap"),
    AF_FORM("af_form"),
    REMAP_CHIP("remap_chip"),
    ADC("adc"),
    DEAD_TIME("dead_time"),
    PHASE_PAIR("phase_pair"),
    MOTOR_TIMER("motor_timer"),
    RANGE("range"),
    LIMIT_FLOOR("limit_floor"),
    FRAME("frame"),
    LEADER("leader"),
    PROTECT_INPUT("protect_input"),
    PROTECT_CHIP("protect_chip"),
}
