// Stand-in for the Sspnet SDK: a load or show error with its code.
package sspnet.tech.unfiled

class AdException(private val code: Int, private val description: String?) : Exception(description) {
    fun getCode(): Int = code
    fun getDescription(): String? = description
}
