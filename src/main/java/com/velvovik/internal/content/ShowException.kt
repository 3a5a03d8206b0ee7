package com.velvovik.internal.content

import com.cleversolutions.ads.AdError
import com.velvovik.internal.ExceptionText

/**
 * An internal error (code 0) raised by an exception.
 */
internal class ShowException(message: String, cause: Throwable) :
    AdError(CODE_INTERNAL_ERROR, message + ExceptionText.describe(cause, StringBuilder(": ")))
