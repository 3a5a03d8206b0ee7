/*
 * Maps numeric source ids to display names; ids are not consecutive.
 */
package com.cleversolutions.ads

/**
 * Display names of the mediated sources, by source id.
 */
object AdNetwork {
    const val DIRECT = 0
    const val SSPNET = 21
    const val MINTEGRAL = 23
    const val PANGLE = 24
    const val PRADO = 34
    const val DSP_EXCHANGE = 30
    const val CUSTOM = 32
    const val MAIN = 33

    /**
     * Unlisted ids fall through to "Source" plus the id, e.g. 99 gives "Source99", so a name is
     * always returned.
     */
    @JvmStatic
    fun getDisplayName(id: Int): String = when (id) {
        DIRECT -> "AdMob"
        SSPNET -> "Sspnet"
        MINTEGRAL -> "Mintegral"
        PANGLE -> "Pangle"
        PRADO -> "Prado"
        DSP_EXCHANGE -> "DSPExchange"
        CUSTOM -> "Custom"
        MAIN -> "Mediation"
        else -> "Source$id"
    }
}
