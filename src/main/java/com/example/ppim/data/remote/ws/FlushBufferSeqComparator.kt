package com.example.ppim.data.remote.ws

/**
 * flush buffer 按 seq 升序；缺少 seq 时按 0 处理。
 */
internal class FlushBufferSeqComparator : Comparator<WsManager.WsEventEnvelope> {
    override fun compare(a: WsManager.WsEventEnvelope, b: WsManager.WsEventEnvelope): Int {
        // A missing seq sorts as 0, ahead of every positive seq.
        val seqA = a.json.get("seq")?.asLong ?: 0L
        val seqB = b.json.get("seq")?.asLong ?: 0L
        return seqA.compareTo(seqB)
    }
}
