/*
 * Probes routes in list order and returns the first passing both checks, or null if none do.
 */
package com.example.ppim.data.remote

object BackendRouteProbeSelector {
    /** 依次探测线路（跳过 exclude），返回第一个 API 与 WS 均探测成功的线路。 */
    suspend fun select(
        routes: List<Route>,
        exclude: Route?,
        probeApi: suspend (Route) -> Boolean,
        probeWs: suspend (Route) -> Boolean
    ): Route? {
        for (r in routes) {
            if (exclude != null && r == exclude) continue
            // `probeWs` runs only after `probeApi` succeeds, and exclusion uses `Route` equality.
            if (probeApi(r) && probeWs(r)) return r
        }
        return null
    }
}
