package com.dalvaro.remote.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dalvaro.remote.model.NodeInfo

/** Chip/list label: "<name> <hex>" when the name is known, else just the hex address. */
internal fun nodeLabel(node: NodeInfo): String =
    node.name?.let { "$it ${boardHex(node.address)}" } ?: boardHex(node.address)

/** `<prefix>_<hex>` test tag for a node chip. */
internal fun nodeChipTag(prefix: String, address: Int): String = "${prefix}_${boardHex(address)}"

/**
 * Horizontally-wrapping [FilterChip] group, one chip per node labelled by
 * [nodeLabel]. Selection state is driven by [selected] / [onSelect].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NodeChips(
    nodes: List<NodeInfo>,
    selected: Int?,
    onSelect: (Int) -> Unit,
    tag: String,
    enabled: Boolean = true,
) {
    // Only the gap between chips on a row is set; wrapped rows get no vertical spacing.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A tap always reports the address, even on the already-selected chip, so any deselect is
        // the caller's job. A null selected matches no chip. Nodes sharing an address all show
        // selected and share one test tag.
        nodes.forEach { node ->
            FilterChip(
                selected = selected == node.address,
                onClick = { onSelect(node.address) },
                label = { Text(nodeLabel(node)) },
                modifier = Modifier.testTag(nodeChipTag(tag, node.address)),
                enabled = enabled,
            )
        }
    }
}
