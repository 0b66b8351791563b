package com.dalvaro.remote

import com.ixlalin.protocol.config.Busy
import com.ixlalin.protocol.config.ReadValue
import com.ixlalin.protocol.config.Refused
import com.ixlalin.protocol.config.StagedValue
import com.ixlalin.protocol.config.TimedOut
import com.ixlalin.protocol.config.TuneMismatch
import com.ixlalin.protocol.config.TuneVerified
import com.ixlalin.protocol.config.WriteMismatch
import com.ixlalin.protocol.config.WriteVerified
import com.ixlalin.protocol.store.Fields
import com.ixlalin.protocol.store.Gains
import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.model.SetupFields
import com.dalvaro.remote.model.asLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The Tune screen's model: stages gains and references live on the selected motor controller,
 * saves them to flash or reverts them to it, and sets the drive bounds. [selectMotor] hands the
 * target chip's choice to the setup model, whose choice comes back through [selection].
 */
class TuneModel(
    private val transport: IxlalinTransport,
    private val scope: CoroutineScope,
    selection: Flow<TuneSelection>,
    private val selectMotor: (Int) -> Unit,
    /** Whether vehicle mode is armed; saves and bound changes are held back while it is. */
    private val isArmed: () -> Boolean,
) : TuneActions {

    internal val _state = MutableStateFlow(TuneState())
    val state: StateFlow<TuneState> = _state.asStateFlow()

    /** Serializes bus operations: one read, write or slide lane at a time. */
    internal val op = Mutex()

    /** Raised while an operation waits for [op]; the slide lane hands [op] over between writes. */
    internal var laneWanted = false

    /** The latest edit's token per (node, key); a converging mark expires only with its own token. */
    internal val markTokens = mutableMapOf<Pair<Int, Key>, Int>()

    /** Per (node, key), the values the ramp may still pass through: where it stood and every value staged since. */
    internal val hulls = mutableMapOf<Pair<Int, Key>, IntRange>()

    private var tokens = 0

    /** The board the phone is attached through; null while not attached. */
    private var session: Int? = null

    /** Whether the screen is showing. */
    private var visible = false

    /** Boards whose refresh has been started this session. */
    private val loaded = mutableSetOf<Int>()

    /** The latest value dragged (node, key, value), for the slide lane; the latest wins. */
    private var dragged: Triple<Int, Key, Int>? = null

    /** A release that came while [op] was held; committed once it frees. */
    private var deferred: Triple<Int, Key, Int>? = null

    init {
        val onSession = SessionCallback(this)
        val onSelection = SelectionCallback(this)
        scope.launch { transport.attachedBoard.collect { onSession(it) } }
        scope.launch { selection.collect { onSelection(it) } }
    }

    /** A new session, or none: every board's values are stale until read again. */
    internal suspend fun onSession(session: Int?) {
        if (session == this.session) return
        this.session = session
        loaded.clear()
        markTokens.clear()
        hulls.clear()
        _state.update { s ->
            s.copy(boards = s.boards.mapValues { (_, b) -> b.copy(stale = true, converging = emptyMap()) })
        }
        maybeRefresh()
    }

    internal suspend fun onSelection(selection: TuneSelection) {
        _state.update { it.copy(motors = selection.motors, target = selection.selected) }
        maybeRefresh()
    }

    override fun onShown() {
        visible = true
        maybeRefresh()
    }

    override fun onHidden() {
        // Work already running is not cancelled; only later refreshes stop.
        visible = false
    }

    /** Refreshes the target while shown, unless its refresh already started this session. */
    internal fun maybeRefresh() {
        val node = _state.value.target ?: return
        if (visible && session != null && node !in loaded) refresh()
    }

    /** Reads the target's staged and flash values, its gain maxima and its drive bounds. */
    override fun refresh() {
        val node = _state.value.target ?: return
        if (_state.value.reading) return
        if (session == null) return notice(TuneNotice.NotAttached)
        loaded += node
        _state.update { it.copy(reading = true) }
        launchOp(false, { readAll(node, node) }) { it.copy(reading = false) }
    }

    /** Every read of a refresh, in order; the gains are fresh only once all of them landed. */
    private suspend fun readAll(node: Int, board: Int) {
        val keys = _state.value.liveKeys
        for (key in keys) if (!readStaged(node, board, key)) return
        for (key in keys) if (!readFlash(node, board, key)) return
        for (index in 0 until Gains.COUNT) {
            val key = Gains.key(Fields.CONTROL_GAIN_MAX.id, index)
            val max = readNumber(board, key) ?: return
            update(node) { it.copy(maxima = it.maxima + (index to max)) }
        }
        for (field in SetupFields.DRIVE_BOUNDS) if (!readBound(node, board, field.key)) return
        update(node) { it.copy(stale = false) }
    }

    override fun selectTarget(address: Int) {
        selectMotor(address)
    }

    override fun slide(key: Key, value: Int) {
        val node = _state.value.target ?: return
        dragged = Triple(node, key, value)
        // The lane runs only while op is free; a drag during another operation waits for its release.
        if (!op.tryLock()) return
        _state.update { it.copy(writing = true) }
        launchOp(true, { slideLane() }) { it.copy(writing = false) }
    }

    /** Stages the latest dragged value until none is left or an operation asks for [op]. */
    private suspend fun slideLane() {
        while (!laneWanted) {
            val (node, key, value) = dragged ?: return
            dragged = null
            if (!stage(node, node, key, value)) return
        }
    }

    override fun slideEnd(key: Key, value: Int) {
        val node = _state.value.target ?: return
        dragged = null
        if (session == null) return notice(TuneNotice.NotAttached)
        release(node, key, value)
    }

    /** Commits a released value, or holds it until the running operation ends. */
    private fun release(node: Int, key: Key, value: Int) {
        if (!op.tryLock()) {
            deferred = Triple(node, key, value)
            return
        }
        _state.update { it.copy(writing = true) }
        launchOp(true, { stageAndReread(node, node, key, value) }) { it.copy(writing = false) }
    }

    /** Commits the release held back while an operation ran. */
    internal fun flushDeferredRelease() {
        val (node, key, value) = deferred ?: return
        deferred = null
        release(node, key, value)
    }

    override fun save() {
        if (isArmed()) return notice(TuneNotice.SaveWhileArmed)
        val s = _state.value
        val dirty = s.unsavedKeys.associateWith { s.gains.staged.getValue(it) }
        if (dirty.isEmpty()) return
        write { node, board -> SaveLoop(dirty, this)(node, board) }
    }

    override fun revert() {
        val s = _state.value
        val targets = s.unsavedKeys.associateWith { s.gains.flash.getValue(it) }
        if (targets.isEmpty()) return
        write { node, board -> RevertLoop(targets, this)(node, board) }
    }

    override fun setBound(key: Key, value: Int) {
        if (isArmed()) return notice(TuneNotice.BoundWhileArmed)
        val field = SetupFields.DRIVE_BOUNDS.firstOrNull { it.key == key } ?: return
        val wanted = field.parse(value.toString())?.takeIf(field::accepts)
            ?: return notice(TuneNotice.BoundOutOfRange(key))
        write { node, board ->
            val r = transport.writeConfig(key, wanted, board)
            if (r !is WriteVerified) failed(key, r, value)
            // Reread either way, so the row shows what the board holds.
            readBound(node, board, key)
        }
    }

    override fun dismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    /** Runs a write [block] on the target once [op] is free. */
    private fun write(block: suspend (Int, Int) -> Unit) {
        val node = _state.value.target ?: return
        if (session == null) return notice(TuneNotice.NotAttached)
        _state.update { it.copy(writing = true) }
        launchOp(false, { WriteBlock(block, node, node).run() }) { it.copy(writing = false) }
    }

    private fun launchOp(now: Boolean, block: suspend () -> Unit, unmark: (TuneState) -> TuneState) {
        scope.launch { LaunchOpBlock(now, this@TuneModel, block, unmark).run() }
    }

    // ── exchanges: each records what the board answered and is false when it answered otherwise ──

    /** Writes [value] to flash. */
    internal suspend fun persist(key: Key, value: Int, board: Int): Boolean {
        val r = transport.writeConfig(key, Value.I16(value), board)
        return r is WriteVerified || failed(key, r, value)
    }

    /** Reads the flash value of [key]. */
    internal suspend fun readFlash(node: Int, board: Int, key: Key): Boolean {
        val v = readNumber(board, key) ?: return false
        update(node) { it.copy(flash = it.flash + (key to v)) }
        return true
    }

    /** Reads the staged value of [key]. */
    internal suspend fun readStaged(node: Int, board: Int, key: Key): Boolean {
        val r = transport.readTune(key, board)
        if (r !is StagedValue) return failed(key, r)
        update(node) { it.copy(staged = it.staged + (key to r.value)) }
        return true
    }

    internal suspend fun stageAndReread(node: Int, board: Int, key: Key, value: Int): Boolean =
        stage(node, board, key, value) && readStaged(node, board, key)

    /** Stages [value] live; a staged gain is marked converging while the board ramps to it. */
    private suspend fun stage(node: Int, board: Int, key: Key, value: Int): Boolean {
        val from = _state.value.boards[node]?.staged?.get(key)
        val r = transport.writeTune(key, value, board)
        // A mismatching echo is still what the board staged.
        val staged = when (r) {
            is TuneVerified -> r.staged
            is TuneMismatch -> r.staged
            else -> null
        }
        if (staged != null) {
            update(node) { it.copy(staged = it.staged + (key to staged)) }
            if (key.fieldId == Gains.CONTROL_SF_GAINS) converge(node, key, from ?: staged, staged)
        }
        return r is TuneVerified || failed(key, r, value)
    }

    /** Marks [key] converging for as long as the ramp may take to reach [to] from anywhere in its hull. */
    private fun converge(node: Int, key: Key, from: Int, to: Int) {
        val id = node to key
        val was = hulls[id] ?: (from..from)
        val hull = minOf(was.first, to)..maxOf(was.last, to)
        hulls[id] = hull
        val token = ++tokens
        markTokens[id] = token
        val bound = Gains.Ramp.boundMs(key.index, maxOf(to - hull.first, hull.last - to))
        update(node) { it.copy(converging = it.converging + (key to bound)) }
        scope.launch { StagedExpiry(bound, this@TuneModel, id, token, node, key).run() }
    }

    private suspend fun readBound(node: Int, board: Int, key: Key): Boolean {
        val v = readNumber(board, key) ?: return false
        update(node) { it.copy(bounds = it.bounds + (key to v)) }
        return true
    }

    /** A config read of [key] as a number; null, with the notice set, when it did not give one. */
    private suspend fun readNumber(board: Int, key: Key): Int? {
        val r = transport.readConfig(key, board)
        val v = (r as? ReadValue)?.value?.asLong()?.toInt()
        if (v == null) failed(key, r)
        return v
    }

    /** Sets the notice for a [result] that was not the one asked for; [wrote] is the value sent. Always false. */
    private fun failed(key: Key, result: Any, wrote: Int? = null): Boolean {
        notice(
            when (result) {
                Busy -> TuneNotice.SlotBusy
                TimedOut -> TuneNotice.Unanswered(key)
                is Refused -> TuneNotice.BoardRefused(key, result.refusal)
                is TuneMismatch -> TuneNotice.Mismatch(key, result.wrote, result.staged)
                is WriteMismatch -> TuneNotice.Mismatch(key, wrote ?: 0, result.stored?.asLong()?.toInt())
                // Malformed, or a value that is not a number.
                else -> TuneNotice.Garbled(key)
            },
        )
        return false
    }

    /** Edit one board's gains, starting from an empty record if there is none. */
    internal fun update(node: Int, edit: (BoardGains) -> BoardGains) {
        _state.update { s -> s.copy(boards = s.boards + (node to edit(s.boards[node] ?: BoardGains()))) }
    }

    private fun notice(note: TuneNotice) {
        _state.update { it.copy(notice = note) }
    }
}
