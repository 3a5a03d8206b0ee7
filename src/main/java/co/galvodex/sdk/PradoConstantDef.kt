/*
 * Fixed SDK identifiers, plus extension fields that stay "none" until Prado.setExtension
 * overwrites them.
 */
package co.galvodex.sdk

object PradoConstantDef {
    const val SDK_VERSION = "10.0.1"
    const val OM_PARTNER_NAME = "pradoco"
    var EXTENSION_VERSION: String = "none"
    var EXTENSION_TYPE: String = "none"
}
