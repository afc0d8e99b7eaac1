/*
 * Implements a publish/subscribe client that encodes requests as protobuf frames over a transport
 * opened lazily by the first request. Public methods and transport callbacks post their work to
 * one executor, so maps, queues and most flags are touched only inside executor tasks;
 * isDisconnected and isClosed read the two volatile flags directly. Each request gets a UUID
 * request_id and a pending entry with a timeout, and is then sent or queued until the socket
 * opens; acks and history batches settle those entries. After an unintended close the client
 * rejects pending requests, schedules a reconnect with jittered backoff and then replays retained
 * subscriptions. A welcome guard and a ping watchdog cancel connections on which the server goes
 * quiet.
 */
package live.videosdk.rtc.android.lib.pubsub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import live.videosdk.rtc.android.lib.PubSubMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Ack
import live.videosdk.rtc.android.lib.pubsub.proto.ClientMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Ping
import live.videosdk.rtc.android.lib.pubsub.proto.Pong
import live.videosdk.rtc.android.lib.pubsub.proto.Publish
import live.videosdk.rtc.android.lib.pubsub.proto.ServerBatch
import live.videosdk.rtc.android.lib.pubsub.proto.ServerEnvelope
import live.videosdk.rtc.android.lib.pubsub.proto.ServerMessage
import live.videosdk.rtc.android.lib.pubsub.proto.Subscribe
import live.videosdk.rtc.android.lib.pubsub.proto.Unsubscribe
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * PubSub client over a binary WebSocket transport.
 *
 * All client state is handled on a single executor thread. Public calls and
 * transport callbacks are posted to that executor.
 */
