package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * A replaceable weak reference.
 */
internal class WeakValue<T>(@JvmField @Volatile var reference: WeakReference<T>?)
