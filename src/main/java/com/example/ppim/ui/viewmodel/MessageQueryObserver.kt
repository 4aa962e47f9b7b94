/*
 * Collects a message-list flow in a coroutine on the given scope, hands each list to a callback
 * and publishes progress through state. observe saves a restart closure and starts collection;
 * retry reruns that closure only from FAILED, and stop cancels the job and drops the closure.
 * Before collecting, before each list is delivered and around each retry wait, the code checks
 * that the owner is still active and cancels if not.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Observes the Room message query while its owner stays active.
 *
 * A successful emission clears retry state. Room CursorWindow read failures
 * are retried internally until two retries are exhausted, then the state
 * becomes FAILED, from which [retry] can restart the query.
 */
class MessageQueryObserver(
    private val scope: CoroutineScope,
    private val isOwnerActive: () -> Boolean,
    private val log: (String, Throwable?) -> Unit
) {
    /**
     * The one running collection; start cancels any previous job before replacing it.
     */
    private var job: Job? = null
    /**
     * Holds the latest query and callback; after stop it is null, so retry does nothing until
     * observe runs again.
     */
    private var restart: (() -> Unit)? = null
    private val _state = MutableStateFlow(MessageQueryState.LOADING)
    val state: StateFlow<MessageQueryState> = _state.asStateFlow()

    fun observe(
        query: Flow<List<MessageEntity>>,
        onMessages: (List<MessageEntity>) -> Unit
    ) {
        stop()
        // Resetting here keeps start from seeing a stale FAILED and showing RETRYING for a new
        // query.
        _state.value = MessageQueryState.LOADING
        restart = { start(query, onMessages) }
        restart?.invoke()
    }

    fun retry() {
        // Calls in LOADING, READY or RETRYING are ignored.
        if (_state.value == MessageQueryState.FAILED && isOwnerActive()) {
            restart?.invoke()
        }
    }

    fun stop() {
        if (job != null) {
            log("stopped state=${_state.value}", null)
        }
        job?.cancel()
        job = null
        restart = null
    }

    private fun start(
        query: Flow<List<MessageEntity>>,
        onMessages: (List<MessageEntity>) -> Unit
    ) {
        job?.cancel()
        // A manual retry from FAILED shows RETRYING, not LOADING.
        _state.value = if (_state.value == MessageQueryState.FAILED) {
            MessageQueryState.RETRYING
        } else {
            MessageQueryState.LOADING
        }
        job = scope.launch {
            // Counters live inside each launch, so a manual retry starts with a full retry budget.
            var attemptsUsed = 0
            var lastSuccessfulCount: Int? = null
            ensureOwnerActive()
            query
                .onEach { messages ->
                    ensureOwnerActive()
                    if (attemptsUsed > 0) {
                        log("recovered retries=$attemptsUsed count=${messages.size}", null)
                    }
                    // Reset on every successful list, so the limit counts only consecutive
                    // failures.
                    attemptsUsed = 0
                    lastSuccessfulCount = messages.size
                }
                .retryWhen { error, _ ->
                    if (!isCursorWindowReadFailure(error)) return@retryWhen false
                    ensureOwnerActive()
                    attemptsUsed += 1
                    // With MAX_RETRIES of 2, the third consecutive failure stops retrying and the
                    // error reaches catch.
                    if (attemptsUsed > MAX_RETRIES) return@retryWhen false
                    _state.value = MessageQueryState.RETRYING
                    log(
                        "retry attempt=$attemptsUsed lastSuccessfulCount=$lastSuccessfulCount",
                        error
                    )
                    // First wait is 200 ms and the second is 500 ms.
                    delay(if (attemptsUsed == 1) 200L else 500L)
                    ensureOwnerActive()
                    true
                }
                .catch { error ->
                    if (!isCursorWindowReadFailure(error)) throw error
                    ensureOwnerActive()
                    _state.value = MessageQueryState.FAILED
                    log(
                        "failed attempts=$attemptsUsed lastSuccessfulCount=$lastSuccessfulCount",
                        error
                    )
                }
                .collect { messages ->
                    ensureOwnerActive()
                    // Every delivered list sets READY, which also ends RETRYING.
                    _state.value = MessageQueryState.READY
                    onMessages(messages)
                }
        }
    }

    private suspend fun ensureOwnerActive() {
        currentCoroutineContext().ensureActive()
        if (!isOwnerActive()) {
            log("cancelled reason=owner_changed", null)
            // This is the JVM cancellation type that coroutines use, so the job ends as cancelled
            // rather than failed.
            throw CancellationException("Message query owner changed")
        }
    }

    /**
     * Matches on message text only, so an IllegalStateException whose message reads "Couldn't read
     * row 5 from CursorWindow." qualifies.
     */
    private fun isCursorWindowReadFailure(error: Throwable): Boolean =
        error is IllegalStateException &&
            error.message?.startsWith("Couldn't read row ") == true &&
            error.message?.contains(" from CursorWindow.") == true

    private companion object {
        const val MAX_RETRIES = 2
    }
}
