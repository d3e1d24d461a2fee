package com.cleversolutions.basement

import android.util.Log

/**
 * A list of listeners kept as linked nodes, so a listener may remove itself while the list is
 * walked from [root] along [Node.next].
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        val node = Node(listener)
        var last = root ?: return run { root = node }
        while (true) {
            if (last.value == listener) return
            last = last.next ?: break
        }
        last.next = node
    }

    @Synchronized
    fun remove(listener: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == listener) {
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }

    fun handlerException(e: Throwable) {
        Log.e("CAS", "Catched SafeEvent", e)
    }
}
