package com.ixlalin.protocol.board

import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.checks.Role
import com.ixlalin.protocol.pincap.ADC2
import com.ixlalin.protocol.pincap.Chip
import com.ixlalin.protocol.pincap.SWD
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

private const val PINS = 16
private const val PORTS = 6

/** Legal values for one layout slot: every bonded pin that fits the slot's role,
 *  minus the SWD pins and pins another group's slot already holds. */
fun candidates(slot: LayoutSlot, fields: BoardFields, chip: Chip): List<Value> {
    // A key with no role offers no candidates at all, rather than every pin.
    val role = Checks.roleOf(slot.key) ?: return emptyList()
    val table = chip.table

    // Pins already taken by every other grouped slot.
    val grouped: List<Key> = Checks.GROUPS.flatMap { group -> group.pins.map { it.first.key } }
    // The slot's own key is left out so its current pin stays offered; keys holding no pin drop
    // out.
    val owned: Set<Pair<Int, Int>> = grouped
        .filter { it != slot.key }
        .mapNotNull { Checks.pinAt(fields.values, it) }
        .toSet()

    // 6 ports × 16 pins gives 96 pairs, ordered port then pin, which fixes the order of the
    // result.
    return (0 until PORTS)
        .flatMap { port -> (0 until PINS).map { port to it } }
        .filter { (port, pin) -> table.bonded(port, pin) }
        .filterNot { it in SWD || it in owned }
        .flatMap { (port, pin) ->
            when (role) {
                Role.Plain -> listOf(Value.Pin(port, pin))
                // A bonded pin without an ADC channel yields nothing.
                Role.Adc -> listOfNotNull(table.adcChannel(port, pin)?.let { Value.PinAdc(port, pin, it) })
                // Only an ADC pin that feeds input 4 qualifies, not every ADC-capable pin.
                Role.DcLink -> listOfNotNull(
                    table.adcChannel(port, pin)
                        ?.takeIf { table.feeds(port, pin, ADC2) }
                        ?.let { Value.PinAdc(port, pin, it) }
                )
                is Role.Af -> table.routes
                    .filter { it.port == port && it.pin == pin
                                && it.func.kind == role.kind && it.func.ch == role.ch }
                    .map { Value.PinAf(port, pin, if (chip.remaps) 0 else it.sel) }
                    // Routes that land on the same value are listed once.
                    .distinct()
            }
        }
}
