package com.dalvaro.remote

import com.ixlalin.protocol.board.BoardFields
import com.ixlalin.protocol.board.Layout
import com.ixlalin.protocol.board.LayoutSlot
import com.ixlalin.protocol.checks.Checks
import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.ConfigReadResult
import com.ixlalin.protocol.config.ConfigWriteResult
import com.ixlalin.protocol.config.Malformed
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.config.WriteMismatch
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.TelemetryUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Reads, stages and applies the layout of the board on screen ([board], the one the Setup screen
 * shows). Edits stay staged until [apply], which checks the staged layout against the board's chip
 * and writes only the slots that differ, clears first; the board takes the new layout at its next
 * power cycle.
 */
class LayoutModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
    board: Flow<Int?>,
    /** Whether vehicle mode is armed; the layout is read-only while it is. */
    private val isArmed: () -> Boolean,
) : LayoutActions {

    private val _state = MutableStateFlow(LayoutState())
    val state: StateFlow<LayoutState> = _state.asStateFlow()

    /** Serializes reads and applies; a contender is dropped. */
    private val op = Mutex()

    /** Whether the screen is showing. */
    private var visible = false

    /** Whether a read of the board on screen has been started. */
    private var loaded = false

    /** The board's boot tag when the layout was written; a new tag means it restarted. */
    private var bootAtWrite: Int? = null

    init {
        board.onEach(::onBoard).launchIn(scope)
        transport.telemetry.onEach(::onTelemetry).launchIn(scope)
    }

    private fun onBoard(board: Int?) {
        val prior = _state.value
        if (board == prior.board) return
        // Staged edits belong to the board they were made on; losing them is told.
        val lost = prior.board?.takeIf { prior.delta.isNotEmpty() }
        _state.value = LayoutState(
            board = board,
            chip = board?.let { transport.telemetry.value[it]?.chip },
            notice = lost?.let { LayoutNotice.BoardChanged(it) },
        )
        loaded = false
        bootAtWrite = null
        maybeRead()
    }

    private fun onTelemetry(reported: Map<Int, TelemetryUi>) {
        val s = _state.value
        val t = s.board?.let { reported[it] } ?: return
        val chip = t.chip
        if (chip != null && chip != s.chip) _state.update { it.copy(chip = chip) }
        // A restart after a write puts the new layout in force: read it back.
        val was = bootAtWrite ?: return
        val tag = t.bootTag ?: return
        if (tag != was && s.written.isNotEmpty()) {
            bootAtWrite = null
            loaded = false
            _state.update { it.copy(written = emptySet()) }
            maybeRead()
        }
    }

    /** Reads the board on screen once it is shown and not yet read. */
    private fun maybeRead() {
        if (visible && !loaded) read(clear = false)
    }

    override fun onShown() {
        visible = true
        maybeRead()
    }

    override fun onHidden() {
        visible = false
    }

    override fun refresh() = read(clear = true)

    /** Starts a read of the board on screen; [clear] drops the notice shown, as a read the rider
     *  asks for does. */
    private fun read(clear: Boolean) {
        val board = _state.value.board ?: return
        if (transport.attachedBoard.value == null) return notice(LayoutNotice.NotAttached)
        if (!op.tryLock()) return
        loaded = true
        _state.update { it.copy(reading = true, notice = if (clear) null else it.notice) }
        scope.launch {
            try { readSlots(board) } finally {
                updateFor(board) { it.copy(reading = false) }
                op.unlock()
                maybeRead()
            }
        }
    }

    /** Reads every layout slot of [board]. A busy slot or a silent board ends the pass; the slots
     *  not read are marked unread, and the first failure is the notice. */
    private suspend fun readSlots(board: Int) {
        val values = mutableMapOf<Key, Value>()
        val unread = mutableSetOf<Key>()
        var notice: LayoutNotice? = null
        for ((i, slot) in Layout.SLOTS.withIndex()) {
            if (_state.value.board != board) return
            val r = whenSlotFree { transport.readConfig(slot.key, board) }
            // A value the board reports as its default is not stored.
            if (r is ReadValue && r.value.kind() == slot.def.type) {
                if (!r.isDefault) values[slot.key] = r.value
                continue
            }
            unread += slot.key
            notice = notice ?: readNotice(slot.key, r)
            if (r == Busy || r == TimedOut) {
                unread += Layout.SLOTS.drop(i + 1).map { it.key }
                break
            }
        }
        updateFor(board) { prior ->
            prior.copy(
                values = values,
                unread = unread,
                staged = rebase(prior, values),
                notice = notice ?: prior.notice,
            )
        }
    }

    private fun readNotice(key: Key, r: ConfigReadResult): LayoutNotice = when (r) {
        is Refused -> LayoutNotice.BoardRefused(key, r.refusal)
        TimedOut -> LayoutNotice.Unanswered(key)
        Busy -> LayoutNotice.SlotBusy
        // A malformed answer, or a value of the wrong type for the slot.
        else -> LayoutNotice.Garbled(key)
    }

    /** The fresh stored layout with the edits staged over the earlier one kept. */
    private fun rebase(prior: LayoutState, values: Map<Key, Value>): BoardFields? {
        val fresh = Layout.fieldsFrom(values) ?: return null
        val stored = prior.stored ?: return fresh
        val staged = prior.staged ?: return fresh
        return Layout.delta(stored, staged).fold(fresh) { f, slot -> put(f, slot, slot.of(staged)) }
    }

    private fun put(f: BoardFields, slot: LayoutSlot, value: Value?): BoardFields =
        if (value == null) f.without(slot) else f.with(slot, value)

    override fun stage(slot: LayoutSlot, value: Value) = edit { put(it, slot, value) }

    override fun clear(slot: LayoutSlot) = edit { it.without(slot) }

    override fun revert(slot: LayoutSlot) = edit { f ->
        put(f, slot, _state.value.stored?.let { slot.of(it) })
    }

    override fun revertAll() = edit { _state.value.stored ?: it }

    /** Changes the staged layout; refused while armed, dropped while anything is in flight or
     *  before the layout was read. */
    private fun edit(change: (BoardFields) -> BoardFields) {
        if (isArmed()) return notice(LayoutNotice.ReadOnlyWhileArmed)
        _state.update { s ->
            if (s.busy || s.staged == null) s else s.copy(staged = change(s.staged))
        }
    }

    override fun apply() {
        val s = _state.value
        val board = s.board ?: return
        if (isArmed()) return notice(LayoutNotice.ReadOnlyWhileArmed)
        if (transport.attachedBoard.value == null) return notice(LayoutNotice.NotAttached)
        // Checking and writing need the whole layout, read.
        val staged = s.staged
        if (staged == null || s.unread.isNotEmpty()) return notice(LayoutNotice.NotRead)
        val part = s.part ?: return notice(LayoutNotice.ChipUnknown)
        val delta = s.delta
        if (delta.isEmpty() || s.busy) return
        Checks.checkPins(part, staged.values).firstOrNull()?.let {
            return notice(LayoutNotice.CheckRefused(it))
        }
        if (!op.tryLock()) return
        bootAtWrite = transport.telemetry.value[board]?.bootTag
        _state.update { it.copy(applying = true, notice = null) }
        scope.launch {
            try {
                write(board, applyOrder(delta, staged), staged)
                readSlots(board)
            } finally {
                updateFor(board) { it.copy(applying = false) }
                op.unlock()
                maybeRead()
            }
        }
    }

    /** Writes [order] to [board], stopping at the first slot the board does not take. */
    private suspend fun write(board: Int, order: List<LayoutSlot>, staged: BoardFields) {
        for (slot in order) {
            if (_state.value.board != board) return
            val want = slot.of(staged)
            // A cleared slot is unstored; the board echoes the field's default.
            val r = whenSlotFree {
                if (want != null) transport.writeConfig(slot.key, want, board)
                else transport.unstoreConfig(slot.key, slot.def.default, board)
            }
            val failed = writeNotice(slot.key, r)
            if (failed != null) return updateFor(board) { it.copy(notice = failed) }
            updateFor(board) { it.copy(written = it.written + slot.key) }
        }
    }

    private fun writeNotice(key: Key, r: ConfigWriteResult): LayoutNotice? = when (r) {
        is WriteVerified -> null
        is WriteMismatch -> LayoutNotice.Mismatch(key, r.wrote, r.stored)
        is Refused -> LayoutNotice.BoardRefused(key, r.refusal)
        is Malformed -> LayoutNotice.Garbled(key)
        TimedOut -> LayoutNotice.Unanswered(key)
        Busy -> LayoutNotice.SlotBusy
    }

    override fun dismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    private fun notice(n: LayoutNotice) {
        _state.update { it.copy(notice = n) }
    }

    /** Updates the state only while [board] is still the board on screen. */
    private fun updateFor(board: Int, change: (LayoutState) -> LayoutState) {
        _state.update { if (it.board == board) change(it) else it }
    }

    internal companion object {
        /** The order an apply writes in: clears first, so a pin a slot gives up is free before
         *  another slot takes it; otherwise in [Layout.SLOTS] order. */
        fun applyOrder(delta: List<LayoutSlot>, staged: BoardFields): List<LayoutSlot> =
            delta.sortedBy { it.of(staged) != null }
    }
}
