// Stand-in for the Sspnet SDK: the payload of an ad event, naming its placement.
package sspnet.tech.core

class AdPayload(private val placementName: String) {
    fun getPlacementName(): String = placementName
}
