/*
 * Maps source ids to network adapters. lookup returns a cached adapter if there is one; otherwise
 * it builds one by reflection from the fixed class-name table and caches it; otherwise it returns
 * the caller's fallback or the shared unavailable placeholder, and neither of those is cached.
 * register and lookup share one lock on the map.
 */
package com.velvovik.internal.services

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.mediation.AdapterPlaceholders
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * The registry of network adapters by source id. An adapter in the app is found by its class name
 * the first time its source is asked for; a source with no adapter is
 * [AdapterPlaceholders.unavailable].
 */
internal class AdapterLookup {
    private val adapters = HashMap<Int, MediationAdapterBase>()

    fun register(adapter: MediationAdapterBase) {
        // Keys by the adapter's own config source id and replaces any adapter already cached for
        // that id.
        synchronized(adapters) { adapters[adapter.config.sourceId] = adapter }
    }

    fun lookup(sourceId: Int, fallback: MediationAdapterBase? = null): MediationAdapterBase? {
        synchronized(adapters) {
            adapters[sourceId]?.let { return it }
            // A failed creation is not cached, so the next lookup of that id tries again.
            val adapter = KNOWN_ADAPTERS[sourceId]?.let { create(it) }
            if (adapter != null) {
                adapters[sourceId] = adapter
                return adapter
            }
        }
        return fallback ?: AdapterPlaceholders.unavailable
    }

    private fun create(className: String): MediationAdapterBase? = try {
        Class.forName(className).getDeclaredConstructor().newInstance() as MediationAdapterBase
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: Exception) {
        Log.println(Log.ERROR, "CAS.AI", "Adapter $className not created: $e")
        null
    }

    private companion object {
        /** Adapter class of each integrated network, by source id. */
        val KNOWN_ADAPTERS = mapOf(
            AdNetwork.SSPNET to "com.velvovik.adapters.madex.SspnetAdapter",
            AdNetwork.MINTEGRAL to "com.velvovik.adapters.mintegral.MintegralAdapter",
            AdNetwork.PANGLE to "com.velvovik.adapters.pangle.PangleAdapter",
            AdNetwork.PRADO to "com.velvovik.adapters.prado.PradoAdapter"
        )
    }
}