class PubSubFastWsClient @JvmOverloads constructor(
    private val url: String,
    private val peerId: String,
    private val senderName: String,
    private val events: PubSubFastWsEvents,
    private val transportFactory: PubSubTransportFactory = OkHttpPubSubTransportFactory(),
    private val executor: ScheduledExecutorService = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
        Thread(runnable, "pubsub-fastws").apply { isDaemon = true }
    }).apply {
        // Cancelled timeouts and guards leave the queue at once instead of waiting out their
        // delay, and the next line stops delayed tasks from running after close() calls
        // shutdown().
        removeOnCancelPolicy = true
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
    },
    private val welcomeTimeoutMs: Long = 10_000L,
) {
    // Set only by close(). It is volatile because isClosed() reads it from caller threads. Once
    // true, no new connection is made and handleClosed skips the reconnect.
    @Volatile private var intentionalClose = false
    // True from handleOpen until handleClosed or close(). It decides whether sendOrQueue writes to
    // the transport or to outQueue.
    private var socketOpen = false
    // Counts consecutive closes since the last successful open. It feeds reconnectDelayMs and is
    // reset to 0 in handleOpen.
    private var reconnectAttempt = 0
    // True from an unintended close until the next open. While it is set, subscribe, unsubscribe
    // and publish fail at once with ERROR_DISCONNECTED instead of queueing.
    @Volatile
    private var reconnecting = false
    private var closeCount = 0
    // Set by handleClosed so that the next handleOpen resends every retained subscription once.
    private var needsReplay = false
    // Non-null while a connection is being made or is open, so ensureConnected never starts a
    // second one.
    private var transport: PubSubTransport? = null
    // Encoded frames produced before the socket opened. handleOpen flushes them in order, and
    // handleClosed and close() discard them.
    private val outQueue = ArrayDeque<ByteArray>()

    // Callbacks of an outstanding request, keyed by request_id.
    private class Pending(
        val onError: (String) -> Unit,
        val onSettled: (() -> Unit)?,
        val timeout: ScheduledFuture<*>?,
        val onRejected: ((String) -> Unit)? = null,
    )

    // Subscription, retained for replay after a reconnect.
    private class Subscription(
        val requestId: String,
        val topic: String,
        val config: PubSubWireSubscribeConfig,
        val sink: PubSubHistorySink,
        val onRejected: (String) -> Unit,
    ) {
        // Once set, later history batches for this subscription are ignored, and handleAck does
        // not send another empty final history batch.
        var historyDone = false
        // True once the subscribe went out on an open socket; replays then ask for no old messages.
        var established = false
    }

    // Entries leave this map through settlePending, rejectAllPending or their own timeout task,
    // and each of these removes the entry before calling back.
    private val pending = HashMap<String, Pending>()
    // Keyed by the subscribe request_id, not by topic, so several entries can share a topic.
    // Insertion order makes replay resubscribe in the original order.
    private val subscriptions = LinkedHashMap<String, Subscription>()
    // Active old-message replay per topic. Batches can omit request_id.
    private val activeReplayByTopic = HashMap<String, ArrayDeque<String>>()

    // Holds the highest seq_num seen per topic in live batches. It is cleared on close,
    // unsubscribe, disconnect and after a gap batch, so that counting restarts.
    private val lastSeqByTopic = HashMap<String, Long>()

    private var watchdog: ScheduledFuture<*>? = null
    private var welcomeGuard: ScheduledFuture<*>? = null
    // Taken from the server's welcome frame. A value of 0 or less disables the watchdog.
    private var pingIntervalMs = 0
    // Monotonic milliseconds from nowMs(), refreshed by every incoming frame, including malformed
    // ones.
    private var lastFrameAtMs = 0L
    private var lastPingAtMs = 0L
    private var lastPingSeq = 0L

    // SimpleDateFormat keeps mutable state, so both formats are used only from executor tasks.
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    // Expects three fraction digits and an offset without a colon, which is the form
    // parseTimestamp builds.
    private val isoParseFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    // True only while waiting to reconnect after an unintended close; false before the first
    // connection and after close().
    fun isDisconnected(): Boolean = reconnecting

    fun isClosed(): Boolean = intentionalClose

    // The attempt is clamped to 0..5 and used to shift the 1 s base, so attempt 3 gives 8000 and
    // attempt 5 gives 32000, capped to 30000. Jitter is ±25%, so 30000 becomes 22500..37500.
    // Attempt 0 gives 750..1250, and anything below 1000 is raised to 1000.
    internal fun reconnectDelayMs(attempt: Int): Long {
        val uncappedDelay = RECONNECT_BASE_DELAY_MS shl attempt.coerceIn(0, 5)
        val cappedDelay = minOf(uncappedDelay, RECONNECT_MAX_DELAY_MS)
        val maxJitter = cappedDelay * RECONNECT_JITTER_RATIO
        val jitter = (maxJitter * (ThreadLocalRandom.current().nextDouble() * 2.0 - 1.0)).toLong()
        return maxOf(RECONNECT_BASE_DELAY_MS, cappedDelay + jitter)
    }

    // Once close() has shut the executor down, posted tasks are dropped silently, so the callbacks
    // of later calls never run.
    private fun post(task: () -> Unit) {
        try {
            executor.execute(task)
        } catch (_: RejectedExecutionException) {
            // The executor was shut down by close().
        }
    }

    // Same as the four-argument form, with a no-op error callback.
    fun subscribe(
        topic: String,
        config: PubSubWireSubscribeConfig,
        sink: PubSubHistorySink,
    ) {
        subscribe(topic, config, sink) {}
    }

    fun subscribe(
        topic: String,
        config: PubSubWireSubscribeConfig,
        sink: PubSubHistorySink,
        onError: PubSubErrorCallback,
    ) {
        // Checked inside the task, so it reflects the state when the task runs, not when subscribe
        // was called.
        post {
            if (intentionalClose || reconnecting) {
                onError.onError(ERROR_DISCONNECTED)
                return@post
            }

            // This id is also the subscription key and is reused on replay, so acks and history
            // batches after a reconnect match the same entry.
            val requestId = UUID.randomUUID().toString()
            val subscription = Subscription(
                requestId = requestId,
                topic = topic,
                config = config,
                sink = sink,
                onRejected = { onError.onError(it) },
            )
            subscriptions[requestId] = subscription
            // The onError here is empty, so timeouts and disconnects are silent for subscribes;
            // only a negative ack reaches the caller, through the subscription's onRejected.
            addPending(requestId, {})

            // When no transport exists, this starts the connection and the frame waits in
            // outQueue.
            sendOrQueue(ClientMessage(subscribe = subscribeFrame(topic, config, requestId)))

            // A subscribe queued before the socket opened is marked established by handleOpen
            // after the flush.
            if (socketOpen) {
                subscription.established = true
            }
        }
    }

    fun unsubscribe(topic: String) {
        unsubscribe(topic) {}
    }

    fun unsubscribe(topic: String, onError: PubSubErrorCallback) {
        post {
            if (intentionalClose || reconnecting) {
                onError.onError(ERROR_DISCONNECTED)
                return@post
            }

            // Removes every subscription on the topic before the server confirms, whatever
            // request_id it had.
            subscriptions.values.removeAll { it.topic == topic }
            activeReplayByTopic.remove(topic)
            lastSeqByTopic.remove(topic)

            val requestId = UUID.randomUUID().toString()
            // The no-op onError makes timeouts and disconnects silent; a negative ack reaches the
            // caller through onRejected in handleAck.
            addPending(
                requestId = requestId,
                onError = {},
                onRejected = { onError.onError(it) },
            )
            sendOrQueue(ClientMessage(unsubscribe = Unsubscribe(topic = topic, request_id = requestId)))
        }
    }

    fun publish(
        topic: String,
        message: String,
        payload: JSONObject?,
        persist: Boolean,
        sendOnly: List<String>,
        onError: PubSubErrorCallback,
    ) {
        post {
            if (intentionalClose || reconnecting) {
                onError.onError(ERROR_DISCONNECTED)
                return@post
            }
            val requestId = UUID.randomUUID().toString()
            // Timeouts, disconnects and negative acks all reach the caller's onError for a
            // publish.
            addPending(requestId, { onError.onError(it) })

            // A null payload is sent as zero bytes; receivers parse a payload only when its text
            // starts with "{".
            val payloadBytes = (payload?.toString() ?: "").toByteArray(Charsets.UTF_8)
            sendOrQueue(
                ClientMessage(
                    publish = Publish(
                        topic = topic,
                        payload = payloadBytes.toByteString(),
                        message = message,
                        send_only = sendOnly,
                        timestamp = isoFormat.format(Date()),
                        sender_id = peerId,
                        sender_name = senderName,
                        persist = persist,
                        message_id = UUID.randomUUID().toString(),
                        request_id = requestId,
                    ),
                ),
            )
        }
    }

    // Clears all state, rejects pending requests with "pubsub client closed", closes the transport
    // with code 1000 and shuts the executor down, after which post() drops every task.
    fun close() {
        post {
            intentionalClose = true
            stopWatchdog()
            stopWelcomeGuard()
            rejectAllPending("pubsub client closed")
            subscriptions.clear()
            activeReplayByTopic.clear()
            lastSeqByTopic.clear()
            outQueue.clear()
            transport?.close(1000, "client closed")
            transport = null
            socketOpen = false
            executor.shutdown()
        }
    }

    // ensureConnected runs first so that a request made while idle opens the socket. Frames are
    // encoded before queueing, so queued bytes are sent unchanged when the socket opens.
    private fun sendOrQueue(msg: ClientMessage) {
        ensureConnected()
        val bytes = ClientMessage.ADAPTER.encode(msg)
        if (socketOpen) {
            transport?.send(bytes)
        } else {
            // Flushed when the socket opens; replay handles resubscribes after reconnect.
            outQueue.add(bytes)
        }
    }

    // Listener callbacks are reposted to the executor, so transport threads never touch client
    // state directly.
    private fun ensureConnected() {
        if (transport != null || intentionalClose) return
        transport = transportFactory.connect(
            url = url,
            listener = object : PubSubTransportListener {
                override fun onOpen() = post { handleOpen() }

                override fun onFrame(bytes: ByteArray) = post { handleFrame(bytes) }

                override fun onClosed() = post { handleClosed() }
            },
        )
    }

    // The welcome guard starts before anything is sent, which gives the server welcomeTimeoutMs to
    // answer. Queued frames go out before replayed subscribes.
    private fun handleOpen() {
        socketOpen = true
        reconnecting = false
        reconnectAttempt = 0
        startWelcomeGuard()
        while (outQueue.isNotEmpty()) transport?.send(outQueue.removeFirst())
        // Resubscribe after a reconnect; established subscriptions ask for no old messages.
        if (needsReplay) {
            needsReplay = false
            subscriptions.values.forEach { sub ->
                val replayConfig = if (sub.established) sub.config.copy(oldMessageLimit = 0) else sub.config
                // A new pending entry is needed because handleClosed rejected the earlier one. The
                // socket is now open, so sendOrQueue sends at once.
                addPending(sub.requestId, {})
                sendOrQueue(ClientMessage(subscribe = subscribeFrame(sub.topic, replayConfig, sub.requestId)))
            }
        }
        // Every subscription has now been sent on an open socket.
        subscriptions.values.forEach { it.established = true }
    }

    // Clears per-connection state for every close, intended or not. Subscriptions survive so they
    // can be replayed. Pending requests get ERROR_DISCONNECTED, so publish callers see it while
    // subscribe callers get their empty onError.
    private fun handleClosed() {
        socketOpen = false
        transport = null
        stopWatchdog()
        stopWelcomeGuard()
        rejectAllPending(ERROR_DISCONNECTED)
        activeReplayByTopic.clear()
        lastSeqByTopic.clear()
        outQueue.clear()
        if (intentionalClose) return
        reconnecting = true
        needsReplay = true
        ++closeCount
        // Exponential backoff with jitter spreads simultaneous retries.
        executor.schedule(Runnable { reconnect() }, reconnectDelayMs(reconnectAttempt++), TimeUnit.MILLISECONDS)
    }

    // Does nothing if close() ran or a transport appeared during the delay.
    private fun reconnect() {
        if (intentionalClose || transport != null) return
        ensureConnected()
    }

    // Builds the frame for both the first subscribe and the replay, stamping peerId on it.
    private fun subscribeFrame(
        topic: String,
        config: PubSubWireSubscribeConfig,
        requestId: String,
    ): Subscribe = Subscribe(
        topic = topic,
        peer_id = peerId,
        old_message_limit = config.oldMessageLimit,
        realtime_overflow = config.realtimeOverflow,
        queue_size = config.queueSize,
        request_id = requestId,
        new_message_limit = config.newMessageLimit,
    )

    // The timeout task removes the entry before calling onError, so a later ack finds nothing and
    // is ignored. If the executor is already shut down, the entry gets no timeout.
    private fun addPending(
        requestId: String,
        onError: (String) -> Unit,
        onSettled: (() -> Unit)? = null,
        onRejected: ((String) -> Unit)? = null,
    ) {
        val timeout = try {
            executor.schedule(Runnable {
                if (pending.remove(requestId) != null) onError("request timed out")
            }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            null
        }
        pending[requestId] = Pending(
            onError = onError,
            onSettled = onSettled,
            timeout = timeout,
            onRejected = onRejected,
        )
    }

    // Returns null for unknown or already settled ids, and callers use that to ignore late or
    // duplicate replies.
    private fun settlePending(requestId: String): Pending? {
        val entry = pending.remove(requestId)
        entry?.timeout?.cancel(false)
        return entry
    }

    // Snapshots and clears the map first, so it is already empty when any callback runs.
    private fun rejectAllPending(reason: String) {
        val entries = pending.values.toList()
        pending.clear()
        entries.forEach { entry ->
            entry.timeout?.cancel(false)
            entry.onError(reason)
        }
    }

    // lastFrameAtMs is updated before decoding, so even an undecodable frame counts as a sign of
    // life for the watchdog.
    private fun handleFrame(bytes: ByteArray) {
        lastFrameAtMs = nowMs()
        val env = try {
            ServerEnvelope.ADAPTER.decode(bytes)
        } catch (_: Throwable) {
            // Malformed frame: drop it and keep running.
            return
        }
        try {
            // Only the first field present among welcome, ping, ack and batch is handled. The
            // welcome ends the guard and starts the watchdog with the server's interval.
            env.welcome?.let {
                stopWelcomeGuard()
                pingIntervalMs = it.ping_interval_ms
                lastPingAtMs = nowMs()
                startWatchdog()
                return
            }
            env.ping?.let { handlePing(it); return }
            env.ack?.let { handleAck(it); return }
            env.batch?.let { handleBatch(it); return }
        } catch (_: Throwable) {
            // Drop an unexpected message rather than crashing the executor thread.
        }
    }

    // Echoes the ping's seq back to the server; the pong is queued if the socket is not open.
    private fun handlePing(ping: Ping) {
        lastPingAtMs = nowMs()
        lastPingSeq = ping.seq
        sendOrQueue(ClientMessage(pong = Pong(seq = ping.seq)))
    }

    // Based on nanoTime, so it is unaffected by wall-clock changes and only differences between
    // readings are meaningful.
    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    // With an interval of 5000, the first check runs after 10 s and then every 5 s.
    private fun startWatchdog() {
        stopWatchdog()
        if (pingIntervalMs <= 0) return
        lastFrameAtMs = nowMs()
        watchdog = executor.scheduleWithFixedDelay(
            { checkServerLiveness() },
            2L * pingIntervalMs,
            pingIntervalMs.toLong(),
            TimeUnit.MILLISECONDS,
        )
    }

    private fun stopWatchdog() {
        watchdog?.cancel(false)
        watchdog = null
    }

    // Started on every open. If no welcome stops it within welcomeTimeoutMs, it stops the watchdog
    // and cancels the transport.
    private fun startWelcomeGuard() {
        stopWelcomeGuard()
        welcomeGuard = executor.schedule(Runnable {
            welcomeGuard = null
            // No welcome arrived in time: abort the connection.
            stopWatchdog()
            transport?.cancel()
        }, welcomeTimeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun stopWelcomeGuard() {
        welcomeGuard?.cancel(false)
        welcomeGuard = null
    }

    // Aborts the connection when no frame arrived for two ping intervals.
    private fun checkServerLiveness() {
        // With an interval of 5000, a connection whose last frame arrived 10001 ms ago is
        // cancelled, while one at exactly 10000 ms is kept.
        if (nowMs() - lastFrameAtMs <= 2L * pingIntervalMs) return
        stopWatchdog()
        transport?.cancel()
    }

    // An ack for an unknown or already settled id is ignored. A negative ack removes the
    // subscription so it is not replayed, then calls the subscription's onRejected, the entry's
    // onRejected (set by unsubscribe) and the entry's onError (set by publish), in that order.
    private fun handleAck(ack: Ack) {
        val entry = settlePending(ack.request_id) ?: return
        if (!ack.ok) {
            val reason = ack.error.ifEmpty { "rejected" }
            subscriptions.remove(ack.request_id)?.onRejected(reason)
            entry.onRejected?.invoke(reason)
            entry.onError(reason)
            return
        }
        // A successful ack closes the history phase if it is still open.
        subscriptions[ack.request_id]?.let { sub ->
            if (!sub.historyDone) {
                sub.historyDone = true
                sub.sink.onHistoryBatch(emptyList(), true)
            }
        }
        entry.onSettled?.invoke()
    }

    private fun handleBatch(batch: ServerBatch) {
        when (batch.batch_type) {
            "old-messages" -> handleHistoryBatch(batch)
            "messages" -> handleLiveBatch(batch)
            "gap" -> {
                // For example, start_seq 11 and end_seq 15 report 5 dropped messages.
                val dropped = (batch.end_seq - batch.start_seq + 1L).toInt()
                if (dropped > 0) events.onMessageDrop(batch.topic, dropped)
                // Restart sequence tracking after the gap.
                lastSeqByTopic.remove(batch.topic)
            }
            else -> { /* unknown batch type: ignore */ }
        }
    }

    // A batch that carries a request_id settles that pending entry and registers the id in the
    // topic's replay queue. A batch without one is credited to the oldest active replay on the
    // topic. The final batch removes its id from the queue.
    private fun handleHistoryBatch(batch: ServerBatch) {
        val topic = batch.topic
        val replayId: String? = when {
            batch.request_id.isNotEmpty() -> {
                settlePending(batch.request_id)
                activeReplayByTopic.getOrPut(topic) { ArrayDeque() }.let { if (batch.request_id !in it) it.add(batch.request_id) }
                batch.request_id
            }
            else -> activeReplayByTopic[topic]?.firstOrNull()
        }

        if (batch.is_last && replayId != null) {
            activeReplayByTopic[topic]?.let { queue ->
                queue.remove(replayId)
                if (queue.isEmpty()) activeReplayByTopic.remove(topic)
            }
        }

        // Batches that match no subscription are dropped, but only after the replay queue
        // bookkeeping.
        val sub = replayId?.let { subscriptions[it] } ?: return
        if (sub.historyDone) return
        if (batch.is_last) sub.historyDone = true
        sub.sink.onHistoryBatch(decodePayloads(batch), batch.is_last)
    }

    private fun handleLiveBatch(batch: ServerBatch) {
        // Undecodable items are skipped. Any drop count is reported before the messages, and each
        // event fires at most once per batch.
        val messages = ArrayList<live.videosdk.rtc.android.lib.PubSubMessage>(batch.payloads.size)
        var dropped = 0
        for (payload in batch.payloads) {
            val sm = try {
                ServerMessage.ADAPTER.decode(payload)
            } catch (_: Throwable) {
                // Skip one malformed item, keep delivering the rest.
                continue
            }
            // A seq_num of 0 or less is treated as unsequenced and does not affect drop counting.
            if (sm.seq_num > 0) {
                val last = lastSeqByTopic[batch.topic]
                // If the last seq was 7 and 10 arrives, 2 drops are counted (8 and 9). maxOf stops
                // an older seq from lowering the tracked value.
                if (last != null && sm.seq_num - last > 1) dropped += (sm.seq_num - last - 1).toInt()
                lastSeqByTopic[batch.topic] = maxOf(last ?: 0L, sm.seq_num)
            }
            messages.add(sm.toPubSubMessage(batch.topic))
        }
        if (dropped > 0) events.onMessageDrop(batch.topic, dropped)
        if (messages.isNotEmpty()) events.onLiveBatch(batch.topic, messages)
    }

    // Builds the history list, skipping undecodable items so the rest of the batch is still
    // delivered.
    private fun decodePayloads(batch: ServerBatch): List<live.videosdk.rtc.android.lib.PubSubMessage> {
        val out = ArrayList<live.videosdk.rtc.android.lib.PubSubMessage>(batch.payloads.size)
        for (payload in batch.payloads) {
            // A malformed history item must not abort the whole batch.
            out += try {
                ServerMessage.ADAPTER.decode(payload).toPubSubMessage(batch.topic)
            } catch (_: Throwable) {
                continue
            } ?: continue
        }
        return out
    }

    // The timestamp keeps the message's default when it cannot be parsed, and the payload is
    // parsed as JSON only when its text starts with "{".
    private fun ServerMessage.toPubSubMessage(topic: String): live.videosdk.rtc.android.lib.PubSubMessage =
        live.videosdk.rtc.android.lib.PubSubMessage().also { msg ->
            msg.topic = topic
            msg.message = this.message
            msg.senderId = this.sender_id
            msg.senderName = this.sender_name
            msg.id = this.message_id
            parseTimestamp(this.timestamp)?.let { msg.timestamp = it }
            val payloadText = this.payload.utf8()
            if (payloadText.startsWith("{")) {
                try {
                    msg.payload = JSONObject(payloadText)
                } catch (_: Throwable) {
                    // Leave the payload unset on malformed JSON instead of throwing.
                }
            }
        }

    // Normalizes an RFC 3339 style timestamp to the millisecond and RFC 822 offset form
    // that isoParseFormat expects; returns null when it cannot be parsed.
    private fun parseTimestamp(raw: String): Long? {
        // A fraction of "5" becomes "500" and "123456" becomes "123". An offset of "+05:30"
        // becomes "+0530", and a missing offset or "Z" becomes "+0000".
        val match = TIMESTAMP_RX.matchEntire(raw) ?: return null
        val base = match.groupValues[1]
        val frac = match.groupValues[2].padEnd(3, '0').take(3)
        val offset = match.groupValues[3].let { if (it.isEmpty() || it == "Z") "+0000" else it.replace(":", "") }
        return runCatching { isoParseFormat.parse("$base.$frac$offset")?.time }.getOrNull()
    }

    companion object {
        /**
         * Passed to onError for calls made while reconnecting or closed, and to every pending
         * request when the socket closes.
         */
        const val ERROR_DISCONNECTED = "Operation Timeout."
        /**
         * Group 1 is the date and time to the second, group 2 is the optional fraction of any
         * length, and group 3 is the optional Z or offset, with or without a colon.
         */
        val TIMESTAMP_RX = Regex("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?$")
        private const val RECONNECT_BASE_DELAY_MS = 1_000L
        private const val RECONNECT_MAX_DELAY_MS = 30_000L
        private const val RECONNECT_JITTER_RATIO = 0.25
        /**
         * How long a request may stay pending before its onError gets "request timed out".
         */
        private const val REQUEST_TIMEOUT_MS = 30_000L
    }
}
