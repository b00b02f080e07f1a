package com.quavaren.media.interceptors

/**
 * Keeps redirect targets by their source.
 */
internal interface RedirectCache<K, V> {

    operator fun set(key: K, value: V)

    operator fun get(key: K): V?
}
