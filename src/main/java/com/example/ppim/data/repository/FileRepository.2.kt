package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/** Maximum number of fileIds sent per file STS request. */
internal const val FILE_STS_BATCH_LIMIT = 9

/**
 * For example, 20 ids give batches of 9, 9 and 2; an empty list gives no batches.
 */
internal fun <T> chunkForFileSts(items: List<T>): List<List<T>> =
    items.chunked(FILE_STS_BATCH_LIMIT)

/**
 * Runs [block] as a flow; any failure other than cancellation is logged
 * and emitted as a [Resource] error.
 */
internal fun <T> uploadResourceFlow(
    failureLog: String,
    logFailure: (String, Throwable) -> Unit = { msg, err -> L.e(msg, err) },
    block: suspend FlowCollector<Resource<T>>.() -> Unit,
): Flow<Resource<T>> =
    flow {
        // Only failures thrown here are caught; errors raised by the downstream collector still
        // propagate.
        block()
    }.catch { e ->
        if (e is CancellationException) throw e
        logFailure(failureLog, e)
        // Emitted after logging, so the error still reaches collectors as a value.
        emit(e.toResourceError())
    }
