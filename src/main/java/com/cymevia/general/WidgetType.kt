/*
 * Only the banner placement exists; the page sees stringValue, not the enum name.
 */
package com.cymevia.general

/**
 * The placement a creative page is shown in; the page reads the string value through the bridge.
 */
enum class WidgetType(val stringValue: String) {
    WIDGET_TYPE_BANNER("banner")
}
