package com.example.ppim

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.example.ppim.data.remote.BackendRouteHolder
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Points the stored backend route (pp_backend_route / selected_route_v2) at [server] on this machine, and loads it. */
fun pointBackendRouteAt(context: Context, server: MockWebServer) = pointBackendRouteAt(context, server.port)

/** The same for a server on this machine's [port] (the stub server's). */
fun pointBackendRouteAt(context: Context, port: Int) {
    context.getSharedPreferences("pp_backend_route", Context.MODE_PRIVATE).edit()
        .putString("selected_route_v2", """{"api":"http://127.0.0.1:$port","ws":"ws://127.0.0.1:$port"}""")
        .commit()
    BackendRouteHolder.init(context)
    connectHostNetwork(context)
    installManifestProviders(context)
}

/**
 * Creates the manifest's content providers, as Android does when the app's process starts (Robolectric leaves them
 * out): androidx.startup's InitializationProvider starts ProcessLifecycleOwner. AppInitializer keeps what it started.
 */
@Suppress("UNCHECKED_CAST")
fun installManifestProviders(context: Context) {
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/**
 * Gives the host's default network what a connected device's has (Robolectric's has no capabilities, so the app
 * would think itself offline): internet, validated; the registered network callbacks hear of it, as a device's do.
 */
fun connectHostNetwork(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork ?: return
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
}

/** Runs the main looper (where viewModelScope resumes) until [condition] holds; fails after [timeoutMs]. */
fun awaitOnMainLooper(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
        Thread.sleep(20)
    }
}
