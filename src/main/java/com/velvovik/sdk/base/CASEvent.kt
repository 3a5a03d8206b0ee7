/*
 * Keeps a singly linked list of listeners whose head is volatile, so a thread walking the list
 * sees the latest root another thread wrote.
 */
package com.velvovik.sdk.base

/**
 * Linked list of listeners; walkers read each [Node.next] before calling the listener.
 */
class CASEvent<T> {
    @Volatile
    @JvmField
    var root: Node<T>? = null

    class Node<T>(@JvmField val value: T) {
        @JvmField
        var next: Node<T>? = null
    }
}
