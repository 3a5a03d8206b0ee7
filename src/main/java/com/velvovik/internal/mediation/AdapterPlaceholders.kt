package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase

internal object AdapterPlaceholders {
    /** Stands for a source whose network adapter is not in the app: its requests fail. */
    @JvmField
    val unavailable: MediationAdapterBase = object : MediationAdapterBase(-1) {
        override val logTag: String
            get() = "Unavailable"
    }
}
